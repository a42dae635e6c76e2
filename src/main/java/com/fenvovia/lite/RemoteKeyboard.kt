/*
 * Dialog that lets the user compose text with focusable on-screen key buttons and hands the result
 * to `commit`. The constructor builds the editor and window layout, then `build` fills `keys` with
 * one row per string from `KeyboardLayout.rows` plus a final control row. Toggling language or
 * case flips `arabic` or `uppercase` and calls `build` again, which discards and recreates every
 * button. Character keys and Space go through `insert`, which edits the editor's current
 * selection. Done and the editor action both commit the text and then dismiss.
 */
package com.fenvovia.lite

import android.app.Activity
import android.app.Dialog
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space

/**
 * In-app virtual keyboard dialog: remote-friendly D-pad key grid with EN/AR
 * layouts. Commits the composed text back through [commit].
 */
class RemoteKeyboard(
    private val activity: Activity,
    title: String,
    initial: String,
    secret: Boolean,
    private val commit: (String) -> Unit
) : Dialog(activity) {

    /**
     * Both form-factor flags are read once, at construction.
     */
    private val tv = Screen.isTv(activity)
    private val compact = Screen.compact(activity)
    val editor = EditText(activity).apply {
        id = View.generateViewId()
        setSingleLine(true)
        setText(initial)
        setSelection(text.length)
        // Secret input is masked; other input uses the visible-password variation, so it stays
        // readable.
        inputType = (if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD
                      else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) or
                InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // On TV never summon the system IME; typing goes through the key grid.
        showSoftInputOnFocus = !tv
        textSize = if (compact) 16f else 20f
        RemoteUi.decorate(this)
        // This runs after `decorate`, so it replaces the padding that `decorate` set.
        setPadding(dp(12), dp(6), dp(12), dp(6))
        // The editor's action key behaves like Done: it commits the text, then dismisses.
        setOnEditorActionListener { _, _, _ -> commit(text.toString()); dismiss(); true }
    }
    private var uppercase = false
    /**
     * The layout choice is read from the "player" preferences, mode 0 (private). The language
     * toggle writes it back, so the next dialog opens in the last-used layout.
     */
    private var arabic = activity.getSharedPreferences("player", 0)
        .getBoolean("kb_ar", false)
    /**
     * Its children are one LinearLayout per character row, then the control row last. Focus code
     * reaches keys by these child indexes.
     */
    private val keys = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Key height in dp; `key` converts it to pixels.
     */
    private val keyH = if (compact) 36 else 46

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (tv) window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(Ui.CARD)
            if (!compact) addView(Ui.text(activity,
                if (tv) "$title — arrows to move, OK to type, Back to cancel" else title,
                15f, Ui.MUTED).apply { setPadding(dp(4), 0, 0, dp(6)) })
            addView(editor, LinearLayout.LayoutParams(-1, dp(if (compact) 42 else 50))
                .apply { bottomMargin = dp(6) })
            addView(keys)
        }
        // Scrollable so the key grid fits short screens.
        setContentView(ScrollView(activity).apply { isFillViewport = true; addView(root) })
        build()
        // Size the dialog relative to the screen width.
        setOnShowListener {
            val w = activity.resources.displayMetrics.widthPixels
            window?.setLayout(
                if (compact) (w * 0.98).toInt() else (w * 0.86).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // Start with focus on the first key of the second row.
            (keys.getChildAt(1) as? LinearLayout)?.getChildAt(0)?.requestFocus()
        }
    }

    private fun dp(v: Int) = Ui.dp(activity, v)

    /**
     * Width 0 with weight `w` makes each key take its share of the row's weight.
     */
    private fun key(parent: LinearLayout, label: String, w: Float = 1f, action: () -> Unit): Button {
        return Button(activity).apply {
            id = View.generateViewId()
            text = label; isAllCaps = false; isFocusable = true; isFocusableInTouchMode = tv
            textSize = if (compact) 15f else 18f; gravity = Gravity.CENTER
            // Zeroing the minimums lets `keyH` and the weights alone set the key size.
            minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
            RemoteUi.decorate(this); setPadding(0, 0, 0, 0)
            setOnClickListener { action() }
            parent.addView(this, LinearLayout.LayoutParams(0, dp(keyH), w)
                .apply { setMargins(dp(2), dp(2), dp(2), dp(2)) })
        }
    }

    private fun build() {
        keys.removeAllViews()
        val charRows = KeyboardLayout.rows(arabic)
        // Centered rows: total weight is the longest row; shorter rows pad
        // both edges with Space.
        val total = charRows.maxOf { it.length }.toFloat()
        for (s in charRows) {
            val r = LinearLayout(activity).apply { gravity = Gravity.CENTER; weightSum = total }
            val edge = ((total - s.length) / 2f)
            if (edge > 0) r.addView(Space(activity), LinearLayout.LayoutParams(0, 1, edge))
            for (ch in s) {
                val label = if (uppercase && ch.isLetter() && !arabic) ch.toString().uppercase() else ch.toString()
                key(r, label) {
                    // The inserted text follows the same rule as the label: letters are uppercased
                    // only in the English layout.
                    val lab = if (uppercase && ch.isLetter() && !arabic) ch.toString().uppercase() else ch.toString()
                    insert(lab)
                }
            }
            if (edge > 0) r.addView(Space(activity), LinearLayout.LayoutParams(0, 1, edge))
            keys.addView(r)
        }
        // This row sets no `weightSum`, so its weights (9.2 in English, 8.0 without the shift key)
        // split the full width.
        LinearLayout(activity).also { r ->
            key(r, if (arabic) "EN" else "عربي", 1.2f) {
                arabic = !arabic
                activity.getSharedPreferences("player", 0).edit()
                    .putBoolean("kb_ar", arabic).apply()
                build()
                (keys.getChildAt(keys.childCount - 1) as? LinearLayout)?.getChildAt(0)?.requestFocus()
            }
            if (!arabic) key(r, if (uppercase) "⇧ ABC" else "⇧ abc", 1.2f) {
                uppercase = !uppercase; build()
                (keys.getChildAt(keys.childCount - 1) as? LinearLayout)?.getChildAt(1)?.requestFocus()
            }
            key(r, "Space", 3f) { insert(" ") }
            key(r, "⌫", 1.2f) {
                // Example: "abc" with the cursor at 3 deletes index 2, leaving "ab". A selection
                // is deleted whole. A cursor at 0 deletes nothing.
                val st = editor.selectionStart.coerceAtLeast(0); val en = editor.selectionEnd
                if (en > st) editor.text.delete(st, en) else if (st > 0) editor.text.delete(st - 1, st)
            }
            key(r, "Clear", 1.2f) { editor.text.clear() }
            key(r, "Done", 1.4f) { commit(editor.text.toString()); dismiss() }
            keys.addView(r)
        }
    }

    private fun insert(value: String) {
        val pos = editor.selectionStart.coerceAtLeast(0)
        // Clamping keeps `end` from falling below `pos`; with no selection the replace is a plain
        // insert.
        val end = editor.selectionEnd.coerceAtLeast(pos)
        editor.text.replace(pos, end, value)
        // Example: "abc" with the cursor at 2 and value "x" gives "abxc", with the cursor at 3.
        editor.setSelection(pos + value.length)
    }
}
