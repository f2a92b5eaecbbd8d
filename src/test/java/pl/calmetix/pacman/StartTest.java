/*
 * Checks the first launch with Start's helpers: start() builds the activity without a content
 * server or script, the shared PacmanGame is read through GameHolder.instance, dialog id 1 is
 * expected to be open, and key 23 must close it and activate the content.
 */
package pl.calmetix.pacman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstStartShowsMainMenuUnderLicenseAndAcceptingClosesIt() throws Exception {
        Start start = new Start();
        start.start();
        PacmanGame game = (PacmanGame) GameHolder.instance.scene;
        assertTrue(game.getScreen() instanceof GameScreen);
        OptionMenu license = game.host.activeDialog;
        assertEquals(1, license.menuId);
        Start.pass(300);
        // Pixel (1,1) of the menu background must appear one pixel inside the dialog's top-left
        // corner in the back buffer, which shows the dialog was drawn there after 300 ms.
        assertEquals(game.host.menuBackground.bitmap.getPixel(1, 1), game.bitmap.getPixel(license.x + 1, license.y + 1));
        start.step("key 23");
        assertNull(game.host.activeDialog);
        assertTrue(game.host.content.activated);
    }
}
