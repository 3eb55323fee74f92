/*
 * Opens About, the fifth main-menu item, whose text's &2 placeholder is filled from textArgs[1]
 * with the version. It then opens Extras, the item above, which shows text 131089 before the game
 * is completed. FIRE closes each back to screen 9.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBoxTest {
    @Test
    public void aboutAndExtrasOpenTheirTextAndCloseBackToTheMenu() {
        GameScreen game = Emu.toMainMenu(0, false);
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(21, 5000);
        assertEquals(131086, game.dialogTextId);
        assertEquals("&1@Version &2@Test data build.", Emu.text(131086));
        assertEquals("the version fills &2", "1.2.8", GameScreen.textArgs[1].toString());
        Emu.key(Emu.FIRE);
        Emu.screen(9, 5000);

        Emu.keys(Emu.UP, Emu.FIRE);
        Emu.screen(21, 5000);
        assertEquals("extras before the game is completed", 131089, game.dialogTextId);
        Emu.key(Emu.FIRE);
        Emu.screen(9, 5000);
    }
}
