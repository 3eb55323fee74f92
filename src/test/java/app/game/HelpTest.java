/*
 * Opens the help menu on screen 12 from the main menu. For each of its three topics in turn, it
 * checks the text id shown on screen 21 and counts the FIRE presses that close it: two for the
 * first topic, one for the others.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void eachTopicOpensItsTextAndPagesBackToTheHelpMenu() {
        GameScreen game = Emu.toMainMenu(0, false);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.screen(12, 5000);
        int[] topics = {131083, 262144, 327680};
        for (int topic = 0; topic < 3; topic++) {
            if (topic > 0) {
                Emu.key(Emu.DOWN);
            }
            Emu.key(Emu.FIRE);
            Emu.screen(21, 5000);
            assertEquals(topics[topic], game.dialogTextId);
            int pages = 0;
            while (game.scene == 21) {
                // The bound of six makes a text that never closes fail the test instead of looping
                // forever.
                assertTrue("pages end", ++pages < 6);
                Emu.key(Emu.FIRE);
                Emu.sleep(300);
            }
            assertEquals("pages of topic " + topic, topic == 0 ? 2 : 1, pages);
            Emu.screen(12, 5000);
        }
    }
}
