/*
 * Runs the cross-promotion code against a local PromoServer, which serves JSON and image files
 * from src/test/resources/promo on port 18765. Each test checks what the code stores in the
 * samplecopromopref preferences and the cached image file, the dialog it shows and the failures it
 * reports to a listener. Each sync points the crosspromo.url system property at one file and then
 * calls Application.crossPromoSync, whose work runs on another thread, so the tests wait with
 * GameRule.await on preferences, listener messages or CrossPromotionUtil log lines. A single
 * server, started before the first test and stopped after the last, serves the whole class.
 */
package com.telvavan.tankhero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import promoserver.PromoServer;
import unnamed.CrossPromotionUtil;

@RunWith(RobolectricTestRunner.class)
public class PromoTest
{
    private static final File PROMO_FILES = new File("src/test/resources/promo");
    private static final String STORE_URL = "market://details?id=com.example.promoted";
    private static PromoServer server;

    @Rule
    public GameRule game = new GameRule();

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new PromoServer(PROMO_FILES, 18765);
        server.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    private static void syncWith(String file)
    {
        // The property is set before every sync, so each call fetches only the file named here.
        System.setProperty("crosspromo.url", "http://127.0.0.1:18765/" + file);
        Application.crossPromoSync();
    }

    private static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("samplecopromopref", Context.MODE_PRIVATE);
    }

    private static boolean logged(String start)
    {
        return GameRule.logs("CrossPromotionUtil").stream().anyMatch(message -> message.startsWith(start));
    }

    private static List<String> failures()
    {
        // A copy-on-write list can be read while other code adds to it; setListener replaces any
        // listener set earlier.
        List<String> failures = new CopyOnWriteArrayList<>();
        CrossPromotionUtil.setListener(failures::add);
        return failures;
    }

    @Test
    public void syncCachesTheImageAndKeepsTheRules() throws Exception
    {
        Application activity = game.start().get();
        syncWith("promo.json");
        GameRule.await(() -> prefs().getBoolean("isImageCached", false));

        assertArrayEquals(Files.readAllBytes(new File(PROMO_FILES, "promo.png").toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "samplecoPromoImage").toPath()));
        // The frequencies are kept in milliseconds: 60000 is one minute and 3600000 is one hour.
        assertEquals(2, prefs().getInt("promoVersion", 0));
        assertEquals(1, prefs().getInt("displayCount", 0));
        assertEquals(0, prefs().getInt("currentDisplayCount", -1));
        assertEquals(60000, prefs().getLong("displayFrequency", 0));
        assertEquals(3600000, prefs().getLong("checkFrequency", 0));
        assertEquals(STORE_URL, prefs().getString("storeURL", null));

        // This second sync falls inside the check frequency, so no JSON is read, and only the
        // first sync's "Reading JSON" line is counted.
        syncWith("noentry.json");
        GameRule.await(() -> logged("Too soon to check for promo"));
        assertEquals(1, GameRule.logs("CrossPromotionUtil").stream().filter(message -> message.startsWith("Reading JSON")).count());
    }

    @Test
    public void showDisplaysTheCachedPromoUntilItsCountIsReached()
    {
        Application activity = game.start().get();
        // With nothing cached yet, showing opens no dialog.
        Application.crossPromoShow();
        assertNull(ShadowDialog.getLatestDialog());

        syncWith("promo.json");
        GameRule.await(() -> prefs().getBoolean("isImageCached", false));
        Application.crossPromoShow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        // currentDisplayCount goes from 0 to 1, and the display time is stored.
        assertEquals(1, prefs().getInt("currentDisplayCount", 0));
        assertTrue(prefs().getLong("timeDisplayed", 0) > 0);

        // Tapping the image opens the store URL and dismisses the dialog.
        image.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_URL, store.getDataString());
        assertFalse(dialog.isShowing());

        // With a display count of 1, a second show opens no new dialog and logs that the limit was
        // reached.
        Application.crossPromoShow();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(logged("Display count limit reached (1)"));
    }

    @Test
    public void aJsonWithoutThisGameReachesTheListenerUnlessItIsCleared() throws Exception
    {
        game.start();
        List<String> failures = failures();
        syncWith("noentry.json");
        GameRule.await(() -> failures.contains("Error reading JSON"));

        // The listener is cleared after the failure is posted, before it runs
        failures.clear();
        // The preferences are cleared so that the check frequency from the first sync does not
        // stop this one as too soon.
        prefs().edit().clear().commit();
        syncWith("noentry.json");
        // Joining each running thread of CrossPromotionUtil's SyncThread class, found by its class
        // name, waits until the failure has been posted.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getClass().getName().equals("unnamed.CrossPromotionUtil$SyncThread"))
            {
                thread.join();
            }
        }
        CrossPromotionUtil.setListener(null);
        ShadowLooper.idleMainLooper();
        // Nothing reached the old list, so a posted failure goes to whichever listener is set when
        // it runs on the main looper.
        assertTrue(failures.isEmpty());
    }

    @Test
    public void parsingStopsAtInvalidValuesSkipsEntriesWithoutIdAndReadsSeconds()
    {
        game.start();
        List<String> failures = failures();
        for (String invalid : new String[] {"bad-version.json", "bad-count.json", "bad-check.json", "bad-display.json"})
        {
            failures.clear();
            prefs().edit().clear().commit();
            syncWith(invalid);
            GameRule.await(() -> failures.contains("Error reading JSON"));
            // Each file's invalid value stops parsing before checkFrequency is stored, and the
            // listener gets "Error reading JSON".
            assertFalse(invalid, prefs().contains("checkFrequency"));
        }

        failures.clear();
        prefs().edit().clear().commit();
        syncWith("no-gameid.json");
        GameRule.await(() -> logged("Display count is 0 so don't download any promo"));
        // An entry without an id is skipped without a failure, the check frequency of 7000 ms is
        // read from seconds, and with a display count of 0 no image is cached.
        assertEquals(7000, prefs().getLong("checkFrequency", 0));
        assertFalse(prefs().getBoolean("isImageCached", false));
        assertTrue(failures.isEmpty());
    }
}
