package com.quaranix.zhunong.wxapi

/**
 * 服务器返回的微信支付参数（pay接口type=4的data）
 */
data class WechatPayParams(
    val appid: String,
    val partnerid: String,
    val prepayid: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String
)
