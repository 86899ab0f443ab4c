/*
 * Runs on the UI thread after ShipRemindThread's pause; it hides the loading view and toasts a
 * fixed notice.
 */
package com.quaranix.zhunong.page.order

import com.quaranix.zhunong.utils.ToastUtil

class HideLoadingToastRunnable (val thread:ShipRemindThread): Runnable {
    override fun run() {
        thread.action.adapter.fragment.hideLoading()
        ToastUtil.showToast(thread.action.adapter.context,"已通知商家尽快发货，请耐心等待")
    }
}
