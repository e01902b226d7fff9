/*
 * Stand-in for the ad service's banner view (the real ad SDK is not rebuilt here): an empty view
 * that layouts can hold; no ad service is reachable, so loadAd shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
