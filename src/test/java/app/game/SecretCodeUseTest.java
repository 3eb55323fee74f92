/*
 * Before the secret code, the map's star key leaves the stage at 0. Once the code is typed on the
 * main menu and Continue is chosen, a skip moves to stage 1 and records level 0 in levelResults
 * and in saveData at offset 28. It also offers level 1.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretCodeUseTest {
    @Test
    public void afterTheCodeTheMapsSkipKeyMarksTheLevelDoneAndMovesOn() {
        GameScreen game = Emu.newGame();
        Emu.key('*');
        Emu.sleep(500);
        assertEquals("no skip without the code", 0, game.currentStage);

        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(15, 5000);
        Emu.key(Emu.FIRE);
        Emu.screen(9, 10000);
        Emu.typeSecretCode();
        Emu.key(Emu.FIRE);
        Emu.screen(10, 5000);
        Emu.key(Emu.FIRE); // Continue
        Emu.onMap(10000);
        Emu.skipLevel();
        assertEquals(1, game.currentStage);
        assertEquals("level 0 is recorded as played at stage 0", 0, game.levelResults[0]);
        assertEquals("and saved", 0, GameScreen.readInt(game.saveData, 28));
        assertEquals(1, game.chosenLevel);
    }
}
