/*
 * Drives the pause dialog, the game menu and the paid offers with the same taps and keys a user
 * would send. After each step it checks the open dialog, the play screen's selected phase and the
 * shared GameState. Every test starts where the setup leaves off: license accepted, a new game
 * begun and its tutorial closed. Start.pass lets time run between steps so the popup and dialogs
 * settle before the next input. The purchase stub goes back to unpaid after every test, so a paid
 * test cannot make later offers succeed.
 */
package pl.calmetix.pacman;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import billing.PremiumSms;

import static pl.calmetix.pacman.Start.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The pause dialog, the game menu, the offers and purchases, from the Activity through real input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseMenuTest {
    /**
     * Set by the setup before each test; state is the play screen's own GameState, which the tests
     * change in place while the game runs.
     */
    Start start;
    PacmanGame game;
    GameScreen2 screen;
    GameState state;

    /** Accepts the license, starts a new game and closes the tutorial (3500). */
    @Before
    public void play() throws Exception {
        start = new Start();
        start.start();
        game = (PacmanGame) GameHolder.instance.scene;
        start.step("key 23");
        start.step("tap 240 282");
        // The tap passes through an intro screen first, and the play screen is only current once
        // the tutorial dialog is up, so screen and state are read after this wait.
        until(() -> dialog() == 3500);
        screen = (GameScreen2) game.getScreen();
        state = screen.state;
        // until returns quietly when its 15 s run out, so this assertion is what fails a timeout.
        assertEquals(3500, dialog());
        start.step("key 23");
        assertEquals(-1, dialog());
    }

    @After
    public void unpaid() {
        // setPaid is called on the class, so the paid mode set by the purchase test would
        // otherwise stay on for whichever test runs next.
        PremiumSms.setPaid(false);
    }

    /** Lets the game run until done holds, at most 15 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before every 100 ms pass, so a condition that already holds costs
        // no time, and gives up after 150 passes without failing.
        for (int t = 0; t < 15000 && !done.getAsBoolean(); t += 100) {
            Start.pass(100);
        }
    }



    /** Taps the game menu's item that reads label. */
    void tapItem(String label) throws Exception {
        MenuScreen popup = screen.popup;
        for (MenuItem b : popup.buttons) {
            if (label.equals(b.label)) {
                // Button positions are relative to the popup, so the popup's corner is added,
                // aiming at the button's centre; a popup at x 40 with a button at x 20 and width
                // 200 is tapped at x 160.
                start.step("tap " + (popup.x + b.x + b.width / 2) + " " + (popup.y + b.y + b.height / 2));
                // Gives the menu 300 ms to act on the tap before the caller checks the outcome.
                Start.pass(300);
                return;
            }
        }
        // Labels must match exactly, Polish letters included, so a renamed item fails here rather
        // than tapping the wrong place.
        throw new AssertionError("no item " + label);
    }

    void openGameMenu() throws Exception {
        start.step("key 4");
        assertEquals(3600, dialog());
        // The assertion below shows that choice 21 of the pause dialog opens the game menu popup.
        start.choose(21);
        assertNotNull(screen.popup);
        // tapItem reads button positions from the popup, so it gets 400 ms to settle first.
        Start.pass(400);
    }

    @Test
    public void pauseDialogAndGameMenuThroughRealInput() throws Exception {
        // The tap near the bottom-right corner opens the pause dialog while play is still waiting
        // for a first direction (selected 1).
        start.step("tap 420 775");
        assertEquals(3600, dialog());
        assertEquals(1, screen.selected);
        start.choose(22);
        assertEquals("Graj dalej shows the arrow demo and play waits for an arrow", -1, dialog());
        assertEquals(1, screen.selected);

        openGameMenu();
        // The difficulty item keeps the popup open with a second list; choosing "Trudny" closes it
        // and sets difficulty 2, for which the antibiotic lasts 6000 ms.
        tapItem("Poziom trudno\u015bci");
        assertNotNull(screen.popup);
        Start.pass(400);
        tapItem("Trudny");
        assertNull(screen.popup);
        assertEquals(2, state.difficulty);
        assertEquals(6000, GameScreen2.antibioticDuration(state));

        // A swipe does not steer while the joystick is on.
        start.step("down 240 300");
        start.step("up 240 200");
        assertEquals(1, screen.selected);
        openGameMenu();
        // The first key only shows the selection (the release of the key that opened the menu may be that key).
        for (int i = 0; i < 3 && screen.popup.findSelected() != 3; i++) {
            // At most three presses, stopping as soon as item 3 is selected, so the count does not
            // depend on whether the first press only reveals the selection.
            start.step("key 20");
        }
        start.step("key 23");
        assertTrue("Włącz gesty", state.hasFlag(2));
        // Turning gestures on sets flag 2 and opens dialog 2000, which choose(0) closes before the
        // same swipe is tried again.
        assertEquals(2000, dialog());
        start.choose(0);
        start.step("down 240 300");
        start.step("up 240 200");
        assertEquals("a swipe starts play", 2, screen.selected);

        openGameMenu();
        // The sound item's label flips with its state; flag 1 is set while sound is off.
        tapItem("Wy\u0142\u0105cz d\u017awi\u0119k");
        assertTrue(state.hasFlag(1));
        openGameMenu();
        tapItem("W\u0142\u0105cz d\u017awi\u0119k");
        assertFalse(state.hasFlag(1));

        openGameMenu();
        tapItem("Pomoc");
        assertEquals(2000, dialog());
        start.step("key 20");
        start.choose(0);
        assertEquals(-1, dialog());

        openGameMenu();
        // A tap near the bottom-left corner lands outside the popup.
        start.step("tap 20 780");
        assertNull("a tap outside closes the menu", screen.popup);
        openGameMenu();
        start.step("key 4");
        assertNull("back closes the menu", screen.popup);
        // With the menu closed by back, key 22 resumes play (selected 2) on the same screen
        // object.
        start.step("key 22");
        Start.pass(300);
        assertEquals(2, screen.selected);
        assertTrue(game.getScreen() == screen);

        openGameMenu();
        tapItem("Menu g\u0142\u00f3wne");
        // Leaving for the main menu changes the screen a moment later, so the test waits for it.
        until(() -> game.getScreen() instanceof GameScreen);
        assertTrue(game.getScreen() instanceof GameScreen);
    }

    /** Hides a key in the maze, as "Znajdę klucz" does; the pause dialog then offers lives. */
    void hideKey() {
        // Written under the state's lock because the game reads these fields while it runs; cell
        // value 17 is the hidden key and keysLeft counts it.
        synchronized (state.lock) {
            state.mapData[state.freeCells[0]] = 17;
            state.keysLeft = 1;
        }
    }

    @Test
    public void lifeAndKeyPurchasesUnpaidAndPaid() throws Exception {
        hideKey();
        start.step("key 4");
        start.choose(0);
        // With a key still hidden, choice 0 of the pause dialog leads to the lives offer 2100.
        assertEquals("Dodaj życia", 2100, dialog());
        start.choose(0);
        List<String> sent = PremiumSms.sent();
        // Unpaid, the accepted offer is still recorded as a sent message, yet lives stay at the
        // new game's 3 and the dialog closes.
        assertEquals("7928:PACMAN#2", sent.get(sent.size() - 1));
        assertEquals(3, state.lives);
        assertEquals(-1, dialog());

        // The tap near the top-right corner opens the key detector offer; unpaid, flag 512 stays
        // off.
        start.step("tap 340 38");
        assertEquals("key detector", 2600, dialog());
        start.choose(0);
        sent = PremiumSms.sent();
        assertEquals("7228:PACMAN#8", sent.get(sent.size() - 1));
        assertFalse(state.hasFlag(512));

        PremiumSms.setPaid(true);
        start.step("tap 340 38");
        start.choose(0);
        assertTrue(state.hasFlag(512));
        start.step("key 4");
        start.choose(0);
        start.choose(22);
        // Paid, the lives offer adds two, taking 3 to 5.
        assertEquals("2 lives", 5, state.lives);
        // The paid purchases are already in game.rec when play resumes, as reading it back through
        // the stream constructor shows.
        byte[] saved = Files.readAllBytes(new File(AppHost.instance.activity.getFilesDir(), "game.rec").toPath());
        GameState record = new GameState(new ByteArrayInputStream(saved));
        assertEquals("the paid game is saved", 5, record.lives);
        assertTrue(record.hasFlag(512));

        start.step("key 22");
        Start.pass(500);
        assertEquals("play goes on", 2, screen.selected);
    }

    /** Play resumes and the level is cleared without a key: the locked-level dialog (2400). */
    void clearLevelWithoutKey() throws Exception {
        // Key 22 resumes play; with no dots and no keys left the level counts as cleared without
        // its key.
        start.step("key 22");
        synchronized (state.lock) {
            state.dotsLeft = 0;
            state.keysLeft = 0;
        }
        until(() -> dialog() == 2400);
        assertEquals(2400, dialog());
    }

    @Test
    public void declinedOffersReplayTheLevelOrEndTheGame() throws Exception {
        clearLevelWithoutKey();
        start.choose(22);
        List<String> sent = PremiumSms.sent();
        // Choice 22 of dialog 2400 sends the find-key message and, unpaid, replays level 1 with
        // every dot back.
        assertEquals("unpaid find-key", "7428:PACMAN#7", sent.get(sent.size() - 1));
        assertEquals(1, state.level);
        assertEquals("the level is replayed", state.dotsTotal, state.dotsLeft);

        clearLevelWithoutKey();
        start.choose(21);
        assertEquals("Powtórzę poziom", 1, state.level);
        assertEquals(state.dotsTotal, state.dotsLeft);
        assertTrue(game.getScreen() == screen);

        // No lives left: declining more ends the game.
        hideKey();
        state.lives = 0;
        start.step("key 4");
        start.choose(0);
        assertEquals(2100, dialog());
        // With no lives, declining the lives offer ends the game and shows the high scores after
        // 500 ms.
        start.choose(21);
        Start.pass(500);
        assertTrue(game.getScreen() instanceof HighScoreScreen);
    }
}
