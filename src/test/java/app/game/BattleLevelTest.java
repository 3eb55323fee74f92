/*
 * Plays a new game's first battle level through Emu up to the stage-clear screen. It then checks
 * the two orb upgrades, the distance walked, the damage dealt, the new-move screen opening skill
 * 3, and that the result lines add up to the score before the map moves to stage 1.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleLevelTest {
    @Test
    public void levelZeroIsFoughtThroughToItsClearNewMoveAndResults() {
        GameScreen game = Emu.newGame();
        Emu.key(Emu.FIRE);
        Emu.play(() -> game.playMode == 0, 30000, false);
        // Hit points and the four upgrade stats are read as soon as play mode 0 starts, before any
        // fight, so only gains made in this level count.
        int hp = game.playerStats[3];
        int[] upgrades = {game.playerStats[24], game.playerStats[25], game.playerStats[26], game.playerStats[27]};

        // stage clear: the last wave is beaten and two upgrade orbs are taken
        Emu.play(() -> game.scene == 24, 240000, false);
        Emu.screen(24, 5000);
        assertEquals("two orbs taken", 2, game.pickupCount);
        // The upgrade gain is the sum of the four stats minus their sum at the start.
        int gained = game.playerStats[24] + game.playerStats[25] + game.playerStats[26] + game.playerStats[27]
            - upgrades[0] - upgrades[1] - upgrades[2] - upgrades[3];
        assertEquals("two upgrades", 2, gained);
        assertTrue("the hero walked through the sections", game.cameraPos > 600);
        assertTrue("enemies were beaten", game.damageDealt > 0);
        assertEquals(17, game.dialogTextId);

        // the new move of one cleared level: skill 3
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.dialogTextId == 18, 5000, "the new move");
        Emu.screen(24, 5000);
        assertEquals("one battle level cleared", 1, game.playerStats[28]);
        assertEquals("skill 3 opens at one cleared level", 3, game.unlockedSkill);
        Emu.key(Emu.FIRE);

        // results: the lines, then the level total is added to the score, then the map
        Emu.until(() -> game.playMode == 1, 10000, "the results");
        Emu.until(() -> game.resultPhase >= 2, 10000, "the result lines");
        // The level total must equal the sum of the three lines and, after this first level, the
        // whole score.
        assertEquals(game.resultValues[0] + game.resultValues[1] + game.resultValues[2], game.resultValues[3]);
        assertEquals(game.resultValues[3], game.playerScore);
        assertTrue(game.playerScore > 0);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        Emu.onMap(10000);
        assertEquals(1, game.currentStage);
        assertTrue(hp > 0);
    }
}
