/*
 * Application subclass that starts the Audience Network ad SDK and keeps one banner, one rectangle
 * box banner and one interstitial alive for the whole process, reachable through the static app
 * reference. onCreate reads the three placement ids from string resources, builds both AdViews and
 * starts all three loads, so screens later only attach or show ready ads. Results come back
 * through listeners: the banner updates adLoaded and an AdsCallBack, the box ad sets isBoxLoaded,
 * and the interstitial reports closes to an onFullAdClick and then reloads itself.
 */
package com.ws.statussaver.app

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.multidex.MultiDexApplication
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAdListener
import com.ws.statussaver.R
import java.security.MessageDigest
import java.util.Locale

class StatusApp : MultiDexApplication() {

    var isBoxLoaded = false
    private var isInterstitialLoaded = false

    /**
     * Receives onAdClose both when an interstitial is dismissed and when showInterstitialAd has
     * nothing to show; only the latest registered listener is kept.
     */
    private var onFullAdClickListner: onFullAdClick? = null
    private var adsCallBackListner: AdsCallBack? = null
    private var interstitialAd: com.facebook.ads.InterstitialAd? = null

    private var fbFullid: String? = null
    private var admobrewardid: String? = null
    private var fbBannerid: String? = null
    private var fbBoxBannerid: String? = null

    private var adLoaded = false
    private var mInterstitialAd: com.facebook.ads.InterstitialAd? = null

    private lateinit var adView: com.facebook.ads.AdView
    var boxAdView: com.facebook.ads.AdView? = null
    private var mAdView: AdView? = null
    private var mDeviceID = ""
    private val displayFullAdCount = 3

    override fun onCreate() {
        super.onCreate()
        fbFullid = getString(R.string.FbinterstitialId)
        fbBannerid = getString(R.string.FbbannerId)
        fbBoxBannerid = getString(R.string.FbBoxBannerId)

        // The SDK is initialised before any ad object below is built and loaded.
        AudienceNetworkAds.initialize(this)

        // Set before the loads start so other components can reach these shared ads through
        // StatusApp.app; it is null until this runs.
        app = this
        adView = com.facebook.ads.AdView(this,fbBannerid, AdSize.BANNER_HEIGHT_50)
        boxAdView = com.facebook.ads.AdView(this, fbBoxBannerid, AdSize.RECTANGLE_HEIGHT_250)
        // Null because no screen listens yet; a later requestAd call with a listener replaces it
        // and loads the banner again.
        requestAd(null)
        requestBoxAd()
        requestInterstitialAd()
    }


    /**
     * Ad Close Callback of Full Ads
     */
    fun setAdCloseCallback(listner: onFullAdClick) {
        onFullAdClickListner = listner
    }

    private fun requestInterstitialAd() {
        try {
            interstitialAd?.destroy()
            interstitialAd = com.facebook.ads.InterstitialAd(this, fbFullid)
            interstitialAd!!.loadAd()

            val adListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad?) {
                }

                // The waiting screen is told the ad is gone, then a new interstitial is built and
                // loaded so the next showInterstitialAd call has one ready.
                override fun onInterstitialDismissed(ad: Ad?) {
                    if (onFullAdClickListner != null) {
                        onFullAdClickListner!!.onAdClose()
                    }
                    requestInterstitialAd()
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    Log.e("hmp","requestInterstitialAd onError ${adError?.errorMessage}")
                }

                override fun onAdLoaded(ad: Ad?) {}

                override fun onAdClicked(ad: Ad?) {}

                override fun onLoggingImpression(ad: Ad?) {}
            }

            val loadAdConfig = interstitialAd!!.buildLoadAdConfig().withAdListener(adListener).build()
            interstitialAd!!.loadAd(loadAdConfig)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Without a loaded ad, onAdClose fires at once so the caller carries on as if an ad had
     * closed, and a new load starts; a loaded ad is shown and its dismissal fires onAdClose later.
     */
    fun showInterstitialAd(context: Context) {
        if (interstitialAd == null) {
            if (onFullAdClickListner != null) onFullAdClickListner!!.onAdClose()
            requestInterstitialAd()
        } else if (interstitialAd!!.isAdLoaded) {
            interstitialAd!!.show()
        } else {
            if (onFullAdClickListner != null) onFullAdClickListner!!.onAdClose()
            requestInterstitialAd()
        }
    }


    /**
     * One banner view is shared by every screen and a View can have only one parent, so it is
     * detached from its previous container before being added to layAd.
     */
    fun loadAd(layAd: LinearLayout) {
        if (adView.getParent() != null) {
            (adView.getParent() as ViewGroup).removeView(adView)
        }
        layAd.addView(adView)
    }

    /**
     * isBoxLoaded holds the latest result, true after a load and false after an error, so callers
     * can check it before placing boxAdView.
     */
    fun requestBoxAd(){
        val adListener: AdListener = object : AdListener {
            override fun onError(ad: Ad?, adError: AdError?) {
                Log.e("hmp","requestBoxAd onError ${adError?.errorMessage}")
                isBoxLoaded = false
            }

            override fun onAdLoaded(ad: Ad?) {
                isBoxLoaded= true
            }

            override fun onAdClicked(ad: Ad?) {
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        }

     val loadAdConfig = boxAdView!!.buildLoadAdConfig().withAdListener(adListener).build()
        boxAdView!!.loadAd(loadAdConfig)
    }

    /**
     * Replaces any earlier callback, so only the most recent caller hears whether the shared
     * banner loaded; null is allowed and only adLoaded is updated.
     */
    fun requestAd(listner: AdsCallBack?) {

        adsCallBackListner = listner

        val adListener: AdListener = object : AdListener {
            override fun onError(ad: Ad, adError: AdError) {
                Log.e("hmp", "requestBannerAd onError ${adError.errorMessage}")
               adLoaded = false
                adsCallBackListner?.checkAdLoaded(false)
            }

            override fun onAdLoaded(ad: Ad) {
               adLoaded = true
                adsCallBackListner?.checkAdLoaded(true)
            }

            override fun onAdClicked(ad: Ad) {}

            override fun onLoggingImpression(ad: Ad) {}
        }

        val loadAdConfig = adView.buildLoadAdConfig().withAdListener(adListener).build()
        adView.loadAd(loadAdConfig)
    }

    val isAdLoaded: Boolean
        get() = adLoaded


    interface AdsCallBack {
        fun checkAdLoaded(isLoaded: Boolean)
    }



    companion object {
        var app: StatusApp? = null
            private set

        /**
         * Method use for Get Your Test Device Id from the device's ANDROID_ID
         *
         * @param context get Context
         * @return test device id
         */
        fun getTestDeviceId(context: Context): String {
            // Result is the MD5 of ANDROID_ID as uppercase hex; any exception inside the try
            // leaves it as the empty string.
            var deviceId = ""
            val android_id = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            try {
                val md = MessageDigest.getInstance("MD5")
                md.update(android_id.toByteArray())
                val digest = md.digest()
                val hexString = StringBuffer()
                for (aMessageDigest in digest) {
                    // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes 255 and
                    // prints as ff; byte 10 prints as a and the loop pads it to 0a.
                    var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                    while (h.length < 2) h = "0$h"
                    hexString.append(h)
                }
                deviceId = hexString.toString()
                deviceId = deviceId.uppercase(Locale.getDefault())
            } catch (ignored: Exception) {
            }
            return deviceId
        }
    }
}
