// Stand-in for the Mobile Ads interstitial (see MobileAds.java); the app only declares a field of
// this type and never creates one.
package com.google.android.gms.ads;

public final class InterstitialAd {
    private InterstitialAd() {
    }
}
