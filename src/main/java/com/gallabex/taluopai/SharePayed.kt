/*
 * Reads a key from the private SharePayed preferences, null when absent.
 */
package com.gallabex.taluopai

import android.content.Context

object SharePayed {
    fun getString(key: String, context: Context): String? =
        context.getSharedPreferences("SharePayed", Context.MODE_PRIVATE).getString(key, null)
}
