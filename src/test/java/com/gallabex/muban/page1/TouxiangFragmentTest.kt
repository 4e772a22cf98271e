/*
 * Robolectric tests for the avatar page's WebView. After navigating to touxiangFragment, they
 * check the bundled editor page and its Android bridge. They then drive the download listener with
 * data:, blob: and remote URLs. data: bytes go straight into the public Downloads folder. blob:
 * URLs go to page script that returns the bytes through WebAppInterface.saveData. Other URLs are
 * queued in DownloadManager.
 */
package com.gallabex.muban.page1

import android.app.DownloadManager
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import androidx.navigation.fragment.NavHostFragment
import com.gallabex.taluopai.MainActivity
import com.gallabex.taluopai.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TouxiangFragmentTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: ShadowWebView
    /**
     * Three known bytes, encoded with NO_WRAP so the Base64 text has no line breaks inside a URL
     * or script.
     */
    private val bytes = byteArrayOf(1, 2, 3)
    private val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * The file every save in these tests targets, named by the content disposition that download
     * passes.
     */
    private val saved get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "touxiang.png")

    @Before
    fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.navigate(R.id.touxiangFragment)
        shadowOf(Looper.getMainLooper()).idle()
        webView = shadowOf(activity.findViewById<WebView>(R.id.touxiang_webview))
    }

    /**
     * Feeds the listener a fixed user agent, a content disposition naming touxiang.png, the
     * image/png type and a length of 3 to match the bytes.
     */
    private fun download(url: String) =
        webView.downloadListener.onDownloadStart(url, "agent", "attachment; filename=touxiang.png", "image/png", 3)

    @Test
    fun loadsEditorWithBridgeAndClicksItsDownloadItem() {
        assertEquals("file:///android_asset/json/touxiang/index.html", webView.lastLoadedUrl)
        assertTrue(activity.assets.open("json/touxiang/index.html").reader().readText().contains("el-dropdown-menu__item"))
        assertTrue(webView.getJavascriptInterface("Android") is WebAppInterface)
        // Clicking the download button should inject script that clicks the editor's first
        // dropdown item.
        activity.findViewById<Button>(R.id.xiazaianniu).performClick()
        assertTrue(webView.lastEvaluatedJavascript.contains("document.querySelector('.el-dropdown-menu__item')"))
    }

    @Test
    fun savesDataImageOrAsksToEditFirst() {
        download("data:image/png;base64,$base64")
        assertArrayEquals(bytes, saved.readBytes())
        assertEquals("Image saved to ${saved.absolutePath}", ShadowToast.getTextOfLatestToast())
        // Replacing the file with a directory of the same name makes the write fail, which must
        // yield the edit-first toast.
        saved.delete()
        saved.mkdir()
        download("data:image/png;base64,$base64")
        assertEquals("请先编辑头像之后再进行保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun handsBlobBytesToTheBridge() {
        download("blob:file:///avatar")
        assertTrue(webView.lastEvaluatedJavascript.contains("Android.saveData(base64data.split(',')[1], 'touxiang.png')"))
        val bridge = webView.getJavascriptInterface("Android") as WebAppInterface
        // saveData runs on a worker thread, as it would when called from JavaScript. The toast is
        // posted to the main looper, so it appears only after the idle below.
        thread { bridge.saveData(base64, "touxiang.png") }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(bytes, saved.readBytes())
        assertEquals("Image saved to ${saved.absolutePath}", ShadowToast.getTextOfLatestToast())
        saved.delete()
        saved.mkdir()
        thread { bridge.saveData(base64, "touxiang.png") }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请先编辑头像之后再进行保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun queuesOtherDownloads() {
        val url = "https://avatar.example/touxiang.png"
        // The cookie set here must be forwarded as a cookie header on the queued request.
        CookieManager.getInstance().setCookie(url, "id=1")
        download(url)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("image/png", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "cookie" && it.second.contains("id=1") })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "agent" })
        assertEquals("touxiang.png", request.title)
        // Only the suffix is checked, since the absolute Downloads path depends on the
        // environment.
        assertTrue(request.destination.toString().endsWith("${Environment.DIRECTORY_DOWNLOADS}/touxiang.png"))
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
    }
}
