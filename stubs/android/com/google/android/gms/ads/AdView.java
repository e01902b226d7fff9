/*
 * Stand-in for the ad service's banner view (the real ad SDK is not rebuilt here): an empty view
 * group that layouts can hold; no ad service is reachable, so loadAd shows nothing and the banner
 * takes no room under wrap_content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
