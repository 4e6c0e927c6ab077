/*
 * Stand-in for the ad service's SDK (com.facebook.ads): a full-screen ad with nothing to show. A load
 * reports onAdLoaded on the main thread; show() of a loaded ad reports displayed, then dismissed.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    /**
     * This stub ignores both the context and the placement id, unlike the real SDK, which requests
     * the ad served for that placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialLoadConfigBuilder();
    }

    public void loadAd() {
        handler.post(() -> loaded = true);
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * This stub reports dismissal right after display, unlike the real SDK, which shows a
     * full-screen ad and reports onInterstitialDismissed only when the user closes it.
     */
    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onInterstitialDisplayed(this);
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }

    public static final class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;

        private InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static final class InterstitialLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }
}
