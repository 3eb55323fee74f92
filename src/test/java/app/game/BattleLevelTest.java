package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleLevelTest {
    @Test
    public void levelZeroIsFoughtThroughToItsClearNewMoveAndResults() {
        GameScreen game = Emu.newGame();
        Emu.key(Emu.FIRE);
        Emu.play(() -> game.challengeLevel == 0, 30000, false);
        int hp = game.playerStats[3];
        int[] upgrades = {game.playerStats[24], game.playerStats[25], game.playerStats[26], game.playerStats[27]};

        // stage clear: the last wave is beaten and two upgrade orbs are taken
        Emu.play(() -> game.animCodeA == 24, 240000, false);
        Emu.screen(24, 5000);
        assertEquals("two orbs taken", 2, game.frameIndex2);
        int gained = game.playerStats[24] + game.playerStats[25] + game.playerStats[26] + game.playerStats[27]
            - upgrades[0] - upgrades[1] - upgrades[2] - upgrades[3];
        assertEquals("two upgrades", 2, gained);
        assertTrue("the hero walked through the sections", game.cameraPos > 600);
        assertTrue("enemies were beaten", game.damageDealt > 0);
        assertEquals(17, game.activeSlot);

        // the new move of one cleared level: skill 3
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.activeSlot == 18, 5000, "the new move");
        Emu.screen(24, 5000);
        assertEquals("one battle level cleared", 1, game.playerStats[28]);
        assertEquals("skill 3 opens at one cleared level", 3, game.currentKey);
        Emu.key(Emu.FIRE);

        // results: the lines, then the level total is added to the score, then the map
        Emu.until(() -> game.challengeLevel == 1, 10000, "the results");
        Emu.until(() -> game.resultPhase >= 2, 10000, "the result lines");
        assertEquals(game.counters2[0] + game.counters2[1] + game.counters2[2], game.counters2[3]);
        assertEquals(game.counters2[3], game.playerScore);
        assertTrue(game.playerScore > 0);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        Emu.onMap(10000);
        assertEquals(1, game.currentStage);
        assertTrue(hp > 0);
    }

    @Test
    public void aWalkingUnitStopsShortOfAnotherUnitByThatUnitsWidth() {
        GameScreen game = Emu.newGame();
        Emu.key(Emu.FIRE);
        Emu.play(() -> game.challengeLevel == 0 && game.animCodeA == 0 && game.carData != null, 30000, false);
        game.paused2 = true;
        Emu.sleep(300);
        for (int i = 1; i < 15; i++) {
            game.entities[i][2] = 0;
        }
        game.entities[0][0] = game.cameraPos - 200;
        for (int[] unit : game.carData) {
            unit[0] = 14;
        }
        // unit 0 walks right toward x 120; another enemy (15 px half width) stands 31 px ahead
        int walker = game.addEntity(2, 0, game.cameraPos + 60, 16);
        game.addEntity(2, 1, game.cameraPos + 91, 16);
        int[] unit = game.carData[0];
        unit[0] = 2;
        unit[1] = walker;
        unit[2] = 10;
        unit[4] = 0;
        unit[7] = 1;
        unit[12] = -1;
        unit[13] = 1;
        unit[16] = 50;
        unit[18] = game.cameraPos + 120;
        unit[19] = 16;
        game.updateEntities();
        assertEquals("one more step would touch the other unit", game.cameraPos + 60, game.entities[walker][0]);
    }
}
