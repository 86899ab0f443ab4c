/*
 * Builds a title bar from an inflated toolbar layout. XML attributes set the title, the right
 * text, an optional right icon and a style type. Type 0 gives a white background, black text and
 * the icon1 back image. Type 1 gives a transparent background, white text and the my1 image. Any
 * other type keeps the layout's own look.
 */
package com.quaranix.zhunong.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.quaranix.zhunong.R

class MyTitleBar : LinearLayout {

    private var title_text: String? = ""
    /**
     * Assigned only in the XML constructor, so settext must not be called on a bar built by one of
     * the other constructors.
     */
    private lateinit var tvTitle: TextView

    constructor(context: Context?) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(R.layout.my_toolbar_black, null)
        addView(view,-1,-2)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyToolBar)
        // MyToolBar styleable indices: 3 is the title, 2 the right text, 0 the type (default 0)
        // and 1 the right drawable.
        title_text = typedArray.getString(3)
        val right_text = typedArray.getString(2)
        val type = typedArray.getInt(0, 0)
        val rightDrawable = typedArray.getDrawable(1)
        // Only a BitmapDrawable is used; any other drawable type becomes null here and no icon is
        // shown.
        val drawable = rightDrawable as? BitmapDrawable
        tvTitle = view.findViewById<TextView>(R.id.toolbarTitle)
        val ivBack = view.findViewById<ImageButton>(R.id.toolbarBack)
        val tvRight = view.findViewById<TextView>(R.id.rightTitle)
        if (drawable != null) {
            // setCompoundDrawables draws nothing unless bounds are set, so the bitmap's minimum
            // size is used.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            tvRight.setCompoundDrawables(null, null, drawable, null) //设置右图标
        }
        tvTitle?.apply {
            text = title_text
        }
        tvRight.text = right_text
        if (type == 0){
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.black))
            tvRight.setTextColor(ContextCompat.getColor(context, R.color.black))
            ivBack.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon1))
        }else if (type == 1){
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.white))
            tvRight.setTextColor(ContextCompat.getColor(context, R.color.white))
            ivBack.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.my1))
        }
        typedArray.recycle()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Changes only the title text and leaves the colours chosen by the type unchanged.
     */
    fun settext(text:String){
        tvTitle.text = text
    }


}
