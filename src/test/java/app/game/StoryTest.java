/*
 * Starts level 0 of a new game and checks its story in order: the prologue text on screen 20, then
 * the cut-scene in playMode 2 with dialog 393216 on screen 23. The battle follows and stops at
 * scene 23 for section 1's message (dialog 393217, roundIndex 1) until FIRE lets it go on.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {
    @Test
    public void levelZeroShowsThePrologueItsCutSceneAndItsInLevelMessage() {
        GameScreen game = Emu.newGame();
        Emu.key(Emu.FIRE);
        Emu.screen(20, 10000);
        assertEquals("Raiders have crossed the river and burned the farms.@No army is coming.@You take your blade and ride out alone.",
            Emu.text(196608));
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.playMode == 2, 10000, "the cut-scene");
        Emu.screen(23, 10000);
        assertEquals(393216, game.dialogTextId);
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.playMode == 0, 10000, "the battle");
        // the message of section 1
        Emu.play(() -> game.scene == 23, 120000, false);
        Emu.sleep(300);
        assertEquals(393217, game.dialogTextId);
        assertEquals(1, game.roundIndex);
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.scene == 0, 5000, "the battle to go on");
    }
}
