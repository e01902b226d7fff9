/*
 * Shows a splash screen that checks for a network first. When one is available, it downloads a
 * plain-text config page in the background and copies its values into Settings before offering
 * Continue and Close buttons. Each value is found by its key and runs up to the next " end"
 * marker. The buttons appear one second after the background task finishes, whether or not the
 * download or parsing succeeded. With no network, the screen shows a toast and closes itself after
 * five seconds.
 */
package mzq.freemusica.gratis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends Activity {


    public Button BtnContinue;
    public Button BtnClose;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // The task starts before the buttons are looked up. This works because onPostExecute is
        // delivered on the main thread only after onCreate returns, and it waits another second
        // before touching them.
        checkConnection();
        MobileAds.initialize(this, getString(R.string.admob_appid));
        Advertisement.LoadInterstitial(this);

        BtnContinue = findViewById(R.id.buttonContinue);
        BtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue opens MainActivity and finishes the splash, so back does not return
                // here; Close only finishes it.
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        });

        BtnClose = findViewById(R.id.buttonClose);
        BtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashActivity.this.finish();
            }
        });

    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is why the null check
        // comes first; a network that is still connecting also counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    public void checkConnection() {
        if (isOnline()) {

            new loadSettings().execute();


        } else {
            // The activity is not finished at once so the toast stays readable; the delayed
            // runnable closes it after 5000 ms.
            Toast.makeText(getApplicationContext(), "You are not connected to Internet\nApp will Close.\nPlease Restart", Toast.LENGTH_LONG).show();

            (new Handler()).postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    SplashActivity.this.finish();
                }
            }, 5000L);

        }
    }


    /**
     * Runs the download and parsing off the main thread. doInBackground only writes to Settings,
     * and onPostExecute only reveals the buttons.
     */
    public class loadSettings extends AsyncTask<Void, Void, Void>

    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {


            Request request;
            String response = null;

            try {
                OkHttpClient client = new OkHttpClient();
                // Connect and read timeouts are each 120 seconds, so on a slow network the buttons
                // can appear minutes later.
                client.setConnectTimeout(120, TimeUnit.SECONDS);
                client.setReadTimeout(120, TimeUnit.SECONDS);

                request = new Request.Builder()
                        .url("http://config.example/player/settings.txt")
                        .build();


                // Any failure here, a network error included, leaves response null and skips all
                // parsing.
                Response responses = client.newCall(request).execute();
                response = responses.body().string();

            }
            catch (Throwable t)
            {

            }

            // Every field is parsed the same way: cut from the key, cut before the first " end"
            // after it, drop the key, then trim. Example: "cloudid: a, b end" becomes "cloudid: a,
            // b", then "a, b", which splits into ["a", " b"]. A missing key or marker makes
            // indexOf return -1, and substring then throws StringIndexOutOfBoundsException, which
            // is caught below.
            if (response != null) try
            {
                String cloudidString = response.substring(response.indexOf("cloudid:"));
                cloudidString = cloudidString.substring(0, cloudidString.indexOf(" end"));
                cloudidString = cloudidString.replace("cloudid:", "").trim();
                // split always yields at least one element, so nextInt gets a positive bound; the
                // chosen entry is trimmed again when it is stored near the end.
                String cloudidStringData[] = cloudidString.split(",");

                // Pick one of the listed cloud ids at random
                Random rand = new Random();
                final int randomNum = rand.nextInt(cloudidStringData.length);

                String iscloudonlyString = response.substring(response.indexOf("cloudonly:"));
                iscloudonlyString = iscloudonlyString.substring(0, iscloudonlyString.indexOf(" end"));
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // such as "yes" or "1", becomes false.
                Boolean iscloudonly = Boolean.valueOf(iscloudonlyString.replace("cloudonly:", "").trim());

                String israteonsearchString = response.substring(response.indexOf("rate_on_search:"));
                israteonsearchString = israteonsearchString.substring(0, israteonsearchString.indexOf(" end"));
                Boolean israteonsearch = Boolean.valueOf(israteonsearchString.replace("rate_on_search:", "").trim());

                String israteondownloadString = response.substring(response.indexOf("rate_on_download:"));
                israteondownloadString = israteondownloadString.substring(0, israteondownloadString.indexOf(" end"));
                Boolean israteondownload = Boolean.valueOf(israteondownloadString.replace("rate_on_download:", "").trim());



                // Is show rate dialog?
                String isShowRate = response.substring(response.indexOf("regular_rate:"));
                isShowRate = isShowRate.substring(0, isShowRate.indexOf(" end"));
                Boolean isShowRateDialog = Boolean.valueOf(isShowRate.replace("regular_rate:", "").trim());

                String forceDisableCloudString = response.substring(response.indexOf("fordisablecloud:"));
                forceDisableCloudString = forceDisableCloudString.substring(0, forceDisableCloudString.indexOf(" end"));
                Boolean forceDisable = Boolean.valueOf(forceDisableCloudString.replace("fordisablecloud:", "").trim());
                // Force-disable is saved before the cloud-enabled flag because setisCloudEnabled
                // reads it to decide whether to set the already-enabled flag.
                new Settings().setForceDisable(getApplicationContext(),forceDisable);



                String isCloudEnabledString = response.substring(response.indexOf("enablecloud:"));
                isCloudEnabledString = isCloudEnabledString.substring(0, isCloudEnabledString.indexOf(" end"));
                Boolean isCloudEnabled = Boolean.valueOf(isCloudEnabledString.replace("enablecloud:", "").trim());

                String haspromotion = response.substring(response.indexOf("haspromotion:"));
                haspromotion = haspromotion.substring(0, haspromotion.indexOf(" end"));
                Boolean haspromotionbool = Boolean.valueOf(haspromotion.replace("haspromotion:", "").trim());

				// This is stored at once, so if a later key is missing, the promotion flag is
				// already updated while the values below may not be.
				new Settings().setHasPromotion(getApplicationContext(), haspromotionbool);

                // Promotion texts are read only when the flag is true, and then all five promotion
                // keys must be present; otherwise the previously stored texts remain.
                if(haspromotionbool)
                {
                    String promourl = response.substring(response.indexOf("promotion_url:"));
                    promourl = promourl.substring(0, promourl.indexOf(" end"));
                    promourl = promourl.replace("promotion_url:", "").trim();

                    new Settings().setPromoURL(getApplicationContext(), promourl);

                    String promotitle = response.substring(response.indexOf("promotion_title:"));
                    promotitle = promotitle.substring(0, promotitle.indexOf(" end"));
                    promotitle = promotitle.replace("promotion_title:", "").trim();

                    new Settings().setPromoTitle(getApplicationContext(), promotitle);

                    String promomessage = response.substring(response.indexOf("promotion_message:"));
                    promomessage = promomessage.substring(0, promomessage.indexOf(" end"));
                    promomessage = promomessage.replace("promotion_message:", "").trim();

                    new Settings().setPromoMessage(getApplicationContext(), promomessage);

                    String promoyes = response.substring(response.indexOf("promotion_yes:"));
                    promoyes = promoyes.substring(0, promoyes.indexOf(" end"));
                    promoyes = promoyes.replace("promotion_yes:", "").trim();

                    new Settings().setPromoYes(getApplicationContext(), promoyes);

                    String promono = response.substring(response.indexOf("promotion_no:"));
                    promono = promono.substring(0, promono.indexOf(" end"));
                    promono = promono.replace("promotion_no:", "").trim();

                    new Settings().setPromoNo(getApplicationContext(), promono);

                }



                String manyads = response.substring(response.indexOf("manyads:"));
                manyads = manyads.substring(0, manyads.indexOf(" end"));
                Boolean manyadsbool = Boolean.valueOf(manyads.replace("manyads:", "").trim());

                new Settings().setHasManyAds(getApplicationContext(), manyadsbool);

                // These six values are written last, after every key above has parsed, so they
                // change only when the whole page parses.
                new Settings().setCloudId(getApplicationContext(),cloudidStringData[randomNum].replace(",","").trim());
                new Settings().setIsCloudOnly(getApplicationContext(), iscloudonly);
                new Settings().setisCloudEnabled(getApplicationContext(), isCloudEnabled);
                new Settings().setRateOnDownload(getApplicationContext(), israteondownload);
                new Settings().setRateOnSearch(getApplicationContext(), israteonsearch);
                new Settings().setIsShowRateDialog(getApplicationContext(), isShowRateDialog);
            }
            catch (IndexOutOfBoundsException e)
            {
                // A page without one of the keys or its end marker leaves the settings not yet
                // stored as they were.
            }


            return null;

        }
        @Override
        protected void onPostExecute(Void result)
        {

            (new Handler()).postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    BtnContinue.setVisibility(View.VISIBLE);
                    BtnClose.setVisibility(View.VISIBLE);
                }
            }, 1000L);


            super.onPostExecute(result);
        }
    }

}
