package com.gallabex.taluopai.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallabex.taluopai.R

// What view binding generates for fragment_hair_color, written by hand (there is no Android Gradle plugin).
class FragmentHairColorBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHairColorBinding(inflater.inflate(R.layout.fragment_hair_color, parent, attachToParent))
    }
}
