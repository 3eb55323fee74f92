/*
 * Checks the state of a new game: stage 0, level 0 offered, three lives, no score and an immediate
 * save. It then goes back to the main menu, where New game now sits below Continue and asks for
 * confirmation. Accepting reopens the map at stage 0.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameOpensTheMapAtStageZeroAndAsksBeforeOverwritingASave() {
        GameScreen game = Emu.newGame();
        assertEquals(0, game.currentStage);
        assertEquals("level 0 is offered", 0, game.chosenLevel);
        assertEquals(3, game.playerStats[17]);
        assertEquals(0, game.playerScore);
        assertEquals("the new game is saved at once", 0, game.saveData[0]);

        // back to the main menu; Play now offers Continue first, and New game asks
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(15, 5000);
        Emu.key(Emu.FIRE);
        Emu.screen(9, 10000);
        Emu.key(Emu.FIRE);
        Emu.screen(10, 5000);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.screen(14, 5000);
        assertEquals("Start a new game? The saved game will be lost.", Emu.text(game.getTable(game.dialogTextId)[0]));
        Emu.key(Emu.FIRE);
        Emu.onMap(10000);
        assertEquals(0, game.currentStage);
    }
}
