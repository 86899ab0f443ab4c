/*
 * Receives the WeChat SDK's result intent and lets the SDK parse it and call onResp. onResp posts
 * MainActivity.PAY_OK or PAY_CANCLE on the default EventBus and finishes the screen.
 */
package com.quaranix.zhunong.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.quaranix.zhunong.page.MainActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus

/**
 * 微信支付结果回调：errCode 0 为支付成功，其余视为未支付
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created with a null app id; only handleIntent is used here.
        api = WXAPIFactory.createWXAPI(this, null)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stored before handling so later getIntent calls see the newest result.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // A null response also lands in the PAY_CANCLE branch.
        if (resp?.errCode == 0) {
            EventBus.getDefault().post(MainActivity.PAY_OK)
        } else {
            EventBus.getDefault().post(MainActivity.PAY_CANCLE)
        }
        finish()
    }
}
