/*
 * Holds key name strings, each being its property name in lowercase with underscores dropped.
 */
package com.quaranix.zhunong.config

/**
 * 全局
 * SP的配置集合
 */
object SpConfig {
    /**
     * These keys are var, so any code can reassign one and change the key every later reader sees.
     */
    var TEN_MINUTES: String="tenminutes"
    var MIAOSHADATE: String="miaoshadate"
    var KEFUPHONE: String="kefuphone"
    var KEFUWEIXIN: String="kefuweixin"
    var KEFUWEIXINIMG: String="kefuweixinimg"
    var ZHUCHEXIEYI: String="zhuchexieyi"
    var SHOUHUOXIEYI: String="shouhuoxieyi"
    var YSXIEYI: String="ysxieyi"
    var FUWUXIEYI: String="fuwuxieyi"
    var TUIHUOXIEYI: String="tuihuoxieyi"
    var ZHIFUXIEYI: String="zhifuxieyi"
    var SHOUHUOXIEYI2: String="shouhuoxieyi2"
    var SHAREURL: String="shareurl"
}
