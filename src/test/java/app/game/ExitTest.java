/*
 * Drives the main menu's exit entry. Declining the question returns to screen 9 with the game
 * thread still alive. Accepting it must pass screens 29 and 30, set appState to 0, end the thread
 * and hand the emulator's current MIDlet back.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenShowsTwoGoodbyeScreensAndEndsTheMidlet() {
        GameScreen game = Emu.toMainMenu(0, false);
        Emu.keys(Emu.UP, Emu.FIRE);
        Emu.screen(14, 5000);
        assertEquals("Exit the game?", Emu.text(game.getTable(6)[0]));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(9, 5000);
        assertTrue(Emu.isAlive());

        Emu.key(Emu.FIRE);
        Emu.screen(14, 5000);
        Emu.key(Emu.FIRE);
        Emu.until(() -> !Emu.isAlive(), 10000, "the MIDlet to end");
        assertTrue(Emu.screens.containsAll(java.util.Arrays.asList(29, 30)));
        assertEquals(0, Emu.midlet.appState);
        assertFalse(Emu.isAlive());
        // This is waited for on its own, since the hand-back is not required to have happened when
        // the thread ended.
        Emu.until(() -> MIDletBridge.getCurrentMIDlet() != Emu.midlet, 5000, "notifyDestroyed to hand back to the emulator");
    }
}
