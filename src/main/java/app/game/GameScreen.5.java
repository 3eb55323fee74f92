package app.game;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    public long startTime;
    public long lastTick = 0L;
    public static boolean paused = false;
    public int tickCount = 0;
    public Graphics graphics;
    public Graphics bufferGraphics;
    public byte menuState;
    public StringBuffer[] textLines;
    public static Graphics screenGraphics;
    public static char[] charBuffer = new char[64];
    public int[] workBuffer;
    public Random random;
    public int[] counters;
    public byte[] frameMap = {6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12};
    public int[] skyColors = new int[7];
    public byte[] stageInfo = new byte[48];
    public int[][] spawnOptions = {new int[0], new int[]{0}, new int[]{0, 0}, new int[]{0, 1}, new int[]{0, 1, 1}, new int[]{0, 0, 1}, new int[]{0, 0, 2}, new int[]{0, 1, 2}, new int[]{1}, new int[]{1, 2}, new int[]{1, 1}, new int[]{1, 1, 2}, new int[]{1, 1, 1, 1}, new int[]{2}, new int[]{2, 2}};
    public byte[] levelData = new byte[72];
    public byte[] waveData = new byte[120];
    public byte[] thresholds = {2, 5, 9};
    public int[][] hitSizes = {new int[]{5, 2}, new int[]{15, 2}, new int[]{7, 2}, new int[]{5, 2}, new int[]{7, 2}, new int[]{2, 2}, new int[]{7, 2}, new int[]{8, 3}, new int[]{15, 9}};
    public byte[] spriteSets = new byte[16];
    public int[] partTiles = new int[128];
    public int[] setStrides = new int[21];
    public byte[][] frameData = new byte[7][];
    public byte[][] animIndex = new byte[7][];
    public int[] eventTable = new int[33];
    public byte[][] attackData = new byte[13][10];
    public byte[][] enemyTypes = new byte[15][9];
    public int[] itemAnims = new int[21];
    public byte[] trailDelays = {1, 3, 6, 2, 5, 0};
    public long pauseTime;
    public int state = 4;
    public int nextState = 4;
    public int selection = 0;
    public int eventId = 0;
    public int counter = 0;
    public int hitCount = 0;
    public int scrollLock = 0;
    public int pendingSlot = -1;
    public int eventReady;
    public int hudMode;
    public int level;
    public int shadowX;
    public int scrollDelta;
    public int specialCount;
    public int waveStep;
    public int section;
    public int sectionProgress;
    public int waveIndex;
    public int viewOffsetY;
    public int backdrop;
    public int parallaxScale;
    public Image groundImage;
    public Image skyImage;
    public int layerCount;
    public int skyVisible;
    public int scrollTarget;
    public int floorTop;
    public int bossState;
    public int flashTimer;
    public int flashTile;
    // Entity slots: x, y, kind, owner index, section, draw flags
    public int[][] entities;
    public int[] drawOrder;
    public int[][] enemies;
    public int[] player;
    public int[][] crates;
    public int[][] shooters;
    public int[][] effects;
    public int[][] triggers;
    public int[][] waveSlots;
    public int[] itemCounts;
    public int[] attackBox;
    public int[] targetBox;
    public Image[] tileImages;
    public Image[] layerImages;
    public int[] stageRow;
    public Image[] extraImages;
    public int[][] barrels;
    public int[][] bombs;
    public int[] boss;
    public int waterEffect;
    public int[] waveBob = {0, 0, 1, 1, 1, 2, 2, 3, 4, 3, 2, 2, 1, 1};
    public int scrollX;
    public int groundY;
    public int horizonY;
    public int chargeLevel;
    public int chargeFull;
    public int delay;
    public int[] slotFlags = new int[6];
    public int playMode;
    public int loadStep;
    public int elapsed;
    public int frame;
    public int boxX;
    public int boxY;
    public int boxNear;
    public int boxFar;
    public int sectionState = 1;

    public void recalcStats() {
        // Maximum health grows by 45 per player[24] step (1 gives 135), and current health is
        // refilled to it.
        this.player[3] = 90 + (this.player[24] * 45);
        this.player[2] = this.player[3];
        // At player[26] = 0 the power is 8, so attackTargets deals each cell's base damage
        // unscaled.
        this.player[15] = 8 + (3 * this.player[26]);
        this.player[16] = this.player[25];
    }

    public void resetLevel() {
        this.tileImages = new Image[4];
        this.entities = new int[15][6];
        this.drawOrder = new int[15];
        int spare = 0;
        for (int idx = 0; idx < 15; idx++) {
            this.drawOrder[idx] = idx;
        }
        this.sectionState = 1;
        this.scrollDelta = 0;
        // With the default height of 176, this is 80 + 40 = 120, three quarters of the area above
        // the bottom 15 rows. groundY below is 16 higher, at 104.
        this.horizonY = ((screenHeight - 15) >> 1) + ((screenHeight - 15) >> 2);
        this.floorTop = this.horizonY;
        this.scrollX = 0;
        this.scrollTarget = 0;
        this.stageRow = this.stageTable[this.level];
        this.backdrop = this.stageRow[0];
        this.section = 0;
        this.sectionProgress = 0;
        // stageInfo holds 4 bytes per backdrop: [1] is a parallax shift, [2] is a sky-image flag
        // and [3] is a skyColors index. A shift of 0..7 gives scales from 128 down to 1.
        this.parallaxScale = 1 << (7 - this.stageInfo[(this.backdrop * 4) + 1]);
        this.groundY = (((screenHeight - 15) >> 1) + ((screenHeight - 15) >> 2)) - 16;
        for (int idx = 0; idx < 15; idx++) {
            this.entities[idx][2] = 0;
        }
        this.scrollLock = 0;
    }

    public int addEntity(int kind, int owner, int x, int y) {
        int slot;
        // Callers must leave a free slot: the scan has no bound, and with all 15 slots in use it
        // runs off the end of entities and throws ArrayIndexOutOfBoundsException.
        for (slot = 0; this.entities[slot][2] != 0; slot++) {
        }
        this.entities[slot][0] = x;
        this.entities[slot][1] = y;
        this.entities[slot][2] = kind;
        this.entities[slot][3] = owner;
        this.entities[slot][4] = this.section;
        this.entities[slot][5] = 0;
        // Kinds 2 and 7 get a health bar (flag 8). Kinds 1, 2, 9 and 10 are drawn from glyphs
        // (flag 128).
        if (kind == 2 || kind == 7) {
            int i2 = slot;
            this.entities[i2][5] = this.entities[i2][5] | 8;
        }
        if (kind == 2 || kind == 1 || kind == 10 || kind == 9) {
            int i3 = slot;
            this.entities[i3][5] = this.entities[i3][5] | 128;
        }
        return slot;
    }

    public void sortDrawOrder() {
        int swapped = 1;
        while (swapped == 1) {
            swapped = 0;
            for (int idx = 1; idx < 15; idx++) {
                int prev = this.drawOrder[idx - 1];
                int cur = this.drawOrder[idx];
                // Bubble sort by y, ascending, so entities lower on screen are drawn later and
                // appear in front. The strict comparison keeps equal-y entries in their current
                // order. Empty slots are sorted too but skipped when drawing.
                if (this.entities[cur][1] < this.entities[prev][1]) {
                    this.drawOrder[idx - 1] = cur;
                    this.drawOrder[idx] = prev;
                    swapped = 1;
                }
            }
        }
    }

    public void updateTimers() {
        for (int idx = 0; idx < 4; idx++) {
            int[] enemy = this.crates[idx];
            int ent = enemy[3];
            if (enemy[2] == 1) {
                enemy[4] = enemy[4] - 1;
                int i2 = ent;
                this.entities[i2][5] = this.entities[i2][5] | 16;
                if (enemy[4] == 0) {
                    enemy[2] = 2;
                    int i3 = ent;
                    this.entities[i3][5] = this.entities[i3][5] & -17;
                    if (enemy[1] != 3) {
                        addEntity(4, enemy[1], this.entities[ent][0], this.entities[ent][1]);
                    }
                    // The crate's entity slot is freed only after addEntity, so the spawned drop
                    // cannot reuse that slot and the position is read before the slot is released.
                    this.entities[ent][2] = 0;
                }
            }
        }
    }

    public int getSlotX(int slot) {
        int spacing = 32;
        if (this.playMode == 2) {
            spacing = screenWidth / 5;
        }
        // slot / 3 picks a column spaced per playMode, and slot % 3 nudges by 5 within it. Each
        // section is 160 wide. For example, slot 4 in section 1 with spacing 32 gives 32 + 160 +
        // 16 + 5 = 213.
        return (slot / 3 * spacing) + (this.section * 160) + (spacing >> 1) + (slot % 3 * 5);
    }

    public int getLaneOffset(int lane) {
        // Lanes repeat every 3 and map to 5, 15 and 25.
        return (lane % 3 * 10) + 5;
    }

    /**
     * Rectangles are [left, top, right, bottom], and only rectA is shifted by dx, dy. Comparisons
     * are strict, so edges that just touch count as overlapping.
     */
    public int rectsOverlap(int[] rectA, int[] rectB, int dx, int dy) {
        if (rectA[2] + dx < rectB[0]) {
            return 0;
        }
        if (rectA[0] + dx > rectB[2]) {
            return 0;
        }
        if (rectA[1] + dy > rectB[3]) {
            return 0;
        }
        if (rectA[3] + dy < rectB[1]) {
            return 0;
        }
        return 1;
    }

    public boolean advanceAction() {
        // Returns true once step 4 of the wave has been used. Otherwise it advances one step and
        // returns false.
        if (this.waveStep + 1 < 5) {
            this.waveStep++;
            // Each wave holds 5 bytes in waveData. The high nibble selects a row of spawnOptions
            // and must stay below 15, its row count. The low two bits are the arg given to one
            // picked slot.
            byte kind = (byte) ((this.waveData[(this.waveIndex * 5) + this.waveStep] >> 4) & 15);
            int count = 0;
            int[] options = this.spawnOptions[kind];
            int pick = 0;
            byte arg = 3;
            // Kind 0 has no options, so count stays 0 and every slot below is marked with state 2.
            if (kind != 0) {
                arg = (byte) (this.waveData[(this.waveIndex * 5) + this.waveStep] & 3);
                count = options.length;
                // nextInt() can be negative, so the remainder is folded to 0..count-1 before it
                // selects the slot that receives arg.
                pick = this.random.nextInt() % count;
                if (pick < 0) {
                    pick = -pick;
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                if (slot < count) {
                    this.waveSlots[slot][1] = 0;
                    this.waveSlots[slot][0] = options[slot];
                    if (slot == pick) {
                        this.waveSlots[slot][2] = arg;
                    } else {
                        this.waveSlots[slot][2] = 3;
                    }
                } else {
                    this.waveSlots[slot][1] = 2;
                }
            }
            return false;
        }
        return true;
    }

    public boolean attackTargets(int attacker, int cellBase, boolean p3) {
        int[] self = this.entities[attacker];
        int spriteKind = self[2] - 1;
        int facing = 1;
        int reach = this.hitSizes[spriteKind][1] + 3;
        int kind = this.entities[attacker][2];
        int owner = self[3];
        boolean hit = false;
        int power = 8;
        int side = 1;
        if (kind == 1) {
            facing = this.player[10];
            power = this.player[15];
        } else if (kind == 2) {
            int[] car = this.enemies[owner];
            facing = car[10];
            int shape = car[15];
            power = this.enemyTypes[shape][2];
            side = car[10];
            cellBase += 7;
        } else if (kind == 8) {
            cellBase += 9;
        } else if (kind == 5) {
            cellBase += 9;
            side = this.shooters[owner][0];
        }
        byte[] cell = this.attackData[cellBase];
        byte cellValue = cell[7];
        // Damage is scaled in eighths of power, so the default power of 8 yields cell[1] exactly.
        // For example, cell[1] = 12 with power 11 gives 132 >> 3 = 16.
        int dmg = (cell[1] * power) >> 3;
        this.boxX = self[0];
        this.boxY = self[1];
        this.boxNear = cell[4] * 1;
        this.boxFar = cell[5] * 1;
        // Facing 1 points left, so the box spans from far to near on the left of the attacker. Any
        // other facing mirrors it to the right.
        if (facing == 1) {
            this.attackBox[0] = this.boxX - this.boxFar;
            this.attackBox[2] = this.boxX - this.boxNear;
        } else {
            this.attackBox[0] = this.boxX + this.boxNear;
            this.attackBox[2] = this.boxX + this.boxFar;
        }
        this.attackBox[1] = this.boxY - reach;
        this.attackBox[3] = this.boxY + reach;
        for (int other = 0; other < 15; other++) {
            if (this.entities[other][2] != 0 && this.entities[other][2] != kind) {
                boolean match = false;
                if (kind == 1 && (this.entities[other][2] == 2 || this.entities[other][2] == 3 || this.entities[other][2] == 7)) {
                    match = true;
                }
                if (kind == 2 && (this.entities[other][2] == 1 || this.entities[other][2] == 9)) {
                    match = true;
                }
                if (kind == 8 && (this.entities[other][2] == 1 || this.entities[other][2] == 2)) {
                    match = true;
                }
                if (kind == 5 && (this.entities[other][2] == 1 || this.entities[other][2] == 9)) {
                    match = true;
                }
                if (match) {
                    int[] target = this.entities[other];
                    int tSprite = target[2] - 1;
                    // boxX, boxY, boxNear and boxFar are scratch fields. They are overwritten for
                    // each target, so the attacker's values above are gone after the first match.
                    this.boxX = target[0];
                    this.boxY = target[1];
                    this.boxNear = this.hitSizes[tSprite][0];
                    this.boxFar = this.hitSizes[tSprite][1];
                    this.targetBox[0] = this.boxX - this.boxNear;
                    this.targetBox[1] = this.boxY - this.boxFar;
                    this.targetBox[2] = this.boxX + this.boxNear;
                    this.targetBox[3] = this.boxY + this.boxFar;
                    // Boss boxes are raised by 7. Attacks by enemies (kind 2) also get 9 extra
                    // pixels above and below.
                    if (this.entities[other][2] == 9) {
                        this.targetBox[1] = this.targetBox[1] - 7;
                        this.targetBox[3] = this.targetBox[3] - 7;
                        if (kind == 2) {
                            this.targetBox[1] = this.targetBox[1] - 9;
                            this.targetBox[3] = this.targetBox[3] + 9;
                        }
                    }
                    if (rectsOverlap(this.attackBox, this.targetBox, 0, 0) == 1) {
                        int targetIdx = this.entities[other][3];
                        if (this.entities[other][2] == 2) {
                            int[] hurt = this.enemies[targetIdx];
                            int hurtKind = hurt[0];
                            // Enemies whose type is 10 or 12 take no damage and do not count as a
                            // hit.
                            if (hurtKind != 10 && hurtKind != 12) {
                                hurt[4] = dmg;
                                hurt[5] = cell[2];
                                hurt[17] = cellValue;
                                hit = true;
                            }
                        }
                        if (this.entities[other][2] == 3) {
                            // Breaking a crate only starts its countdown; it does not set hit.
                            this.crates[targetIdx][2] = 1;
                        }
                        if (this.entities[other][2] == 7) {
                            this.barrels[targetIdx][4] = dmg;
                            hit = true;
                        }
                        if (this.entities[other][2] == 1) {
                            // When p3 is true, a hit on the player or boss is still reported but
                            // no damage or knockback is applied.
                            if (!p3) {
                                this.player[4] = this.player[4] + dmg;
                                if (side == 1) {
                                    this.player[13] = 0;
                                } else {
                                    this.player[13] = 1;
                                }
                                this.player[14] = cellValue;
                            }
                            hit = true;
                        }
                        if (this.entities[other][2] == 9) {
                            if (!p3) {
                                this.player[4] = this.player[4] + dmg;
                            }
                            hit = true;
                        }
                    }
                }
            }
        }
        return hit;
    }

    public int directionOf(int side) {
        if (side == 1) {
            return -1;
        }
        return 1;
    }

    public void findPendingEvent() {
        int found = -1;
        for (int k = 0; k < 11; k++) {
            // eventTable holds 11 rows of id, level and section. Only the first match fires, and
            // it consumes eventReady, so no further event fires until eventReady is set to 1
            // again.
            if (this.eventTable[(k * 3) + 2] == this.section && this.eventTable[(k * 3) + 1] == this.level && this.eventReady == 1) {
                found = k;
                this.eventReady = 0;
                break;
            }
        }
        if (found != -1) {
            this.eventId = this.eventTable[(found * 3) + 0];
            this.state = 23;
            this.nextState = 23;
        }
    }

    public void drawBackground2() {
        if (this.stageInfo[(this.backdrop * 4) + 2] != 0) {
            if (this.skyVisible == 1) {
                drawTiled(this.skyImage, this.parallaxScale, this.groundY - this.viewOffsetY, 32 | 4);
            }
        } else {
            int h = this.horizonY - this.viewOffsetY;
            int color = this.skyColors[this.stageInfo[(this.backdrop * 4) + 3]];
            this.graphics.setColor(color);
            this.graphics.fillRect(0, 0, screenWidth, h);
        }
        for (int k = 0; k < this.layerCount; k++) {
            // The last layer scrolls at the full parallaxScale and each earlier one at half the
            // next. With 3 layers and scale 64 the rates are 16, 32 and 64.
            drawTiled(this.layerImages[k], this.parallaxScale >> ((this.layerCount - k) - 1), this.groundY, 32 | 4);
        }
    }

    public void drawFooter() {
        drawTiled(this.tileImages[1], 128, this.groundY, 32 | 4);
        drawTiled(this.groundImage, 128, this.groundY, 16 | 4);
    }

    public void drawTiled(Image image, int scale, int y, int anchor) {
        // scale is a parallax factor in 1/128 units of the scroll position
        int offset = (this.scrollX * scale) >> 7;
        int width = image.getWidth();
        int skip = 0;
        for (int tile = offset / width; (-offset) + (tile * width) < screenWidth; tile++) {
            this.graphics.drawImage(image, (-offset) + (tile * width), y, anchor);
        }
    }

    public void drawGlyph(int x, int y, int frame, int slot, int anim, int palette, int flip) {
        int col;
        byte code = this.spriteSets[slot];
        byte[] glyph = this.frameData[code];
        byte cols = this.animIndex[code][(anim << 1) + 1];
        if (flip == -1) {
            // Mirrored drawing walks the columns backwards. For example, with 4 columns, frame 5
            // gives column 2 instead of 1.
            col = (cols - (frame % cols)) - 1;
        } else {
            col = frame % cols;
        }
        byte baseOff = this.animIndex[code][anim << 1];
        int stepA = this.setStrides[(code * 3) + 1];
        int stepB = this.setStrides[(code * 3) + 2];
        int stepC = this.setStrides[(code * 3) + 0];
        for (int row = 0; row < 8; row++) {
            if (this.partTiles[(slot * 8) + row] != -1) {
                if (glyph[col] != -1) {
                    int pos = baseOff + (stepA * row) + (col * 3);
                    // Piece entries are triples (piece, dx, dy) with offsets stored at twice their
                    // pixel size.
                    int dx = glyph[pos + 1] >> 1;
                    int dy = glyph[pos + 2] >> 1;
                    byte piece = glyph[pos];
                    if (piece != -1) {
                        // Pieces come in pairs of tiles, and palette 0 or 1 selects one of the
                        // pair. Palette 1 also mirrors the x offset.
                        int tile = this.partTiles[(slot * 8) + row] + (piece << 1) + palette;
                        if (palette == 1) {
                            dx = -dx;
                        }
                        drawTile(x - dx, y - dy, tile, this.graphics, this.bufferGraphics);
                    }
                }
            }
        }
    }

    public void drawHealthBar(int value, int max, int x, int y, int offY) {
        this.graphics.setColor(0);
        this.graphics.drawRect((x - 5) - 1, (y - offY) - 1, 11, 2);
        // The bar is 10 pixels wide, and any nonzero value shows at least 1. For example, 3 of 90
        // gives 0, which is raised to 1. max must be nonzero.
        int filled = (value * 10) / max;
        if (filled == 0 && value != 0) {
            filled = 1;
        }
        this.graphics.setColor(16711680);
        this.graphics.fillRect(x - 5, y - offY, filled, 1);
    }

    public void drawEntities(int pass) {
        int scratch1 = 0;
        int scratch2 = 0;
        int scratch3 = 0;
        int scratch4 = 0;
        int scratch5 = 0;
        int scratch6 = 0;
        int scratch7 = 0;
        int scratch8 = 0;
        int scratch9 = 0;
        int scratch10 = 0;
        int bobDir = 1;
        if ((this.frame & 1) == 0) {
            bobDir = -1;
        }
        for (int idx = 0; idx < 15; idx++) {
            int shift = 0;
            int[] ent = this.entities[this.drawOrder[idx]];
            int kind = ent[2];
            if (kind != 0) {
                int owner = ent[3];
                int sx = ent[0] - this.scrollX;
                // Entity y is stored relative to groundY, and x is in world units, hence the
                // scrollX subtraction.
                int sy = ent[1] + this.groundY;
                int bits = ent[5];
                // pass 0 draws entities without the top-layer flag, pass 1 only those with it
                if ((pass == 0 && (bits & 64) != 64) || (pass == 1 && (bits & 64) == 64)) {
                    int[] data = this.player;
                    if (kind == 2) {
                        data = this.enemies[owner];
                    }
                    if (kind == 3) {
                        data = this.crates[owner];
                    }
                    if (kind == 5) {
                        data = this.shooters[owner];
                    }
                    if (kind == 7) {
                        data = this.barrels[owner];
                    }
                    if (kind == 8) {
                        data = this.bombs[owner];
                    }
                    if (kind == 9) {
                        data = this.boss;
                    }
                    if (kind == 10) {
                        data = this.effects[owner];
                        // Effect rows keep their glyph fields 5 places earlier, so the offset
                        // makes data[8 + shift] and the others read indices 3, 4, 1 and 5.
                        shift = -5;
                    }
                    if ((bits & 4) == 4) {
                        sy += bobDir;
                    }
                    if (kind == 9 && this.waterEffect == 1) {
                        // waveBob has 14 entries, so the phase is reduced mod 14.
                        int phase = (data[6] >> 1) % 14;
                        int count = (screenWidth / 15) + 1;
                        int unusedX = 0;
                        for (int n = 0; n < count; n++) {
                            drawTile(sx + 24 + (n * 15), sy - this.waveBob[phase], 4063248 + ((this.frame + n) % 3), this.graphics, this.bufferGraphics);
                        }
                    }
                    // Flag 16 makes an entity blink by drawing it only on odd frames. updateTimers
                    // sets it while a crate counts down.
                    if ((bits & 16) != 16 || (this.frame & 1) != 0) {
                        if ((bits & 128) == 128) {
                            int glyphSlot = data[8 + shift];
                            int animNo = data[9 + shift];
                            int flipDir = 1;
                            if ((bits & 32) == 32) {
                                flipDir = -1;
                            }
                            int frameNo = data[6 + shift] >> 1;
                            if (kind == 10) {
                                frameNo = this.tickCount >> 1;
                            }
                            drawGlyph(sx, sy, frameNo, glyphSlot, animNo, data[10 + shift], flipDir);
                        } else {
                            int tile = 0;
                            if (kind == 3) {
                                tile = 458758 + data[2];
                            }
                            if (kind == 4) {
                                tile = 458755 + owner;
                            }
                            if (kind == 5) {
                                int seq = data[3] * 7;
                                int pickIdx = data[5] % this.itemAnims[seq + 2];
                                int frameNo = this.itemAnims[(seq + 3) + pickIdx];
                                tile = this.itemAnims[seq + 0] + (frameNo << 1);
                                if (data[0] == 1) {
                                    tile++;
                                }
                                sy -= 22;
                            }
                            if (kind == 6) {
                                tile = 524288 + owner;
                            }
                            if (kind == 7) {
                                tile = 655360;
                                if (data[0] == 3) {
                                    tile = 655361;
                                }
                            }
                            if (kind == 8) {
                                if (data[0] != 1 || (this.frame & 1) != 0) {
                                    drawTile(sx, sy, 589827, this.graphics, this.bufferGraphics);
                                }
                                tile = 589824;
                                if (data[0] == 2) {
                                    tile += data[3] % 3;
                                }
                                if (data[0] == 3) {
                                    tile = 589828;
                                }
                                sy -= data[2];
                            }
                            drawTile(sx, sy, tile, this.graphics, this.bufferGraphics);
                        }
                    }
                    if ((bits & 1) == 1) {
                        int tileAdd = data[2] % 3;
                        if (data[6] < 3) {
                            drawTile(sx, sy, 458752 + tileAdd, this.graphics, this.bufferGraphics);
                        } else {
                            bits &= -2;
                        }
                    }
                    if ((bits & 2) == 2) {
                        int spare2 = 0;
                        for (int step = 0; step < 6; step++) {
                            // Each of the 6 trail copies lags data[12] by its trailDelays entry. A
                            // copy is drawn only while its position is inside 1..the frame count
                            // of that animation.
                            int pos = (10 - data[12]) - this.trailDelays[step];
                            byte spare = this.animIndex[6][step + 1];
                            if (pos > 0 && pos <= this.animIndex[6][(step << 1) + 1]) {
                                drawGlyph(sx, sy, pos, 15, step, data[10], 1);
                            }
                        }
                    }
                    if ((bits & 8) == 8) {
                        int barOff = 40;
                        if (kind == 7) {
                            barOff = 20;
                        }
                        drawHealthBar(data[2], data[3], sx, sy, barOff);
                    }
                }
                // Written back on every pass because the overlay flag above is cleared once
                // data[6] reaches 3, so the overlay stops for good. The other bits are stored
                // unchanged.
                ent[5] = bits;
            }
        }
    }

    public void drawHud() {
        int unused = 0;
        int tiers;
        if (this.hudMode == 0) {
            tiers = this.player[24];
        } else {
            tiers = 2;
        }
        // One 7-pixel segment per tier plus 9. For example, 0 tiers gives 16 pixels and 2 tiers
        // gives 30, matching the segment tiles drawn below.
        int barW = ((tiers + 1) * 7) + 9;
        // player[3] is at least 90 after recalcStats as long as player[24] is not negative, so
        // this division is by a nonzero value.
        int fillW = (this.player[2] * barW) / this.player[3];
        int restW = (this.player[23] * barW) / this.player[3];
        int x = 26;
        this.graphics.setColor(16711680);
        this.graphics.fillRect(21, 7, fillW, 3);
        this.graphics.setColor(16763904);
        this.graphics.fillRect(21 + fillW, 7, restW, 3);
        drawTile(2, 2, 720896, this.graphics, this.bufferGraphics);
        if (this.hudMode == 1) {
            drawTile(2, 2, 720897, this.graphics, this.bufferGraphics);
        }
        for (int slot = 0; slot < tiers + 1; slot++) {
            drawTile(2 + x, 2, 720898, this.graphics, this.bufferGraphics);
            x += 7;
        }
        drawTile(2 + x, 2, 720899, this.graphics, this.bufferGraphics);
        if (this.hudMode == 0) {
            int px = 0;
            for (int life = 0; life < this.player[25]; life++) {
                if (this.player[16] > life) {
                    drawTile(2 + px, 2, 720901, this.graphics, this.bufferGraphics);
                }
                drawTile(2 + px, 2, 720900, this.graphics, this.bufferGraphics);
                px += 7;
            }
        }
        if (this.hudMode == 1) {
            int bx = 25;
            int by = 14;
            this.graphics.setColor(0);
            this.graphics.drawRect(bx - 1, by - 1, 31, 3);
            if (this.chargeFull == 0) {
                // chargeLevel is a percentage mapped onto 30 pixels. For example, 50 gives 15.
                // When full, the bar blinks on even frames instead.
                int fill = (this.chargeLevel * 30) / 100;
                this.graphics.setColor(16763904);
                this.graphics.fillRect(bx, by, fill, 2);
            } else {
                if ((this.frame & 1) == 0) {
                    this.graphics.setColor(11141120);
                    this.graphics.fillRect(bx, by, 30, 2);
                }
            }
            drawTile(2, 2, 720902, this.graphics, this.bufferGraphics);
        }
        if (this.playMode != 5) {
            drawNumber(2, 8, this.player[17]);
        }
    }

    public void drawFlash() {
        if (this.flashTimer > 0) {
            if (this.flashTile == 720903) {
                // off runs 5 down to 0 and back over every 10 ticks, so the tile bounces by up to
                // 10 pixels. For example, timer 7 gives off 2 and x = 114.
                int off = (this.flashTimer % 10) - 5;
                if (off < 0) {
                    off = -off;
                }
                drawTile(screenWidth - (off << 1) - 14, (screenHeight - 15) >> 2, this.flashTile, this.graphics, this.bufferGraphics);
            }
            // The timer counts down whatever the tile is, so other flash tiles simply expire
            // without being drawn.
            this.flashTimer--;
        }
    }

    public void drawEdgeShadow() {
        this.graphics.setColor(0);
        int rows = (screenHeight / 8) + 1;
        // Using <= with an extra row makes the sawtooth edge reach past the bottom of the screen.
        for (int row = 0; row <= rows; row++) {
            this.graphics.fillTriangle(this.shadowX, row * 8, this.shadowX, (row + 1) * 8, this.shadowX - 8, (row * 8) + 4);
        }
        this.graphics.fillRect(this.shadowX, 0, screenWidth - this.shadowX, screenHeight - 15);
    }

    public void initLevel() {
        // resetLevel must run first. It allocates entities, and addEntity below relies on every
        // slot being empty so the player gets slot 0.
        resetLevel();
        this.itemCounts = new int[4];
        this.enemies = new int[3][23];
        this.crates = new int[4][5];
        this.shooters = new int[3][6];
        this.triggers = new int[3][4];
        this.waveSlots = new int[5][3];
        this.boss = new int[12];
        for (int idx = 0; idx < 4; idx++) {
            this.crates[idx][2] = 2;
        }
        for (int idx = 0; idx < 3; idx++) {
            this.enemies[idx][0] = 14;
        }
        for (int idx = 0; idx < 3; idx++) {
            this.shooters[idx][2] = 1;
        }
        for (int idx = 0; idx < 3; idx++) {
            // barrels and bombs are not allocated here and must already exist. Only their state
            // fields are reset.
            this.barrels[idx][7] = -3;
        }
        for (int idx = 0; idx < 2; idx++) {
            this.bombs[idx][0] = 4;
        }
        for (int idx = 0; idx < 3; idx++) {
            this.slotFlags[idx] = 0;
        }
        addEntity(1, 0, 15, 16);
        if (this.level == 1) {
            // The extra life is added before recalcStats so that player[16] picks it up.
            int i2 = 25;
            this.player[i2] = this.player[i2] + 1;
        }
        recalcStats();
        this.player[0] = 0;
        this.player[9] = 0;
        this.player[10] = 0;
        this.player[18] = -1;
        this.player[19] = -1;
        this.player[21] = 0;
        this.player[22] = 30 + (this.player[27] * 10);
        setGameMode(0);
        this.elapsed = 0;
        this.specialCount = 0;
        this.hitCount = 0;
        this.scrollLock = 0;
        this.hudMode = 0;
        this.bossState = 0;
    }

    public int handleState() {
        // The pending slot is unloaded once, at step 5. At step 6 the level arrays are dropped and
        // 0 is returned. Any drawing or update afterwards needs initLevel first.
        if (this.loadStep == 5 && this.pendingSlot != -1) {
            unloadSlot(this.pendingSlot);
            this.pendingSlot = -1;
        }
        if (this.loadStep != 6) {
            return -1;
        }
        this.entities = null;
        this.enemies = null;
        this.crates = null;
        this.shooters = null;
        this.triggers = null;
        this.waveSlots = null;
        this.boss = null;
        this.itemCounts = null;
        this.drawOrder = null;
        this.tileImages = null;
        this.layerImages = null;
        this.groundImage = null;
        this.skyImage = null;
        this.extraImages = null;
        return 0;
    }
}
