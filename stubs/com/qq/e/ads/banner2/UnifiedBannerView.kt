// Stand-in for the Tencent ad SDK's banner view, which no registry serves: there is no ad server here,
// so loading an ad always reports that there is none.
package com.qq.e.ads.banner2

import android.app.Activity
import android.widget.FrameLayout
import com.qq.e.comm.util.AdError

class UnifiedBannerView(activity: Activity?, val posId: String, private val listener: UnifiedBannerADListener) :
    FrameLayout(activity!!) {
    fun loadAD() = listener.onNoAD(AdError(5004, "no ad server for $posId"))
    fun destroy() {} // no ad server here, so nothing is held to release
}
