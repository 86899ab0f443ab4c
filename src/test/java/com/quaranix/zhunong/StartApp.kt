/*
 * Starts FlashActivity and polls every 100 ms until it launches its next activity, then starts
 * MainActivity with that intent. It lets about six seconds of sleeps and main-looper idles pass,
 * draws the decor view into a bitmap saved as target/main.png, and prints the screen's non-blank
 * texts.
 */
package com.quaranix.zhunong

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.quaranix.zhunong.page.FlashActivity
import com.quaranix.zhunong.page.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/** The app's start under Robolectric: the shop stand-in, App, FlashActivity, then MainActivity's screen as a PNG and its texts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        val flash = Robolectric.buildActivity(FlashActivity::class.java).setup().get()
        var next = shadowOf(flash).nextStartedActivity
        // Idling between sleeps lets work posted to the main thread, including delivered answers,
        // run.
        while (next == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); next = shadowOf(flash).nextStartedActivity }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        repeat(60) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        val v = main.window.decorView
        // Native graphics mode makes this draw produce real pixels.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        FileOutputStream("target/main.png").use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/main.png ${v.width}x${v.height}")
        texts(v).filter { it.isNotBlank() }.forEach { println(it) }
    }
}
