/*
 * Stand-in for the ad service's SDK (com.facebook.ads): results of an ad load.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
