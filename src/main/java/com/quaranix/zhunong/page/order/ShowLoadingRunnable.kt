/*
 * Runs on the UI thread to show the fragment's loading view.
 */
package com.quaranix.zhunong.page.order

class ShowLoadingRunnable(val thread:ShipRemindThread) : Runnable{
    override fun run() {
        thread.action.adapter.fragment.showLoading()
    }
}
