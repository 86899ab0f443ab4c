package com.quaranix.zhunong.page.order

/**
 * Simulates a reminder by waiting 1.5 s off the main thread. The UI changes are posted to the main
 * thread.
 */
class ShipRemindThread(val action: ThirdButtonAction) :Thread(){
    override fun run() {
        super.run()
        // Once the user has left the order page the fragment has no activity, and nothing is shown.
        action.adapter.fragment.activity?.runOnUiThread(ShowLoadingRunnable(this))
        // 1500 ms is how long the loading view stays visible before the toast appears.
        Thread.sleep(1500)
        action.adapter.fragment.activity?.runOnUiThread(HideLoadingToastRunnable(this))
        }


    }
