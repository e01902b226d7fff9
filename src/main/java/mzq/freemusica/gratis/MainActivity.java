/*
 * Search screen that runs a music search, lists the results and lets the user play or download
 * one, with ads, Flurry analytics, the PollFish survey SDK and rating prompts around it. onCreate
 * loads settings and wires the search button, which either demands a rating or runs MusicScraper
 * into the list, rebinds item clicks to actionChooser and advances the search-ad counter.
 * actionChooser stores the chosen title and URL in the fileName and fileURL fields, which both
 * download tasks read: one streams the file into the MZQDownloaded folder with a progress dialog,
 * the other hands the redirect target to the system DownloadManager. When storage permission has
 * to be requested first, onRequestPermissionsResult resumes the same download.
 */
package mzq.freemusica.gratis;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity  extends AppCompatActivity implements PollfishSurveyCompletedListener, PollfishOpenedListener, PollfishClosedListener, PollfishSurveyReceivedListener, PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener  {

    /**
     * Same preference key as AppRating, so rating through either class stops the prompts in both.
     */
    private static final String RATED = "rated_already";
    ListView listview;
    private ProgressDialog mProgressDialog;
    /**
     * These defaults are replaced in onCreate from Settings.
     */
    Boolean enableCloud = true;
    Boolean cloudOnly = true;
    /**
     * fileName and fileURL are set by actionChooser and read by both download tasks and the
     * permission callback; a new choice overwrites them, so they describe only the latest pending
     * download.
     */
    public String fileName = "";
    public String fileURL = "";
    /**
     * Selects which task actionChooser and onRequestPermissionsResult start; false selects the
     * DownloadManager path.
     */
    public Boolean toDownloadWithProgress = false;
    /**
     * Base for the MZQDownloaded folder used by checkAndCreateDirectory and DownloadWithProgress.
     */
    File rootDir = Environment.getExternalStorageDirectory();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Creates mProgressDialog and downloadManager, which the download tasks need, and may show
        // a promotion or rating dialog before the layout below is wired.
        InitAnything();
        enableCloud = new Settings().getIsCloudEnabled(getApplicationContext());
        cloudOnly = new Settings().getisCloudOnly(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        View m = findViewById(R.id.contentresult);
        AdView mAdView = m.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);



        listview= m.findViewById(R.id.listview_result);
        final EditText searchText = m.findViewById(R.id.editTextSearch);
        final MusicScraper scraper = new MusicScraper();
        setTitle(getString(R.string.app_name) + " - Search");
        listview.setAdapter(null);

        // Bound before any search runs while the list still has no adapter; each search replaces
        // this listener with one that goes through actionChooser.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent Intentplayer = new Intent(getApplicationContext(), MediaPlayerActivity.class);
                Intentplayer.putExtra("url", scraper.getAdapter().getUrl(position));
                Intentplayer.putExtra("title", scraper.getAdapter().getTitle(position));
                Intentplayer.putExtra("cover", "http://media.example/covers/cover_default.jpg");
                startActivity(Intentplayer);
            }
        });

        Button scrape_Button = m.findViewById(R.id.buttonSearch);
        scrape_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap either shows the rating prompt or searches, not both; while
                // getRateOnSearch is true and the flag is not 1, no search runs.
                Boolean shouldRate = new Settings().getRateOnSearch(getApplicationContext());
                int rated_already = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(RATED, 0);
                if(shouldRate && rated_already != 1){
                    showRate();
                }
                else{
                    String query = String.valueOf(searchText.getText());
                    Boolean isCompleteQuery = false;
                    // enableCrawl copies enableCloud, and fromCloud is the inverse of cloudOnly,
                    // so cloudOnly true gives fromCloud false.
                    Boolean enableCrawl = enableCloud == true? true:false;
                    Boolean fromCloud = cloudOnly == true? false:true;
                    // A new scraper for each search, so the listener below reads this search's
                    // adapter rather than the onCreate one.
                    MusicScraper scraper = new MusicScraper();
                    listview.setAdapter(null);
                    scraper.run(MainActivity.this, listview,query,enableCrawl,fromCloud,isCompleteQuery);
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String url = scraper.getAdapter().getUrl(position);
                            String title = scraper.getAdapter().getTitle(position);
                            String coverurl ="http://media.example/covers/cover_default.jpg";
                            actionChooser(url,title,coverurl);
                        }
                    });
                    // The counter is read here before the increment below; if it starts at 0 and
                    // Counter is 3, the fourth search is the first where the check sees 3 and an
                    // ad can show.
                    if(Advertisement.showSearchAds(MainActivity.this)){
                        Advertisement.ShowAdsInterstitial(MainActivity.this);
                    }

                    new Settings().incrementSearchAds_Counter(MainActivity.this);
                }

            }
        });
    }

    /**
     * Sets up the survey and analytics SDKs, the first interstitial load, a promotion or the
     * rating dialog, the download progress dialog and the download manager.
     */
    public void InitAnything(){


        InitializePollfish();

        FlurryAgent.Builder flurryAgent = new FlurryAgent.Builder();
        flurryAgent.withLogEnabled(true).build(this, getString(R.string.flurryid));

        // Before any load has happened, mInterstitialAd is null unless an earlier activity loaded
        // it; this call then shows nothing and starts the first load.
        Advertisement.ShowAdsInterstitial(this);
        Boolean hasPromotion = new Settings().getHasPromotion(this);
        Boolean isRateDialog = new Settings().getIsShowRateDialog(this);

        // A promotion takes precedence; the rating dialog is considered only when there is no
        // promotion.
        if(hasPromotion == true){
            Promotions.showPromotion(this);

        }else if(isRateDialog) {
            AppRating.RateMe(this);
        }

        // Horizontal 0–100 bar fed by DownloadWithProgress; "HIDE" only dismisses the dialog,
        // while the task keeps running and onPostExecute dismisses it again when done.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading mp3... Downloaded File Goes To 'MZQDownloaded' Folder");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "HIDE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public void onResume(){
        // Starts a new load on every resume, replacing any ad already loaded in the shared field.
        Advertisement.LoadInterstitial(this);
        super.onResume();
    }

    public void InitializePollfish(){

        PollFish.initWith(this, new PollFish.ParamsBuilder(getString(R.string.pollfish))
                .indicatorPadding(50)
                .indicatorPosition(Position.BOTTOM_RIGHT)
                .customMode(true)
                .releaseMode(true)
                .build());
    }

    /**
     * Builds the player intent and records the download target before the dialog opens, so the
     * permission callback can resume later; a title "Song" gives fileName "Song.mp3".
     */
    public void actionChooser(String url, String title, String coverurl) {

        final Intent Intentplayer = new Intent(getApplicationContext(), MediaPlayerActivity.class);
        Intentplayer.putExtra("url", url);
        Intentplayer.putExtra("title", title);
        Intentplayer.putExtra("cover", coverurl);

        fileName = title + ".mp3";
        fileURL = url;

        AlertDialog.Builder chooseBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        chooseBuilder.setTitle("Chose Action")
                .setItems(R.array.action_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 plays and index 1 downloads, following the order of
                        // R.array.action_array; any other index does nothing.
                        switch (which) {
                            case 0:
                                startActivity(Intentplayer);
                                break;
                            case 1:
                                // When permission has to be requested this returns false and
                                // nothing starts here; onRequestPermissionsResult starts the
                                // download once access is granted.
                                if (haveStoragePermission()) {
                                    checkAndCreateDirectory("/MZQDownloaded");
                                    if(toDownloadWithProgress)
                                        new DownloadWithProgress().execute(fileURL);
                                    else {
                                        new DownloadNoProgress().execute();
                                        // The interstitial is shown only on the DownloadManager
                                        // path.
                                        Advertisement.ShowAdsInterstitial(MainActivity.this);
                                    }
                                }
                                break;
                        }
                    }
                });
        chooseBuilder.show();

    }
    /**
     * Below API 23 the write permission is granted at install, so the result is true; from 23 on
     * it requests the permission with code 1 and returns false until it is granted.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");

                return true;
            } else {
                Log.e("Permission error", "You have asked for permission");

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return false;
            }
        } else {
            Log.e("Permission error", "You already have the permission");

            return true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked, so granting the first permission in the result resumes
        // the download and a denial does nothing; unlike the menu path, no interstitial is shown
        // here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkAndCreateDirectory("/MZQDownloaded");
            if(toDownloadWithProgress)
                new DownloadWithProgress().execute(fileURL);
            else
                new DownloadNoProgress().execute();

        }
    }
    /**
     * Resolves both paths canonically and requires the file path to start with the folder path
     * plus a separator, so "a.mp3" under MZQDownloaded passes while "../a.mp3" fails; an
     * IOException counts as outside.
     */
    private boolean isInsideDir(File dir, String name) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void checkAndCreateDirectory(String dirName){
        // The result of mkdirs is not checked; if the folder cannot be made, opening the output
        // file fails and the task reports the download as failed.
        File new_dir = new File( rootDir + dirName);
        if( !new_dir.exists() ){
            new_dir.mkdirs();
        }
    }

    @Override
    public void onBackPressed(){
        // The dialog appears only when getIsShowRateDialog is true and the flag is not 1; "Later"
        // completes the normal back action, while "Give 5 Stars" leaves this activity open.
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int rated_already = sp.getInt(RATED, 0);

            Boolean shouldRate = new Settings().getIsShowRateDialog(this);
            if(shouldRate) {

                if (rated_already != 1) {
                    final AlertDialog d = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                            .setTitle("Before You Search")
                            .setMessage("Please give this app 5 STARS before you Search Music.")
                            .setPositiveButton("Give 5 Stars", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_id))));
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.package_id))));
                                    }
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                    SharedPreferences.Editor e = sp.edit();
                                    e.putInt(RATED, 1);
                                    e.commit();
                                }
                            })
                            .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // MainActivity.super reaches the base back handling from the
                                    // listener; calling this class's onBackPressed would show the
                                    // dialog again.
                                    MainActivity.super.onBackPressed();
                                }
                            })
                            .create();
                    d.setCancelable(false);
                    d.show();
                } else {
                   super.onBackPressed();
                }
            }else{
                super.onBackPressed();
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onPollfishOpened() {
        // Informational only: both buttons just close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Complete This Short Survey and Download More Music.")
                .setPositiveButton("Proceed to Survey", null)
                .setNegativeButton("Close", null).setIcon(R.mipmap.ic_launcher)
                .setTitle("Take Survey, Download Music").setCancelable(true).show();
    }

    /**
     * This and the remaining survey callbacks take no action.
     */
    @Override
    public void onPollfishClosed() {

    }

    @Override
    public void onPollfishSurveyCompleted(boolean playfulSurvey, int rewardValue) {

    }

    @Override
    public void onPollfishSurveyNotAvailable() {

    }

    @Override
    public void onUserNotEligible() {

    }

    @Override
    public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice) {

    }


    /**
     * Same prompt as in onBackPressed, but "Later" only closes it; it is shown from the search
     * button, so that tap runs no search.
     */
    public void showRate(){

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int rated_already = sp.getInt(RATED, 0);

            if (rated_already != 1) {
                final AlertDialog d = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                        .setTitle("Before You Search")
                        .setMessage("Please give this app 5 STARS before you Search Music.")
                        .setPositiveButton("Give 5 Stars", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_id))));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.package_id))));
                                }
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor e = sp.edit();
                                e.putInt(RATED, 1);
                                e.commit();
                            }
                        })
                        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                d.setCancelable(false);
                d.show();
            }
        }catch (Exception e){

        }
    }

    private void ShowSearchDialog(Context context){

        EditText taskEditText = new EditText(context);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Search Music")
                .setMessage("Enter Name/Artist:")
                .setView(taskEditText)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String query = String.valueOf(taskEditText.getText());

                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();

    }

    /**
     * Streams fileURL into rootDir/MZQDownloaded/fileName on a worker thread and reports percent
     * on the UI thread; the URL comes from the field, not the execute argument, and the result is
     * fileName on success or null otherwise.
     */
    class DownloadWithProgress extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(fileURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // This is -1 when the server sends no length, and no progress is shown then.
                int lenghtOfFile = connection.getContentLength();

                String PATH = rootDir+"/MZQDownloaded/";
                File downloadDir = new File(PATH);
                // The name comes from a search-result title, so it is checked to stay inside the
                // folder before any file is created.
                if (!isInsideDir(downloadDir, fileName)) {
                    connection.disconnect();
                    return null;
                }
                FileOutputStream fileOutput = new FileOutputStream(new File(downloadDir, fileName));

                InputStream inputStream = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                long total = 0;
                // read returns -1 at end of stream; with a length of 2,000,000 and 500,000 bytes
                // read, the published progress is 25, and total is a long so total * 100 cannot
                // overflow an int.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    total += bufferLength;
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
                return fileName;

            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Progress travels as a String, so it is parsed back to an int for the bar.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String fileUrl) {
            // fileUrl is null when the download failed or was refused.
            mProgressDialog.dismiss();
            Toast.makeText(MainActivity.this, fileUrl == null ? "Download Failed" : "Download Finished.. Check 'MZQDownloaded' Folder", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fetched in InitAnything; refid keeps the id of the most recently enqueued download.
     */
    DownloadManager downloadManager;
    private long refid;

    /**
     * Resolves one redirect on a worker thread, then on the UI thread enqueues the download with
     * the system manager, saving it as fileName in the public Downloads folder.
     */
    class DownloadNoProgress extends AsyncTask<String, Integer, String> {

        String LoadedURL = "";
        @Override
        protected String doInBackground(String... sUrl) {
            try {

                // Read the redirect target without following it
                HttpURLConnection con = (HttpURLConnection) new URL(fileURL).openConnection();
                // With redirects off, a 3xx response returns its target in Location, which
                // getHeaderField reads after connecting implicitly; any other response gives null.
                con.setInstanceFollowRedirects(false);
                LoadedURL = con.getHeaderField("Location");
                con.disconnect();

            }catch (Exception e){
                e.printStackTrace();

            }
            return LoadedURL;
        }

        @Override
        protected void onPostExecute(String loadedurl) {
            // Checks fileName against the public Downloads folder, where
            // setDestinationInExternalPublicDir saves it; a name that fails stops the download
            // with no message.
            if (!isInsideDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)) {
                return;
            }
            // Without a redirect, or when the lookup failed, the manager is given the URL itself.
            Uri Download_Uri = Uri.parse(TextUtils.isEmpty(loadedurl) ? fileURL : loadedurl);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Allows Wi-Fi or mobile data, and the next line excludes roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(fileName);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            refid = downloadManager.enqueue(request);
            Toast.makeText(MainActivity.this, "Downloading", Toast.LENGTH_SHORT).show();

            // A new receiver is registered on each download and unregistered at the first
            // completed download, which need not be refid.
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {
                    unregisterReceiver(this);
                    Toast.makeText(MainActivity.this, "Download Finished", Toast.LENGTH_SHORT).show();
                }
            };

            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
}
