package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public static int screenWidth = 132;
   public static int screenHeight = 176;
   public long frameTime;
   public long lastTime;
   public boolean paused2 = false;
   public long elapsedTime = 0L;
   public char[] leftText = null;
   public int animFrame2 = 0;
   public Graphics graphics;
   public Graphics backGraphics;
   public int soundEnabled = 1;
   public StringBuffer[] labels;
   public Player player;
   public ByteArrayInputStream[] dataStreams;
   public int currentTrack;
   public static Font font;
   public static StringBuffer[] entryTexts;
   public int[] cellSizes;
   public int keyPressEdges;
   public int currentKey;
   public int[] activeTable;
   public int[] menuItems;
   public int[][] keyPadTable = new int[][] { new int[0], 
      new int[] { 0 }, new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 0, 1, 1 }, new int[] { 0, 0, 1 }, 
      new int[] { 0, 0, 2 }, new int[] { 0, 1, 2 }, new int[] { 1 }, new int[] { 1, 2 }, 
      new int[] { 1, 1 }, new int[] { 1, 1, 2 }, new int[] { 1, 1, 1, 1 }, new int[] { 2 }, new int[] { 2, 2 } };
   public int[][] spriteSizes = new int[][] { new int[] { 5, 2 }, new int[] { 15, 2 }, new int[] { 7, 2 }, new int[] { 5, 2 }, 
               new int[] { 7, 2 }, new int[] { 2, 2 }, new int[] { 7, 2 }, new int[] { 8, 3 }, 
               new int[] { 15, 9 } };
   public byte[] data = new byte[16];
   public byte[] codes = new byte[11];
   public int[] frameSizes = new int[21];
   public byte[][] glyphRows = new byte[7][];
   public byte[][] animations = new byte[7][];
   public byte[][] cellFlags = new byte[13][10];
   public byte[] map = new byte[15];
   public byte[][] cellTable = new byte[15][9];
   public byte menuChoice;
   public int[] frameIndices2 = new int[] { 1, -1, 2, 3, 0 };
   public Image titleImage;
   public long frameStart;
   public int animCodeA = 4;
   public int animCodeB = 4;
   public int hitTimer;
   public byte dialogState = 0;
   public byte selectedIndex = 0;
   public int clickCount = 0;
   public int activeSlot = 0;
   public int menuResult = 0;
   public int flashTimer2 = 0;
   public byte menuActive = 0;
   public int bulletCount = 0;
   public int ballCount = 0;
   public int itemTotal = 0;
   public Image backgroundImage3;
   public int dialogHeight;
   public int[] sceneCursors;
   public int dialogY = -1;
   public int bonusTimer = 0;
   public int dialogWidthHint = 0;
   public int dialogFlags = 0;
   public int[] rankScores;
   public int cursorIndex;
   public char[] editText;
   public int[] slots;
   // Key codes of the secret sequence that sets difficulty3
   public int[] cheatCode = new int[] { 56, 52, 56, 51, 54, 51, 49, 54 };
   public int lastInput;
   public int difficulty3;
   public int animFrame = 0;
   public Image backgroundImage2;
   public int confirmFlag;
   public char[] nameBuffer;
   public int[] highScores;
   public char[][] highScoreNames;
   public Image flagImage = null;
   public int resultFlag = 0;
   public int currentLevel;
   public int progress;
   public int frameCount;
   public int bottomMargin;
   public int levelState;
   public int[] playerStats;
   public int stageValue;
   public int cameraPos;
   public int keyState;
   public int challengeLevel;
   public int finishFlag;
   public byte difficulty2;
   public byte defaultsUsed;
   public int playerScore;
   public int gameOver;
   public int menuMode = 1;
   public byte[] saveData;
   public int endingType;
   public int drawMode = 0;
   public int lastDecode = -1;
   public MainMidlet host;

   // Runs one step of the current menu/loading scene; animCodeA is the scene, animCodeB the next one
   public void renderFrame() {
	      this.activeTable = this.menuItems;
	      // 83 ms per frame is about 12 frames per second.
	      this.frameTime = 83L;
	      // While animFrame2 is 0, the scene is held at its setup frame every call.
	      if (this.animFrame2 == 0) {
	         this.clickCount = 0;
	         this.menuActive = 0;
	      }
	
	      if (this.menuActive == 0) {
	         if (this.clickCount == 0) {
	            this.dialogState = 1;
	         }
	
	         // dialogFlags is reloaded only on setup frames, so its bits stay fixed while the
	         // scene is active.
	         this.dialogFlags = this.rankScores[this.animCodeA];
	         if (this.clickCount == 1) {
	            this.resetInput();
	            this.menuActive = 1;
	            // Key edges are discarded on the first active frame, so a press from the previous
	            // scene is not acted on here.
	            this.keyPressEdges = 0;
	         }
	      } else if (this.menuActive == 2) {
	         // Input is ignored on the leaving frame.
	         this.keyPressEdges = 0;
	      }
	      
	      int clipHeight = screenHeight;
	      // Without bit 128 the bottom 15 rows are left out of the clip. With screenHeight 176
	      // that gives a clip height of 161.
	      if ((this.dialogFlags & 128) == 0) {
	         clipHeight = screenHeight - 15;
	      }
	
	      this.setClip(0, 0, screenWidth, clipHeight);
	      this.graphics.setClip(0, 0, screenWidth, clipHeight);
	      if ((this.dialogFlags & 256) == 0) {
	         this.graphics.setColor(0);
	         this.graphics.fillRect(0, 0, screenWidth, clipHeight);
	      } else {
	         this.renderScene();
	      }
	      if ((this.dialogFlags & 1) != 0) {
	         ++this.cameraPos;
	         int i = 0;
	         this.drawTiled(this.backgroundImage2, 128, 0, 16 | 4);
	
	         // bottomMargin is the height of backgroundImage2, set in scene 8 step 9. This tiling
	         // must not run before that step.
	         for(; i < screenWidth; i += 8) {
	            this.drawTile(i, this.bottomMargin, 262148, this.graphics, this.backGraphics);
	         }
	
	         int i1 = 0;
	         this.drawTile(i1, 0, 262144, this.graphics, this.backGraphics);
	         i1 += 22;
	
	         // With screenWidth 132 this places tiles at 22, 33, ..., 143, which is 12 tiles, then
	         // a closing tile at x = 132.
	         for(; i1 < screenWidth + 22; i1 += 11) {
	            this.drawTile(i1, 0, 262146, this.graphics, this.backGraphics);
	         }
	
	         this.drawTile(screenWidth, 0, 262145, this.graphics, this.backGraphics);
	         this.drawTile(screenWidth >> 1, 2, 262147, this.graphics, this.backGraphics);
	      }
	
	      if (this.animCodeA == 4) {
	         if (this.dialogState == 1) {
	            if (this.clickCount == 0) {
	               this.graphics.setColor(0);
	               this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	               this.getImageSlot(0);
	            }
	
	            if (this.clickCount == 1) {
	               this.titleImage = loadImage("D.png");
	            }
	
	            if (this.clickCount == 2) {
	               this.getImageSlot(5);
	            }
	
	            if (this.clickCount == 3) {
	               this.setStage(this.selectedIndex);
	            }

	            // Step 4 does no work and only spends a frame.
	            if (this.clickCount == 4) {}
	
	            if (this.clickCount == 5) {
	               this.animCodeB = 5;
	               this.menuChoice = 0;
	               this.dialogState = 0;
	            }
	         }
	      } else if (this.animCodeA == 5) {
	         // Each splash is entered with clickCount 1, because the advance below resets it to 0
	         // before the end-of-frame increment. Five splashes (menuChoice 0..4) run before the
	         // next scene is picked.
	         if (this.clickCount == 1) {
	            if (this.menuChoice >= 5) {
	               if (this.defaultsUsed == 1) {
	                  this.animCodeB = 1;
	               } else {
	                  this.animCodeB = 2;
	               }
	            } else {
	               this.setLabels(null, null);
	               this.frameStart = System.currentTimeMillis();
	            }
	         }
	
	         if (this.menuActive == 1) {
	            // Each splash lasts just over 2000 ms of wall time, whatever the frame rate.
	            if (System.currentTimeMillis() - this.frameStart > 2000L) {
	               ++this.menuChoice;
	               this.clickCount = 0;
	            } else {
	               if (this.menuChoice == 4) {
	                  this.graphics.setColor(0);
	               } else {
	                  this.graphics.setColor(16777215);
	               }
	
	               this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	               if (this.menuChoice == 1) {
	                  // frameIndices2[1] is -1 but is never drawn, because choice 1 shows
	                  // titleImage instead.
	                  this.graphics.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1, 1 | 2);
	               } else if (this.menuChoice == 3) {
	                  // With screenHeight 176 the two tiles sit at y = (176 - 77 + 45) >> 1 = 72
	                  // and y = (176 + 77 - 27) >> 1 = 113.
	                  this.drawTile(screenWidth >> 1, (screenHeight - 77 + 45) >> 1, this.frameIndices2[this.menuChoice], this.graphics, this.backGraphics);
	                  this.drawTile(screenWidth >> 1, (screenHeight + 77 - 27) >> 1, 4, this.graphics, this.backGraphics);
	               } else {
	                  this.drawTile(screenWidth >> 1, screenHeight >> 1, this.frameIndices2[this.menuChoice], this.graphics, this.backGraphics);
	               }
	            }
	         }
	      }
	
	      if (this.animCodeA == 6) {
	         if (this.dialogState == 1) {
	            if (this.clickCount == 0) {
	               this.unloadImage(0);
	               this.titleImage = null;
	            }
	
	            if (this.clickCount == 1) {
	               this.getImageSlot(2);
	            }
	
	            if (this.clickCount == 2) {
	               this.animCodeB = 7;
	               this.dialogState = 0;
	            }
	         }
	
	         this.drawMode = 1;
	      } else if (this.animCodeA == 7) {
	         if (this.clickCount == 0 && this.menuActive == 0) {
	            this.graphics.setColor(0);
	            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	            this.frameStart = System.currentTimeMillis();
	         }
	
	         if (this.menuActive == 1) {
	            this.drawTile(screenWidth >> 1, screenHeight >> 1, 131072, this.graphics, this.backGraphics);
	            // With screenHeight 176 this is y = 176 - 10 - 11 = 155.
	            this.drawTile(screenWidth >> 1, screenHeight - 10 - (screenHeight >> 4), 262147, this.graphics, this.backGraphics);
	            if (System.currentTimeMillis() - this.frameStart > 2000L) {
	               this.animCodeB = 8;
	            }
	         }
	      } else if (this.animCodeA == 20) {
	         if (this.clickCount == 0 && this.menuActive == 0) {
	            this.getImageSlot(6);
	            this.findSlot(3);
	            this.activeSlot = 196608;
	            this.setLabels(this.getString(5), null);
	            this.backgroundImage3 = null;
	            // backgroundImage3 is dropped before the collection request, so its image can be
	            // reclaimed.
	            System.gc();
	         }
	
	         if (this.menuActive == 1) {
	            this.drawBackground();
	            this.setFont(this.graphics, 0, 0, 0);
	            this.setScreenParams(15, 0, 0, 0, screenWidth - 10, screenHeight - 15, this.bonusTimer);
	            this.drawWrappedText(this.getString(196608), screenWidth >> 1, screenHeight - 15 >> 1, 1 | 16, 6);
	         }
	
	         // getLevel's result becomes the next bonusTimer. 0 ends the scene and frees slot 3.
	         if ((this.keyPressEdges & 16) != 0) {
	            this.dialogWidthHint = this.getLevel();
	            this.bonusTimer = this.dialogWidthHint;
	            if (this.bonusTimer == 0) {
	               this.unloadSlot(3);
	               this.animCodeB = 0;
	            }
	         }
	      } else if (this.animCodeA != 29 && this.animCodeA != 30) {
	         if (this.animCodeA != 16 && this.animCodeA != 1) {
	            if (this.animCodeA != 17 && this.animCodeA != 2 && this.animCodeA != 18) {
	               if (this.animCodeA == 8) {
	                  if (this.dialogState == 1) {
	                     if (this.clickCount == 0) {
	                        this.lastDecode = -1;
	                     }
	
	                     if (this.clickCount == 1) {
	                        this.unloadImage(2);
	                     }
	
	                     if (this.clickCount == 2) {
	                        this.setVolumeOff(false);
	                     }
	
	                     if (this.clickCount == 3) {
	                        this.findSlot(2);
	                     }
	
	                     if (this.clickCount == 4) {
	                        this.findSlot(4);
	                     }
	
	                     if (this.clickCount == 5) {
	                        this.findSlot(5);
	                     }
	
	                     if (this.clickCount == 6) {
	                        this.getImageSlot(4);
	                     }
	
	                     if (this.clickCount == 7) {
	                        this.loadTrack(0);
	                     }
	
	                     if (this.clickCount == 8) {
	                        this.lastDecode = 0;
	                     }
	
	                     if (this.clickCount == 9) {
	                        this.backgroundImage2 = this.loadTileImage(0, 0, 8);
	                        this.bottomMargin = this.backgroundImage2.getHeight();
	                     }
	
	                     // These arrays are dropped here and refilled from resources in step 4 of
	                     // scene 26. Scene 24 reads animations[0], so it needs that reload first.
	                     if (this.clickCount == 10) {
	                        for(int i = 0; i < 7; ++i) {
	                           this.glyphRows[i] = null;
	                           this.animations[i] = null;
	                        }
	                     }
	
	                     if (this.clickCount == 11) {
	                        this.dialogState = 0;
	                        this.cameraPos = 0;
	                        if (this.gameOver == 1) {
	                           // highScores[4] is the lowest kept score. Only a strictly higher
	                           // score goes to name entry 28; otherwise the list scene 13 is
	                           // shown.
	                           if (this.playerScore > this.highScores[4]) {
	                              this.animCodeB = 28;
	                           } else {
	                              this.animCodeB = 13;
	                           }
	                        } else {
	                           this.animCodeB = 9;
	                        }
	                     }
	                  }
	
	                  this.drawMode = 1;
	               } else if (this.animCodeA == 9) {
	                  if (this.clickCount == 0 && this.menuActive == 0) {
	                     this.setLabels(this.getString(5), null);
	                     this.lastInput = 0;
	                  }
	
	                  this.menuResult = this.handleMenuInput(this.graphics, this.getTable(0), 0, this.getTable(0).length);
	                  if (this.keyPressEdges != 0) {
	                     // Only frames with a key edge are checked. A wrong key resets progress to
	                     // 0 even if it matches the first code. lastInput is reset on reaching 8,
	                     // so the index stays within 0..7.
	                     if (this.currentKey == this.cheatCode[this.lastInput]) {
	                        ++this.lastInput;
	                        if (this.lastInput == 8) {
	                           this.difficulty3 = 1;
	                           this.lastInput = 0;
	                        }
	                     } else {
	                        this.lastInput = 0;
	                     }
	                  }
	
	                  if (this.menuResult == 0) {
	                     this.animCodeB = 10;
	                  } else if (this.menuResult == 2) {
	                     this.animCodeB = 11;
	                  } else if (this.menuResult == 1) {
	                     this.animCodeB = 12;
	                  } else if (this.menuResult == 3) {
	                     if (this.difficulty2 == 0) {
	                        this.activeSlot = 131089;
	                     } else {
	                        this.activeSlot = 131090;
	                     }
	
	                     this.animCodeB = 21;
	                  } else if (this.menuResult == 4) {
	                     this.entryTexts[0] = (new StringBuffer()).append("Eragon");
	                     this.entryTexts[1] = (new StringBuffer()).append("1.2.8");
	                     this.activeSlot = 131086;
	                     this.animCodeB = 21;
	                  } else if (this.menuResult == 5) {
	                     this.animCodeB = 14;
	                     this.flashTimer2 = -1;
	                     this.activeSlot = 6;
	                  }
	               } else if (this.animCodeA == 10) {
	                  // While difficulty2 is 1, dialog 131091 is shown in scene 21 first. Closing
	                  // it raises difficulty2 to 2 and saves, so this detour happens once.
	                  if (this.difficulty2 == 1) {
	                     this.activeSlot = 131091;
	                     this.animCodeB = 21;
	                  } else {
	                     if (this.clickCount == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), this.getString(3));
	                     }
	
	                     int i = 0;
	                     // A first byte of -1 hides the first menu entry. Both the start index and
	                     // the count shift by one.
	                     if (this.saveData[0] == -1) {
	                        ++i;
	                     }
	
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(1), i, this.getTable(1).length - i);
	                     if (this.menuResult == -1) {
	                        this.animCodeB = 9;
	                     } else if (this.menuResult == 0) {
	                        this.endingType = 1;
	                        this.animCodeB = 26;
	                     } else if (this.menuResult == 1) {
	                        // With saveData[0] == -1 this goes straight to scene 26 as a new game.
	                        // Otherwise it goes through confirm scene 14, whose target 26 is held
	                        // in flashTimer2.
	                        if (this.saveData[0] == -1) {
	                           this.animCodeB = 26;
	                           this.endingType = 0;
	                        } else {
	                           this.activeSlot = 9;
	                           this.animCodeB = 14;
	                           this.flashTimer2 = 26;
	                        }
	                     } else if (this.menuResult == 2) {
	                        this.animCodeB = 13;
	                     }
	                  }
	               } else if (this.animCodeA == 26) {
	                  this.lastDecode = -1;
	                  if (this.clickCount == 0) {
	                     this.setLabels(null, null);
	                     this.backgroundImage2 = null;
	                  } else if (this.clickCount == 1) {
	                     this.unloadImage(4);
	                  } else if (this.clickCount == 2) {
	                     this.setVolumeOff(false);
	                  } else if (this.clickCount == 3) {
	                     this.unloadSlot(2);
	                  } else if (this.clickCount == 4) {
	                     int i = 0;
	
	                     for(int i1 = 0; i1 < 7; ++i1) {
	                        // Resource names run from "D72" for i1 = 0 to "D78" for i1 = 6.
	                        InputStream stream = this.getResource((new StringBuffer()).append("D").append(72 + i1).toString());
	                        // frameSizes holds 7 triples. Entries 3i and 3i+1 multiply to the
	                        // first block's length, and entry 3i+2 doubled is the second block's
	                        // length. Example: 10 and 12 read 120 bytes, and 6 reads 12. Both
	                        // blocks come from the same stream in this order.
	                        int glyphSize = this.frameSizes[i1 * 3 + 1] * this.frameSizes[i1 * 3 + 0];
	                        this.glyphRows[i1] = new byte[glyphSize];
	                        this.readBytes(stream, this.glyphRows[i1], 0, glyphSize);
	                        int animSize = this.frameSizes[i1 * 3 + 2] << 1;
	                        this.animations[i1] = new byte[animSize];
	                        this.readBytes(stream, this.animations[i1], 0, animSize);
	                        this.closeStream(stream);
	                     }
	                  } else {
	                     // Leaving confirm scene 14 sets flashTimer2 to 1, so endingType becomes 1
	                     // - 1 = 0. That takes the resetGameData and saveGameData path below
	                     // instead of loading the save.
	                     if (this.hitTimer == 14) {
	                        this.endingType = 1 - this.flashTimer2;
	                     }
	
	                     this.allocateArrays();
	                     if (this.endingType == 1) {
	                        this.loadSaveData();
	                        this.findCurrentStage();
	                        this.animCodeB = 0;
	                     } else {
	                        this.resetGameData();
	                        this.saveGameData();
	                        this.animCodeB = 0;
	                     }
	                  }
	
	                  this.drawMode = 1;
	               } else if (this.animCodeA == 27) {
	                  this.drawMode = 1;
	                  if (this.clickCount == 0) {
	                     this.setLabels(null, null);
	                     this.resultFlag = 0;
	                  }
	
	                  if (this.advanceLoading() == 0) {
	                     this.freeArrays();
	                     this.animCodeB = 8;
	                  }
	               } else if (this.animCodeA != 14 && this.animCodeA != 15) {
	                  if (this.animCodeA == 11) {
	                     if (this.clickCount == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), this.getString(3));
	                     }
	
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(2), 0, this.getTable(2).length);
	                     if (this.menuResult == -1) {
	                        this.animCodeB = 9;
	                     } else if (this.menuResult == 0) {
	                        this.animCodeB = 16;
	                     } else if (this.menuResult == 1) {
	                        this.animCodeB = 17;
	                     }
	                  } else if (this.animCodeA == 13) {
	                     int i = -1;
	                     if (this.clickCount == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.activeSlot = 19;
	                        this.bonusTimer = 0;
	                        this.menuMode = 1;
	                     }
	
	                     if (this.dialogState == 1) {
	                        this.dialogY = -3;
	                        this.renderDialog(this.activeSlot, screenWidth - 4, screenHeight - 15 - 15);
	                     }
	
	                     if (this.menuActive == 1) {
	                        i = this.drawEntryList(this.bonusTimer);
	                     }
	
	                     // i stays -1 unless the list was drawn this frame. A select with -1
	                     // leaves for scene 10; any other value becomes the next bonusTimer.
	                     if ((this.keyPressEdges & 16) != 0) {
	                        if (i == -1) {
	                           this.animCodeB = 10;
	                           this.bonusTimer = 0;
	                        } else {
	                           this.bonusTimer = i;
	                           this.menuMode = 1;
	                        }
	                     }
	                  } else if (this.animCodeA == 28) {
	                     if (this.clickCount == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.bonusTimer = 0;
	                        this.dialogWidthHint = 0;
	                        this.entryTexts[0] = (new StringBuffer()).append(this.playerScore);
	                        this.getImageSlot(6);
	
	                        for(int i = 0; i < 3; ++i) {
	                           this.nameBuffer[i] = 'A';
	                        }
	                     }
	
	                     this.menuResult = this.handleTextEdit(this.nameBuffer, 3);
	                     if (this.menuResult == 0) {
	                        this.dialogState = 1;
	                     }
	
	                     if (this.menuActive != 2) {
	                        this.drawBackground();
	                        if (this.dialogState == 1) {
	                           this.entryTexts[1] = (new StringBuffer()).append(this.editText);
	                           this.activeSlot = 131093;
	                           this.renderDialog(this.activeSlot, screenWidth - 4, screenHeight - 15 - 15);
	                           this.dialogY = -3;
	                        }
	
	                        // Three lines are drawn at y 44, 66 and 88.
	                        int textY = 44;
	                        this.setFont(this.graphics, 0, 0, 0);
	                        this.setScreenParams(15, 0, 0, 0, screenWidth, 0, 0);
	                        this.drawWrappedText(this.getString(131094), screenWidth >> 1, textY, 1 | 32, 0);
	                        textY += 22;
	                        this.drawWrappedText(this.getString(131095), screenWidth >> 1, textY, 1 | 32, 0);
	                        // Underline the character under the cursor on every other frame
	                        if ((this.clickCount & 2) == 2) {
	                           GameScreen.font = Font.getFont(0, 0, 0);
	                           this.graphics.setFont(font);
	                           int textWidth = font.stringWidth(this.entryTexts[1].toString());
	                           // The text is drawn centred, so its left edge is centre minus half
	                           // its width. Example: width 132 and text width 30 give 66 - 15 =
	                           // 51, plus the width of the characters before the cursor.
	                           int cursorX = font.stringWidth(this.entryTexts[1].toString().substring(0, this.cursorIndex)) + ((screenWidth >> 1) - (textWidth >> 1));
	                           this.graphics.setColor(16711680);
	                           this.graphics.fillRect(cursorX - 1, textY, font.stringWidth(this.entryTexts[1].toString().substring(this.cursorIndex, this.cursorIndex + 1)) + 2, 2);
	                        }
	
	                        textY += 22;
	                        this.drawWrappedText(this.getString(20), screenWidth >> 1, textY, 1 | 32, 0);
	                     }
	
	                     if (this.menuResult == 1) {
	                        byte b = 0;
	
	                        // highScores is kept in descending order, and b is the first rank the
	                        // score beats. Scene 8 enters this scene only when the score beats
	                        // highScores[4]. Ties do not take a rank.
	                        for(byte b1 = 0; b1 < 5; ++b1) {
	                           if (this.playerScore > this.highScores[b1]) {
	                              b = b1;
	                              break;
	                           }
	                        }
	
	                        // Shifts ranks b..3 down one place and drops rank 4. Example:
	                        // {900,700,500,300,100} with score 600 gives b = 2, and the table ends
	                        // as {900,700,600,500,300}. When b is 4, nothing shifts.
	                        for(int i = 4; i != b; --i) {
	                           for(int i1 = 0; i1 < 3; ++i1) {
	                              this.highScoreNames[i][i1] = this.highScoreNames[i - 1][i1];
	                           }
	
	                           this.highScores[i] = this.highScores[i - 1];
	                        }
	
	                        // The edited name is copied into nameBuffer as well, so the next entry
	                        // starts from it.
	                        for(int i = 0; i < 3; ++i) {
	                           this.nameBuffer[i] = this.editText[i];
	                           this.highScoreNames[b][i] = this.nameBuffer[i];
	                        }
	
	                        this.highScores[b] = this.playerScore;
	                        this.saveSettings();
	                        this.animCodeB = 13;
	                        this.unloadImage(6);
	                     }
	                  } else if (this.animCodeA == 12) {
	                     if (this.clickCount == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), this.getString(3));
	                     }
	
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(4), 0, this.getTable(4).length);
	                     if (this.menuResult == -1) {
	                        this.animCodeB = 9;
	                     } else if (this.menuResult == 1) {
	                        this.activeSlot = 262144;
	                        this.animCodeB = 21;
	                     } else if (this.menuResult == 2) {
	                        this.activeSlot = 327680;
	                        this.animCodeB = 21;
	                     } else if (this.menuResult == 0) {
	                        this.activeSlot = 131083;
	                        this.animCodeB = 21;
	                     }
	                  } else if (this.animCodeA == 25) {
	                     if (this.clickCount == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.bonusTimer = 0;
	                        this.dialogWidthHint = 0;
	                     }
	
	                     int i = 0;
	                     if (this.challengeLevel == 3) {
	                        ++i;
	                     }
	
	                     // With challengeLevel 3 the last entry of table 5 is not offered.
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(5), 0, this.getTable(5).length - i);
	                     // Results 1, 2 and 3 go through confirm scene 15. flashTimer2 then holds
	                     // 27, -1 or -2 as the confirmed action.
	                     if (this.menuResult == 0) {
	                        this.animCodeB = 0;
	                     } else if (this.menuResult == 3) {
	                        this.animCodeB = 15;
	                        this.flashTimer2 = -2;
	                        this.activeSlot = 8;
	                     } else if (this.menuResult == 1) {
	                        this.animCodeB = 15;
	                        this.flashTimer2 = 27;
	                        this.activeSlot = 7;
	                     } else if (this.menuResult == 2) {
	                        this.animCodeB = 15;
	                        this.flashTimer2 = -1;
	                        this.activeSlot = 6;
	                     }
	                  } else if (this.animCodeA != 21 && this.animCodeA != 22) {
	                     if (this.animCodeA == 23) {
	                        if (this.clickCount == 0 && this.menuActive == 0) {
	                           this.dialogY = -4;
	                           this.bonusTimer = 0;
	                           this.dialogWidthHint = 0;
	                        }
	
	                        if (this.dialogState == 1) {
	                           this.renderDialog(this.activeSlot, screenWidth - 2, screenHeight - 15 >> 2);
	                           // confirmFlag is set only when the setup frame's renderDialog
	                           // leaves dialogWidthHint nonzero. Any later redraw clears it, so
	                           // the bit-128 exit works only until then.
	                           if (this.clickCount == 0 && this.menuActive == 0 && this.dialogWidthHint != 0) {
	                              this.setLabels(this.getString(5), this.getString(4));
	                              this.confirmFlag = 1;
	                           } else {
	                              this.setLabels(this.getString(5), null);
	                              this.confirmFlag = 0;
	                           }
	                        }
	
	                        // dialogWidthHint from the last renderDialog is the next page. 0 means
	                        // no more pages, so the scene closes.
	                        if ((this.keyPressEdges & 16) != 0) {
	                           this.bonusTimer = this.dialogWidthHint;
	                           if (this.bonusTimer != 0) {
	                              this.dialogState = 1;
	                           } else {
	                              this.animCodeB = 0;
	                           }
	                        }
	
	                        if (this.confirmFlag == 1 && (this.keyPressEdges & 128) != 0) {
	                           this.animCodeB = 0;
	                        }
	                     } else if (this.animCodeA == 24) {
	                        ++this.playerStats[6];
	                        if (this.clickCount == 0 && this.menuActive == 0) {
	                           this.dialogY = -2;
	                           this.setLabels(this.getString(5), null);
	                           this.bonusTimer = 0;
	                           this.dialogWidthHint = 0;
	                        }
	
	                        if (this.dialogState == 1) {
	                           this.renderDialog(this.activeSlot, screenWidth - 4, screenHeight - 15 - 15);
	                        }
	
	                        // Slot 17 keeps the duration at 0 and animFrame at -1. The first
	                        // advance in slot 18 then lands on icon 0 at once.
	                        if (this.activeSlot == 17) {
	                           this.playerStats[5] = 0;
	                           this.animFrame = -1;
	                        }
	
	                        if (this.activeSlot == 18) {
	                           int x = screenWidth >> 1;
	                           // With screenHeight 176: (161 >> 3) * 5 = 20 * 5 = 100.
	                           int y = (screenHeight - 15 >> 3) * 5;
	                           int count = 3;
	                           int entry = 0;
	
	                           // currentLevel must match the first byte of one of the five 3-byte
	                           // entries. map[entry * 3 + 1..2] is read below and map holds only
	                           // 15 bytes.
	                           for(entry = 0; entry < 5; ++entry) {
	                              if (this.map[entry * 3 + 0] == this.currentLevel) {
	                                 // A third byte of -1 means two icons. x starts 18 left of
	                                 // centre instead of 28, e.g. 48 and 76 instead of 38, 66 and
	                                 // 94.
	                                 if (this.map[entry * 3 + 2] == -1) {
	                                    --count;
	                                    x -= 18;
	                                 } else {
	                                    x -= 28;
	                                 }
	                                 break;
	                              }
	                           }
	
	                           // playerStats[6] counts frames in this scene, and playerStats[5] is
	                           // the current icon's duration. When it runs out, the highlight
	                           // moves on, cycling animFrame through 0..3. Step 3, or any step
	                           // past count, leaves no icon active.
	                           if (this.playerStats[6] >= this.playerStats[5]) {
	                              ++this.animFrame;
	                              if (this.animFrame >= 4) {
	                                 this.animFrame = 0;
	                              }
	
	                              if (this.animFrame < count) {
	                                 if (this.animFrame == 0) {
	                                    this.playerStats[9] = this.cellFlags[0][0];
	                                 } else {
	                                    this.playerStats[9] = this.cellFlags[this.map[entry * 3 + this.animFrame]][0];
	                                 }
	                              } else {
	                                 this.playerStats[9] = 0;
	                              }
	
	                              byte b = this.animations[0][(this.playerStats[9] << 1) + 1];
	                              // The duration is twice the byte at animations[0][2 * id + 1]. A
	                              // byte of 5 gives 10 frames.
	                              this.playerStats[5] = b << 1;
	                              this.playerStats[6] = 0;
	                           }
	
	                           for(int i4 = 0; i4 < count; ++i4) {
	                              byte cell;
	                              if (i4 == 0) {
	                                 cell = 0;
	                              } else {
	                                 cell = this.map[entry * 3 + i4];
	                              }
	
	                              byte icon = this.cellFlags[cell][8];
	                              if (i4 == this.animFrame) {
	                                 this.drawTile(x, y, 524293, this.graphics, this.backGraphics);
	                              } else {
	                                 this.drawTile(x, y, 524292, this.graphics, this.backGraphics);
	                              }
	
	                              this.drawTile(x, y, 720904 + icon, this.graphics, this.backGraphics);
	                              x += 28;
	                           }
	                        }

	                        if ((this.keyPressEdges & 16) != 0) {
	                           this.bonusTimer = this.dialogWidthHint;
	                           if (this.bonusTimer != 0) {
	                              this.dialogState = 1;
	                           } else {
	                              this.animCodeB = 0;
	                           }
	                        }
	                     }
	                  } else {
	                     if (this.clickCount == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.bonusTimer = 0;
	                        this.dialogWidthHint = 0;
	                     }
	
	                     if (this.dialogState == 1) {
	                        this.renderDialog(this.activeSlot, screenWidth - 4, screenHeight - 15 - 15);
	                     }
	
	                     if ((this.keyPressEdges & 16) != 0) {
	                        this.bonusTimer = this.dialogWidthHint;
	                        if (this.bonusTimer != 0) {
	                           this.dialogState = 1;
	                        } else if (this.animCodeA == 22) {
	                           this.animCodeB = 0;
	                        } else {
	                           // Closing scene 21 returns to the scene it came from. The
	                           // difficulty2 step pairs with the check in scene 10.
	                           this.animCodeB = this.hitTimer;
	                           if (this.difficulty2 == 1) {
	                              ++this.difficulty2;
	                              this.saveSettings();
	                           }
	                        }
	                     }
	                  }
	               } else {
	                  if (this.clickCount == 0) {
	                     this.setLabels(this.getString(6), this.getString(7));
	                  }
	
	                  this.menuResult = this.handleMenuInput(this.graphics, this.getTable(this.activeSlot), 0, 1);
	                  if (this.menuResult == -1) {
	                     this.animCodeB = this.hitTimer;
	                  } else if (this.menuResult == 0) {
	                     // flashTimer2 carries the confirmed action. -1 enters exit scene 29, -2
	                     // enters scene 0 with finishFlag set, and any other value is the scene
	                     // number to enter.
	                     if (this.flashTimer2 == -1) {
	                        this.animCodeB = 29;
	                     } else if (this.flashTimer2 == -2) {
	                        this.animCodeB = 0;
	                        this.finishFlag = 1;
	                     } else {
	                        this.animCodeB = this.flashTimer2;
	                     }
	
	                     // Reset only after the target has been read. Scene 26 depends on this
	                     // value being 1.
	                     this.flashTimer2 = 1;
	                  }
	               }
	            } else {
	               if (this.clickCount == 0 && this.menuActive == 0) {
	                  this.setLabels(this.getString(6), this.getString(7));
	               }
	
	               this.menuResult = this.handleMenuInput(this.graphics, this.getTable(3), 0, this.getTable(3).length);
	               // 144 is bits 128 and 16. Bit 128 turns sound off and bit 16 turns it on;
	               // either choice leaves and saves.
	               if ((this.keyPressEdges & 144) != 0) {
	                  if ((this.keyPressEdges & 128) != 0) {
	                     this.soundEnabled = 0;
	                  } else {
	                     this.soundEnabled = 1;
	                  }
	
	                  if (this.animCodeA == 17) {
	                     this.animCodeB = 11;
	                  } else if (this.animCodeA == 2) {
	                     this.animCodeB = 6;
	                  } else {
	                     // Scene 2 belongs to the start-up path and moves on to scene 6. Scene 17
	                     // returns to menu 11, and scene 18 to menu 25.
	                     this.animCodeB = 25;
	                  }
	
	                  this.saveSettings();
	               }
	            }
	         } else {
	            if (this.menuActive == 0) {
	               this.bulletCount = this.selectedIndex;
	               this.getImageSlot(3);
	               this.setLabels(this.getString(5), null);
	            }
	
	            if (this.clickCount == 0) {
	               this.drawFlag(this.bulletCount);
	               this.itemTotal = 5;
	               this.backgroundImage3 = this.flagImage;
	               this.dialogHeight = 48;
	            }
	
	            if (this.menuActive == 1) {
	               // These are exact comparisons, so a frame carrying any other bit as well moves
	               // nothing. The index wraps within 0..4, e.g. 0 steps back to 4 and 4 steps
	               // forward to 0.
	               if (this.keyPressEdges == 4) {
	                  --this.bulletCount;
	                  if (this.bulletCount < 0) {
	                     this.bulletCount = 4;
	                  }
	
	                  // -1 plus the end-of-frame increment gives clickCount 0 next frame, so
	                  // drawFlag runs again for the new index.
	                  this.clickCount = -1;
	               } else if (this.keyPressEdges == 8) {
	                  ++this.bulletCount;
	                  if (this.bulletCount == 5) {
	                     this.bulletCount = 0;
	                  }
	
	                  this.clickCount = -1;
	               } else if ((this.keyPressEdges & 16) != 0) {
	                  this.flagImage = null;
	                  this.selectedIndex = (byte)this.bulletCount;
	                  this.setStage(this.selectedIndex);
	                  this.saveSettings();
	                  // Scene 1 belongs to the start-up path and continues to sound choice 2.
	                  // Scene 16 returns to menu 11.
	                  if (this.animCodeA == 16) {
	                     this.animCodeB = 11;
	                  } else {
	                     this.animCodeB = 2;
	                  }
	
	                  this.unloadImage(3);
	               }
	            }
	         }
	      } else {
	         if (this.clickCount == 0 && this.menuActive == 0) {
	            this.lastDecode = -1;
	            if (this.animCodeA == 29) {
	               this.clearImages();
	               this.getImageSlot(1);
	            }
	
	            this.graphics.setColor(0);
	            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	            this.frameStart = System.currentTimeMillis();
	            this.setLabels(null, null);
	         }
	
	         if (this.menuActive == 1) {
	            this.drawTile(screenWidth >> 1, screenHeight >> 1, 65536, this.graphics, this.backGraphics);
	            this.setFont(this.graphics, 0, 0, 0);
	            this.setScreenParams(15, 12105950, 3223920, 0, screenWidth - 10, screenHeight - 15, this.bonusTimer);
	            int i = 131087;
	            if (this.animCodeA == 30) {
	               i = 131088;
	            }
	
	            this.drawWrappedText(this.getString(i), screenWidth >> 1, 0, 1 | 16, 5);
	            // Scene 29 hands on to scene 30 after 2 seconds. Scene 30 then sets host.appState
	            // to 0.
	            if (System.currentTimeMillis() - this.frameStart > 2000L) {
	               if (this.animCodeA == 29) {
	                  this.animCodeB = 30;
	               } else {
	                  this.host.appState = 0;
	               }
	            }
	         }
	      }

	      this.drawDialogFrame();
	      // Switch to the next scene once the transition has been requested
	      if (this.menuActive == 2) {
	         // hitTimer keeps the scene being left. The back result of scenes 14 and 15 and the
	         // close of scene 21 return to it, and scene 26 checks it to see that it came from
	         // confirm scene 14.
	         this.hitTimer = this.animCodeA;
	         this.animCodeA = this.animCodeB;
	         // -1 plus the increment below starts the new scene at clickCount 0 on its first
	         // frame.
	         this.clickCount = -1;
	         this.menuActive = 0;
	         this.itemTotal = 0;
	         this.backgroundImage3 = null;
	         this.dialogY = -1;
	      }

	      this.clickCount++;
	      // Scene 0 leaves the menu flow. The clip drops the bottom 15 rows and input and labels
	      // are reset.
	      if (this.animCodeA == 0) {
	         this.graphics.setClip(0, 0, screenWidth, screenHeight - 15);
	         this.setClip(0, 0, screenWidth, screenHeight - 15);
	         this.releaseDialogImage();
	         this.setLabels(null, null);
	         this.clickCount = 0;
	         this.menuMode = 1;
	         this.resetInput();
	      } else if (this.animCodeB != this.animCodeA) {
	         // The cursor is stored per scene at the moment a change is requested.
	         this.sceneCursors[this.animCodeA] = this.bulletCount;
	         // A scene change takes two frames. This frame marks the scene as leaving and sets
	         // clickCount to 0. The next frame runs the scene once more with keyPressEdges
	         // cleared, then switches above. Steps gated on clickCount == 0 alone run again on
	         // that leaving frame, so most setups also test menuActive == 0.
	         if (this.menuActive != 2) {
	            this.menuActive = 2;
	            this.clickCount = 0;
	         }
	      } else if (this.bulletCount != this.ballCount) {
	         this.ballCount = this.bulletCount;
	         this.dialogState = 1;
	      }

   }
}
