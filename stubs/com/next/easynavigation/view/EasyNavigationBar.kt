// Replaces EasyNavigation 2.x's EasyNavigationBar: bottom tabs that show the given fragments in a container of its own.
package com.next.easynavigation.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class EasyNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnTabClickListener {
        fun onTabSelectEvent(view: View, position: Int): Boolean
        fun onTabReSelectEvent(view: View, position: Int): Boolean
    }

    fun interface OnTabLoadListener {
        fun onTabLoadCompleteEvent()
    }

    private var titles = arrayOf<String>()
    private var normalIcons = IntArray(0)
    private var selectIcons = IntArray(0)
    private var barHeight = 60
    private var titleSize = 12
    private var normalColor = Color.GRAY
    private var selectColor = Color.BLACK
    private var lineSize = 1
    private var lineTint = Color.LTGRAY
    private var pointColor = Color.RED
    private var pointSize = 18f
    private var pointTextSize = 10
    private var pointLeft = -10
    private var pointTop = -10
    private var clickListener: OnTabClickListener? = null
    private var loadListener: OnTabLoadListener? = null
    private var fragments: List<Fragment> = emptyList()
    private var manager: FragmentManager? = null
    private val container = FrameLayout(context).apply { id = CONTAINER_ID }
    private val icons = ArrayList<ImageView>()
    private val texts = ArrayList<TextView>()
    private val points = ArrayList<TextView>()
    private var current = -1

    fun titleItems(items: Array<String>) = apply { titles = items }
    fun normalIconItems(items: IntArray) = apply { normalIcons = items }
    fun selectIconItems(items: IntArray) = apply { selectIcons = items }
    fun navigationHeight(dp: Int) = apply { barHeight = dp }
    fun tabTextSize(sp: Int) = apply { titleSize = sp }
    fun normalTextColor(color: Int) = apply { normalColor = color }
    fun selectTextColor(color: Int) = apply { selectColor = color }
    fun lineHeight(px: Int) = apply { lineSize = px }
    fun lineColor(color: Int) = apply { lineTint = color }
    fun setMsgPointColor(color: Int) = apply { pointColor = color }
    fun msgPointSize(dp: Float) = apply { pointSize = dp }
    fun msgPointTextSize(sp: Int) = apply { pointTextSize = sp }
    fun msgPointLeft(dp: Int) = apply { pointLeft = dp }
    fun msgPointTop(dp: Int) = apply { pointTop = dp }
    fun setOnTabClickListener(listener: OnTabClickListener) = apply { clickListener = listener }
    fun setOnTabLoadListener(listener: OnTabLoadListener) = apply { loadListener = listener }
    fun fragmentList(list: List<Fragment>) = apply { fragments = list }
    fun fragmentManager(fm: FragmentManager) = apply { manager = fm }

    // No ViewPager, hint dot, "99+" bubble or centre button here: these options are accepted and unused.
    fun canScroll(canScroll: Boolean) = this
    fun setMsgPointMoreRadius(dp: Int) = this
    fun setMsgPointMoreWidth(dp: Float) = this
    fun setMsgPointMoreHeight(dp: Float) = this
    fun hintPointLeft(dp: Int) = this
    fun hintPointTop(dp: Int) = this
    fun hintPointSize(dp: Float) = this
    fun centerAlignBottom(alignBottom: Boolean) = this
    fun centerTextTopMargin(dp: Int) = this
    fun centerTextSize(sp: Int) = this
    fun textSizeType(type: Int) = this

    fun build() {
        removeAllViews(); icons.clear(); texts.clear(); points.clear()
        orientation = VERTICAL
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(View(context).apply { setBackgroundColor(lineTint) }, LayoutParams(LayoutParams.MATCH_PARENT, lineSize))
        val bar = LinearLayout(context)
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(barHeight.toFloat())))
        for (i in titles.indices) {
            val tab = FrameLayout(context)
            val column = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            val icon = ImageView(context)
            column.addView(icon, LayoutParams(dp(24f), dp(24f)).apply { topMargin = dp(6f) })
            val label = TextView(context).apply { text = titles[i]; setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize.toFloat()) }
            column.addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            tab.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
            // The point sits at the icon's top right corner, moved by msgPointLeft/msgPointTop.
            val point = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, pointTextSize.toFloat())
                minWidth = dp(pointSize)
                setPadding(dp(4f), 0, dp(4f), 0)
                background = GradientDrawable().apply { setColor(pointColor); cornerRadius = dp(pointSize) / 2f }
                translationX = dp(12f + pointLeft + pointSize / 2).toFloat()
                translationY = dp(maxOf(0f, 6f + pointTop)).toFloat()
                visibility = GONE
            }
            tab.addView(point, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(pointSize), Gravity.CENTER_HORIZONTAL))
            tab.setOnClickListener { onTabClick(it, i) }
            bar.addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            icons.add(icon); texts.add(label); points.add(point)
        }
        current = -1
        selectTab(0, false)
        loadListener?.onTabLoadCompleteEvent()
    }

    private fun onTabClick(view: View, position: Int) {
        if (position == current) {
            clickListener?.onTabReSelectEvent(view, position)
            return
        }
        if (clickListener?.onTabSelectEvent(view, position) == true) return
        selectTab(position, false)
    }

    /** Shows the fragment of this tab (added on first use) and hides the one shown before. */
    fun selectTab(position: Int, smoothScroll: Boolean) {
        // smoothScroll is ignored here, because tabs switch by a fragment transaction with no
        // animation; the library passes it to its ViewPager when it changes page.
        if (position == current || position !in titles.indices) return
        manager?.let { fm ->
            val transaction = fm.beginTransaction()
            fragments.getOrNull(current)?.let { transaction.hide(it) }
            fragments.getOrNull(position)?.let {
                if (it.isAdded) transaction.show(it) else transaction.add(container.id, it, "easy_navigation_$position")
            }
            transaction.commitNowAllowingStateLoss()
        }
        current = position
        for (i in titles.indices) {
            (if (i == position) selectIcons else normalIcons).getOrNull(i)?.let { icons[i].setImageResource(it) }
            texts[i].setTextColor(if (i == position) selectColor else normalColor)
        }
    }

    fun setMsgPointCount(position: Int, count: Int) {
        val point = points.getOrNull(position) ?: return
        point.text = if (count > 99) "99+" else count.toString()
        point.visibility = if (count > 0) VISIBLE else GONE
    }

    fun clearMsgPoint(position: Int) {
        points.getOrNull(position)?.visibility = GONE
    }

    private fun dp(value: Float) = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // A fixed id, so fragments restored by the FragmentManager find their container again.
        private const val CONTAINER_ID = 0x00EA5B01
    }
}
