/*
 * Checks the two launch screens, SplashActivity and TvMainActivity, which fetch settings.txt from
 * the served host, store its values through Settings, and show their continue and close buttons
 * one second after the fetch. Tests rewrite the copy under StandIns.FILES before building a screen
 * to change what the fetch sees. They move the main looper's clock with
 * ShadowLooper.idleMainLooper to check both the timed reveal of the buttons and the offline close.
 */
package mzq.freemusica.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Settings settings = new Settings();

    @Before
    public void serve() throws Exception {
        StandIns.serve();
    }

    @Test
    public void launcherSplashStoresTheRemoteSettingsAndContinueOpensTheSearch() {
        // The package's launch intent must point at SplashActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("mzq.freemusica.gratis");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        assertStoredSettings();
        assertButtonsShowASecondAfterTheFetch(splash);
        // BtnContinue is read as a field of the screen; pressing it opens MainActivity and
        // finishes the splash.
        splash.BtnContinue.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tvLauncherFetchesTheSettingsOverHttpsAndCloseFinishes() {
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class).setup().get();

        assertStoredSettings();
        assertButtonsShowASecondAfterTheFetch(tv);
        // Close finishes the TV screen and starts no other activity.
        tv.BtnClose.performClick();
        assertTrue(tv.isFinishing());
        assertNull(shadowOf(tv).getNextStartedActivity());
    }

    @Test
    public void valuesHoldingEndAreReadWholeAndAPageWithoutTheKeysKeepsThem() throws Exception {
        Path page = StandIns.FILES.resolve("settings.txt");
        // Turns on haspromotion and sets a title containing "end" in two places; the title must be
        // stored whole.
        Files.writeString(page, Files.readString(page).replace("haspromotion: false", "haspromotion: true")
                .replace("New release", "Legends of the Weekend"));
        Robolectric.buildActivity(TvMainActivity.class).setup();
        assertEquals("Legends of the Weekend", settings.getPromoTitle(context));

        // A page without any of the keys must leave the stored values as they were, and still lets
        // the buttons appear.
        Files.writeString(page, "<html><body>503 Service Unavailable</body></html>");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        assertEquals("Legends of the Weekend", settings.getPromoTitle(context));
        assertButtonsShowASecondAfterTheFetch(splash);
        assertEquals(View.VISIBLE, tv.BtnContinue.getVisibility());
    }

    @Test
    public void withoutANetworkTheStartScreenWarnsAndClosesAfterFiveSeconds() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are not connected to Internet"));
        // Offline, nothing is fetched, so the cloud id stays empty.
        assertEquals("", settings.getCloudID(context));
        // At 4900 ms the screen is still open; it finishes once 5000 ms have passed.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        assertEquals(View.INVISIBLE, splash.BtnContinue.getVisibility());
    }

    /** The values of stubs/server/settings.txt, the cloud id being one of the listed ids. */
    private void assertStoredSettings() {
        // The stored cloud id is one of the ids listed in settings.txt.
        assertTrue(Arrays.asList("stubclient-a", "stubclient-b").contains(settings.getCloudID(context)));
        assertTrue(settings.getIsCloudEnabled(context));
        assertFalse(settings.getisCloudOnly(context));
        assertFalse(settings.getRateOnSearch(context));
        assertFalse(settings.getRateOnDownload(context));
        assertFalse(settings.getIsShowRateDialog(context));
        assertFalse(settings.getForceDisable(context));
        assertFalse(settings.getHasManyAds(context));
        // haspromotion is false there, so its texts are not stored.
        assertFalse(settings.getHasPromotion(context));
        assertEquals("", settings.getPromoTitle(context));
    }

    private void assertButtonsShowASecondAfterTheFetch(Activity screen) {
        View cont = screen.findViewById(R.id.buttonContinue);
        View close = screen.findViewById(R.id.buttonClose);
        assertEquals(View.INVISIBLE, cont.getVisibility());
        // The buttons are invisible right after setup and become visible after one second of
        // looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, cont.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
    }
}
