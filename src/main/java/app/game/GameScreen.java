package app.game;


import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas: the run loop, the sound player controls, the record store and stream helpers,
// and the shared field declarations.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
  public static int screenWidth = 132;
  public static int screenHeight = 176;
  public long frameTime;
  public long lastTime;
  public boolean paused2 = false;
  public long elapsedTime = 0;
  public static boolean paused = false;
  public int statusPending = 0;
  public char[] nameChars = null;
  public char[] leftText = null;
  public int animFrame2 = 0;
  public Graphics graphics;
  public Graphics backGraphics;
  public int phase = 0;
  public int scrollPos = 0;
  public int menuMode = 1;
  /**
   * -1 means no track is loaded.
   */
  public byte currentTrack;
  public byte cursorDir;
  public byte[] packedData;
  public byte pageCount;
  public byte[] pageIds;
  public StringBuffer[] labels;
  /**
   * Two entries per sound id: start offset in "S0", then length.
   */
  public short[] pageOffsets;
  public int soundsLoaded = 0;
  public Player musicPlayer;
  public ByteArrayInputStream[] dataStreams;
  public byte[][] playerData;
  /**
   * Id of the sound last started by playSound, or -1 when none is playing.
   */
  public int bonus;
  public int idleTicks = 0;
  public static Font font;
  public static int maxLineWidth;
  public static StringBuffer[] entryTexts;
  public static Graphics drawGraphics;
  public static int charWidth;
  public static int lineHeight;
  public static int textColor;
  public static int elapsedSeconds;
  public static int screenMargin;
  public static int highScore;
  public static int pageBottom;
  public static int highScore2;
  public static int level;
  public static char[] charBuffer = new char[64];
  public static char[] charBuf = new char[64];
  public static int offsetBase = 0;
  public static int imageWidth;
  public static int imageHeight;
  public int inputReadIndex;
  public int inputWriteIndex;
  public int heldKeys;
  public int stableKeys;
  public int[] laneData;
  public int[] cellSizes;
  public int keyState;
  public int prevKeyState;
  public int keyPressEdges;
  public int lastInput;
  public int lastKeyFrame;
  public int repeatCount;
  public int[] activeTable;
  public Random random;
  public Random shuffleRng;
  public int[] menuItems;
  public int[] altTable;
  public int[] choiceIndexes;
  public byte[] levelSequence = {6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12};
  public int[] sizes = {24, 3, 3, 3, 3, 3, 3, 3, 3, 3, 21};
  public int[][] imageTable;
  public int[] colorPalette = new int[7];
  public byte[] offsets = {0, 18, 36};
  public byte[] frameData = new byte[56];
  public byte[] keyTable = new byte[48];
  public int[][] frameIndices = {{1}, {1}, {1}, {3}, {3}, {7}, {7}, {6, 5}, {8}, {8}, {4}, {4}};
  public int[] flags2 = {0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0};
  public int[][] routeTable = {{0, 0, 0, 0}, {5, 8, 0, 9}, {6, 0, 0, 0}, {3, 0, 5, 4},
      {1, 1, 1, 1}, {10, 0, 0, 0}, {11, 2, 6, 2}, {2, 3, 2, 3}, {7, 5, 3, 5},
      {8, 0, 0, 0}, {8, 6, 8, 7}, {9, 7, 4, 8}};
  public int[][] spawnTable = {{0, 393216, 851969, 0}, {1, 393218, 851970, 1},
      {2, 393218, 851971, 2}, {3, 393217, 851974, 3}, {3, 393216, 851975, 4},
      {4, 393218, 851972, 5}, {5, 393218, 851973, 6}, {6, 393216, 851976, 7}, {6, 393217,
      851977, 8}, {7, 393217, 851978, 9}, {8, 393217, 851979, 10}, {9, 393217, 851980, 11}};
  public int[][] frameTable = {new int[0], {0}, {0, 0}, {0, 1}, {0, 1, 1},
      {0, 0, 1}, {0, 0, 2}, {0, 1, 2}, {1}, {1, 2}, {1, 1}, {1, 1, 2}, {1, 1, 1, 1},
      {2}, {2, 2}};
  public byte[] tableA = new byte[24];
  public byte[] stageUnits = new byte[72];
  public byte[] cellData = new byte[120];
  public byte[] actionData = new byte[120];
  public byte[] slotTypes = {14, 13, 12};
  public byte[] enemyKinds = {2, 5, 9};
  public byte[] patternData = new byte[33];
  public byte[][] behaviorData = {
      {0, 1, 22, 1, 2}, {1, 3, 2, 8, 3, 4}, {0, 3, 7, 4, 0, 5, 3, 2, 4, 7, 0, 8},
      {7, 8, 6, 20, 7, 9}, {7, 10, 5, 21, 6, 9}, {2, 4, 9, 3, 2, 10, 5, 8, 4, 6, 5, 7},
      {10, 5, 12, 7, 10, 13}, {12, 10, 7, 21, 14, 11}, {4, 8, 12, 20, 14, 11},
      {4, 6, 0, 9, 4, 8, 10, 7, 8, 10, 6, 2},
      {10, 8, 15, 11, 16, 17}, {6, 16, 18, 12, 23, 15, 11, 19}};
  public int[][] spriteSizes = {{5, 2}, {15, 2}, {7, 2}, {5, 2},
      {7, 2}, {2, 2}, {7, 2}, {8, 3}, {15, 9}};
  public byte[] codes = new byte[16];
  public int[] cellValues = new int[128];
  public byte[] frameIndex3 = new byte[24];
  public byte[] byteTable = new byte[15];
  public byte[] animSequence = new byte[11];
  public int[] frameSizes = new int[21];
  public byte[][] glyphRows = new byte[7][];
  public byte[][] animations = new byte[7][];
  public int[] bitTable = new int[27];
  public byte[] keyData = new byte[56];
  public int[] pendingEvents = new int[33];
  public byte[][] cellFlags = new byte[13][10];
  public byte[] map = new byte[15];
  public byte[][] cellTable = new byte[15][9];
  public int[] animSequences = new int[21];
  public byte[] offsetOrder = {1, 3, 6, 2, 5, 0};
  public byte menuChoice;
  public int[] frameIndices2 = {1, -1, 2, 3, 0};
  public Image titleImage;
  public long frameStart;
  public int animCodeA = 4;
  public int sceneFrame = 0;
  public int animCodeB = 4;
  public int hitTimer;
  public int lastState = 0;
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
  public int busyFlag = 0;
  public int dialogY = -1;
  public int bonusTimer = 0;
  public int dialogWidthHint = 0;
  public int dialogFlags = 0;
  public int[] stepCounts;
  public int cursorIndex;
  public char[] editText;
  public int editStartTicks;
  public int editKey;
  public int[] counters;
  public int[] codeSequence = {56, 52, 56, 51, 54, 51, 49, 54};
  public int codeProgress;
  public int difficulty3;
  public int animFrame = 0;
  public Image backgroundImage2;
  public int confirmFlag;
  public char[] nameBuffer;
  public int[] highScores;
  public char[][] highScoreNames;
  public char[][] defaultNames = {
      {'E', 'R', 'A'},
      {'A', 'R', 'Y'},
      {'D', 'U', 'R'},
      {'B', 'R', 'O'},
      {'M', 'U', 'R'}
  };
  public int loadedState = -1;
  public Image flagImage = null;
  public int pendingTrack = 0;
  public int frameIndex2;
  public int loadStep2 = 0;
  public int resultFlag = 0;
  public int pendingSoundId = -1;
  public int eventArmed;
  public int gameMode;
  public int currentLevel;
  public int savedLevel;
  public int bannerY;
  public int bossPhase;
  public int countdown;
  public int currentKey;
  public int activeCount;
  public int frameIndex;
  public int actionIndex;
  public int frameCounter;
  public int actionTimer;
  public int currentUnit;
  public int counter;
  public int buttonHeight;
  public int levelIndex;
  public int scrollPos2;
  public Image backgroundImage;
  public Image overlayImage;
  public int frameCount;
  public int pageWidth;
  public int leftBound;
  public int maxScroll;
  public int baseY2;
  public int bottomMargin;
  public int exitFlag;
  public int flashTimer;
  public int flashEffectId;
  public int[][] entities;
  public int[] drawOrder;
  public int[][] carData;
  public int[] playerStats;
  public int[][] enemySlots;
  public int[][] shooterStats;
  public int[][] barrierStats;
  public int[][] partySlots;
  public int[][] choiceSlots;
  public int[] cooldowns;
  public int[] hitBoxA;
  public int[] hitBoxB;
  public int[] spawnCounts;
  public Image[] frames;
  public Image[] frameImages;
  public int[] frameDelays;
  public int charge;
  public Image[] portraitImages;
  public int[][] activeSlots;
  public int[][] blinkState;
  public int[] flags;
  public int gameMode2;
  public int helperMode;
  public int[] stepTable = {0, 0, 1, 1, 1, 2, 2, 3, 4, 3, 2, 2, 1, 1};
  public int cameraPos;
  public int baseY;
  public int floorY;
  public int holdTimer;
  public int subState2;
  public int currentSlot;
  public int slotIndex;
  public int nextState;
  public int routeIndex;
  public int energy;
  public int stunTimer;
  public int cooldown;
  public int endFlag;
  public int collectedCount;
  public int steerDelta;
  public int dead;
  public int[][] laneSpawns;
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
  public int halfWidth;
  public int bonusCount;
  public int gameState;
  public int finishFlag;
  public byte difficulty2;
  public byte defaultsUsed;
  public int playerScore;
  public int damageDealt;
  public int frameClock;
  public int gameOver;
  public int centerX;
  public int centerY;
  public int halfHeight;
  public int boxSize;
  public int difficulty = 1;
  public byte[] saveData;
  public int endingType;
  public int pendingLevel = 0;
  public int pendingPhase = 0;
  public int drawMode = 0;
  public int lastDecode = -1;
  public int lastSelection = -1;
  public int actionFlag = 0;
  public int sparkCounter = 0;
  /**
   * dots[n] holds n periods, for n from 0 to 3.
   */
  public StringBuffer[] dots = {
      new StringBuffer(""),
      new StringBuffer("."),
      new StringBuffer(".."),
      new StringBuffer("...")
  };
  public int focusValue;
  public int repaintFlag;
  public int menuSel;
  public int[] defaultKeyMap;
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
  public byte stage;
  public byte[] slotCache;
  public char[][][] cache;
  public int charCount = 0;
  public int[][] tableCache;
  public MainMidlet host;
  public boolean needsReset = false;
  public int resetCount = 0;

  public void run() {
    removeCommand(null);
    setFullScreenMode(true);
    Thread.currentThread();
    // The loop ends only when host.appState becomes 0; the midlet is then destroyed from this
    // thread.
    while (host.appState != 0) {
      // While paused2 is set, the loop only yields and lastTime is not refreshed.
      if (paused2) {
        Thread.yield();
        continue;
      }

      lastTime = System.currentTimeMillis();
      update();
      paused = false;
      repaint();
      // repaint only queues the paint, so this spins until another thread sets paused back to
      // true. This thread never sets it to true.
      while (!paused) {
        Thread.yield();
      }
      processInput();
      // Busy-waits until more than frameTime ms have passed since lastTime. The frame length
      // therefore includes update, paint and input, and elapsedTime leaves holding the whole
      // frame's duration.
      while (true) {
        elapsedTime = System.currentTimeMillis() - lastTime;
        if (elapsedTime > frameTime) {
          elapsedTime = System.currentTimeMillis() - lastTime;
          break;
        }
        Thread.yield();
      }
    }
    host.destroyApp(false);
    host.notifyDestroyed();
  }

  public void setLabels(char[] left, char[] name) {
    // Marks new label text as waiting to be picked up.
    this.statusPending = 1;
    this.leftText = left;
    this.nameChars = name;
  }

  public synchronized void playerUpdate(Player player, String event, Object data) {
    // "endOfMedia" is the PlayerListener.END_OF_MEDIA event; a finished sound closes its player.
    if (event.compareTo("endOfMedia") == 0) {
      this.stopSound(0);
    }
  }

  public int getTrackCount() {
    if (this.currentTrack == -1) {
      return 0;
    } else {
      // packedData starts with a two-byte little-endian offset for each track, at 2*track and
      // 2*track+1. For example, bytes 10 and 1 give 10 + 256 = 266. At that offset are a sound
      // count and then that many sound ids.
      int offset = this.packedData[this.currentTrack << 1] + (this.packedData[(this.currentTrack << 1) + 1] << 8);
      return this.packedData[offset];
    }
  }

  public boolean loadNextSound() {
    if (this.currentTrack == -1) {
      return true;
    } else {
      int offset = this.packedData[this.currentTrack << 1] + (this.packedData[(this.currentTrack << 1) + 1] << 8);
      // Loads one sound per call so the work can be spread over several frames.
      byte soundId = this.packedData[offset + 1 + this.soundsLoaded];

      try {
        InputStream stream = this.getClass().getResourceAsStream("S0");
        // Each sound is read from its own fresh "S0" stream, so the skip is an absolute position.
        // pageOffsets[2*id] is the start and pageOffsets[2*id+1] the length; for example, id 3
        // uses entries 6 and 7.
        stream.skip((long)this.pageOffsets[soundId << 1]);
        this.loadSound(soundId, stream, this.pageOffsets[1 + (soundId << 1)]);
        // Counted only after a successful load, so a failed sound is retried on the next call.
        ++this.soundsLoaded;
      } catch (Exception e) {
      }

      // True once every sound of the track is loaded; with no track it returns true at once.
      return this.soundsLoaded == this.getTrackCount();
    }
  }

  public void loadTrack(int track) {
    if (this.currentTrack != track) {
      // Tracks at or above cursorDir are ignored, as is reloading the current track.
      if (track < this.cursorDir) {
        if (this.currentTrack != -1) {
          // The old track's sounds are released before the new ones are read.
          this.unloadTrack(false);
        }

        int offset = this.packedData[track << 1] + (this.packedData[(track << 1) + 1] << 8);

        try {
          for(int remaining = this.packedData[offset++]; remaining > 0; --remaining) {
            byte soundId = this.packedData[offset++];
            InputStream stream = this.getClass().getResourceAsStream("S0");
            stream.skip((long)this.pageOffsets[soundId << 1]);
            this.loadSound(soundId, stream, this.pageOffsets[1 + (soundId << 1)]);
          }
        } catch (Exception e) {
        }

        // Set even if a load failed part way, so later calls treat the track as loaded.
        this.currentTrack = (byte)track;
      }
    }
  }

  public void unloadTrack(boolean keepTrack) {
    if (this.currentTrack != -1) {
      // Muted and stopped before its sound data is dropped.
      this.setVolume(0, 0);
      this.stopSound(0);
      int offset = this.packedData[this.currentTrack << 1] + (this.packedData[(this.currentTrack << 1) + 1] << 8);

      for(int remaining = this.packedData[offset++]; remaining != 0; --remaining) {
        this.releaseSound(this.packedData[offset++]);
      }

      // With keepTrack the track stays selected and soundsLoaded restarts at 0, so loadNextSound
      // reloads it from its first sound.
      if (!keepTrack) {
        this.currentTrack = -1;
      } else {
        this.soundsLoaded = 0;
      }

    }
  }

  public void initPlayers(int reserved, int count) {
    if (count > 0) {
      this.dataStreams = new ByteArrayInputStream[count];
      this.playerData = new byte[count][];
      // idleTicks holds the slot count and is the id bound checked in playSound; bonus -1 means
      // nothing is playing. A count of zero or less changes nothing.
      this.idleTicks = count;
      this.bonus = -1;

      for(int slot = 0; slot < this.idleTicks; ++slot) {
        this.dataStreams[slot] = null;
      }
    }
  }

  public void loadSound(int soundId, InputStream stream, int length) throws Exception {
    // A slot that already has a stream is left alone, so duplicate loads are no-ops.
    if (this.dataStreams[soundId] == null) {
      byte[] bytes = new byte[length];
      stream.read(bytes, 0, length);
      this.playerData[soundId] = bytes;
      this.dataStreams[soundId] = new ByteArrayInputStream(bytes);
      // labels[pageIds[id]] supplies the content type handed to Manager.createPlayer.
      this.musicPlayer = Manager.createPlayer(this.dataStreams[soundId], this.labels[this.pageIds[soundId]].toString());
    }
  }

  public void playSound(int soundId, int reserved, int volume, int loops) {
    // Volume 0 skips playback entirely, and the current player keeps running.
    if (volume != 0) {
      if (soundId <= this.idleTicks) {
        try {
          if (this.musicPlayer != null) {
            this.musicPlayer.stop();
          }

          if (this.dataStreams[soundId] == null) {
            this.dataStreams[soundId] = new ByteArrayInputStream(this.playerData[soundId]);
          }

          // Rewinds the shared byte stream so each play starts from the first byte.
          this.dataStreams[soundId].reset();
          this.musicPlayer = Manager.createPlayer(this.dataStreams[soundId], this.labels[this.pageIds[soundId]].toString());
          this.musicPlayer.realize();

          // wait for the REALIZED state
          while(this.musicPlayer.getState() != 200) {
            Thread.currentThread();
            Thread.yield();
          }

          this.musicPlayer.setLoopCount(loops);
          this.musicPlayer.start();

          // wait for the STARTED state
          while(this.musicPlayer.getState() != 400) {
            Thread.currentThread();
            Thread.yield();
          }

          // Recorded only after the player has started; any exception leaves bonus at -1.
          this.bonus = soundId;
          VolumeControl control = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
          control.setMute(false);
          // VolumeControl levels run 0 to 100; for example, volume 2 gives 100.
          control.setLevel(volume * 50);
        } catch (Exception e) {
          this.bonus = -1;
        }

      }
    }
  }

  public void setVolume(int reserved, int level) {
    if (this.musicPlayer == null) {
      return;
    }
    if (this.bonus == -1) {
      return;
    }

    try {
      // Volume changes only apply to a started player with a recorded sound. level goes straight
      // to setLevel, and 0 also mutes.
      if (this.musicPlayer.getState() == 400) {
        VolumeControl control = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
        if (level == 0) {
          control.setMute(true);
        } else {
          control.setMute(false);
        }

        control.setLevel(level);
      }
    } catch (Exception e) {
    }
  }

  public void releaseSound(int soundId) {
    if (this.dataStreams[soundId] != null) {
      this.dataStreams[soundId] = null;
    }

    if (this.playerData[soundId] != null) {
      this.playerData[soundId] = null;
    }

  }

  public int getPlayerState(int reserved) {
    if (this.musicPlayer == null) {
      // 100 is Player.UNREALIZED, returned when no player exists.
      return 100;
    } else {
      try {
        int state = this.musicPlayer.getState();
        if (state == 200) {
          return 0;
        } else {
          // REALIZED and PREFETCHED both map to 0, as do errors, so 400 is the only value meaning
          // playing.
          return state == 300 ? 0 : state;
        }
      } catch (Exception e) {
        return 0;
      }
    }
  }

  public void stopSound(int reserved) {
    try {
      if (this.musicPlayer != null) {
        this.musicPlayer.stop();
        this.musicPlayer.deallocate();
        this.musicPlayer.close();
      }
    } catch (Exception e) {
    }

    // Cleared even when stopping throws.
    this.bonus = -1;
  }

  // Reads a little-endian 32-bit value at the given offset.
  public static int readInt(byte[] bytes, int offset) {
    // Adding 256 and masking turns each signed byte into 0 to 255. The top byte stays signed so
    // the sign reaches bit 31; for example, four bytes of -1 give -1.
    return bytes[offset++] + 256 & 255 | (bytes[offset++] + 256 & 255) << 8 | (bytes[offset++] + 256 & 255) << 16 | bytes[offset] << 24;
  }

  // Writes a little-endian 32-bit value and returns the offset after it.
  public static int writeInt(int value, byte[] bytes, int offset) {
    // Inverse of readInt(byte[], int); for example, 300 is stored as 44, 1, 0, 0.
    bytes[offset++] = (byte)(value & 255);
    bytes[offset++] = (byte)(value >> 8 & 255);
    bytes[offset++] = (byte)(value >> 16 & 255);
    bytes[offset++] = (byte)(value >> 24 & 255);
    return offset;
  }

  public InputStream getResource(String name) {
    return this.getClass().getResourceAsStream(name);
  }

  public static int readUnsignedByte(InputStream stream) {
    try {
      // Returns 0 to 255, or -1 at end of stream or on error.
      return stream.read();
    } catch (Exception e) {
      return -1;
    }
  }

  public static byte readByte(InputStream stream) {
    try {
      // An error gives -1, the same value as a stored byte of 255.
      return (byte)stream.read();
    } catch (Exception e) {
      return -1;
    }
  }

  public static short readShort(InputStream stream) {
    short value = 0;

    try {
      // Low byte first.
      value = (short)stream.read();
      value |= stream.read() << 8;
    } catch (Exception e) {
    }

    return value;
  }

  public static int readInt(InputStream stream) {
    int value = 0;

    try {
      value = (short)stream.read();
      value |= stream.read() << 8;
      value |= stream.read() << 16;
      value |= stream.read() << 24;
    } catch (Exception e) {
    }

    return value;
  }

  public static void readBytes(InputStream stream, byte[] target, int offset, int count) {
    try {
      for(int n = 0; n < count; ++n) {
        target[offset++] = readByte(stream);
      }

    } catch (Exception e) {
    }
  }

  public static void readShorts(InputStream stream, short[] target, int offset, int count) {
    try {
      for(int n = 0; n < count; ++n) {
        target[offset++] = readShort(stream);
      }

    } catch (Exception e) {
    }
  }

  public static void readInts(InputStream stream, int[] target, int offset, int count) {
    try {
      for(int n = 0; n < count; ++n) {
        target[offset++] = readInt(stream);
      }

    } catch (Exception e) {
    }
  }

  public static int skipBytes(InputStream stream, int count) {
    try {
      // May skip fewer bytes than asked; the real count is returned, or -1 on error.
      return (int)stream.skip((long)count);
    } catch (Exception e) {
      return -1;
    }
  }

  public static void closeStream(InputStream stream) {
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  // Record ids start at 1, so the index is shifted by one.
  public static int saveRecord(String storeName, int index, int length, byte[] data) {
    ++index;
    int result;

    try {
      RecordStore store = RecordStore.openRecordStore(storeName, true);

      // setRecord needs an existing id, so empty records pad the store up to the index.
      for(int count = store.getNumRecords(); count < index; ++count) {
        store.addRecord((byte[])null, 0, 0);
      }

      // The old record's size counts as space that will be reused.
      if (store.getSizeAvailable() + store.getRecordSize(index) < length) {
        store.closeRecordStore();
        return -1;
      }

      store.setRecord(index, data, 0, length);
      // Returns the number of bytes written, or -1 when there is no room or a store error occurs.
      result = length;
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      result = -1;
    }

    return result;
  }

  public static byte[] loadRecord(String storeName, int index) {
    ++index;
    byte[] record;

    try {
      // Opened without creating it, so a missing store ends as null.
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      // A record that was never written also gives null.
      if (store.getNumRecords() < index) {
        return null;
      }
      record = store.getRecord(index);
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      record = null;
    }

    return record;
  }

  public static void setFont(Graphics g, int face, int style, int size) {
    font = Font.getFont(face, style, size);
    if (g != null) {
      g.setFont(font);
    }

    // Width of a space in the chosen font; g may be null to set metrics only.
    charWidth = font.charWidth(' ') + 0;
    drawGraphics = g;
  }

  public static void setScreenParams(int newLineHeight, int newTextColor, int newElapsedSeconds, int newScreenMargin,
      int newHighScore, int newPageBottom, int newHighScore2) {
    lineHeight = newLineHeight;
    textColor = newTextColor;
    elapsedSeconds = newElapsedSeconds;
    screenMargin = newScreenMargin;
    highScore = newHighScore;
    pageBottom = newPageBottom;
    highScore2 = newHighScore2;
  }

  public static int getLevel() {
    return level;
  }
}
