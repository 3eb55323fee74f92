/*
 * With no saved game, opens the high-score list from the Play menu. It checks the five default
 * scores and the first name, then that one FIRE press closes the list back to the Play menu on
 * screen 10.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreListTest {
    @Test
    public void defaultScoresArePagedBackToThePlayMenu() {
        GameScreen game = Emu.toMainMenu(0, false);
        Emu.key(Emu.FIRE);
        Emu.screen(10, 5000);
        // no saved game: Continue is hidden, so High scores is the second item
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.screen(13, 5000);
        assertArrayEquals(new int[] {5000, 2500, 1666, 1250, 1000}, game.highScores);
        assertEquals("ERA", new String(game.highScoreNames[0]));
        int pages = 0;
        while (game.scene == 13) {
            pages++;
            Emu.key(Emu.FIRE);
            Emu.sleep(300);
        }
        Emu.screen(10, 5000);
        assertEquals(1, pages);
    }
}
