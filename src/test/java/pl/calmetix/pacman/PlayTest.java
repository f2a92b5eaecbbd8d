/*
 * Checks the game rules at three levels: whole-app input through Start, single Actors stepped by
 * hand on a play screen that is never shown, and a shown play screen whose frames the test paints
 * onto a 480 by 800 bitmap with its own clock. Actors read and write the shared GameState arrays
 * by actor index, with 4 the player and 0 to 3 the ghosts. So helpers place an actor by writing
 * those arrays together with its position. Positions count T units per tile, with H, half a tile,
 * marking a tile's centre. advance takes the elapsed ms, the wanted direction and a phase.
 */
package pl.calmetix.pacman;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /**
     * W is the map width in tiles, so cell index is row * W + col; tile (15,20) is cell 575 and
     * its centre x is 15 * 8500 + 4250 = 131750.
     */
    static final int T = 8500, H = 4250, W = 28;
    PacmanGame game;
    GameState st;
    CanvasWrapper canvas;
    /**
     * The test's own clock for render, advanced 40 ms per frame by frames.
     */
    long time;

    @Test
    public void menuRowShowsTheIntroThenSteeringEatsDots() throws Exception {
        Start s = new Start();
        s.start();
        game = (PacmanGame) GameHolder.instance.scene;
        s.step("key 23");
        s.step("tap 240 282");
        // The tap shows an intro screen first; the play screen is current once the tutorial dialog
        // 3500 is up.
        assertTrue(game.getScreen() instanceof GhostScoreScreen);
        await(() -> game.host.activeDialog != null && game.host.activeDialog.menuId == 3500);
        assertTrue(game.getScreen() instanceof GameScreen2);
        s.step("key 23");
        st = game.state;
        int dots = st.dotsLeft;
        // The tap on the joystick's right side starts play; after 1.2 s the player has moved east
        // of column 15.
        s.step("tap 330 657");
        Start.pass(1200);
        s.step("tap 420 775");
        assertEquals(3600, game.host.activeDialog.menuId);
        assertTrue(st.ghostCol[4] > 15);
        assertTrue(st.score >= 30);
        // Each dot is worth 10, so the score is exactly ten times the dots eaten.
        assertEquals(st.score, (dots - st.dotsLeft) * 10);
    }

    /** A play screen over a fresh level 1 that nobody shows: the test moves actors of its own. */
    GameScreen2 screen() throws Exception {
        new Start().start();
        game = (PacmanGame) GameHolder.instance.scene;
        st = game.state;
        return new GameScreen2(game);
    }

    /**
     * Writes column, row, facing and mode into the shared arrays and the matching position, so
     * what the actor reads agrees with where it stands.
     */
    Actor actor(GameScreen2 s, int i, int col, int row, int dir, int mode) {
        Actor a = new Actor(s, i);
        st.ghostCol[i] = col;
        st.ghostRow[i] = row;
        st.ghostFacing[i] = dir;
        st.ghostMode[i] = mode;
        if (i < 4) {
            st.ghostWait[i] = -1;
        }
        // Column 3 gives posX 3 * 8500 + 4250 = 29750, the tile's centre.
        a.posX = col * T + H;
        a.posY = row * T + H;
        return a;
    }

    /**
     * Advances in 20 ms ticks, so 300 ms is 15 calls and anything under 20 ms does nothing.
     */
    static void run(Actor a, int ms, int wish, int phase) {
        for (int t = 0; t < ms; t += 20) {
            a.advance(20, wish, phase);
        }
    }

    @Test
    public void actorsFollowCorridorsTunnelAndDoorAndGhostsLeaveAndReturnHome() throws Exception {
        GameScreen2 s = screen();
        Actor p = new Actor(s, 4);
        int dots = st.dotsLeft;
        // The eating sound is on while dots are being eaten and off once the player stops at the
        // wall.
        run(p, 300, 3, 0);
        assertTrue(game.eatingSoundOn);
        run(p, 2700, 3, 0);
        // Row 20 holds dots in columns 15 to 21 and a wall at 22, where the player stops centred.
        assertEquals(21, p.getTileX());
        assertEquals(21 * T + H, p.posX);
        // Seven dots at 10 points each.
        assertEquals(70, st.score);
        assertEquals(dots - 7, st.dotsLeft);
        assertFalse(game.eatingSoundOn);
        // Wishing west (0) from column 2 of row 12 leaves through the tunnel and comes out beyond
        // column 20.
        p = actor(s, 4, 2, 12, 0, 11);
        run(p, 1000, 0, 0);
        assertTrue(p.getTileX() > 20);
        // Wishing down from (13,9) keeps the player on row 9, above the ghost house door.
        p = actor(s, 4, 13, 9, 2, 11);
        run(p, 500, 2, 0);
        assertEquals(9, p.getTileY());

        Actor g = new Actor(s, 2);
        run(g, 3000, 4, 4);
        // After 3 s ghost 2 is still in mode 1 within rows 11 to 13; setting its wait to 0 lets it
        // out.
        assertEquals(1, g.getMode());
        assertTrue(g.getTileY() >= 11 && g.getTileY() <= 13);
        st.ghostWait[2] = 0;
        // Stops at the first tick in mode 4, at most 5 s, where the ghost stands on row 9, above
        // the door.
        for (int t = 0; t < 5000 && g.getMode() != 4; t += 20) {
            g.advance(20, 4, 4);
        }
        assertEquals(4, g.getMode());
        assertEquals(9, g.getTileY());

        // Mode 6 is the mode a ghost eaten during power takes in the collision test; from (6,17)
        // it heads home, and on arrival its mode is 1, flag 65536 is set and it stands inside the
        // house.
        Actor e = actor(s, 0, 6, 17, 3, 6);
        for (int t = 0; t < 15000 && e.getMode() == 6; t += 20) {
            e.advance(20, 4, 6);
        }
        assertEquals(1, e.getMode());
        assertTrue(e.hasFlag(65536));
        assertTrue(e.getTileY() >= 11 && e.getTileY() <= 13 && e.getTileX() >= 11 && e.getTileX() <= 16);
    }

    /** Runs ghost i west from (7,17) into the junction (6,17) and returns the way it takes. */
    int turn(GameScreen2 s, int i, int mode) {
        // Starts one tile east of the junction, facing west, and advances until it leaves column
        // 7, so the direction read is the one chosen at (6,17).
        Actor g = actor(s, i, 7, 17, 0, mode);
        while (g.getTileX() == 7) {
            g.advance(20, 4, mode);
        }
        return g.getDirection();
    }

    /**
     * Only the arrays are set, since ghosts take their targets from them and not from an Actor.
     */
    void player(int col, int row, int dir) {
        st.ghostCol[4] = col;
        st.ghostRow[4] = row;
        st.ghostFacing[4] = dir;
    }

    @Test
    public void ghostsChooseTheirTargetByModeAndIndex() throws Exception {
        GameScreen2 s = screen();
        player(6, 10, 0);
        // Ghost 3 in chase mode turns up (1) towards the player at (6,10), then west (0) towards
        // (1,20).
        assertEquals(1, turn(s, 3, 3));
        player(1, 20, 3);
        assertEquals(0, turn(s, 3, 3));
        assertEquals(2, turn(s, 2, 3)); // four tiles ahead of the player: (5,20)
        // Moving ghost 3 to (3,12) fixes ghost 1's target: two tiles ahead of (1,20) facing east
        // is (3,20), and doubling the step from (3,12) gives (3,20+8) = (3,28), below the
        // junction.
        st.ghostCol[3] = 3;
        st.ghostRow[3] = 12;
        assertEquals(2, turn(s, 1, 3)); // two ahead, doubled away from ghost 3: (3,28)
        player(6, 23, 0);
        // A player at (6,23) draws ghost 3 down.
        assertEquals(2, turn(s, 3, 3));
        assertEquals(1, turn(s, 0, 3)); // within 8 tiles ghost 0 heads for its own corner
        assertEquals(2, turn(s, 3, 4)); // scatter corners: (25,27) and (2,0)
        assertEquals(1, turn(s, 0, 4));
        // Mode 5 is tried twenty times to check that whatever it picks never reverses east, the
        // way the ghost came.
        for (int i = 0; i < 20; i++) {
            assertNotEquals(3, turn(s, 2, 5));
        }
    }

    @Test
    public void scoringPowerPillExtraLifeAndBonusItems() throws Exception {
        GameScreen2 s = screen();
        Actor p = actor(s, 4, 3, 20, 0, 11);
        st.ghostCombo = 3;
        st.score = 24990;
        run(p, 600, 0, 0);
        // Heading west from (3,20) eats a dot and the power pill: 24990 + 10 + 50 = 25050.
        // Crossing 25000 gives a fourth life and moves the next threshold to 50000.
        assertEquals(25050, st.score);
        assertEquals(4, st.lives);
        assertEquals(50000, st.extraLifeScore);
        // Mode 12 is the powered player, and the combo count starts again at 0.
        assertEquals(12, p.getMode());
        assertEquals(0, st.ghostCombo);
        assertTrue(st.powerTimer > 0 && st.powerTimer <= GameScreen2.antibioticDuration(st));
        run(p, GameScreen2.antibioticDuration(st), 4, 0);
        // Once the antibiotic's duration has run out the player is back in mode 11.
        assertEquals(11, p.getMode());

        // The 70th dot brings the key in training, and a diamond for 10 s once a key is held.
        st.mapData[st.bonusCell] = 0;
        st.bonusTimer = 0;
        // Setting dotsLeft 69 below the total makes the next dot eaten the 70th.
        st.dotsLeft = st.dotsTotal - 69;
        p = actor(s, 4, 16, 20, 3, 11);
        run(p, 200, 3, 0);
        assertEquals(16, st.mapData[st.bonusCell]);
        // In training the key (16) stays for more than 1799000 ms.
        assertTrue(st.bonusTimer > 1799000);
        st.difficulty = 2;
        // At difficulty 2 and with flag 8 set, the 70th dot brings the diamond (11). It is still
        // there after 9800 ms and gone, with its timer 0, 300 ms later.
        st.addFlag(8);
        st.dotsLeft = st.dotsTotal - 69;
        p = actor(s, 4, 19, 17, 3, 11);
        run(p, 200, 3, 0);
        assertEquals(11, st.mapData[st.bonusCell]);
        run(p, 9800, 4, 0);
        assertEquals(11, st.mapData[st.bonusCell]);
        run(p, 300, 4, 0);
        assertEquals(0, st.mapData[st.bonusCell]);
        assertEquals(0, st.bonusTimer);
        st.setFlag(8, false);
        // Without flag 8, the 170th dot brings the key again.
        st.dotsLeft = st.dotsTotal - 169;
        p = actor(s, 4, 19, 1, 3, 11);
        run(p, 200, 3, 0);
        assertEquals(16, st.mapData[st.bonusCell]);

        // Turbo speeds the player up, the shield and the freeze start their timers.
        p = actor(s, 4, 10, 15, 3, 11);
        run(p, 200, 3, 0);
        // The distance covered in 200 ms at normal speed, the yardstick for the turbo check.
        int slow = p.posX - (10 * T + H);
        st.mapData[st.bonusCell] = 18;
        int score = st.score;
        p = actor(s, 4, 12, 15, 3, 11);
        run(p, 300, 3, 0);
        // The turbo item (18) gives 300 points and a turbo timer between 4 and 5 s.
        assertEquals(score + 300, st.score);
        assertTrue(st.turboTimer > 4000 && st.turboTimer < 5000);
        p = actor(s, 4, 10, 15, 3, 11);
        run(p, 200, 3, 0);
        // Turbo covers 3/2 of the normal distance in the same 200 ms.
        assertEquals(slow * 3 / 2, p.posX - (10 * T + H));
        st.mapData[st.bonusCell] = 19;
        p = actor(s, 4, 12, 15, 3, 11);
        run(p, 300, 3, 0);
        // The shield item (19) adds another 400, taking the total gain to 700.
        assertEquals(score + 700, st.score);
        assertTrue(st.shieldTimer > 4000);
        st.mapData[st.bonusCell] = 20;
        p = actor(s, 4, 14, 15, 0, 11);
        run(p, 300, 0, 0);
        assertTrue(st.freezeTimer > 4000);
        Actor g = actor(s, 3, 3, 26, 3, 3);
        run(g, 1000, 4, 3);
        // Under the freeze a chasing ghost moves 6375 * 20 / 1000 = 127 units per tick, so 50
        // ticks take it from 29750 to 36100, less than a tile.
        assertEquals(3 * T + H + 50 * (6375 * 20 / 1000), g.posX);
        run(p, 5000, 0, 0);
        // After 5 s more, all three timers have run down to 0.
        assertEquals(0, st.turboTimer + st.shieldTimer + st.freezeTimer);
    }

    /** The shown play screen over a fresh level 1, its frames painted by the test at its own times. */
    GameScreen2 play() throws Exception {
        new Start().start();
        game = (PacmanGame) GameHolder.instance.scene;
        st = game.state;
        // The game is paused and given 100 ms before the screen change, so the frames that follow
        // come from this test's render calls at its own times.
        game.setPaused(true);
        Thread.sleep(100);
        game.changeScreen(1);
        // Frames are painted onto an offscreen 480 by 800 bitmap, the size the tests' tap
        // coordinates assume.
        canvas = new CanvasWrapper(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), game.displayMetrics);
        time = PacmanGame.currentTime();
        GameScreen2 s = (GameScreen2) game.getScreen();
        frames(s, 80);
        return s;
    }

    void frames(GameScreen2 s, int ms) {
        // Each frame moves the clock 40 ms before rendering, so ms under 40 paints nothing.
        for (int t = 0; t < ms; t += 40) {
            s.render(time += 40, canvas);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 s and, unlike PauseMenuTest.until, fails the test if the
        // condition never holds.
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 20) {
            Start.pass(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Paints until the slow motion after an event is over and the game waits for its outcome. */
    void slowMotion(GameScreen2 s) {
        // At most 3 s of frames; selected 1 marks the end of the slow motion.
        for (int t = 0; t < 3000 && s.selected != 1; t += 40) {
            frames(s, 40);
        }
        assertEquals(1, s.selected);
    }

    @Test
    public void joystickSwipesAndKeysSteerEachInItsMode() throws Exception {
        GameScreen2 s = play();
        st.freezeTimer = 60000; // the freeze keeps ghost 3 crawling near its start
        s.onPointer(0, 330, 657); // the joystick's right side starts play
        s.onPointer(2, 330, 657);
        frames(s, 400);
        int col = st.ghostCol[4];
        assertTrue(col > 14);
        s.onPointer(0, 240, 400); // a swipe to the left steers nothing in joystick mode
        s.onPointer(2, 120, 400);
        frames(s, 200);
        assertTrue(st.ghostCol[4] > col);
        s.onCommand(1002); // the game menu's "Włącz gesty"
        // In gesture mode a tap on the joystick's left side no longer steers west, so the player
        // keeps heading east.
        s.onPointer(0, 150, 657);
        s.onPointer(2, 150, 657);
        col = st.ghostCol[4];
        frames(s, 200);
        assertTrue(st.ghostCol[4] > col);
        s.onPointer(0, 240, 400);
        // The left swipe now turns the player west.
        s.onPointer(2, 120, 400);
        col = st.ghostCol[4];
        frames(s, 400);
        assertTrue(st.ghostCol[4] < col);
        // The key turns the player back east.
        s.onKey(0, -4);
        col = st.ghostCol[4];
        frames(s, 400);
        assertTrue(st.ghostCol[4] > col);
    }

    void hit(int ghost, int mode) {
        synchronized (st.lock) {
            st.ghostCol[ghost] = st.ghostCol[4];
            st.ghostRow[ghost] = st.ghostRow[4];
            st.ghostMode[ghost] = mode;
            st.ghostWait[ghost] = -1;
        }
    }

    @Test
    public void scheduleCollisionsShieldPillAndLifeLoss() throws Exception {
        GameScreen2 s = play();
        st.freezeTimer = 60000; // the freeze keeps ghost 3 crawling near its start
        s.onKey(0, -4);
        frames(s, 80);
        // At level start ghost 3 is in mode 4; a level time moved to just under 15000 ms gives
        // mode 3 two frames later, and 33000 ms gives mode 4 again.
        assertEquals(4, st.ghostMode[3]);
        st.levelTime = 14990;
        frames(s, 80);
        assertEquals(3, st.ghostMode[3]);
        st.levelTime = 33000;
        frames(s, 80);
        assertEquals(4, st.ghostMode[3]);
        frames(s, 2000);
        // The player ends at column 21, stopped by the wall at 22.
        assertEquals(21, st.ghostCol[4]);

        // Set under the lock so the next frame sees the powered player and its timer together.
        synchronized (st.lock) {
            st.ghostMode[4] = 12;
            st.powerTimer = 5000;
        }
        int score = st.score;
        for (int i = 0; i < 4; i++) {
            hit(i, 5);
            frames(s, 40);
            assertEquals(6, st.ghostMode[i]);
            // Each ghost eaten during one power period scores double the last: 200, 400, 800 and
            // 1600.
            score += 200 << i;
            assertEquals(score, st.score);
        }
        // A powerTimer of 1 ends the power in the next frame. With the shield on, touching a
        // chasing ghost costs no life, and the player goes back to mode 11.
        st.powerTimer = 1;
        int lives = st.lives;
        st.shieldTimer = 5000;
        hit(3, 3);
        frames(s, 40);
        assertEquals(lives, st.lives);
        assertEquals(11, st.ghostMode[4]);
        st.shieldTimer = 0;
        hit(3, 3);
        frames(s, 40);
        // Without the shield the player loses a life and goes to mode 13. After 1 s of slow motion
        // play waits, then the player comes back at (14,20) with the dots untouched.
        assertEquals(lives - 1, st.lives);
        assertEquals(13, st.ghostMode[4]);
        int dots = st.dotsLeft;
        frames(s, 1000);
        assertEquals(2, s.selected);
        slowMotion(s);
        await(() -> st.ghostMode[4] == 11);
        assertEquals(14, st.ghostCol[4]);
        assertEquals(20, st.ghostRow[4]);
        assertEquals(dots, st.dotsLeft);

        // The last life lost in the first (training) game comes back once, with a dialog.
        st.lives = 0;
        s.onKey(0, -4);
        frames(s, 2000);
        hit(3, 3);
        frames(s, 40);
        slowMotion(s);
        await(() -> st.ghostMode[4] == 11);
        assertEquals(1, st.lives);
        assertEquals(2000, game.host.activeDialog.menuId);
    }

    /**
     * Removes every cell valued 1 or 2 and leaves a single dot at (15,20), next to where the
     * player starts at (14,20), so turning east eats the last dot at once.
     */
    void lastDotAhead() {
        synchronized (st.lock) {
            for (int i = 0; i < st.mapData.length; i++) {
                if (st.mapData[i] == 1 || st.mapData[i] == 2) {
                    st.mapData[i] = 0;
                }
            }
            st.mapData[20 * W + 15] = 1;
            st.dotsLeft = 1;
        }
    }

    @Test
    public void clearingALevelOpensTheNextWithAKeyAndOffersChoicesWithout() throws Exception {
        GameScreen2 s = play();
        lastDotAhead();
        s.onKey(0, -4);
        frames(s, 600);
        // Clearing the level gives the player mode 14 and ghost 3 mode 7; without a key, dialog
        // 2400 follows.
        assertEquals(14, st.ghostMode[4]);
        assertEquals(7, st.ghostMode[3]);
        slowMotion(s);
        await(() -> game.host.activeDialog != null && game.host.activeDialog.menuId == 2400);
        // Command 2402 replays level 1 with every dot back and the player in mode 11.
        s.onCommand(2402); // replay the level
        assertEquals(1, st.level);
        assertEquals(st.dotsTotal, st.dotsLeft);
        assertEquals(11, st.ghostMode[4]);

        lastDotAhead();
        // With flag 8 set, the cleared level leads through the intro screen to level 2.
        st.addFlag(8);
        s.onKey(0, -4);
        frames(s, 600);
        slowMotion(s);
        await(() -> game.getScreen() instanceof GhostScoreScreen);
        assertEquals(2, st.level);
        assertEquals(st.dotsTotal, st.dotsLeft);
    }
}
