/*
 * Both aliases name page.GoodsAdapter, so changes there apply here.
 */
package com.quaranix.zhunong.page.home.sort

// 分类页的商品列表与搜索页相同
typealias GoodsAdapter = com.quaranix.zhunong.page.GoodsAdapter
typealias HomeGoodAdapter = com.quaranix.zhunong.page.GoodsAdapter
