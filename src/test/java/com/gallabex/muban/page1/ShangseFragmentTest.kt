/*
 * Robolectric tests for the colouring page. They launch MainActivity and navigate to
 * shangseFragment with two PNG paths and a placement rectangle. They then check both image views,
 * the new image's margins and size, the hidden bottom bar, and the toast from saving to the album.
 */
package com.gallabex.muban.page1

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.navigation.fragment.NavHostFragment
import com.gallabex.taluopai.MainActivity
import com.gallabex.taluopai.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShangseFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Writes a blank 8x8 PNG into the per-test temporary folder, so the fragment gets real,
     * decodable files.
     */
    private fun image(name: String) = folder.newFile(name).apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun open(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        host.navController.navigate(R.id.shangseFragment, Bundle().apply {
            putString("old", image("old.png").path)
            putString("new", image("new.png").path)
            listOf("x" to 10, "y" to 20, "w" to 30, "h" to 40).forEach { (key, value) -> putInt(key, value) }
        })
        // Runs queued main-looper work so that navigation and the fragment's view creation finish
        // before any lookup.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the looper each round so posted
     * results land. On timeout it returns quietly and the following assert fails.
     */
    private fun waitForImage(view: ImageView) {
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.drawable != null) return
            Thread.sleep(50)
        }
    }

    @Test
    fun showsOldAndPlacedNewImage() {
        val activity = open()
        val old = activity.findViewById<ImageView>(R.id.yourImageViewOld)
        val new = activity.findViewById<ImageView>(R.id.yourImageViewNew)
        waitForImage(old)
        waitForImage(new)
        assertNotNull(old.drawable)
        assertNotNull(new.drawable)
        val params = new.layoutParams as FrameLayout.LayoutParams
        // The arguments x, y, w and h (10, 20, 30, 40) must come back as left margin, top margin,
        // width and height.
        assertEquals(listOf(10, 20, 30, 40), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
    }

    @Test
    fun savesToAlbumOrSaysItFailed() {
        val activity = open()
        // The fragment is reached through the NavHostFragment's child manager, where the current
        // destination is the primary navigation fragment.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as ShangseFragment
        fragment.saveToAlbum(activity, image("saved.png").path)
        assertEquals("图片保存到相册成功", ShadowToast.getTextOfLatestToast())
        // A path that was never created must produce the failure toast rather than an exception.
        fragment.saveToAlbum(activity, File(folder.root, "missing.png").path)
        assertEquals("图片保存到相册失败", ShadowToast.getTextOfLatestToast())
    }
}
