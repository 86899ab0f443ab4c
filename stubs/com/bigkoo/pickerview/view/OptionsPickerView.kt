// Replaces Android-PickerView 4.1.x's OptionsPickerView: a dialog with three linked lists; 确定 reports the chosen indexes.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder

class OptionsPickerView<T>(private val builder: OptionsPickerBuilder) {
    private val context = builder.context
    private var options1: List<T> = emptyList()
    private var options2: List<List<T>>? = null
    private var options3: List<List<List<T>>>? = null
    private val selected = IntArray(3)
    private val lists = Array(3) { level ->
        ListView(context).apply {
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            divider = ColorDrawable(builder.divider)
            dividerHeight = 1
            setOnItemClickListener { _, _, position, _ ->
                selected[level] = position
                if (level < 2) fill(level + 1)
            }
        }
    }

    fun setPicker(options1Items: List<T>, options2Items: List<List<T>>?, options3Items: List<List<List<T>>>?) {
        options1 = options1Items
        options2 = options2Items
        options3 = options3Items
        fill(0)
    }

    /** Shows the items of this level for the choices above it, selects the first, and refills the levels below. */
    private fun fill(level: Int) {
        val items = when (level) {
            0 -> options1
            1 -> options2?.getOrNull(selected[0])
            else -> options3?.getOrNull(selected[0])?.getOrNull(selected[1])
        } ?: emptyList()
        selected[level] = 0
        lists[level].adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items.map { it.toString() }) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    typeface = builder.font
                    textSize = builder.contentSize.toFloat()
                    setTextColor(builder.centerColor)
                }
        }
        if (items.isNotEmpty()) lists[level].setItemChecked(0, true)
        if (level < 2) fill(level + 1)
    }

    fun show() {
        val row = LinearLayout(context)
        val height = (220 * context.resources.displayMetrics.density).toInt()
        // All three lists are always shown, even a level with no items (such as when options2Items
        // or options3Items is null), while the library hides the wheel of a level that has no
        // data.
        for (list in lists) {
            (list.parent as? ViewGroup)?.removeView(list)
            row.addView(list, LinearLayout.LayoutParams(0, height, 1f))
        }
        // The listener gets null as its view argument; the library passes the view that was
        // clicked.
        AlertDialog.Builder(context)
            .setView(row)
            .setNegativeButton(builder.cancel, null)
            .setPositiveButton(builder.submit) { _, _ ->
                builder.listener.onOptionsSelect(selected[0], selected[1], selected[2], null)
            }
            .show()
    }
}
