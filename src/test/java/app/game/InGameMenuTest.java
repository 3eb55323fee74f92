/*
 * Tries each entry of the pause menu opened by the left soft key in a battle: Resume; Restart
 * level, declined and then accepted; Main menu; and Exit game, from a level reached through
 * Continue. The static toBattle helper, also used by other tests, presses FIRE on the map and
 * plays until the battle runs with sectionState at least 1. It is called again after each part
 * that left the battle.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    static void toBattle(GameScreen game) {
        Emu.key(Emu.FIRE);
        Emu.play(() -> game.playMode == 0 && game.scene == 0 && game.sectionState >= 1, 60000, false);
    }

    @Test
    public void resumeRestartQuitAndExitFromTheInGameMenu() {
        GameScreen game = Emu.newGame();
        toBattle(game);

        Emu.key(Emu.SOFT_LEFT);
        Emu.screen(25, 5000);
        Emu.key(Emu.FIRE); // Resume
        Emu.until(() -> game.scene == 0, 5000, "play to resume");

        // Restart level, asked first: no, then yes
        Emu.key(Emu.SOFT_LEFT);
        Emu.screen(25, 5000);
        Emu.keys(Emu.UP, Emu.FIRE);
        Emu.screen(15, 5000);
        assertEquals(8, game.dialogTextId);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(25, 5000);
        Emu.key(Emu.FIRE);
        Emu.screen(15, 5000);
        Emu.play(() -> game.scene == 0, 5000, false);
        // finishFlag, playMode and roundIndex all at 0 mark the level as started again from its
        // first section.
        Emu.until(() -> game.finishFlag == 0 && game.playMode == 0 && game.roundIndex == 0, 30000, "the level to restart");
        assertEquals(0, game.currentLevel);
        // Three lives again shows the player state was reloaded, not kept from the run before the
        // restart.
        assertEquals("reloaded from the map save", 3, game.playerStats[17]);

        // Quit to the main menu
        toBattle(game);
        Emu.key(Emu.SOFT_LEFT);
        Emu.screen(25, 5000);
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE); // from Restart, two down is Main menu
        Emu.screen(15, 5000);
        assertEquals(7, game.dialogTextId);
        Emu.key(Emu.FIRE);
        Emu.screen(9, 15000);
        // Screen 27 must have appeared on the way back to screen 9.
        assertTrue(Emu.screens.contains(27));

        // Exit the game, from a level reached by Continue
        Emu.key(Emu.FIRE);
        Emu.screen(10, 5000);
        Emu.key(Emu.FIRE);
        Emu.onMap(10000);
        toBattle(game);
        Emu.key(Emu.SOFT_LEFT);
        Emu.screen(25, 5000);
        Emu.keys(Emu.DOWN, Emu.FIRE); // from Main menu, one down is Exit game
        Emu.screen(15, 5000);
        assertEquals(6, game.dialogTextId);
        Emu.key(Emu.FIRE);
        Emu.until(() -> !Emu.isAlive(), 10000, "the MIDlet to end");
        assertEquals(0, Emu.midlet.appState);
    }
}
