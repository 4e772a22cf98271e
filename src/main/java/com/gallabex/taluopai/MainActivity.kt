/*
 * Initializes DialogX before setting the layout, and offers a public call that hides the bottom
 * navigation bar.
 */
package com.gallabex.taluopai

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.kongzue.dialogx.DialogX

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DialogX.init(this)
        setContentView(R.layout.activity_main)
    }

    fun hideBottomNavigationView() {
        // GONE also frees the bar's layout space.
        findViewById<View>(R.id.nav_view).visibility = View.GONE
    }
}
