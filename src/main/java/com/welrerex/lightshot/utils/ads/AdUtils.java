/*
 * Gives callers one lazily created shared instance through getInstance, along with static and
 * instance entry points for showing banner and interstitial ads and loading an ad; showAd reports
 * false to its caller.
 */
package com.welrerex.lightshot.utils.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

public class AdUtils {
    private static AdUtils instance;
    private InterstitialAd mInterstitialAd;

    private long screenChanges = 10L;

    private boolean canShowAd = false;

    /**
     * Builds the instance on the first call and hands back that same object on every later call.
     */
    public static AdUtils getInstance() {
        if (instance == null) {
            instance = new AdUtils();
        }

        return instance;
    }

    public static void showBannerAd(Context context, ViewGroup container) {

    }

    public boolean showAd(Context applicationContext, Map<String, String> parameters) {
        return false;
    }

    public void loadAd(Context applicationContext) {
    }


}
