/*
 * Decides when an interstitial ad should appear and keeps one shared ad object loaded for that
 * purpose. Both show... methods read a counter from Settings and return true on each nonzero
 * multiple of Counter, or always when Settings reports many ads. Callers then call
 * ShowAdsInterstitial, which shows the ad only if it has loaded and then starts a fresh load into
 * the same static field.
 */
package mzq.freemusica.gratis;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Advertisement {

    /**
     * Divisor for both counters; with 3, counts 3, 6 and 9 give true, while 0, 1, 2 and 4 give
     * false.
     */
    public static int Counter = 3;
    /**
     * Shared by every activity that calls this class and replaced on each LoadInterstitial, so
     * starting a new load drops an ad that had already loaded.
     */
    public static InterstitialAd mInterstitialAd;

    public static Boolean showSearchAds(Context context){
        int Count_ads = new Settings().getSearchAds_Counter(context);
        if(new Settings().getHasManyAds(context) == false) {
            if (Count_ads % Counter == 0) {
                // Zero is a multiple of every divisor, so it is excluded here to keep a counter
                // that was never incremented from showing an ad.
                if (Count_ads != 0)
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }else {
           return true;
        }
    }

    public static Boolean showPlayerBackPressAds(Context context){
        int Count_ads = new Settings().getPlayerBackPressAds_Counter(context);
        if(new Settings().getHasManyAds(context) == false) {
            if (Count_ads % Counter == 0) {
                if (Count_ads != 0)
                    return true;
                else
                    return false;
            } else {
                return false;
            }

        }else {
            return true;
        }
    }

    /**
     * Builds a new ad from the unit id in resources and requests it; the listener only logs, so
     * after a failed load isLoaded stays false until the next call.
     */
    public static void LoadInterstitial(Activity activity){

            mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId(activity.getString(R.string.interstitialid));
        AdRequest areq = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(areq);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("ADMOB","On Loaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.i("ADMOB","Failed to Load " + Integer.toString(i));
            }

            @Override
            public void onAdOpened() {
                Log.i("ADMOB","Ad Opened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("ADMOB","onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.i("ADMOB","Ad Closed");

            }

        });

    }

    public static void ShowAdsInterstitial(Activity activity){

        // mInterstitialAd is null until LoadInterstitial first runs; nothing is shown then.
        if(mInterstitialAd != null && mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }

        // Reloads after each show attempt, whether or not anything was shown, so a later call can
        // find a loaded ad.
        LoadInterstitial(activity);

    }
}
