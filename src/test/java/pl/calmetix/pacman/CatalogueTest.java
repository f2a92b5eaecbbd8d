/*
 * Each test starts a content server on a free port that serves the license and no updates, and
 * passes its address to the app through a system property. It then starts the app and confirms the
 * first dialog with key 23. Tests play script lines through Start.step and check the open dialog
 * id, the current screen and the last SMS text. After each test the activity is paused, stopped
 * and destroyed, then the server is stopped and the property cleared.
 */
package pl.calmetix.pacman;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import billing.PremiumSms;
import server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.calmetix.pacman.Start.dialog;
import static pl.calmetix.pacman.ContentTest.lastSms;

/** The gift of the app through the phone prompt, and the game catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {
    ContentServer server;
    Start start = new Start();

    @Before
    public void startAndAccept() throws Exception {
        // Port 0 lets the server pick a free port, and address() reports the one it got.
        server = new ContentServer(0, new File("stubs/data/regulamin.txt"), new File("stubs/data/updates-none.txt"));
        // This is set before start.start() is called.
        System.setProperty("pacman.contentServer", server.address());
        start.start();
        steps("key 23");
    }

    @After
    public void stop() {
        start.controller.pause().stop().destroy();
        server.stop();
        // Clearing it keeps the address from leaking into later test classes.
        System.clearProperty("pacman.contentServer");
    }

    void steps(String... lines) throws Exception {
        for (String line : lines) {
            start.step(line);
            // Letting 150 ms pass after every line gives the game time to react before the next
            // input.
            Start.pass(150);
        }
    }

    static Component screen() {
        // This throws ClassCastException if the current scene is not a PacmanGame.
        return ((PacmanGame) GameHolder.instance.scene).getScreen();
    }

    @Test
    public void catalogueListPreviewOrderAndBack() throws Exception {
        // A tap at (240, 582) opens the gift order screen.
        steps("tap 240 582");
        assertTrue(screen() instanceof GiftOrderScreen);
        // drag the list up by 300 px, then tap the row at y 170: (300 + 120) / 120 = row 3
        steps("down 240 600", "move 240 500", "move 240 300", "up 240 300", "tap 240 170");
        steps("tap 20 785");
        assertEquals("Zamów opens the order dialog", 1, dialog());
        steps("key 23");
        // The SMS ends with the order code of the row chosen above.
        assertTrue(lastSms().endsWith(":ANDRORDER#GUMISIE#PACMAN"));
        assertEquals(0, dialog());
        // Key 22 (DPAD_RIGHT) moves to the second choice before key 23 confirms it; dialog 3 is
        // the unpaid result.
        steps("key 22", "key 23");
        assertEquals("the unpaid result", 3, dialog());
        steps("key 23", "tap 300 100");
        assertEquals("the order box opens it too", 1, dialog());
        // The second choice asks for a number, and the typed number then comes before the order
        // text in the SMS.
        steps("key 22", "key 23", "type +48600100200", "prompt ok");
        assertTrue(lastSms().endsWith(":+48600100200:ANDRORDER#GUMISIE#PACMAN"));
        steps("key 22", "key 23");
        assertEquals(3, dialog());
        // back to the list; up from row 3 wraps to row 49
        steps("key 23", "key 4", "key 19", "key 19", "key 19", "key 19", "key 23", "key 82", "key 23");
        assertTrue(lastSms().endsWith(":ANDRORDER#WUWU#PACMAN"));
        // The tap at the bottom right (460, 785) leaves for the game screen with no dialog open.
        steps("key 22", "key 23", "key 23", "key 4", "tap 460 785");
        assertTrue(screen() instanceof GameScreen);
        assertEquals(-1, dialog());
    }

    @Test
    public void giftToTypedNumberInvalidNumberCancelAndNumberRules() throws Exception {
        steps("tap 240 482");
        assertEquals(14, dialog());
        // 12345 fails isPhoneNumber, so dialog 15 reports it instead of sending.
        steps("key 23", "type 12345", "prompt ok");
        assertEquals(15, dialog());
        steps("key 23");
        assertEquals("the prompt comes back filled", "12345", Start.findEdit().getText().toString());
        // Nine digits are accepted and sent with +48 in front.
        steps("type 600100200", "prompt ok");
        assertTrue(lastSms().endsWith(":+48600100200:ANDRORDER#PACMAN#PACMAN"));
        steps("key 22", "key 23");
        assertEquals(16, dialog());
        steps("key 23");
        assertEquals(-1, dialog());

        // The count taken here shows that neither cancelling the prompt nor declining dialog 14
        // sends an SMS.
        int sent = PremiumSms.sent().size();
        steps("tap 240 482", "key 23", "prompt cancel");
        assertEquals(-1, dialog());
        steps("tap 240 482");
        assertEquals("the canvas takes input again", 14, dialog());
        steps("key 22", "key 23");
        assertEquals(-1, dialog());
        assertEquals(sent, PremiumSms.sent().size());

        // Only nine plain digits, optionally led by +48, pass. Eight or ten digits, another
        // country prefix, spaces and the empty string fail.
        assertTrue(ContentService.isPhoneNumber("600100200"));
        assertTrue(ContentService.isPhoneNumber("+48600100200"));
        assertFalse(ContentService.isPhoneNumber("60010020"));
        assertFalse(ContentService.isPhoneNumber("6001002001"));
        assertFalse(ContentService.isPhoneNumber("+49600100200"));
        assertFalse(ContentService.isPhoneNumber("600 100 200"));
        assertFalse(ContentService.isPhoneNumber(""));
    }
}
