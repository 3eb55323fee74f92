/*
 * Uses the secret code to skip to two flight levels. Level 2 is flown to its end item, which must
 * add one life before the results. Level 5, reached by the left branch of the fork, is flown into
 * the enemies until the failed message and then the results.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlightLevelTest {
    @Test
    public void flightLevelIsWonByItsEndItemAndFailedWhenHealthRunsOut() {
        GameScreen game = Emu.newGameWithSecretCode();
        Emu.skipLevel();
        Emu.skipLevel();
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.playMode == 5, 10000, "the flight level");
        assertEquals(2, game.currentLevel);
        int lives = game.playerStats[17];
        Emu.play(() -> game.playMode == 1, 150000, false);
        assertEquals("the end item gives a life", lives + 1, game.playerStats[17]);
        // Three FIRE presses lead from the results back to the map, where the next stage waits.
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        Emu.onMap(10000);

        // level 5 is the next flight level, after the fork; this time it is flown into the enemies
        Emu.key(Emu.LEFT);
        Emu.onMap(5000);
        Emu.skipLevel();
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.playMode == 5, 10000, "the flight level");
        assertEquals(5, game.currentLevel);
        Emu.play(() -> game.scene == 22, 150000, true);
        // The short wait gives the game thread time after the scene change before dialogTextId is
        // read.
        Emu.sleep(300);
        assertEquals("the failed message", 24, game.dialogTextId);
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.playMode == 1, 10000, "the results");
    }
}
