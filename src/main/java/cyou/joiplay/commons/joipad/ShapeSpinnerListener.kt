package cyou.joiplay.commons.joipad

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner

class ShapeSpinnerListener(
    private val button: VirtualGamepadView.GamepadButton,
    private val gamepadView: VirtualGamepadView,
    private val layout: LinearLayout,
    private val spinner: Spinner) : AdapterView.OnItemSelectedListener {
    /**
     * The spinner position is used as an index into Shape.values(), so the spinner entries must be
     * in the same order as the enum.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selectedShape = VirtualGamepadView.Shape.values()[position]
        // Skipping a reselect of the current shape keeps a custom size from being reset, including
        // the callback the spinner fires when it is first set up.
        if (button.getShape() !== selectedShape && !button.isUnmovable) {
            button.setShape(selectedShape)

            // Apply default size for the shape
            when (selectedShape) {
                // Switching shape resets the size instead of keeping the old one, so a circle
                // always starts with equal sides.
                VirtualGamepadView.Shape.CIRCLE -> {
                    // For a circle, make width equal to a reasonable default
                    val defaultSize = gamepadView.sdpToPx(24f)
                    button.width = defaultSize
                    button.height = defaultSize
                    button.cornerRadius = 0f
                }

                // Both rectangle kinds start at 24 by 16.8 in the slider unit; the corner radius
                // is reset as well.
                VirtualGamepadView.Shape.RECTANGLE, VirtualGamepadView.Shape.ROUNDED_RECTANGLE -> {
                    // For a rectangle, ensure reasonable width and height
                    button.width = gamepadView.sdpToPx(24f)
                    button.height = gamepadView.sdpToPx(24f * 0.7f) // Make more wide than tall by default
                    button.cornerRadius = 0f
                }
            }

            // Update visibility of shape-related controls
            gamepadView.updateShapeRelatedVisibility(layout, button.getShape())

            // Redraw
            spinner.invalidate()

            // Save changes immediately
            gamepadView.saveGamepadLayout()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
