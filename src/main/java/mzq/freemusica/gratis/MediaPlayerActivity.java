/*
 * Plays one remote audio track on a player screen and lets the user save it to storage. onCreate
 * reads the url, cover and title extras and derives fileName and fileURL. It then starts
 * getTrueLocationTask, which reads the redirect target of fileURL and gives it to a MediaPlayer
 * prepared in the background; once the player is prepared, mRunnable keeps refreshing the seek bar
 * and time labels. The download button may first show a rating dialog, then checks storage
 * permission, and then runs either DownloadWithProgress, which streams into MZQDownloaded with a
 * progress dialog, or DownloadNoProgress, which queues the redirect target with the system
 * DownloadManager. The transport buttons all act on the shared mediaPlayer field, which
 * stopPlaying releases on back or destroy.
 */
package mzq.freemusica.gratis;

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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayerActivity extends AppCompatActivity {

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * External storage root; checkAndCreateDirectory and DownloadWithProgress append
     * "/MZQDownloaded" to it to form the save folder.
     */
    File rootDir = Environment.getExternalStorageDirectory();
    DownloadManager downloadManager;
    /**
     * Title plus ".mp3" with path separators replaced; used as the DownloadManager title and
     * destination name and as the file name in the progress download.
     */
    public String fileName = "";
    /**
     * Unresolved url from the intent; every background task reads this field and ignores the
     * arguments passed to execute.
     */
    public String fileURL = "";
    /**
     * False by default and never set in this class, so the click and permission paths run
     * DownloadNoProgress unless another caller changes it.
     */
    public Boolean toDownloadWithProgress = false;
    View contentView;
    private ProgressDialog mProgressDialog;
    /**
     * Id that DownloadManager returns for the most recently queued download.
     */
    private long refid;
    /**
     * Main-thread handler on which mRunnable reposts itself.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until onPrepared looks it up, so mRunnable must not run before preparation finishes.
     */
    private SeekBar seekBar;
    /**
     * Null until getTrueLocationTask finishes and again after stopPlaying; play and pause swallow
     * the resulting exception, and stop and the seek methods do nothing then.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The redirect lookup started in onCreate; onDestroy cancels it, so no player starts after.
     */
    private AsyncTask<String, Integer, String> locationTask;
    /**
     * Preference key whose value 1 records that the rating button was pressed; that value unlocks
     * downloads.
     */
    private static final String RATED = "rated_already";
    private static final String TITLE ="Before You Download";
    private static final String DESCRIPTION="Please give this app 5 STARS before you Download Music.";
    private static final String RATE_NOW="Give 5 Stars";
    private static final String TEXT_LATER="Later";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name) + " - Player");

        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

        Intent fromAdapter = getIntent();
        // Extras may be null, in which case URL, Cover and Title stay empty strings.
        Bundle extras = fromAdapter.getExtras();
        String URL = "";
        String Cover="";
        String Title="";
        //load interstitial
        Advertisement.LoadInterstitial( this);
        if (extras != null) {
            URL = extras.getString("url");
            Cover=extras.getString("cover");
            Title=extras.getString("title");
        }

        // Example: the title "AC/DC Live" gives "AC_DC Live.mp3".
        fileName=toFileName(Title+".mp3");
        fileURL=URL;

        // onPostExecute runs on the main thread, which is busy until onCreate returns, so
        // contentView is always set before the player callbacks use it.
        locationTask = new getTrueLocationTask().execute(URL);

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);

        setContentView(R.layout.activity_play);
        contentView = findViewById(R.id.content_player);

        AdView mAdView = contentView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        TextView name=contentView.findViewById(R.id.now_playing_text);
        name.setText(Title);

        ImageView coverImage=contentView.findViewById(R.id.coverImage);

        Glide.with(this)
                .load(Cover)
                .into(coverImage);

        Button downloadButton=contentView.findViewById(R.id.buttonDownload);
        // Flow: if rating-on-download is enabled and the app is not yet rated, show the dialog and
        // stop; otherwise check permission and start a download.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Boolean ratingDownload =new Settings().getRateOnDownload(getApplicationContext());
                int rated=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(RATED,0);

                if(ratingDownload==true && rated !=1)
                {
                    showRate();
                }else{
                    // When permission is missing, haveStoragePermission has already asked for it
                    // and returns false; a grant resumes the download in
                    // onRequestPermissionsResult.
                    if (!haveStoragePermission()) {

                    } else {
                        checkAndCreateDirectory("/MZQDownloaded");
                        if (toDownloadWithProgress) {
                            new DownloadWithProgress().execute(fileURL);
                        } else {
                            new DownloadNoProgress().execute();
                        }
                    }
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Built once here and shown by DownloadWithProgress; HIDE only dismisses the dialog, and
        // the download keeps running.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading mp3...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "HIDE",new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
    }

    /**
     * Replaces both slash kinds so a title cannot add path levels; every other character is kept.
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Joins dirName to rootDir as a string, so dirName must begin with "/"; the mkdirs result is
     * not checked.
     */
    public void checkAndCreateDirectory(String dirName) {
        File new_dir = new File(rootDir + dirName);
        if (!new_dir.exists()) {
            new_dir.mkdirs();
        }
    }

    /**
     * Shows the dialog only while RATED is not 1; "Later" does nothing, so the dialog appears
     * again on the next download click, and any exception is swallowed.
     */
    public void showRate()
    {
        try
        {
            int rated=PreferenceManager.getDefaultSharedPreferences(this).getInt(RATED,0);
            if(rated !=1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this,  R.style.MyAlertDialogStyle));
                alert.setTitle(TITLE);
                alert.setMessage(DESCRIPTION );
                alert.setPositiveButton(RATE_NOW,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // The market scheme opens the store app; when no activity
                                    // handles it, the catch opens the web store page instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_id))));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.package_id))));
                                }
                                // RATED is written only after the store is opened; commit writes
                                // synchronously, so later clicks skip the dialog.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putInt(RATED, 1);
                                editor.commit();
                            }
                        });
                alert.setNegativeButton(TEXT_LATER, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.setCancelable(false);
                alert.show();
            }
        }catch (Exception ex){}
    }

    /**
     * On API 23 and above, a missing WRITE_EXTERNAL_STORAGE grant is requested with request code 1
     * and false is returned; below 23 the permission is granted at install, so true is returned.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                return true;
            } else {

                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    /**
     * Does not check requestCode, since this class makes only one kind of request; it reads only
     * the first result and then repeats the click path's download step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkAndCreateDirectory("/MZQDownloaded");
            if (toDownloadWithProgress) {
                new DownloadWithProgress().execute(fileURL);
            } else {
                new DownloadNoProgress().execute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem Item) {
        int id = Item.getItemId();
        // The toolbar's up arrow closes the player.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(Item);
    }

    /**
     * Starts or resumes playback; an exception, such as when mediaPlayer is still null before
     * preparation, is ignored.
     */
    public void play(View v) {
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Exception ex) {
        }
    }

    public void pause(View v) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rewinds and pauses instead of calling MediaPlayer.stop, so the player stays prepared and
     * play restarts from the beginning.
     */
    public void stop(View v) {
        if (mediaPlayer == null) return;
        mediaPlayer.seekTo(0);
        mediaPlayer.pause();
    }

    /**
     * Releases the player and nulls the field, so mRunnable stops updating the views and a second
     * call does nothing.
     */
    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Jumps 5000 ms, clamped to the end; for example, at 58000 ms of a 60000 ms track it seeks to
     * 60000.
     */
    public void seekForward(View v) {
        if (mediaPlayer == null) return;
        int currentPos = mediaPlayer.getCurrentPosition();
        // check if seekForward time is lesser than song duration
        if (currentPos + 5000 <= mediaPlayer.getDuration()) {
            // forward song
            mediaPlayer.seekTo(currentPos + 5000);
        } else {
            // forward to end position
            mediaPlayer.seekTo(mediaPlayer.getDuration());
        }
    }

    /**
     * Jumps back 5000 ms, clamped to zero; for example, 3000 ms goes to 0.
     */
    public void seekBackward(View v) {
        if (mediaPlayer == null) return;
        int currentPos = mediaPlayer.getCurrentPosition();
        // check if seekBackward time is greater than 0 sec
        if (currentPos - 5000 >= 0) {
            // backward song
            mediaPlayer.seekTo(currentPos - 5000);
        } else {
            // backward to starting position
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Shows the interstitial when the back-press ad rule says so, and counts the press.
     * Releases the player after the default back handling, then finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (Advertisement.showPlayerBackPressAds(this)) {
            Advertisement.ShowAdsInterstitial(this);
        }
        new Settings().incrementPlayerBackPressAds_Counter(this);
        super.onBackPressed();
        stopPlaying();
        finish();
    }

    @Override
    public void onDestroy() {
        // Releases the player before the activity is torn down, so playback does not continue, and
        // stops the lookup and the refresh ticks, which would otherwise start or hold on to it.
        locationTask.cancel(false);
        mHandler.removeCallbacks(mRunnable);
        stopPlaying();
        super.onDestroy();
    }

    /**
     * Formats as HH:MM:SS without wrapping the hours; for example, 3725000 ms gives 1 h, 2 min, 5
     * s, written "01:02:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        long hrs = (millis / (1000 * 60 * 60));
        long min = (millis / (1000 * 60)) % 60;
        long sec = (millis / 1000) % 60;

        buf
                .append(String.format("%02d", hrs))
                .append(":")
                .append(String.format("%02d", min))
                .append(":")
                .append(String.format("%02d", sec));

        return buf.toString();
    }

    /**
     * Started once from onPrepared and reposted every 10 ms on mHandler until onDestroy removes it;
     * when mediaPlayer is null a tick only reposts.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (mediaPlayer != null) {
                int mDuration = mediaPlayer.getDuration();
                // The maximum is the duration in milliseconds, so a progress value maps directly
                // to a seekTo position.
                seekBar.setMax(mDuration);

                TextView totalTime = contentView
                        .findViewById(R.id.totalTime);
                totalTime.setText(getTimeString(mDuration));

                int mCurrentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(mCurrentPosition);

                TextView currentTime = contentView
                        .findViewById(R.id.currentTime);
                currentTime.setText(getTimeString(mCurrentPosition));

                // The listener is replaced on every tick; the fromUser check keeps the setProgress
                // calls above from causing seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar,
                                                  int progress, boolean fromUser) {
                        if (mediaPlayer != null && fromUser) {
                            mediaPlayer.seekTo(progress);
                        }
                    }
                });
            }
            mHandler.postDelayed(this, 10);
        }
    };

    /**
     * Opens fileURL with redirects disabled and returns its Location header: null if the header is
     * absent, an empty string if an exception occurs.
     */
    class getTrueLocationTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = "";
            URL NewURL;
            try {
                NewURL = new URL(fileURL);
                HttpURLConnection con = (HttpURLConnection) NewURL.openConnection();
                // With redirects followed, the connection would land on the target and the
                // Location header would not be readable.
                con.setInstanceFollowRedirects(false);
                url = con.getHeaderField("Location");
                con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return url;
        }

        @Override
        protected void onPostExecute(String str) {
            // A new player is created for each result and given the resolved location as its data
            // source.
            mediaPlayer = new MediaPlayer();

            try {
                // A link that answers without a redirect is the track itself.
                mediaPlayer.setDataSource(str == null ? fileURL : str);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Prepares without blocking the main thread; the listeners set just after still
                // catch the callbacks, because these are delivered on this same thread after this
                // method returns.
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // The seekBar is assigned before mRunnable.run, since the first tick uses
                        // it at once.
                        player.start();
                        seekBar = contentView.findViewById(R.id.seekBar);
                        mRunnable.run();
                        TextView message = contentView
                                .findViewById(R.id.message);
                        message.setText("Now Playing...");
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        TextView message = contentView
                                .findViewById(R.id.message);
                        message.setText("Song Unavailable");
                        // Returning false means the error is not marked as handled, so MediaPlayer
                        // goes on to its completion callback, and none is set here.
                        return false;
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the same redirect as getTrueLocationTask and hands the target to the system
     * DownloadManager.
     */
    class DownloadNoProgress extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            String url = "";
            URL NewURL;
            try {
                NewURL = new URL(fileURL);
                HttpURLConnection con = (HttpURLConnection) NewURL.openConnection();
                con.setInstanceFollowRedirects(false);
                url = con.getHeaderField("Location");
                con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            // Without a redirect, or when the lookup failed, the manager is given the link itself.
            Uri downloadUri = Uri.parse(TextUtils.isEmpty(url) ? fileURL : url);
            DownloadManager.Request Request = new DownloadManager.Request(downloadUri);
            Request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Allows Wi-Fi or mobile data, but not roaming.
            Request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            Request.setAllowedOverRoaming(false);
            Request.setTitle(fileName);
            Request.setVisibleInDownloadsUi(true);
            // Saves into the public Downloads folder under fileName, not into MZQDownloaded.
            Request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            refid = downloadManager.enqueue(Request);
            Toast.makeText(MediaPlayerActivity.this, "Downloading", Toast.LENGTH_SHORT).show();
            // Registered anew for each download and unregistered at the first completion broadcast,
            // which need not be refid's.
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    unregisterReceiver(this);
                    Toast.makeText(MediaPlayerActivity.this, "Download Finished", Toast.LENGTH_SHORT).show();
                }
            };
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Streams fileURL into rootDir/MZQDownloaded/fileName, following redirects by default, and
     * reports percent progress to mProgressDialog.
     */
    class DownloadWithProgress extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(fileURL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                // getContentLength returns -1 when the server sends no length; no progress is shown
                // then.
                int lenghtOfFile = c.getContentLength();

                FileOutputStream output = new FileOutputStream(new File(rootDir + "/MZQDownloaded/", fileName));
                InputStream input = c.getInputStream();
                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) > 0) {

                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    output.write(data, 0, count);
                }

                output.close();
                return fileName;

            } catch (Exception e) {
            }
            // Any exception ends the loop and returns null, and onPostExecute reports the failure.
            return null;
        }

        /**
         * Parses the percent string back to an int from 0 to 100 for the horizontal bar.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            Toast.makeText(MediaPlayerActivity.this, result == null ? "Download Failed" : "Download Finished.. Check 'MZQDownloaded' Folder", Toast.LENGTH_SHORT).show();
        }

    }
}
