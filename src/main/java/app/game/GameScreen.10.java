package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Runs the game as a set of scenes (0, 1, 2, 3, 5), each with enter, update, render and finish
 * methods, selected by challengeLevel.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    public long frameTime;
    public boolean paused2 = false;
    public char[] nameChars = null;
    public char[] leftText = null;
    public int animFrame2 = 0;
    public Graphics graphics;
    public Graphics backGraphics;
    public int menuMode = 1;
    public byte cursorDir;
    public byte pageCount;
    public byte[] pageIds;
    public StringBuffer[] labels;
    public Player musicPlayer;
    public ByteArrayInputStream[] dataStreams;
    public int tickValue;
    public int idleTicks = 0;
    public static Font font;
    public static StringBuffer[] entryTexts;
    public static Graphics drawGraphics;
    public static int elapsedSeconds;
    public static int highScore2;
    public int[] cellSizes;
    public int keyState;
    public int keyPressEdges;
    public int[] activeTable;
    public Random random;
    public int[] menuItems;
    public int[] altTable;
    public int[] choiceIndexes;
    /**
     * Per level, the image unloaded when the stage map is entered. -1 means none.
     */
    public byte[] levelSequence = new byte[]{6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12};
    public int[][] imageTable;
    public int[] colorPalette = new int[7];
    /**
     * One entry per level. 1 routes the level to scene 5.
     */
    public int[] flags2 = new int[]{0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0};
    public int[][] spriteSizes = new int[][]{{5, 2}, {15, 2}, {7, 2}, {5, 2}, {7, 2}, {2, 2}, {7, 2}, {8, 3}, {15, 9}};
    public byte[] byteTable = new byte[15];
    public byte[] animSequence = new byte[11];
    public int[] frameSizes = new int[21];
    public byte[][] animations = new byte[7][];
    public byte[] keyData = new byte[56];
    public byte[][] cellTable = new byte[15][9];
    public byte[] offsetOrder = new byte[]{1, 3, 6, 2, 5, 0};
    public byte menuChoice;
    public long menuTimeout;
    public int animCodeA = 4;
    public int animCodeB = 4;
    public int hitTimer;
    public byte dialogState = 0;
    public int activeSlot = 0;
    public int flashTimer2 = 0;
    public int waitCounter = 0;
    public int blinkCounter = 0;
    public int nextMode = 0;
    public Image backgroundImage3;
    public int eventCode;
    public int dialogY = -1;
    public int keyLatch = 0;
    public int dialogFlags = 0;
    public char[] textChars;
    public int[] slotIndexes;
    public int difficulty3;
    public int roundCounter;
    public int gameMode;
    public int currentLevel;
    public int savedLevel;
    public int delayTicks;
    public int frameIndex;
    public int saveFlag;
    public int heroMode;
    public int[] playerStats;
    public int[] hitBoxA;
    public int[] hitBoxB;
    public int[] levelResults;
    public int healthPoints;
    public int baseY;
    public int noticeIndex;
    public int actionIndex;
    public int keyCounter;
    public int subState;
    public byte currentStage;
    public int jumpTimer;
    public int cameraX;
    public int[] slotResults;
    public int[][] pairTable = new int[2][2];
    public int startX;
    public int targetX;
    public int baseX;
    public int resultPhase;
    public int resultTimer;
    public int[] counters2 = new int[6];
    public int challengeLevel;
    public int lastEvent;
    public int bonusCount;
    public int gameState;
    public int finishFlag;
    public byte difficulty2;
    public int playerScore;
    public int bonus;
    public int frameClock;
    public int gameOver;
    public int difficulty = 1;
    public byte[] saveData;
    public int drawMode = 0;
    public int lastDecode = -1;
    /**
     * Maps image id to slot, with -1 meaning not loaded. It is a byte, so slot numbers stay below
     * 128.
     */
    public byte[] imageSlot;
    public short[][] frameX;
    public short[][] frameY;
    public short[][] frameW;
    public short[][] frameH;
    public short[][] anchorX;
    public short[][] anchorY;
    public Image[] sheets;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int decodeIndex = 0;

    public void enterStage() {
        byte by = this.levelSequence[this.currentLevel];

        if (by != -1) {
            this.unloadSlot(by);
        }

        if (by == 6) {
            this.unloadSlot(4);
        }
        this.findSlot(13);
        this.subState = 0;
        this.slotResults = new int[2];
        // Shift binds looser than minus, so this is half of (screenHeight - 15), the height of the
        // play area. Example: stage 0 gives 80.
        this.baseY = this.currentStage * 32 + (screenHeight - 15 >> 1);

        this.getImageSlot(6);
        this.getImageSlot(5);
    }

    public int finishGame() {
        this.unloadSlot(13);
        this.slotResults = null;
        return 0;
    }

    public void drawBackground() {
        int tileW = 32;
        int tileH = 32;

        // Starts one tile above the top so the tiles scrolled by baseY % 32 leave no gap.
        for (int row = 0; (row - 1) * tileH < screenHeight; ++row) {
            int tileY = (row - 1) * tileH + this.baseY % tileH;

            for (int col = 0; col * tileW < screenWidth; ++col) {
                this.drawTile(col * tileW, tileY, 393221, this.graphics, this.backGraphics);
            }
        }

        int edgeH = 32;

        for (int row = 0; (row - 1) * edgeH < screenHeight; ++row) {
            this.drawTile(0, (row - 1) * edgeH + this.baseY % edgeH, 393222, this.graphics, this.backGraphics);
        }

        for (int row = 0; (row - 1) * edgeH < screenHeight; ++row) {
            this.drawTile(screenWidth, (row - 1) * edgeH + (this.baseY + 5) % edgeH, 393223, this.graphics, this.backGraphics);
        }

    }

    public void drawBlocks() {
        int nodeX = 0;
        int stepX = 6;
        int stepY = 4;

        for (int row = 0; row < 10; ++row) {
            int rowY = -row * 32 + this.baseY;
            // Only rows overlapping the play area are drawn.
            if (rowY - 32 < screenHeight - 15 && rowY + 32 > 0) {
                int nodeCount = 0;

                for (int node = 0; node < this.mapNodes.length; node++) {
                    if (this.mapNodes[node][0] == row) {
                        ++nodeCount;
                    }
                }

                // One node sits at the centre. Two nodes sit at -24 and +24, because nodeX grows
                // by 48 after each one drawn.
                if (nodeCount == 1) {
                    nodeX = 0;
                } else {
                    nodeX = -24;
                }

                if (row > 0) {
                    int pathY = rowY + 32 - 8;

                    // Each pair holds a level of the previous row and a level of this row
                    for (int pair = 0; pair < 2; ++pair) {
                        this.pairTable[pair][0] = -1;
                        this.pairTable[pair][1] = -1;
                    }

                    int found = 0;

                    // found indexes pairTable, which has two entries, so a map row with more than
                    // two nodes would overflow it.
                    for (int node = 0; node < this.mapNodes.length; node++) {
                        if (this.mapNodes[node][0] == row - 1) {
                            this.pairTable[found][0] = this.mapNodes[node][3];
                            ++found;
                        }
                    }

                    found = 0;

                    for (int node = 0; node < this.mapNodes.length; node++) {
                        if (this.mapNodes[node][0] == row) {
                            this.pairTable[found][1] = this.mapNodes[node][3];
                            ++found;
                        }
                    }

                    // A row has at most two nodes, so there are at most two paths. When the
                    // previous row had two nodes, both paths end at this row's single node. When
                    // this row has two, both start at the previous row's single node.
                    int pathCount = 1;
                    int[] second = this.pairTable[1];
                    int[] first = this.pairTable[0];
                    if (second[0] != -1) {
                        second[1] = first[1];
                        pathCount = 2;
                    } else if (second[1] != -1) {
                        second[0] = first[0];
                        pathCount = 2;
                    }

                    for (int path = 0; path < pathCount; ++path) {
                        int startOffset = 0;
                        int endOffset = 0;
                        int direction = 0;
                        // Converging paths start 24 px either side of centre, and branching paths
                        // end there. A single straight path keeps both offsets 0, so its direction
                        // is 0 and it runs vertically.
                        if (first[1] == second[1]) {
                            startOffset = -24 + path * 48;
                        } else if (first[0] == second[0]) {
                            endOffset = -24 + path * 48;
                        }

                        if (endOffset - startOffset < 0) {
                            direction = -1;
                        } else if (endOffset - startOffset > 0) {
                            direction = 1;
                        }

                        // A path already taken, or leading to the current choice, is drawn highlighted
                        int tile = 393219;
                        int[] levels = this.pairTable[path];

                        for (int step = 1; step < 10; ++step) {
                            // A path is highlighted when its two levels are consecutive entries of
                            // levelResults, or when it leads from the last completed level to the
                            // choice in jumpTimer.
                            if (levels[0] == this.levelResults[step - 1] && levels[1] == this.levelResults[step]) {
                                tile = 393220;
                            }

                            if (levels[0] == this.levelResults[step - 1] && levels[1] == this.jumpTimer) {
                                tile = 393220;
                            }
                        }

                        for (int step = 1; step < 4; ++step) {
                            // Three dots step 6 px sideways and 4 px up from pathY. Example: a
                            // path starting at -24 and ending at 0 draws dots at -18, -12 and -6
                            // from centre.
                            this.drawTile(startOffset + direction * stepX * step + (screenWidth >> 1), pathY - step * stepY, tile, this.graphics, this.backGraphics);
                        }
                    }
                }

                for (int node = 0; node < this.mapNodes.length; node++) {
                    if (this.mapNodes[node][0] == row) {

                        this.drawTile(nodeX + (screenWidth >> 1), rowY, this.mapNodes[node][1], this.graphics, this.backGraphics);
                        nodeX += 48;
                    }
                }
            }
        }

    }

    public void drawCursor() {
        this.drawTile(this.cameraX, screenHeight - 15 >> 1, 393224, this.graphics, this.backGraphics);
    }

    public void renderStage() {
        if (this.drawMode == 0) {

            // The bottom 15 px stay outside the clip, and setClip records the same rectangle.
            this.graphics.setClip(0, 0, screenWidth, screenHeight - 15);
            this.setClip(0, 0, screenWidth, screenHeight - 15);
            this.drawBackground();
            this.drawBlocks();
            this.drawCursor();
            if (this.subState == 4 || this.subState == 1) {
                this.drawDialogFrame();
            }

            this.drawTile(0, 0, 393225, this.graphics, this.backGraphics);
        }
    }

    public int updateStage() {
        this.frameTime = 83L;
        this.activeTable = this.altTable;
        if (this.difficulty == 1 && this.subState != 0) {
            this.setLabels(this.getString(5), this.getString(3));
            // difficulty 1 means the labels still need setting after a scene change. It is cleared
            // once they are set.
            this.difficulty = 0;
        }

        if (this.subState == 0) {
            this.cameraX = screenWidth >> 1;
            this.baseX = this.currentStage * 32 + (screenHeight - 15 >> 1);
            this.baseY = this.baseX;
            int choiceCount = 0;
            if (this.currentStage != -1) {
                // The level just finished becomes this stage's result and is saved before
                // currentStage moves on.
                this.levelResults[this.currentStage] = this.savedLevel;
                this.saveGameData();

                // Reads node - 1 and node + 1, so mapNodes needs at least 10 entries. A completed
                // node sharing its row with the node before it is the right-hand one, so the
                // cursor shifts +24. Sharing with the node after it makes it the left-hand one, so
                // the shift is -24.
                for (int node = 1; node < 9; ++node) {
                    if (this.mapNodes[node][3] == this.savedLevel) {
                        if (this.mapNodes[node][0] == this.mapNodes[node - 1][0]) {
                            this.cameraX += 24;
                        } else if (this.mapNodes[node][0] == this.mapNodes[node + 1][0]) {
                            this.cameraX -= 24;
                        }
                    }
                }

                ++this.currentStage;

                for (int choice = 0; choice < 2; ++choice) {
                    this.slotResults[choice] = -1;
                }

                // slotResults has two entries, so the next row may hold at most two nodes. A
                // single choice skips the selection state and scrolls at once.
                for (int node = 0; node < this.mapNodes.length; node++) {
                    if (this.mapNodes[node][0] == this.currentStage) {
                        this.slotResults[choiceCount] = this.mapNodes[node][3];
                        ++choiceCount;
                    }
                }

                this.jumpTimer = this.slotResults[0];
                if (choiceCount == 1) {
                    this.subState = 2;
                } else {
                    this.subState = 1;
                    this.backgroundImage3 = null;
                }
            } else {
                // A currentStage of -1 means nothing is completed yet. Stage 0 starts on level 0
                // with no choice and no scroll.
                ++this.currentStage;
                this.baseX = this.currentStage * 32 + (screenHeight - 15 >> 1);
                this.baseY = this.baseX;
                this.slotResults[1] = -1;
                this.subState = 3;
                this.jumpTimer = 0;
            }

            this.startX = this.cameraX;
            this.targetX = screenWidth >> 1;
        } else if (this.subState == 1) {
            // The dialog is rebuilt only while backgroundImage3 is null, so clearing it forces a
            // rebuild.
            if (this.backgroundImage3 == null) {
                this.dialogFlags = 272;
                this.dialogY = -2;
                this.renderDialog(851968, screenWidth - 4, screenHeight - 15 - 15);
            }

            // With two choices, the highlighted one alternates every four frames until bit 1
            // (left) or bit 2 (right) of keyState picks one.
            if (this.animFrame2 % 8 == 0) {
                this.jumpTimer = this.slotResults[0];
            }

            if (this.animFrame2 % 8 == 4) {
                this.jumpTimer = this.slotResults[1];
            }

            if ((this.keyState & 1) != 0) {
                this.jumpTimer = this.slotResults[0];
                this.targetX -= 24;
                this.subState = 2;
            }

            if ((this.keyState & 2) != 0) {
                this.jumpTimer = this.slotResults[1];
                this.targetX += 24;
                this.subState = 2;
            }
        } else if (this.subState == 2) {
            this.baseY += 2;
            // Moves the cursor linearly from startX to targetX while baseY climbs 32 px at 2 px
            // per frame. Example: with startX 90 and targetX 42, after 16 px cameraX is 90 -
            // 48*16/32 = 66.
            this.cameraX = this.startX + (this.targetX - this.startX) * (this.baseY - this.baseX) / 32;
            if (this.baseY > this.baseX + 32) {
                this.baseY = this.baseX + 32;
                this.subState = 3;
            }
        } else if (this.subState == 3) {
            this.backgroundImage3 = null;
            ++this.subState;
        } else if (this.subState == 4) {

            if (this.backgroundImage3 == null) {
                this.dialogFlags = 272;
                this.dialogY = -2;
                this.renderDialog(this.mapNodes[this.jumpTimer][2], screenWidth - 4, screenHeight - 15 - 15);
            }

            if ((this.keyState & 16) != 0 || (this.keyState & 8192) != 0) {
                this.subState = 5;
            }

            // Records the shown level as completed and returns to state 0, which advances the
            // stage without leaving this scene.
            if (this.difficulty3 == 1 && (this.keyState & 512) != 0 && this.currentStage < 9) {
                this.savedLevel = this.jumpTimer;
                this.currentLevel = this.savedLevel;
                this.subState = 0;
            }

            // With two choices open, left or right switches straight to the other choice, snapping
            // the cursor and passing through state 3 to rebuild the dialog.
            if (this.slotResults[1] != -1) {
                if ((this.keyState & 1) != 0) {
                    this.jumpTimer = this.slotResults[0];
                    this.cameraX = (screenWidth >> 1) - 24;
                    this.subState = 3;
                }

                if ((this.keyState & 2) != 0) {
                    this.jumpTimer = this.slotResults[1];
                    this.cameraX = (screenWidth >> 1) + 24;
                    this.subState = 3;
                }
            }
        } else if (this.subState == 5) {
            // The chosen level becomes the one to play. bonusCount 1 makes enterScene call
            // findCurrentSlot on the next scene change.
            this.savedLevel = this.jumpTimer;
            this.currentLevel = this.savedLevel;
            this.bonusCount = 1;
            if (this.currentLevel == 0) {
                this.animCodeA = 20;
                this.animCodeB = 20;
            }

            // Returning 0 makes tick leave this scene for scene 0, or for scene 5 when flags2
            // marks the level.
            return 0;
        }

        if ((this.subState == 1 || this.subState == 4) && (this.keyState & 128) != 0) {
            this.hitTimer = 0;
            this.animCodeA = 15;
            this.animCodeB = 15;
            this.flashTimer2 = 27;
            this.activeSlot = 7;
        }

        return 3;
    }

    public void startResultScreen() {
        this.resultPhase = 0;

        this.findSlot(1);
        this.getImageSlot(6);
    }

    public int finishResults() {
        this.unloadSlot(1);
        return 0;
    }

    public void drawResults() {
        int lineY = 22;
        if (this.resultPhase == 2 || this.resultPhase == 1) {
            // Shows 1 line for timer values 0 to 11, rising to 4 once the timer reaches 36.
            int shownLines = this.resultTimer / 12 + 1;

            for (int line = 0; line < shownLines; ++line) {
                lineY += 22;
                // In mode 1 no time bonus is computed, so its line is left out.
                if (this.gameMode != 1 || line != 2) {

                    int value = this.counters2[line];

                    entryTexts[0] = (new StringBuffer()).append(value);

                    this.setFont(this.graphics, 0, 0, 0);
                    this.setScreenParams(15, 0, 0, 0, screenWidth, 0, 0);
                    // Anchors 4|32 and 8|32 equal Graphics LEFT|BOTTOM and RIGHT|BOTTOM.
                    this.drawWrappedText(this.getString(65538 + line), 5, lineY, 4 | 32, 0);
                    this.drawWrappedText(this.getString(20), screenWidth - 5, lineY, 8 | 32, 0);
                }
            }
        } else if (this.resultPhase == 3) {

            lineY += 44;
            int total = this.counters2[4];

            entryTexts[0] = (new StringBuffer()).append(total);

            this.setFont(this.graphics, 0, 0, 0);
            this.setScreenParams(15, 0, 0, 0, screenWidth, 0, 0);
            this.drawWrappedText(this.getString(20), screenWidth >> 1, lineY, 1 | 32, 0);
        }

    }

    public void renderResults() {
        if (this.drawMode == 0 && this.resultPhase != 4) {
            this.graphics.setClip(0, 0, screenWidth, screenHeight - 15);
            this.setClip(0, 0, screenWidth, screenHeight - 15);

            this.drawBackground();
            this.drawResults();
            this.drawDialogFrame();
        }
    }

    public int updateResults() {
        if (this.difficulty == 1 && this.resultPhase != 4 && this.resultPhase != 0) {
            this.setLabels(this.getString(5), null);
            this.difficulty = 0;
        }

        this.frameTime = 83L;
        this.activeTable = this.menuItems;
        if ((this.keyPressEdges & 8208) != 0) {
            ++this.resultPhase;
            if (this.resultPhase == 3) {
                this.dialogY = -3;
                this.renderDialog(65536, screenWidth - 4, screenHeight - 15 - 15);
            }
        }

        if (this.resultPhase == 0) {
            this.dialogFlags = 272;
            ++this.resultPhase;
            this.resultTimer = 0;
            this.counters2[0] = this.bonus >> 2;
            // playerStats[3] is a divisor and must be nonzero when results begin.
            this.counters2[1] = this.playerStats[17] * 10 + this.playerStats[2] * 10 / this.playerStats[3];
            if (this.gameMode != 1 && this.gameOver == 0) {
                // The time bonus is the percentage of the limit left unused, with the limit set at
                // 1000 per entry of the level's data. Example: 3 entries give a limit of 3000, and
                // a frameIndex of 1200 gives 60.
                int timeLimit = this.levelData[this.currentLevel].length * 1000;
                int timeLeft = timeLimit - this.frameIndex;
                if (timeLeft > 0) {
                    this.counters2[2] = timeLeft * 100 / timeLimit;
                } else {
                    this.counters2[2] = 0;
                }
            }

            // counters2[3] is this level's total and counters2[4] the running score. drawResults
            // shows lines 0 to 3 while counting, and line 4 alone in phase 3.
            this.counters2[3] = this.counters2[2] + this.counters2[1] + this.counters2[0];
            this.playerScore += this.counters2[3];
            this.counters2[4] = this.playerScore;
            this.dialogY = -3;
            this.renderDialog(65537, screenWidth - 4, screenHeight - 15 - 15);
        }

        if (this.resultPhase == 1) {
            ++this.resultTimer;
            // A new line appears every 12 frames, so all four lines are shown after 36 frames.
            if (this.resultTimer >= 36) {
                ++this.resultPhase;
            }
        }

        if (this.resultPhase == 2) {
            this.resultTimer = 36;
        }

        // Phase 4 returns 3 to go back to the stage map with the next level. After game over the
        // scene stays at 1.
        if (this.resultPhase == 4) {
            if (this.gameOver != 1) {
                ++this.currentLevel;
                this.bonusCount = 1;
                return 3;
            }

            this.drawMode = 1;
            this.animCodeB = 8;
            this.animCodeA = 8;
        }

        return 1;
    }

    // Draws up to five digits without leading zeros and returns the x after the last one
    public int drawNumber(int x, int y, int value) {
        int remainder = value;

        for (int divisor = 10000; divisor > 0; divisor /= 10) {
            int digit = remainder / divisor;
            remainder %= divisor;
            // Leading zeros are skipped and inner zeros kept. A lone 0 is still drawn through the
            // divisor == 1 case. The value must lie between 0 and 99999, otherwise the first digit
            // goes past the ten digit tiles. Example: 305 draws three tiles and returns x + 21.
            if (value >= divisor || divisor == 1 && value == 0) {
                this.drawTile(x, y, 720904 + digit, this.graphics, this.backGraphics);
                x += 7;
            }
        }

        return x;
    }

    public Image loadImage(int index, int option, int tableIndex) {
        int[] entries = this.imageTable[tableIndex];
        // Each image entry is a triple of resource number, byte offset and byte length inside the
        // file "D" + number.
        byte[] data = new byte[entries[index * 3 + 2]];
        InputStream stream = this.getResource((new StringBuffer()).append("D").append(entries[index * 3 + 0]).toString());
        this.skipBytes(stream, entries[index * 3 + 1]);
        this.readBytes(stream, data, 0, entries[index * 3 + 2]);
        closeStream(stream);
        return this.loadPackedImage(data, option, 0);
    }

    public void allocateArrays() {
        this.playerStats = new int[29];
        this.levelResults = new int[10];
        this.hitBoxA = new int[4];
        this.hitBoxB = new int[4];
        this.challengeLevel = -1;
    }

    public void freeArrays() {
        this.playerStats = null;
        this.levelResults = null;
        this.hitBoxA = null;
        this.hitBoxB = null;
        this.challengeLevel = -1;
    }

    public void resetGameData() {
        for (int i = 0; i < 10; i++) {
            // -1 marks a stage as not completed. currentStage -1 makes the stage map start at
            // stage 0 without recording a result.
            this.levelResults[i] = -1;
        }

        this.playerStats[24] = 0;
        this.playerStats[25] = 0;
        this.playerStats[27] = 0;
        this.playerStats[26] = 0;
        this.playerStats[17] = 3;
        this.playerStats[28] = 0;
        this.playerScore = 0;
        this.currentStage = -1;
        // lastEvent 3 makes tick switch to the stage map scene.
        this.lastEvent = 3;
        this.savedLevel = 0;
        this.currentLevel = 0;
        this.gameOver = 0;
    }

    public void loadSaveData() {
        for (int i = 0; i < 10; i++) {
            // Save layout: seven ints at offsets 0 to 24, then the ten level results from 28 to
            // 64. saveGameData must write the same offsets, including stats 27 and 26 in swapped
            // order.
            this.levelResults[i] = GameScreen.readInt(this.saveData, 28 + (i << 2));
        }

        this.playerStats[24] = GameScreen.readInt(this.saveData, 0);
        this.playerStats[25] = GameScreen.readInt(this.saveData, 4);
        this.playerStats[27] = GameScreen.readInt(this.saveData, 8);
        this.playerStats[26] = GameScreen.readInt(this.saveData, 12);
        this.playerStats[17] = GameScreen.readInt(this.saveData, 16);
        this.playerStats[28] = GameScreen.readInt(this.saveData, 20);
        this.playerScore = GameScreen.readInt(this.saveData, 24);
    }

    public void findCurrentStage() {
        for (byte i = 0; i < 10; i++) {
            // The first -1 marks the first unfinished stage, so currentStage becomes the last
            // finished one and the level resumes from its result. If no entry is -1, currentStage
            // and both levels are left as they were.
            if (this.levelResults[i] != -1) {
                continue;
            }
            this.currentStage = (byte) (i - 1);
            if (this.currentStage == -1) {
                this.currentLevel = this.savedLevel = 0;
            } else {
                this.currentLevel = this.savedLevel = this.levelResults[i - 1];
            }
            break;
        }

        this.lastEvent = 3;
        this.gameOver = 0;
    }

    public void checkFinalStage() {
        // Reaching stage 9 on the stage map ends the run. The finished flag is stored through
        // saveSettings.
        if (this.currentStage == 9 && this.challengeLevel == 3) {
            this.gameOver = 1;

            this.difficulty2 = 1;
            this.saveSettings();
            this.challengeLevel = -1;

            this.animCodeA = 8;
            this.animCodeB = 8;
        }
    }

    public void enterScene() {

        if (bonusCount == 1) {
            findCurrentSlot();
        }

        checkFinalStage();

        if (challengeLevel == 0) {
            initLevel();
        }

        if (challengeLevel == 1) {
            startResultScreen();
        }

        if (challengeLevel == 2) {
            resetRound();
        }

        if (challengeLevel == 3) {
            enterStage();
        }

        if (challengeLevel == 5) {
            initGame();
        }

    }

    public void updateScene() {
        if (this.challengeLevel == 0) {
            this.lastEvent = this.updateGame2();
        }

        if (this.challengeLevel == 1) {
            this.lastEvent = this.updateResults();
        }

        if (this.challengeLevel == 2) {
            this.lastEvent = this.updateIntro();
        }

        if (this.challengeLevel == 3) {
            this.lastEvent = this.updateStage();
        }

        if (this.challengeLevel == 5) {
            this.lastEvent = this.updateGame();
        }
    }

    public int advanceLoading() {
        // Performs one teardown step per tick. It returns -1 until the current scene's finish
        // method returns 0 on the fifth call.
        ++this.gameState;
        if (this.gameState == 1) {
            this.lastDecode = -1;
        }

        if (this.gameState == 2) {
            this.unloadTrack(false);
        }

        if (this.gameState == 3) {
            this.clearImages();
        }

        if (this.gameState == 4) {
            this.setLabels(null, null);
            this.resetInput();

            this.backgroundImage3 = null;
            this.difficulty = 1;
        }

        if (this.gameState > 4) {
            if (this.challengeLevel == 0) {
                return this.handleState();
            }

            if (this.challengeLevel == 1) {
                return this.finishResults();
            }

            if (this.challengeLevel == 2) {
                return this.freeResources();
            }

            if (this.challengeLevel == 3) {
                return this.finishGame();
            }

            if (this.challengeLevel == 5) {
                return this.releaseGame();
            }

            if (this.challengeLevel == -1) {
                return 0;
            }
        }

        return -1;
    }

    public void renderScene() {
        if (this.challengeLevel == 0) {
            this.render();
        }

        if (this.challengeLevel == 1) {
            this.renderResults();
        }

        if (this.challengeLevel == 2) {
            this.renderFrame2();
        }

        if (this.challengeLevel == 3) {
            this.renderStage();
        }

        if (this.challengeLevel == 5) {
            this.renderGame();
        }

    }

    public void tick() {

        if (this.finishFlag == 1) {
            this.finishFlag = 0;
            this.loadSaveData();
            this.lastEvent = 4;
        }

        // lastEvent is the scene the last update asked for. While it differs from the current one,
        // the old scene is torn down one step per tick before the new one is entered.
        if (this.lastEvent != this.challengeLevel) {
            if (this.lastEvent != 0 && this.lastEvent != 2 && this.lastEvent != 5) {
                this.drawMode = 1;
            } else {
                this.drawMode = 3;
                this.getImageSlot(1);
            }

            if (this.advanceLoading() == 0) {
                this.gameState = 0;
                // 4 is never a scene of its own. It reloads the save and then enters scene 0.
                if (this.lastEvent == 4) {
                    this.lastEvent = 0;
                }

                // Levels marked 1 in flags2 are played in scene 5 instead of scene 0.
                if (this.lastEvent == 0 && this.flags2[this.currentLevel] == 1) {
                    this.lastEvent = 5;
                }

                System.gc();

                this.challengeLevel = this.lastEvent;
                this.enterScene();

                this.frameClock = 0;
            }
        } else {
            this.updateScene();
            ++this.frameClock;
            // Keys are latched after the update, so edge detection compares against this frame.
            this.latchKeyState();
        }

    }

    public void saveGameData() {
        GameScreen.writeInt(this.playerStats[24], this.saveData, 0);
        GameScreen.writeInt(this.playerStats[25], this.saveData, 4);
        GameScreen.writeInt(this.playerStats[27], this.saveData, 8);
        GameScreen.writeInt(this.playerStats[26], this.saveData, 12);
        GameScreen.writeInt(this.playerStats[17], this.saveData, 16);
        GameScreen.writeInt(this.playerStats[28], this.saveData, 20);
        GameScreen.writeInt(this.playerScore, this.saveData, 24);

        for (byte i = 0; i < 10; ++i) {
            GameScreen.writeInt(this.levelResults[i], this.saveData, 28 + (i << 2));
        }

        this.saveSettings();
    }

    public int getImageCount() {
        return 65;
    }

    public boolean decodeNextImage() {
        // Loads one image per call into the slot it is already mapped to. It returns true once all
        // 65 ids have been visited, and decodeIndex is not reset here.
        if (this.imageSlot[this.decodeIndex] >= 0) {
            this.decodeImage(this.decodeIndex, this.imageSlot[this.decodeIndex]);
        }

        ++this.decodeIndex;
        return this.decodeIndex == 65;
    }

    public void clearImages() {
        for (int index = 0; index < 65; ++index) {
            this.sheets[index] = null;
            this.anchorY[index] = null;
            this.anchorX[index] = null;
            this.frameH[index] = null;
            this.frameW[index] = null;
            this.frameY[index] = null;
            this.frameX[index] = null;
            this.imageSlot[index] = -1;
        }

        System.gc();
    }

    public void unloadImage(int imageId) {
        byte slot = this.imageSlot[imageId];
        // sheets and the frame arrays are indexed by slot, while imageSlot is indexed by image id.
        if (slot >= 0) {
            this.sheets[slot] = null;
            this.anchorY[slot] = null;
            this.anchorX[slot] = null;
            this.frameH[slot] = null;
            this.frameW[slot] = null;
            this.frameY[slot] = null;
            this.frameX[slot] = null;
            this.imageSlot[imageId] = -1;
            System.gc();
        }

    }

    public int getImageSlot(int imageId) {
        // Slot 0 is never reported as cached, because it is the fallback that any load may
        // overwrite once slots 1 to 64 are all taken.
        if (this.imageSlot[imageId] > 0) {
            return this.imageSlot[imageId];
        } else {
            for (int slot = 1; slot < 65; ++slot) {
                if (this.sheets[slot] == null) {
                    return this.decodeImage(imageId, slot);
                }
            }

            // Every slot from 1 to 64 is full, so slot 0 is overwritten, evicting whatever image
            // it held.
            return this.decodeImage(imageId, 0);
        }
    }

    public int decodeImage(int imageId, int slot) {
        // Re-decodes only when the image is not already in this slot. Whatever image held the slot
        // is unmapped first, so two ids never point at the same slot.
        if (this.imageSlot[imageId] != (byte) slot || this.sheets[slot] == null) {
            for (int other = 0; other < 65; ++other) {
                if (this.imageSlot[other] == slot) {
                    this.imageSlot[other] = -1;
                }
            }

            this.sheets[slot] = null;
            this.anchorY[slot] = null;
            this.anchorX[slot] = null;
            this.frameH[slot] = null;
            this.frameW[slot] = null;
            this.frameY[slot] = null;
            this.frameX[slot] = null;
            System.gc();

            // D1 starts with a frame count per image, followed by six shorts for every frame
            InputStream stream = this.getResource("D1");
            this.skipBytes(stream, 0);
            int framesBefore = 0;

            // D1 opens with one short frame count for each of the 65 images, then six shorts per
            // frame. Summing the counts before imageId gives the number of records to skip.
            // Example: counts 4 and 3 before image 2 give framesBefore 7, so 84 bytes are skipped.
            for (int index = 0; index < imageId; ++index) {
                framesBefore += GameScreen.readShort(stream);
            }

            short frameCount = GameScreen.readShort(stream);

            // Steps past the remaining frame counts (two bytes each) so the stream sits at the
            // first frame record.
            for (int skipped = 0; skipped < (65 - imageId - 1) * 2; ++skipped) {
                this.readUnsignedByte(stream);
            }

            this.skipBytes(stream, framesBefore * 12);
            this.frameX[slot] = new short[frameCount];
            this.frameY[slot] = new short[frameCount];
            this.frameW[slot] = new short[frameCount];
            this.frameH[slot] = new short[frameCount];
            this.anchorX[slot] = new short[frameCount];
            this.anchorY[slot] = new short[frameCount];

            for (int frame = 0; frame < frameCount; ++frame) {
                this.frameX[slot][frame] = GameScreen.readShort(stream);
                this.frameY[slot][frame] = GameScreen.readShort(stream);
                this.frameW[slot][frame] = GameScreen.readShort(stream);
                this.frameH[slot][frame] = GameScreen.readShort(stream);
                this.anchorX[slot][frame] = GameScreen.readShort(stream);
                this.anchorY[slot][frame] = GameScreen.readShort(stream);
            }

            closeStream(stream);

            sheets[slot] = loadImageFile("SEclub.ORG." + imageId + ".png");

            this.imageSlot[imageId] = (byte) slot;
        }

        return slot;
    }

    public void setClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = width;
        this.clipH = height;
    }

}
