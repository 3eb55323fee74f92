/*
 * Starts the MIDlet and checks that the game screen's host is that MIDlet. Loading must reach
 * loadState 7 within 20 s, and the game thread must run with appState 2.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsItsThreadAndFinishesLoading() {
        GameScreen game = Emu.start();
        assertSame(Emu.midlet, game.host);
        Emu.until(() -> game.loadState == 7, 20000, "the loading phase to complete");
        assertTrue("the game thread runs", Emu.isAlive());
        assertEquals(2, Emu.midlet.appState);
    }
}
