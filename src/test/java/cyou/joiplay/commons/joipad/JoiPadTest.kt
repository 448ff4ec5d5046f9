/*
 * Robolectric tests that drive a JoiPad on an activity's frame with synthetic touches, joystick
 * motion and key events, and collect what its listeners report in events. Touches are fractions of
 * the newest gamepad view, so they land on buttons by their default or edited centres. They check
 * key codes for buttons and fingers, d-pad and stick directions, the auto-close timer, and that
 * edited layouts are kept per game id and orientation.
 */
package cyou.joiplay.commons.joipad

import android.app.Activity
import android.view.*
import android.view.MotionEvent.*
import android.widget.*
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.utils.AutoCloseTimer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class JoiPadTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }
    private val events = mutableListOf<Any>() // key codes down, negated up
    /**
     * Declared after events, because attach adds listeners that append to it.
     */
    private val pad = attach("game")
    /**
     * The newest gamepad view, so after a later attach touches go to that one.
     */
    private val view get() = root.getChildAt(root.childCount - 1) as VirtualGamepadView

    private fun attach(id: String) = JoiPad(Game(id)).apply {
        attachTo(activity, root)
        setOnKeyDownListener { events += it }
        setOnKeyUpListener { events += -it }
        idleMainLooper()
    }

    /**
     * One pointer per coordinate, with ids 0, 1, … and the given source.
     */
    private fun motion(action: Int, source: Int, vararg coords: PointerCoords) = obtain(0, 0, action, coords.size,
        Array(coords.size) { PointerProperties().apply { id = it } }, coords, 0, 0, 1f, 1f, 0, 0, source, 0)

    /** (x, y) pairs in fractions of the view */
    private fun touch(action: Int, vararg at: Float) = view.dispatchTouchEvent(motion(action, 0,
        *Array(at.size / 2) { PointerCoords().apply { x = at[2 * it] * view.width; y = at[2 * it + 1] * view.height } }))

    private fun drag(fromX: Float, fromY: Float, toX: Float = fromX, toY: Float = fromY) {
        touch(ACTION_DOWN, fromX, fromY)
        touch(ACTION_MOVE, toX, toY)
        touch(ACTION_UP, toX, toY)
    }

    private fun <T : View> dialogView(tag: String) = getLatestAlertDialog().window!!.decorView.findViewWithTag<T>(tag)

    @Test
    fun onScreenButtonsFingersAndHaptics() {
        pad.setOnCloseListener { events += "close" }
        pad.setOnVolumeToggle { events += "muted $it" }
        touch(ACTION_DOWN, 0.85f, 0.82f)
        assertEquals(-1, shadowOf(view).lastHapticFeedbackPerformed())
        pad.setHapticFeedbackEnabled(true)
        // 0x100 sets the pointer index to 1, so the second finger, on B, is the one going down.
        touch(ACTION_POINTER_DOWN or 0x100, 0.85f, 0.82f, 0.93f, 0.7f)
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed())
        touch(ACTION_POINTER_UP or 0x100, 0.85f, 0.82f, 0.93f, 0.7f)
        touch(ACTION_UP, 0.85f, 0.82f)
        drag(0.06f, 0.08f)
        drag(0.2f, 0.08f)
        // CHEAT is still hidden, so this tap hits nothing and records no event.
        drag(0.8f, 0.08f)
        pad.cheats(true)
        drag(0.8f, 0.08f)
        // 96 and 97 are BUTTON_A and BUTTON_B, and 139 is F9.
        assertEquals(listOf(96, 97, -97, -96, "close", "muted true", 139, -139), events)
    }

    @Test
    fun dpadStickHardwareKeysAndAutoClose() {
        fun stick(x: Float, y: Float, hatY: Float = 0f) = pad.onGenericMotionEvent(motion(ACTION_MOVE,
            InputDevice.SOURCE_JOYSTICK, PointerCoords().apply { this.x = x; this.y = y; setAxisValue(AXIS_HAT_Y, hatY) }))
        pad.setAutoCloseTimer(AutoCloseTimer(1000) { events += "closed" })
        // A key up with a listener set returns true and is recorded as -96.
        assertEquals(true, pad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 96)))
        // Right of the d-pad centre gives 22 (DPAD_RIGHT); the moves then go straight up (19) and
        // back up-right.
        touch(ACTION_DOWN, 0.2f, 0.7f)
        touch(ACTION_MOVE, 0.15f, 0.65f)
        touch(ACTION_MOVE, 0.2f, 0.65f)
        pad.setDiagonalMovementEnabled(true)
        // Diagonal on, (0.9, -0.8) presses RIGHT and UP; the hat alone then gives DOWN (20) after
        // releasing both.
        stick(0.9f, -0.8f)
        stick(0f, 0f, 1f)
        drag(0.2f, 0.65f)
        // The key at 600 ms is expected to restart the one-second timer, so closed comes only
        // after 1.2s is recorded.
        idleMainLooper(600, MILLISECONDS)
        pad.onKeyDown(96, null)
        idleMainLooper(600, MILLISECONDS)
        events += "1.2s"
        idleMainLooper(500, MILLISECONDS)
        pad.setAutoCloseTimer(null)
        drag(0.85f, 0.82f)
        idleMainLooper(2000, MILLISECONDS)
        assertEquals(listOf(-96, 22, -22, 19, 22, 19, -22, -19, 20, 22, -22, -19, 96, "1.2s", "closed", 96, -96), events)
        // Without listeners, onKeyDown reports false.
        assertEquals(false, JoiPad(Game("bare")).apply { attachTo(activity, root) }.onKeyDown(96, null))
    }

    @Test
    fun editedLayoutIsKeptPerGameAndOrientation() {
        // Enters edit mode, drags A to the centre, then taps it there to open its dialog.
        drag(0.94f, 0.08f)
        drag(0.85f, 0.82f, 0.5f, 0.5f)
        drag(0.5f, 0.5f)
        dialogView<SeekBar>("widthSeekBarTag").progress = 40
        // The test expects a width of 40 to move the height slider to 40 as well.
        assertEquals(40, dialogView<SeekBar>("heightSeekBarTag").progress)
        dialogView<Spinner>("shapeSpinnerTag").setSelection(2)
        idleMainLooper()
        // Index 2 is ROUNDED_RECTANGLE, which reveals the corner-radius slider.
        assertEquals(View.VISIBLE, dialogView<View>("cornerRadiusSeekBarTag").visibility)
        dialogView<CheckBox>("lockCheckBoxTag").isChecked = true
        dialogView<SeekBar>("widthSeekBarTag").progress = 60
        getLatestAlertDialog().dismiss()
        // A is locked now, so this drag leaves it at the centre.
        drag(0.5f, 0.5f, 0.3f, 0.3f)
        RuntimeEnvironment.setQualifiers("+land")
        pad.onConfigurationChanged()
        // Editing is off and EDIT hidden, so the EDIT tap does nothing, while A at its default
        // place is expected to send 96 and -96.
        pad.disableLayout()
        drag(0.94f, 0.08f)
        drag(0.85f, 0.82f)
        RuntimeEnvironment.setQualifiers("+port")
        // Another game id loads its own layout, so the centre holds no button.
        attach("other")
        drag(0.5f, 0.5f)
        // Back on game in portrait, A is found at the saved centre; the two EDIT taps save the
        // layout again.
        attach("game")
        drag(0.5f, 0.5f)
        drag(0.94f, 0.08f)
        drag(0.94f, 0.08f)
        // Portrait is orientation 1, giving key game_1; entry 1 is button A.
        val saved = JSONArray(activity.getSharedPreferences("joipad_layouts", 0).getString("game_1", null))
        assertEquals("[0.5,0.5,24,16.8,2,0,true]", saved[1].toString())
        assertEquals(listOf(96, -96, 96, -96), events)
    }
}
