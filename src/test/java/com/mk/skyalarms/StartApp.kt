/*
 * Launches MainActivity against an NtpStub server and waits until the sync status leaves the
 * syncing text. It then prints every non-blank shown text and draws the window into
 * target/screenshot.png. Native graphics mode and the 400 by 800 dp qualifier give the decor view
 * a real size and real drawing, which the bitmap needs.
 */
package com.mk.skyalarms

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.NtpStub
import java.io.File

/**
 * The app's start (see README): launches MainActivity under Robolectric with the stand-in NTP
 * server, prints the main screen's texts and writes target/screenshot.png. Not a surefire test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        // The NTP server property is set before the activity is built, and use closes the server
        // only after the screenshot is written.
        NtpStub().use { ntp ->
            System.setProperty("skyalarms.ntp.server", ntp.address)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val status = activity.findViewById<TextView>(R.id.syncStatus)
            idleUntil { status.text != activity.getString(R.string.syncing) }
            val root = activity.window.decorView
            shownTexts(root).filter { it.isNotBlank() }.forEach(::println)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screenshot.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}
