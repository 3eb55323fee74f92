package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public long time = 0L;
    public static boolean isPaused = false;
    public Graphics g;
    public StringBuffer[] strBuf;
    public static char[] charBuffer = new char[64];
    public int[] valueTable;
    public byte[] statsTable = new byte[24];
    /**
     * Each wave id has three unit codes, so 72 entries cover 24 waves, matching statsTable.
     */
    public byte[] unitCode = new byte[72];
    /**
     * Each wave id has five placement bytes, giving 24 × 5 = 120.
     */
    public byte[] unitPos = new byte[120];
    public byte[] rowData = new byte[16];
    public int[] unitImageRefs = new int[128];
    public byte[][] unitAnimData = new byte[7][];
    public byte[][] unitLevelTable = new byte[15][9];
    public int gameMode = 4;
    public int scrollPos;
    public int cliffIndex = 0;
    public int isEvent;
    public int currentLevel;
    public int scrolledX;
    public int actionIndex;
    public int spawnCountThisRound;
    public int phase;
    public int waveId;
    public int cliffCount;
    public int FIXED_X;
    public int[][] cliffMap;
    public int[][] scrollX;
    public int[] playerState;
    public int[][] spawnList;
    public int[][] squadUnits;
    public int[] levelData;
    public Image[] eventImages;
    public int[][] waveEvents;
    public int frameTick;
    public int screenState = 0;

    public void advanceStep() {
        int slot = 0;
        // Each call runs a single step. Steps 1 to 10 spread image unloading and loading over
        // successive calls. Setting cliffIndex to 100 ends the sequence, because no branch matches
        // 100.
        this.cliffIndex++;
        if (this.spawnCountThisRound == 0) {
            // Value 3 marks the first round and 2 any later one. Step 10 resets it to 0.
            this.screenState = 3;
        } else {
            this.screenState = 2;
        }
        if (this.cliffIndex == 1) {
            for (int row = 0; row < 15; row++) {
                // Clears cliffMap rows tagged with the wave two rounds back. A row in state 3
                // first returns its spawnList entry by setting it to state 2, which is the free
                // marker step 9 searches for.
                if (this.cliffMap[row][4] == this.spawnCountThisRound - 2 && this.cliffMap[row][2] != 1) {
                    if (this.cliffMap[row][2] == 3) {
                        this.spawnList[this.cliffMap[row][3]][2] = 2;
                    }
                    this.cliffMap[row][2] = 0;
                }
            }
            // Once every wave of the level has been used, cliffCount 3 selects the final path at
            // step 6. Otherwise the wave starts at (spawnCountThisRound + 1) * 160, e.g. 480 for
            // round 2.
            if (this.levelWaves[this.currentLevel].length == this.spawnCountThisRound) {
                this.cliffCount = 3;
            } else {
                this.cliffCount = 0;
                this.FIXED_X = (this.spawnCountThisRound + 1) * 160;
                this.waveId = this.levelWaves[this.currentLevel][this.spawnCountThisRound];
            }
            // Nothing is released on the first round.
            if (this.spawnCountThisRound != 0) {
                // Unit types of the coming wave
                int[] nextTypes = new int[3];
                for (int k = 0; k < 3; k++) {
                    byte unit = this.unitCode[this.waveId * 3 + k];
                    nextTypes[k] = this.unitLevelTable[unit][6];
                }
                // Release images of current units that the coming wave does not share
                for (int k = 0; k < 3; k++) {
                    int unit = this.squadUnits[k][0];
                    byte type = this.unitLevelTable[unit][6];
                    for (int part = 0; part < 8; part++) {
                        int unused = 1;
                        if (this.cliffCount != 3) {
                            for (int n = 0; n < 3; n++) {
                                int nextType = nextTypes[n];
                                // A part is kept if any unit type of the coming wave uses the same
                                // image ref. With cliffCount 3 there is no coming wave, so every
                                // part is released.
                                if (this.unitImageRefs[nextType * 8 + part] == this.unitImageRefs[type * 8 + part]) {
                                    unused = 0;
                                }
                            }
                        }
                        if (unused == 1) {
                            int ref = this.unitImageRefs[type * 8 + part];
                            if (ref != -1) {
                                this.unloadImage(ref >> 16);
                            }
                        }
                    }
                }
            }
            this.isEvent = 1;
        } else if (this.cliffIndex == 2) {
            this.unloadImage(9);
        } else if (this.cliffIndex == 3) {
            this.unloadImage(10);
        } else if (this.cliffIndex == 4) {
            int inUse = 0;
            for (int k = 0; k < 3; k++) {
                // Event images stay loaded while a queued event of type 1 or 2 remains. Step 10
                // reloads them when needed.
                int type = this.waveEvents[k][6];
                if (type == 2 || type == 1) {
                    inUse = 1;
                }
            }
            if (inUse == 0) {
                this.eventImages = null;
            }
        } else if (this.cliffIndex == 5) {
            System.gc();
        }
        // Steps 6, 7 and 8 each set up squad member k = cliffIndex - 6. For example, waveId 4 at
        // step 7 reads unitCode[13].
        if (this.cliffIndex >= 6 && this.cliffIndex <= 8) {
            if (this.cliffCount == 0) {
                int k = this.cliffIndex - 6;
                byte unit = this.unitCode[this.waveId * 3 + k];
                this.squadUnits[k][0] = unit;
                byte type = this.unitLevelTable[unit][6];
                this.init(type);
                // Type 11 also needs image slot 61.
                if (type == 11) {
                    this.getImageSlot(61);
                }
            } else if (this.cliffCount == 3) {
                // The final position is 80 short of the wave spacing, e.g. 560 for round 3.
                this.FIXED_X = (this.spawnCountThisRound + 1) * 160 - 80;
                for (int k = 0; k < 4; k++) {
                    // Only playerState entries 24 to 27 below 5 get an entity. Indices k 0 to 3
                    // map to slots 0, 2, 3 and 5.
                    if (this.playerState[24 + k] < 5) {
                        if (k == 0) {
                            slot = 0;
                        }
                        if (k == 1) {
                            slot = 2;
                        }
                        if (k == 2) {
                            slot = 3;
                        }
                        if (k == 3) {
                            slot = 5;
                        }
                        this.addEntity(6, k, this.getSlotX(slot), this.getLaneOffset(slot));
                    }
                    this.scrollPos = 0;
                }
                this.getImageSlot(8);
                this.cliffIndex = 100;
                return;
            }
        } else if (this.cliffIndex == 9) {
            if (this.cliffCount == 0) {
                for (int k = 0; k < 5; k++) {
                    int index = this.waveId * 5 + k;
                    // Each wave id owns five placement bytes starting at waveId * 5. Bits 3-6 give
                    // the position, where 15 means the entry is empty. Bit 7 gives the kind and
                    // bits 0-2 the member. For example, 0x9A gives kind 1, position 3 and member
                    // 2.
                    byte position = (byte) (this.unitPos[index] >> 3 & 0xf);
                    if (position != 15) {
                        byte kind = (byte) (this.unitPos[index] >> 7 & 1);
                        byte member = (byte) (this.unitPos[index] & 7);
                        int slotX = this.getSlotX(position);
                        int laneOffset = this.getLaneOffset(position);
                        if (kind == 0) {
                            int unit = this.squadUnits[member][0];
                            int free;
                            // This scan has no bound, so a row with [0] equal to 14 must exist.
                            for (free = 0; this.scrollX[free][0] != 14; free++) {
                            }
                            this.scrollX[free][0] = 0;
                            this.scrollX[free][15] = unit;
                            this.scrollX[free][20] = 3;
                            this.scrollX[free][21] = position;
                        }
                        if (kind == 1) {
                            int free;
                            // This scan has no bound, so an entry in state 2 must exist.
                            for (free = 0; this.spawnList[free][2] != 2; free++) {
                            }
                            this.spawnList[free][0] = 1;
                            this.spawnList[free][1] = member;
                            this.spawnList[free][2] = 0;
                            this.spawnList[free][4] = 6;
                            this.spawnList[free][3] = this.addEntity(3, free, slotX, laneOffset);
                        }
                    }
                }
                this.updateEntities();
                this.actionIndex = -1;
                this.advanceAction();
                return;
            }
        } else if (this.cliffIndex == 10) {
            this.scrolledX = 0;
            for (int k = 0; k < 2; k++) {
                if (this.spawnCountThisRound + k < this.levelWaves[this.currentLevel].length) {
                    byte wave = this.levelWaves[this.currentLevel][this.spawnCountThisRound + k];
                    byte eventType = this.statsTable[wave];
                    if (eventType != 0) {
                        // Only the current wave loads its event image. Slots 10 and 9 are released
                        // in steps 3 and 2 of the next change.
                        if (k == 0) {
                            if (eventType == 2) {
                                this.getImageSlot(10);
                            }
                            if (eventType == 3) {
                                this.getImageSlot(9);
                            }
                        }
                        // Type 2 events are queued for the next wave, others for the current one
                        int queue = 1;
                        if (eventType == 2) {
                            if (k == 0) {
                                queue = 0;
                            }
                        } else if (k == 1) {
                            queue = 0;
                        }
                        if (queue != 0) {
                            for (int n = 0; n < 3; n++) {
                                // A row can be reused once its wave number is below
                                // spawnCountThisRound - 1. For example, at round 5 rows holding
                                // wave 3 or lower qualify. If no row qualifies, the event is not
                                // queued.
                                if (this.waveEvents[n][7] < this.spawnCountThisRound - 1) {
                                    this.waveEvents[n][6] = eventType;
                                    this.waveEvents[n][7] = this.spawnCountThisRound + k;
                                    this.waveEvents[n][0] = 0;
                                    break;
                                }
                            }
                            if (eventType == 1 || eventType == 2) {
                                int imageShift = 0;
                                int stageType = this.levelData[3];
                                // These stage types shift only the fifth image, loading index 6
                                // instead of 4.
                                if (stageType == 4 || stageType == 5 || stageType == 6 || stageType == 7 || stageType == 8) {
                                    imageShift = 2;
                                }
                                if (this.eventImages == null) {
                                    this.eventImages = new Image[5];
                                    for (int n = 0; n < 5; n++) {
                                        int imageIndex = n;
                                        if (n > 3) {
                                            imageIndex += imageShift;
                                        }
                                        this.eventImages[n] = this.loadImage(imageIndex, 0, 10);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            this.updateSpawners();
            this.unloadImage(1);
            this.screenState = 0;
            this.cliffIndex = 100;
            return;
        }
    }

    /** Loads the image slots used by the given unit type.
     *
     * @param cell unit type.
     */
    public void init(int cell) {
        for (int i = 0; i < 8; i++) {
            // Each unit type has eight refs, so 128 entries cover 16 types. The high 16 bits hold
            // the image slot, and -1 marks an unused part.
            int key = this.unitImageRefs[cell * 8 + i];
            if (key != -1) {
                this.getImageSlot(key >> 16);
            }
        }
    }
}
