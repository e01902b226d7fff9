/*
 * Runs a music search on a background thread and fills a ListView with the results. run stores the
 * context, list view, query and source flags, reads the cloud id from Settings, and starts
 * loadMusic. onPreExecute gives arrayItems a new list and shows a dialog; doInBackground appends
 * tracks parsed from the cloud JSON API, results scraped from archive search HTML, or both;
 * onPostExecute wraps arrayItems in a new ResultListviewAdapter, sets it on the list and dismisses
 * the dialog. getAdapter returns the latest adapter, and Clearlist drops that reference.
 */
package mzq.freemusica.gratis;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.ListView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicScraper {

    String query;
    Context context;
    ListView listview;
    /**
     * A new list for each run, made in onPreExecute, appended to only in doInBackground and read in
     * onPostExecute, so the list that an earlier run's adapter shows is never changed.
     */
    ArrayList<ResultDataItem> arrayItems=new ArrayList<ResultDataItem>();
    ProgressDialog dialog;
    ResultListviewAdapter adapter;
    /**
     * Sent as client_id on the search request and appended to every stream url.
     */
    String cloudId="";

    /**
     * The three flags are compared with ==true or !=true, which unboxes them, so callers must pass
     * non-null values.
     */
    Boolean runCloud;
    Boolean runFMA;
    Boolean isQueryComplete;

    public ResultListviewAdapter getAdapter(){
        return adapter;
    }

    /**
     * Drops only this reference; the ListView keeps the adapter it was given.
     */
    public void Clearlist(){
        adapter=null;
    }

    /**
     * isCompleteQuery true means query is already a full archive URL; false means it is plain
     * search text.
     */
    public void run(Context context,ListView listview,String query,Boolean runCloud, Boolean runFMA,Boolean isCompleteQuery){

        this.listview=listview;
        this.context=context;
        this.query=query;

        this.runCloud=runCloud;
        this.runFMA=runFMA;

        this.isQueryComplete=isCompleteQuery;

        dialog=new ProgressDialog(context);
        dialog.setMessage("Loading..");
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);

        Settings settings=new Settings();
        cloudId=settings.getCloudID(context);

        new loadMusic().execute();
    }

    public class loadMusic extends AsyncTask<Void, Void,Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // Cloud results are appended before archive results, which fixes their order in the
            // list.
            if(runCloud==true)
            {
                ScrapeCloud(query);
            }
            if(runFMA==true)
            {
                //music lover hv partial search,so send it in correct search form.
                if(isQueryComplete!=true)
                {
                    //send it in normal freemusicarchive search format
                    String searchURL="http://freemusicarchive.org/search/?quicksearch="+Uri.encode(query);
                    ScrapeFMA(searchURL);
                }else{
                    //the custom fmarchive had been set, just run it
                    ScrapeFMA(query);
                }
            }

            return null;
        }

        /**
         * Uses 10-second connect and read timeouts; a network error leaves jsonTxt empty, which
         * sends the code into the second request below.
         */
        void ScrapeCloud(String query){
            String jsonTxt="";
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);

                Request request = new Request.Builder()
                        .url("http://api.soundcloud.com/tracks.json?client_id="+cloudId+"&q=" + Uri.encode(query) + "&limit=200")
                        .build();
                Response response = client.newCall(request).execute();
                jsonTxt = response.body().string();

            }catch(Throwable t){
                //error
            }

            // A body longer than 10 characters is treated as a result array; anything shorter
            // triggers one retry of the same request.
            if(jsonTxt.length()>10) {
                try {
                    JSONArray list = new JSONArray(jsonTxt);

                    for (int i = 0; i < list.length(); i++) {

                        JSONObject obj = list.getJSONObject(i);
                        if (!obj.has("stream_url")) continue;

                        String title = obj.getString("title");
                        String mp3 = obj.getString("stream_url");
                        String cover = obj.getString("artwork_url");
                        String url = mp3 + "?client_id=" + cloudId;
                        // Each item takes title, artwork url as cover, and stream url plus
                        // client_id; a track without a stream url is passed over.
                        arrayItems.add(new ResultDataItem(title, cover, url));
                    }
                } catch (JSONException e) {
                }
            }else{
                String jsonTest="";
                try {
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                    client.setReadTimeout(10000, TimeUnit.MILLISECONDS);

                    Request request = new Request.Builder()
                            .url("http://api.soundcloud.com/tracks.json?client_id="+cloudId+"&q=" + Uri.encode(query) + "&limit=200")
                            .build();
                    Response response = client.newCall(request).execute();
                    jsonTest = response.body().string();

                }catch(Throwable t){
                    //error
                }
                try {
                    // An empty body makes the JSONArray constructor throw, and the catch leaves
                    // the list without cloud items.
                    JSONArray list2=new JSONArray(jsonTest);
                    for (int i = 0; i < list2.length(); i++) {

                        JSONObject obj = list2.getJSONObject(i);
                        if (!obj.has("stream_url")) continue;

                        String title = obj.getString("title");
                        String mp3 = obj.getString("stream_url");
                        String cover = obj.getString("artwork_url");
                        String url = mp3 + "?client_id=" + cloudId;
                        arrayItems.add(new ResultDataItem(title, cover, url));
                    }
                }catch (JSONException e){
                }
            }
        }

        /**
         * Fetches the page with 10-second timeouts and splits it on the "playtxt" marker, treating
         * each piece after the first as one track row.
         */
        void ScrapeFMA(String link){
            String htmlText="";
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);

                Request request = new Request.Builder()
                        .url(link)
                        .build();
                Response response = client.newCall(request).execute();
                htmlText = response.body().string();
            }catch(Throwable t){
                //error
            }

            if(htmlText!="Failed") {
                //start scrapy data
                String[] tBody = htmlText.split("playtxt");

                // Index 0 is the text before the first marker, so rows start at 1; a missing tag
                // makes substring throw on index -1, which passes over that row alone.
                for (int i = 1; i < tBody.length; i++) {
                    try {
                        String raw = tBody[i];

                        // no cover image is scraped
                        String cover = "";

                        //Scrape Artist
                        String artist1 = raw.substring(raw.indexOf("<a href=\""));
                        // Example: from <a href="x">Some, Band</a></span> the steps keep ">Some,
                        // Band, and the replaces strip the comma, quotes and ">" to give "Some
                        // Band".
                        String artist2 = artist1.substring(0, artist1.indexOf("</span>"));
                        String artist3 = artist2.substring(artist2.indexOf("\">"));
                        String artist4 = artist3.substring(0, artist3.indexOf("</a>"));
                        artist4 = artist4.replace(",", "").replace("\",\"", "").replace(",", "").replace("\"", "").replace(">", "");

                        String sname = artist4.trim();

                        //Scrape Title
                        String title1 = raw.substring(raw.indexOf("</span>"));
                        // The title is the link text inside the ptxt-track span that follows the
                        // first </span>.
                        String title2 = title1.substring(title1.indexOf("<span class=\"ptxt-track\">"));
                        String title3 = title2.substring(0, title2.indexOf("</span>"));
                        String title4 = title3.substring(title3.indexOf("<a href="));
                        String title5 = title4.substring(title4.indexOf("\">"));
                        String title6 = title5.substring(0, title5.indexOf("</a>"));
                        title6 = title6.replace("\">", "");

                        String tmName = title6.trim();

                        //Scrape Music
                        String mp31 = raw.substring(raw.indexOf("playicn"));
                        // The url is the href of the first link after "playicn", cut before
                        // "class" with its quotes removed; for example, <a href="u.mp3" class=
                        // gives u.mp3.
                        String mp32 = mp31.substring(mp31.indexOf("<a href=\""));
                        String mp33 = mp32.substring(0, mp32.indexOf("class"));
                        mp33 = mp33.replace("<a href=\"", "").replace("\"", "");
                        mp33 = mp33.trim();

                        // The display name is "Artist - Title"; archive rows get an empty cover.
                        String fullName = sname + " - " + tmName;
                        arrayItems.add(new ResultDataItem(fullName, cover, mp33));
                    }catch (Throwable t){
                        //error
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Each run builds a new adapter over its own arrayItems list.
            adapter=new ResultListviewAdapter(context,arrayItems);
            listview.setAdapter(adapter);

            dialog.dismiss();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // A new list on the main thread before the background step runs, so results from
            // earlier runs never mix in and the list shown for them stays as it is.
            arrayItems = new ArrayList<ResultDataItem>();
            dialog.show();
            super.onPreExecute();
        }

    }
}
