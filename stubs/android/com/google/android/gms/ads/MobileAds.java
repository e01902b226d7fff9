/*
 * Stand-in for the ad service's set-up call (the real ad SDK is not rebuilt here): nothing to
 * set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
