// Replaces RxTool (RxKit 2.x)'s RxToast: a plain short toast on the context given to RxTool.init.
package com.vondear.rxtool.view

import android.widget.Toast
import com.vondear.rxtool.RxTool

object RxToast {
    fun normal(message: String) = Toast.makeText(RxTool.context, message, Toast.LENGTH_SHORT).show()
}
