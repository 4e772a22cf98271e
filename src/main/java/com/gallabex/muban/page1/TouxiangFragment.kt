/*
 * Loads a bundled HTML page from app assets into a WebView with JavaScript, file access and
 * content access enabled, and exposes a WebAppInterface object to it under the name "Android". A
 * native button clicks the page's first dropdown item through injected script. Downloads the page
 * starts are routed by URL scheme. Blob URLs are read back inside the page and passed as base64 to
 * Android.saveData. Image data URLs are decoded and written to the public Downloads folder. All
 * other URLs are queued with the system DownloadManager, carrying the page's cookies and user
 * agent.
 */
package com.gallabex.muban.page1

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.gallabex.taluopai.R
import java.io.File
import java.io.FileOutputStream

class TouxiangFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("JavascriptInterface")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_touxiang, container, false)

        val webView = view.findViewById<WebView>(R.id.touxiang_webview)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true


        // Enable JavaScript
        webView.settings.javaScriptEnabled = true
        // The name "Android" must match the global that the blob script below calls, and the
        // object's methods are callable from any page loaded in this WebView.
        webView.addJavascriptInterface(WebAppInterface(requireContext()), "Android")

        val xiazaianniu = view.findViewById<Button>(R.id.xiazaianniu)
        // The script does nothing when no '.el-dropdown-menu__item' exists, and its result is
        // ignored; a download started by that click reaches the listener below.
        xiazaianniu.setOnClickListener({
            webView.evaluateJavascript(
                """
        (function() {
            var element = document.querySelector('.el-dropdown-menu__item');
            if(element) {
                element.click();
            }
        })();
    """) { }
        })
        // Branches on scheme because blob URLs exist only inside the page and data URLs carry
        // their content inline, so neither can be handed to DownloadManager.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (url.startsWith("blob:")) {
                // Escape values placed inside single-quoted JavaScript strings
                val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
                val safeFileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                    .replace("\\", "\\\\").replace("'", "\\'")
                // The fetch runs in the page, where the blob URL is valid. The reader yields
                // "data:<type>;base64,<payload>", and split(',')[1] keeps only the payload for
                // saveData. The chain has no rejection handler, so a failed fetch saves nothing
                // and shows nothing.
                webView.evaluateJavascript("""
            fetch('$safeUrl')
            .then(res => res.blob())
            .then(blob => {
                var reader = new FileReader();
                reader.readAsDataURL(blob);
                reader.onloadend = function() {
                    var base64data = reader.result;
                    Android.saveData(base64data.split(',')[1], '$safeFileName');
                }
            });
        """, null)
            } else if (url.startsWith("data:image/")) {
                // A data URL with no comma has no payload and is silently ignored.
                val commaIndex = url.indexOf(',')
                if (commaIndex != -1) {
                    val base64Image = url.substring(commaIndex + 1)


                    val decodedBytes: ByteArray = Base64.decode(base64Image, Base64.DEFAULT)
                    val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // The name is guessed from the URL, Content-Disposition and MIME type;
                    // FileOutputStream overwrites any existing file of that name in Downloads.
                    val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                    val file = File(downloadsFolder, fileName)
                    // Any exception from opening or writing the file shows the fixed second
                    // message instead of the saved path.
                    try{
                        val outputStream = FileOutputStream(file)
                        outputStream.write(decodedBytes)
                        outputStream.close()
                        Toast.makeText(requireContext(), "Image saved to ${file.absolutePath}", Toast.LENGTH_LONG).show()

                    }catch (e:Exception){
                        Toast.makeText(requireContext(), "请先编辑头像之后再进行保存", Toast.LENGTH_LONG).show()
                    }

                }
            } else {
                val request = DownloadManager.Request(Uri.parse(url))

                // Set MIME type
                request.setMimeType(mimeType)

                // Set cookie
                val cookies = CookieManager.getInstance().getCookie(url)
                request.addRequestHeader("cookie", cookies)

// Set User-Agent
                request.addRequestHeader("User-Agent", userAgent)

// Set description of request
                request.setDescription("Downloading file...")

// Set title of request
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))

                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Uses the same guessed name as the title, so the notification title matches the
                // saved file name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType))

                val dm = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // enqueue returns at once and the download runs in the system service, so the
                // toast confirms queuing, not completion.
                dm.enqueue(request)
                Toast.makeText(requireContext(), "Downloading File", Toast.LENGTH_LONG).show()
            }
        }
        // The page is served from the app's assets under json/touxiang, so it is read from the APK
        // rather than from the network.
        webView.loadUrl("file:///android_asset/json/touxiang/index.html")
        return view
    }
}
