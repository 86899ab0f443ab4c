/*
 * Shows COUNT bordered boxes with a transparent, cursorless EditText of the same height on top.
 * The EditText takes focus and typing, and its watcher copies each character into the matching
 * box. inputCompleteListener hears after every change whether all boxes are filled, and
 * editContent reads the typed code.
 */
package com.quaranix.zhunong.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 短信验证码输入：一排数字格子，上面盖一个透明的输入框接收输入
 */
class VerifyCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Declared above init, which reads this field and textViews. Property initialisers run in
     * source order, so moving them below init would leave them null there.
     */
    private val editText = EditText(context)
    private val textViews = ArrayList<TextView>()

    var inputCompleteListener: InputCompleteListener? = null

    /** 输入的验证码 */
    val editContent: String
        get() = editText.text.toString()

    init {
        val size = dp(44)
        val boxes = LinearLayout(context)
        for (i in 0 until COUNT) {
            val textView = TextView(context)
            textView.gravity = Gravity.CENTER
            textView.textSize = 20f
            textView.setTextColor(Color.BLACK)
            val border = GradientDrawable()
            border.setStroke(dp(1), Color.GRAY)
            border.cornerRadius = dp(4).toFloat()
            textView.background = border
            // Width 0 with weight 1 splits the row equally among the boxes. The margins on every
            // box after the first leave 8 dp gaps.
            val lp = LinearLayout.LayoutParams(0, size, 1f)
            if (i > 0) lp.leftMargin = dp(8)
            boxes.addView(textView, lp)
            textViews.add(textView)
        }
        addView(boxes, LayoutParams(LayoutParams.MATCH_PARENT, size))

        // Transparent background and text plus a hidden cursor leave only the boxes visible.
        // Because the EditText is added last, it sits on top and still gets the touches.
        editText.setBackgroundColor(Color.TRANSPARENT)
        editText.setTextColor(Color.TRANSPARENT)
        editText.isCursorVisible = false
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        // Caps the text at COUNT characters, so the watcher never sees more characters than there
        // are boxes.
        editText.filters = arrayOf(InputFilter.LengthFilter(COUNT))
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                for (i in 0 until COUNT) {
                    // Example: the text "12" puts 1 and 2 in the first two boxes and clears the
                    // other two.
                    textViews[i].text = if (i < text.length) text[i].toString() else ""
                }
                // 填满所有格子才算输入完成
                if (text.length == COUNT) {
                    inputCompleteListener?.inputComplete()
                } else {
                    // Fires on every change that leaves fewer than COUNT characters, deletions
                    // included.
                    inputCompleteListener?.invalidContent()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, size))
    }

    /**
     * Truncates toward zero, so at density 1.5, dp(1) gives 1 and dp(44) gives 66.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    interface InputCompleteListener {
        fun inputComplete()
        fun invalidContent()
    }

    companion object {
        /** 验证码位数 */
        const val COUNT = 4
    }
}
