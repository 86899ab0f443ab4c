/*
 * Builds one banner page per call: a new centre-cropped ImageView that ImageUtils.loadImage fills
 * from the page's data object o, using the Const.ROUND option. index is not used.
 */
package com.quaranix.zhunong.view.nannerstyle

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.quaranix.zhunong.config.Const
import com.quaranix.zhunong.utils.ImageUtils
import com.to.aboomy.banner.HolderCreator

/**
 * 商品详情轮播图的一页：圆角图片
 */
class ImageGoodsRoundHolderCreator : HolderCreator {

    override fun createView(context: Context, index: Int, o: Any?): View {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        ImageUtils.loadImage(context, o, imageView, Const.ROUND)
        return imageView
    }
}
