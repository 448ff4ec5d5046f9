/*
 * Creates a full-screen, transparent virtual gamepad for a game and adds it to a given view group.
 * It sends touch-pad keys and hardware key and motion events through one InputHandler. Every input
 * first restarts an optional auto-close timer. attachTo must run first. Before it, the setters
 * that use safe calls do nothing, and the event and listener methods that use `!!` throw.
 */
package cyou.joiplay.commons.joipad

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.utils.AutoCloseTimer

class JoiPad(var game: Game) {
    /**
     * Optional, and may be null. Rescheduling then does nothing.
     */
    private var autoCloseTimer: AutoCloseTimer? = null
    private var mInputHandler : InputHandler? = null
    /**
     * Null until attachTo runs, and replaced by a new view on each later call.
     */
    private var virtualGamepadView: VirtualGamepadView? = null

    /**
     * Only affects a view that already exists, so call it after attachTo.
     */
    fun setOnVolumeToggle(onVolumeToggle: VirtualGamepadView.OnVolumeToggle) {
        this.virtualGamepadView?.setOnVolumeToggle(onVolumeToggle)
    }

    // Call this method to attach the VirtualGamepadView to a layout
    fun attachTo(context: Context, viewGroup: ViewGroup) {
        // Create an instance of VirtualGamepadView
        virtualGamepadView = VirtualGamepadView(context, game = this.game)

        // Set layout parameters as necessary
        // For example, to make the gamepad view fill the entire screen:
        virtualGamepadView!!.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)

        // Transparent so the game stays visible under the gamepad.
        virtualGamepadView!!.setBackgroundColor(Color.TRANSPARENT)

        // Route the gamepad's input through an InputHandler
        mInputHandler = InputHandler(this.virtualGamepadView!!)

        virtualGamepadView!!.setOnGamepadKeyListener(object : VirtualGamepadView.OnGamepadKeyListener {
            override fun onGamepadKeyDown(keyCode: Int, event: KeyEvent) {
                // Virtual button presses count as activity in the same way hardware input does.
                rescheduleAutoCloseTimer()
                mInputHandler?.onKeyDown(keyCode)
            }

            override fun onGamepadKeyUp(keyCode: Int, event: KeyEvent) {
                rescheduleAutoCloseTimer()
                mInputHandler?.onKeyUp(keyCode)
            }
        })

        // Added last, once its layout params, background and key listener are set.
        viewGroup.addView(virtualGamepadView)
    }

    fun cheats (isEnabled: Boolean) {
        virtualGamepadView?.setCheat(isEnabled)
    }

    fun setDiagonalMovementEnabled(enabled: Boolean) {
        virtualGamepadView?.setDiagonalMovementEnabled(enabled)
    }

    fun setHapticFeedbackEnabled(enabled: Boolean) {
        virtualGamepadView?.setHapticFeedback(enabled)
    }

    fun disableLayout() {
        virtualGamepadView?.disableLayout()
    }

    /**
     * Passing null turns off timer resets for later input.
     */
    fun setAutoCloseTimer(timer: AutoCloseTimer?) {
        autoCloseTimer = timer
    }

    fun rescheduleAutoCloseTimer() {
        autoCloseTimer?.reschedule()
    }

    /**
     * `!!` throws if attachTo has not run yet. The result is whatever the handler returns.
     */
    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        rescheduleAutoCloseTimer()
        return mInputHandler!!.dispatchKeyEvent(event)
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        rescheduleAutoCloseTimer()
        return mInputHandler!!.onKeyDown(keyCode, event)
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        rescheduleAutoCloseTimer()
        return mInputHandler!!.onKeyUp(keyCode, event)
    }

    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        rescheduleAutoCloseTimer()
        return mInputHandler!!.onGenericMotionEvent(event)
    }

    /**
     * Uses the handler created in attachTo, so calling it before attachTo throws.
     */
    fun setOnKeyDownListener(onKeyDownListener: InputHandler.OnKeyDownListener) {
        mInputHandler!!.setOnKeyDownListener(onKeyDownListener)
    }

    fun setOnKeyUpListener(onKeyUpListener: InputHandler.OnKeyUpListener) {
        mInputHandler!!.setOnKeyUpListener(onKeyUpListener)
    }

    fun setOnCloseListener(onCloseListener: VirtualGamepadView.OnCloseListener) {
        virtualGamepadView?.setOnCloseListener(onCloseListener)
    }

    /**
     * Only forwards the change to the view, and does nothing before attachTo.
     */
    fun onConfigurationChanged() {
        virtualGamepadView?.onOrientationChange()
    }
}
