package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here: there is no ad network to
 * initialise.
 */
public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
