/*
 * Each test writes a fresh temp updates file and starts a server on a free port that serves it
 * with the license, and the app reaches that server through a system property. Tests call start()
 * themselves, so the server can be stopped or the updates file rewritten first or mid-test to
 * change what the app is told. content() reaches the app's ContentService through the current
 * scene, lastSms reads the newest PremiumSms record and assertDays checks deadlines. After resets
 * the properties, the static paid flag and the temp file so no state leaks into the next test.
 */
package pl.calmetix.pacman;

import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import billing.PremiumSms;
import server.ContentServer;

import static pl.calmetix.pacman.Start.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** License, Info menu update check, reminder and promo, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {
    /**
     * This is one day in milliseconds.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    File updates;
    ContentServer server;
    Start start = new Start();

    @Before
    public void startServer() throws Exception {
        // The file starts empty, meaning no update, until a test writes a line into it.
        updates = File.createTempFile("updates", ".txt");
        server = new ContentServer(0, new File("stubs/data/regulamin.txt"), updates);
        System.setProperty("pacman.contentServer", server.address());
    }

    @After
    public void stop() {
        // This is skipped when no controller was set.
        if (start.controller != null) {
            start.controller.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("pacman.contentServer");
        System.clearProperty("pacman.storeReady");
        // The paid flag is static, so it goes back to unpaid for later tests.
        PremiumSms.setPaid(false);
        updates.delete();
    }

    static ContentService content() {
        return ((PacmanGame) GameHolder.instance.scene).host.content;
    }

    void keys(String... codes) throws Exception {
        for (String code : codes) {
            start.step("key " + code);
            Start.pass(150);
        }
    }

    static String lastSms() {
        List<String> sent = PremiumSms.sent();
        // This throws if no SMS has been sent yet.
        return sent.get(sent.size() - 1);
    }

    static void assertDays(int days, long time) {
        // The check passes when time lies within one minute of now plus the given days. For
        // example, days 14 expects now + 1,209,600,000 ms ± 60,000. days * DAY is a long product,
        // so it does not overflow.
        assertTrue(Math.abs(time - ContentService.now() - days * DAY) < 60000);
    }

    @Test
    public void licenseFetchedShownAndAcceptanceKeptAcrossRestart() throws Exception {
        start.start();
        // Dialog 1 is the license prompt, and its second choice fetches the text; the pass of 1000
        // ms leaves time for the request.
        assertEquals(1, dialog());
        keys("22", "23");
        Start.pass(1000);
        assertEquals(2, dialog());
        // Reflection reads the private licenseText field, so renaming that field breaks this test.
        java.lang.reflect.Field text = MenuScreen2.class.getDeclaredField("licenseText");
        text.setAccessible(true);
        String license = (String) text.get(((PacmanGame) GameHolder.instance.scene).getScreen());
        assertTrue(license.startsWith("REGULAMIN") && license.contains("Reklamacje można składać"));
        keys("23");
        assertEquals(1, dialog());
        keys("23");
        assertEquals(-1, dialog());
        assertTrue(content().activated);
        // After a restart the kept acceptance skips every dialog and goes straight to the game
        // screen.
        start.step("restart");
        assertTrue(((PacmanGame) GameHolder.instance.scene).getScreen() instanceof GameScreen);
        assertEquals(-1, dialog());
    }

    @Test
    public void licenseFailsWithServerDownAndExitAndStoreVariant() throws Exception {
        // The server is stopped before start, so the license fetch fails into retry question 0.
        server.stop();
        start.start();
        keys("22", "23");
        Start.pass(1000);
        assertEquals(0, dialog());
        keys("23");
        Start.pass(1000);
        assertEquals("Tak retries and fails again", 0, dialog());
        keys("22", "23");
        assertEquals(3, dialog());
        keys("23");
        assertEquals(1, dialog());
        // Key 21 (DPAD_LEFT) picks the exit choice, which finishes the activity without
        // activating.
        keys("21", "23");
        assertTrue(start.controller.get().isFinishing());
        assertFalse(content().activated);

        // With storeReady set, the second choice activates at once and dialog 1 closes with no
        // server.
        System.setProperty("pacman.storeReady", "true");
        start.step("restart");
        assertEquals(1, dialog());
        keys("22", "23");
        assertEquals(-1, dialog());
        assertTrue(content().activated);
    }

    /** Opens Info and its Nowa wersja entry (four places left of Serwisy) and checks now. */
    void checkForUpdate() throws Exception {
        // A tap at (240, 382) opens Info as dialog 4, and each 300 ms pass gives the screen time
        // to settle.
        start.step("tap 240 382");
        Start.pass(300);
        assertEquals(4, dialog());
        keys("21");
        Start.pass(300);
        keys("21", "23");
        assertEquals(7, dialog());
        keys("23");
        Start.pass(1000);
    }

    @Test
    public void updateCheckWithoutAndWithUpdateAndFailing() throws Exception {
        start.start();
        keys("23");
        checkForUpdate();
        assertEquals(9, dialog());
        // A check that finds no update pushes the trial end 14 days ahead.
        assertDays(14, content().trialEndTime);
        keys("23");
        assertEquals(4, dialog());
        keys("21", "23");
        assertEquals("Zamknij", -1, dialog());

        // The line holds the app id and a URL, followed by '#'-separated fields. The SMS is built
        // as "8064:ANDRORDER#NEW2#PACMAN", so 8064 becomes the number and NEW2 the ordered name.
        Files.write(updates.toPath(), "APP_ID http://update.example/new#NEW2#8064\n".getBytes());
        checkForUpdate();
        assertEquals(10, dialog());
        keys("23");
        assertEquals("8064:ANDRORDER#NEW2#PACMAN", lastSms());
        assertEquals("unpaid: retry question", 0, dialog());
        keys("22", "23");
        assertEquals(12, dialog());
        keys("23");
        assertEquals(-1, dialog());
        // Confirming dialog 12 starts an ACTION_VIEW intent for the URL from the updates line.
        Intent page = shadowOf(start.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://update.example/new", page.getDataString());
        checkForUpdate();
        keys("22", "23");
        assertEquals("Innym razem", 12, dialog());
        // checkActivities(true) makes starting an unresolved activity fail, so opening the page
        // falls back to the manual SMS text in dialog 13.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        keys("23");
        assertEquals("no browser: the manual SMS text", 13, dialog());
        keys("23");
        assertEquals("back in Info", 4, dialog());

        // With the server down a check fails, and declining its dialog 8 sets the trial end only 1
        // day ahead.
        server.stop();
        keys("23", "23");
        Start.pass(1000);
        keys("22", "23");
        assertEquals(8, dialog());
        assertDays(1, content().trialEndTime);
    }

    @Test
    public void reminderAndPromoTiming() throws Exception {
        // A fixed ANDROID_ID makes the unsubscribe SMS text predictable below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        start.start();
        keys("23");
        ContentService content = content();
        // Both deadlines are set just past before verifyRecord(false) and the restart, so both
        // prompts become due.
        content.trialEndTime = content.promoEndTime = ContentService.now() - 1;
        content.verifyRecord(false);
        start.step("restart");
        Start.pass(300);
        assertEquals("promo comes first", 6, dialog());
        keys("23");
        assertTrue(lastSms().endsWith(":START NEWS"));
        keys("22", "23");
        // Declining the promo moves it 7 days out; declining the reminder next moves the trial end
        // 3 days out.
        assertDays(7, content().promoEndTime);
        assertEquals("then the update reminder", 7, dialog());
        keys("22", "23");
        assertDays(3, content().trialEndTime);
        assertEquals(-1, dialog());

        content().promoEndTime = ContentService.now() - 1;
        content().verifyRecord(false);
        start.step("restart");
        Start.pass(300);
        assertEquals(6, dialog());
        // With paying switched on, confirming the promo subscribes: selectedIndex becomes 1 and
        // lastShown[0] gets a time.
        PremiumSms.setPaid(true);
        keys("23");
        assertEquals(-1, dialog());
        assertEquals(1, content().selectedIndex);
        assertTrue(content().lastShown[0] > 0);
        start.step("tap 240 382");
        keys("21", "23");
        assertEquals("Inne, shown once subscribed", 17, dialog());
        keys("21", "23");
        assertEquals(18, dialog());
        keys("21", "23");
        // The unsubscribe SMS is compared from its first colon on, because the number before it is
        // not checked.
        assertEquals(":SBNSTOP#a1b2", lastSms().substring(lastSms().indexOf(':')));

        content().promoEndTime = ContentService.now() - 1;
        content().verifyRecord(false);
        start.step("restart");
        Start.pass(300);
        keys("23");
        // A third due promo offers the next entry, after which no valid slot is left.
        assertTrue("the next offer", lastSms().endsWith(":START GRY"));
        assertFalse(content().hasValidSlot());
    }
}
