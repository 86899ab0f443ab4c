// Replaces Android-PickerView 4.1.x's OnOptionsSelectListener: receives the three chosen indexes on 确定.
package com.bigkoo.pickerview.listener

import android.view.View

fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
