/*
 * Follows a first run to the main menu: five timed splashes, the language question on screen 1
 * answered with FIRE, and the screen 2 question with Yes and No labels. It ends on screen 9, in
 * English, after exactly the listed sequence of screens.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstRunGoesThroughSplashesAndQuestionsToTheMainMenu() {
        GameScreen game = Emu.start();
        Emu.until(() -> game.scene == 5, 10000, "the splash screens");
        long splashStart = System.currentTimeMillis();
        Emu.screen(1, 30000);
        // Five splashes of 2 s make 10000 ms. The 9500 ms bound leaves half a second of slack.
        assertTrue("five splashes of about 2 s", System.currentTimeMillis() - splashStart > 9500);
        assertTrue("all five splashes were shown", game.splashIndex >= 5);
        Emu.key(Emu.FIRE);
        Emu.screen(2, 5000);
        assertEquals("Yes", Emu.label(game.leftLabel));
        assertEquals("No", Emu.label(game.rightLabel));
        Emu.key(Emu.FIRE);
        Emu.screen(9, 10000);
        assertEquals(Arrays.asList(4, 5, 1, 2, 6, 7, 8, 9), Emu.screens);
        assertEquals("OK", Emu.label(game.leftLabel));
        assertEquals("Play", Emu.text(game.getTable(0)[0]));
    }
}
