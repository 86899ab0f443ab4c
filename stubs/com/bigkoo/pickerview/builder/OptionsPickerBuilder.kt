// Replaces Android-PickerView 4.1.x's OptionsPickerBuilder: collects the texts and styles, then builds the OptionsPickerView.
package com.bigkoo.pickerview.builder

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(val context: Context, val listener: OnOptionsSelectListener) {
    var cancel = "取消"; private set
    var submit = "确定"; private set
    var divider = Color.LTGRAY; private set
    var font: Typeface = Typeface.DEFAULT; private set
    var centerColor = Color.BLACK; private set
    var contentSize = 18; private set

    fun setCancelText(text: String) = apply { cancel = text }
    fun setSubmitText(text: String) = apply { submit = text }
    fun setDividerColor(color: Int) = apply { divider = color }
    fun setTypeface(typeface: Typeface) = apply { font = typeface }
    fun setTextColorCenter(color: Int) = apply { centerColor = color }
    fun setContentTextSize(size: Int) = apply { contentSize = size }

    fun <T> build() = OptionsPickerView<T>(this)
}
