package mzq.freemusica.gratis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import servers.StubServers;

/** Serves the app's fixed hosts from stubs/server and runs its AsyncTasks in step with the test. */
final class StandIns {
    /** The files the servers read: stubs/server's, copied anew for each test, which may change them. */
    static final Path FILES = Paths.get("target/stub-server");

    private StandIns() {
    }

    static void serve() throws Exception {
        Files.createDirectories(FILES);
        for (String name : new String[] {"settings.txt", "catalogue.txt"}) {
            Files.copy(Paths.get("stubs/server", name), FILES.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        StubServers.start(FILES);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that each view has some of the screen to itself: laid out with a size, and on screen. */
    static void assertShown(View... views) {
        for (View view : views) {
            assertTrue(view + " is not shown", view.getGlobalVisibleRect(new Rect()));
        }
    }

    /** An interstitial that is loaded and counts its showings, as no stand-in ad ever is. */
    static class LoadedAd extends InterstitialAd {
        int shown;

        LoadedAd(Context context) {
            super(context);
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void show() {
            shown++;
        }
    }
}
