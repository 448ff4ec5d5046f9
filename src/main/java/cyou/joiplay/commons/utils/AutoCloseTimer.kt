/*
 * Delays a timeout on the main thread, restarting it on each reschedule.
 */
package cyou.joiplay.commons.utils

import android.os.Handler
import android.os.Looper

/** Runs onTimeout timeoutMillis after the last reschedule(). */
class AutoCloseTimer(private val timeoutMillis: Long, private val onTimeout: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())

    fun reschedule() {
        // Clears every pending post, so only the latest reschedule can fire.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(onTimeout, timeoutMillis)
    }
}
