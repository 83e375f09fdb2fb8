// Stand-in for the Mobile Ads banner size (see MobileAds.java).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
