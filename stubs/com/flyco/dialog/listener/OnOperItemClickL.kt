// Replaces FlycoDialog 1.3.x's OnOperItemClickL: told which ActionSheetDialog item was tapped.
package com.flyco.dialog.listener

import android.view.View
import android.widget.AdapterView

interface OnOperItemClickL {
    fun onOperItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
}
