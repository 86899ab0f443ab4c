// Replaces FlycoDialog 1.3.x's ActionSheetDialog: a bottom sheet with a title, the items and 取消; reports the tapped item.
package com.flyco.dialog.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.flyco.dialog.listener.OnOperItemClickL

/**
 * animateView is ignored and no enter or exit animation is set, so the sheet just appears at the
 * bottom; the library's sheet slides up and can animate that view.
 */
class ActionSheetDialog(context: Context, private val items: Array<String>, animateView: View?) : Dialog(context) {
    private var titleText = ""
    private var titleSize = 11.5f
    private var itemSize = 17.5f
    private val paddings = IntArray(4)
    private var listener: OnOperItemClickL? = null

    fun padding(left: Int, top: Int, right: Int, bottom: Int) {
        paddings[0] = left; paddings[1] = top; paddings[2] = right; paddings[3] = bottom
    }

    fun title(title: String) = apply { titleText = title }
    fun titleTextSize_SP(size: Float) = apply { titleSize = size }
    fun itemTextSize(size: Float) = apply { itemSize = size }

    fun setOnOperItemClickL(listener: OnOperItemClickL) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val gap = (12 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(paddings[0], paddings[1], paddings[2], paddings[3])
        }
        root.addView(TextView(context).apply {
            text = titleText
            gravity = Gravity.CENTER
            setTextColor(Color.GRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize)
            setPadding(gap, gap, gap, gap)
        })
        root.addView(ListView(context).apply {
            adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (super.getView(position, convertView, parent) as TextView).apply {
                        gravity = Gravity.CENTER
                        setTextColor(Color.BLACK)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, itemSize)
                    }
            }
            setOnItemClickListener { parent, view, position, id -> listener?.onOperItemClick(parent, view, position, id) }
        })
        root.addView(TextView(context).apply {
            text = "取消"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, itemSize)
            setPadding(gap, gap, gap, gap)
            setOnClickListener { dismiss() }
        })
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
