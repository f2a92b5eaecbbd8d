/*
 * Drives the real activity through Start's scripted input to check exiting, the out-of-memory exit
 * screen, sounds and pausing. Two Robolectric shadows adjust the platform. LoadingSoundPool makes
 * asset sounds load, so plays are recorded. FullBitmapFactory throws OutOfMemoryError from image
 * decoding while its static flag is set, and @After clears that flag. pool and plays read what
 * each of the game's SoundPools played.
 */
package pl.calmetix.pacman;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.InputStream;

import static pl.calmetix.pacman.Start.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Exit, the out-of-memory screen, sounds and the app's pause, from the Activity through real input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitPauseTest {
    /** The device's SoundPool loads an asset's sound; Robolectric's native stand-in leaves it unloaded (id 0). */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        @Implementation
        public int load(AssetFileDescriptor afd, int priority) {
            // Every asset load is mapped to the one path "asset", so all plays are recorded under
            // that path whatever the file.
            return load("asset", priority);
        }
    }

    /** Decoding an image throws OutOfMemoryError while full is set, as a device out of memory does. */
    @Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
    public static class FullBitmapFactory extends ShadowNativeBitmapFactory {
        /**
         * volatile makes a change from the test thread visible to whichever thread decodes.
         */
        static volatile boolean full;

        @Implementation
        protected static Bitmap decodeStream(InputStream is, android.graphics.Rect padding, BitmapFactory.Options options) {
            if (full) {
                throw new OutOfMemoryError("bitmap");
            }
            // Otherwise decoding goes through the native shadow as usual.
            return ShadowNativeBitmapFactory.decodeStream(is, padding, options);
        }
    }

    Start start = new Start();
    PacmanGame game;

    @After
    public void memory() {
        // Clearing here keeps a test that fails midway from leaving later tests out of memory.
        FullBitmapFactory.full = false;
    }

    void begin() throws Exception {
        start.start();
        game = (PacmanGame) GameHolder.instance.scene;
    }



    boolean finishing() {
        return AppHost.instance.activity.isFinishing();
    }

    @Test
    public void takFinishesTheActivityAndNieStays() throws Exception {
        begin();
        assertEquals(1, dialog());
        // Per the assertion, choice 21 on the license dialog finishes the activity.
        start.choose(21);
        assertTrue("the license dialog's Wyjście", finishing());

        // The restart brings a new scene, so game is read again.
        start.step("restart");
        game = (PacmanGame) GameHolder.instance.scene;
        start.choose(0);
        // A tap at (240, 682) opens exit dialog 5. choose(0) stays in the game, and choose(22)
        // finishes the activity.
        start.step("tap 240 682");
        assertEquals(5, dialog());
        start.choose(0);
        assertEquals(-1, dialog());
        assertFalse("Nie stays", finishing());
        start.step("tap 240 682");
        start.choose(22);
        assertTrue("Tak", finishing());
    }

    @Test
    @Config(shadows = FullBitmapFactory.class)
    public void exitScreenShowsWhenAScreenDoesNotFitAndItsButtonsWork() throws Exception {
        begin();
        start.choose(0);
        // The flag is set before the tap, so building the next screen fails and the exit screen
        // replaces it.
        FullBitmapFactory.full = true;
        start.step("tap 240 282");
        Start.pass(300);
        assertTrue(game.getScreen() instanceof ExitScreen);
        FullBitmapFactory.full = false;
        start.step("tap 360 769");
        assertTrue("Powrót builds the level intro again", game.getScreen() instanceof GhostScoreScreen);
        assertEquals(2, game.host.mode);

        FullBitmapFactory.full = true;
        // until polls until the game falls back to the exit screen again, this time with
        // screenMode 1.
        PauseMenuTest.until(() -> game.getScreen() instanceof ExitScreen);
        assertTrue("play does not fit either", game.getScreen() instanceof ExitScreen);
        assertEquals(1, game.screenMode);
        FullBitmapFactory.full = false;
        start.step("tap 120 769");
        assertTrue("Wyjście", finishing());
    }

    static ShadowSoundPool pool(PacmanGame game, int sound) {
        return (ShadowSoundPool) Shadow.extract(game.sounds.pools[sound]);
    }

    static int plays(PacmanGame game) {
        int n = 0;
        for (int i = 0; i < game.sounds.pools.length; i++) {
            n += pool(game, i).getPathPlaybacks("asset").size();
            pool(game, i).clearPlayed();
        }
        return n;
    }

    @Test
    @Config(shadows = LoadingSoundPool.class)
    public void aMutedGamePlaysNoSoundAndAnUnmutedOneDoes() throws Exception {
        begin();
        start.choose(0);
        plays(game);
        start.step("key 4");
        // Key 4 (BACK) sets flag 1, the mute flag, and nothing then plays.
        assertTrue("key -7 mutes", game.state.hasFlag(1));
        start.step("key 20");
        assertEquals(0, plays(game));
        start.step("tap 426 746");
        assertFalse("the icon unmutes", game.state.hasFlag(1));
        assertTrue(pool(game, 8).wasPathPlayed("asset"));

        start.step("tap 240 282");
        PauseMenuTest.until(() -> dialog() == 3500);
        assertTrue("the level intro", pool(game, 5).wasPathPlayed("asset"));
        start.step("key 23");
        start.step("key 22");
        Start.pass(1500);
        // A loop value of -1 means SoundPool repeats the sound until it is stopped.
        assertEquals("the eating sound loops", -1, pool(game, 9).getPathPlaybacks("asset").get(0).loop);

        start.step("key 4");
        start.choose(21);
        GameScreen2 screen = (GameScreen2) game.getScreen();
        MenuItem sound = screen.popup.buttons[4];
        assertEquals("Wy\u0142\u0105cz d\u017awi\u0119k", sound.label);
        Start.pass(400);
        // The tap lands at the vertical centre of button 4: popup y + button y + half its height.
        start.step("tap 240 " + (screen.popup.y + sound.y + sound.height / 2));
        assertTrue("the game menu mutes", game.state.hasFlag(1));
        plays(game);
        start.step("key 21");
        Start.pass(1500);
        assertEquals(2, screen.selected);
        assertEquals(0, plays(game));
    }

    @Test
    public void pausingTheActivityInPlayAndResumingShowsThePauseDialog() throws Exception {
        begin();
        start.choose(0);
        start.step("tap 240 282");
        PauseMenuTest.until(() -> dialog() == 3500);
        start.step("key 23");
        start.step("key 22");
        Start.pass(500);
        GameScreen2 screen = (GameScreen2) game.getScreen();
        assertEquals(2, screen.selected);

        // Pausing sets selected to 1 and freezes levelTime; resuming opens pause dialog 3600.
        start.step("pause");
        assertTrue(screen.isPaused());
        assertEquals(1, screen.selected);
        int time = screen.state.levelTime;
        Start.pass(1000);
        assertEquals("play stands still", time, screen.state.levelTime);
        start.step("resume");
        assertFalse(screen.isPaused());
        assertEquals(3600, dialog());
    }
}
