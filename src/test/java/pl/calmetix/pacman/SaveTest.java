/*
 * Checks the saved game record game.rec: written on game over and on some screen changes, read
 * back by a restarted app, and round-tripped through GameState.save and the stream constructor. A
 * record whose map version byte differs gives a fresh game instead. It also checks that the 16-row
 * score table stays in descending order as scores go in and that each game over raises the
 * difficulty.
 */
package pl.calmetix.pacman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
    /** The game as the app's storage holds it. */
    static GameState saved() throws Exception {
        // Reads the file again on every call, so each check sees the last write.
        File file = new File(AppHost.instance.activity.getFilesDir(), "game.rec");
        return new GameState(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void gameOverRecordsTheScoreAndARestartedAppContinuesTheSavedGame() throws Exception {
        Start s = new Start();
        s.start();
        PacmanGame first = (PacmanGame) GameHolder.instance.scene;
        s.step("key 23");
        s.step("tap 240 282");
        PlayTest.await(() -> first.host.activeDialog != null); // the tutorial over the game
        s.step("key 23");
        // The tutorial is closed, key 22 starts play, and a second of play earns points; the tap
        // then opens the pause dialog so the score stays put.
        s.step("key 22");
        Start.pass(1000);
        s.step("tap 420 775");
        int score = first.state.score;
        assertTrue(score > 0);
        // The restarted app's new game carries the score from the record.
        s.step("restart");
        PacmanGame game = (PacmanGame) GameHolder.instance.scene;
        GameState st = game.state;
        assertEquals(score, st.score);
        s.step("tap 240 282");
        assertTrue(game.getScreen() instanceof GhostScoreScreen);
        // the game at the saved level, waiting for a direction
        PlayTest.await(() -> game.getScreen() instanceof GameScreen2 && ((GameScreen2) game.getScreen()).selected == 1);
        assertEquals(score, st.score);
        // The last life at "Normalny": a ghost waits on the tile the player steps into.
        synchronized (st.lock) {
            st.lives = 0;
            st.difficulty = 1;
            st.ghostCol[3] = st.ghostCol[4] - 1;
            st.ghostRow[3] = st.ghostRow[4];
            st.ghostMode[3] = 3;
        }
        s.step("key 21");
        PlayTest.await(() -> game.host.activeDialog != null && game.host.activeDialog.menuId == 2100);
        assertEquals("no lives below 0 while the offer is shown", 0, st.lives);
        // Declining ends the game: the score takes row 0 of the table, and a new game starts with
        // 0 points and 3 lives. The table is already in the record.
        s.step("key 21"); // "Innym razem"
        s.step("key 23");
        assertTrue(game.getScreen() instanceof HighScoreScreen);
        assertEquals(score, st.scoreTable[0]);
        assertEquals(0, st.selectedRow);
        assertEquals(0, st.score);
        assertEquals(3, st.lives);
        assertEquals(score, saved().scoreTable[0]);
        s.step("tap 420 775");
        assertTrue(game.getScreen() instanceof GameScreen2);
        s.step("restart");
        // The score survives a second restart.
        assertEquals(score, ((PacmanGame) GameHolder.instance.scene).state.scoreTable[0]);
    }

    @Test
    public void aRecordRestoresTheGameAndOneOfAnotherVersionStartsFresh() {
        // No Start runs in this test, so the asset manager is set by hand before GameState reads
        // the map.
        Assets.manager = RuntimeEnvironment.getApplication().getAssets();
        GameState a = new GameState(null);
        a.startLevel(4, 2, 12340, -1, 8 | 2048, true);
        // One dot eaten, so the restored dotsLeft must be one below the total.
        a.mapData[20 * 28 + 15] = 0;
        a.levelTime = -1;
        a.bonusTimer = 7000;
        a.ghostCol[4] = 21;
        a.scoreTable[0] = 9000;
        a.levelTable[0] = 3;
        a.dateTable[0] = 1234567890123L;
        byte[] record = a.save();
        GameState b = new GameState(new ByteArrayInputStream(record));
        assertEquals(4, b.level);
        assertEquals(12340, b.score);
        assertEquals(2, b.lives);
        assertEquals(8 | 2048, b.flags);
        assertEquals(-1, b.levelTime);
        assertEquals(7000, b.bonusTimer);
        assertEquals(a.dotsTotal - 1, b.dotsLeft);
        assertArrayEquals(a.mapData, b.mapData);
        assertArrayEquals(a.ghostCol, b.ghostCol);
        assertArrayEquals(a.ghostWait, b.ghostWait);
        assertArrayEquals(a.scoreTable, b.scoreTable);
        assertArrayEquals(a.levelTable, b.levelTable);
        assertArrayEquals(a.dateTable, b.dateTable);
        // With that byte changed, everything in the record is dropped, the score table too, giving
        // level 1, 0 points and 3 lives.
        record[2]++; // the map version
        GameState c = new GameState(new ByteArrayInputStream(record));
        assertEquals(1, c.level);
        assertEquals(0, c.score);
        assertEquals(3, c.lives);
        assertEquals(0, c.scoreTable[0]);
        assertEquals(c.dotsTotal, c.dotsLeft);
    }

    @Test
    public void scoresKeepTheTableDescendingAndProgressIsSavedOnEvenLevels() throws Exception {
        new Start().start();
        PacmanGame game = (PacmanGame) GameHolder.instance.scene;
        GameState st = game.state;
        synchronized (st.lock) {
            st.startLevel(2, 3, 500, 0, 0, false);
        }
        game.changeScreen(1);
        // Moving to level 2 writes the record; level 3 does not, and the record still holds 2.
        assertEquals(2, saved().level);
        st.level = 3;
        game.changeScreen(1);
        assertEquals(2, saved().level);

        for (int i = 0; i < 16; i++) {
            // Fills the table with 16000 down to 1000, and levels 16 down to 1.
            st.scoreTable[i] = (16 - i) * 1000;
            st.levelTable[i] = 16 - i;
        }
        int difficulty = st.difficulty;
        st.lives = 0;
        st.score = 8500;
        st.level = 7;
        // At 8500 the score goes in below 9000 at row 8 and 1000 drops off; level 7 goes into row
        // 8. The difficulty rises by one, the level goes back to 1, and the table is saved.
        game.showHighScores();
        int[] table = {16000, 15000, 14000, 13000, 12000, 11000, 10000, 9000, 8500, 8000, 7000, 6000, 5000, 4000, 3000, 2000};
        assertArrayEquals(table, st.scoreTable);
        assertEquals(8, st.selectedRow);
        assertEquals(7, st.levelTable[8]);
        assertEquals(difficulty + 1, st.difficulty);
        assertEquals(1, st.level);
        assertArrayEquals(table, saved().scoreTable);
        st.lives = 0;
        st.score = 8500;
        game.showHighScores();
        // An equal 8500 goes below the one already there, at row 9, and 2000 drops off, leaving
        // 3000 last.
        assertEquals(9, st.selectedRow);
        assertEquals(8500, st.scoreTable[9]);
        assertEquals(3000, st.scoreTable[15]);
        st.lives = 0;
        st.score = 100;
        game.showHighScores();
        // 100 is below the last row's 3000, so nothing goes in and selectedRow is -1, yet the
        // difficulty still rises, three steps after three games over.
        assertEquals(-1, st.selectedRow);
        assertEquals(3000, st.scoreTable[15]);
        assertEquals(difficulty + 3, st.difficulty);
    }
}
