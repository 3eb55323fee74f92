package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Game screen: per-frame update, rendering and step-wise asset loading.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    public long frameTime;           // frame interval (ms)
    public long elapsedTime = 0L;
    public static boolean paused = false;
    public int tick = 0;
    public Graphics graphics;
    public StringBuffer[] textLines;
    public static char[] charBuffer = new char[64];
    public int menuCursor;
    public int[] colorTable;
    public int[] layerOffsets;
    public int keyState;
    public int pressedKey;
    public int[] activeTable;
    public int[] altTable;
    /**
     * Indexed by currentLevel at loading step 9.
     */
    public byte[] levelSequence = {6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12};
    public byte[] offsets = {0, 18, 36};
    public byte[] frameData = new byte[56];
    /**
     * Four bytes per level index.
     */
    public byte[] keyTable = new byte[48];
    /**
     * One row per level index; each entry plus one is a frame number loaded at step 4.
     */
    public int[][] frameIndices = {{1}, {1}, {1}, {3}, {3}, {7}, {7}, {6, 5}, {8}, {8}, {4}, {4}};
    public byte[] spriteData = new byte[72];
    public byte[] stageFlags = new byte[120];
    public byte[] stepSizes = {2, 5, 9};
    // half width / half height of the hit box per entity type
    public int[][] hitBoxSizes = {{5, 2}, {15, 2}, {7, 2}, {5, 2}, {7, 2}, {2, 2}, {7, 2}, {8, 3}, {15, 9}};
    public byte[] soundFlags = new byte[16];
    public int[] pixelBuffer = new int[128];
    public byte[] stateAnims = new byte[11];
    public byte[][] animData = new byte[7][];
    public byte[][] cellFlags = new byte[13][10];
    public byte[][] itemTable = new byte[15][9];
    public int animCodeA = 4;
    public int animCodeB = 4;
    public int menuState = 0;
    public int keyPressEdges = 0;
    public int bonusScore = 0;
    public char[] textChars;
    public int[] slotIds;
    public int loadedCount;
    public int allSkillsUnlocked;
    public int collectedCount;
    public int loadStep2 = 0;        // master "load next chunk" state machine
    public int resultFlag = 0;
    public int currentLevel;
    public int clearMode;
    /**
     * Stage-end phases: 0 wait, 1 move player to the centre, 2 result message, 3 skill unlock, 4
     * finish.
     */
    public int transitionState;
    public int actionCountDown;
    public int unlockedSkill;
    public int enemyCount;
    public int updateCount;
    public int stageVariant;
    public int frameCounter;
    /**
     * 0 runs advanceStep until resultFlag is 100, 1 walk into the section, 2 fight, 3 section
     * cleared, 4 stage end.
     */
    public int actionTimer;
    public int stageId;
    public int stageType;
    public int buttonHeight;
    public int levelIndex;
    public Image backgroundImage;    // top strip background image (frame 2 + 3 stacked)
    public Image overlayImage;       // top overlay strip (frame 0 tiled)
    public int frameCount;
    public int overlayReady;
    public int leftBound;
    public int rightBound;
    public int bottomMargin;
    public int stageCleared;
    public int flashTimer;           // screen flash frame counter
    public int flashEffectId;
    public int[][] entities;
    public int[][] enemies;
    public int[] playerStats;
    public int[][] enemyTypes;
    public int[][] spawnQueue;
    public int[] playerBox;
    public int[] otherBox;
    public Image[] frames;
    public Image[] frameImages;
    public int[] levelConfig;
    public int[] specialState;
    public int cameraPos;
    public int baseY;
    public int floorY;               // ground Y coordinate
    public int skillEffect;
    public int messageTimer;
    public int offsetY;
    public int challengeLevel;
    public int pauseTimer;
    public int volume;
    public int gameOver;             // 1 once lives run out
    public int extentX;
    public int extentY;
    public int difficulty = 1;
    public int drawMode = 0;
    public int inputLock;

    public void render() {
        if (drawMode == 0) {
            // The bottom 15 rows are left out of the clip, so the game field never draws over
            // them.
            graphics.setClip(0, 0, screenWidth, screenHeight - 15);
            setClip(0, 0, screenWidth, screenHeight - 15);

            drawBackground2();
            drawFooter();
            drawSpawners(0);

            // Once the player starts moving to the centre at stage end, layer 0 entities are no
            // longer drawn.
            if (actionTimer != 4 || transitionState == 0) {
                drawEntities(0);
            }
            drawSpawners(1);
            drawHud();
            drawFlash();

            if (actionTimer == 4) {
                drawEdgeShadow();
            }

            drawEntities(1);
        }
    }

    /**
     * Returns 1 on game over or at the end of the stage-end sequence, otherwise 0. Both early
     * returns skip sortDrawOrder.
     */
    public int updateGame2() {
        // main per-frame driver: player state, collision checks, enemy spawning
        frameTime = 83L;
        int nextFrame = 0;
        activeTable = altTable;

        // Until loadStep2 reaches 100, each frame runs one loading step instead of the game.
        if (loadStep2 != 100) {
            loadAssetStep();
        } else {
            if (gameOver == 1)
                return 1;
            else if (actionTimer == 0) {

                if (resultFlag != 100)
                    advanceStep();
                else {
                    difficulty = 1;
                    actionTimer = 1;
                    if (frameCounter == levelSteps[currentLevel].length)
                        findPendingEvent();
                }
            } else if (actionTimer == 3) {
                // Section cleared: move on to the next 160 px section.
                frameCounter++;
                flashEffectId = 0xB0007;
                flashTimer = 20;
                actionTimer = 0;
                resultFlag = 0;

            } else if (actionTimer == 1 || actionTimer == 2) {
                if (difficulty == 1) {
                    setLabels(getString(0), null);
                    difficulty = 0;
                }

                int stateChanged = 0;
                int moveX = 0;
                int moveY = 0;
                int[] pj = entities[0];
                int animTime = playerStats[6];
                int animLength = playerStats[5];
                int state = playerStats[0];
                int anim = playerStats[9];
                int comboTimer = playerStats[20];
                int skill = playerStats[18];
                int queuedSkill = playerStats[19];
                int stagger = playerStats[21];
                int damageTaken = playerStats[23];
                int maxhp = playerStats[3];
                int px = pj[0];
                int py = pj[1];
                int pl = pj[5];

                // The animation clock is frozen in state 3.
                if (state != 3)
                    animTime++;
                updateCount++;
                // Cleared every frame and read again after the update calls, so it only holds
                // damage recorded during this frame.
                playerStats[4] = 0;
                int bright = 1;
                extentX = hitBoxSizes[0][0];
                extentY = hitBoxSizes[0][1];
                playerBox[0] = px - extentX;
                playerBox[1] = py - extentY;
                playerBox[2] = px + extentX;
                playerBox[3] = py + extentY;
                // Bit 2 of the flags stays set while this counter runs down from the value set on
                // a hit (10), and is cleared once it reaches -1.
                if (playerStats[12] != -1) {
                    playerStats[12]--;
                } else {
                    pl &= ~2;
                }

                // combo handling: pick the follow-up skill for the pressed key
                if (state != 0 && state != 2) {
                    comboTimer = 0;
                    skill = -1;
                } else {
                    if (state == 0) {
                        // The combo window only counts down while idle; once it is spent the chain
                        // is dropped.
                        if (comboTimer > 0) {
                            comboTimer--;
                        } else {
                            skill = -1;
                        }
                    }
                    if (skill != -1) {
                        int nextSkill = -1;
                        // Key 16 chains skill 0 to 1 to 2. Keys 9 and 10 go from 0 or 1 to 3, and
                        // from 3 to 4. Keys 5 and 6 go from 1, 2 or 3 to 5, and from 0 to 6.
                        if (queuedSkill == -1) {
                            if (pressedKey == 16) {
                                if (skill == 0) {
                                    nextSkill = 1;
                                } else if (skill == 1) {
                                    nextSkill = 2;
                                }
                            } else if (pressedKey != 10 && pressedKey != 9) {
                                if (pressedKey == 6 || pressedKey == 5) {
                                    if (skill != 1 && skill != 2 && skill != 3) {
                                        if (skill == 0) {
                                            nextSkill = 6;
                                        }
                                    } else {
                                        nextSkill = 5;
                                    }
                                }
                            } else if (skill != 0 && skill != 1) {
                                if (skill == 3) {
                                    nextSkill = 4;
                                }
                            } else {
                                nextSkill = 3;
                            }
                        }
                        // A follow-up is queued only once playerStats[28] reaches the skill's
                        // unlock level in column 9, unless allSkillsUnlocked is 1. Only one
                        // follow-up can be buffered at a time.
                        if (nextSkill != -1 && (cellFlags[nextSkill][9] <= playerStats[28] || allSkillsUnlocked == 1)) {
                            queuedSkill = nextSkill;
                        }
                    }
                    if (state == 0 && queuedSkill != -1) {
                        skill = queuedSkill;
                        queuedSkill = -1;
                        state = 2;
                        stateChanged = 1;
                    }
                }

                // A combo step started above skips all movement and state handling for this frame,
                // so the player does not move on that frame.
                if (stateChanged == 0) {
                    if (state != 0 && state != 1) {
                        if (state == 2) {
                            byte[] skillData = cellFlags[skill];
                            // animTime runs at two ticks per animation frame (see the << 1 on
                            // animLength), so the hit lands when animTime is 2 * skillData[6] - 1.
                            // With skillData[6] = 3 that is animTime 5. A value of -1 makes the
                            // check pass on every tick of the skill.
                            if (animTime + 1 == skillData[6] << 1 || skillData[6] == -1) {
                                if (skill == 2) {
                                    skillEffect = 3;
                                }
                                if (skill == 3) {
                                    skillEffect = 2;
                                }
                                if (skill == 4) {
                                    skillEffect = 6;
                                }
                                if (skill == 6) {
                                    skillEffect = 4;
                                }
                                if (skill == 5) {
                                    skillEffect = 1;
                                }
                                if (!tryAttack(0, skill, false)) {
                                    // -2 marks a missed attack. When the skill ends, the queued
                                    // follow-up is dropped and no combo window opens.
                                    comboTimer = -2;
                                }
                            }
                            // (animTime + 1) >> 1 matches on two consecutive ticks, e.g. animTime
                            // 5 and 6 for skillData[6] = 3, so the lunge of skillData[3] is
                            // applied twice.
                            if (animTime + 1 >> 1 == skillData[6]) {
                                moveX += directionOf(playerStats[10]) * skillData[3];
                            }
                            if (animTime >= animLength) {
                                if (comboTimer == -2) {
                                    queuedSkill = -1;
                                    comboTimer = 0;
                                } else {
                                    // Ten idle ticks in which another key press can continue the
                                    // chain.
                                    comboTimer = 10;
                                }
                                if (queuedSkill != -1) {
                                    skill = queuedSkill;
                                    queuedSkill = -1;
                                    state = 2;
                                    stateChanged = 1;
                                } else {
                                    state = 0;
                                    stateChanged = 1;
                                }
                                // A skill's health cost is taken when the skill starts and can
                                // push hp below zero; the player then dies when the skill ends.
                                if (playerStats[2] < 0) {
                                    state = 9;
                                    stateChanged = 1;
                                }
                            }
                        } else if (state == 4) {
                            moveX = -directionOf(playerStats[10]) * 3;
                            if (animTime >= animLength) {
                                state = 0;
                                stateChanged = 1;
                            }
                        } else if (state == 5) {
                            // bright = 0 makes the player ignore damage for the whole of state 5
                            // (see the damage check below).
                            bright = 0;
                            if (animTime >= animLength) {
                                state = 0;
                                stateChanged = 1;
                            }
                        } else if (state == 6) {
                            moveX = -directionOf(playerStats[10]) * 3;
                            if (animTime >= animLength) {
                                state = 0;
                                stateChanged = 1;
                            }
                        } else if (state == 7) {
                            if (animTime >= animLength) {
                                pl &= ~0x10;
                                // playerStats[17] counts remaining lives. Going below zero ends
                                // the game; otherwise state 8 respawns the player.
                                playerStats[17]--;
                                if (playerStats[17] < 0) {
                                    keyPressEdges = 14;
                                    animCodeB = 22;
                                    animCodeA = 22;
                                    gameOver = 1;
                                    playerStats[17] = 0;
                                } else {
                                    state = 8;
                                    stateChanged = 1;
                                }
                            }
                        } else if (state == 9) {
                            if (animTime >= animLength) {
                                state = 7;
                                stateChanged = 1;
                            }
                        } else if (state == 8 && animTime >= animLength) {
                            state = 0;
                            stateChanged = 1;
                        }
                    } else {
                        if ((keyState & 2) != 0) {
                            moveX = 3;
                            playerStats[10] = 0;
                        } else if ((keyState & 1) != 0) {
                            moveX = -3;
                            playerStats[10] = 1;
                        }
                        if ((keyState & 4) != 0) {
                            moveY = -3;
                        } else if ((keyState & 8) != 0) {
                            moveY = 3;
                        }
                        if (moveX == 0 && moveY == 0 && state == 1) {
                            state = 0;
                            stateChanged = 1;
                        }
                        if (pressedKey == 16) {
                            state = 2;
                            stateChanged = 1;
                            skill = 0;
                        }
                        if (pressedKey == 32 && playerStats[16] > 0) {
                            playerStats[16]--;
                            specialState[0] = 1;
                            state = 3;
                            stateChanged = 1;
                        }
                    }
                    if (moveX != 0 || moveY != 0) {
                        if (state == 0 && stateChanged == 0) {
                            state = 1;
                            stateChanged = 1;
                        }
                        for (int slot = 0; slot < 15; slot++) {
                            // Slot 0 is the player. Column 2 is the entity type, 0 marks an empty
                            // slot, and type t uses hitBoxSizes[t - 1].
                            if (slot != 0 && entities[slot][2] != 0) {
                                int[] other = entities[slot];
                                int size = other[2] - 1;
                                otherBox[0] = other[0] - hitBoxSizes[size][0];
                                otherBox[1] = other[1] - hitBoxSizes[size][1];
                                otherBox[2] = other[0] + hitBoxSizes[size][0];
                                otherBox[3] = other[1] + hitBoxSizes[size][1];
                                // playerBox is the position before this frame's move; collides is
                                // given the move separately.
                                if (collides(playerBox, otherBox, moveX, moveY) == 1) {
                                    int subType = other[3];
                                    int type = other[2];
                                    // pickups
                                    if (type == 4) {
                                        if (subType == 0) {
                                            playerStats[2] += 50;
                                            if (playerStats[2] > maxhp) {
                                                playerStats[2] = playerStats[3];
                                            }
                                        } else if (subType == 1) {
                                            playerStats[16]++;
                                            if (playerStats[16] > playerStats[25]) {
                                                playerStats[16] = playerStats[25];
                                            }
                                        } else if (subType == 2) {
                                            playerStats[17]++;
                                        }
                                        // Type 0 frees the slot, so a pickup is taken only once.
                                        other[2] = 0;
                                    }
                                    if (type == 6) {
                                        if (subType == 0) {
                                            playerStats[24]++;
                                        }
                                        if (subType == 1) {
                                            playerStats[25]++;
                                        }
                                        if (subType == 2) {
                                            playerStats[26]++;
                                        }
                                        if (subType == 3) {
                                            playerStats[27]++;
                                        }
                                        other[2] = 0;
                                        // In stageType 3 the stage ends once this reaches 2.
                                        collectedCount++;
                                    }
                                    // solid obstacles block movement per axis
                                    if (type == 3 || type == 7) {
                                        // Testing each axis on its own lets the player slide along
                                        // an obstacle instead of stopping dead on a diagonal.
                                        if (moveX != 0 && collides(playerBox, otherBox, moveX, 0) == 1) {
                                            moveX = 0;
                                        }
                                        if (moveY != 0 && collides(playerBox, otherBox, 0, moveY) == 1) {
                                            moveY = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    px += moveX;
                    py += moveY;
                    // Vertical range is 0..32; horizontal range is leftBound..rightBound.
                    if (py > 32) {
                        py = 32;
                    }
                    if (py < 0) {
                        py = 0;
                    }
                    if (px > rightBound) {
                        px = rightBound;
                    }
                    if (px < leftBound) {
                        px = leftBound;
                    }
                }
                updateActor();
                // State 3 lasts until specialState[0] drops back to 0. While it is non-zero,
                // timers, entities, shots, spawners and enemies are not updated.
                if (specialState[0] == 0 && state == 3) {
                    state = 0;
                    stateChanged = 1;
                }
                if (specialState[0] == 0) {
                    updateTimers();
                    updateEntities();
                    moveShots();
                    updateSpawners();
                    updateEnemies();
                }
                if ((tick & 1) == 0) {
                    stagger--;
                }
                if (stagger < 0) {
                    stagger = 0;
                }
                // damage received this frame
                if (bright != 0 && playerStats[4] != 0 && state != 7 && state != 8) {
                    // The hit becomes state 6 only when the player is in state 0 or 6, already
                    // faces the direction in playerStats[13], and the hit kind in playerStats[14]
                    // is neither 1 nor 2. Every other hit deals damage.
                    if (state != 0 && state != 6 || playerStats[10] != playerStats[13] || playerStats[14] == 1 || playerStats[14] == 2) {
                        if (playerStats[14] == 2) {
                            pl |= 2;
                            playerStats[12] = 10;
                        } else {
                            pl |= 1;
                        }
                        playerStats[10] = playerStats[13];
                        // Each point of playerStats[27] removes 1/16 of the hit. A hit of 40 with
                        // playerStats[27] = 2 gives 40 * 224 >> 8 = 35. At 16 the factor reaches
                        // zero and no damage is taken.
                        int damage = playerStats[4] * (256 - 16 * playerStats[27]) >> 8;
                        damageTaken += damage;
                        playerStats[2] -= damage;
                        // Stagger grows by the damage taken but is capped so hp plus stagger never
                        // exceeds maxhp. Reaching playerStats[22] switches to state 5 and resets
                        // it. It decays by one every second tick.
                        stagger += damage;
                        if (playerStats[2] + stagger > maxhp) {
                            stagger = maxhp - playerStats[2];
                        }
                        if (playerStats[2] < 0) {
                            state = 9;
                            stateChanged = 1;
                        } else if (stagger < playerStats[22]) {
                            state = 4;
                            stateChanged = 1;
                        } else {
                            state = 5;
                            stagger = 0;
                            stateChanged = 1;
                        }
                    } else {
                        state = 6;
                        stateChanged = 1;
                    }
                }
                if (stateChanged == 1) {
                    int fixedLength = -1;
                    if (state == 2) {
                        anim = cellFlags[skill][0];
                        int cost = 0;
                        // Only skills 5 and 6 cost health, 30 and 10.
                        if (skill == 5) {
                            cost = 30;
                        }
                        if (skill == 6) {
                            cost = 10;
                        }
                        damageTaken = cost;
                        playerStats[2] -= cost;
                    }
                    if (state == 0) {
                        damageTaken = 0;
                        pl &= ~1;
                    }
                    if (state == 4) {
                        fixedLength = 4;
                    }
                    if (state == 6) {
                        fixedLength = 4;
                    }
                    if (state == 7) {
                        fixedLength = 5;
                        pl |= 0x10;
                    }
                    if (state == 9) {
                        playerStats[2] = 0;
                    }
                    // Respawn restores full health, refills specials to playerStats[25], faces
                    // right and places the player 15 px right of the camera at y = 16.
                    if (state == 8) {
                        damageTaken = 0;
                        playerStats[2] = maxhp;
                        playerStats[16] = playerStats[25];
                        playerStats[10] = 0;
                        px = cameraPos + 15;
                        py = 16;
                    }
                    if (state != 2) {
                        anim = stateAnims[state];
                    }
                    // fixedLength is always -1 or a tick count here, so the clock always restarts.
                    // animData lengths are frame counts doubled to ticks: anim 3 uses
                    // animData[0][7] << 1. Fixed lengths are already in ticks.
                    if (fixedLength != 0) {
                        animTime = 0;
                        if (fixedLength == -1) {
                            animLength = animData[0][(anim << 1) + 1] << 1;
                        } else {
                            animLength = fixedLength;
                        }
                    }
                }
                updateCamera();
                if (stageType == 0) {
                    // Sections are 160 px wide. Reaching the current one fixes leftBound at its
                    // start so the player cannot go back, and starts the fight phase.
                    if (actionTimer == 1 && cameraPos >= frameCounter * 160) {
                        leftBound = frameCounter * 160;
                        actionTimer = 2;
                        if (stageId != 19 && stageId != 13) {
                            findPendingEvent();
                        }
                    }
                    if (actionTimer == 2) {
                        if (enemyCount == 0) {
                            int done = 0;
                            if (clearMode == 2) {
                                done = 1;
                            } else if (advanceAction() && clearMode == 0) {
                                done = 1;
                            }
                            if (done != 0) {
                                // Stage 19 ends the stage directly instead of moving to the next
                                // section.
                                if (stageId == 19) {
                                    stageCleared = 1;
                                } else {
                                    actionTimer = 3;
                                }
                            }
                        }
                        // move the next queued enemy into a free slot
                        if (enemyCount < 3) {
                            int queued;
                            for (queued = 0; queued < 5 && spawnQueue[queued][1] != 0; queued++) {}
                            if (queued != 5) {
                                int freeSlot;
                                // This loop has no upper bound. Whenever enemyCount is below 3, at
                                // least one enemies row must hold 14 in column 0, or the index
                                // runs off the array.
                                for (freeSlot = 0; enemies[freeSlot][0] != 14; freeSlot++) {}
                                int enemyType = enemyTypes[spawnQueue[queued][0]][0];
                                // Bits 2-3 of the stage flags pick the side. It is stored negated
                                // and offset by one, so side 3 becomes -4.
                                byte side = (byte) (stageFlags[stageId * 5 + stageVariant] >> 2 & 3);
                                enemies[freeSlot][0] = 0;
                                enemies[freeSlot][15] = enemyType;
                                enemies[freeSlot][20] = spawnQueue[queued][2];
                                enemies[freeSlot][21] = -(side + 1);
                                spawnQueue[queued][1] = 1;
                            }
                        }
                    }
                } else if (stageType == 3 && collectedCount == 2) {
                    stageCleared = 1;
                }
                if (stageCleared == 1) {
                    actionTimer = 4;
                    pl |= 0x40;
                    transitionState = 0;
                    // With the default width 132 this is 140; at 8 per frame it reaches zero on
                    // the 18th frame.
                    actionCountDown = screenWidth + 8;
                    anim = 0;
                    state = 0;
                    animLength = animData[0][(anim << 1) + 1] << 1;
                }
                // The player's values were copied into locals at the top of this branch and are
                // written back here. Any change the update calls above make to these same
                // playerStats or pj slots is overwritten.
                playerStats[0] = state;
                playerStats[6] = animTime;
                playerStats[5] = animLength;
                playerStats[20] = comboTimer;
                playerStats[9] = anim;
                playerStats[18] = skill;
                playerStats[19] = queuedSkill;
                playerStats[21] = stagger;
                playerStats[23] = damageTaken;
                pj[0] = px;
                pj[1] = py;
                pj[5] = pl;
                if ((keyState & 0x2000) != 0) {
                    animCodeA = 25;
                    animCodeB = 25;
                }

            } else if (actionTimer == 4) {
                // stage end: scroll the player to the screen centre, then show unlocks
                int TX, TY;
                TX = entities[0][0] - cameraPos;
                TY = entities[0][1] + baseY;

                playerStats[6]++;
                if (transitionState == 0) {
                    actionCountDown -= 8;
                    if (actionCountDown <= 0)
                        transitionState = 1;
                } else if (transitionState == 1) {

                    int scrollX, scrollY, dx, dy, stepX, stepY;
                    dx = 1;
                    dy = 1;
                    scrollX = TX - (screenWidth >> 1);
                    // The target is the centre of the play area without the bottom 15 rows: (66,
                    // 80) on the default 132 x 176 screen.
                    scrollY = TY - (screenHeight - 15 >> 1);

                    if (scrollX > 0)
                        dx = -1;
                    if (scrollY > 0)
                        dy = -1;

                    // The player moves 3 px per frame on each axis toward the centre. An axis
                    // within 3 px counts as arrived and is left where it is, not snapped.
                    stepX = TX + dx * 3;
                    stepY = TY + dy * 3;

                    if (scrollX < 0) {
                        scrollX = -scrollX;
                    }
                    if (scrollX < 3) {
                        stepX = screenWidth >> 1;
                    }

                    if (scrollY < 0) {
                        scrollY = -scrollY;
                    }
                    if (scrollY < 3) {
                        stepY = screenHeight - 15 >> 1;
                    }

                    if (stepX == screenWidth >> 1 && stepY == screenHeight - 15 >> 1) {
                        transitionState = 2;
                    } else {
                        if (stepX != screenWidth >> 1)
                            entities[0][0] = stepX + cameraPos;
                        if (stepY != screenHeight - 15 >> 1)
                            entities[0][1] = stepY - baseY;
                    }
                } else if (transitionState == 2) {
                    keyPressEdges = 0x0011;
                    animCodeA = 24;
                    animCodeB = 24;
                    transitionState = 3;
                } else if (transitionState == 3) {
                    unlockedSkill = -1;
                    // Each cleared stage raises playerStats[28] by one. The skill whose unlock
                    // level equals the new value is announced; if several match, the highest index
                    // wins.
                    playerStats[28]++;
                    for (int i = 0; i < 7; i++) {
                        if (cellFlags[i][9] == playerStats[28])
                            unlockedSkill = i;
                    }

                    if (unlockedSkill == -1)
                        transitionState = 4;
                    else {
                        keyPressEdges = 0x0012;
                        animCodeA = 24;
                        animCodeB = 24;
                        transitionState = 4;
                    }

                } else if (transitionState == 4) {
                    // drawMode 1 stops render() drawing the game field; returning 1 ends play.
                    drawMode = 1;
                    return 1;
                }
            }
        }
        sortDrawOrder();
        return nextFrame;
    }

    /**
     * Runs one loading step per call and then advances loadStep2; 100 means loading is done. Steps
     * with no branch (5, 12, and 10 unless challengeLevel is 2) only advance.
     */
    public void loadAssetStep() {
        int dataID = 0, left = 0, px = 0, scrollX = 0;
        drawMode = 3;
        boolean redraw = true;
        if (this.loadStep2 < 4) {
            int step = this.loadStep2;
            int frameNo = 0;
            scrollX = 0;
            dataID = 0;
            left = this.levelConfig[step];
            if (step == 1 || step == 2 || step == 3) {
                // Each of steps 1-3 reads a pair from its own 18-byte block of frameData. For
                // example, levelConfig[2] = 4 on step 2 reads frameData[26] and [27]. extentX is
                // only scratch here; the update reassigns it every frame.
                extentX = (left << 1) + this.offsets[step - 1];
                scrollX = this.frameData[extentX];
                dataID = this.frameData[extentX + 1];
            }

            if (step == 0) {
                // keyTable byte 0 is the data id, byte 2 says whether frame 0 and the overlay are
                // used, and byte 3 is the frame number minus one.
                frameNo = this.keyTable[levelIndex * 4 + 3] + 1;
                dataID = this.keyTable[levelIndex * 4 + 0];
                // frames[0] stays unloaded when byte 2 is 0; step 6 reads it only when byte 2 is
                // 1.
                if (this.keyTable[levelIndex * 4 + 2] == 0) {
                    redraw = false;
                }
            }

            if (redraw) {
                frames[step] = loadImage(scrollX, dataID, frameNo);
            }
        } else if (this.loadStep2 == 4) {
            // One image per entry of frameIndices for this level. Step 6 reads frameImages[0], so
            // no row may be empty.
            this.frameCount = frameIndices[this.levelIndex].length;
            this.frameImages = new Image[this.frameCount];

            px = levelIndex * 4 + 2;
            px = this.keyTable[px] == 1 ? 1 : 0;

            for (left = 0; left < frameCount; ++left) {
                scrollX = frameIndices[this.levelIndex][left] + 1;
                frameImages[left] = loadImage(0, keyTable[levelIndex * 4 + 0], scrollX);
            }
        } else if (this.loadStep2 == 6) {
            overlayReady = 0;
            buttonHeight = frameImages[0].getHeight();
            if (keyTable[levelIndex * 4 + 2] == 1) {

                int stripWidth = frames[0].getWidth();
                left = 0;
                int height3 = 0;

                // Whole tiles are counted until they cover floorY - buttonHeight, so the height
                // rounds up. With floorY 60, buttonHeight 12 and a 20 px tile, three tiles give
                // 60. A span of zero or less makes no overlay.
                while (left < floorY - buttonHeight) {
                    left += frames[0].getHeight();
                    ++height3;
                    overlayReady = 1;
                }

                // tile frame 0 upwards from the bottom of the strip
                if (overlayReady == 1) {
                    overlayImage = Image.createImage(stripWidth, left);
                    int drawY = left;
                    Graphics canvas = overlayImage.getGraphics();
                    for (left = 0; left < height3; ++left) {
                        canvas.drawImage(frames[0], 0, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        drawY -= frames[0].getHeight();
                    }
                }
            }
        } else if (this.loadStep2 == 7) {
            px = 0;
            // frames[2] sits above frames[3], and bottomMargin records their combined height.
            // Steps 2 and 3 always load both.
            backgroundImage = Image.createImage(frames[2].getWidth(), frames[2].getHeight() + frames[3].getHeight());
            Graphics canvas = backgroundImage.getGraphics();
            canvas.drawImage(frames[2], 0, 0, Graphics.TOP | Graphics.LEFT);
            px += frames[2].getHeight();
            canvas.drawImage(frames[3], 0, px, Graphics.TOP | Graphics.LEFT);
            px += frames[3].getHeight();
            bottomMargin = px;
        } else if (this.loadStep2 == 8) {
            getImageSlot(5);
        } else if (this.loadStep2 == 9) {
            dataID = levelSequence[currentLevel];
            // -1 means no slot for this level; id 6 also needs slot 4.
            if (dataID != -1)
                findSlot(dataID);
            if (dataID == 6)
                findSlot(4);

        } else if (this.loadStep2 == 10 && challengeLevel == 2) {
            // Challenge level 2 stops loading here and skips steps 11-16.
            this.loadStep2 = 100;
            return;
        } else if (this.loadStep2 == 11) {
            getImageSlot(11);
        } else if (this.loadStep2 == 13) {
            getImageSlot(7);
        } else if (this.loadStep2 == 14) {
            getImageSlot(64);
        } else if (this.loadStep2 == 15) {
            renderTiles(12);
        } else if (this.loadStep2 == 16) {
            if (challengeLevel == 0)
                renderTiles(0);
            // Returning before the increment keeps loadStep2 at exactly 100, which updateGame2
            // tests for.
            this.loadStep2 = 100;
            return;
        }

        ++this.loadStep2;
    }
}
