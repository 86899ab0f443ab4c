package com.quaranix.zhunong

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.quaranix.zhunong.dialog.HomeMessageDialog
import com.quaranix.zhunong.entity.SortGoodsDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.MainActivity
import com.quaranix.zhunong.page.SearchActivity
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.page.goods.GoodsListActivity
import com.quaranix.zhunong.page.home.home.HomeFragment
import com.quaranix.zhunong.page.home.home.ZhiZhaoActivity
import com.quaranix.zhunong.page.home.home.seckill.SeckillActivity
import com.quaranix.zhunong.page.home.message.NoticeActivity
import com.quaranix.zhunong.page.home.my.ShouChangActivity
import com.quaranix.zhunong.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.zhunong.page.home.sort.SortMainFragment
import com.quaranix.zhunong.page.home.sort.SortNextFragment
import com.quaranix.zhunong.page.login.MessageLoginActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home tab, licences, search, category browsing and sorting, goods list, goods detail and favourites. */
class CatalogueTest : AppTest() {

    private fun <V : View> Fragment.v(id: Int): V = requireView().findViewById<V>(id)!!

    /** Names of the goods a list shows, in order. */
    @Suppress("UNCHECKED_CAST")
    private fun names(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<SortGoodsDataBean.Data, *>).data.map { it.g_name }

    /** Lays the list out and taps row i. */
    private fun tapRow(rv: RecyclerView, i: Int) {
        // Rows exist only after layout and pending posts have run, so the list settles before the
        // row is fetched.
        settle()
        row(rv, i).performClick()
    }

    /** Lets animations (refresh header/footer) and delayed posts run. */
    private fun settle(ms: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** waitFor that also lets the clock run, for the refresh layout's delayed finish. */
    private fun until(what: String, cond: () -> Boolean) = waitFor(what) { settle(100); cond() }


    /** The user taps into the field (Robolectric's activity keeps its own focused view). */
    private fun focus(a: Activity, et: EditText) { et.requestFocus(); shadowOf(a).setCurrentFocus(et) }

    /**
     * Empties the queue of started intents, so the next started() returns the intent from the tap
     * that follows rather than one left over from launch.
     */
    private fun drainStarted() { while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit }

    /**
     * Fails the test when no activity was started since the queue was last read.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: throw AssertionError("nothing started")

    /**
     * getDeclaredField only sees fields declared by that exact class, so the lookup names the
     * class declaring mFooterNoMoreData rather than the type of l. The flag is read directly
     * because SmartRefreshLayout has no public getter for it.
     */
    private fun noMore(l: SmartRefreshLayout) = com.scwang.smart.refresh.layout.SmartRefreshLayout::class.java
        .getDeclaredField("mFooterNoMoreData").apply { isAccessible = true }.getBoolean(l)

    /** Pulls up to load more until the empty page ends paging. */
    private fun toEnd(l: SmartRefreshLayout, what: String = "no more data") {
        // autoLoadMore() returns false once no-more-data is set, so this assertion also proves
        // paging was still open before the pull.
        assertTrue(l.autoLoadMore()); settle()
        // Loading must also have stopped, or the footer could still be animating when the caller
        // checks the list.
        until(what) { noMore(l) && !l.isLoading }
    }

    private fun detail(id: String) = start<GoodsDetailsActivity>(Intent(RuntimeEnvironment.getApplication(), GoodsDetailsActivity::class.java).putExtra("id", id))
        .also { a -> waitFor("goods detail") { a.v<TextView>(R.id.goods_name).text.isNotEmpty() } }

    private fun home(): Pair<MainActivity, HomeFragment> {
        val main = start<MainActivity>()
        // single() fails if the home fragment is missing or was added twice.
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        waitFor("home goods") { names(home.v(R.id.recycler)).isNotEmpty() }
        return main to home
    }

    // Job 7: the home tab shows banners, entries, notice line and goods; its popup and entries open their screens.
    @Test fun homeTab() {
        val (main, home) = home()
        assertEquals(listOf("烟台红富士苹果", "赣南脐橙", "五常大米", "压榨花生油"), names(home.v(R.id.recycler)))
        assertEquals("助农商城：产地直供，新用户送积分", home.v<TextView>(R.id.roll_tv).text.toString())
        settle()
        val shown = texts(home.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("新鲜水果", "粮油米面", "兑换专区", "烟台红富士苹果", "￥39.90/箱")))
        // The banner's first child is cast to a RecyclerView, and its item count is the number of
        // banners.
        assertEquals(2, home.v<ViewGroup>(R.id.banner).let { (it.getChildAt(0) as RecyclerView).adapter!!.itemCount })

        // the popup (seed jump "3") opens the coupon centre; its close icon dismisses it
        val popup = home.childFragmentManager.fragments.filterIsInstance<HomeMessageDialog>().single()
        // Launching MainActivity may already have queued intents, and those must not answer the
        // next started().
        drainStarted()
        popup.requireView().findViewById<View>(R.id.img)!!.performClick()
        assertEquals(YouHuiQuanActivity::class.java.name, started().component!!.className)
        // The dismiss is a fragment transaction, so the looper must run before the fragment list
        // reflects it.
        popup.requireView().findViewById<View>(R.id.delete)!!.performClick(); idle()
        assertTrue(home.childFragmentManager.fragments.none { it is HomeMessageDialog })
        // a popup that the system recreates (e.g. on rotation) still has its message
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun popups() = c.get().supportFragmentManager.fragments.filterIsInstance<HomeFragment>().flatMap { it.childFragmentManager.fragments.filterIsInstance<HomeMessageDialog>() }
        waitFor("popup") { popups().isNotEmpty() }
        // After recreation the dialog comes back from saved state, so tapping it shows whether its
        // jump target survived.
        c.recreate(); idle()
        popups().first().requireView().findViewById<View>(R.id.img)!!.performClick()
        assertEquals(YouHuiQuanActivity::class.java.name, started().component!!.className)

        home.v<View>(R.id.search_layout).performClick()
        assertEquals(SearchActivity::class.java.name, started().component!!.className)
        home.v<View>(R.id.seckill_btn).performClick()
        assertEquals(SeckillActivity::class.java.name, started().component!!.className)

        // messages are login-gated
        home.v<View>(R.id.notice_btn).performClick()
        assertEquals("请登录！！！", toast())
        assertEquals(MessageLoginActivity::class.java.name, started().component!!.className)
        // Each repeated tap on one view in this class is preceded by debounce(), and this is the
        // second tap on notice_btn.
        login(); debounce()
        home.v<View>(R.id.notice_btn).performClick()
        assertEquals(NoticeActivity::class.java.name, started().component!!.className)

        // a goods row opens its detail on the spec whose price it shows
        tapRow(home.v(R.id.recycler), 0)
        val d = next<GoodsDetailsActivity>(main)
        waitFor("detail") { d.v<TextView>(R.id.goods_name).text.toString() == "烟台红富士苹果" }
        // The detail opens with the first spec selected, matching the price shown on the home row.
        assertEquals(listOf(true, false), d.v<ViewGroup>(R.id.flowlayout).let { f -> (0 until f.childCount).map { f.getChildAt(it).isSelected } })
    }

    // Job 8: the two licence entries open ZhiZhaoActivity with type "1" (business) and "2" (food).
    @Test fun licences() {
        val (main, home) = home()
        drainStarted()
        home.v<View>(R.id.yyzz_btn).performClick()
        val biz = next<ZhiZhaoActivity>(main)
        assertEquals(View.VISIBLE, biz.v<View>(R.id.yyzz).visibility)
        assertEquals(View.GONE, biz.v<View>(R.id.spxkz).visibility)
        assertEquals("营业执照", biz.v<TextView>(R.id.toolbarTitle).text.toString())
        home.v<View>(R.id.spxkz_btn).performClick()
        val food = next<ZhiZhaoActivity>(main)
        assertEquals(View.GONE, food.v<View>(R.id.yyzz).visibility)
        assertEquals(View.VISIBLE, food.v<View>(R.id.spxkz).visibility)
        assertEquals("食品经营许可证", food.v<TextView>(R.id.toolbarTitle).text.toString())
    }

    // Job 9: a search lists the matching goods; load-more asks for the next page, which is empty here.
    @Test fun searchGoods() {
        val a = start<SearchActivity>()
        val et = a.v<EditText>(R.id.search_et); val rv = a.v<RecyclerView>(R.id.recycler)
        // The field gets focus before the IME action, as it would when a user types.
        et.setText("苹果"); focus(a, et)
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("search result") { names(rv) == listOf("烟台红富士苹果") }
        settle()
        assertTrue(texts(rv).contains("烟台红富士苹果"))
        et.setText("油")
        a.v<View>(R.id.search_img).performClick()
        waitFor("second search") { names(rv) == listOf("压榨花生油") }
        drainStarted()
        tapRow(rv, 0)
        assertEquals("401", started().getStringExtra("id"))
    }

    // Rule: an empty page ends paging (list kept, load-more off); a refresh goes back to page 1 and load-more works again.
    @Test fun searchPaging() {
        val a = start<SearchActivity>()
        val et = a.v<EditText>(R.id.search_et); val rv = a.v<RecyclerView>(R.id.recycler)
        val srl = a.v<SmartRefreshLayout>(R.id.smartrefreshlayout)
        a.v<View>(R.id.search_img).performClick()          // empty text: all goods, one page of 5
        waitFor("page 1") { names(rv).size == 5 }
        // One full page leaves paging open.
        assertFalse(noMore(srl))
        toEnd(srl)
        assertEquals(5, names(rv).size)
        assertFalse(srl.autoLoadMore())                     // footer stays closed
        et.setText("苹果"); debounce(); a.v<View>(R.id.search_img).performClick()   // a new search pages again
        waitFor("new search") { names(rv) == listOf("烟台红富士苹果") }
        assertFalse(noMore(srl))
        // The refresh reads the field's current text without a search tap, and it restarts from
        // page 1.
        et.setText("大米")
        assertTrue(srl.autoRefresh()); settle()
        until("refreshed page 1") { names(rv) == listOf("五常大米") && !srl.isRefreshing }
        settle()
        // The refresh clears the no-more flag that toEnd set earlier.
        assertFalse(noMore(srl))
        toEnd(srl, "page 2 empty")
        assertEquals(listOf("五常大米"), names(rv))
        // An IME search also clears the no-more flag.
        et.setText("油"); focus(a, et); et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("IME search") { names(rv) == listOf("压榨花生油") }
        assertFalse(noMore(srl))
    }

    /** MainActivity with its second tab (categories) selected as a user does; the pages by category id once loaded. */
    private fun sortTab(): Pair<MainActivity, Map<String, SortNextFragment>> {
        val main = start<MainActivity>()
        // The cast assumes the third child holds the tab buttons, and its second child is the
        // category tab.
        val bar = main.v<ViewGroup>(R.id.navigationBar).getChildAt(2) as ViewGroup
        bar.getChildAt(1).performClick()
        fun pages() = main.supportFragmentManager.fragments.filterIsInstance<SortMainFragment>().single().childFragmentManager.fragments.filterIsInstance<SortNextFragment>()
            .filter { it.view != null && names(it.v(R.id.recycler)).isNotEmpty() }.associateBy { it.category_id }
        waitFor("category pages") { pages().keys.containsAll(listOf("", "1")) }
        return main to pages()
    }

    /**
     * Only attached child views are read, so the list settles first and every chip row gets laid
     * out.
     */
    private fun chips(f: SortNextFragment) = f.v<RecyclerView>(R.id.recycler_menu).let { rv ->
        settle(); (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.menu_title)!! } }

    // Job 10: category pages, sub-category chips and the search field of the category tab.
    @Test fun browseCategories() {
        val (main, pages) = sortTab()
        val all = pages.getValue(""); val fruit = pages.getValue("1")
        assertEquals(listOf("全部", "新鲜水果", "粮油米面", "兑换专区"), main.supportFragmentManager.fragments.filterIsInstance<SortMainFragment>()
            .single().v<TabLayout>(R.id.tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } })
        assertEquals(listOf("烟台红富士苹果", "赣南脐橙", "五常大米", "压榨花生油", "土鸡蛋兑换装"), names(all.v(R.id.recycler)))
        assertEquals(listOf("全部"), chips(all).map { it.text.toString() })

        // a category starts on its first sub-category; tapping another chip shows that one's goods
        assertEquals(listOf("烟台红富士苹果"), names(fruit.v(R.id.recycler)))
        val fc = chips(fruit)
        assertEquals(listOf("苹果" to true, "柑橘" to false), fc.map { it.text.toString() to it.isSelected })
        // Paging is ended first so the chip tap at 224 can be shown to reopen it.
        val fs = fruit.v<SmartRefreshLayout>(R.id.smartRefreshLayout).also { toEnd(it) }
        fc[1].performClick()
        waitFor("sub-category 柑橘") { names(fruit.v(R.id.recycler)) == listOf("赣南脐橙") }
        assertFalse(noMore(fs))
        assertEquals(listOf(false, true), chips(fruit).map { it.isSelected })

        // the search field's IME search reloads every page with the text
        val et = main.supportFragmentManager.fragments.filterIsInstance<SortMainFragment>().single().v<EditText>(R.id.search_et)
        // Paging is ended here so the search can be shown to reset it.
        val ls = all.v<SmartRefreshLayout>(R.id.smartRefreshLayout).also { toEnd(it) }
        et.setText("米"); focus(main, et)
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("search in 全部") { names(all.v(R.id.recycler)) == listOf("五常大米") }
        assertFalse(noMore(ls))
        drainStarted()
        tapRow(all.v(R.id.recycler), 0)
        assertEquals("301", started().getStringExtra("id"))
    }

    // Rules: price cycles "2"→"1"→"", sales "4"→"3"→"" (switching restarts the other cycle), new toggles "5"↔"";
    // an empty page ends paging, a sort clears that; typing stores the search (SortEvent false) and a refresh loads page 1 with it.
    @Test fun sortCyclesAndPaging() {
        val (main, pages) = sortTab()
        val f = pages.getValue(""); val rv = f.v<RecyclerView>(R.id.recycler); val srl = f.v<SmartRefreshLayout>(R.id.smartRefreshLayout)
        val seed = listOf("烟台红富士苹果", "赣南脐橙", "五常大米", "压榨花生油", "土鸡蛋兑换装")
        val priceDown = listOf("压榨花生油", "五常大米", "烟台红富士苹果", "赣南脐橙", "土鸡蛋兑换装")
        val salesDown = listOf("赣南脐橙", "烟台红富士苹果", "五常大米", "压榨花生油", "土鸡蛋兑换装")
        fun tap(id: Int, want: List<String>) { f.v<View>(id).performClick(); waitFor("order $want") { names(rv) == want } }

        // Paging is ended before sorting, and the first sort at 251 must reopen it.
        toEnd(srl)
        assertEquals(seed, names(rv))
        tap(R.id.price, priceDown); assertFalse(noMore(srl))
        assertTrue(f.v<TextView>(R.id.price_tv).isSelected)
        tap(R.id.price, priceDown.reversed())
        // The third price tap clears the sort and restores the seed order.
        tap(R.id.price, seed); assertFalse(f.v<TextView>(R.id.price_tv).isSelected)
        tap(R.id.price, priceDown)
        tap(R.id.seall, salesDown)
        tap(R.id.seall, salesDown.reversed())
        // Coming from sales, price restarts at descending rather than going on with its own cycle.
        tap(R.id.price, priceDown)
        tap(R.id.seall, salesDown)
        tap(R.id.seall, salesDown.reversed())
        tap(R.id.seall, seed)
        // The price tap is not awaited. idle(10) gives a late price response the chance to arrive,
        // and 263 checks the sales order still wins.
        f.v<View>(R.id.price).performClick(); tap(R.id.seall, salesDown); idle(10)   // tapped while price is loading
        assertEquals(salesDown, names(rv))
        tap(R.id.news, listOf("土鸡蛋兑换装", "五常大米", "烟台红富士苹果", "赣南脐橙", "压榨花生油"))
        // The second news tap toggles the sort off and brings back the seed order.
        debounce(); tap(R.id.news, seed)
        tap(R.id.price, priceDown)

        val et = main.supportFragmentManager.fragments.filterIsInstance<SortMainFragment>().single().v<EditText>(R.id.search_et)
        // Typing only stores the text, so the list keeps the price order until a refresh.
        et.setText("油"); settle()
        assertEquals(priceDown, names(rv))
        toEnd(srl)
        assertTrue(srl.autoRefresh()); settle()
        // The refresh loads page 1 filtered by the typed text.
        until("refreshed with the typed search") { names(rv) == listOf("压榨花生油") && !srl.isRefreshing }
        settle()
        assertFalse(noMore(srl))
        // the sales cycle, to its reset, keeps the typed search
        repeat(3) {
            (rv.adapter as BaseQuickAdapter<*, *>).setList(null)
            f.v<View>(R.id.seall).performClick()
            waitFor("sales sort $it") { names(rv).isNotEmpty() }
            assertEquals(listOf("压榨花生油"), names(rv))
        }
    }

    // Job 11: a home category entry opens GoodsListActivity with its id and title; rows are bound and open the detail.
    @Test fun goodsListOfCategory() {
        val (main, home) = home()
        drainStarted()
        // Entry 1 on the home nav is category 2 (粮油米面).
        tapRow(home.v(R.id.nav_recycler), 1)
        val a = next<GoodsListActivity>(main)
        val rv = a.v<RecyclerView>(R.id.recycler)
        waitFor("category 2 goods") { names(rv) == listOf("五常大米", "压榨花生油") }
        settle()
        assertTrue(texts(a).toString(), texts(a).containsAll(listOf("粮油米面", "五常大米", "￥89.00/袋", "压榨花生油", "￥99.00/桶")))
        tapRow(rv, 1)
        val d = next<GoodsDetailsActivity>(a)
        waitFor("detail") { d.v<TextView>(R.id.goods_name).text.toString() == "压榨花生油" }
    }

    // Job 14: the detail shows name, price, points, specs; tapping another spec reloads that spec.
    @Test fun goodsDetailAndSpec() {
        val d = detail("101")
        assertEquals("烟台红富士苹果", d.v<TextView>(R.id.goods_name).text.toString())
        assertEquals("39.90/箱", d.v<TextView>(R.id.price).text.toString())
        assertEquals("10", d.v<TextView>(R.id.jifen_tv).text.toString())
        assertEquals(View.GONE, d.v<View>(R.id.yhuiquan_p).visibility)
        assertEquals("立即购买", d.v<TextView>(R.id.bu_btn).text.toString())
        val flow = d.v<ViewGroup>(R.id.flowlayout)
        fun specs() = (0 until flow.childCount).map { (flow.getChildAt(it) as TextView).let { c -> c.text.toString() to c.isSelected } }
        assertEquals(listOf("5斤装" to true, "10斤装" to false), specs())
        flow.getChildAt(1).performClick()
        // Selecting the second spec loads that spec, and the price changes from 39.90 to 69.90.
        waitFor("spec 102") { d.v<TextView>(R.id.price).text.toString() == "69.90/箱" }
        assertEquals(listOf("5斤装" to false, "10斤装" to true), specs())

        // coupon goods: coupon row shown, no points row
        val egg = detail("5")
        // Goods 5 is paid with a coupon, so the coupon row shows and the points row is hidden.
        assertEquals(View.VISIBLE, egg.v<View>(R.id.yhuiquan_p).visibility)
        assertEquals("土鸡蛋兑换券", egg.v<TextView>(R.id.coupon).text.toString())
        assertEquals(View.GONE, egg.v<View>(R.id.jifen_parent).visibility)
    }

    // Job 15: favouriting a goods (login-gated) lists it in my favourites, whose row opens it again marked "取消".
    @Test fun favourite() {
        login()
        val d = detail("3")
        val fav = d.v<TextView>(R.id.fav_btn)
        assertEquals("收藏", fav.text.toString())
        fav.performClick()
        waitFor("收藏成功") { toast() == "收藏成功" }
        assertTrue(fav.isSelected)
        val list = start<ShouChangActivity>()
        val rv = list.v<RecyclerView>(R.id.recycler)
        waitFor("favourites") { rv.adapter!!.itemCount == 1 }
        settle()
        assertTrue(texts(list).containsAll(listOf("五常大米", "89.00")))
        tapRow(rv, 0)
        val again = next<GoodsDetailsActivity>(list)
        waitFor("reopened") { again.v<TextView>(R.id.goods_name).text.toString() == "五常大米" }
        assertEquals("取消", again.v<TextView>(R.id.fav_btn).text.toString())
        assertTrue(again.v<View>(R.id.fav_btn).isSelected)
    }

    // Rule: a second tap takes the favourite back off (button unselected, server list empty, reload shows "收藏").
    @Test fun favouriteTogglesOff() {
        login()
        val d = detail("4")
        val fav = d.v<TextView>(R.id.fav_btn)
        fav.performClick()
        waitFor("收藏成功") { toast() == "收藏成功" }
        debounce()
        fav.performClick()
        waitFor("已取消收藏") { toast() == "已取消收藏" }
        assertFalse(fav.isSelected)
        // The server-side list is checked directly, not only the button state.
        assertTrue(APIServer.api().my_heart().blockingFirst().data.isEmpty())
        // A fresh detail must read the favourite state from the server again.
        val again = detail("4")
        assertEquals("收藏", again.v<TextView>(R.id.fav_btn).text.toString())
        assertFalse(again.v<View>(R.id.fav_btn).isSelected)
    }
}
