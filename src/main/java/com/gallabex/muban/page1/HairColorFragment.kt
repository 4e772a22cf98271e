/*
 * Shows a remote web page in a WebView, hides page elements of two CSS classes on repeated timers,
 * and places a banner ad beneath it. One flag, read from SharePayed when the view is created,
 * decides two things: whether the banner loads an ad, and what a navigation attempt inside the
 * page does. With the flag set, the attempt opens a dialog with links and a copy button; otherwise
 * it opens the pay screen. The view binding and the banner view live only from view creation until
 * onDestroyView, which clears both. onStart hides the host's bottom navigation, so the host must
 * be MainActivity.
 */
package com.gallabex.muban.page1

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues.TAG
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.kongzue.dialogx.dialogs.MessageDialog
import com.gallabex.taluopai.MainActivity
import com.gallabex.taluopai.R
import com.gallabex.taluopai.SharePayed
import com.gallabex.taluopai.databinding.FragmentHairColorBinding
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

class HairColorFragment : Fragment() ,UnifiedBannerADListener{
    /**
     * Set in onViewCreated and read on every navigation attempt and before the ad load, so it
     * holds the stored state as of view creation.
     */
    var payed = false

    private var _binding: FragmentHairColorBinding? = null
    /**
     * Created in onViewCreated; destroyed and nulled in onDestroyView so no ad view outlives the
     * fragment's view.
     */
    private var bannerView: UnifiedBannerView? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentHairColorBinding.inflate(inflater, container, false)

        return binding.root

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing or whitespace-only stored value leaves payed false; any other text makes it
        // true.
        payed = !SharePayed.getString("payed",requireContext()).isNullOrBlank()


        val webView = view.findViewById<WebView>(R.id.third_webview2)


        webView.webViewClient = WebViewClient()


        // Enable JavaScript
        webView.settings.javaScriptEnabled = true


        // Set a WebViewClient to intercept URL loading and run your own logic
        webView.webViewClient = object : WebViewClient() {
            // Returning true below cancels every navigation the page starts, so the page never
            // leaves its first URL through links; each click becomes either the dialog or the pay
            // screen.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if(payed){
                    MessageDialog.show(
                        "详细资料下载地址",
                        "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_1 \n" +
                        "提取码：CODE_1 \n" +
                        "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_2  \n" +
                        "提取码：CODE_2 \n" +
                        "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_3 \n" +
                        "提取码：CODE_3 \n" +
                        "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_4 \n" +
                        "提取码：CODE_4 \n",
                        "一键复制"
                    ).setOkButton { baseDialog, v ->
                        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The copied text repeats the dialog message literally, so both strings
                        // must be edited together to stay identical.
                        val clip = ClipData.newPlainText("copied text", "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_1 \n" +
                                "提取码：CODE_1 \n" +
                                "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_2  \n" +
                                "提取码：CODE_2 \n" +
                                "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_3 \n" +
                                "提取码：CODE_3 \n" +
                                "https://pan.baidu.com/share/init?surl=EXAMPLE_SHARE_4 \n" +
                                "提取码：CODE_4 \n")
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(requireContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show()
                        false
                    }
                }else{
                    // navigate throws IllegalArgumentException if payFragment is not reachable
                    // from this destination in the navigation graph.
                    findNavController().navigate(R.id.payFragment)
                }

                return true
            }
        }


        // Schedules five runs at 1 s, 2 s, 3 s, 4 s and 5 s after view creation, because the page
        // may insert matching elements after loading; anything added after 5 s stays visible.
        for(i in 1..5){
            Handler(Looper.getMainLooper()).postDelayed({

// Hide ads and branding on the loaded page
                webView.evaluateJavascript("document.querySelectorAll('.google-auto-placed').forEach(function(el) { el.style.display = 'none'; })", null)
                webView.evaluateJavascript("document.querySelectorAll('.branding').forEach(function(el) { el.style.display = 'none'; })", null);

            }, i * 1000L)

        }



// Load a web page
        webView.loadUrl("https://tarot.example/random-tarot/select")


        // The banner view is added whether or not payed is set; only the ad request is skipped for
        // paid users, leaving an empty banner in the container.
        val bannerContainer = view.findViewById<FrameLayout>(R.id.adContainer2)

// Create a new UnifiedBannerView and add it to the container
        bannerView = UnifiedBannerView(activity, "YOUR_BANNER_POS_ID", this)
        bannerContainer.addView(bannerView)

// Load an ad
        if(!payed) {
            bannerView?.loadAD()
        }


    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Destroying before dropping the reference lets the ad view release its resources; after
        // _binding is nulled, the binding getter throws.
        bannerView?.destroy()
        bannerView = null
        _binding = null
    }

    /**
     * Runs on every start, so the bottom navigation is hidden each time this fragment becomes
     * visible; the cast throws ClassCastException under any other activity.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")

        (activity as MainActivity).hideBottomNavigationView()
    }

    /**
     * The receive, exposure, close, no-ad and click callbacks are empty, so a failed ad load
     * leaves the container blank with nothing logged.
     */
    override fun onADReceive() {

    }

    override fun onADExposure() {

    }

    override fun onADClosed() {

    }

    override fun onADLeftApplication() {
        // TAG is the constant imported from ContentValues, not a tag specific to this class.
        Log.i(TAG, "onADLeftApplication")
    }

    override fun onNoAD(adError: AdError?) {

    }

    /**
     * These two are not overrides, and nothing shown here calls them.
     */
    fun onADOpenOverlay() {
        Log.i(TAG, "onADOpenOverlay")
    }

    fun onADCloseOverlay() {
        Log.i(TAG, "onADCloseOverlay")
    }

    override fun onADClicked() {

    }
}
