package com.welrerex.lightshot.utils.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner ad that lives in a screen's ads container and follows that screen's lifecycle.
 * Every lifecycle call is safe before the banner has been shown.
 */
public class BannerAd {
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private final Context context;
    private AdView adView;

    private BannerAd(Builder builder) {
        this.context = builder.context;
    }

    /**
     * Puts a new banner into the container and starts loading it. A null container shows nothing.
     */
    public void showAdInContainer(ViewGroup container) {
        if (container == null) {
            return;
        }
        destroyAd();
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void resumeAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroyAd() {
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public BannerAd build() {
            return new BannerAd(this);
        }
    }
}
