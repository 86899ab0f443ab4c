/*
 * Covers the start and login flows against the app's API: the splash hand-off and bottom tabs, the
 * update dialog and download, SMS and password login, the agreement and about pages, logout, and
 * the login gate. Helpers find the bottom-bar tab fragments, the first EditText inside a compound
 * view, and an update AlertDialog that belongs to one activity. Each test starts its own screens,
 * and only the logout and gate tests call login(). A repeated click on the same control goes
 * through tap().
 */
package com.quaranix.zhunong

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.luck.picture.lib.tools.SPUtils
import com.next.easynavigation.view.EasyNavigationBar
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.dialog.DownLoadsDialog
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.FlashActivity
import com.quaranix.zhunong.page.MainActivity
import com.quaranix.zhunong.page.home.message.XiTongTZH5Activity
import com.quaranix.zhunong.page.home.my.AboutUsActivity
import com.quaranix.zhunong.page.home.my.JiFenActivity
import com.quaranix.zhunong.page.home.my.MyFragment
import com.quaranix.zhunong.page.home.sort.SortMainFragment
import com.quaranix.zhunong.page.login.MessageLogActivity
import com.quaranix.zhunong.page.login.MessageLoginActivity
import com.quaranix.zhunong.page.login.PwdLogionActivity
import com.quaranix.zhunong.store.PreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Start, update check, SMS and password login, agreements / about us, logout, and the login rules. */
class StartLoginTest : AppTest() {
    /**
     * Seed for generated phone numbers, different on each run; every call to newPhone() takes the
     * next value, so each SMS login in a run uses a number not used before.
     */
    private var phoneSeq = System.nanoTime() % 90000000

    /**
     * Worked: 10000000 + (seq % 89999999) stays within 10000000..99999998 for a non-negative seq,
     * so "137" plus 8 digits makes 11 digits; seq 5 gives 13710000005.
     */
    private fun newPhone() = "137" + (10000000 + phoneSeq++ % 89999999).toString()

    /** Taps the view a second time after the app's 500 ms click throttle has passed. */
    private fun tap(v: View) { debounce(); v.performClick() }

    /**
     * Child 2 of the navigation bar holds the tab buttons. After the click and an idle, the tab's
     * fragment is looked up by its easy_navigation_ tag.
     */
    private fun tab(main: MainActivity, i: Int): View {
        (main.findViewById<EasyNavigationBar>(R.id.navigationBar)!!.getChildAt(2) as ViewGroup).getChildAt(i).performClick()
        idle()
        return main.supportFragmentManager.findFragmentByTag("easy_navigation_$i")!!.requireView()
    }


    /**
     * Depth-first search that returns the first EditText at or below v, or null; used to reach the
     * input inside verify_code_view.
     */
    private fun edit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { edit(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
     * wrapper, so a dialog's themed context can be traced back to its activity.
     */
    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    private fun updateDialog(main: Activity): AlertDialog {
        var d: AlertDialog? = null
        // Matches only showing AlertDialogs owned by main, so a dialog from an activity started
        // earlier in the same test is not picked up.
        waitFor("update dialog") { d = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { owner(it.context) === main && it.isShowing }; d != null }
        return d!!
    }

    @Test fun splashOpensTabsThatSwitchAndBackTwiceExits() {
        val flash = Robolectric.buildActivity(FlashActivity::class.java).setup().get()
        // The splash must both start the next activity and finish itself.
        waitFor("splash hands over") { shadowOf(flash).peekNextStartedActivity() != null && flash.isFinishing }
        val main = next<MainActivity>(flash)
        val bar = main.findViewById<EasyNavigationBar>(R.id.navigationBar)!!.getChildAt(2) as ViewGroup
        // Each of the four tab buttons holds exactly one text.
        assertEquals(listOf("首页", "分类", "秒杀", "我的"), (0..3).map { texts(bar.getChildAt(it)).single() })
        val fm = main.supportFragmentManager
        assertTrue(fm.findFragmentByTag("easy_navigation_0")!!.isVisible)

        val my = tab(main, 3)
        assertTrue(fm.findFragmentByTag("easy_navigation_3") is MyFragment)
        // Switching tabs hides the previous fragment rather than removing it.
        assertTrue(fm.findFragmentByTag("easy_navigation_0")!!.isHidden)
        assertTrue(texts(my).contains("请登录"))
        tab(main, 1)
        assertTrue(fm.findFragmentByTag("easy_navigation_1") is SortMainFragment)
        assertTrue(fm.findFragmentByTag("easy_navigation_1")!!.isVisible)
        assertTrue(fm.findFragmentByTag("easy_navigation_3")!!.isHidden)

        // The first back press only warns; the second finishes MainActivity.
        main.onBackPressed()
        assertEquals("再按一次退出", toast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test fun updateDialogByTypeDownloadsWithProgressAndHandsToInstaller() {
        try {
            // "1": optional update, "待会更新" closes the dialog without a download
            shop.setUpdate("1")
            val first = start<MainActivity>()
            val optional = updateDialog(first)
            assertEquals("有新的版本可以使用", shadowOf(optional).message.toString())
            assertEquals("待会更新", optional.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
            optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
            assertFalse(optional.isShowing)
            assertTrue(first.supportFragmentManager.fragments.none { it is DownLoadsDialog })

            // "2": forced update, no way to put it off; the answer's hide_pwd is kept
            shop.setUpdate("2", "1")
            val main = start<MainActivity>()
            val forced = updateDialog(main)
            assertEquals("重大更新，请务必更新再使用", shadowOf(forced).message.toString())
            // A forced update hides the negative button.
            assertTrue(forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility != View.VISIBLE)
            // hide_pwd from the update answer is stored in SPUtils.
            assertEquals("1", SPUtils.getInstance().getString("hide_pwd"))
            // Drains the intents already started, so the next one read is the installer.
            while (shadowOf(main).nextStartedActivity != null) Unit
            forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // run the main looper task by task until the progress dialog is on screen
            val looper = shadowOf(Looper.getMainLooper())
            var dlgView: View? = null
            // Runs up to 50 single tasks, stopping as soon as the DownLoadsDialog has a view, so
            // its progress views are captured before the dialog is dismissed.
            repeat(50) { if (dlgView == null) { looper.runOneTask(); dlgView = main.supportFragmentManager.fragments.filterIsInstance<DownLoadsDialog>().firstOrNull()?.view } }
            val progress = dlgView!!.findViewById<TextView>(R.id.progress_tv)!!
            assertFalse(forced.isShowing)
            waitFor("installer") { shadowOf(main).peekNextStartedActivity() != null }
            // The installer intent is an ACTION_VIEW with the APK MIME type, pointing at the app's
            // FileProvider authority.
            val install = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.quaranix.zhunong.fileprovider", install.data!!.authority)
            // By the time the installer starts, the progress text reads 100% and the bar is full.
            assertEquals("100%", progress.text.toString())
            assertEquals(100, dlgView!!.findViewById<ProgressBar>(R.id.progress_bar)!!.progress)
            idle()
            // After idling, the progress dialog is gone.
            assertTrue(main.supportFragmentManager.fragments.none { it is DownLoadsDialog })
            // The file is looked up under the external files dir, or under the cache dir when that
            // is null.
            val apk = File(main.getExternalFilesDir(null) ?: main.cacheDir, "zunong.apk")
            assertTrue(apk.readText().startsWith("PK\u0003\u0004zhunong-apk-"))

            // the kept hide_pwd="1" hides the password login entry
            assertEquals(View.GONE, start<MessageLoginActivity>().findViewById<View>(R.id.pwd_logion)!!.visibility)
        } finally {
            // Runs whether or not an assertion failed, so the shop's update setting is always put
            // back to ("3", "2").
            shop.setUpdate("3", "2")
        }
    }

    @Test fun smsLoginWithCaptchaAndCodeSavesTokenAndReturnsOk() {
        val phone = newPhone()
        val login = start<MessageLoginActivity>()
        // The captcha is keyed by the device string the app stored in SPUtils; waiting for it
        // confirms the captcha request was made.
        val device = SPUtils.getInstance().getString("deviceString")
        waitFor("captcha image") { shop.captcha(device) != null }
        login.findViewById<EditText>(R.id.et_phone)!!.setText(phone)
        login.findViewById<EditText>(R.id.code_et)!!.setText(shop.captcha(device))
        login.findViewById<View>(R.id.ok_btn)!!.performClick()
        waitFor("code screen") { shadowOf(login).peekNextStartedActivityForResult() != null }
        assertEquals("验证码发送成功", toast())
        val req = shadowOf(login).peekNextStartedActivityForResult()
        // The code screen is started for a result with request code 321.
        assertEquals(321, req.requestCode)
        val log = next<MessageLogActivity>(login)
        assertTrue(texts(log).contains("验证码已发送至$phone"))

        // The SMS code goes into the EditText inside verify_code_view, and the agreement box is
        // ticked before submitting.
        edit(log.findViewById<View>(R.id.verify_code_view)!!)!!.setText(shop.smsCode(phone))
        log.findViewById<View>(R.id.check_img)!!.performClick()
        log.findViewById<View>(R.id.ok_btn)!!.performClick()
        waitFor("logged in") { log.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(log).resultCode)
        assertTrue(PreferenceUtil.loadToken()!!.isNotEmpty())
        assertTrue(PreferenceUtil.loadUid()!!.isNotEmpty())
        val me = APIServer.api().personal().blockingFirst()
        assertEquals(200, me.code)
        // A new account's nickname is 用户 followed by the last four digits of the phone.
        assertEquals("用户" + phone.takeLast(4), me.data.user.u_nickname)
        // Delivering RESULT_OK back to the first login screen makes it finish as well.
        shadowOf(login).receiveResult(req.intent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
    }

    @Test fun passwordLoginSavesTokenAndUid() {
        val login = start<MessageLoginActivity>()
        val entry = login.findViewById<View>(R.id.pwd_logion)!!
        assertEquals(View.VISIBLE, entry.visibility)
        entry.performClick()
        // Peeked before next() so the request can be answered after the password screen finishes.
        val req = shadowOf(login).peekNextStartedActivityForResult()
        val pwd = next<PwdLogionActivity>(login)
        pwd.findViewById<EditText>(R.id.et_phone)!!.setText("13800000001")
        pwd.findViewById<EditText>(R.id.et_pwd)!!.setText("zhunong123")
        pwd.findViewById<View>(R.id.check_img)!!.performClick()
        pwd.findViewById<View>(R.id.ok_btn)!!.performClick()
        waitFor("logged in") { pwd.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).resultCode)
        assertTrue(PreferenceUtil.loadToken()!!.isNotEmpty())
        assertEquals("1", PreferenceUtil.loadUid())
        assertEquals("老农张三", APIServer.api().personal().blockingFirst().data.user.u_nickname)
        shadowOf(login).receiveResult(req.intent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
    }

    @Test fun agreementsAndAboutUsOpenTheirPages() {
        val main = start<MainActivity>()
        val my = tab(main, 3)
        // Waits for the cached FUWUXIEYI value before any agreement link is opened.
        waitFor("base_info cached") { SPUtils.getInstance().getString(SpConfig.FUWUXIEYI).isNotEmpty() }
        // Each title pairs with a path under shop.url. The same three pages are checked from the
        // about-us screen and from both login screens' agreement text.
        val pages = listOf("用户服务协议" to "page/service", "用户隐私协议" to "page/secret", "用户须知" to "page/take")

        my.findViewById<View>(R.id.about_us)!!.performClick()
        val about = next<AboutUsActivity>(main)
        assertTrue(texts(about).contains("400-800-1234"))
        for ((title, path) in pages) {
            byText(about.window.decorView, title)!!.performClick()
            val i = shadowOf(about).nextStartedActivity
            assertEquals(XiTongTZH5Activity::class.java.name, i.component!!.className)
            assertEquals(title to shop.url + path, i.getStringExtra("title") to i.getStringExtra("url"))
        }

        val app = RuntimeEnvironment.getApplication()
        // The SMS-code screen needs a phone extra; both screens carry the agreement text in
        // text_xieyi.
        for (screen in listOf(start<MessageLogActivity>(Intent(app, MessageLogActivity::class.java).putExtra("phone", newPhone())), start<PwdLogionActivity>())) {
            val tv = screen.findViewById<TextView>(R.id.text_xieyi)!!
            val text = tv.text as Spanned
            // Sorting the spans by start offset lines them up with pages in order.
            val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
            assertEquals(3, spans.size)
            for ((span, page) in spans.zip(pages)) {
                // Each span covers exactly its title inside 《》.
                assertEquals("《${page.first}》", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
                // Calling onClick directly acts as a tap on that span.
                span.onClick(tv)
                val i = shadowOf(screen).nextStartedActivity
                assertEquals(page.first to shop.url + page.second, i.getStringExtra("title") to i.getStringExtra("url"))
            }
        }

        // the page screen shows the title and loads the url
        byText(about.window.decorView, "用户隐私协议")!!.performClick()
        val page = next<XiTongTZH5Activity>(about)
        assertTrue(texts(page).contains("用户隐私协议"))
        // lastLoadedUrl confirms the WebView was given the page's url.
        assertEquals(shop.url + "page/secret", shadowOf(page.findViewById<WebView>(R.id.web_view)!!).lastLoadedUrl)
    }

    @Test fun logoutClearsLoginAndShowsGuest() {
        val phone = login()
        val main = start<MainActivity>()
        val my = tab(main, 3)
        val name = my.findViewById<TextView>(R.id.tv_name)!!
        // The profile shows the new account's name once it has loaded.
        waitFor("profile") { name.text.toString() == "用户" + phone.takeLast(4) }
        val out = my.findViewById<View>(R.id.tuichu_btn)!!
        assertEquals(View.VISIBLE, out.visibility)
        out.performClick()
        idle()
        val dlg = main.supportFragmentManager.fragments.filterIsInstance<TuiChuDialog>().single()
        assertTrue(texts(dlg.requireView()).contains("确定退出登录吗？"))
        dlg.requireView().findViewById<View>(R.id.ok_btn)!!.performClick()
        // After confirming, the token and uid become empty strings and the logout button is
        // hidden.
        waitFor("guest state") { name.text.toString() == "请登录" }
        assertEquals("", PreferenceUtil.loadToken())
        assertEquals("", PreferenceUtil.loadUid())
        assertEquals(View.GONE, out.visibility)
        assertTrue(main.supportFragmentManager.fragments.none { it is TuiChuDialog })
    }

    @Test fun gatedActionsSendGuestsToLogin() {
        val main = start<MainActivity>()
        val points = tab(main, 3).findViewById<View>(R.id.jifen_btn)!!
        points.performClick()
        // A guest who taps points gets a toast and is sent to MessageLoginActivity.
        assertEquals("请登录！！！", toast())
        assertEquals(MessageLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        login()
        // tap() is used so this second click on the same view comes after the throttle.
        tap(points)
        assertEquals(JiFenActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun loginScreensRefuseBadInput() {
        // code screen: phone must be 11 digits, the captcha must match
        val login = start<MessageLoginActivity>()
        val phone = login.findViewById<EditText>(R.id.et_phone)!!
        val ok = login.findViewById<View>(R.id.ok_btn)!!
        val device = SPUtils.getInstance().getString("deviceString")
        waitFor("captcha image") { shop.captcha(device) != null }
        // With only ten digits, the click gives no toast and no request.
        phone.setText("1370000000")
        login.findViewById<EditText>(R.id.code_et)!!.setText(shop.captcha(device))
        ok.performClick()
        idle()
        assertNull(toast())
        phone.setText(newPhone())
        // A valid phone with a wrong captcha reaches the server and is refused.
        login.findViewById<EditText>(R.id.code_et)!!.setText("0000")
        tap(ok)
        waitFor("captcha refused") { toast() != null }
        assertEquals("图形验证码错误", toast())
        assertNull(shadowOf(login).nextStartedActivity)

        // SMS screen: agreement must be ticked; a wrong code shows the server's message
        val log = start<MessageLogActivity>(Intent(RuntimeEnvironment.getApplication(), MessageLogActivity::class.java).putExtra("phone", newPhone()))
        edit(log.findViewById<View>(R.id.verify_code_view)!!)!!.setText("0000")
        // The unticked agreement is checked before the code is sent.
        log.findViewById<View>(R.id.ok_btn)!!.performClick()
        assertEquals("同意商城协议才能登录", toast())
        log.findViewById<View>(R.id.check_img)!!.performClick()
        tap(log.findViewById<View>(R.id.ok_btn)!!)
        waitFor("code refused") { toast() == "短信验证码错误" }
        assertFalse(log.isFinishing)

        // password screen: each empty or invalid field in order, then the server's answer
        val pwd = start<PwdLogionActivity>()
        val pOk = pwd.findViewById<View>(R.id.ok_btn)!!
        // The password screen checks its fields in a fixed order, one toast per click: empty
        // phone, bad phone format, empty password, unticked agreement, then the server's answer.
        pOk.performClick()
        assertEquals("手机号不能为空!!", toast())
        pwd.findViewById<EditText>(R.id.et_phone)!!.setText("1380000000")
        tap(pOk)
        assertEquals("手机号格式不正确", toast())
        pwd.findViewById<EditText>(R.id.et_phone)!!.setText("13800000001")
        tap(pOk)
        assertEquals("密码不能为空!!", toast())
        pwd.findViewById<EditText>(R.id.et_pwd)!!.setText("wrong")
        tap(pOk)
        assertEquals("请阅读并同意我司相关协议", toast())
        pwd.findViewById<View>(R.id.check_img)!!.performClick()
        tap(pOk)
        waitFor("password refused") { toast() == "手机号或密码错误" }
        assertFalse(pwd.isFinishing)
        // A refused login leaves no token.
        assertEquals("", PreferenceUtil.loadToken())
    }
}
