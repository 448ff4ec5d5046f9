/*
 * Seek bar listener that resizes a gamepad button's height while the user drags and saves the
 * layout when the drag ends. Each progress step becomes the button's height. For a circle-shaped
 * button it also copies the height into the width and updates the width seek bar and its label,
 * found by tag in the same layout.
 */
package cyou.joiplay.commons.joipad

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import cyou.joiplay.commons.R

class HeightSeekBarListener(
    private val button: VirtualGamepadView.GamepadButton,
    private val gamepadView: VirtualGamepadView,
    private val layout: LinearLayout,
    private val heightSeekBar: SeekBar,
    private val heightTextView: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Unmovable buttons are left unchanged, and so is the height label.
        if (!button.isUnmovable) {
            // The progress value is read as an sdp amount and turned into pixels. fromUser is not
            // checked, so progress set by code resizes the button too.
            button.height = gamepadView.sdpToPx(progress.toFloat())

            if (button.getShape() === VirtualGamepadView.Shape.CIRCLE) {
                // For circle shape, make width equal to height
                button.width = button.height
                // Both lookups can return null if no view has the tag. The safe calls then skip
                // that update.
                val widthSeekBar = layout.findViewWithTag<SeekBar>("widthSeekBarTag")
                val widthTextView = layout.findViewWithTag<TextView>("widthTextViewTag")
                // Width pixels are divided by density and truncated, so a 90 px width at density
                // 3.0 gives progress 30.
                widthSeekBar?.progress = (button.width / gamepadView.density).toInt()
                // Reads the width progress again after it was assigned, so the label shows the
                // value the seek bar ended up with.
                widthTextView?.text = heightSeekBar.resources.getString(R.string.width_dp, widthSeekBar?.progress)
            }

            heightTextView.text = heightSeekBar.resources.getString(R.string.height_dp, progress)
            heightSeekBar.invalidate()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Saving only when the drag ends avoids a save on every progress step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Save layout after height adjustment
        gamepadView.saveGamepadLayout()
    }
}
