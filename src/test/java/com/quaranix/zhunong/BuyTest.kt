/*
 * Drives the flash-sale, buy-now, checkout and payment screens under Robolectric against the shop
 * server that AppTest starts. It checks on-screen text, the intents screens start, and the shop's
 * own records read back through APIServer.api(). Screens are built with go, which records each
 * controller so closeScreens can destroy it. Slow answers are awaited with waitFor, and dialogs
 * are found with shown and confirmed with confirm. Stock and sale times live in the shared shop,
 * so they are changed under its lock, and the sold-out test restores the start time it changes.
 */
package com.quaranix.zhunong

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.convenientbanner.ConvenientBanner
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.dialog.ByGoodsDialog
import com.quaranix.zhunong.dialog.PayDialog
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.MainActivity
import com.quaranix.zhunong.page.PayH5Activity
import com.quaranix.zhunong.page.goods.ByGoodsActivity
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.page.home.home.seckill.SeckillActivity
import com.quaranix.zhunong.page.home.my.RealNameActivity
import com.quaranix.zhunong.page.home.my.address.AddressActivity
import com.quaranix.zhunong.page.order.MyOrderActivity
import com.quaranix.zhunong.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import com.quaranix.zhunong.page.home.home.seckill.SeckillFragment as DaySeckillFragment
import com.quaranix.zhunong.page.home.message.SeckillFragment as TabSeckillFragment

/** Flash-sale coupons (tab and by day), buy now, checkout and payment. */
class BuyTest : AppTest() {

    /**
     * A getter, so each use calls APIServer.api() afresh.
     */
    private val api get() = APIServer.api()
    /**
     * Kept in build order. closeScreens walks the list backwards so later screens go first, and
     * runCatching lets a controller already destroyed by close not stop the rest.
     */
    private val ctls = mutableListOf<ActivityController<*>>()

    /** Destroys the screens a test built, so their EventBus subscriptions end with the test. */
    @After fun closeScreens() = ctls.reversed().forEach { runCatching { it.destroy() } }

    /**
     * The controller is recorded before setup, so a screen whose setup throws is still destroyed
     * afterwards.
     */
    private inline fun <reified A : Activity> go(i: Intent = Intent(app, A::class.java)): A =
        Robolectric.buildActivity(A::class.java, i).also { ctls.add(it) }.setup().get()

    /** Ends a finished screen as Android would (started activities are recorded app-wide). */
    private fun close(a: Activity) = ctls.first { it.get() === a }.destroy()


    /* what only the shop decides (stock left), set as the shop would have it */
    private fun store(id: String, n: Int) = synchronized(shop) { shop.flashSale(id).store = n }

    /**
     * A blocking API call that adds an address for the logged-in user with a fixed phone number.
     * Checkout later shows it as the name, four spaces and that phone.
     */
    private fun addAddress(name: String) = api.add_take_address(hashMapOf<String, Any>("name" to name, "tel" to "13912345678",
        "province" to "山东省", "city" to "烟台市", "area" to "栖霞市", "address" to "${name}家")).blockingFirst()

    /**
     * Unlike idle, this advances the looper clock by 50 ms, so tasks posted with a short delay
     * also run.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    private fun View.text(id: Int) = v<TextView>(id).text.toString()


    /**
     * lastOrNull picks the newest added fragment of the type, so an older instance still in the
     * list is skipped. Returns null when none is added.
     */
    private inline fun <reified D : Fragment> shown(a: FragmentActivity): D? = a.supportFragmentManager.fragments.filterIsInstance<D>().lastOrNull { it.isAdded }

    /** Confirms the TuiChuDialog with this title. */
    private fun confirm(a: FragmentActivity, title: String) {
        // Waits on the title because a dialog may appear only after an answer from the io threads.
        // A following confirm in the same sequence waits for the next dialog the same way.
        waitFor("dialog $title") { shown<TuiChuDialog>(a)?.view?.text(R.id.title_tv) == title }
        shown<TuiChuDialog>(a)!!.requireView().v<View>(R.id.ok_btn).performClick()
    }

    /** The next activity `from` started of this class, skipping others. */
    private fun startedFrom(from: Activity, cls: Class<*>): Intent? {
        while (true) {
            // Every intent popped here is consumed, matching or not, so a started activity of
            // another class is lost to later checks.
            val i = shadowOf(from).nextStartedActivity ?: return null
            if (i.component?.className == cls.name) return i
        }
    }

    /**
     * The flash-sale entries the screens cache under MIAOSHADATE, reduced to each entry's c_store
     * in list order.
     */
    private fun seckillCache() = Gson().fromJson<List<SeckillDataBean.SeckillDataInfo>>(SPUtils.getInstance().getString(SpConfig.MIAOSHADATE),
        object : TypeToken<List<SeckillDataBean.SeckillDataInfo>>() {}.type).map { it.c_store }

    /**
     * Coupon names the shop returns for CouponList(1, "2"), read from the shop rather than the
     * screen. points reads the user's u_integral as text.
     */
    private fun coupons() = api.CouponList(1, "2").blockingFirst().data.list.map { it.coupon_name }
    private fun points() = api.personal().blockingFirst().data.user.u_integral

    /** MainActivity with its third tab (the flash sale) tapped, once the coupons are listed. */
    private fun flashTab(): Pair<MainActivity, TabSeckillFragment> {
        val main = go<MainActivity>()
        ((main.v<ViewGroup>(R.id.navigationBar)).getChildAt(2) as ViewGroup).getChildAt(2).performClick()
        // Lets the tab's fragment transaction run so the fragment can be found below.
        idle()
        // single() throws if the tab fragment is missing or added twice.
        val f = main.supportFragmentManager.fragments.filterIsInstance<TabSeckillFragment>().single()
        // The shop has two flash sales, so two rows mean the list has loaded.
        waitFor("flash-sale coupons") { list(f.requireView().v(R.id.recycler)).size == 2 }
        return main to f
    }

    /**
     * The banner's first child is its RecyclerView, and row lays it out so that page i has a view.
     */
    private fun bannerPage(f: TabSeckillFragment, i: Int) = row(f.requireView().v<ConvenientBanner>(R.id.myBanner).getChildAt(0) as RecyclerView, i)

    /** SeckillActivity's "today" page, once its list is filled. */
    private fun dayList(): Pair<SeckillActivity, RecyclerView> {
        val a = go<SeckillActivity>()
        // Runs tasks the screen posted with a short delay before its fragments are looked up.
        frame()
        // The "SeckillFragment" argument holds the day index, and 0 is today's page.
        val f = a.supportFragmentManager.fragments.filterIsInstance<DaySeckillFragment>().first { it.requireArguments().getInt("SeckillFragment") == 0 }
        val rv = f.requireView().v<RecyclerView>(R.id.recycler)
        waitFor("day list") { list(rv).size == 2 }
        return a to rv
    }

    private fun detail(id: String): GoodsDetailsActivity {
        val g = go<GoodsDetailsActivity>(Intent(app, GoodsDetailsActivity::class.java).putExtra("id", id))
        // The button reading 立即购买 is taken as the sign that the goods have loaded.
        waitFor("goods $id") { g.text(R.id.bu_btn) == "立即购买" }
        return g
    }

    private fun checkout(id: String, num: Int, type: String = "1"): ByGoodsActivity {
        // Extras id, num and type match what the buy-now sheet sends. type defaults to "1", the
        // value seen for plain goods in buyNowSheetLimitsQuantityAndOpensCheckout.
        val b = go<ByGoodsActivity>(Intent(app, ByGoodsActivity::class.java).putExtra("id", id).putExtra("num", num).putExtra("type", type))
        // Both conditions are awaited: the total text filled in and the loading image gone.
        waitFor("buy_prepare") { b.text(R.id.yes_money_tv).isNotEmpty() && b.v<View>(R.id.loading_image).visibility == View.GONE }
        return b
    }

    /** 提交订单, then the pay sheet's row (yueP / zfbP / weix_p) and OK; returns the money the sheet showed. */
    private fun placeOrder(b: ByGoodsActivity, row: Int): String {
        b.v<View>(R.id.order_btn3).performClick()
        idle()
        // Captured before the clicks, so moneyt can still be read from this view after OK,
        // whatever happens to the dialog.
        val pay = shown<PayDialog>(b)!!.requireView()
        pay.v<View>(row).performClick()
        pay.v<View>(R.id.ok_btn).performClick()
        return pay.text(R.id.moneyt)
    }

    @Test fun flashSaleTabExchangesPointsForCoupon() {
        // Sale 1 gets 3 in stock, then login() makes a fresh user.
        store("1", 3); login()
        val (main, f) = flashTab()
        assertEquals("土鸡蛋兑换券秒杀", row(f.requireView().v(R.id.recycler), 0).text(R.id.quan_name_item))
        val page = bannerPage(f, 0)
        // Page 0 is today's running sale: the date label, goods, price in points and buy button.
        assertEquals(listOf("今天", "本券只是用于购买：土鸡蛋兑换装", "50", "抢购"), listOf(R.id.menu_date, R.id.b_goods_name, R.id.b_jifen_tv, R.id.b_btn).map { page.text(it) })
        assertEquals("剩余倒计时：", page.text(R.id.daojishi_tvv))
        val later = bannerPage(f, 1)
        // Page 1 has not started yet, so it has no button and shows a countdown to its start.
        assertEquals(View.GONE, later.v<View>(R.id.b_btn).visibility)
        assertEquals("开始倒计时：", later.text(R.id.daojishi_tvv))

        bannerPage(f, 0).v<View>(R.id.b_btn).performClick()
        idle()
        // The first dialog asks before spending the 50 points.
        assertEquals("是否确定用50积分兑换该优惠券", shown<TuiChuDialog>(main)!!.requireView().text(R.id.content_tv))
        confirm(main, "确定兑换")
        confirm(main, "抢券成功")
        // A successful exchange opens the coupon's goods, id 5.
        assertEquals("5", startedFrom(main, GoodsDetailsActivity::class.java)!!.getStringExtra("id"))
        assertEquals(listOf("土鸡蛋兑换券"), coupons())
        // A new user's 300 points (the sold-out test sees 300 after no exchange) minus 50 gives
        // 250.
        assertEquals("250", points())
    }

    @Test fun seckillByDayListsAndExchangesFromRow() {
        store("1", 3); login()
        val (a, rv) = dayList()
        val tabs = a.v<TabLayout>(R.id.tabs)
        assertEquals("今天", tabs.getTabAt(0)!!.text)
        // Five day tabs, with today first.
        assertEquals(5, tabs.tabCount)
        // the second day, built with the first inside the minute, loads too
        val second = a.supportFragmentManager.fragments.filterIsInstance<DaySeckillFragment>().first { it.requireArguments().getInt("SeckillFragment") == 1 }
        waitFor("second day list") { list(second.requireView().v(R.id.recycler)).size == 2 }
        // Row 0 is open and priced at 50 points. Row 1 has not started, so its button is hidden.
        assertEquals(listOf("土鸡蛋兑换券秒杀", "兑换", "50"), listOf(R.id.quan_name, R.id.duihuan_btn, R.id.b_jifen_tv).map { row(rv, 0).text(it) })
        assertEquals(View.GONE, row(rv, 1).v<View>(R.id.duihuan_btn).visibility)

        row(rv, 0).v<View>(R.id.duihuan_btn).performClick()
        confirm(a, "确定兑换")
        confirm(a, "抢券成功")
        // Same outcome as on the tab: goods 5 opened, one coupon held, 250 points left.
        assertEquals("5", startedFrom(a, GoodsDetailsActivity::class.java)!!.getStringExtra("id"))
        assertEquals(listOf("土鸡蛋兑换券"), coupons())
        assertEquals("250", points())
    }

    /** take_active answering 402 marks the tapped coupon (second row/page) sold out on screen and in the cache, on both screens. */
    @Test fun soldOut402MarksTheTappedCoupon() {
        // Saves the second sale's start time so finally can restore it for the other tests sharing
        // the shop.
        val second = shop.flashSale("2"); val begin = second.begin
        second.begin = -10   // both coupons on sale
        try {
            // Stock 1 makes row 1 show 兑换 when the list loads.
            store("1", 3); store("2", 1); login()
            val (a, rv) = dayList()
            assertEquals("兑换", row(rv, 1).text(R.id.duihuan_btn))
            store("2", 0)   // taken by others meanwhile
            // The screen still shows the row as open, so the tap reaches the shop, which now has
            // none left.
            row(rv, 1).v<View>(R.id.duihuan_btn).performClick()
            confirm(a, "确定兑换")
            waitFor("row 1 sold out") { row(rv, 1).text(R.id.duihuan_btn) == "已抢光" }
            assertEquals("已抢光", toast())
            // The sold-out button is not shown as selected.
            assertFalse(row(rv, 1).v<View>(R.id.duihuan_btn).isSelected)
            assertEquals("兑换", row(rv, 0).text(R.id.duihuan_btn))
            // Only the tapped entry's cached stock drops to 0; row 0 keeps 3.
            assertEquals(listOf("3", "0"), seckillCache())

            // Clears the cache the day screen wrote, restocks sale 2, and resets toasts so toast()
            // reads only the next one.
            SPUtils.getInstance().clear(); store("2", 1); ShadowToast.reset()
            val (main, f) = flashTab()
            assertEquals("抢购", bannerPage(f, 1).text(R.id.b_btn))
            store("2", 0)
            bannerPage(f, 1).v<View>(R.id.b_btn).performClick()
            confirm(main, "确定兑换")
            waitFor("page 1 sold out") { bannerPage(f, 1).text(R.id.b_btn) == "已抢光" }
            assertEquals("已抢光", toast())
            assertEquals("抢购", bannerPage(f, 0).text(R.id.b_btn))
            assertEquals(listOf("3", "0"), seckillCache())
            // Neither attempt went through: points stay at 300 and no coupon is held.
            assertEquals("300", points())
            assertEquals(listOf<String>(), coupons())
        } finally {
            second.begin = begin
        }
    }

    @Test fun buyNowSheetLimitsQuantityAndOpensCheckout() {
        login()
        val g = detail("101")
        g.v<View>(R.id.bu_btn).performClick()
        idle()
        val sheet = shown<ByGoodsDialog>(g)!!.requireView()
        // Name, unit price and the starting count of 1.
        assertEquals(listOf("烟台红富士苹果", "39.90", "1"), listOf(R.id.goods_name, R.id.price, R.id.num_tv).map { sheet.text(it) })
        // Going below 1 is refused with a toast, and the count stays the same.
        sheet.v<View>(R.id.jian_btn).performClick()
        assertEquals("最少数量为1", toast())
        assertEquals("1", sheet.text(R.id.num_tv))
        sheet.v<View>(R.id.jia_btn).performClick()
        assertEquals("2", sheet.text(R.id.num_tv))
        sheet.v<View>(R.id.by_btn).performClick()
        val i = startedFrom(g, ByGoodsActivity::class.java)!!
        // num travels as an Int, while id and type travel as strings; type is "1" for plain goods.
        assertEquals(listOf("101", 2, "1"), listOf(i.getStringExtra("id"), i.getIntExtra("num", 0), i.getStringExtra("type")))

        // coupon goods: the count stops at the coupons held
        store("1", 3)
        // Takes one coupon straight through the API, so the user holds exactly one.
        assertEquals(200, api.take_active("1").blockingFirst().code)
        val c = detail("501")
        c.v<View>(R.id.bu_btn).performClick()
        idle()
        val cs = shown<ByGoodsDialog>(c)!!.requireView()
        cs.v<View>(R.id.jia_btn).performClick()
        // With one coupon held, a count of 2 is refused.
        assertEquals("可用优惠券达上限", toast())
        assertEquals("1", cs.text(R.id.num_tv))
        cs.v<View>(R.id.by_btn).performClick()
        val ci = startedFrom(c, ByGoodsActivity::class.java)!!
        // Coupon goods open checkout with type "2".
        assertEquals(listOf("501", 1, "2"), listOf(ci.getStringExtra("id"), ci.getIntExtra("num", 0), ci.getStringExtra("type")))
    }

    /** 立即购买's gates: coupon goods without a coupon, and real-name goods by the user's u_state. */
    @Test fun buyNowGatesByCouponAndRealName() {
        // The phone is kept to find this user's account in the shop.
        val phone = login()
        val c = detail("501")
        c.v<View>(R.id.bu_btn).performClick()
        idle()
        // Without a coupon, goods 501 gives a toast and no sheet.
        assertEquals("请领取兑换券再购买商品", toast())
        assertNull(shown<ByGoodsDialog>(c))

        val g = detail("301")
        // Maps u_state to the expected result: 1 and -2 open RealNameActivity, 2 and -9 show the
        // renzheng_toast string, and 9 opens the sheet.
        for ((state, outcome) in listOf("1" to "real", "2" to "toast", "-2" to "real", "-9" to "toast", "9" to "sheet")) {
            // Changed under the shop's lock, since its server threads read accounts. The toast
            // reset keeps an earlier notice from satisfying the wait.
            synchronized(shop) { shop.account(phone)!!.uState = state }; ShadowToast.reset()
            // The same button is tapped each round, so the repeat window must pass first.
            debounce()
            g.v<View>(R.id.bu_btn).performClick()
            when (outcome) {
                "real" -> waitFor("RealNameActivity for $state") { startedFrom(g, RealNameActivity::class.java) != null }
                "toast" -> waitFor("notice for $state") { toast() == g.getString(R.string.renzheng_toast) }
                else -> waitFor("sheet for $state") { shown<ByGoodsDialog>(g) != null }
            }
            // idle(3) gives a late sheet time to appear before asserting none did. The state
            // string labels which case broke.
            if (outcome != "sheet") { idle(3); assertNull(state, shown<ByGoodsDialog>(g)) }
        }
    }

    @Test fun checkoutPicksAddressAndPlacesOrderWithNote() {
        login()
        // With no address yet, the add prompt shows and ordering is refused before the pay sheet.
        val none = checkout("201", 3)
        assertEquals(View.VISIBLE, none.v<View>(R.id.add_address).visibility)
        none.v<View>(R.id.order_btn3).performClick()
        idle()
        assertEquals("请选择收货地址!!", toast())
        assertNull(shown<PayDialog>(none))

        addAddress("张三"); addAddress("李四")
        val b = checkout("201", 3)
        // The first address added is preselected.
        assertEquals("张三    13912345678", b.text(R.id.address_name))
        // 29.90 per unit, 3 units, no postage.
        assertEquals(listOf("赣南脐橙", "29.90", "3", "0.00/箱"), listOf(R.id.goods_name, R.id.price_tv, R.id.num_tv, R.id.postage_tv).map { b.text(it) })
        b.v<View>(R.id.address_btn).performClick()
        val ask = shadowOf(b).nextStartedActivityForResult
        // The address screen is opened for a result with ischeck set. Tapping a row there sets the
        // result that receiveResult hands back below.
        assertTrue(ask.intent.getBooleanExtra("ischeck", false))
        val pick = go<AddressActivity>(ask.intent)
        val rv = pick.v<RecyclerView>(R.id.recycler)
        waitFor("addresses") { list(rv).size == 2 }
        row(rv, 1).performClick()
        // Delivers the picker's result code and intent to the checkout screen.
        shadowOf(b).receiveResult(ask.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        assertEquals("李四    13912345678", b.text(R.id.address_name))

        b.v<EditText>(R.id.et_explain).setText("放门卫室")
        // 29.90 × 3 shows as ￥89.7, exact to the cent.
        assertEquals("￥89.7", placeOrder(b, R.id.zfbP))
        // The Alipay step ends here with the cancelled-payment toast, and checkout finishes.
        waitFor("alipay answer") { toast() == "您取消了支付" }
        assertTrue(b.isFinishing)
        // The order still reached the shop with the note, the picked address, the total and the
        // count.
        val o = api.order_list("1", 1).blockingFirst().data.list.single()
        val info = api.order_info(o.order_id).blockingFirst().data.order
        assertEquals(listOf("放门卫室", "李四", "89.70", "3"), listOf(info.user_explain, info.take_address.a_name, info.total_price, o.buy_num))
    }

    /** Checkout totals are price×num + postage×num, exact where doubles are not (29.9×3 = 89.69999999999999). */
    @Test fun checkoutTotalsAreExactToTheCent() {
        login()
        // Each entry is (goods id, count, expected total) paired with the postage. 39.90 × 3 =
        // 119.7 plus 15.0 postage gives 134.7; 29.9 × 7 = 209.3 with no postage.
        for ((c, want) in listOf(Triple("201", 3, "89.7") to "0.0", Triple("201", 7, "209.3") to "0.0", Triple("101", 3, "134.7") to "15.0")) {
            val b = checkout(c.first, c.second)
            // Both total views must show the same figure, next to the postage line and item-count
            // label checked here.
            assertEquals(c.toString(), listOf(c.third, c.third, "(含运费¥$want）", "共${c.second}件商品 合计："),
                listOf(R.id.price_all, R.id.yes_money_tv, R.id.yunfei_tv, R.id.num_next_tv).map { b.text(it) })
        }
    }

    private fun h5Checkout(): Triple<ByGoodsActivity, PayH5Activity, Intent> {
        val b = checkout("201", 1)
        // The yueP row leads to the H5 pay page.
        placeOrder(b, R.id.yueP)
        waitFor("H5 pay page asked") { shadowOf(b).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(b).nextStartedActivityForResult
        // 510 is the request code checkout uses for the H5 pay page.
        assertEquals(510, ask.requestCode)
        assertEquals("支付", ask.intent.getStringExtra("title"))
        val h5 = go<PayH5Activity>(ask.intent)
        // The shadow records the URL once the page asks the WebView to load it.
        waitFor("H5 page loaded") { shadowOf(h5.v<WebView>(R.id.web_view)).lastLoadedUrl != null }
        // The ask intent carries the order id under "id".
        return Triple(b, h5, ask.intent)
    }

    /** Follows the page's 返回 link as the WebView would on a tap. */
    private fun tapResultLink(h5: PayH5Activity) {
        val web = h5.v<WebView>(R.id.web_view)
        // Robolectric's WebView renders nothing, so the page is fetched over HTTP to find its
        // link.
        val html = OkHttpClient().newCall(Request.Builder().url(shadowOf(web).lastLoadedUrl).build()).execute().use { it.body()!!.string() }
        // The first href in the page is taken as its 返回 link.
        val link = Regex("href=\"([^\"]+)\"").find(html)!!.groupValues[1]
        // true means the page's client handled the URL itself rather than letting the WebView load
        // it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
    }

    @Test fun payByH5StaysUnpaidUntilShopMarksPaid() {
        login(); addAddress("张三")
        val (b, h5, ask) = h5Checkout()
        // Unpaid round: following the link closes the H5 page, and checkout closes too.
        tapResultLink(h5)
        assertTrue(h5.isFinishing)
        assertTrue(b.isFinishing)   // pay_cancle
        // Replays the H5 page's result to checkout. With the order unpaid, no order list opens.
        shadowOf(b).receiveResult(ask, shadowOf(h5).resultCode, null)
        assertNull(startedFrom(b, MyOrderActivity::class.java))
        // order_state stays "1".
        assertEquals("1", api.order_info(ask.getStringExtra("id")!!).blockingFirst().data.order.order_state)
        // Destroyed now so these screens' bus subscriptions do not answer during the second round.
        close(h5); close(b)

        val (b2, h52, ask2) = h5Checkout()
        // The shop marks the order paid before the link is followed.
        assertTrue(shop.markPaid(ask2.getStringExtra("id")!!))
        tapResultLink(h52)
        assertEquals(Activity.RESULT_OK, shadowOf(h52).resultCode)
        assertTrue(b2.isFinishing)
        shadowOf(b2).receiveResult(ask2, Activity.RESULT_OK, null)
        // Drains every started intent; exactly one is MyOrderActivity, at position 2.
        val opened = generateSequence { shadowOf(b2).nextStartedActivity }.filter { it.component!!.className == MyOrderActivity::class.java.name }.toList()
        assertEquals(1, opened.size)
        assertEquals(2, opened[0].getIntExtra("position", 0))
    }

    @Test fun payByWeChatFollowsItsAnswer() {
        login(); addAddress("张三")
        // -2 (user cancel) first, then 0 (success).
        for (code in listOf(-2, 0)) {
            val b = checkout("201", 1)
            val before = api.order_list("1", 1).blockingFirst().data.list.size
            placeOrder(b, R.id.weix_p)
            // A rising order count shows the order was placed, and idle(5) then lets the app's
            // posted work run.
            waitFor("order placed") { api.order_list("1", 1).blockingFirst().data.list.size == before + 1 }
            idle(5)
            // The payment screen is built directly and fed a PayResp, as if WeChat had returned.
            val wx = go<WXPayEntryActivity>()
            wx.onResp(PayResp().apply { errCode = code })
            idle()
            assertTrue(wx.isFinishing)
            // Checkout finishes either way.
            assertTrue(b.isFinishing)
            val order = startedFrom(b, MyOrderActivity::class.java)
            // Only success opens the order list, at position 2.
            if (code == 0) assertEquals(2, order!!.getIntExtra("position", 0)) else assertNull(order)
            // Closed each round so the next round's bus events reach only the new screens.
            close(wx); close(b)
        }
    }
}
