/*
 * Drives MainActivity under Robolectric against the hosts StandIns.serve starts. A search fills
 * listview_result from cloud and archive sources, a row click opens an action chooser that plays
 * or downloads, and start-up dialogs for promotions and ratings follow counters kept in
 * SharedPreferences. setUp stores the cloud settings. Each test then sets any other Settings
 * values, builds a fresh activity with start and flushes the main looper with StandIns.idle, so
 * that posted results and dialog handlers have run before it asserts. Preferences persist across
 * the several activities one test builds, and the launch-counting tests rely on that.
 */
package mzq.freemusica.gratis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used as the context for every Settings and SharedPreferences
     * call in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings settings = new Settings();

    @Before
    public void setUp() throws Exception {
        // Copies the server files afresh and makes AsyncTasks run on the calling thread, so a
        // search's background work is done by the time the click returns.
        StandIns.serve();
        // As the start screen leaves them after fetching stubs/server/settings.txt.
        settings.setCloudId(app, "stubclient-a");
        // Cloud on but not cloud-only, which makes a search list both cloud and archive results,
        // as the first test shows.
        settings.setisCloudEnabled(app, true);
        settings.setIsCloudOnly(app, false);
        // Gives Advertisement.mInterstitialAd a value before any activity exists; the ad-counting
        // test swaps in its own LoadedAd afterwards.
        Advertisement.LoadInterstitial(Robolectric.buildActivity(Activity.class).get());
    }

    /**
     * setup() takes the activity through create, start and resume, so dialogs shown during
     * start-up already exist when this returns; each call builds a new instance.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListView search(MainActivity main, String words) {
        ((EditText) main.findViewById(R.id.editTextSearch)).setText(words);
        main.findViewById(R.id.buttonSearch).performClick();
        // The click posts results through the main looper, so the adapter is only attached after
        // this idle.
        StandIns.idle();
        return main.findViewById(R.id.listview_result);
    }

    /**
     * Builds each row's view from the adapter and reads its textTitle, so the check covers the
     * text the adapter binds and not just its data; a null convertView forces a fresh view for
     * each row.
     */
    private static String[] titles(ListView list) {
        ResultListviewAdapter adapter = (ResultListviewAdapter) list.getAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) adapter.getView(i, null, list).findViewById(R.id.textTitle)).getText().toString();
        }
        return titles;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String titleOf(AlertDialog dialog) {
        // The dialogs are support AlertDialogs, so their title lives under appcompat's alertTitle
        // id and not the platform's.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        StandIns.idle();
    }

    /**
     * Clicks the first row, expects the "Chose Action" chooser, and picks item action: 0 plays and
     * 1 downloads, as the play and download tests use them.
     */
    private void choose(ListView list, int action) {
        list.performItemClick(null, 0, 0);
        AlertDialog chooser = latestDialog();
        assertEquals("Chose Action", titleOf(chooser));
        chooser.getListView().performItemClick(null, action, action);
        StandIns.idle();
    }

    @Test
    public void searchListsCloudResultsBeforeArchiveResults() {
        MainActivity main = start();
        ListView list = search(main, "rain");

        // Rows 0 and 3, the first and the last of the four, must be laid out on screen along with
        // the search controls.
        StandIns.assertShown(main.findViewById(R.id.editTextSearch), main.findViewById(R.id.buttonSearch),
                list, list.getChildAt(0), list.getChildAt(3));
        // Cloud titles come bare and first; archive titles follow in the form "artist - title".
        assertArrayEquals(new String[] {"Midnight Rain", "Rain on Glass",
                "The Night Owls - Midnight Rain", "Lena Park - Rain on Glass"}, titles(list));
    }

    @Test
    public void cloudOnlyAndCloudOffChooseTheSources() {
        settings.setIsCloudOnly(app, true);
        // Cloud-only returns the single cloud match and leaves out the archive one.
        assertArrayEquals(new String[] {"Paper Boats"}, titles(search(start(), "paper boats")));

        settings.setIsCloudOnly(app, false);
        settings.setisCloudEnabled(app, false);
        // Both cloud flags are cleared before the archive-only search is expected.
        settings.setisCloudAlreadyEnabled(app, false);
        assertArrayEquals(new String[] {"Lena Park - Paper Boats"}, titles(search(start(), "paper boats")));
    }

    @Test
    public void aCloudTrackWithoutAStreamIsLeftOutAndTheTracksAfterItListed() {
        // The catalogue lists Neon Skyline, which the cloud API gives no stream, before Neon Summer.
        settings.setIsCloudOnly(app, true);
        // The track without a stream is skipped, and the listing goes on to Neon Summer instead of
        // stopping.
        assertArrayEquals(new String[] {"Neon Summer"}, titles(search(start(), "neon")));
    }

    @Test
    public void aScraperRunAgainLeavesTheResultsItShowsAlone() {
        MainActivity main = start();
        MusicScraper scraper = new MusicScraper();
        // The three boolean flags are passed as they stand; with them "rain" yields 2 rows here,
        // not the 4 the full search gives.
        scraper.run(main, main.findViewById(R.id.listview_result), "rain", true, false, false);
        StandIns.idle();
        ResultListviewAdapter shown = scraper.getAdapter();

        // No idle follows, so the check runs while the second run is under way; the adapter the
        // first run handed out must keep its 2 rows.
        scraper.run(main, main.findViewById(R.id.listview_result), "paper boats", true, false, false);
        assertEquals(2, shown.getCount());
    }

    @Test
    public void aSearchWithNoMatchLeavesTheListEmpty() {
        // A search with no match still attaches an adapter, with 0 rows; a null adapter would
        // throw here.
        assertEquals(0, search(start(), "no such song").getAdapter().getCount());
    }

    @Test
    public void rateOnSearchShowsOnlyTheRatingUntilRated() {
        settings.setRateOnSearch(app, true);
        MainActivity main = start();

        ListView list = search(main, "rain");

        // With rateOnSearch set, the first search attaches no adapter and shows the rating dialog
        // instead.
        assertNull(list.getAdapter());
        AlertDialog rate = latestDialog();
        assertEquals("Before You Search", titleOf(rate));
        click(rate, DialogInterface.BUTTON_POSITIVE);
        // The positive button records rated_already as 1, and after that the same search lists all
        // 4 rows.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("rated_already", 0));
        assertEquals(4, search(main, "rain").getAdapter().getCount());
    }

    @Test
    public void playOpensThePlayerWithTheRow() {
        MainActivity main = start();
        ListView list = search(main, "midnight");

        choose(list, 0);

        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The play url is the cloud stream url with the stored cloud id appended as client_id.
        assertEquals("http://api.soundcloud.com/tracks/1001/stream?client_id=stubclient-a", player.getStringExtra("url"));
        assertEquals("Midnight Rain", player.getStringExtra("title"));
        // The cover extra carries the row's image url to the player.
        assertEquals("http://media.example/covers/cover_default.jpg", player.getStringExtra("cover"));
    }

    @Test
    public void downloadAsksForStorageThenQueuesTheResolvedFile() {
        MainActivity main = start();
        ListView list = search(main, "river song");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        choose(list, 1);

        // Download first requests storage permission, and nothing is queued until it is granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result handler is called directly with request code 1, as the system would call it
        // after the grant.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        StandIns.idle();

        // Granting also creates the MZQDownloaded directory on external storage, although the
        // request itself targets the Download directory.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MZQDownloaded").isDirectory());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The request downloads the audio url the stream resolves to, not the row's own url.
        assertEquals("http://media.example/audio/1005.mp3", shadowOf(request).getUri().toString());
        // The title is the song name plus ".mp3", and the same name ends the destination path.
        assertEquals("River Song.mp3", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/River Song.mp3"));
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSongThatAnswersWithoutARedirectIsQueuedFromItsOwnUrl() {
        // With permission granted beforehand, the download goes ahead without any request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start();

        // The chooser is opened directly with an audio url that answers without a redirect; its
        // download item must queue that url unchanged.
        main.actionChooser("http://media.example/audio/1005.mp3", "River Song", "http://media.example/covers/cover_default.jpg");
        latestDialog().getListView().performItemClick(null, 1, 1);
        StandIns.idle();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://media.example/audio/1005.mp3", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void aPromotionComesBeforeTheRatingPrompt() {
        settings.setHasPromotion(app, true);
        settings.setPromoTitle(app, "New release");
        settings.setPromoMessage(app, "Try it");
        settings.setPromoYes(app, "Open");
        settings.setPromoURL(app, "http://media.example/promo");
        settings.setIsShowRateDialog(app, true);
        MainActivity main = start();

        // The promotion dialog appears first, even though the rating prompt is enabled too.
        AlertDialog promotion = latestDialog();
        assertEquals("New release", titleOf(promotion));
        // The positive button's text comes from promoYes.
        assertEquals("Open", promotion.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(promotion, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://media.example/promo", shadowOf(main).getNextStartedActivity().getDataString());
        // No "counter" key is written, so the rating count did not advance on this start.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("counter"));
    }

    @Test
    public void aPromotionLinkThatNoAppOpensLeavesTheAppRunning() {
        settings.setHasPromotion(app, true);
        settings.setPromoURL(app, "http://media.example/promo");
        MainActivity main = start();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent;
        // the press must not crash the app, and nothing is started.
        shadowOf(app).checkActivities(true);

        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theSearchScreenStartsBeforeAnyAdHasLoaded() {
        // With no interstitial set, starting the search screen must create one.
        Advertisement.mInterstitialAd = null;
        start();
        assertNotNull(Advertisement.mInterstitialAd);
    }

    @Test
    public void theRatingPromptComesOnEverySecondStartUntilRated() {
        settings.setIsShowRateDialog(app, true);

        // The first start shows nothing; the second shows "Rate this app", and declining it opens
        // nothing.
        start();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity second = start();
        AlertDialog rate = latestDialog();
        assertEquals("Rate this app", titleOf(rate));
        click(rate, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(second).getNextStartedActivity());

        // Clears the latest dialog so the next null check sees only dialogs from later starts.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        // The fourth start prompts again; accepting opens the store page for this package.
        MainActivity fourth = start();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=mzq.freemusica.gratis", shadowOf(fourth).getNextStartedActivity().getDataString());

        ShadowDialog.reset();
        start();
        // After the rating, neither of the next two starts prompts.
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchAdsShowOnPositiveMultiplesOfThreeOrAlwaysWithManyAds() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int count = 0; count <= 7; count++) {
            // commit() writes synchronously, so showSearchAds reads the new count on the next
            // line.
            prefs.putInt("SEARCHADSCOUNTER", count).commit();
            // Only counts 3 and 6 show ads: 0 is excluded although it is a multiple of three.
            assertEquals("count " + count, count == 3 || count == 6, Advertisement.showSearchAds(app));
        }
        settings.setHasManyAds(app, true);
        // With hasManyAds set, every search shows an ad whatever the counter.
        assertTrue(Advertisement.showSearchAds(app));
    }

    @Test
    public void eachSearchRaisesTheCounterAndTheThirdShowsTheInterstitial() {
        MainActivity main = start();
        // LoadedAd always reports itself loaded, so shown counts every show call the activity
        // makes.
        StandIns.LoadedAd ad = new StandIns.LoadedAd(main);
        Advertisement.mInterstitialAd = ad;

        search(main, "rain");
        search(main, "rain");
        assertEquals(0, ad.shown);
        search(main, "rain");
        assertEquals(1, ad.shown);
        // Only the third of three searches showed the ad, and the counter reads 4 afterwards.
        assertEquals(4, settings.getSearchAds_Counter(app));
    }

    @Test
    public void backAsksForARatingFirstAndOnlyLaterGoesBack() {
        settings.setIsShowRateDialog(app, true);
        MainActivity main = start();

        main.onBackPressed();
        // With the rating prompt enabled, back first shows "Before You Search" and does not
        // finish.
        assertFalse(main.isFinishing());
        AlertDialog rate = latestDialog();
        assertEquals("Before You Search", titleOf(rate));
        click(rate, DialogInterface.BUTTON_NEGATIVE);
        // Declining the prompt finishes the activity.
        assertTrue(main.isFinishing());

        settings.setIsShowRateDialog(app, false);
        MainActivity other = start();
        other.onBackPressed();
        // With the prompt disabled, back finishes straight away.
        assertTrue(other.isFinishing());
    }
}
