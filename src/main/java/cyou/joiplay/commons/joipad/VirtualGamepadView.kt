/*
 * Draws an on-screen gamepad and turns touches on it into key presses and releases for an
 * OnGamepadKeyListener. Buttons keep centres as fractions of the view and sizes in pixels, and
 * bounds turns them into screen rectangles for both drawing and hit tests. Each finger is tracked
 * from press to release in touches, and the d-pad maps finger position to direction keys through
 * directionKeys. In edit mode, touches move buttons or open a resize dialog instead of sending
 * keys, and changes are stored in shared preferences under a key built from game id and
 * orientation, which loadLayout lays back over the defaults.
 */
package cyou.joiplay.commons.joipad

import android.app.AlertDialog
import android.content.Context
import android.graphics.*
import android.view.*
import android.view.KeyEvent.*
import android.widget.*
import cyou.joiplay.commons.R
import cyou.joiplay.commons.models.Game
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.hypot

class VirtualGamepadView(context: Context, private val game: Game) : View(context) {
    /**
     * Ordinals are what gets saved, so reordering these constants changes the shape of every
     * stored button.
     */
    enum class Shape { CIRCLE, RECTANGLE, ROUNDED_RECTANGLE }

    /** Centre in fractions of the view, sizes in pixels. */
    class GamepadButton(val label: String, val keyCode: Int, var x: Float, var y: Float,
                        var width: Float, var height: Float, private var shape: Shape) {
        /**
         * Drawn only when the shape is ROUNDED_RECTANGLE; loadLayout sets it to 6 sdp before any
         * saved value.
         */
        var cornerRadius = 0f
        /**
         * When set, edit-mode drags leave the button in place and the corner radius slider is
         * ignored; its key still works.
         */
        var isUnmovable = false

        fun getShape() = shape

        fun setShape(shape: Shape) { this.shape = shape }
    }

    /**
     * Receives key events that sendKey builds from the touched button's key code.
     */
    interface OnGamepadKeyListener {
        fun onGamepadKeyDown(keyCode: Int, event: KeyEvent)
        fun onGamepadKeyUp(keyCode: Int, event: KeyEvent)
    }

    fun interface OnCloseListener { fun onClose() }

    /**
     * Gets the mute state after the flip, so the first VOL tap passes true.
     */
    fun interface OnVolumeToggle { fun onVolumeToggle(isMuted: Boolean) }

    val density = resources.displayMetrics.density
    private val prefs = context.getSharedPreferences("joipad_layouts", Context.MODE_PRIVATE)
    /**
     * Order matters: holdDpad reads the d-pad at index 0, saved entries are applied by index, and
     * later buttons draw on top and win hit tests. Declared after density and prefs, which
     * loadLayout reads while this field is set.
     */
    private var buttons = loadLayout()
    /**
     * Pointer id to the button it went down on, so the release reaches that button even if the
     * finger slid off; also marks which buttons are drawn as pressed.
     */
    private val touches = HashMap<Int, GamepadButton>()
    /**
     * Direction keys the d-pad holds now; holdDpad compares new keys against it.
     */
    private var dpadKeys = emptyList<Int>()
    /**
     * Where the latest finger went down.
     */
    private val touchStart = PointF()
    private var onGamepadKeyListener: OnGamepadKeyListener? = null
    private var onCloseListener: OnCloseListener? = null
    private var onVolumeToggle: OnVolumeToggle? = null
    /**
     * Labels in this set are neither drawn nor hit; CHEAT starts hidden until setCheat(true).
     */
    private val hidden = mutableSetOf("CHEAT")
    private var diagonal = false
    private var haptic = false
    private var editMode = false
    private var isMuted = false
    private val paint = Paint().apply { textAlign = Paint.Align.CENTER; textSize = 10 * density }

    fun sdpToPx(sdp: Float) = sdp * density

    fun setOnGamepadKeyListener(listener: OnGamepadKeyListener) { onGamepadKeyListener = listener }

    fun setOnCloseListener(listener: OnCloseListener) { onCloseListener = listener }

    fun setOnVolumeToggle(listener: OnVolumeToggle) { onVolumeToggle = listener }

    fun setCheat(enabled: Boolean) {
        if (enabled) hidden -= "CHEAT" else hidden += "CHEAT"
        invalidate()
    }

    fun setDiagonalMovementEnabled(enabled: Boolean) { diagonal = enabled }

    fun setHapticFeedback(enabled: Boolean) { haptic = enabled }

    /**
     * Hides the EDIT button and leaves edit mode without saving.
     */
    fun disableLayout() { hidden += "EDIT"; editMode = false; invalidate() }

    /**
     * Rebuilds the defaults and lays over them the layout saved for the new orientation, since
     * layoutKey includes it.
     */
    fun onOrientationChange() { buttons = loadLayout(); invalidate() }

    /** Axes run from -1 to 1. */
    fun directionKeys(x: Float, y: Float): List<Int> {
        // Dead zone: inputs within radius 0.3 of centre hold no keys.
        if (hypot(x, y) < 0.3f) return emptyList()
        // A horizontal key needs |x| > ratio·|y| and a vertical one |y| >= ratio·|x|. With ratio 1
        // one axis wins and ties go vertical, e.g. (0.5, 0.5) gives DOWN; with the smaller ratio
        // both can pass, e.g. (0.9, -0.8) gives RIGHT and UP, since 0.9 > 0.33 and 0.8 >= 0.37.
        val ratio = if (diagonal) 0.4142f else 1f
        return listOfNotNull(
            (if (x < 0) KEYCODE_DPAD_LEFT else KEYCODE_DPAD_RIGHT).takeIf { abs(x) > ratio * abs(y) },
            (if (y < 0) KEYCODE_DPAD_UP else KEYCODE_DPAD_DOWN).takeIf { abs(y) >= ratio * abs(x) })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // For down and up this is the changing pointer; for moves it is pointer index 0.
        val index = event.actionIndex
        val x = event.getX(index)
        val y = event.getY(index)
        // Above 8 dp from touchStart, a release in edit mode counts as a drag and saves; otherwise
        // it is a tap that opens the editor.
        val moved = hypot(x - touchStart.x, y - touchStart.y) > 8 * density
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Topmost visible button under the finger; empty space returns false and leaves
                // the gesture unclaimed.
                val button = buttons.lastOrNull { it.label !in hidden && bounds(it).contains(x, y) } ?: return false
                touches[event.getPointerId(index)] = button
                touchStart.set(x, y)
                // In edit mode a press only records the button; keys, haptics and the d-pad are
                // skipped.
                if (editMode) return true
                if (haptic) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Buttons with key code 0 send nothing on press; they act on release.
                if (button.label == "D-PAD") holdDpad(x, y) else if (button.keyCode != 0) sendKey(button.keyCode, true)
            }
            // The d-pad follows its own pointer, looked up by id because indices shift as fingers
            // come and go.
            MotionEvent.ACTION_MOVE -> for ((id, button) in touches) {
                val i = event.findPointerIndex(id)
                if (!editMode && button.label == "D-PAD") holdDpad(event.getX(i), event.getY(i))
                // Edit drags put the button's centre under the finger, as a fraction of the view.
                if (editMode && !button.isUnmovable && moved) {
                    button.x = x / width
                    button.y = y / height
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Pointers that went down on no button were never recorded and are ignored.
                val button = touches.remove(event.getPointerId(index)) ?: return true
                // EDIT comes first so it can also leave edit mode; in edit mode a drag saves and a
                // tap opens the editor.
                when {
                    button.label == "EDIT" -> toggleEditMode()
                    editMode -> if (moved) saveGamepadLayout() else showEditDialog(button)
                    // NaN tells holdDpad to release every held direction.
                    button.label == "D-PAD" -> holdDpad(Float.NaN, 0f)
                    button.keyCode != 0 -> sendKey(button.keyCode, false)
                    // Any other key-less button (VOL in the defaults) reaches the last branch,
                    // which flips isMuted and passes the new value: false is stored as true and
                    // true is sent.
                    button.label == "CLOSE" -> onCloseListener?.onClose()
                    else -> onVolumeToggle?.onVolumeToggle(!isMuted.also { isMuted = !it })
                }
            }
        }
        // Redraws so pressed highlights and moved buttons show.
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        for (button in buttons.filter { it.label !in hidden }) {
            paint.color = when {
                // The pressed colour wins over the edit-mode colours.
                button in touches.values -> 0xCC777777
                editMode && button.isUnmovable -> 0x99AA3333
                editMode -> 0x993355AA
                else -> 0x99333333
            }.toInt()
            val rect = bounds(button)
            val radius = when (button.getShape()) {
                // Half the width rounds a square rectangle into a circle.
                Shape.CIRCLE -> rect.width() / 2
                Shape.RECTANGLE -> 0f
                Shape.ROUNDED_RECTANGLE -> button.cornerRadius
            }
            canvas.drawRoundRect(rect, radius, radius, paint)
            paint.color = Color.WHITE
            // The baseline sits a third of the text size below centre so the label looks centred;
            // EDIT reads DONE while editing.
            canvas.drawText(if (button.label == "EDIT" && editMode) "DONE" else button.label, rect.centerX(), rect.centerY() + paint.textSize / 3, paint)
        }
    }

    fun saveGamepadLayout() {
        // Seven values per button in the order loadLayout reads back by index: x, y, width px,
        // height px, shape ordinal, corner radius px, locked.
        val layout = buttons.map { listOf(it.x, it.y, it.width, it.height, it.getShape().ordinal, it.cornerRadius, it.isUnmovable) }
        prefs.edit().putString(layoutKey(), JSONArray(layout).toString()).apply()
        invalidate()
    }

    /**
     * Shows the corner-radius label and slider, whose tags begin with cornerRadius, only for
     * ROUNDED_RECTANGLE; a null tag becomes the string null and never matches.
     */
    fun updateShapeRelatedVisibility(layout: LinearLayout, shape: Shape) {
        for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i)
            if ("${view.tag}".startsWith("cornerRadius")) view.visibility = if (shape == Shape.ROUNDED_RECTANGLE) VISIBLE else GONE
        }
    }

    /**
     * Game id plus orientation constant, e.g. game_1 in portrait, so each game keeps one layout
     * per orientation.
     */
    private fun layoutKey() = "${game.id}_${resources.configuration.orientation}"

    /** Sizes in sdp; the d-pad first. */
    private fun loadLayout() = listOf(
        GamepadButton("D-PAD", 0, 0.15f, 0.7f, 48f, 48f, Shape.CIRCLE),
        GamepadButton("A", KEYCODE_BUTTON_A, 0.85f, 0.82f, 24f, 24f, Shape.CIRCLE),
        GamepadButton("B", KEYCODE_BUTTON_B, 0.93f, 0.7f, 24f, 24f, Shape.CIRCLE),
        GamepadButton("X", KEYCODE_BUTTON_X, 0.77f, 0.7f, 24f, 24f, Shape.CIRCLE),
        GamepadButton("Y", KEYCODE_BUTTON_Y, 0.85f, 0.58f, 24f, 24f, Shape.CIRCLE),
        GamepadButton("L1", KEYCODE_BUTTON_L1, 0.1f, 0.35f, 36f, 14f, Shape.ROUNDED_RECTANGLE),
        GamepadButton("R1", KEYCODE_BUTTON_R1, 0.9f, 0.35f, 36f, 14f, Shape.ROUNDED_RECTANGLE),
        GamepadButton("SELECT", KEYCODE_BUTTON_SELECT, 0.4f, 0.9f, 36f, 14f, Shape.RECTANGLE),
        GamepadButton("START", KEYCODE_BUTTON_START, 0.6f, 0.9f, 36f, 14f, Shape.RECTANGLE),
        GamepadButton("CLOSE", 0, 0.06f, 0.08f, 36f, 14f, Shape.RECTANGLE),
        GamepadButton("VOL", 0, 0.2f, 0.08f, 36f, 14f, Shape.RECTANGLE),
        GamepadButton("CHEAT", KEYCODE_F9, 0.8f, 0.08f, 36f, 14f, Shape.RECTANGLE),
        GamepadButton("EDIT", 0, 0.94f, 0.08f, 36f, 14f, Shape.RECTANGLE)
    ).onEach { it.width *= density; it.height *= density; it.cornerRadius = sdpToPx(6f) }.also { buttons ->
        val saved = JSONArray(prefs.getString(layoutKey(), "[]"))
        // Saved entry i overrides default button i; with nothing saved the array is empty and
        // defaults stay. Saved sizes are already pixels and are not scaled again.
        for (i in 0 until saved.length()) with(saved.getJSONArray(i)) {
            fun float(index: Int) = getDouble(index).toFloat()
            buttons[i].apply { x = float(0); y = float(1); width = float(2); height = float(3); cornerRadius = float(5) }
            buttons[i].setShape(Shape.values()[getInt(4)])
            buttons[i].isUnmovable = getBoolean(6)
        }
    }

    /**
     * Centre fraction times view size, widened by half the button size each way; e.g. x 0.5 on a
     * 1000 px view with width 48 px spans 476 to 524.
     */
    private fun bounds(button: GamepadButton) = RectF(
        button.x * width - button.width / 2, button.y * height - button.height / 2,
        button.x * width + button.width / 2, button.y * height + button.height / 2)

    /**
     * Sends only changes: keys no longer held are released first, then new ones pressed.
     */
    private fun holdDpad(x: Float, y: Float) {
        val rect = bounds(buttons[0])
        // Offset from the d-pad centre over half its size gives -1..1 at the edges; e.g. a touch
        // on the right edge gives (w/2)/w·2 = 1.
        val keys = if (x.isNaN()) emptyList() else directionKeys((x - rect.centerX()) / rect.width() * 2, (y - rect.centerY()) / rect.height() * 2)
        (dpadKeys - keys).forEach { sendKey(it, false) }
        (keys - dpadKeys).forEach { sendKey(it, true) }
        dpadKeys = keys
    }

    /**
     * Nothing is sent without a listener.
     */
    private fun sendKey(keyCode: Int, down: Boolean) = onGamepadKeyListener?.run {
        if (down) onGamepadKeyDown(keyCode, KeyEvent(ACTION_DOWN, keyCode)) else onGamepadKeyUp(keyCode, KeyEvent(ACTION_UP, keyCode))
    }

    /**
     * Saves both on entering and on leaving edit mode.
     */
    private fun toggleEditMode() { editMode = !editMode; saveGamepadLayout() }

    /**
     * Controls are tagged so updateShapeRelatedVisibility and lookups by tag can find them; rows
     * run width, height, shape, corner radius, lock.
     */
    private fun showEditDialog(button: GamepadButton) {
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun <T : View> add(view: T, tag: String) = view.also { it.tag = tag; layout.addView(it) }
        fun slider(name: String, textId: Int, pixels: Float, listener: (SeekBar, TextView) -> SeekBar.OnSeekBarChangeListener) {
            // Pixels back to whole sdp, truncated, for both slider position and label.
            val sdp = (pixels / density).toInt()
            val text = add(TextView(context), name + "TextViewTag").apply { text = context.getString(textId, sdp) }
            add(SeekBar(context), name + "SeekBarTag").apply { progress = sdp; setOnSeekBarChangeListener(listener(this, text)) }
        }
        slider("width", R.string.width_dp, button.width) { bar, text -> WidthSeekBarListener(button, this, layout, bar, text) }
        slider("height", R.string.height_dp, button.height) { bar, text -> HeightSeekBarListener(button, this, layout, bar, text) }
        val spinner = add(Spinner(context), "shapeSpinnerTag")
        // Corner radius changes apply live but are saved only when the slider is released.
        slider("cornerRadius", R.string.corner_radius_dp, button.cornerRadius) { _, text -> object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (button.isUnmovable) return
                button.cornerRadius = sdpToPx(progress.toFloat())
                text.text = context.getString(R.string.corner_radius_dp, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) = saveGamepadLayout()
        } }
        // Spinner positions follow Shape ordinals, so selecting by ordinal shows the current
        // shape.
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, Shape.values())
        spinner.setSelection(button.getShape().ordinal)
        spinner.onItemSelectedListener = ShapeSpinnerListener(button, this, layout, spinner)
        add(CheckBox(context), "lockCheckBoxTag").apply {
            setText(R.string.lock)
            isChecked = button.isUnmovable
            // Locking is saved as soon as it changes.
            setOnCheckedChangeListener { _, checked -> button.isUnmovable = checked; saveGamepadLayout() }
        }
        // Sets the corner-radius rows for the shape the dialog opens with.
        updateShapeRelatedVisibility(layout, button.getShape())
        AlertDialog.Builder(context).setTitle(button.label).setView(layout).show()
    }
}
