package com.gallabex.muban.page1

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File

// The `Android` bridge of the avatar page: the page hands it the bytes of a blob: download.
class WebAppInterface(private val context: Context) {
    @JavascriptInterface
    fun saveData(base64: String, fileName: String) {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
        val message = try {
            file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
            "Image saved to ${file.absolutePath}"
        } catch (e: Exception) {
            "请先编辑头像之后再进行保存"
        }
        // JavaScript calls the bridge off the main thread
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }
}
