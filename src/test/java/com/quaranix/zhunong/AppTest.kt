package com.quaranix.zhunong

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import org.robolectric.RuntimeEnvironment
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.store.PreferenceUtil
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.greenrobot.eventbus.EventBus
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shop.ShopServer

/** The shop stand-in on a loopback port, the app pointed at it, and small drivers for screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Started once, on first use, and shared by every test class in the JVM.
         */
        val shop: ShopServer by lazy { ShopServer.start() }
        /**
         * The start of the range depends on the time, stepping by 100 per login. The result stays
         * 11 digits: at most 13900000000 + 99999900.
         */
        private var phones = 13900000000L + (System.nanoTime() % 1000000) * 100

        /** A sandbox of another configuration has a shop of its own: point the app at this one. */
        @BeforeClass @JvmStatic fun startShop() { System.setProperty("zhunong.api.host", shop.url) }
    }

    /** Screens of earlier tests stay registered on the default bus; each test starts with a fresh one. */
    @Before fun freshBus() = EventBus::class.java.getDeclaredField("defaultInstance").run { isAccessible = true; set(null, null) }

    /** Logs a new user in through the shop's captcha and SMS code, as MessageLoginActivity does; returns the phone. */
    fun login(phone: String = (phones++).toString()): String {
        val device = "dev$phone"
        // Asking getImgCode makes the shop issue a captcha for this device, which
        // shop.captcha(device) then reads.
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(shop.url + "getImgCode?device=$device").build()).execute().close()
        APIServer.api().send_verify(phone, shop.captcha(device)!!, device, "1").blockingFirst()
        val data = APIServer.api().verify_login(phone, shop.smsCode(phone)!!, device, "1").blockingFirst().data!!
        PreferenceUtil.saveToken(data.token); PreferenceUtil.saveSign(data.sign); PreferenceUtil.saveUid(data.user.uid)
        return phone
    }

    /**
     * The sleep gives io-thread work time to post back before the main looper is idled.
     */
    fun idle(times: Int = 1) = repeat(times) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

    /** Runs the main looper until the condition holds, as the app's io threads answer. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        // After 10 s fail() throws, which is the only other way out of the loop.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(30)
        }
    }

    inline fun <reified A : Activity> start(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent ?: Intent(app, A::class.java)).setup().get()

    inline fun <reified A : Activity> next(from: Activity): A {
        // This pops the recorded start, so each call takes the next started intent.
        val i = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from $from")
        return Robolectric.buildActivity(A::class.java, i).setup().get()
    }

    fun texts(v: View): List<String> = when {
        // Hidden subtrees are skipped, so the list holds only text that is VISIBLE all the way
        // down.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(a: Activity) = texts(a.window.decorView)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    val app get() = RuntimeEnvironment.getApplication()

    fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    fun list(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<*, *>).data

    /** The row view at i, laying the list out first as on a tall phone screen. */
    fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        // An 8000 px height lets many rows bind at once, so findViewHolderForAdapterPosition finds
        // row i.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun byText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        // Searches depth first; the first match in child order wins.
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { byText(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The app's click() ignores a second tap on the same view within 500 ms: wait that out. */
    fun debounce() = Thread.sleep(550)
}
