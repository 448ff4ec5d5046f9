/*
 * Passes hardware key events straight to the key listeners and turns joystick motion into held
 * direction keys. Stick motion goes through the gamepad view's directionKeys, and only changes are
 * reported, releases before presses. stickKeys holds the keys between motion events.
 */
package cyou.joiplay.commons.joipad

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.MotionEvent.*

class InputHandler(private val gamepadView: VirtualGamepadView) {
    fun interface OnKeyDownListener { fun onKeyDown(keyCode: Int) }

    fun interface OnKeyUpListener { fun onKeyUp(keyCode: Int) }

    private var onKeyDownListener: OnKeyDownListener? = null
    private var onKeyUpListener: OnKeyUpListener? = null
    private var stickKeys = emptyList<Int>()

    fun setOnKeyDownListener(listener: OnKeyDownListener) { onKeyDownListener = listener }

    fun setOnKeyUpListener(listener: OnKeyUpListener) { onKeyUpListener = listener }

    // Returns true only when a listener is set: the safe call yields Unit, or null when there is
    // none.
    fun onKeyDown(keyCode: Int, event: KeyEvent? = null) = onKeyDownListener?.onKeyDown(keyCode) != null

    fun onKeyUp(keyCode: Int, event: KeyEvent? = null) = onKeyUpListener?.onKeyUp(keyCode) != null

    fun dispatchKeyEvent(event: KeyEvent?) = when (event?.action) {
        KeyEvent.ACTION_DOWN -> onKeyDown(event.keyCode, event)
        KeyEvent.ACTION_UP -> onKeyUp(event.keyCode, event)
        else -> false
    }

    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event?.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) != true) return false
        // Stick and hat axes are summed, so either can steer; e.g. hat y 1 with a centred stick
        // gives DPAD_DOWN only.
        val keys = gamepadView.directionKeys(event.getAxisValue(AXIS_X) + event.getAxisValue(AXIS_HAT_X),
            event.getAxisValue(AXIS_Y) + event.getAxisValue(AXIS_HAT_Y))
        (stickKeys - keys).forEach { onKeyUp(it) }
        (keys - stickKeys).forEach { onKeyDown(it) }
        stickKeys = keys
        return true
    }
}
