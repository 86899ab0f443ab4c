package com.quaranix.zhunong

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quaranix.zhunong.dialog.ShareDialog
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.dialog.WeiXingDialog
import com.quaranix.zhunong.entity.AddressDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.MainActivity
import com.quaranix.zhunong.page.MyTeamActivity
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.page.goods.GoodsListActivity
import com.quaranix.zhunong.page.home.message.NoticeActivity
import com.quaranix.zhunong.page.home.my.ChengeNameActivity
import com.quaranix.zhunong.page.home.my.JiFenActivity
import com.quaranix.zhunong.page.home.my.MyFragment
import com.quaranix.zhunong.page.home.my.RealNameActivity
import com.quaranix.zhunong.page.home.my.UserInfoActivity
import com.quaranix.zhunong.page.home.my.address.AddAddressActivity
import com.quaranix.zhunong.page.home.my.address.AddressActivity
import com.quaranix.zhunong.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.zhunong.page.home.my.youhuiquan.YouHuiQuanFragment
import com.quaranix.zhunong.page.login.MessageLoginActivity
import com.quaranix.zhunong.page.order.MyOrderActivity
import com.quaranix.zhunong.store.PreferenceUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.EnumMap

/** The My tab and what hangs off it: addresses, profile, verification, coupons, points, messages, service, team, share card. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyTest : AppTest() {


    /**
     * Reads the list back through the app's own API, so the checks see what the server stored and
     * not only what a screen shows.
     */
    private fun addresses() = APIServer.api().take_address_list().blockingFirst().data

    /**
     * `def` only switches `type` between "1" and "0"; every call shares the same phone and street,
     * so rows can be told apart by name alone.
     */
    private fun addAddress(name: String, def: Boolean = false) = APIServer.api().add_take_address(hashMapOf<String, Any>("name" to name, "tel" to "13912345678",
        "province" to "广东省", "city" to "广州市", "area" to "天河区", "address" to "体育西路1号", "type" to if (def) "1" else "0")).blockingFirst()

    /**
     * Uses requireView, so it throws once the fragment's view is gone rather than returning stale
     * text.
     */
    private fun Fragment.text(id: Int) = requireView().v<TextView>(id).text.toString()




    /**
     * Depth-first, parent before children, and includes `v` itself. `all` keeps this order, so
     * index 0 is the first ListView met on the way down.
     */
    private fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else listOf()
    private inline fun <reified T : View> all(v: View): List<T> = tree(v).filterIsInstance<T>()

    /**
     * Empties Robolectric's queue of started activities, so the next `nextStartedActivity` returns
     * what the following tap starts and not something left from earlier.
     */
    private fun drain(a: Activity) { while (shadowOf(a).nextStartedActivity != null) Unit }

    /** MainActivity with the My tab selected by tapping it. */
    private fun myTab(): Pair<MainActivity, MyFragment> {
        val main = start<MainActivity>()
        // Child 2 of the navigation bar holds the tab buttons; child 3 inside it is the My tab.
        val bar = main.v<ViewGroup>(R.id.navigationBar).getChildAt(2) as ViewGroup
        bar.getChildAt(3).performClick()
        idle()
        // `first` throws NoSuchElementException if no MyFragment is attached once the tap has been
        // processed.
        return main to main.supportFragmentManager.fragments.first { it is MyFragment } as MyFragment
    }

    private fun png(color: Int): File {
        // nanoTime keeps each file name new, so the two pictures in realNameSubmit never overwrite
        // each other.
        val f = File(app.cacheDir, "pick_${System.nanoTime()}.png")
        // A 16×16 single-colour image. PNG is lossless and Android ignores the quality value for
        // it, so the upload can later be compared byte for byte.
        val b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    /** Taps the picture placeholder, picks 相册 in the action sheet, and answers the system picker with a file. */
    private fun pickPhoto(a: Activity, placeholder: View, file: File) {
        placeholder.performClick()
        idle()
        // Position 1 of the action sheet's list is the 相册 entry.
        all<ListView>(ShadowDialog.getLatestDialog().window!!.decorView)[0].performItemClick(null, 1, 1)
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        // Answers the GET_CONTENT request as the system picker would, with a file Uri; `idle` lets
        // the activity handle the result before returning.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test fun addressesListPickAndDelete() {
        login()
        addAddress("张三", def = true); addAddress("李四")
        // With `ischeck` set, tapping a row returns that address as the result and finishes the
        // screen, instead of opening it for editing.
        val a = start<AddressActivity>(Intent(app, AddressActivity::class.java).putExtra("ischeck", true))
        val rv = a.v<RecyclerView>(R.id.recycler)
        // The list loads asynchronously, so it is polled rather than read once.
        waitFor("two addresses") { list(rv).size == 2 }
        assertEquals(listOf("张三", "13912345678", "体育西路1号"), listOf(R.id.name, R.id.phone, R.id.site_one_address).map { row(rv, 0).v<TextView>(it).text.toString() })
        // Only the default address has its mark selected.
        assertTrue(row(rv, 0).v<TextView>(R.id.moren_check).isSelected)
        assertFalse(row(rv, 1).v<TextView>(R.id.moren_check).isSelected)

        row(rv, 1).v<TextView>(R.id.delete_btn).performClick()
        idle()
        // The newest TuiChuDialog is the delete confirmation that was just opened.
        val ask = a.supportFragmentManager.fragments.filterIsInstance<TuiChuDialog>().last()
        assertEquals("是否删除收货地址？", ask.requireView().v<TextView>(R.id.content_tv).text.toString())
        ask.requireView().v<TextView>(R.id.ok_btn).performClick()
        waitFor("list reloaded after delete") { list(rv).size == 1 }
        assertEquals("删除成功", toast())
        // Only 张三 is left on the server, so the second row, 李四, was the one deleted.
        assertEquals(listOf("张三"), addresses().map { it.name })

        row(rv, 0).performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("张三", (shadowOf(a).resultIntent.getSerializableExtra("address") as AddressDataBean.Data).name)
    }

    @Test fun addAndEditAddressWithRegionPicker() {
        login()
        // The controller is kept so `pause().resume()` can later bring the list back and reload
        // it.
        val ctl = Robolectric.buildActivity(AddressActivity::class.java).setup()
        val a = ctl.get()
        a.v<View>(R.id.addaddress_btn).performClick()
        val add = next<AddAddressActivity>(a)
        add.v<EditText>(R.id.et_name).setText("王五")
        add.v<EditText>(R.id.et_phone).setText("13911112222")
        add.v<EditText>(R.id.et_address).setText("中山路8号")
        add.v<View>(R.id.ok_btn).performClick()
        // Name, phone and street are filled in, so the area is the one field still missing.
        assertEquals("请选择所在地区", toast())

        add.v<View>(R.id.tv_area).performClick()
        idle()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The picker holds three ListViews, in tree order: province, city, area.
        val columns = all<ListView>(picker.window!!.decorView)
        columns[0].performItemClick(null, 1, 1)   // 河北省
        columns[2].performItemClick(null, 2, 2)   // 石家庄市 新华区
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("河北省石家庄市新华区", add.v<TextView>(R.id.tv_area).text.toString())
        add.v<View>(R.id.ok_btn).performClick()
        waitFor("saved") { add.isFinishing }
        assertEquals("保存成功", toast())
        // The first address comes back with type "1" even though its default box was never ticked.
        val first = addresses().single()
        assertEquals(listOf("王五", "13911112222", "河北省", "石家庄市", "新华区", "中山路8号", "1"),
            listOf(first.name, first.tel, first.province, first.city, first.area, first.address, first.type))

        // a second address made the default takes the mark from the first
        a.v<View>(R.id.addaddress_btn).performClick()
        val add2 = next<AddAddressActivity>(a)
        add2.v<EditText>(R.id.et_name).setText("赵六"); add2.v<EditText>(R.id.et_phone).setText("13933334444")
        add2.v<EditText>(R.id.et_address).setText("人民路2号")
        add2.v<View>(R.id.tv_area).performClick(); idle()
        // Confirms the picker without choosing anything; the save below still succeeds, so the
        // preselected region is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        add2.v<View>(R.id.moren_check).performClick()
        add2.v<View>(R.id.ok_btn).performClick()
        waitFor("second saved") { add2.isFinishing }
        // The former default is now "2", not "0".
        assertEquals(mapOf("王五" to "2", "赵六" to "1"), addresses().associate { it.name to it.type })

        // edit the first one from its row
        val rv = a.v<RecyclerView>(R.id.recycler)
        // Resuming the list screen reloads its rows from the server.
        ctl.pause().resume()   // back on the list
        waitFor("rows") { list(rv).size == 2 }
        // The rows are found by name because their order is not part of what is checked.
        val i = list(rv).indexOfFirst { (it as AddressDataBean.Data).name == "王五" }
        row(rv, i).v<View>(R.id.edite_btn).performClick()
        val edit = next<AddAddressActivity>(a)
        assertEquals("王五", edit.v<EditText>(R.id.et_name).text.toString())
        assertEquals("河北省石家庄市新华区", edit.v<TextView>(R.id.tv_area).text.toString())
        assertFalse(edit.v<View>(R.id.moren_check).isSelected)
        edit.v<EditText>(R.id.et_name).setText("王五五")
        edit.v<View>(R.id.ok_btn).performClick()
        waitFor("edited") { edit.isFinishing }
        val now = addresses()
        // The same id after the edit, with two rows still stored: editing updates the address in
        // place and adds no copy.
        assertEquals(first.id, now.first { it.name == "王五五" }.id)
        assertEquals(2, now.size)
    }

    @Test fun myTabSummaryBadgesAndMenus() {
        val (main, my) = myTab()
        // Before login the tab shows the guest text and hides the verification label.
        waitFor("guest view") { my.text(R.id.tv_name) == "请登录" }
        assertEquals(View.GONE, my.requireView().v<View>(R.id.shiming_tv).visibility)
        // Drained so that the next started activity is the one the points tap opens.
        drain(main)
        my.requireView().v<View>(R.id.jifen_btn).performClick()
        assertEquals("请登录！！！", toast())
        assertEquals(MessageLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val phone = login()
        addAddress("张三")
        APIServer.api().buy_goods(hashMapOf("id" to "101", "num" to 1, "address_id" to addresses()[0].id)).blockingFirst()
        // login() went through the API, not the login screens, so the refresh they would post is
        // posted by hand.
        EventBus.getDefault().post("refresh_data")   // as the login screens do
        // The default nickname is 用户 followed by the last four digits of the phone number.
        waitFor("profile") { my.text(R.id.tv_name) == "用户" + phone.takeLast(4) }
        // 300 is the registration gift, the only entry in a new account's points history.
        assertEquals("300", my.text(R.id.jifen))
        assertEquals("0", my.text(R.id.yhq))
        assertEquals("未实名认证", my.text(R.id.shiming_tv))
        val pay = my.requireView().v<View>(R.id.pay_layout).v<TextView>(R.id.msg_num)
        // The one unpaid order placed above gives a badge of "1" on 待付款; the 待发货 badge stays
        // hidden at zero.
        assertEquals(View.VISIBLE to "1", pay.visibility to pay.text.toString())
        assertEquals(View.GONE, my.requireView().v<View>(R.id.fahuo_layout).v<View>(R.id.msg_num).visibility)
        assertTrue(texts(my.requireView()).containsAll(listOf("待付款", "待发货", "待收货", "售后服务", "全部订单", "我的收藏", "关于我们", "联系我们", "服务微信")))

        drain(main)
        my.requireView().v<View>(R.id.pay_layout).performClick()
        val orders = shadowOf(main).nextStartedActivity
        // Position 1 is the 待付款 tab of MyOrderActivity, after 全部 at position 0.
        assertEquals(MyOrderActivity::class.java.name to 1, orders.component!!.className to orders.getIntExtra("position", -1))
        // Spaces the next tap from the previous one, so it is not treated as a repeat.
        debounce()
        my.requireView().v<View>(R.id.jifen_btn).performClick()
        assertEquals(JiFenActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun verificationLabelsByState() {
        val phone = login()
        val (main, my) = myTab()
        for ((state, label, opens) in listOf(Triple("-9", "冻结", false), Triple("1", "未实名认证", true), Triple("2", "审核中", false),
                Triple("-2", "认证失败", true), Triple("9", "已认证", false))) {
            // The account's state is set directly in the shop under its lock, since the shop is
            // also read while serving requests.
            synchronized(shop) { shop.account(phone)!!.uState = state }
            EventBus.getDefault().post("refresh_data")
            waitFor(label) { my.text(R.id.shiming_tv) == label }
            drain(main)
            debounce()
            my.requireView().v<View>(R.id.shiming_tv).performClick()
            // Only 未实名认证 and 认证失败 open RealNameActivity; the frozen, pending and verified states
            // open nothing. The label doubles as the failure message.
            assertEquals(label, opens, shadowOf(main).nextStartedActivity?.component?.className == RealNameActivity::class.java.name)
        }
    }

    @Test fun profileAvatarAndNickname() {
        val phone = login()
        val controller = Robolectric.buildActivity(UserInfoActivity::class.java).setup()
        val info = controller.get()
        waitFor("profile") { info.v<TextView>(R.id.tv_phone).text.toString() == phone }

        val img = png(Color.RED)
        pickPhoto(info, info.v(R.id.head_layout), img)
        waitFor("avatar uploaded") { toast() == "修改成功" }
        // The avatar URL is read from the server's profile, so this checks what was actually
        // saved.
        val head = APIServer.api().personal().blockingFirst().data.user.u_headimg
        assertTrue(head, head.contains("/avatar/"))
        // The stored file is fetched over plain HTTP and must match the uploaded PNG exactly.
        val served = OkHttpClient().newCall(Request.Builder().url(head).build()).execute().use { it.body()!!.bytes() }
        assertTrue(img.readBytes().contentEquals(served))

        info.v<View>(R.id.name_layout).performClick()
        val name = next<ChengeNameActivity>(info)
        // Spaces only count as an empty name, and the screen stays open.
        name.v<EditText>(R.id.et_name).setText("   ")
        name.v<View>(R.id.ok_btn).performClick()
        assertEquals("姓名不能为空！", toast())
        assertFalse(name.isFinishing)
        // Leading and trailing spaces are dropped before saving: "果农小王" is what shows afterwards.
        name.v<EditText>(R.id.et_name).setText("  果农小王 ")
        debounce()
        name.v<View>(R.id.ok_btn).performClick()
        waitFor("renamed") { name.isFinishing }
        assertEquals("修改成功", toast())
        // Resuming the profile screen reloads it from the server.
        controller.pause().resume()
        waitFor("new name shown") { info.v<TextView>(R.id.tv_name).text.toString() == "果农小王" }
    }

    @Test fun realNameSubmit() {
        login()
        val a = start<RealNameActivity>()
        a.v<EditText>(R.id.et_name).setText("张三")
        a.v<EditText>(R.id.et_idCard).setText("11010519491231002X")
        pickPhoto(a, a.v(R.id.zheng_img), png(Color.BLUE))
        pickPhoto(a, a.v(R.id.fan_img), png(Color.GREEN))
        val submit = byText(a.window.decorView, "提交认证")!!
        submit.performClick()
        // The agreement is checked first, even when every field and both photos are filled in.
        assertEquals("请阅读并同意星河软件协议", toast())
        a.v<View>(R.id.check_img).performClick()
        submit.performClick()
        waitFor("submitted") { a.isFinishing }
        assertEquals("提交成功，请等待审核", toast())
        val me = APIServer.api().personal().blockingFirst().data.user
        // "2" is the state that the verification label shows as 审核中.
        assertEquals(listOf("2", "张三"), listOf(me.u_state, me.u_username))
    }

    /** The ID number check and the required fields, through RealNameActivity's submit. */
    @Test fun realNameFieldRules() {
        login()
        val a = start<RealNameActivity>()
        assertTrue(a.v<EditText>(R.id.et_idCard).transformationMethod is PasswordTransformationMethod)   // the number is hidden
        // The agreement is ticked first, so every toast below comes from a field check.
        a.v<View>(R.id.check_img).performClick()
        val submit = byText(a.window.decorView, "提交认证")!!
        // Returns the toast raised by this submit.
        fun tryWith(name: String, id: String): String? {
            a.v<EditText>(R.id.et_name).setText(name); a.v<EditText>(R.id.et_idCard).setText(id)
            submit.performClick()
            return toast()
        }
        assertEquals("姓名不能为空", tryWith(" ", "11010519491231002X"))
        assertEquals("身份证号不能为空", tryWith("张三", ""))
        // Each rejected number is the assertion's message, so a failure names the input that
        // passed wrongly.
        for (bad in listOf("110105194912310021", "110105194902300020", "990105194912310023", "110105491331002", "1101051949123100"))
            assertEquals(bad, "请输入正确的身份证号码", tryWith("张三", bad))
        // A lowercase x is accepted like X, and the 15-digit form is accepted, while a 16-digit
        // one is not. Passing the number check leads on to the front-photo prompt.
        for (good in listOf("11010519491231002x", "440524198001010013", "110105491231002"))
            assertEquals(good, "请上传身份证正面照片", tryWith("张三", good))
        assertFalse(a.isFinishing)
    }

    @Test fun couponsOnMyTabAndCentre() {
        val phone = login()
        synchronized(shop) {
            // use_state "1" lists a coupon as unused and "2" as used; both are unexpired.
            shop.account(phone)!!.coupons.addAll(listOf(
                mutableMapOf("coupon_id" to "c1", "coupon_name" to "土鸡蛋兑换券", "can_buy_goods_name" to "土鸡蛋兑换装", "goods_id" to "5",
                    "expire_date" to "2030-01-01", "is_expire" to "0", "use_state" to "1"),
                mutableMapOf("coupon_id" to "c2", "coupon_name" to "土鸡蛋兑换券", "can_buy_goods_name" to "土鸡蛋兑换装", "goods_id" to "5",
                    "expire_date" to "2029-06-30", "is_expire" to "0", "use_state" to "2")))
        }
        val (main, my) = myTab()
        val rv = my.requireView().v<RecyclerView>(R.id.recycler)
        // The My tab lists unused coupons by default, and its count counts only those.
        waitFor("unused coupons") { list(rv).size == 1 && my.text(R.id.yhq) == "1" }
        assertEquals(listOf("土鸡蛋兑换券", "适用商品：土鸡蛋兑换装", "有效期至：2030-01-01"),
            listOf(R.id.coupon_name, R.id.goods_name, R.id.date_tv).map { row(rv, 0).v<TextView>(it).text.toString() })
        my.requireView().v<View>(R.id.yishiyong_btn).performClick()
        waitFor("used coupons") { list(rv).size == 1 && row(rv, 0).v<TextView>(R.id.date_tv).text.toString() == "有效期至：2029-06-30" }

        drain(main)
        my.requireView().v<View>(R.id.yhq_btn).performClick()
        val centre = next<YouHuiQuanActivity>(main)
        val tabs = centre.v<TabLayout>(R.id.tabs)
        assertEquals(listOf("全部", "未使用", "已使用"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(2)!!.select()
        idle()
        val pages = { centre.supportFragmentManager.fragments.filterIsInstance<YouHuiQuanFragment>() }
        // Each page's argument is its tab index (0 all, 1 unused, 2 used); returns the expiry
        // dates it lists.
        fun dates(i: Int) = pages().first { it.requireArguments().getInt("YouHuiQuanFragment") == i }.requireView().v<RecyclerView>(R.id.recycler)
            .let { r -> list(r).map { (it as com.quaranix.zhunong.entity.CouponDataBean.Coupon).expire_date } }
        // Every page is waited for, because they load on their own after the pager creates them.
        waitFor("three tabs loaded") { pages().size == 3 && dates(0).size == 2 && dates(1).isNotEmpty() && dates(2).isNotEmpty() }
        assertEquals(listOf("2030-01-01"), dates(1))
        assertEquals(listOf("2029-06-30"), dates(2))

        // back on the My tab, a coupon used meanwhile is listed too
        synchronized(shop) { shop.account(phone)!!.coupons.add(HashMap(shop.account(phone)!!.coupons[1]).apply { put("coupon_id", "c3") }) }
        val bar = main.v<ViewGroup>(R.id.navigationBar).getChildAt(2) as ViewGroup
        // Leaving the My tab and tapping it again reloads its coupon list.
        bar.getChildAt(0).performClick(); bar.getChildAt(3).performClick()
        waitFor("two used coupons") { list(rv).size == 2 }
    }

    @Test fun pointsHistoryByType() {
        val phone = login()
        synchronized(shop) {
            // The balance drops by 50 and a spending record goes first in the history: 300 − 50 =
            // 250 is shown.
            shop.account(phone)!!.apply { integral -= 50; points.add(0, mapOf("addtime" to "2024-06-01 10:00:00", "change" to "-50", "type_state" to "-1", "type_intro" to "兑换土鸡蛋兑换券")) }
        }
        val a = start<JiFenActivity>()
        val rv = a.v<RecyclerView>(R.id.recycler)
        waitFor("all points") { list(rv).size == 2 }
        assertEquals("250", a.v<TextView>(R.id.jife_all).text.toString())
        // Each row as "amount hint selected"; the amount view is selected for income and not for
        // spending.
        fun shown() = (0 until list(rv).size).map { row(rv, it) }.map { it.v<TextView>(R.id.jifen_number).text.toString() + " " + it.v<TextView>(R.id.jifen_hint).text + " " + it.v<View>(R.id.price).isSelected }
        a.v<View>(R.id.jifen_tv2).performClick()
        waitFor("income") { list(rv).size == 1 }
        assertEquals(listOf("+300 注册赠送积分 true"), shown())
        a.v<View>(R.id.jifen_tv3).performClick()
        waitFor("spending") { shown() == listOf("-50 兑换土鸡蛋兑换券 false") }
        assertTrue(a.v<View>(R.id.jifen_tv3).isSelected && !a.v<View>(R.id.jifen_tv2).isSelected)
        // a tab tapped while the one before is still loading shows its own rows only
        debounce(); a.v<View>(R.id.jifen_tv1).performClick(); a.v<View>(R.id.jifen_tv2).performClick()
        // idle(10) lets the earlier load finish; rows from it must not be added to the income
        // list.
        waitFor("income again") { "+300 注册赠送积分 true" in shown() }; idle(10)
        assertEquals(listOf("+300 注册赠送积分 true"), shown())
    }

    @Test fun messagesReadJumpAndBulk() {
        login()
        val a = start<NoticeActivity>()
        val rv = a.v<RecyclerView>(R.id.recycler)
        waitFor("messages") { list(rv).size == 3 }
        val titles = { (0 until list(rv).size).map { row(rv, it).v<TextView>(R.id.tv_name).text.toString() } }
        assertEquals(listOf("欢迎来到助农商城", "红富士苹果上新", "粮油专区"), titles())
        assertFalse(row(rv, 1).v<View>(R.id.title_tv).isSelected)
        val dot = { row(rv, 1).v<TextView>(R.id.title_tv).currentTextColor }
        assertEquals(0xFFFF3131.toInt(), dot())   // unread: red dot

        row(rv, 1).performClick()
        val goods = shadowOf(a).nextStartedActivity
        assertEquals(GoodsDetailsActivity::class.java.name to "1", goods.component!!.className to goods.getStringExtra("id"))
        waitFor("read mark") { row(rv, 1).v<View>(R.id.title_tv).isSelected }
        // `ushr 24` takes the alpha byte: 255 for 0xFFFF3131, 0 once the message is read.
        assertEquals(0, dot() ushr 24)            // read: no dot
        // Opening a message marks it read on the server, not only on screen.
        assertEquals("2", APIServer.api().push().blockingFirst().data.msg.first { it.id == "2" }.read)
        row(rv, 2).performClick()
        val list = shadowOf(a).nextStartedActivity
        assertEquals(listOf(GoodsListActivity::class.java.name, "2", "粮油米面"), listOf(list.component!!.className, list.getStringExtra("id"), list.getStringExtra("title")))
        row(rv, 0).performClick()
        assertEquals(YouHuiQuanActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // After all three have been opened, the server's unread count is "0".
        waitFor("all read") { APIServer.api().push().blockingFirst().data.unread == "0" }

        // edit mode: tapping rows checks them instead of opening
        val edit = a.findViewById<View>(R.id.titleBar)!!.v<TextView>(R.id.rightTitle)
        edit.performClick(); idle()
        assertEquals("取消", edit.text.toString())
        assertEquals(View.VISIBLE, row(rv, 0).v<CheckBox>(R.id.checked_bx).visibility)
        byText(a.window.decorView, "删除")!!.performClick()
        // With nothing ticked, delete and mark-read each report a count of zero and change
        // nothing.
        assertEquals("删除消息条数为0", toast())
        byText(a.window.decorView, "标为已读")!!.performClick()
        assertEquals("已读消息条数为0", toast())
        row(rv, 0).performClick(); row(rv, 2).performClick(); idle()
        // In edit mode a tapped row starts no activity.
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(row(rv, 2).v<CheckBox>(R.id.checked_bx).isChecked)
        byText(a.window.decorView, "删除")!!.performClick()
        // Rows 0 and 2 were ticked, so only message "2" should remain, both on screen and on the
        // server.
        waitFor("deleted") { list(rv).size == 1 }
        assertEquals("删除成功", toast())
        assertEquals(listOf("红富士苹果上新"), titles())
        assertEquals(listOf("2"), APIServer.api().push().blockingFirst().data.msg.map { it.id })

        // The select-all box ticks every remaining row.
        a.v<CheckBox>(R.id.all_check).performClick(); idle()
        assertTrue(row(rv, 0).v<CheckBox>(R.id.checked_bx).isChecked)
        byText(a.window.decorView, "删除")!!.performClick()
        waitFor("all deleted") { list(rv).isEmpty() }
        assertTrue(APIServer.api().push().blockingFirst().data.msg.isEmpty())
    }

    @Test fun customerServiceDialAndWeChat() {
        login()
        val (main, my) = myTab()
        // The service phone and WeChat id come from base info cached under "kefuweixin", so they
        // are waited for before the taps.
        waitFor("base info cached") { com.luck.picture.lib.tools.SPUtils.getInstance().getString("kefuweixin").isNotEmpty() }
        drain(main)
        my.requireView().v<View>(R.id.kefu_phone).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:400-800-1234"), dial.action to dial.data)

        my.requireView().v<View>(R.id.fenxiang).performClick()
        val wx = ShadowDialog.getLatestDialog() as WeiXingDialog
        assertTrue(wx.isShowing)
        wx.findViewById<View>(R.id.weixh_btn)!!.performClick()
        // Copying the WeChat id also closes the dialog.
        assertEquals("zhunong_kefu", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("客服微信已复制到粘贴板，请去微信添加客服微信", toast())
        assertFalse(wx.isShowing)

        debounce()
        my.requireView().v<View>(R.id.fenxiang).performClick()
        val wx2 = ShadowDialog.getLatestDialog() as WeiXingDialog
        idle()
        wx2.findViewById<View>(R.id.mingpian_btn)!!.performClick()
        assertEquals("名片已保存到系统相册，请去扫码添加客服微信", toast())
        assertFalse(wx2.isShowing)
    }

    @Test fun myTeamShowsInvitedUsers() {
        // A seeded account with one invited user; its token and sign are stored so the app's
        // requests carry this session.
        val data = APIServer.api().pwd_login("13800000001", "zhunong123", "devteam", "1").blockingFirst().data!!
        PreferenceUtil.saveToken(data.token); PreferenceUtil.saveSign(data.sign)
        val (main, my) = myTab()
        waitFor("team size") { my.text(R.id.fenxiangt) == "1" }
        my.requireView().v<View>(R.id.fx_btn).performClick()
        val team = next<MyTeamActivity>(main)
        val rv = team.v<RecyclerView>(R.id.recycler)
        waitFor("team") { list(rv).size == 1 }
        assertEquals("代理等级：金牌代理", team.v<TextView>(R.id.dengji_tv).text.toString())
        assertEquals("积分奖励比列10%", team.v<TextView>(R.id.jifen_bilie).text.toString())
        assertEquals(listOf("果园李四", "2024-02-01 08:00:00"), listOf(R.id.name_tv, R.id.date_tv).map { row(rv, 0).v<TextView>(it).text.toString() })
    }

    @Test fun shareInvitationCardQr() {
        val phone = login()
        val (main, my) = myTab()
        // The QR content is built from the cached "shareurl", so that is waited for as well as the
        // profile.
        waitFor("profile and share url") { my.text(R.id.tv_name).endsWith(phone.takeLast(4)) && com.luck.picture.lib.tools.SPUtils.getInstance().getString("shareurl").isNotEmpty() }
        main.v<View>(R.id.share_btn).performClick()
        val card = ShadowDialog.getLatestDialog() as ShareDialog
        assertEquals("用户" + phone.takeLast(4), card.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        val qr = (card.findViewById<ImageView>(R.id.ma_img)!!.drawable as BitmapDrawable).bitmap
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // PURE_BARCODE tells ZXing the image holds only the code, so it decodes without first
        // searching for the code.
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply { put(DecodeHintType.PURE_BARCODE, true) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px))), hints).text
        assertEquals(shop.url + "share?uid=" + PreferenceUtil.loadUid(), text)
        // A non-empty uid keeps the match above from resting on "share?uid=" alone.
        assertTrue(PreferenceUtil.loadUid()!!.isNotEmpty())

        idle()
        drain(main)
        card.findViewById<View>(R.id.ok_btn)!!.performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/*", send.action to send.type)
        // The card is first written to the media store, and the share sends its Uri.
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()   // the card put in the gallery
        assertTrue(image, image.startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertFalse(card.isShowing)

        // a media store that takes no image: the card stays, with a word
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        debounce()
        main.v<View>(R.id.share_btn).performClick()
        val again = ShadowDialog.getLatestDialog() as ShareDialog
        idle()
        again.findViewById<View>(R.id.ok_btn)!!.performClick()
        assertEquals("图片保存失败", toast())
        // A failed save starts no chooser and leaves the card open.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(again.isShowing)
    }

    // Rule: without the user data (here the shop no longer knows the session) 分享 says so instead of opening the card.
    @Test fun shareWithoutUserData() {
        // A token and sign the shop does not know, so no user data can be loaded.
        PreferenceUtil.saveToken("gone"); PreferenceUtil.saveSign("gone")
        start<MainActivity>().v<View>(R.id.share_btn).performClick()
        assertEquals("暂无用户数据", toast())
        // Only the toast appears; no share card is opened.
        assertFalse(ShadowDialog.getLatestDialog() is ShareDialog)
    }
}
