/*
 * Plays a cloud stream in MediaPlayerActivity under Robolectric's ShadowMediaPlayer. The activity
 * resolves STREAM to AUDIO through the served hosts, and the shadow player, given AUDIO's media
 * info, reports a 142000 ms track. setUp registers that info and captures each MediaPlayer as it
 * is created, so tests can read its position and state. start builds the activity from an intent
 * with url, title and cover extras, then idles the looper so the lookup and prepare callbacks have
 * run. The tests cover times, seek limits, playback errors, permission-gated downloads, a rating
 * gate before downloads, and interstitials and player release on back.
 */
package mzq.freemusica.gratis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    /** Track 1003 of stubs/server/catalogue.txt: 142 s long. */
    private static final String STREAM = "http://api.soundcloud.com/tracks/1003/stream?client_id=stubclient-a";
    /**
     * Media info is registered only under this url, so the player sees a 142 s track only once
     * STREAM has been resolved to it.
     */
    private static final String AUDIO = "http://media.example/audio/1003.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A duration of 142000 ms and a preparation delay of 0, so prepare completes on the next
     * looper turn.
     */
    private final MediaInfo track = new MediaInfo(142000, 0);
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        StandIns.serve();
        // What a device's decoder would know of the resolved audio file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), track);
        // Holds the most recently created player; it stays null in any test where the activity
        // never creates one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    private MediaPlayerActivity start(String title) {
        return start(STREAM, title);
    }

    private MediaPlayerActivity start(String url, String title) {
        // setup() alone leaves the posted lookup and prepare callbacks pending, so the idle below
        // is needed.
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent(url, title)).setup().get();
        StandIns.idle();
        return activity;
    }

    /**
     * The activity reads the url, title and cover extras; all three are set here.
     */
    private Intent intent(String url, String title) {
        return new Intent(app, MediaPlayerActivity.class).putExtra("url", url)
                .putExtra("title", title).putExtra("cover", "http://media.example/covers/1003.jpg");
    }

    private static String text(MediaPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A seek completes through the main looper, as on a device. */
    private void assertPosition(int millis) {
        StandIns.idle();
        assertEquals(millis, player.getCurrentPosition());
    }

    @Test
    public void theResolvedTrackPlaysWithItsTimes() {
        MediaPlayerActivity activity = start("Rain on Glass");

        assertEquals("Rain on Glass", text(activity, R.id.now_playing_text));
        assertEquals("Now Playing...", text(activity, R.id.message));
        assertTrue(player.isPlaying());
        // 142000 ms is 142 s, or 2 min 22 s, shown as hours, minutes and seconds: "00:02:22".
        assertEquals("00:02:22", text(activity, R.id.totalTime));
        assertEquals("00:00:00", text(activity, R.id.currentTime));
        // The seek bar's maximum is the duration in milliseconds, so its progress maps directly
        // onto the player position.
        assertEquals(142000, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        ViewGroup content = activity.findViewById(R.id.content_player);
        // The last child of content_player is taken as the transport row; its children 0 and 4 are
        // checked as being on screen.
        ViewGroup transport = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        StandIns.assertShown(activity.findViewById(R.id.now_playing_text), activity.findViewById(R.id.coverImage),
                activity.findViewById(R.id.buttonDownload), activity.findViewById(R.id.seekBar),
                activity.findViewById(R.id.currentTime), activity.findViewById(R.id.totalTime),
                activity.findViewById(R.id.message), transport.getChildAt(0), transport.getChildAt(4));
    }

    @Test
    public void aTrackThatAnswersWithoutARedirectPlaysAndIsQueuedFromItsOwnUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AUDIO needs no redirect, yet it still plays, and the download queues it as it stands.
        MediaPlayerActivity activity = start(AUDIO, "Rain on Glass");
        assertEquals("Now Playing...", text(activity, R.id.message));

        activity.findViewById(R.id.buttonDownload).performClick();
        StandIns.idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(AUDIO, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void beforeTheTrackLoadsTheButtonsDoNothingAndLeavingStartsNoPlayer() {
        List<Runnable> lookups = new ArrayList<>();
        // Queues the AsyncTask work instead of running it, which keeps the activity in its state
        // before the track loads.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<MediaPlayerActivity> screen = Robolectric.buildActivity(MediaPlayerActivity.class,
                intent(STREAM, "Rain on Glass")).setup();
        // The null views stand for button clicks made before the track has loaded; none of these
        // calls may throw.
        screen.get().stop(null);
        screen.get().seekForward(null);
        screen.get().seekBackward(null);

        // The screen is torn down first and the held lookups run afterwards; a lookup that
        // finishes after destroy must not create a player.
        screen.pause().stop().destroy();
        lookups.forEach(Runnable::run);
        StandIns.idle();
        assertNull(player);
    }

    @Test
    public void aTrackThePlayerCannotPlayIsReportedUnavailable() {
        // An unknown error is scheduled 1000 ms into playback; idling one second reaches it, and
        // the message changes to "Song Unavailable".
        track.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        MediaPlayerActivity activity = start("Rain on Glass");

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Song Unavailable", text(activity, R.id.message));
    }

    @Test
    public void seeksStayWithinTheTrackAndStopRewindsAndPauses() {
        MediaPlayerActivity activity = start("Rain on Glass");
        SeekBar seekBar = activity.findViewById(R.id.seekBar);

        // Seeking back from 0 stays at 0 instead of going negative.
        activity.seekBackward(null);
        assertPosition(0);
        // A user drag on the seek bar to 140000 seeks the player to that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 140000, true);
        assertPosition(140000);
        activity.seekForward(null);
        // Seeking forward from 140000 is clamped to the 142000 ms end.
        assertPosition(142000);
        activity.seekBackward(null);
        // From 142000 a backward seek lands on 137000, a step of 5000 ms.
        assertPosition(137000);

        // Stop both rewinds to 0 and pauses; play resumes from there.
        activity.stop(null);
        assertPosition(0);
        assertFalse(player.isPlaying());
        activity.play(null);
        assertTrue(player.isPlaying());
        activity.pause(null);
        assertFalse(player.isPlaying());
    }

    @Test
    public void downloadAsksForStorageThenQueuesTheResolvedTrackUnderACleanName() {
        // The slash in the title cannot appear in a file name; the destination shows it turned
        // into an underscore, "AC_DC Live.mp3".
        MediaPlayerActivity activity = start("AC/DC Live");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        activity.findViewById(R.id.buttonDownload).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is queued until storage permission is granted.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        StandIns.idle();

        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(AUDIO, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/AC_DC Live.mp3"));
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
        // The activity listens for the download-complete broadcast and answers it with a "Download
        // Finished" toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        StandIns.idle();
        assertEquals("Download Finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOnDownloadAsksForTheRatingBeforeAnyDownload() {
        // With rateOnDownload set, the first download press shows the rating dialog instead of
        // downloading, even though permission is already granted.
        new Settings().setRateOnDownload(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaPlayerActivity activity = start("Rain on Glass");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        activity.findViewById(R.id.buttonDownload).performClick();
        StandIns.idle();
        assertEquals(0, shadowOf(downloads).getRequestCount());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        assertEquals("market://details?id=mzq.freemusica.gratis", shadowOf(activity).getNextStartedActivity().getDataString());
        // Accepting opens the store page and records rated_already as 1, after which the next
        // press queues the download.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("rated_already", 0));

        activity.findViewById(R.id.buttonDownload).performClick();
        StandIns.idle();
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void everyThirdBackPressShowsTheInterstitialAndBackReleasesThePlayer() {
        int[] shown = new int[3];
        // Each back press goes to a new activity with a fresh LoadedAd, so shown records whether
        // that particular press showed the ad.
        for (int press = 0; press < 3; press++) {
            MediaPlayerActivity activity = start("Rain on Glass");
            StandIns.LoadedAd ad = new StandIns.LoadedAd(activity);
            Advertisement.mInterstitialAd = ad;

            activity.onBackPressed();

            shown[press] = ad.shown;
            assertTrue(activity.isFinishing());
            // State END means release() was called, so back frees the player before finishing.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        // Only the third press showed the ad, and the back-press counter reads 4 after the three
        // presses.
        assertArrayEquals(new int[] {0, 0, 1}, shown);
        assertEquals(4, new Settings().getPlayerBackPressAds_Counter(app));
    }

    @Test
    public void theUpArrowClosesThePlayer() {
        MediaPlayerActivity activity = start("Rain on Glass");

        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}
