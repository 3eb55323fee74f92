/*
 * During a battle, gives the display to a plain Form and waits for the game's paused flag. It then
 * hands the display back and expects the pause notice on screen 22, after which FIRE returns to
 * play in playMode 0.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void hidingTheScreenDuringALevelOpensThePauseBox() {
        GameScreen game = Emu.newGame();
        InGameMenuTest.toBattle(game);
        // another screen takes the display (a call, say), then the game comes back
        Emu.midlet.display.setCurrent(new Form("call"));
        Emu.until(() -> game.paused, 5000, "hideNotify");
        Emu.midlet.display.setCurrent(game);
        Emu.screen(22, 10000);
        assertEquals("the pause notice", 0, game.dialogTextId);
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.scene == 0, 5000, "play to continue");
        assertEquals(0, game.playMode);
    }
}
