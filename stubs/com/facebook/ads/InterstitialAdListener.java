/*
 * Stand-in for the ad service's SDK (com.facebook.ads): results of an interstitial load and show.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
