/*
 * Shows a splash screen that first checks for a network connection, then downloads a plain-text
 * settings page in the background and passes each parsed value to Settings. When offline, it shows
 * a message and closes itself after five seconds instead of fetching. The inner loadSettings task
 * is started from onCreate. Its completion callback reveals the Continue and Close buttons one
 * second later, whether or not the download or parsing succeeded. Continue opens MainActivity, and
 * Close only ends this screen.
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

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class TvMainActivity extends Activity {

    /**
     * Assigned in onCreate after checkConnection has already started the task. The task reads
     * these buttons only in onPostExecute, which runs on the main thread after onCreate has
     * returned, so they are set by then.
     */
    public Button BtnContinue;
    public Button BtnClose;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        //check if connected to the internet
        checkConnection();


        MobileAds.initialize(this, getString(R.string.admob_appid));
        Advertisement.LoadInterstitial(this);

        BtnContinue = findViewById(R.id.buttonContinue);
        BtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting MainActivity removes the splash from the back stack, so
                // pressing Back in MainActivity does not return here.
                Intent mainIntent = new Intent(TvMainActivity.this, MainActivity.class);
                TvMainActivity.this.startActivity(mainIntent);
                TvMainActivity.this.finish();
            }
        });

        BtnClose = findViewById(R.id.buttonClose);
        BtnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               TvMainActivity.this.finish();
            }
        });



    }

    /**
     * Returns false both when there is no active network (null info) and when it is disconnected.
     * A network that is still connecting counts as online.
     */
    protected boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()){
            return true;
        }
        return false;
    }

    public void checkConnection(){
        if(isOnline()) {
            // A fresh task is created for each call, because an AsyncTask instance can be executed
            // only once.
            new loadSettings().execute();
        }else{
            Toast.makeText(getApplicationContext(),"You are not connected to Internet\nApp will Close.\nPlease Restart",Toast.LENGTH_LONG).show();
            // This runs from onCreate, so the Handler is bound to the main thread's looper and
            // finish is called there after 5000 ms.
            Handler handler =new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },5000);
        }
    }public class loadSettings extends AsyncTask <Void , Void , Void> {

        /**
         * Runs off the main thread. Any failure of the request, including a timeout, is swallowed
         * and leaves response null, which skips all parsing. Every key is read the same way: cut
         * from the key's first occurrence up to the next " end", remove the key text, and trim.
         */
        @Override
        protected Void doInBackground(Void... params) {
            String response = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // With both timeouts at 120 seconds, an unresponsive server can delay the buttons
                // for several minutes.
                client.setConnectTimeout(120, TimeUnit.SECONDS);
                client.setReadTimeout(120, TimeUnit.SECONDS);
                Request request = new Request.Builder()
                        .url("https://config.example/app/settings.txt")
                        .build();
                response = client.newCall(request).execute().body().string();
            }catch (Throwable ignored){

            }
            if (response != null) try {
                //region Get CloudIDs and select one
                String t = response.substring(response.indexOf("cloudid:"));
                String cloudIDs = t.substring(0 , t.indexOf(" end"));
                String[] ids = cloudIDs.replace("cloudid:" , "").trim().split(",");
                // split always yields at least one element, so ids.length is never zero here. With
                // three ids the pick is 0, 1 or 2, chosen afresh on each launch.
                int selectedposition = new Random().nextInt(ids.length);
                //endregion
                //region get CloudOnly Status
                t = response.substring(response.indexOf("cloudonly:"));
                // Boolean.valueOf yields true only for "true" in any letter case. Any other value,
                // including an empty one, becomes false.
                Boolean CloudOnly = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("cloudonly:" , "").trim());
                //endregion
                //region get rate on Search
                t = response.substring(response.indexOf("rate_on_search:"));
                Boolean RateOnSearch = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("rate_on_search:" , "").trim());
                //endregion
                //region get rate_on_download
                t = response.substring(response.indexOf("rate_on_download:"));
                Boolean RateOnDownload = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("rate_on_download:" , "").trim());
                //endregion
                //region get regularRate
                t = response.substring(response.indexOf("regular_rate:"));
                Boolean regularrate = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("regular_rate:" , "").trim());
                //endregion
                //region get forcedisable
                t = response.substring(response.indexOf("fordisablecloud:"));
                Boolean forcedisable = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("fordisablecloud:" , "").trim());
                // This value, hasPromotion and manyAds are applied as soon as they are parsed, so
                // a missing later key still leaves them set. The cloud and rate values are applied
                // only at the end.
                new Settings().setForceDisable(getApplicationContext(),forcedisable);
                //endregion
                //region enablecloud
                t = response.substring(response.indexOf("enablecloud:"));
                Boolean enablecloud = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("enablecloud:" , "").trim());
                //endregion
                //region promotions
                t = response.substring(response.indexOf("haspromotion:"));
                Boolean hasPromotion = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("haspromotion:" , "").trim());
                new Settings().setHasPromotion(getApplicationContext(),hasPromotion);
                // The five promotion keys are looked up only when haspromotion is true, so the
                // page may omit them otherwise.
                if(hasPromotion) {
                    t = response.substring(response.indexOf("promotion_url:"));
                    String PromoURL = t.substring(0, t.indexOf(" end")).replace("promotion_url:", "").trim();
                    new Settings().setPromoURL(getApplicationContext(), PromoURL);

                    t = response.substring(response.indexOf("promotion_title:"));
                    String PromoTitle = t.substring(0, t.indexOf(" end")).replace("promotion_title:", "").trim();
                    new Settings().setPromoTitle(getApplicationContext(), PromoTitle);

                    t = response.substring(response.indexOf("promotion_message:"));
                    String PromoMessage = t.substring(0, t.indexOf(" end")).replace("promotion_message:", "").trim();
                    new Settings().setPromoMessage(getApplicationContext(), PromoMessage);

                    t = response.substring(response.indexOf("promotion_yes:"));
                    String PromoYes = t.substring(0, t.indexOf(" end")).replace("promotion_yes:", "").trim();
                    new Settings().setPromoYes(getApplicationContext(), PromoYes);

                    t = response.substring(response.indexOf("promotion_no:"));
                    String PromoNo = t.substring(0, t.indexOf(" end")).replace("promotion_no:", "").trim();
                    new Settings().setPromoNo(getApplicationContext(), PromoNo);
                }
                //endregion
                t = response.substring(response.indexOf("manyads:"));
                Boolean manyAds = Boolean.valueOf(t.substring(0 , t.indexOf(" end")).replace("manyads:" , "").trim());
                new Settings().setHasManyAds(getApplicationContext(),manyAds);

                // The trim removes the space left after a comma, so " b" is stored as "b".
                new Settings().setCloudId(getApplicationContext() , ids[selectedposition].replace("," , "").trim());
                new Settings().setIsCloudOnly(getApplicationContext() , CloudOnly);
                new Settings().setisCloudEnabled(getApplicationContext(),enablecloud);
                new Settings().setRateOnDownload(getApplicationContext() , RateOnDownload);
                new Settings().setRateOnSearch(getApplicationContext() , RateOnSearch);
                new Settings().setIsShowRateDialog(getApplicationContext() , regularrate);

            } catch (IndexOutOfBoundsException e) {
                // A page without one of the keys or its end marker leaves the settings not yet
                // stored as they were.
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread whether or not the page was fetched or parsed,
            // so the buttons always appear one second after the task ends.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BtnContinue.setVisibility(View.VISIBLE);
                    BtnClose.setVisibility(View.VISIBLE);
                }
            }, 1000);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
