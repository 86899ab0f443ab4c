/*
 * Draws one dot per banner page in a row, and paints the current page's dot fully opaque over
 * half-transparent ones. The banner calls initIndicatorCount to size it, then feeds onPageScrolled
 * and onPageSelected. followTouch decides which of those two moves the highlight, and each change
 * triggers a redraw.
 */
package com.quaranix.zhunong.view.nannerstyle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.RelativeLayout
import com.to.aboomy.banner.Indicator

/**
 * 轮播图的圆点指示器，当前页的圆点实心，其他半透明
 */
class CircleIndicatorView(context: Context) : View(context), Indicator {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Radius and spacing are fixed in pixels from the screen density at construction.
     */
    private val radius = dp(3f)
    private val spacing = dp(8f)
    private var circleColor = Color.WHITE
    /** 圆点是否跟着手指滑动移动 */
    private var followTouch = false
    private var count = 0
    private var position = 0
    private var offset = 0f

    fun setCircleColor(color: Int) {
        circleColor = color
        invalidate()
    }

    fun setFollowTouch(followTouch: Boolean) {
        this.followTouch = followTouch
    }

    override fun initIndicatorCount(pagerCount: Int) {
        // Resets the highlight to the first dot. requestLayout is needed because the measured
        // width depends on count.
        count = pagerCount
        position = 0
        offset = 0f
        // 只有一页时不显示
        visibility = if (count > 1) VISIBLE else GONE
        requestLayout()
    }

    override fun getView(): View = this

    override fun getParams(): RelativeLayout.LayoutParams {
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.bottomMargin = dp(10f).toInt()
        return params
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // An offset between 0 and 1 slides the dot part of the way toward the next page as the
        // finger moves.
        if (followTouch) {
            this.position = position
            offset = positionOffset
            invalidate()
        }
    }

    override fun onPageSelected(position: Int) {
        // Without followTouch, the highlight jumps only when a page is selected.
        if (!followTouch) {
            this.position = position
            offset = 0f
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: three pages at radius 3 dp and spacing 8 dp give 3·6 + 2·8 = 34 dp wide and 6
        // dp tall. The measure specs are not consulted.
        val width = if (count > 0) count * 2 * radius + (count - 1) * spacing else 0f
        setMeasuredDimension(width.toInt() + paddingLeft + paddingRight, (2 * radius).toInt() + paddingTop + paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = 2 * radius + spacing
        val cy = paddingTop + radius
        paint.color = circleColor
        // Setting color first also sets its alpha, which these lines then override, so any alpha
        // in circleColor is not used.
        paint.alpha = 0x80
        for (i in 0 until count) {
            canvas.drawCircle(paddingLeft + radius + i * step, cy, radius, paint)
        }
        paint.alpha = 0xFF
        // Position 1 with offset 0.5 centres the dot halfway between the second and third dots,
        // 1.5 steps of 14 dp from the first.
        canvas.drawCircle(paddingLeft + radius + (position + offset) * step, cy, radius, paint)
    }

    private fun dp(value: Float) = value * resources.displayMetrics.density
}
