/*
 * Thin wrappers over Glide that load whatever model the caller passes into an image view, all with
 * animation turned off. The variants differ only in the request options they apply: the caller's
 * options, a fixed center-crop with the launcher background as placeholder and error image, or a
 * rounded-corner bitmap transform.
 */
package com.quaranix.zhunong.utils

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.quaranix.zhunong.R

import de.hdodenhof.circleimageview.CircleImageView

object ImageUtils {
    fun loadImage(context: Context, url: Any?, img: ImageView) {
        Glide.with(context).load(url).dontAnimate().into(img)
    }

    fun loadImage(context: Context, url: Any?, img: ImageView, option: RequestOptions) {
        Glide.with(context).load(url).apply(option).dontAnimate().into(img)
    }

    /**
     * Until the load finishes, and if it fails, the view shows the launcher background drawable,
     * cropped to fill.
     */
    fun loadImageError(context: Context, url: Any?, img: ImageView) {
        val options = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.ic_launcher_background)
            .error(R.drawable.ic_launcher_background)
        Glide.with(context).load(url).apply(options).dontAnimate().into(img)
    }

    /**
     * The circle variants build the same requests as loadImage; the round shape comes from the
     * CircleImageView itself.
     */
    fun loadCircleImage(context: Context, url: Any?, img: CircleImageView) {
        Glide.with(context)
            .load(url)
            .dontAnimate()
            .into(img)
    }

    fun loadCircleImage(context: Context, url: Any?, img: CircleImageView, option: RequestOptions) {
        Glide.with(context).load(url).apply(option).dontAnimate().into(img)
    }

    fun loadCircleImageError(context: Context, url: Any?, img: CircleImageView) {
        val options = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.ic_launcher_background)
            .error(R.drawable.ic_launcher_background)
        Glide.with(context).load(url).apply(options).dontAnimate().into(img)
    }


    /**
     * The caller's options are applied first, then the rounded-corner transform. radius is the
     * corner radius in pixels.
     */
    fun loadRadiusImage(context: Context, url: Any?, img: ImageView, option: RequestOptions, radius: Int) {
        Glide.with(context).load(url).apply(option)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(radius))).dontAnimate().into(img)
    }

    /**
     * Example: radius 16 rounds each corner with a 16-pixel radius, with no other options applied.
     */
    fun loadRadiusImage(context: Context, url: Any?, img: ImageView, radius: Int) {
        Glide.with(context).load(url)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(radius))).dontAnimate().into(img)
    }

}
