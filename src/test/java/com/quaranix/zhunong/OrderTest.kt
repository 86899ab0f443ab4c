/*
 * Drives the order screens under Robolectric against the app's own API. Helpers put orders into a
 * chosen state through APIServer calls and `shop`, and the builders chain: received() runs
 * shipped(), which runs paid(), which runs order(). Each test logs in, then opens MyOrderActivity,
 * OrderDetailActivity, ShouHouActivity, LogisticsActivity or WuLiuTuiHuoActivity. It checks status
 * texts, the three order buttons, dialogs and toasts, and reads the state back from the server
 * with order_info. Waits for network answers go through waitFor, and a repeated click on the same
 * control is preceded by debounce().
 */
package com.quaranix.zhunong

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.quaranix.zhunong.dialog.DataListDialog
import com.quaranix.zhunong.dialog.PayDialog
import com.quaranix.zhunong.dialog.SubMessageDialog
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.KuaiDiDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.order.LogisticsActivity
import com.quaranix.zhunong.page.order.MyOrderActivity
import com.quaranix.zhunong.page.order.MyOrderFragment
import com.quaranix.zhunong.page.order.OrderAdapter
import com.quaranix.zhunong.page.order.OrderDetailActivity
import com.quaranix.zhunong.page.order.WuLiuTuiHuoActivity
import com.quaranix.zhunong.page.order.shouhou.ShouHouActivity
import com.quaranix.zhunong.view.MyOrderBtn
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** My orders by status, order detail with its countdown and actions, after-sales, logistics and the return parcel. */
class OrderTest : AppTest() {
    /**
     * Id of the delivery address made by the first order() call. JUnit builds a fresh test
     * instance for each test method, so each test creates one address and reuses it for all its
     * orders.
     */
    private var addr = ""

    /** Places an order for the logged-in user through the app's API, as ByGoodsActivity does; returns its id. */
    private fun order(spec: String = "201", num: Int = 1, explain: String = ""): String {
        // Only the first order creates an address. Its id is then read from entry 0 of the address
        // list, so it relies on the address just added being at index 0.
        if (addr.isEmpty()) {
            APIServer.api().add_take_address(hashMapOf<String, Any>("name" to "王五", "tel" to "13911112222", "province" to "山东省",
                "city" to "烟台市", "area" to "栖霞市", "address" to "苹果路1号", "type" to "1")).blockingFirst()
            addr = APIServer.api().take_address_list().blockingFirst().data[0].id
        }
        // Buys the spec with no coupon and returns the new order's id, which every other helper
        // keys on. Spec "101" is the one whose prices the detail test checks: 39.90 a piece, 5.00
        // postage per piece.
        return APIServer.api().buy_goods(hashMapOf<String, Any>("id" to spec, "num" to num, "address_id" to addr, "coupon_id" to "",
            "explain" to explain)).blockingFirst().data.id
    }
    /**
     * Each builder moves the previous builder's order one step on and returns the same id, so
     * shipped() yields an order that was placed, then marked paid, then shipped.
     */
    private fun paid() = order().also { shop.markPaid(it) }
    private fun shipped() = paid().also { shop.ship(it) }
    /**
     * Applies for a refund on an order built by another helper and hands back its id. Wrapping
     * paid() or shipped() gives the two refund paths.
     */
    private fun refund(id: String) = id.also { APIServer.api().apply_refund(it, "不新鲜").blockingFirst() }
    private fun received() = shipped().also { APIServer.api().sure_take_goods(it).blockingFirst() }
    /**
     * Reads the order back from the server, so tests can check order_state, cancel_state and the
     * refund fields apart from what the screen shows.
     */
    private fun info(id: String) = APIServer.api().order_info(id).blockingFirst().data.order

    /**
     * Text of the TextView with that id under this view; the Activity overload searches the
     * window's decor view.
     */
    private fun View.t(id: Int) = v<TextView>(id).text.toString()
    private fun Activity.t(id: Int) = window.decorView.t(id)
    /** The three order buttons: MyOrderBtn in a list row, TextView on the detail screen. */
    private fun btns(v: View) = listOf(R.id.order_btn1, R.id.order_btn2, R.id.order_btn3).map { v.v<View>(it) }
    private fun btns(a: Activity) = btns(a.window.decorView)
    /**
     * List rows use MyOrderBtn, whose text is read directly. Any other view is cast to TextView,
     * so a view of another type would throw here.
     */
    private fun label(b: View) = if (b is MyOrderBtn) b.text else (b as TextView).text.toString()
    /** The order buttons' labels, null for a hidden one. */
    private fun labels(v: View) = btns(v).map { if (it.visibility == View.VISIBLE) label(it) else null }
    private fun labels(a: Activity) = labels(a.window.decorView)

    /**
     * Returns only once the order number text is non-empty, so callers get a screen that has bound
     * its order.
     */
    private fun detail(id: String): OrderDetailActivity {
        val a = start<OrderDetailActivity>(Intent(app, OrderDetailActivity::class.java).putExtra("order_id", id))
        waitFor("order $id shown") { a.t(R.id.order_num).isNotEmpty() }
        return a
    }
    /**
     * Starts an order list screen with its "position" extra, the tab to open first. On
     * MyOrderActivity the tabs run from 0 (all) to 4 (finished).
     */
    private inline fun <reified A : Activity> orders(position: Int = 0) =
        start<A>(Intent(app, A::class.java).putExtra("position", position))

    private fun tabs(a: Activity) = a.v<TabLayout>(R.id.tabs)
    /**
     * Tab titles in order; used both to check the tab set and to name waits.
     */
    private fun titles(a: Activity) = tabs(a).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }
    /** The order list page whose fragment argument (tab index or after-sales type) is [arg]. */
    private fun page(a: FragmentActivity, arg: Int): MyOrderFragment {
        var f: MyOrderFragment? = null
        // Fragments appear asynchronously, so the lookup repeats inside waitFor until the matching
        // fragment has a view. The "MyOrderFragment" argument is the tab index on MyOrderActivity,
        // and 10 or 11 on ShouHouActivity.
        waitFor("order page $arg") {
            f = a.supportFragmentManager.fragments.filterIsInstance<MyOrderFragment>().firstOrNull { it.requireArguments().getInt("MyOrderFragment") == arg }
            f?.view != null
        }
        return f!!
    }
    private fun rv(f: MyOrderFragment) = f.requireView().v<RecyclerView>(R.id.recycler)
    /**
     * Order ids in the adapter's current data, in display order; comparing whole lists checks both
     * the content and the order.
     */
    private fun ids(f: MyOrderFragment) = (rv(f).adapter as OrderAdapter).data.map { it.order_id }
    /**
     * Row view for an order, found by the id's index in the adapter data; an id that is not listed
     * gives index -1.
     */
    private fun row(f: MyOrderFragment, id: String) = row(rv(f), ids(f).indexOf(id))
    private inline fun <reified D : DialogFragment> dialog(a: FragmentActivity): D {
        // Idles first so a dialog opened by the preceding click is attached, then takes the last
        // fragment of that type, the one added most recently.
        idle()
        return a.supportFragmentManager.fragments.filterIsInstance<D>().last()
    }
    /** Types the reason into the SubMessageDialog and confirms it. */
    private fun reason(d: SubMessageDialog, text: String) {
        // The text is set before the click so the dialog validates what was typed; a blank text is
        // refused with a toast.
        d.requireView().v<EditText>(R.id.content_et).setText(text)
        d.requireView().v<View>(R.id.ok_btn).performClick()
    }


    @Test fun myOrdersTabsShowTheirOrders() {
        login()
        // Four orders in four states, created oldest to newest: unpaid, paid (spec 101, 3 pieces),
        // shipped and received.
        val unpaid = order(); val paid = order("101", 3).also { shop.markPaid(it) }; val sent = shipped(); val done = received()
        val a = orders<MyOrderActivity>()
        assertEquals(listOf("全部", "待付款", "待发货", "待收货", "已完成"), titles(a))
        val all = page(a, 0)
        // The all tab lists newest first, so the expected list is the reverse of the creation
        // order.
        waitFor("all orders, newest first") { ids(all) == listOf(done, sent, paid, unpaid) }
        val want = listOf(Triple(unpaid, "待付款", listOf(null, "取消订单", "去支付")), Triple(paid, "待发货", listOf(null, "申请退款", "提醒发货")),
            Triple(sent, "待收货", listOf("查看物流", "申请退款", "确认收货")), Triple(done, "已完成", listOf(null, null, "订单详情")))
        // Entry i of want belongs to tab i + 1, because tab 0 is 全部. Each order must be the only
        // one on its tab and show that state's buttons, with null for a hidden button.
        want.forEachIndexed { i, (id, state, buttons) ->
            assertEquals(state, row(all, id).t(R.id.state_tv))
            tabs(a).getTabAt(i + 1)!!.view.performClick()
            val f = page(a, i + 1)
            waitFor("tab ${titles(a)[i + 1]} holds its order") { ids(f) == listOf(id) }
            assertEquals(buttons, labels(row(f, id)))
        }
        // Worked: 3 × 39.90 = 119.70 for the goods, plus 3 × 5.00 = 15.0 postage, gives 134.70.
        assertEquals("共3件商品 合计：￥134.70（含运费¥15.0）", row(all, paid).t(R.id.total_price))   // postage × buy_num, as on the detail

        // after paying, each open tab reloads once per open tab: the overlapping reloads list each order once
        EventBus.getDefault().post("pay_ok")
        // Several idle passes let the reloads set off by pay_ok finish before the list is
        // compared.
        repeat(20) { idle() }
        // The same four ids in the same order, none listed twice.
        assertEquals(listOf(done, sent, paid, unpaid), ids(all))
        row(all, sent).performClick()
        // Tapping a row starts OrderDetailActivity for that order, passed in the order_id extra.
        val open = shadowOf(a).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, open.component!!.className)
        assertEquals(sent, open.getStringExtra("order_id"))
    }

    /** The button table by state (jobs.md J37), for the list's rows and for the detail screen. */
    @Test fun orderButtonsFollowStateInListAndDetail() {
        login()
        // The detail expectation for orders whose list row offers only 订单详情: the detail screen
        // itself hides all three buttons.
        val none = listOf<String?>(null, null, null)
        val details = listOf(null, null, "订单详情")
        // Each case holds an order id, its list-row labels, and its detail labels, or null when
        // the detail shows the same labels as the row.
        val cases = listOf(
            Triple(order(), listOf(null, "取消订单", "去支付"), null),
            Triple(paid(), listOf(null, "申请退款", "提醒发货"), null),
            Triple(shipped(), listOf("查看物流", "申请退款", "确认收货"), null),
            Triple(paid().also { shop.sellerRequestCancel(it) }, listOf("拒绝取消", "同意取消", null), null),
            Triple(refund(paid()), details, none),
            Triple(refund(shipped()), listOf(null, "填写物流", null), null),
            Triple(refund(shipped()).also { APIServer.api().user_send(it, "", "1", "SF1").blockingFirst() }, listOf(null, "查看物流", null), null),
            Triple(refund(paid()).also { shop.finishRefund(it) }, details, none),
            Triple(received(), details, none),
            Triple(order().also { APIServer.api().cancel_order(it, "不要了").blockingFirst() }, details, none))
        // One list serves all cases. The all tab must hold exactly cases.size orders, since this
        // test creates no others.
        val f = page(orders<MyOrderActivity>(), 0)
        waitFor("all orders") { ids(f).size == cases.size }
        for ((id, list, det) in cases) {
            val o = info(id)
            // The raw state fields go into the assertion message, so a failure shows which state
            // combination gave the wrong buttons.
            val state = "state ${o.order_state} cancel ${o.cancel_state}/${o.cancel_info.type} refund ${o.refund_state}/${o.refund_info.type}/${o.refund_info.r_state}"
            assertEquals("list, $state", list, labels(row(f, id)))
            // A fresh detail screen is opened for every case.
            assertEquals("detail, $state", det ?: list, labels(detail(id)))
        }
    }

    @Test fun detailShowsOrderAndCountsDown() {
        login()
        // Spec 101, two pieces, with a buyer note that must appear in user_explain.
        val id = order("101", 2, "放门口")
        val a = detail(id)
        assertEquals("等待买家付款", a.t(R.id.title_tv))
        // Worked totals: 2 × 39.90 = 79.80, plus 2 × 5.00 = 10.0 postage, gives 89.80.
        assertEquals(listOf("王五   13911112222", "山东省 烟台市 栖霞市 苹果路1号", "烟台红富士苹果  5斤装", "完成可获得10积分", "39.90", "2",
            "￥89.80", "5.00/件", "放门口", "共2件商品 合计：", "89.80", "(含运费¥10.0）"),
            listOf(R.id.address_tv, R.id.address_detail, R.id.goods_name, R.id.integral_tv, R.id.price_tv, R.id.num_tv, R.id.total_price,
                R.id.single_postage, R.id.user_explain, R.id.num_all, R.id.all_price, R.id.all_postage).map { a.t(it) })
        assertEquals(View.GONE, a.v<View>(R.id.duihuanquan_parent).visibility)
        // An unpaid order shows its creation time but no payment time.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.addtime, R.id.pay_time).map { a.v<View>(it).visibility })
        val left = a.v<TextView>(R.id.nofukuan_time)
        assertEquals(View.VISIBLE, left.visibility)
        // Accepts either the full 30 minutes or any second of the 29th minute, because a tick may
        // already have run by the time the screen loaded.
        assertTrue(left.text.toString(), left.text.matches(Regex("剩(30分00|29分\\d\\d)秒自动关闭")))
        val before = left.text.toString()
        // Moving the main looper's clock on by one second must change the text, so the countdown
        // runs as posted main-thread work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(before, left.text.toString())

        // when the count reaches 0 the order is loaded again (closed meanwhile, here by the buyer elsewhere);
        // the count is cut to its last second rather than run through 30 minutes of ticks
        APIServer.api().cancel_order(id, "不要了").blockingFirst()
        // Reflection sets the private allTime counter to 1, so the next tick reaches zero and
        // starts the reload.
        OrderDetailActivity::class.java.getDeclaredField("allTime").run { isAccessible = true; setInt(a, 1) }
        // Two seconds leave room for that tick and for the reload to be posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("reloaded at zero") { a.t(R.id.title_tv) == "交易关闭" }
        // left is the same view object, hidden once the closed order is bound.
        assertEquals(View.GONE, left.visibility)   // as a fresh open of the closed order shows

        // a shipped order counts down to the automatic receipt, in days
        val s = detail(shipped())
        assertEquals("卖家已发货", s.t(R.id.title_tv))
        // Accepts seven days or any second just under them, for the same first-tick reason as the
        // unpaid countdown.
        assertTrue(s.t(R.id.nofukuan_time), s.t(R.id.nofukuan_time).matches(Regex("剩(7天00小时00分00|6天23小时59分\\d\\d)秒自动收货")))
    }

    @Test fun cancelUnpaidOrderFromListNeedsReason() {
        login()
        val id = order()
        // Opens on tab 1, the unpaid tab, so the list should hold only this order.
        val a = orders<MyOrderActivity>(1)
        val f = page(a, 1)
        waitFor("unpaid order listed") { ids(f) == listOf(id) }
        // Button index 1 on an unpaid row is 取消订单.
        btns(row(f, id))[1].performClick()
        val d = dialog<SubMessageDialog>(a)
        assertEquals("取消订单", d.requireView().t(R.id.title_tv))
        // A reason of spaces only counts as empty: a toast appears and the order stays in state 1.
        reason(d, "  ")
        assertEquals("内容不能为空！", toast())
        assertEquals("1", info(id).order_state)
        // debounce() lets the click throttle pass before the dialog's confirm button is clicked
        // again.
        debounce()
        reason(d, "不想要了")
        waitFor("cancelled") { toast() == "订单已取消" }
        // A cancelled order reads order_state 4 with cancel_state 9.
        assertEquals(listOf("4", "9"), info(id).let { listOf(it.order_state, it.cancel_state) })
        // The dialog closes and the unpaid tab reloads empty.
        waitFor("dialog closed, list reloaded") { !d.isAdded && ids(f).isEmpty() }
    }

    @Test fun refundAndAnswersToCancellationRequest() {
        login()
        val p = paid()
        val a = detail(p)
        // On a paid order, button 1 is 申请退款.
        btns(a)[1].performClick()
        val d = dialog<SubMessageDialog>(a)
        assertEquals("退款原因", d.requireView().t(R.id.title_tv))
        reason(d, "买错了")
        waitFor("refund asked") { toast() == "申请已提交" }
        // After the request, refund_state is 2 and refund_info.type is 1.
        assertEquals(listOf("2", "1"), info(p).let { listOf(it.refund_state, it.refund_info.type) })
        waitFor("detail reloaded") { a.t(R.id.title_tv) == "退款处理中" }
        assertFalse(d.isAdded)
        // While the refund is in progress, the detail shows no buttons.
        assertEquals(listOf(null, null, null), labels(a))

        // the seller asks to cancel: refused on the detail screen
        val c = paid().also { shop.sellerRequestCancel(it) }
        val b = detail(c)
        assertEquals("商家申请取消订单", b.t(R.id.title_tv))
        // While the seller's cancel request is open, button 0 is 拒绝取消 and button 1 is 同意取消.
        btns(b)[0].performClick()
        val r = dialog<SubMessageDialog>(b)
        assertEquals("拒绝取消", r.requireView().t(R.id.title_tv))
        reason(r, "照常发货")
        waitFor("refused") { toast() == "已拒绝取消" }
        // Refusing puts the order back to paid (state 2) and cancel_state back to 0.
        assertEquals(listOf("2", "0"), info(c).let { listOf(it.order_state, it.cancel_state) })
        waitFor("detail reloaded") { b.t(R.id.title_tv) == "买家已付款，等待卖家发货" }
        assertEquals(listOf(null, "申请退款", "提醒发货"), labels(b))

        // asked again, agreed in the list of orders to ship
        shop.sellerRequestCancel(c)
        // Tab 2 lists orders waiting to ship, which is where the paid order with a fresh cancel
        // request appears.
        val l = orders<MyOrderActivity>(2)
        val f = page(l, 2)
        waitFor("order listed") { ids(f) == listOf(c) }
        btns(row(f, c))[1].performClick()
        val g = dialog<SubMessageDialog>(l)
        assertEquals("同意取消", g.requireView().t(R.id.title_tv))
        reason(g, "好的")
        waitFor("agreed") { toast() == "已同意取消，款项将原路退回" }
        // Agreeing ends the same way as a buyer cancel: state 4, cancel_state 9.
        assertEquals(listOf("4", "9"), info(c).let { listOf(it.order_state, it.cancel_state) })
        waitFor("list reloaded") { !g.isAdded && ids(f).isEmpty() }
    }

    // Job 21: 去支付 on the detail takes the WeChat choice to WeChat (the sheet closes); the order stays unpaid.
    @Test fun payUnpaidOrderWithWeChatFromDetail() {
        login()
        val id = order()
        val a = detail(id)
        btns(a)[2].performClick()
        val d = dialog<PayDialog>(a)
        // weix_p picks WeChat before the sheet's confirm button is pressed.
        d.requireView().v<View>(R.id.weix_p).performClick()
        d.requireView().v<View>(R.id.ok_btn).performClick()
        waitFor("sent to WeChat") { !d.isAdded }
        // The order is still in state 1 after the sheet closes.
        assertEquals("1", info(id).order_state)
    }

    @Test fun confirmReceiptAndRemindShipping() {
        login()
        val s = shipped()
        val a = detail(s)
        // Button 2 on a shipped order is 确认收货, which asks for confirmation in a TuiChuDialog.
        btns(a)[2].performClick()
        val d = dialog<TuiChuDialog>(a)
        assertEquals(listOf("确认收货", "是否确认收货"), listOf(R.id.title_tv, R.id.content_tv).map { d.requireView().t(it) })
        d.requireView().v<View>(R.id.ok_btn).performClick()
        waitFor("received") { toast() == "确认收货成功" }
        // Confirming receipt moves order_state to 9.
        assertEquals("9", info(s).order_state)
        waitFor("detail reloaded") { a.t(R.id.title_tv) == "交易完成" }
        assertFalse(d.isAdded)

        // 提醒发货 sends nothing: a moment of loading, then the toast; from the list and from the detail
        val p = paid()
        // Built with an explicit controller, kept in lc, so this list can later be paused, stopped
        // and destroyed.
        val lc = Robolectric.buildActivity(MyOrderActivity::class.java, Intent(app, MyOrderActivity::class.java).putExtra("position", 2)).setup()
        val l = lc.get()
        val f = page(l, 2)
        waitFor("paid order listed") { ids(f) == listOf(p) }
        val b = detail(p)
        // The same checks run for the list row and for the detail, each screen with its own
        // loading_image.
        for ((screen, btn) in listOf(l to btns(row(f, p))[2], b to btns(b)[2])) {
            assertEquals("提醒发货", label(btn))
            btn.performClick()
            val loading = screen.v<View>(R.id.loading_image)
            waitFor("loading") { loading.visibility == View.VISIBLE }
            waitFor("reminded") { toast() == "已通知商家尽快发货，请耐心等待" && loading.visibility == View.GONE }
            // Clearing the toasts keeps the second pass from matching the first pass's toast.
            ShadowToast.reset()
        }
        // Reminding leaves the order unchanged, still in state 2.
        assertEquals("2", info(p).order_state)
        // leaving the list within that moment ends it quietly (an exception left on any thread ends the app)
        val crashes = mutableListOf<Throwable>()
        // The default handler is replaced by one that records throwables; was keeps the old
        // handler so it can be restored.
        val was = Thread.getDefaultUncaughtExceptionHandler().also { Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e } }
        btns(row(f, p))[2].performClick()
        waitFor("loading") { l.v<View>(R.id.loading_image).visibility == View.VISIBLE }
        // Tears the list down while its loading image is still showing.
        lc.pause().stop().destroy()
        // Two seconds of real time plus an idle let any pending work from the reminder run after
        // destroy.
        Thread.sleep(2000); idle()
        Thread.setDefaultUncaughtExceptionHandler(was)
        // Passes only if nothing reached the handler.
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test fun afterSalesTabs() {
        login()
        // A paid order with no refund must appear on neither after-sales tab.
        paid()
        val open = refund(paid())
        val done = refund(paid()).also { shop.finishRefund(it) }
        val a = orders<ShouHouActivity>()
        assertEquals(listOf("售后中", "售后完成"), titles(a))
        // The after-sales fragments use argument 10 for in-progress and 11 for finished.
        val f = page(a, 10)
        waitFor("open after-sales") { ids(f) == listOf(open) }
        assertEquals(listOf(null, null, "订单详情"), labels(row(f, open)))
        tabs(a).getTabAt(1)!!.view.performClick()
        val g = page(a, 11)
        waitFor("finished after-sales") { ids(g) == listOf(done) }
        // Button 2, 订单详情, opens the detail with this order's id.
        btns(row(g, done))[2].performClick()
        assertEquals(done, shadowOf(a).nextStartedActivity.getStringExtra("order_id"))
    }

    @Test fun trackShipmentAndCopyNumber() {
        login()
        val s = shipped()
        val a = detail(s)
        // Button 0 on a shipped order is 查看物流.
        btns(a)[0].performClick()
        val lg = next<LogisticsActivity>(a)
        // The expected tracking number is read directly from get_express for this order.
        val num = APIServer.api().get_express("1", s).blockingFirst().data.header.express_num
        waitFor("tracking shown") { lg.t(R.id.wuliu_order) == "运单号码：$num" }
        assertEquals(listOf("物流公司：顺丰速运", "共1件商品"), listOf(R.id.wuliu_name, R.id.num_tv).map { lg.t(it) })
        val first = row(lg.v(R.id.recycler), 0)
        assertEquals("快件已揽收", first.t(R.id.wuliu_content))
        // The first trace row shows the first_bg marker.
        assertEquals(View.VISIBLE, first.v<View>(R.id.first_bg).visibility)
        // Copy puts the number on the system clipboard and shows a toast.
        byText(lg.window.decorView, "复制")!!.performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(num, clip.getItemAt(0).text.toString())
        assertEquals("复制到粘贴板成功", toast())
    }

    @Test fun sendReturnParcel() {
        login()
        val r = refund(shipped())
        val a = detail(r)
        // A refunded shipped order asks the buyer to send the goods back.
        assertEquals("请寄回商品并填写物流", a.t(R.id.title_tv))
        btns(a)[1].performClick()
        val w = next<WuLiuTuiHuoActivity>(a)
        val sub = w.v<View>(R.id.sub_btn)
        // Submitting with nothing filled in stops at the courier check first.
        sub.performClick()
        assertEquals("请选择物流公司", toast())

        w.v<View>(R.id.wuliu_parent).performClick()
        // The courier list arrives asynchronously, so the dialog is awaited before it is read.
        waitFor("courier list") { w.supportFragmentManager.fragments.any { it is DataListDialog } }
        val d = dialog<DataListDialog>(w)
        val list = d.requireView().v<RecyclerView>(R.id.recycler)
        assertEquals(listOf("顺丰速运", "中通快递", "邮政EMS"), (list.adapter as BaseQuickAdapter<*, *>).data.map { (it as KuaiDiDataBean.Data).name })
        val ok = d.requireView().v<View>(R.id.ok_btn)
        // Confirming with no row chosen is refused.
        ok.performClick()
        assertEquals("请选择快递公司", toast())
        // Row 1 is 中通快递 in the list checked above.
        row(list, 1).performClick()
        row(list, 1)
        debounce()
        ok.performClick()
        idle()
        assertEquals("中通快递", w.t(R.id.wuliu_name_tv))
        assertFalse(d.isAdded)

        debounce()
        // With a courier set, the next missing field is the tracking number.
        sub.performClick()
        assertEquals("请输入运单号", toast())
        w.v<EditText>(R.id.et_order).setText("ZT20240501")
        debounce()
        sub.performClick()
        // A successful submit finishes the screen.
        waitFor("sent") { w.isFinishing }
        assertEquals("提交成功", toast())
        // After the parcel is sent, r_state is 3.
        assertEquals("3", info(r).refund_info.r_state)

        // the detail now offers the return parcel's tracking
        val b = detail(r)
        // Button 1 now opens the return parcel's tracking.
        assertEquals(listOf(null, "查看物流", null), labels(b))
        btns(b)[1].performClick()
        val lg = next<LogisticsActivity>(b)
        waitFor("return tracking") { lg.t(R.id.wuliu_order) == "运单号码：ZT20240501" }
        assertEquals("物流公司：中通快递", lg.t(R.id.wuliu_name))
    }
}
