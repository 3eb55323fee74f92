/*
 * Checks that a single updateUnits call leaves a blocked walking unit where it stands. In a paused
 * battle, field 2 of entities 1 to 14 is zeroed and entity 0 is moved 200 px left of the camera.
 * Every enemy record is overwritten before the two units are added and enemy record 0 is filled by
 * hand. Afterwards the walker's x must still be cameraPos + 60.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitBlockingTest {
    @Test
    public void aWalkingUnitStopsShortOfAnotherUnitByThatUnitsWidth() {
        GameScreen game = Emu.newGame();
        Emu.key(Emu.FIRE);
        Emu.play(() -> game.playMode == 0 && game.scene == 0 && game.enemies != null, 30000, false);
        game.paused = true;
        Emu.sleep(300);
        for (int i = 1; i < 15; i++) {
            game.entities[i][2] = 0;
        }
        game.entities[0][0] = game.cameraPos - 200;
        for (int[] unit : game.enemies) {
            unit[0] = 14;
        }
        // unit 0 walks right toward x 120; another enemy (15 px half width) stands 31 px ahead
        int walker = game.addEntity(2, 0, game.cameraPos + 60, 16);
        game.addEntity(2, 1, game.cameraPos + 91, 16);
        int[] unit = game.enemies[0];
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
        game.updateUnits();
        assertEquals("one more step would touch the other unit", game.cameraPos + 60, game.entities[walker][0]);
    }
}
