/*
 * Skips three levels with the secret code to reach the stage-3 fork and checks the saved route. It
 * moves the choice between levels 3 and 4 with right and left, then opens and declines the quit
 * question. Finally it starts the chosen level 3.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageMapTest {
    @Test
    public void forkChoiceQuitPromptAndStartOfTheChosenLevel() {
        GameScreen game = Emu.newGameWithSecretCode();
        for (int stage = 0; stage < 3; stage++) {
            Emu.skipLevel();
        }
        // stage 3 is a fork: levels 3 and 4
        assertEquals(3, game.currentStage);
        // The save holds one int per stage from offset 28, so stage 2's level is read at 28 + 8 =
        // 36 and must be 2.
        assertEquals("the route so far is saved", 2, GameScreen.readInt(game.saveData, 28 + 2 * 4));
        Emu.key(Emu.RIGHT);
        Emu.onMap(5000);
        assertEquals(4, game.chosenLevel);
        Emu.key(Emu.LEFT);
        Emu.onMap(5000);
        assertEquals(3, game.chosenLevel);

        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(15, 5000);
        assertEquals(7, game.dialogTextId);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.onMap(5000);

        Emu.key(Emu.FIRE);
        Emu.until(() -> game.playMode == 0 && game.scene == 0, 10000, "the battle level");
        assertEquals(3, game.currentLevel);
    }
}
