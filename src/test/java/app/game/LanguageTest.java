/*
 * Starts in language 2, whose texts are German, and switches to language 1, French, through
 * Options and the flag screen. It then restarts the MIDlet to check the choice was stored: the new
 * start skips the language question on screen 1 and shows French labels.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void chosenLanguageSwitchesTheTextsAndIsKeptForTheNextStart() {
        GameScreen game = Emu.toMainMenu(2, false);
        assertEquals(2, game.language);
        assertEquals("Spielen", Emu.text(game.getTable(0)[0]));
        assertEquals("OK", Emu.label(game.leftLabel));

        // Options > Language: the flag screen, one step back to French
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(11, 5000);
        Emu.key(Emu.FIRE);
        Emu.screen(16, 5000);
        Emu.keys(Emu.UP, Emu.FIRE);
        Emu.screen(11, 5000);
        assertEquals("Langue", Emu.text(game.getTable(2)[0]));

        game = Emu.restart();
        Emu.screen(2, 30000);
        assertFalse("no language question on the next start", Emu.screens.contains(1));
        assertEquals(1, game.language);
        assertEquals("Oui", Emu.label(game.leftLabel));
    }
}
