/*
 * Types digits on the main menu and checks that allSkillsUnlocked becomes 1 only on the code's
 * last digit. A wrong digit must not leave earlier digits counted.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretCodeTest {
    @Test
    public void typingTheCodeOnTheMainMenuSetsTheFlag() {
        GameScreen game = Emu.toMainMenu(0, false);
        // a wrong digit starts the count again
        Emu.keys('8', '4', '4');
        assertEquals(0, game.allSkillsUnlocked);
        Emu.keys('8', '4', '8', '3', '6', '3', '1');
        assertEquals(0, game.allSkillsUnlocked);
        Emu.key('6');
        assertEquals(1, game.allSkillsUnlocked);
    }
}
