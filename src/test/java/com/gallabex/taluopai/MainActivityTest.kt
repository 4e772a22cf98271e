/*
 * Robolectric tests for the start screen. The app opens on hairColorFragment with the bottom bar
 * hidden, a banner view in the ad container, and a WebView loading the tarot select page with
 * JavaScript on. A link tap opens the pay page unless the SharePayed key "payed" is set. In that
 * case the app stays put and offers a copy button that fills the clipboard.
 */
package com.gallabex.taluopai

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.qq.e.ads.banner2.UnifiedBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A hand-built main-frame GET request with a user gesture, as a tap on a card link would
     * produce.
     */
    private val link = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://tarot.example/random-tarot/card")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.navController() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * Asks the WebView's client whether to intercept the link, then idles the looper so any
     * navigation it posts has happened. True means the client handled the link.
     */
    private fun MainActivity.clickLink(): Boolean {
        val webView = findViewById<WebView>(R.id.third_webview2)
        val followed = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
        shadowOf(Looper.getMainLooper()).idle()
        return followed
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string, or null if none matches.
     */
    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }

    @Test
    fun startsOnTarotPageWithBottomBarHidden() {
        val activity = launch()
        assertEquals(R.id.hairColorFragment, activity.navController().currentDestination?.id)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
        val webView = shadowOf(activity.findViewById<WebView>(R.id.third_webview2))
        assertEquals("https://tarot.example/random-tarot/select", webView.lastLoadedUrl)
        assertTrue(activity.findViewById<WebView>(R.id.third_webview2).settings.javaScriptEnabled)
        assertTrue(activity.findViewById<FrameLayout>(R.id.adContainer2).getChildAt(0) is UnifiedBannerView)
        // Advancing the clock by five seconds lets a delayed script run, and that script must
        // touch the .branding element.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(webView.lastEvaluatedJavascript.contains(".branding"))
    }

    @Test
    fun unpaidLinkOpensPayPage() {
        val activity = launch()
        assertTrue(activity.clickLink())
        assertEquals(R.id.payFragment, activity.navController().currentDestination?.id)
    }

    @Test
    fun paidLinkShowsAddressesAndCopiesThem() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the flag is in place before the activity reads it on
        // launch.
        context.getSharedPreferences("SharePayed", Context.MODE_PRIVATE).edit().putString("payed", "1").commit()
        val activity = launch()
        assertTrue(activity.clickLink())
        assertEquals(R.id.hairColorFragment, activity.navController().currentDestination?.id)
        activity.window.decorView.withText("一键复制")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip must include the EXAMPLE_SHARE_4 entry among the copied addresses.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("EXAMPLE_SHARE_4"))
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast())
    }
}
