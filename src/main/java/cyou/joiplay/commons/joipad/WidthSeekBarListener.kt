/*
 * Seek bar listener that resizes a gamepad button's width while the user drags and saves the
 * layout when the drag ends. Each progress step becomes the button's width. For a circle-shaped
 * button it also copies the width into the height and updates the height seek bar and its label,
 * found by tag in the same layout.
 */
package cyou.joiplay.commons.joipad

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import cyou.joiplay.commons.R

class WidthSeekBarListener(
    private val button: VirtualGamepadView.GamepadButton,
    private val gamepadView: VirtualGamepadView,
    private val layout: LinearLayout,
    private val widthSeekBar: SeekBar,
    private val widthTextView: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Unmovable buttons keep their size, and the width label is not refreshed.
        if (!button.isUnmovable) {
            // Progress is read as sdp and turned into pixels, whether or not the change came from
            // the user.
            button.width = gamepadView.sdpToPx(progress.toFloat())

            if (button.getShape() === VirtualGamepadView.Shape.CIRCLE) {
                // For circle shape, make height equal to width
                button.height = button.width
                // Either lookup may return null. The safe calls below then skip that update.
                val heightSeekBar = layout.findViewWithTag<SeekBar>("heightSeekBarTag")
                val heightTextView = layout.findViewWithTag<TextView>("heightTextViewTag")
                // Height pixels divided by density, truncated: 60 px at density 2.0 gives progress
                // 30.
                heightSeekBar?.progress = (button.height / gamepadView.density).toInt()
                // Reads the height progress back after setting it, so the label matches what the
                // seek bar holds.
                heightTextView?.text = widthSeekBar.resources.getString(R.string.height_dp, heightSeekBar?.progress)
            }

            widthTextView.text = widthSeekBar.resources.getString(R.string.width_dp, progress)
            widthSeekBar.invalidate()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Saves once per drag, not on every progress step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Save layout after width adjustment
        gamepadView.saveGamepadLayout()
    }
}
