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
 * Loads sounds, images and text tables one step per update and shows progress. After that it
 * dispatches update and paint to the game when screen is 0, and to the menus otherwise.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public static int screenWidth = 132;
   public static int screenHeight = 176;
   public long frameTime;
   public long lastTime;
   public boolean paused2 = false;
   public long timer = 0L;
   public static boolean painted = false;
   public int labelsDirty = 0;
   public char[] rightLabel = null;
   public char[] leftLabel = null;
   public int animFrame = 0;
   public Graphics graphics;
   public Graphics backGraphics;
   // Bit 1: sounds loaded, bit 2: images loaded, bit 4: texts loaded.
   public int loadState = 0;
   public int loadProgress = 0;
   public int soundMode = 1;
   public byte activeSound;
   public byte soundType;
   public byte[] soundData;
   public byte soundCount;
   public byte[] soundFlags;
   public StringBuffer[] soundNames;
   public short[] soundRanges;
   public Player player;
   public ByteArrayInputStream[] soundStreams;
   public static Font font;
   public static StringBuffer[] textArgs;
   public static int globalFlags;
   public static int globalMode;
   public static char[] charBuffer = new char[64];
   public int[] inputCodes;
   public int[] inputTimes;
   public int inputActive;
   public Random random;
   public Random levelRandom;
   public int[] entryIds;
   public int[] entryValues;
   public int[] entryFlags;
   public int[] groupSizes = {24, 3, 3, 3, 3, 3, 3, 3, 3, 3, 21};
   public int[][] groupData;
   public int[] model = new int[7];
   public byte[] stageBytes = new byte[56];
   public byte[] stageExtra = new byte[48];
   public int[] slotFlags = {0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0};
   public byte[] rowOffsets = new byte[24];
   public byte[] rowData = new byte[72];
   public byte[] cellTypes = new byte[120];
   public byte[] cellValues = new byte[120];
   public byte[] crop = new byte[33];
   public int[][] direction = {{5, 2}, {15, 2}, {7, 2}, {5, 2}, {7, 2}, {2, 2}, {7, 2}, {8, 3}, {15, 9}};
   public byte[] duration = new byte[16];
   public int[] scoreTable = new int[128];
   public byte[] levelBytes = new byte[24];
   public byte[] bonusBytes = new byte[15];
   public byte[] rankBytes = new byte[11];
   public int[] rewardValues = new int[21];
   public byte[][] stageLayouts = new byte[7][];
   public int[] patternValues = new int[27];
   public byte[] patternBytes = new byte[56];
   public int[] patternOffsets = new int[33];
   public byte[][] gridRows = new byte[13][10];
   public byte[] gridFlags = new byte[15];
   public byte[][] gridCells = new byte[15][9];
   public int[] gridValues = new int[21];
   public long elapsed;
   public int screen = 4;
   public int nextScreen = 4;
   public byte subState = 0;
   public int repaintMask = 0;
   public int menuCursor = 0;
   public int[] scores;
   public char[] nameBuffer;
   public int[] highScores;
   public int[] codeDigits = {56, 52, 56, 51, 54, 51, 49, 54};
   public int codeIndex;
   public char[][] nameList;
   public int option;
   public Image backImage;
   public int resultCode;
   public int[][] effectSlots;
   public int[][] effectParams;
   public int challengeLevel;
   public int gameFrames;
   public int redrawAll = 1;
   public byte[] levelProgress;
   public int resumePending = 0;
   public int redrawPending = 0;
   public int loadingScreen = 0;
   public int musicTrack = -1;
   public int playingTrack = -1;
   public int soundBlocked = 0;
   public StringBuffer[] loadingDots = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
         new StringBuffer("...")};
   public int playerState;
   public int stopPending;
   public int trackTime;
   public int[] stageTimes;
   // Image id -> loaded image slot, -1 while not loaded.
   public byte[] imageSlots;
   public short[][] frameX;
   public short[][] frameY;
   public short[][] frameWidth;
   public short[][] frameHeight;
   public short[][] frameOffsetX;
   public short[][] frameOffsetY;
   public Image[] images;
   public int clipX;
   public int clipY;
   public int clipWidth;
   public int clipHeight;
   public byte stage;
   // Text table id -> loaded text slot, -1 while not loaded.
   public byte[] textSlots;
   public char[][][] texts;
   public int loadIndex = 0;
   public int[][] tables;
   public MainMidlet host;
   public boolean resumed = false;
   public int hideCount = 0;

   /**
    * frameId holds the image id in the high 16 bits and the frame in the low 16. The frame's
    * offset is subtracted so (x, y) is its anchor, and the drawn part is cut to the clip
    * rectangle.
    */
   public void drawTile(int x, int y, int frameId, Graphics g, Graphics backG) {
      int imageId = frameId >> 16;
      int frame = frameId & 0xffff;
      int slot = imageSlots[imageId];
      if (slot < 0) {
         slot = loadImage(imageId, 0);
      }

      int transform = 0;
      // The top bit of the width marks a mirrored frame.
      if ((frameWidth[slot][frame] & 0x8000) != 0) {
         transform = 2;
      }

      int left = x - frameOffsetX[slot][frame];
      int top = y - frameOffsetY[slot][frame];
      int drawX = left;
      int drawY = top;
      int width = frameWidth[slot][frame] & 0x7fff;
      int height = frameHeight[slot][frame] & 0x7fff;
      if (drawX + width > clipX + clipWidth) {
         width = clipX + clipWidth - drawX;
      }

      if (drawY + height > clipY + clipHeight) {
         height = clipY + clipHeight - drawY;
      }

      if (drawX < clipX) {
         width -= clipX - drawX;
         drawX = clipX;
      }

      if (drawY < clipY) {
         height -= clipY - drawY;
         drawY = clipY;
      }

      if (width > 0 && height > 0) {
         if (transform != 0) {
            // A mirrored frame is flipped, so the part clipped off the left of the screen comes
            // from the right end of the source. For example, with frame width 20, left 10 and
            // clipX 15, the width becomes 15 and the source x is frameX + (20 - 15 + 10) - 15 =
            // frameX; the unmirrored branch uses frameX + 5.
            g.drawRegion(images[slot], frameX[slot][frame] + ((frameWidth[slot][frame] & 0x7fff) - drawX + left) - width,
                  frameY[slot][frame] + drawY - top, width, height, transform, drawX, drawY, 0);
         } else {
            g.drawRegion(images[slot], frameX[slot][frame] + drawX - left, frameY[slot][frame] + drawY - top, width, height, transform, drawX, drawY, 0);
         }
      }
   }

   /**
    * Per-stage file offsets differ, so every text is freed and each mapped table is reloaded into
    * the slot it had. textSlots is left intact for that purpose.
    */
   public void setStage(int newStage) {
      if (stage != newStage) {
         releaseTables();
         stage = (byte) newStage;
         loadAllSlots();
      }
   }

   public int getSlotCount() {
      return 14;
   }

   /**
    * Loads at most one text table per call. It returns true once all 14 indices have been visited.
    */
   public boolean loadStep() {
      if (textSlots[loadIndex] != -1) {
         loadData(loadIndex, textSlots[loadIndex]);
      }

      if (loadIndex == 0 && textSlots[0] == -2) {
         loadHeader();
      }

      loadIndex++;
      return loadIndex == 14;
   }

   public void releaseTables() {
      if (texts == null) {
         return;
      }

      for (int slot = 0; slot < 14; slot++) {
         if (texts[slot] != null) {
            for (int n = 0; n < texts[slot].length; n++) {
               texts[slot][n] = null;
            }

            texts[slot] = null;
         }
      }

      texts = null;
      System.gc();
   }

   public void loadAllSlots() {
      for (int index = 0; index < 14; index++) {
         if (textSlots[index] != -1) {
            loadData(index, textSlots[index]);
         }
      }

      if (textSlots[0] == -2) {
         loadHeader();
      }
   }

   public void unloadSlot(int index) {
      byte slot = textSlots[index];
      if (slot != -1) {
         for (int n = 0; n < texts[slot].length; n++) {
            texts[slot][n] = null;
         }

         texts[slot] = null;
         textSlots[index] = -1;
      }

      System.gc();
   }

   public int loadHeader() {
      loadData(-2, 0);
      return 5;
   }

   // The high 16 bits select the text table, the low 16 bits the entry in it.
   public char[] getString(int textId) {
      int index = textId >> 16;
      int slot = textSlots[index];
      // An unloaded table always goes into slot 0 and replaces its current contents.
      if (slot < 0) {
         slot = loadData(index, 0);
      }

      return texts[slot][textId & 0xffff];
   }

   public String charsToString(char[] chars) {
      return new String(chars);
   }

   public int findSlot(int index) {
      if (textSlots[index] != -1) {
         return textSlots[index];
      }

      // Takes the first free slot from 1 to 13. Slot 0 is reused when none is free, evicting
      // whatever it held.
      for (int slot = 1; slot < 14; slot++) {
         if (texts == null || texts[slot] == null) {
            return loadData(index, slot);
         }
      }

      return loadData(index, 0);
   }

   /**
    * Fills the given slot with table index for the current stage, or with the header when index is
    * -2. It returns the slot.
    */
   public int loadData(int index, int slot) {
      if (texts == null) {
         texts = new char[14][][];
      }

      // Unmaps any table that currently occupies this slot, because its strings are freed below.
      for (int n = 0; n < 14; n++) {
         if (textSlots[n] == slot) {
            textSlots[n] = -1;
         }
      }

      if (texts[slot] != null) {
         for (int n = 0; n < texts[slot].length; n++) {
            texts[slot][n] = null;
         }

         texts[slot] = null;
         System.gc();
      }

      short offset = 0;
      int fileIndex = 0;
      int count = 5;
      InputStream in = getResource("D57");
      skipBytes(in, 2544);
      // Index -2 reads only a file index after the skip, so the header keeps count 5 and offset 0.
      if (index != -2) {
         readByte(in);
         for (int entry = 0; entry <= index; entry++) {
            count = readByte(in);
            int stageEntry;
            // One file and offset per stage; only the current stage's pair is kept.
            for (stageEntry = 0; stageEntry <= stage; stageEntry++) {
               fileIndex = readByte(in);
               offset = readShort(in);
            }

            for (; stageEntry < 5; stageEntry++) {
               readByte(in);
               readShort(in);
            }
         }
      } else {
         fileIndex = readByte(in);
      }

      closeStream(in);
      InputStream data = getResource(new StringBuffer().append("D").append(Integer.toString(fileIndex)).toString());
      skipBytes(data, offset);
      char[] buffer = new char[1024];
      texts[slot] = new char[count][];
      for (int n = 0; n < count; n++) {
         int length = 0;
         // Strings are zero-terminated single bytes widened to char. A string longer than 1024
         // chars overflows the buffer.
         for (int ch = readByte(data); ch != 0; ch = readByte(data)) {
            buffer[length++] = (char) ch;
         }

         texts[slot][n] = new char[length];
         System.arraycopy(buffer, 0, texts[slot][n], 0, length);
      }

      closeStream(data);
      // The header (index -2) fills a slot without being recorded in textSlots.
      if (index >= 0) {
         textSlots[index] = (byte) slot;
      }

      return slot;
   }

   /**
    * The 11 tables are read once, on first use, and kept until the screen is discarded.
    */
   public int[] getTable(int index) {
      if (tables == null) {
         tables = new int[11][];
         InputStream in = getResource("D57");
         skipBytes(in, 2769);
         for (int table = 0; table < 11; table++) {
            short count = readShort(in);
            tables[table] = new int[count];
            for (int entry = 0; entry < count; entry++) {
               short packed = readShort(in);
               // Moves the high six bits up, leaving the low ten bits in place.
               tables[table][entry] = (packed & 0xfc00) << 6 | packed & 0x3ff;
            }
         }

         closeStream(in);
      }

      return tables[index];
   }

   public GameScreen(MainMidlet host) {
      super(false);
      this.host = host;
   }

   public void hideNotify() {
      paused2 = true;
      loadProgress = 0;
      resumed = true;
      animFrame = 0;
      hideCount++;
   }

   /**
    * Calls hideNotify first, so showing also counts as a hide and sets resumed. Only paused2 is
    * cleared afterwards.
    */
   public void showNotify() {
      hideNotify();
      loadProgress = 0;
      animFrame = 0;
      paused2 = false;
   }

   public void init() {
      activeSound = -1;

      try {
         // Layout: type byte, data length and data, sound count, one flag byte per sound, two
         // shorts per sound, then zero-terminated names. A read failure is swallowed, leaving
         // soundCount 0 for initPlayers.
         InputStream in = getClass().getResourceAsStream("SB");
         soundType = (byte) in.read();
         short dataLength = readShort(in);
         soundData = new byte[dataLength];
         readBytes(in, soundData, 0, dataLength);
         soundCount = (byte) in.read();
         soundFlags = new byte[soundCount];
         readBytes(in, soundFlags, 0, soundCount);
         soundRanges = new short[soundCount << 1];
         readShorts(in, soundRanges, 0, soundCount << 1);
         int nameCount = in.read();
         soundNames = new StringBuffer[nameCount];
         for (int n = 0; n < nameCount; n++) {
            soundNames[n] = new StringBuffer();
            for (int ch = in.read(); ch != 0; ch = in.read()) {
               soundNames[n].append((char) ch);
            }
         }

         in.close();
      } catch (Exception e) {
      }

      initPlayers(2, soundCount);
      inputCodes = new int[16];
      inputTimes = new int[16];
      resetInput();
      setClip(0, 0, screenWidth, screenHeight);
      imageSlots = new byte[65];
      frameX = new short[65][];
      frameY = new short[65][];
      frameWidth = new short[65][];
      frameHeight = new short[65][];
      frameOffsetX = new short[65][];
      frameOffsetY = new short[65][];
      images = new Image[65];
      int image = 0;
      while (image < 65) {
         imageSlots[image++] = -1;
      }

      textSlots = new byte[14];
      stage = 0;
      int index = 0;
      while (index < 14) {
         textSlots[index++] = -1;
      }

      textArgs = new StringBuffer[20];
      random = new Random();
      levelRandom = new Random();
      entryIds = new int[35];
      entryValues = new int[35];
      entryFlags = new int[35];
      InputStream entryStream = getResource("D0");
      skipBytes(entryStream, 0);
      readInts(entryStream, entryIds, 0, 35);
      readInts(entryStream, entryValues, 0, 35);
      readInts(entryStream, entryFlags, 0, 35);
      closeStream(entryStream);
      InputStream groupStream = getResource("D69");
      groupData = new int[11][];
      for (int group = 0; group < 11; group++) {
         int size = groupSizes[group];
         groupData[group] = new int[size];
         readInts(groupStream, groupData[group], 0, size);
      }

      closeStream(groupStream);
      InputStream stageStream = getResource("D70");
      readInts(stageStream, model, 0, 7);
      readBytes(stageStream, stageBytes, 0, 56);
      readBytes(stageStream, stageExtra, 0, 48);
      closeStream(stageStream);
      InputStream rowStream = getResource("D71");
      readBytes(rowStream, rowOffsets, 0, 24);
      readBytes(rowStream, rowData, 0, 72);
      readBytes(rowStream, cellTypes, 0, 120);
      readBytes(rowStream, cellValues, 0, 120);
      readBytes(rowStream, crop, 0, 33);
      closeStream(rowStream);
      InputStream scoreStream = getResource("D79");
      readBytes(scoreStream, duration, 0, 16);
      readInts(scoreStream, scoreTable, 0, 128);
      readBytes(scoreStream, levelBytes, 0, 24);
      readBytes(scoreStream, bonusBytes, 0, 15);
      readBytes(scoreStream, rankBytes, 0, 11);
      readInts(scoreStream, rewardValues, 0, 21);
      closeStream(scoreStream);
      effectSlots = new int[3][8];
      effectParams = new int[2][4];
      InputStream patternStream = getResource("D80");
      readInts(patternStream, patternValues, 0, 27);
      readBytes(patternStream, patternBytes, 0, 56);
      readInts(patternStream, patternOffsets, 0, 33);
      closeStream(patternStream);
      InputStream gridStream = getResource("D81");
      for (int row = 0; row < 13; row++) {
         readBytes(gridStream, gridRows[row], 0, 10);
      }

      readBytes(gridStream, gridFlags, 0, 15);
      for (int row = 0; row < 15; row++) {
         readBytes(gridStream, gridCells[row], 0, 9);
      }

      readInts(gridStream, gridValues, 0, 21);
      closeStream(gridStream);
      levelProgress = new byte[68];
      levelProgress[0] = -1;
      challengeLevel = -1;
      codeIndex = 0;
      attach(this);
      stageTimes = new int[35];
      // D81 is reopened past the grid data: 13*10 + 15 + 15*9 + 21*4 = 364 bytes, so stageTimes
      // follows gridValues.
      InputStream timeStream = getResource("D81");
      skipBytes(timeStream, 364);
      readInts(timeStream, stageTimes, 0, 35);
      closeStream(timeStream);
   }

   public void update() {
      if (loadState == 7) {
         int hideCountAtStart = hideCount;
         playerState = getPlayerState(0);
         // While resuming, sound stays blocked until input arrives, and the track restart and
         // screen switch wait for a later frame.
         if (resumed) {
            soundBlocked = 1;
            stopPending = 1;
            resumePending = 1;
         } else {
            if (inputActive != 0) {
               soundBlocked = 0;
            }

            if (loadingScreen == 0) {
               if (resumePending == 1) {
                  resumePending = 0;
                  redrawAll = 1;
                  // Resuming during play at challengeLevel 0 or 5 moves to screen 22 with the
                  // cursor reset.
                  if (screen == 0 && (challengeLevel == 0 || challengeLevel == 5)) {
                     menuCursor = 0;
                     screen = 22;
                     nextScreen = 22;
                  }
               }

               if (redrawPending == 1) {
                  redrawAll = redrawPending;
                  redrawPending = 0;
               }
            }

            // Stays pending while screen 22 is shown. On other screens except 0, track 0 restarts
            // from time 0.
            if (stopPending == 1 && screen != 22) {
               if (screen != 0) {
                  unloadTrack(false);
                  loadTrack(0);
                  trackTime = 0;
               }

               stopPending = 0;
            }

            loadingScreen = 0;
            if (screen == 0) {
               updateGame();
            } else {
               updateMenu();
            }

            if (loadingScreen != 0) {
               redrawPending = 1;
            }
         }

         // Keeps the resume flag if the canvas was hidden again meanwhile.
         if (hideCountAtStart == hideCount) {
            resumed = false;
         }
      } else {
         // Loading runs one step per frame in a fixed order: sounds, then images, then text
         // tables. loadProgress is raised to each phase's start, so the bar never moves back.
         frameTime = 0L;
         int total = getImageCount() + getSlotCount() + getTrackCount();
         if ((loadState & 1) == 0) {
            if (loadNextSound()) {
               loadProgress = getTrackCount() - 1;
               loadState |= 1;
            }
         } else if ((loadState & 2) == 0) {
            if (loadProgress < getTrackCount()) {
               loadProgress = getTrackCount();
            }

            if (decodeNextImage()) {
               loadProgress = getImageCount() - 1;
               loadProgress += getTrackCount();
               loadState |= 2;
            }
         } else if ((loadState & 4) == 0) {
            if (loadProgress < getTrackCount() + getImageCount()) {
               loadProgress = getTrackCount() + getImageCount();
            }

            if (loadStep()) {
               loadState |= 4;
            }
         }

         // Set to total - 1 because paint increments loadProgress before drawing, so the bar ends
         // full.
         if (loadState == 7) {
            loadProgress = total - 1;
            animFrame = 0;
         }
      }
   }

   public void checkSelection() {
      if (loadState == 7) {
         int hideCountAtStart = hideCount;
         // Music plays only if its track was already recorded as playing. A new musicTrack first
         // goes through the else branch, which stops the player and records it, and it starts on
         // the next call.
         if (soundMode == 1 && musicTrack != -1 && soundBlocked != 1 && loadingScreen == 0 && musicTrack == playingTrack) {
            // 400 is the state of a player that is running.
            if (playerState != 400) {
               playSound(musicTrack, 0, soundMode, 1);
            }
         } else {
            if (playerState == 400) {
               stopSound(0);
            }

            playingTrack = musicTrack;
         }
      }
   }

   public void paint(Graphics g) {
      if (g != null && !paused2) {
         this.graphics = g;
         backGraphics = g;
         this.graphics.setClip(0, 0, screenWidth, screenHeight);
         if (loadState != 7) {
            // The screen is cleared only on the first loading frame; later frames redraw just the
            // bar over it.
            if (animFrame == 0) {
               // -1 is 0xFFFFFFFF; setColor ignores the top byte, giving white.
               this.graphics.setColor(-1);
               this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            int total = getImageCount() + getSlotCount() + getTrackCount();
            loadProgress++;
            drawProgressBar(0, screenHeight - 10, screenWidth, 10, loadProgress, total, 0, 0, this.graphics);
         } else {
            if (resumed) {
               this.graphics.setColor(-1);
               this.graphics.fillRect(0, 0, screenWidth, screenHeight);
               resetInput();
               animFrame = 0;
            }

            if (screen == 0) {
               paintGame();
               gameFrames++;
               repaintMask = 0;
            } else {
               paintMenu();
            }

            if (loadingScreen != 0) {
               setLabels(null, null);
               setFont(this.graphics, 0, 0, 0);
               int textMode = 1;
               int textY = screenHeight;
               // Overlays 1 and 3 blank the whole screen; overlay 2 keeps the scene and lifts the
               // text above the 15-pixel label bar.
               if (loadingScreen == 1 || loadingScreen == 3) {
                  this.graphics.setClip(0, 0, screenWidth, screenHeight);
                  this.graphics.setColor(0);
                  this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                  setScreenParams(15, 12105950, 3223920, 0, screenWidth, 0, 0);
                  if (loadingScreen == 3) {
                     // 65536 is image 1, frame 0. At 176 pixels high it is drawn at y = 88 - (161
                     // >> 4) = 78.
                     drawTile(screenWidth >> 1, (screenHeight >> 1) - (screenHeight - 15 >> 4), 65536, this.graphics, backGraphics);
                  }
               }

               if (loadingScreen == 2) {
                  textY = screenHeight - 15;
                  setScreenParams(15, 16777215, 0, 0, screenWidth, 0, 0);
               }

               textY -= 3;
               // Cycles the dots with the frame count, 0 to 3 dots.
               textArgs[0] = loadingDots[animFrame % loadingDots.length];
               drawWrappedText(getString(9), 3, textY, 36, textMode);
               frameTime = 0L;
            }
         }

         if (labelsDirty == 1 && loadingScreen == 0) {
            labelsDirty = 0;
            // Redraws only the 15-pixel label bar at the bottom, and only when labels changed and
            // no loading overlay hides it.
            this.graphics.setClip(0, screenHeight - 15, screenWidth, 15);
            this.graphics.setColor(-1);
            this.graphics.fillRect(0, screenHeight - 15, screenWidth, 15);
            this.graphics.setColor(0);
            // System face, plain style, small size.
            font = Font.getFont(0, 0, 8);
            this.graphics.setFont(font);
            if (rightLabel != null) {
               // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT.
               this.graphics.drawString(charsToString(rightLabel), screenWidth - 2, screenHeight - 15 + 2, 24);
            }

            if (leftLabel != null) {
               this.graphics.drawString(charsToString(leftLabel), 2, screenHeight - 15 + 2, 20);
            }
         }

         // The Graphics is only valid during this call, so it is not kept afterwards.
         this.graphics = null;
         backGraphics = null;
         animFrame++;
         painted = true;
      }
   }
}
