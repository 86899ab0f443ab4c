/*
 * Wraps one inflated TextView and passes text and selected state through to it. Only the
 * constructor used for XML inflation builds the child view. The other constructors leave tvTitle
 * null, so setText and setSelected do nothing, and text returns "null".
 */
package com.quaranix.zhunong.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.quaranix.zhunong.R

class MyOrderBtn : LinearLayout {

    private var title_text: String? = ""

    private var tvTitle: TextView? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_order_btn, null)
        // The child fills the whole layout (-1 is MATCH_PARENT for both width and height).
        addView(view,-1,-1)
        // Values are read by index within the MyOrderBtn styleable: 1 is the title, and 0 is the
        // initial selected flag, which defaults to false.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyOrderBtn)
        title_text = typedArray.getString(1)
        val isSelected = typedArray.getBoolean(0, false)
        tvTitle = view.findViewById<TextView>(R.id.my_tv)
        tvTitle?.apply {
            this.isSelected = isSelected
        }
        tvTitle?.apply {
            text = title_text
        }
        typedArray.recycle()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun setText(title: String) {
        tvTitle?.apply {
            text = title
        }
    }

    val text get() = tvTitle?.text.toString()

    /**
     * Forwards the flag to the TextView without calling super, so the layout's own selected state
     * never changes.
     */
    override fun setSelected(selected: Boolean) {
        tvTitle?.apply {
            isSelected = selected
        }
    }

}
