// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). The served 8.4.0
// package needs play-services-basement 8.4.0 classes that basement 16.0.1 lacks, so it cannot run
// here. Ads are a service: these classes show no ads and make no requests.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.d("MobileAds", "initialize " + applicationCode);
    }
}
