/*
 * Stand-in for the ad service's SDK (com.facebook.ads): a blank view of the banner's height. A load
 * fetches nothing and reports onAdLoaded to its listener on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private final int height;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        height = (int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * In this stub, onError, onAdClicked and onLoggingImpression are never called, unlike the real
     * SDK, whose load requests an ad over the network and can end in onError.
     */
    public void loadAd(AdViewLoadConfig config) {
        if (config.listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> config.listener.onAdLoaded(this));
        }
    }

    public static final class AdViewLoadConfig {
        private final AdListener listener;

        private AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }
}
