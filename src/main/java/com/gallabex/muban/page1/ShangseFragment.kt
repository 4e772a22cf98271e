/*
 * Displays two images loaded with Glide from the "old" and "new" argument strings, with the new
 * image sized and offset by the "x", "y", "w" and "h" arguments so it sits at a chosen spot over
 * the layout. A separate path saves an image by URL to the device gallery. Glide downloads the
 * file into its cache, and the listener hands the file path to saveToAlbum, which copies it into
 * MediaStore under DCIM and reports the result with a toast. onStart hides MainActivity's bottom
 * navigation whenever the fragment starts.
 */
package com.gallabex.muban.page1

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gallabex.taluopai.MainActivity
import com.gallabex.taluopai.R
import java.io.File
import java.io.FileInputStream

class ShangseFragment : Fragment() {
    companion object {
        const val RC_WRITE_EXTERNAL_STORAGE = 123
    }
    /**
     * lateinit field set in onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var newImageView: ImageView
    val deepRedColor = Color.parseColor("#E035DE")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shangse, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get the dimensions and position from arguments
        val old = arguments?.getString("old")
        // Bundle.getInt already returns 0 for a missing key, so the ?: 0 fallbacks matter only
        // when there is no arguments bundle; missing strings reach Glide as null.
        val new = arguments?.getString("new")
        val x = arguments?.getInt("x") ?: 0
        val y = arguments?.getInt("y") ?: 0
        val width = arguments?.getInt("w") ?: 0
        val height = arguments?.getInt("h") ?: 0


        val yourImageViewOld: ImageView = view.findViewById(R.id.yourImageViewOld)
        // centerInside shrinks the image to fit without cropping and never enlarges it.
        Glide.with(this).load(old).apply(RequestOptions().centerInside()).into(yourImageViewOld)
        val yourImageViewNew: ImageView = view.findViewById(R.id.yourImageViewNew)
        Glide.with(this).load(new).apply(RequestOptions().centerInside()).into(yourImageViewNew)

        newImageView=yourImageViewNew

        // Position the new image view with the specified dimensions and margins
        val params = FrameLayout.LayoutParams(width,height)
        params.leftMargin = x
        params.topMargin = y
        yourImageViewNew.layoutParams = params

    }
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")

        (activity as MainActivity).hideBottomNavigationView()

    }
    /**
     * downloadOnly fetches the URL into Glide's disk cache as a File, and preload starts the
     * request without a view target. Both callbacks return false so Glide continues its own
     * handling; a failed download produces no message.
     */
    private fun saveImgToLocal(context: Context, url: String) {
        Glide
            .with(context)
            .downloadOnly()
            .load(url)
            .listener(object : RequestListener<File> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<File>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: File?,
                    model: Any?,
                    target: Target<File>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Copy the downloaded file into the album
                    resource?.let { saveToAlbum(context, it.absolutePath) }
                    return false
                }
            })
            .preload()
    }

    /**
     * Inserts a new images row named from the current time in milliseconds, then streams the
     * source file into it. The MIME type is always image/png regardless of the source bytes. The
     * RELATIVE_PATH column exists only from API 29.
     */
    fun saveToAlbum(context: Context, srcPath: String) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "content_${System.currentTimeMillis()}.png")
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        val resolver = context.contentResolver
        val saveUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        var isSuccess = false
        // A null insert result skips the copy and falls through to the failure toast. An exception
        // while opening or copying is printed and also ends in the failure toast.
        if (saveUri != null) {
            try {
                val fos = resolver.openOutputStream(saveUri)
                val fis = FileInputStream(File(srcPath))
                fis.copyTo(fos!!)
                fis.close()
                fos.close()
                isSuccess = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (isSuccess) {
            Toast.makeText(context, "图片保存到相册成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "图片保存到相册失败", Toast.LENGTH_SHORT).show()
        }
    }
}
