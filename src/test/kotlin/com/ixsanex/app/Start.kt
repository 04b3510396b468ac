/*
 * Launches whichever activity the manifest's launcher entry names, not MainActivity by name. It
 * idles the main looper so that posted startup work runs. It then draws the decor view into a
 * bitmap of the same size and writes it as a PNG to target/screen.png, relative to the working
 * directory.
 */
package com.ixsanex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: launches the activity that the manifest's MAIN/LAUNCHER filter names, as Android
 * does, and writes what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws if the named class is not an Activity.
        val cls = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // The decor view has its size after setup; a zero width or height would make createBitmap
        // throw.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + out.absolutePath)
    }
}
