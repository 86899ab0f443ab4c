/*
 * Shows a short toast, and does nothing when the context is null or the message is null or empty.
 */
package com.quaranix.zhunong.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    /**
     * context或文字为空时不显示
     */
    fun showToast(context: Context?, msg: String?) {
        if (context == null || msg.isNullOrEmpty()) {
            return
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
