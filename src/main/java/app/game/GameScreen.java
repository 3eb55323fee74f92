/*
 * Runs a MIDP game on a GameCanvas. The run thread loops update, a queued repaint, music control
 * and a frame-time wait until the host's appState becomes 0. While loadState is below 7, update
 * loads sounds, image frame tables and text tables one step per frame and paint draws a progress
 * bar. After that, scene 0 hands each frame to tick, which switches among the in-game scenes
 * (battle, results, intro, stage map, flight) by playMode; any other scene is a menu that
 * renderFrame drives from paint. Key events become action bits through keyMap, text comes from
 * table slots through getString, sprites are drawn by drawTile from 65 image slots, and progress
 * persists in a record store.
 */
package app.game;


import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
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

// Game canvas that runs the whole game: the run loop, the sound player controls, the record store
// and stream helpers, the menus and scenes, the stage map and the levels.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
  /**
   * Logical screen size used for all layout. The bottom 15 rows of screenHeight are the soft-key
   * label strip that paint redraws, so game and menu areas use screenHeight - 15, which is 161
   * rows at the default height of 176.
   */
  public static int screenWidth = 132;
  public static int screenHeight = 176;
  // frame interval (ms)
  public long frameTime;
  /**
   * Set just before update on each frame. After paint finishes, run yields until more than
   * frameTime ms have passed since this time, so a frame that already ran long gets no extra wait.
   */
  public long lastTime;
  /**
   * Set by hideNotify and cleared by showNotify. While it is true, run only yields, paint draws
   * nothing, and both key handlers drop their events.
   */
  public boolean paused = false;
  public long elapsedTime = 0;
  /**
   * Handshake between run and paint: run clears it before calling repaint and spins until paint
   * sets it at its very end, so update and paint never overlap on the shared game state.
   */
  public static boolean painted = false;
  /**
   * Set to 1 by setLabels. paint redraws the 15-row label strip and clears the flag, but only on a
   * frame whose loadingScreen is 0, so labels set during loading wait until loading ends.
   */
  public int labelsDirty = 0;
  public char[] rightLabel = null;
  public char[] leftLabel = null;
  /**
   * Counts painted frames; paint increments it last. hideNotify, showNotify and the end of loading
   * reset it to 0, and renderFrame treats 0 as a request to hold the current scene at its setup
   * frame.
   */
  public int tickCount = 0;
  /**
   * Valid only during paint: paint stores its Graphics here at the start and nulls both fields at
   * the end, so every helper that draws through graphics must be reached from paint.
   */
  public Graphics graphics;
  public Graphics backGraphics;
  /**
   * Bit 1: sounds loaded, bit 2: images loaded, bit 4: texts loaded.
   */
  public int loadState = 0;
  /**
   * Position of the progress bar while loading. paint adds 1 on every loading frame, and update
   * raises it to the running total at each stage boundary, so the bar never lags behind the real
   * progress.
   */
  public int loadProgress = 0;
  /**
   * 1 plays music and 0 keeps it off. It is saved at byte 5 of the settings record, and
   * updateMusic also passes it to playSound as the volume, so music plays at level 1 * 50 = 50.
   */
  public int soundMode = 1;
  /**
   * Index of the loaded track in trackTable, or -1 while no track is loaded; loadTrack and
   * unloadTrack keep it in step with the sound data held in memory.
   */
  public byte currentTrack;
  public byte trackCount;
  /**
   * Track table read from the SB resource; trackOffset describes its layout.
   */
  public byte[] trackTable;
  public byte soundCount;
  /**
   * For each sound id, an index into contentTypes that gives the content type handed to
   * Manager.createPlayer.
   */
  public byte[] soundTypes;
  public StringBuffer[] contentTypes;
  /**
   * Two shorts per sound id: the start offset and the byte length of that sound inside resource
   * S0.
   */
  public short[] soundRanges;
  /**
   * How many sounds of currentTrack loadNextSound has read so far; unloadTrack(true) resets it to
   * 0 so the same track can be read again.
   */
  public int soundsLoaded = 0;
  /**
   * The only Player. Loading or playing any sound closes the previous player first, so at most one
   * sound exists and plays at any time.
   */
  public Player musicPlayer;
  /**
   * Per sound id, the sound's bytes and a stream over them. A null stream tells loadSound the
   * sound is not loaded yet; playSound rebuilds the stream from playerData when it finds it null.
   */
  public ByteArrayInputStream[] dataStreams;
  public byte[][] playerData;
  public int playingSoundId;
  public int soundSlotCount = 0;
  /**
   * Text layout state shared by setFont, setScreenParams and drawWrappedText. Because it is static
   * and shared, every caller sets it again right before drawing.
   */
  public static Font font;
  /**
   * Width in pixels of the widest line laid out by the last drawWrappedText call.
   */
  public static int maxLineWidth;
  /**
   * Values spliced into text by the '&' marker and a digit: '&1' inserts textArgs[0], '&2' inserts
   * textArgs[1]. Callers fill the entries just before drawing the string that uses them.
   */
  public static StringBuffer[] textArgs;
  /**
   * Graphics that drawWrappedText draws on. setFont(null, ...) leaves it null, and then
   * drawWrappedText only measures.
   */
  public static Graphics drawGraphics;
  public static int spaceWidth;
  public static int lineHeight;
  public static int textColor;
  public static int shadowColor;
  public static int screenMargin;
  public static int wrapWidth;
  /**
   * With paging flag 4, drawWrappedText stops before the total height of the lines laid out would
   * pass this value.
   */
  public static int heightRemaining;
  /**
   * Index in the string where drawWrappedText starts; pagers store the previous page's textOffset
   * here.
   */
  public static int textStart;
  /**
   * Where the next page starts after a paged drawWrappedText call, or 0 when all the text fit.
   */
  public static int textOffset;
  /**
   * Each laid-out line and each word is built in one of these 64-char buffers, so no single line
   * or word may be longer than 64 characters.
   */
  public static char[] lineBuffer = new char[64];
  public static char[] wordBuffer = new char[64];
  public static int offsetBase = 0;
  /**
   * Size of the image most recently created by loadImage or loadPackedImage.
   */
  public static int imageWidth;
  public static int imageHeight;
  /**
   * Read and write positions in the 16-entry ring formed by pressQueue and releaseQueue; the key
   * event handlers write and advanceInputFrame reads.
   */
  public int inputReadIndex;
  public int inputWriteIndex;
  /**
   * heldKeys follows the action bits that are down as key events arrive; stableKeys is the same
   * state replayed from the ring one event per frame.
   */
  public int heldKeys;
  public int stableKeys;
  public int[] pressQueue;
  public int[] releaseQueue;
  /**
   * keyState holds this frame's action bits and keyPressEdges the bits that were not set on the
   * previous frame. Menu code reacts to edges, while movement code reads keyState.
   */
  public int keyState;
  public int prevKeyState;
  public int keyPressEdges;
  /**
   * Raw key code of the last press and how many times in a row that same code was pressed;
   * handleTextEdit uses both for multi-tap letter entry.
   */
  public int lastInput;
  public int lastKeyFrame;
  public int repeatCount;
  /**
   * Maps a keyToIndex index, 0 to 34, to action bits. Scenes swap it among menuKeyMap,
   * levelKeyMap, rideKeyMap and editKeyMap, all of which are read from resources in init.
   */
  public int[] keyMap;
  /**
   * Shared by wave, enemy and bomb code. loadStage reseeds it with 0, so a flight level replays
   * the same random sequence every time it is played.
   */
  public Random random;
  public Random shuffleRng;
  public int[] menuKeyMap;
  public int[] levelKeyMap;
  public int[] rideKeyMap;
  /**
   * Indexed by currentLevel at loading step 9. Per level, the image unloaded when the stage map
   * is entered. -1 means none.
   */
  public byte[] levelSequence = {6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12};
  /**
   * Number of ints in each image group read from D69. Groups hold (file, skip, length) triples
   * that loadImage(entry, chunk, group) reads, so 24 ints are eight entries and 3 ints a single
   * entry.
   */
  public int[] imageGroupSizes = {24, 3, 3, 3, 3, 3, 3, 3, 3, 3, 21};
  public int[][] imageGroups;
  /**
   * Seven sky colors read from D70, chosen by stageInfo byte 3 when a level has no overlay strip.
   */
  public int[] skyColors = new int[7];
  /**
   * Start of each of three 18-byte sections of frameData, used by asset loading steps 1, 2 and 3.
   * Each section holds entry and chunk pairs, and 2 * levelConfig[step] selects the pair within
   * it.
   */
  public byte[] offsets = {0, 18, 36};
  public byte[] frameData = new byte[56];
  /**
   * Four bytes per level index: data chunk, parallax shift, overlay flag and sky color. For
   * example byte 1 = 1 gives parallaxScale 1 << 6 = 64 in resetLevel, half the camera speed.
   */
  public byte[] stageInfo = new byte[48];
  /**
   * For each level index, the frame numbers minus one of its background layers from back to front;
   * the loaders add 1 to each.
   */
  public int[][] layerFrames = {{1}, {1}, {1}, {3}, {3}, {7}, {7}, {6, 5}, {8}, {8}, {4}, {4}};
  /**
   * Indexed by currentLevel; a 1 plays that level in the flight scene (playMode 5) instead of the
   * battle scene.
   */
  public int[] flightLevels = {0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0};
  /**
   * Per currentLevel, the levelConfig row. Entry 0 is the level index into stageInfo and
   * layerFrames, entries 1 to 3 pick the images of loading steps 1 to 3, and entry 3 is also the
   * stage type tested in advanceStep step 10.
   */
  public int[][] routeTable = {{0, 0, 0, 0}, {5, 8, 0, 9}, {6, 0, 0, 0}, {3, 0, 5, 4},
      {1, 1, 1, 1}, {10, 0, 0, 0}, {11, 2, 6, 2}, {2, 3, 2, 3}, {7, 5, 3, 5},
      {8, 0, 0, 0}, {8, 6, 8, 7}, {9, 7, 4, 8}};
  /**
   * One row per map node: map row, drawTile frame id of its marker, text id of its description and
   * the level it starts. 393216 is image 6 frame 0, and 851969 is text table 13 entry 1.
   */
  public int[][] mapNodes = {{0, 393216, 851969, 0}, {1, 393218, 851970, 1},
      {2, 393218, 851971, 2}, {3, 393217, 851974, 3}, {3, 393216, 851975, 4},
      {4, 393218, 851972, 5}, {5, 393218, 851973, 6}, {6, 393216, 851976, 7}, {6, 393217,
      851977, 8}, {7, 393217, 851978, 9}, {8, 393217, 851979, 10}, {9, 393217, 851980, 11}};
  /**
   * Indexed by the high nibble of a waveData byte. Each list holds squad member indexes to queue
   * for spawning in that action; row 0 is empty and queues nothing.
   */
  public int[][] spawnOptions = {new int[0], {0}, {0, 0}, {0, 1}, {0, 1, 1},
      {0, 0, 1}, {0, 0, 2}, {0, 1, 2}, {1}, {1, 2}, {1, 1}, {1, 1, 2}, {1, 1, 1, 1},
      {2}, {2, 2}};
  /**
   * Per wave id, the spawner kind it sets up: 0 none, 1 or 2 a gate, 3 a bomb run. advanceStep
   * step 10 reads it for the current and the next section.
   */
  public byte[] waveEventTypes = new byte[24];
  /**
   * Each wave id has three unit codes, so 72 entries cover 24 waves, matching waveEventTypes.
   */
  public byte[] unitCode = new byte[72];
  /**
   * Five bytes per wave id. In wavePlacements, bit 7 chooses enemy (0) or crate (1), bits 3-6 the
   * placement position (15 for none) and bits 0-2 the squad member or the crate's drop. waveData
   * holds one action per byte, read by advanceAction.
   */
  public byte[] wavePlacements = new byte[120];
  public byte[] waveData = new byte[120];
  /**
   * Unit codes that loadStage steps 12 to 14 put into squad slots 0 to 2.
   */
  public byte[] slotTypes = {14, 13, 12};
  /**
   * Levels that have a flight route; enterFlight stores the index of the matching entry in
   * routeIndex. They are the same levels that flightLevels marks with 1.
   */
  public byte[] enemyKinds = {2, 5, 9};
  /**
   * Three bytes per wave id for flight waves: lane in bits 3-6, where 15 leaves the slot empty,
   * and squad member in bits 0-2.
   */
  public byte[] flightPlacements = new byte[33];
  /**
   * For each level, the wave ids of its sections in order. The row length is the number of
   * sections and also sets the time limit that updateResults scores against.
   */
  public byte[][] behaviorData = {
      {0, 1, 22, 1, 2}, {1, 3, 2, 8, 3, 4}, {0, 3, 7, 4, 0, 5, 3, 2, 4, 7, 0, 8},
      {7, 8, 6, 20, 7, 9}, {7, 10, 5, 21, 6, 9}, {2, 4, 9, 3, 2, 10, 5, 8, 4, 6, 5, 7},
      {10, 5, 12, 7, 10, 13}, {12, 10, 7, 21, 14, 11}, {4, 8, 12, 20, 14, 11},
      {4, 6, 0, 9, 4, 8, 10, 7, 8, 10, 6, 2},
      {10, 8, 15, 11, 16, 17}, {6, 16, 18, 12, 23, 15, 11, 19}};
  // half width / half height of the hit box per entity type
  public int[][] hitBoxSizes = {{5, 2}, {15, 2}, {7, 2}, {5, 2},
      {7, 2}, {2, 2}, {7, 2}, {8, 3}, {15, 9}};
  /**
   * Sprite tables read from D79. spriteSets maps a glyph slot to its glyph set; unitImageRefs
   * holds 8 part frame ids per slot, with the image id in the high 16 bits and -1 for unused;
   * spriteSetRows has 8 animation rows per sprite set; the two state tables give the animation row
   * for each enemy and player state.
   */
  public byte[] spriteSets = new byte[16];
  public int[] unitImageRefs = new int[128];
  public byte[] spriteSetRows = new byte[24];
  public byte[] unitStateAnims = new byte[15];
  public byte[] playerStateAnims = new byte[11];
  /**
   * Three ints per glyph set, giving the sizes of its glyph table and animation table when the
   * glyph data is read.
   */
  public int[] glyphSetSizes = new int[21];
  public byte[][] glyphRows = new byte[7][];
  public byte[][] animations = new byte[7][];
  /**
   * levelSlots holds 9 triples of level, kind (0 before a battle, 1 before the map) and intro text
   * id. introScript holds 14 lines of 4 bytes. eventTable holds 11 triples of text id, level and
   * section.
   */
  public int[] levelSlots = new int[27];
  public byte[] introScript = new byte[56];
  public int[] eventTable = new int[33];
  /**
   * Skill and hit rows from D81, 10 bytes each: 0 animation, 1 base damage, 2 hit reaction, 3
   * forward step, 4 and 5 near and far reach, 6 hit frame, 7 hit type, 8 icon, 9 skill level
   * required. Rows 0-6 are player skills; enemy rows start at 7, shot and bomb rows at 9.
   */
  public byte[][] skillTable = new byte[13][10];
  /**
   * Five 3-byte entries of a skill and up to two follow-up skills, -1 for none; scene 24 draws one
   * entry as icons.
   */
  public byte[] skillCombos = new byte[15];
  /**
   * Unit definitions of 9 bytes: 0 health in tens, 1 behavior type, 2 attack power, 3 attack
   * cooldown, 5 sprite set, 6 image and glyph slot, 7 skill row, 8 walking speed.
   */
  public byte[][] unitTypes = new byte[15][9];
  /**
   * Seven ints per shot kind: entry 0 is the base frame id, entry 2 the frame count and from entry
   * 3 on the frame numbers it cycles through.
   */
  public int[] shotAnims = new int[21];
  /**
   * Lag, in timer steps, of each of the six trail images behind the sprite when entity bit 2 draws
   * a trail.
   */
  public byte[] trailDelays = {1, 3, 6, 2, 5, 0};
  /**
   * Which of the five splash screens scene 5 is showing.
   */
  public byte splashIndex;
  /**
   * drawTile frame ids of splash screens 0 to 4; splash 1 shows titleImage instead and splash 3
   * adds a second tile.
   */
  public int[] splashTiles = {1, -1, 2, 3, 0};
  public Image titleImage;
  public long frameStart;
  /**
   * Menu scene number. 0 hands each frame to the in-game scenes through tick and renderScene; any
   * other value is run by renderFrame. The start value 4 runs the boot steps.
   */
  public int scene = 4;
  public int sceneFrame = 0;
  public int nextScene = 4;
  /**
   * Scene left at the last switch; back and close actions return to it.
   */
  public int previousScene;
  public int lastState = 0;
  /**
   * 1 asks the current scene to rebuild its dialog image this frame; renderDialog sets it back to
   * 0.
   */
  public byte dialogState = 0;
  /**
   * Language index 0 to 4, saved at byte 6 of the settings record and passed to setStage to pick
   * text files.
   */
  public byte language = 0;
  /**
   * Frames since the current scene was entered; most scene steps run when it equals a given value.
   */
  public int sceneTicks = 0;
  public int dialogTextId = 0;
  /**
   * Result of the last menu handler: 128 while nothing is chosen, -1 for back, otherwise the
   * chosen entry, or 0 and 1 from handleTextEdit.
   */
  public int menuResult = 0;
  /**
   * Action confirmed in scenes 14 and 15: a scene number, -1 to exit or -2 to restart the level.
   * It is set to 1 after use.
   */
  public int confirmTarget = 0;
  /**
   * 0 on the setup frames, 1 while the scene takes input, 2 on the frame it is being left.
   */
  public byte menuActive = 0;
  /**
   * menuSelection is the highlighted entry; shownSelection is the entry the dialog was last built
   * for, so a difference triggers a rebuild.
   */
  public int menuSelection = 0;
  public int shownSelection = 0;
  public int itemTotal = 0;
  /**
   * Prebuilt dialog drawn by drawDialogFrame on every menu frame; while null nothing is drawn, and
   * map and dialog code rebuild it.
   */
  public Image dialogImage;
  public int dialogHeight;
  /**
   * Last selection in each of 32 scenes, restored when a menu is entered again.
   */
  public int[] sceneCursors;
  public int busyFlag = 0;
  public int dialogY = -1;
  /**
   * Paging positions of dialog text: where the shown page started and where the next one starts, 0
   * meaning no more text.
   */
  public int dialogTextStart = 0;
  public int dialogTextOffset = 0;
  /**
   * Style bits of the current scene taken from screenFlags: 1 scrolling header, 8 and 0x10 framed
   * styles that also page, 128 use the label rows, 256 draw the game behind the menu.
   */
  public int dialogFlags = 0;
  /**
   * Per-scene style bits: 32 ints read from D79 at offset 662.
   */
  public int[] screenFlags;
  public int cursorIndex;
  /**
   * Copy of the text being edited, its cursor, the frame of the last edit and the multi-tap key in
   * use; savedKeyMap restores the previous keys when editing ends.
   */
  public char[] editText;
  public int editStartTicks;
  public int editKey;
  public int[] savedKeyMap;
  // Key codes of the secret sequence that sets allSkillsUnlocked
  public int[] codeSequence = {56, 52, 56, 51, 54, 51, 49, 54};
  /**
   * How many keys of codeSequence have been matched in a row in the main menu.
   */
  public int codeProgress;
  public int allSkillsUnlocked;
  public int activeIcon = 0;
  /**
   * Header strip image for menus with style bit 1, loaded by scene 8.
   */
  public Image menuBackground;
  /**
   * 1 while the dialog of scene 23 may be closed with the back key.
   */
  public int confirmFlag;
  public char[] nameBuffer;
  /**
   * Five scores in descending order with their 3-char names, kept in the settings record.
   */
  public int[] highScores;
  public char[][] highScoreNames;
  /**
   * Names paired with the default scores when no valid settings record exists.
   */
  public char[][] defaultNames = {
      {'E', 'R', 'A'},
      {'A', 'R', 'Y'},
      {'D', 'U', 'R'},
      {'B', 'R', 'O'},
      {'M', 'U', 'R'}
  };
  /**
   * Becomes 1 on the first loadSettings call, so later calls keep the values already in memory.
   */
  public int loadedState = -1;
  /**
   * 64 x 48 image reused by drawFlag for every design.
   */
  public Image flagImage = null;
  public int pendingTrack = 0;
  /**
   * Upgrade pickups collected in the final section; two of them end the stage.
   */
  public int pickupCount;
  // master "load next chunk" state machine
  public int assetLoadStep = 0;
  /**
   * Step counter of advanceStep and of the intro script; 100 means the section is set up.
   */
  public int setupStep = 0;
  /**
   * Text slot freed by finishBattle at teardown step 5, -1 for none.
   */
  public int pendingSlot = -1;
  /**
   * 1 lets findPendingEvent start one event dialog. It clears the flag when an event starts, and
   * advanceStep and enterFlight set it again.
   */
  public int eventReady;
  /**
   * 0 for battle levels and 1 for flight levels; HUD, camera and unit code branch on it.
   */
  public int gameMode;
  /**
   * currentLevel is the level being played; savedLevel is the level picked on the map, which intro
   * and flight code restore currentLevel to.
   */
  public int currentLevel;
  public int savedLevel;
  /**
   * How a fight section ends: 0 once the wave actions run out and no enemy is left, 1 set by a
   * gate to wait until it is destroyed, 2 as soon as no enemy is left.
   */
  public int clearMode;
  /**
   * Phase 0 to 4 of the end-of-stage sequence in updateBattle.
   */
  public int stageEndPhase;
  /**
   * x of the closing shadow edge drawn by drawEdgeShadow; it starts at screenWidth + 8 and moves 8
   * px left per frame. Flight also uses it as a short frame delay.
   */
  public int countdown;
  /**
   * Skill index unlocked at the last stage end, or -1.
   */
  public int unlockedSkill;
  /**
   * Live enemies: spawning in state 0 adds one and removal in state 14 subtracts one.
   */
  public int enemyCount;
  /**
   * Frames spent in the fight, used for the time bonus.
   */
  public int levelFrames;
  /**
   * Which of the wave's five waveData actions is running, -1 before the first.
   */
  public int waveStep;
  /**
   * Current section. Each section is 160 px wide, so section n spans world x 160 * n to 160 * (n +
   * 1).
   */
  public int roundIndex;
  /**
   * 0 runs advanceStep until setupStep is 100, 1 walk into the section, 2 fight, 3 section
   * cleared, 4 stage end.
   */
  public int sectionState;
  /**
   * waveId is the wave of the section; pathType is 0 for a normal fight and 3 for the final pickup
   * section.
   */
  public int waveId;
  public int pathType;
  /**
   * Height of the front background layer, used to place the sky or the overlay above it.
   */
  public int buttonHeight;
  /**
   * levelIndex selects stageInfo and layerFrames rows; parallaxScale is the front layer's scroll
   * speed in 1/128 units of the camera.
   */
  public int levelIndex;
  public int parallaxScale;
  // top strip background image (frame 2 + 3 stacked)
  public Image backgroundImage;
  // top overlay strip (frame 0 tiled)
  public Image overlayImage;
  /**
   * Number of background layers, and whether an overlay strip was built for the level.
   */
  public int layerCount;
  public int hasOverlay;
  /**
   * World x range the player is clamped to; camera and unit code also respect it.
   */
  public int leftBound;
  public int rightBound;
  /**
   * floorTop is the lowest value updateCamera gives baseY; bottomMargin is the height of the
   * ground images, which limits how far the view may scroll up.
   */
  public int floorTop;
  public int bottomMargin;
  /**
   * Set to 1 when the stage is won; updateBattle then starts the end sequence.
   */
  public int stageCleared;
  // screen flash frame counter
  public int flashTimer;
  /**
   * Frame id drawn while flashTimer runs; drawFlash only draws 720903, which equals the 0xB0007
   * that updateBattle sets.
   */
  public int flashEffectId;
  // Entity slots: x, y, kind, owner index, section, draw flags
  public int[][] entities;
  /**
   * Entity indexes sorted by y each frame, so lower entities are drawn over higher ones.
   */
  public int[] drawOrder;
  /**
   * Three enemy rows of 23 ints: 0 state (14 free), 1 entity, 2 and 3 health and maximum, 4
   * pending damage, 5 and 6 animation length and tick, 7 sprite set, 8 glyph slot, 9 animation, 10
   * facing, 12 blink timer, 13 speed, 14 behavior type, 15 unit code, 16 cooldown, 17 hit type, 18
   * and 19 walk target, 20 drop, 21 spawn position.
   */
  public int[][] enemies;
  /**
   * Player values: 0 state, 2 and 3 health and maximum, 4 damage this frame, 5 and 6 animation
   * length and time, 9 animation, 10 facing, 12 blink timer, 13 and 14 hit side and type, 15
   * power, 16 charges, 17 lives, 18 to 21 skill, queued skill, combo timer and stagger, 22 stagger
   * limit, 23 damage shown, 24 to 27 upgrade tiers, 28 skill level.
   */
  public int[] playerStats;
  /**
   * Four crates: 0 in use, 1 drop subtype (3 none), 2 state (0 standing, 1 breaking, 2 free), 3
   * entity, 4 break timer.
   */
  public int[][] crates;
  /**
   * Three shots: 0 direction, 1 firing entity, 2 free flag (1 free), 3 kind, 4 entity, 5 age in
   * frames.
   */
  public int[][] shots;
  /**
   * introActors hold the entity at 0, the unit code at 3 and the palette at 5. squadUnits hold the
   * unit code of each of the three wave members at 0. spawnQueue rows hold member, status (0
   * waiting, 1 spawned, 2 unused) and drop.
   */
  public int[][] introActors;
  public int[][] squadUnits;
  public int[][] spawnQueue;
  /**
   * Rectangles stored as left, top, right, bottom: the player's box and scratch boxes for attacks
   * and targets.
   */
  public int[] playerBox;
  public int[] attackBox;
  public int[] targetBox;
  /**
   * Level played on each map row, -1 for rows not reached; saved in saveData.
   */
  public int[] levelResults;
  /**
   * Strip, ground and background images of the current level, filled by the first asset loading
   * steps.
   */
  public Image[] tileImages;
  public Image[] layerImages;
  public int[] levelConfig;
  /**
   * Damage dealt to units of type 7 or 8; above 30 they may teleport beside the player.
   */
  public int charge;
  /**
   * Five tiles of gate graphics, loaded once when a gate event is queued and dropped when no gate
   * is left.
   */
  public Image[] eventImages;
  /**
   * Three spawners: 0 state, 1 entity, 2 health or bomb count, 3 maximum health, 4 pending damage,
   * 5 timer, 6 kind, 7 section it belongs to.
   */
  public int[][] spawners;
  /**
   * Two falling bombs: 0 state (4 idle), 1 entity, 2 height, 3 timer.
   */
  public int[][] bombs;
  /**
   * Helper actor: 0 phase (0 inactive), 1 entity, 5 phase length, 6 frame counter, 8 glyph slot,
   * 11 tick within the phase.
   */
  public int[] actorState;
  /**
   * actorMode is set by setGameMode; helperMode 1 draws the wave effect beside the actor and, in
   * flight, marks boosting.
   */
  public int actorMode;
  public int helperMode;
  /**
   * Vertical offsets of the 14-step wave effect cycle.
   */
  public int[] waveBob = {0, 0, 1, 1, 1, 2, 2, 3, 4, 3, 2, 2, 1, 1};
  // world x of the screen's left edge
  public int cameraPos;
  /**
   * Screen y of the ground line; entity y values are added to it when drawn.
   */
  public int baseY;
  // ground Y coordinate
  public int floorY;
  /**
   * Frames the camera keeps shaking; hits, skills and actor phases set it.
   */
  public int holdTimer;
  public int introStep;
  public int currentSlot;
  public int slotIndex;
  public int flightState;
  public int routeIndex;
  public int energy;
  public int stunTimer;
  public int cooldown;
  public int endFlag;
  public int goalEntity;
  public int steerDelta;
  public int dead;
  public int[][] obstacles;
  public int mapState;
  public byte currentStage;
  public int chosenLevel;
  public int mapCursorX;
  public int[] choices;
  public int[][] pairTable = new int[2][2];
  public int startX;
  public int targetX;
  public int baseX;
  public int resultPhase;
  public int resultTimer;
  public int[] resultValues = new int[6];
  public int playMode;
  public int requestedMode;
  public int gameFrames;
  public int levelChosen;
  public int teardownStep;
  public int finishFlag;
  public byte gameCompleted;
  public byte defaultsUsed;
  public int playerScore;
  public int damageDealt;
  public int frameClock;
  // 1 once lives run out
  public int gameOver;
  // hitbox
  public int centerX;
  public int centerY;
  public int extentX;
  public int extentY;
  public int labelsPending = 1;
  public byte[] saveData;
  public int continueSave;
  public int resumePending = 0;
  public int redrawPending = 0;
  public int loadingScreen = 0;
  public int musicTrack = -1;
  public int playingTrack = -1;
  public int soundBlocked = 0;
  public int sparkCounter = 0;
  /**
   * loadingDots[n] holds n periods, for n from 0 to 3.
   */
  public StringBuffer[] loadingDots = {
      new StringBuffer(""),
      new StringBuffer("."),
      new StringBuffer(".."),
      new StringBuffer("...")
  };
  public int soundState;
  public int restartPending;
  public int trackTime;
  public int[] editKeyMap;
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
  // Text table id -> loaded text slot, -1 while not loaded.
  public byte[] textSlots;
  public char[][][] texts;
  public int textLoadIndex = 0;
  public int[][] tables;
  public MainMidlet host;
  public boolean resumed = false;
  public int hideCount = 0;

  public void run() {
    removeCommand(null);
    setFullScreenMode(true);
    while (host.appState != 0) {
      // While paused is set, the loop only yields and lastTime is not refreshed.
      if (paused) {
        Thread.yield();
        continue;
      }

      lastTime = System.currentTimeMillis();
      update();
      painted = false;
      repaint();
      // repaint only queues the paint, so this spins until another thread sets painted back to
      // true. This thread never sets it to true.
      while (!painted) {
        Thread.yield();
      }
      updateMusic();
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

  // MIDP 2.0 makes removeCommand(null) do nothing, as run() expects; MicroEmulator throws a
  // NullPointerException for it instead, so a null command is passed over here.
  public void removeCommand(Command cmd) {
    if (cmd != null) {
      super.removeCommand(cmd);
    }
  }

  public void setLabels(char[] left, char[] name) {
    this.labelsDirty = 1;
    this.leftLabel = left;
    this.rightLabel = name;
  }

  public synchronized void playerUpdate(Player player, String event, Object data) {
    // A finished sound closes its player.
    if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
      this.stopSound(0);
    }
  }

  // trackTable starts with a two-byte little-endian offset for each track, at 2*track and
  // 2*track+1, the low byte unsigned. For example, bytes 10 and 1 give 10 + 256 = 266. At that
  // offset are a sound count and then that many sound ids.
  public int trackOffset(int track) {
    return (this.trackTable[track << 1] & 255) + (this.trackTable[(track << 1) + 1] << 8);
  }

  // Reads sound soundId from its own fresh "S0" stream, so the skip is an absolute position.
  // soundRanges[2*id] is the start and soundRanges[2*id+1] the length; for example, id 3 uses
  // entries 6 and 7.
  public void readSound(byte soundId) throws Exception {
    InputStream stream = this.getClass().getResourceAsStream("S0");
    stream.skip(this.soundRanges[soundId << 1]);
    this.loadSound(soundId, stream, this.soundRanges[1 + (soundId << 1)]);
    closeStream(stream);
  }

  public int getTrackCount() {
    if (this.currentTrack == -1) {
      return 0;
    } else {
      return this.trackTable[this.trackOffset(this.currentTrack)];
    }
  }

  public boolean loadNextSound() {
    if (this.currentTrack == -1) {
      return true;
    } else {
      byte soundId = this.trackTable[this.trackOffset(this.currentTrack) + 1 + this.soundsLoaded];

      try {
        this.readSound(soundId);
        ++this.soundsLoaded;
      } catch (Exception e) {
      }

      return this.soundsLoaded == this.getTrackCount();
    }
  }

  public void loadTrack(int track) {
    if (this.currentTrack != track) {
      // Tracks at or above trackCount are ignored, as is reloading the current track.
      if (track < this.trackCount) {
        if (this.currentTrack != -1) {
          this.unloadTrack(false);
        }

        int offset = this.trackOffset(track);

        try {
          for(int remaining = this.trackTable[offset++]; remaining > 0; --remaining) {
            this.readSound(this.trackTable[offset++]);
          }
        } catch (Exception e) {
        }

        this.currentTrack = (byte)track;
      }
    }
  }

  public void unloadTrack(boolean keepTrack) {
    if (this.currentTrack != -1) {
      this.setVolume(0, 0);
      this.stopSound(0);
      int offset = this.trackOffset(this.currentTrack);

      for(int remaining = this.trackTable[offset++]; remaining != 0; --remaining) {
        this.releaseSound(this.trackTable[offset++]);
      }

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
      // soundSlotCount is the id bound checked in playSound; playingSoundId -1 means nothing is
      // playing. A count of zero or less changes nothing.
      this.soundSlotCount = count;
      this.playingSoundId = -1;

      for(int slot = 0; slot < this.soundSlotCount; ++slot) {
        this.dataStreams[slot] = null;
      }
    }
  }

  public void loadSound(int soundId, InputStream stream, int length) throws Exception {
    if (this.dataStreams[soundId] == null) {
      byte[] bytes = new byte[length];
      stream.read(bytes, 0, length);
      this.playerData[soundId] = bytes;
      this.dataStreams[soundId] = new ByteArrayInputStream(bytes);
      if (this.musicPlayer != null) {
        this.musicPlayer.close();
      }
      // contentTypes[soundTypes[id]] supplies the content type handed to Manager.createPlayer.
      this.musicPlayer = Manager.createPlayer(this.dataStreams[soundId], this.contentTypes[this.soundTypes[soundId]].toString());
    }
  }

  public void playSound(int soundId, int reserved, int volume, int loops) {
    if (volume != 0) {
      if (soundId < this.soundSlotCount) {
        try {
          if (this.musicPlayer != null) {
            this.musicPlayer.close();
          }

          if (this.dataStreams[soundId] == null) {
            this.dataStreams[soundId] = new ByteArrayInputStream(this.playerData[soundId]);
          }

          this.dataStreams[soundId].reset();
          this.musicPlayer = Manager.createPlayer(this.dataStreams[soundId], this.contentTypes[this.soundTypes[soundId]].toString());
          this.musicPlayer.addPlayerListener(this);
          this.musicPlayer.realize();

          // wait for the REALIZED state
          while(this.musicPlayer.getState() != Player.REALIZED) {
            Thread.yield();
          }

          this.musicPlayer.setLoopCount(loops);
          this.musicPlayer.start();

          // wait for the STARTED state
          while(this.musicPlayer.getState() != Player.STARTED) {
            Thread.yield();
          }

          // Recorded only after the player has started; any exception leaves playingSoundId at -1.
          this.playingSoundId = soundId;
          VolumeControl control = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
          control.setMute(false);
          control.setLevel(volume * 50);
        } catch (Exception e) {
          this.playingSoundId = -1;
        }

      }
    }
  }

  public void setVolume(int reserved, int level) {
    if (this.musicPlayer == null) {
      return;
    }
    if (this.playingSoundId == -1) {
      return;
    }

    try {
      if (this.musicPlayer.getState() == Player.STARTED) {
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
      // Returned when no player exists.
      return Player.UNREALIZED;
    } else {
      try {
        int state = this.musicPlayer.getState();
        if (state == Player.REALIZED) {
          return 0;
        } else {
          // REALIZED and PREFETCHED both map to 0, as do errors, so STARTED is the only state meaning
          // playing.
          return state == Player.PREFETCHED ? 0 : state;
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

    this.playingSoundId = -1;
  }

  // Reads a little-endian 32-bit value at the given offset.
  public static int readInt(byte[] bytes, int offset) {
    return bytes[offset++] + 256 & 255 | (bytes[offset++] + 256 & 255) << 8 | (bytes[offset++] + 256 & 255) << 16 | bytes[offset] << 24;
  }

  // Writes a little-endian 32-bit value and returns the offset after it.
  public static int writeInt(int value, byte[] bytes, int offset) {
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
      return stream.read();
    } catch (Exception e) {
      return -1;
    }
  }

  public static byte readByte(InputStream stream) {
    try {
      return (byte)stream.read();
    } catch (Exception e) {
      return -1;
    }
  }

  public static short readShort(InputStream stream) {
    short value = 0;

    try {
      value = (short)stream.read();
      value |= stream.read() << 8;
    } catch (Exception e) {
    }

    return value;
  }

  public static int readInt(InputStream stream) {
    int value = 0;

    try {
      value = stream.read();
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
      return (int)stream.skip(count);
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

      for(int count = store.getNumRecords(); count < index; ++count) {
        store.addRecord(null, 0, 0);
      }

      if (store.getSizeAvailable() + store.getRecordSize(index) < length) {
        store.closeRecordStore();
        return -1;
      }

      store.setRecord(index, data, 0, length);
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
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      if (store.getNumRecords() < index) {
        store.closeRecordStore();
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

    spaceWidth = font.charWidth(' ');
    drawGraphics = g;
  }

  public static void setScreenParams(int newLineHeight, int newTextColor, int newShadowColor, int newScreenMargin,
      int newWrapWidth, int newHeightRemaining, int newTextStart) {
    lineHeight = newLineHeight;
    textColor = newTextColor;
    shadowColor = newShadowColor;
    screenMargin = newScreenMargin;
    wrapWidth = newWrapWidth;
    heightRemaining = newHeightRemaining;
    textStart = newTextStart;
  }

  public static int getTextOffset() {
    return textOffset;
  }


   // flags: 1 = outlined text, 2 = center the block vertically on y,
   // 4 = stop when the text area is full and remember where to resume
   public static int drawWrappedText(char[] str, int x, int y, int align,
         int flags) {
      final int strLen = str.length;
      // position up to which the text has been laid out
      int committed = 0;
      if (textStart != 0)
         committed = textStart;
      int pos = committed;
      int lineLen = 0;
      int wordLen = 0;
      int lineWidth = 0;
      // status: 1 = word finished, 2 = line finished, 4 = end marker reached
      int status = 0;
      int textHeight = 0;

      maxLineWidth = 0;

      // Characters are read only while no status bit is pending, so a word that did not fit stays
      // in wordBuffer and is placed first on the next line.
      do {
         if ((status & 0x7) == 0) {
            char next = str[pos++];
            if (next == ' ') {
               status |= 1;

            } else if (next == 167) {
               wordBuffer[wordLen++] = ' ';
            } else if (next == 164) {
               status |= 7;
            } else if (next == 64) {
               status |= 3;
            } else if (next == 38) {
               // The marker is followed by a digit from 1 to 9 that selects textArgs[digit - 1],
               // whose text is spliced into the current word.
               int entry = str[pos++] - '1';
               int entryLen = textArgs[entry].length();

               textArgs[entry].getChars(0, entryLen, wordBuffer, wordLen);
               wordLen += entryLen;
               committed = pos;

            } else {
               wordBuffer[wordLen++] = next;
            }

            if (pos >= strLen) {
               status |= 3;
            }
         }

         if ((status & 1) != 0) {
            if (wordLen == 0) {
               committed = pos;
               status &= ~1;
            } else {
               int mw = font.charsWidth(wordBuffer, 0, wordLen);
               if (lineWidth + mw >= wrapWidth) {
                  status |= 2;
               } else {
                  if (lineLen != 0) {
                     lineBuffer[lineLen++] = ' ';
                     lineWidth += spaceWidth;
                  }

                  // In the measuring pass (flag 2), or with no drawGraphics, only widths are
                  // summed and lineBuffer is not filled.
                  if (((flags & 2) == 0)
                        && (drawGraphics != null))
                     System.arraycopy(wordBuffer, 0, lineBuffer,
                           lineLen, wordLen);
                  committed = pos;
                  lineWidth += mw;
                  lineLen += wordLen;

                  wordLen = 0;
                  status &= ~1;
                  if (pos == strLen)
                     status |= 2;
               }
            }
         }

         if ((status & 6) != 0) {
            if (lineWidth > maxLineWidth) {
               maxLineWidth = lineWidth;
            }
            if (((lineLen != 0)
                  && ((flags & 2) == 0))
                  && (drawGraphics != null)) {
               if ((flags & 1) != 0) {
                  drawGraphics.setColor(shadowColor);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x - 1, y - 1, align);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x, y - 1, align);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x + 1, y - 1, align);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x - 1, y, align);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x + 1, y, align);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x - 1, y + 1, align);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x, y + 1, align);
                  drawGraphics.drawChars(lineBuffer, 0, lineLen,
                        x + 1, y + 1, align);
               }
               drawGraphics.setColor(textColor);
               drawGraphics.drawChars(lineBuffer, 0, lineLen, x, y, align);
            }
            lineLen = 0;
            lineWidth = 0;
            y += lineHeight;
            textHeight += lineHeight;
            status &= ~2;

            if (((flags & 4) != 0)
                  && ((textHeight + lineHeight > heightRemaining) || (status == 4))) {
               break;
            }
         }
      } while (committed < strLen || status != 0);

      if ((flags & 2) != 0) {
         return (drawWrappedText(str, x, y - textHeight - (textHeight >> 1), align,
               flags & ~2));
      }

      if ((flags & 4) != 0) {
         textOffset = (committed >= strLen) ? 0 : committed;
      } else {
         textOffset = 0;
      }
      return y;
   }

   public static Image loadImage(String imageName) {
      final String path = new StringBuffer().append("/Z/")
            .append(imageName).toString();

      try {
         Image result = Image.createImage(path);
         imageWidth = result.getWidth();
         imageHeight = result.getHeight();
         return result;
      } catch (Exception ex) {
         return null;
      }
   }

   // Assembles one image from the packed data: the shared leading bytes,
   // the chosen image chunk, the chosen palette chunk and the trailing data.
   public static Image loadPackedImage(byte[] src, int index, int paletteIndex) {
      Image result = null;

      int firstChunkOffset = readInt(src, src.length - 16);
      int paletteOffset = readInt(src, src.length - 12);
      int tailOffset = readInt(src, src.length - 8);
      int tailSize = (src[tailOffset] << 24 | (src[tailOffset + 1] + 256 & 0xff) << 16
            | (src[tailOffset + 2] + 256 & 0xff) << 8 | src[tailOffset + 3] + 256 & 0xff) + 12;
      int chunkSize = (src[firstChunkOffset] << 24 | (src[firstChunkOffset + 1] + 256 & 0xff) << 16
            | (src[firstChunkOffset + 2] + 256 & 0xff) << 8 | src[firstChunkOffset + 3] + 256 & 0xff) + 12;

      int pos;
      if (index == 0) {
         pos = firstChunkOffset;
      } else {
         index--;
         pos = tailOffset + tailSize + chunkSize * index;
      }

      while (paletteIndex > 0) {
         paletteOffset += (src[paletteOffset] << 24 | (src[paletteOffset + 1] + 256 & 0xff) << 16
               | (src[paletteOffset + 2] + 256 & 0xff) << 8 | src[paletteOffset + 3] + 256 & 0xff) + 12;
         --paletteIndex;
      }

      int paletteCopySize = (src[paletteOffset] << 24 | (src[paletteOffset + 1] + 256 & 0xff) << 16
            | (src[paletteOffset + 2] + 256 & 0xff) << 8 | src[paletteOffset + 3] + 256 & 0xff) + 12;
      int bitmapSize = tailOffset + paletteCopySize + tailSize;
      byte[] bitmapData = new byte[bitmapSize];

      System.arraycopy(src, 0, bitmapData, 0, tailOffset);
      System.arraycopy(src, pos, bitmapData, firstChunkOffset, chunkSize);
      System.arraycopy(src, paletteOffset, bitmapData, tailOffset,
            paletteCopySize);
      System.arraycopy(src, tailOffset, bitmapData, tailOffset
            + paletteCopySize, tailSize);

      try {
         result = Image.createImage(bitmapData, 0, bitmapSize);
      } catch (Exception ex) {
      }
      bitmapData = null;
      System.gc();

      imageWidth = result.getWidth();
      imageHeight = result.getHeight();
      return result;
   }

   public static void drawProgressBar(int x, int y, int w, int h, int val,
         int maxVal, int backColor, int progressColor, Graphics canvas) {
      final int newW = w - 4;
      canvas.setColor(0xffffff);
      canvas.fillRect(x, y, w, h);

      canvas.setColor(backColor);
      canvas.drawRect(x, y, w - 1, h - 1);

      w = val * newW / maxVal;
      canvas.setColor(progressColor);
      canvas.fillRect(x + 2, y + 2, w, h - 4);
   }

   public int keyToIndex(int keyCode) {
      if (keyCode == KEY_NUM0) {
         return 0;
      } else if (keyCode == KEY_NUM1) {
         return 1;
      } else if (keyCode == KEY_NUM2) {
         return 2;
      } else if (keyCode == KEY_NUM3) {
         return 3;
      } else if (keyCode == KEY_NUM4) {
         return 4;
      } else if (keyCode == KEY_NUM5) {
         return 5;
      } else if (keyCode == KEY_NUM6) {
         return 6;
      } else if (keyCode == KEY_NUM7) {
         return 7;
      } else if (keyCode == KEY_NUM8) {
         return 8;
      } else if (keyCode == KEY_NUM9) {
         return 9;
      } else if (keyCode == KEY_STAR) {
         return 10;
      } else if (keyCode == KEY_POUND) {
         return 11;
      } else if (keyCode == 32768) {
         return 32;
      } else if (keyCode == 32769) {
         return 33;
      } else if (keyCode == -61) {
         return 20;
      } else if (keyCode == -62) {
         return 21;
      } else if (keyCode == -59) {
         return 18;
      } else if (keyCode == -60) {
         return 19;
      } else if (keyCode == -1) {
         return 15;
      } else if (keyCode == -4) {
         return 16;
      } else if (keyCode == -11) {
         return 12;
      } else if (keyCode == -12) {
         return 14;
      }

      int gameAction = getGameAction(keyCode);
      switch (gameAction) {
      case UP:
         return 23;
      case DOWN:
         return 24;
      case LEFT:
         return 25;
      case RIGHT:
         return 26;
      case FIRE:
         return 27;
      case GAME_A:
         return 28;
      case GAME_B:
         return 29;
      case GAME_C:
         return 30;
      case GAME_D:
         return 31;
      }

      return 34;
   }

   public void keyReleased(int keyCode) {
      if (paused)
         return;

      releaseKeys(keyMap[keyToIndex(keyCode)]);

   }

   public void keyPressed(int key) {
      if (paused)
         return;

      lastKeyFrame = tickCount;

      if (lastInput == key)
         repeatCount++;
      else
         repeatCount = 1;
      lastInput = key;

      pressKeys(keyMap[keyToIndex(key)]);
   }

   public void pressKeys(int keys) {
      heldKeys |= keys;
      pressQueue[inputWriteIndex++] |= keys;
      inputWriteIndex &= 0xf;
   }

   public void releaseKeys(int keys) {
      heldKeys &= ~keys;
      releaseQueue[inputWriteIndex++] |= keys;
      inputWriteIndex &= 0xf;
   }

   public void latchKeyState() {
      keyState = heldKeys;
      keyPressEdges = (keyState ^ prevKeyState) & keyState;
      prevKeyState = keyState;
   }

   public void advanceInputFrame() {
      stableKeys &= ~releaseQueue[inputReadIndex];
      stableKeys |= pressQueue[inputReadIndex];
      releaseQueue[inputReadIndex] = pressQueue[inputReadIndex] = 0;

      if (inputReadIndex != inputWriteIndex)
         inputReadIndex = (inputReadIndex + 1) & 0xf;

      keyState = stableKeys;
      keyPressEdges = (keyState ^ prevKeyState) & keyState;
      prevKeyState = keyState;
   }

   public void resetInput() {
      inputReadIndex = 0;
      while (inputReadIndex < 16) {
         pressQueue[inputReadIndex] = releaseQueue[inputReadIndex] = 0;
         ++inputReadIndex;
      }
      repeatCount = 0;
      lastInput = lastKeyFrame = 0;
      keyState = prevKeyState = keyPressEdges = 0;
      heldKeys = stableKeys = inputWriteIndex = 0;
      inputReadIndex = 15;
   }

   public void saveSettings() {
      // Record layout: bytes 0-3 length, 5 soundMode, 6 language, 7 gameCompleted, 8-75 saveData,
      // 76-95 five 4-byte scores, 96-110 five 3-char names.
      byte[] data = new byte[111];

      data[5] = (byte) soundMode;
      data[6] = language;
      data[7] = gameCompleted;
      System.arraycopy(saveData, 0, data, 8, 68);
      for (int i = 0; i < 5; i++) {
         writeInt(highScores[i], data, 76 + 4 * i);
         for (int j = 0; j < 3; j++)
            data[96 + i * 3 + j] = (byte) highScoreNames[i][j];
      }

      writeInt(data.length, data, 0);

      if (saveRecord("S0", 0, data.length, data) != data.length) {
         writeInt(0, data, 0);
         saveRecord("S0", 0, 4, data);
      }
   }

   public void loadSettings() {
      if (loadedState == 1)
         return;
      loadedState = 1;

      final byte[] data = loadRecord("S0", 0);
      if (data != null && readInt(data, 0) == 111) {
         soundMode = data[5];
         language = data[6];
         gameCompleted = data[7];

         for (int i = 0; i < 5; i++) {
            highScores[i] = readInt(data, 76 + 4 * i);
            for (int j = 0; j < 3; j++)
               highScoreNames[i][j] = (char) data[96 + i * 3 + j];
         }
         System.arraycopy(data, 8, saveData, 0, 68);
         defaultsUsed = 0;
      } else {
         soundMode = 1;
         saveData[0] = -1;
         gameCompleted = 0;

         defaultsUsed = 1;
         for (int i = 0; i < 5; i++) {
            highScores[i] = 5000 / (i + 1);
            for (int j = 0; j < 3; j++)
               highScoreNames[i][j] = defaultNames[i][j];
         }
      }
   }

   public void releaseDialogImage() {
      dialogImage = null;
      System.gc();
   }

   public void renderDialog(int textId, int dialogWidth, int mask) {
      setFont(null, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      setScreenParams(15, 0xB8B8DE, 0x313170, 0, dialogWidth - 3 - 2, mask, dialogTextStart);
      int paging = 0;
      if (((dialogFlags & 0x10) != 0) || ((dialogFlags & 8) != 0))
         paging = 4;
      int ftext = paging | 1;
      int dialogHeight = drawWrappedText(getString(textId), 0, 0, Graphics.HCENTER | Graphics.TOP, ftext);
      dialogHeight += 4;
      dialogImage = Image.createImage(dialogWidth, dialogHeight);

      Graphics g = dialogImage.getGraphics();
      if ((dialogFlags & 0x310) != 0) {
         g.setColor(0);
         g.fillRect(0, 0, dialogWidth, dialogHeight);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, dialogWidth, dialogHeight);

      }

      int textFlags = ftext | 2;
      int toMiddle = dialogHeight >> 1;
      setFont(g, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      drawWrappedText(getString(textId), dialogWidth >> 1, toMiddle,
            Graphics.HCENTER | Graphics.TOP, textFlags);

      dialogTextOffset = getTextOffset();

      if ((dialogFlags & 0x218) == 0) {
         g.setColor(0x666699);
         g.drawLine(0, 0, screenWidth, 0);
         g.drawLine(0, dialogHeight - 1, screenWidth, dialogHeight - 1);
      } else if ((dialogFlags & 0x10) != 0) {
         g.setColor(0x666699);
         g.drawRect(0, 0, dialogWidth - 1, dialogHeight - 1);
      } else if ((dialogFlags & 8) != 0) {
         g.setColor(0xD3C179);
         g.drawRect(0, 1, dialogWidth - 1, dialogHeight - 2);
         g.setColor(0);
         g.drawLine(0, 0, dialogWidth - 1, 0);
      }
      this.dialogHeight = dialogHeight;
      dialogState = 0;
   }

   // dialogY: -1 centered, -2 above the bottom area, -3 at the top,
   // -4 at the bottom with corner tiles, otherwise an absolute position
   public void drawDialogFrame() {
      int y;
      if (dialogImage != null) {
         int height = dialogImage.getHeight();
         if (dialogY == -1)
            y = (screenHeight - 15 - dialogHeight) >> 1;
         else if (dialogY == -2)
            y = screenHeight - 15 - 10 - height;
         else if (dialogY == -3)
            y = 5;
         else if (dialogY == -4)
            y = screenHeight - 15 - height;
         else
            y = dialogY;

         int x = screenWidth - dialogImage.getWidth() >> 1;

         graphics.drawImage(dialogImage, x, y, 0);
         if (dialogY == -4) {
            int tileY = screenHeight - 15 - height - 3 + 1;
            drawTile(0, tileY, 0x50002, graphics, backGraphics);
            drawTile(screenWidth, tileY, 0x50003, graphics, backGraphics);
         }
      } else {
         y = screenHeight - 15 - dialogHeight >> 1;
      }

      if (menuActive == 1 && itemTotal > 1) {
         int cx = screenWidth >> 1;
         // (sceneTicks >> 2) & 1 toggles every 4 ticks, so the two tiles bob by one pixel.
         drawTile(cx, y - ((sceneTicks >> 2) & 1), 0x50000, graphics, backGraphics);
         drawTile(cx, y + dialogHeight + ((sceneTicks >> 2) & 1), 0x50001, graphics, backGraphics);
      }

   }

   public int handleMenuInput(final Graphics g,
         final int[] header, int mainPos, int itemCount) {
      if ((dialogFlags & 0x10) == 0) {
         if (sceneTicks == 0 && menuActive == 0)
            menuSelection = sceneCursors[scene];
         if (dialogState == 1) {
            dialogY = -2;
            renderDialog(header[menuSelection + mainPos], screenWidth, 0);
            dialogTextStart = 0;
            dialogState = 0;
         }

         itemTotal = itemCount;

         if (menuActive == 1) {
            if ((keyPressEdges & 0x80) != 0)
            {
               return -1;
            }
            if ((keyPressEdges & 8) != 0) {
               ++menuSelection;
               dialogState = 0;
            } else if ((keyPressEdges & 4) != 0) {
               --menuSelection;
               dialogState = 0;
            } else if ((keyPressEdges & 0x10) != 0) {
               return menuSelection + mainPos;
            }
            if (menuSelection < 0)
               menuSelection = itemTotal - 1;
            if (menuSelection == itemTotal)
               menuSelection = 0;
         }
      }

      return 128;
   }

   public int handleTextEdit(char[] text, int length) {
      if (sceneTicks == 0 && menuActive == 0) {
         editStartTicks = 0;
         cursorIndex = 0;
         editText = new char[length];
         System.arraycopy(text, 0, this.editText, 0, length);
         if (keyMap != editKeyMap) {
            resetInput();
            savedKeyMap = keyMap;
            keyMap = editKeyMap;
         }
         return 0;
      }
      if (keyPressEdges != 0) {
         this.editStartTicks = this.sceneTicks;
         if (lastInput >= KEY_NUM0 && lastInput <= KEY_NUM9) {
            char[] t = getString(lastInput - KEY_NUM0 + 0x20019);
            if (this.editKey != lastInput) {
               if (this.editKey != 0 && cursorIndex < length - 1)
                  ++cursorIndex;
               this.repeatCount = 0;
               this.editKey = lastInput;
            }
            this.editText[this.cursorIndex] = t[this.repeatCount % t.length];
            return 0;
         }
         this.editKey = 0;

         if ((keyPressEdges & 0x10) != 0) {
            resetInput();
            keyMap = savedKeyMap;
            return 1;
         }
         if (cursorIndex > 0) {
            if ((keyPressEdges & 1) != 0)
               --cursorIndex;
         }
         if (cursorIndex < length - 1) {
            if ((keyPressEdges & 2) != 0)
               ++cursorIndex;
         }
         if ((keyPressEdges & 0xc) != 0) {
            char[] t = getString(0x20018);
            char c = editText[cursorIndex];

            String str = new String(t);
            int i = str.indexOf(c);
            {
               ++i;
               if (keyPressEdges == 4)
                  i -= 2;
               if (i >= t.length)
                  i = 0;
               if (i < 0)
                  i = t.length - 1;
            }
            editText[cursorIndex] = t[i];
            return 0;
         }
      } else if (sceneTicks - this.editStartTicks > 15 && cursorIndex < length - 1 && this.editKey != 0) {
         this.editKey = 0;
         this.repeatCount = 0;
         ++cursorIndex;
      }
      return 128;
   }

   public int drawEntryList(final int startIndex) {
      setFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      int y = 5 + dialogHeight;
      for (int i = startIndex; i < 5; ++i) {
         for (int j = 0; j < 3; ++j)
            nameBuffer[j] = highScoreNames[i][j];
         y += 22;
         if (y > screenHeight - 15 - 3) {
            return i;
         }
         // textArgs[1] and textArgs[0] are set before each draw for the placeholders in the
         // row strings.
         textArgs[1] = new StringBuffer().append(new StringBuffer()
               .append(i + 1).append(". ").append(nameBuffer[0])
               .append(nameBuffer[1]).append(nameBuffer[2]).toString());
         drawWrappedText(getString(0x20017), 5, y, Graphics.LEFT | Graphics.BOTTOM, 0);
         int highScore = highScores[i];
         textArgs[0] = new StringBuffer().append(highScore);
         drawWrappedText(getString(20), screenWidth - 5, y, Graphics.RIGHT | Graphics.BOTTOM, 0);
      }
      return -1;
   }

   public void init(GameScreen game) {
      sceneCursors = new int[32];
      this.dialogImage = null;

      this.highScores = new int[5];
      this.highScoreNames = new char[5][3];
      nameBuffer = new char[3];

      loadSettings();

      screenFlags = new int[32];
      InputStream inrank = getResource("D79");
      skipBytes(inrank, 662);
      readInts(inrank, this.screenFlags, 0, 32);
      closeStream(inrank);
   }


	// Builds the flag image once and paints one of the flag designs onto it.
	public void drawFlag(int kind) {
int MAX_X = 64;
int MAX_Y = 48;
		if(flagImage == null)
			flagImage = Image.createImage(MAX_X, MAX_Y);

		Graphics g = flagImage.getGraphics();
		if(kind==0){
			g.setColor(0xFF);

			g.fillRect(0, 0, MAX_X, MAX_Y);
				g.setColor(0xFFFFFF);
				for(int w=8;w>0;--w){
					g.drawLine(0,w,MAX_X-w,MAX_Y);
				}
				for(int w=0;w<8;++w){
					g.drawLine(w,0,MAX_X,MAX_Y-w);
				}
				for(int w=8;w>0;--w){
					g.drawLine(MAX_X-w,0,0,MAX_Y-w);
				}
				for(int w=0;w<8;++w){
					g.drawLine(MAX_X,w,w,MAX_Y);
				}
				g.setColor(0xFF0000);
				for(int w=3;w>0;--w){
					g.drawLine(0,w,MAX_X-w,MAX_Y);
				}
				for(int w=0;w<3;++w){
					g.drawLine(w,0,MAX_X,MAX_Y-w);
				}
				for(int w=3;w>0;--w){
					g.drawLine(MAX_X-w,0,0,MAX_Y-w);
				}
				for(int w=0;w<3;++w){
					g.drawLine(MAX_X,w,w,MAX_Y);
				}
				g.setColor(0xFFFFFF);
				g.fillRect(0, (MAX_Y>>1) - (MAX_Y>>3), MAX_X, (MAX_Y>>2));
				g.fillRect((MAX_X>>1) - (MAX_X>>3), 0, (MAX_X>>2), MAX_Y);
				g.setColor(0xFF0000);
				g.fillRect(0, (MAX_Y>>1) - (MAX_Y>>4), MAX_X, (MAX_Y>>3));
				g.fillRect((MAX_X>>1) - (MAX_X>>4), 0, (MAX_X>>3), MAX_Y);
		}else if(kind==1){
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0x0000FF);
			g.fillRect(0, 0, MAX_X/3, MAX_Y);
			g.setColor(0xFF0000);
			g.fillRect(MAX_X-MAX_X/3, 0, MAX_X>>1, MAX_Y);

		}else if(kind==2){
			g.setColor(0xFF0000);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0x000000);
			g.fillRect(0, 0, MAX_X, MAX_Y/3);

			g.setColor(0xFFFF00);
			g.fillRect(0, MAX_Y-MAX_Y/3, MAX_X, MAX_Y/3);

		}else if(kind==3){
			g.setColor(0xFFFF00);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0xFF0000);
			g.fillRect(0, 0, MAX_X, MAX_Y>>2);
			g.fillRect(0, MAX_Y-(MAX_Y>>2), MAX_X, MAX_Y>>2);

			drawTile(MAX_X/3, MAX_Y>>1, 3<<16,g,backGraphics);

		}else if(kind==4){
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0x309716);
			g.fillRect(0, 0, MAX_X/3, MAX_Y);
			g.setColor(0xFF0000);
			g.fillRect(MAX_X-MAX_X/3, 0, MAX_X>>1, MAX_Y);
		}

		g.setColor(0xFFFFFF);
		g.drawRect(0,0,MAX_X-1,MAX_Y-1);

		g = null;
		System.gc();
	}


   // Runs one step of the current menu or loading scene; nextScene is the one to switch to
   public void renderFrame() {
	      this.keyMap = this.menuKeyMap;
	      this.frameTime = 83L;
	      // While tickCount is 0, the scene is held at its setup frame every call.
	      if (this.tickCount == 0) {
	         this.sceneTicks = 0;
	         this.menuActive = 0;
	      }
	
	      if (this.menuActive == 0) {
	         if (this.sceneTicks == 0) {
	            this.dialogState = 1;
	         }
	
	         this.dialogFlags = this.screenFlags[this.scene];
	         if (this.sceneTicks == 1) {
	            this.resetInput();
	            this.menuActive = 1;
	            this.keyPressEdges = 0;
	         }
	      } else if (this.menuActive == 2) {
	         this.keyPressEdges = 0;
	      }
	      
	      int clipHeight = screenHeight;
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
	         this.drawTiled(this.menuBackground, 128, 0, Graphics.TOP | Graphics.LEFT);
	
	         // bottomMargin is the height of menuBackground, set in scene 8 step 9. This tiling
	         // must not run before that step.
	         for(; i < screenWidth; i += 8) {
	            this.drawTile(i, this.bottomMargin, 262148, this.graphics, this.backGraphics);
	         }
	
	         int i1 = 0;
	         this.drawTile(i1, 0, 262144, this.graphics, this.backGraphics);
	         i1 += 22;
	
	         for(; i1 < screenWidth + 22; i1 += 11) {
	            this.drawTile(i1, 0, 262146, this.graphics, this.backGraphics);
	         }
	
	         this.drawTile(screenWidth, 0, 262145, this.graphics, this.backGraphics);
	         this.drawTile(screenWidth >> 1, 2, 262147, this.graphics, this.backGraphics);
	      }
	
	      if (this.scene == 4) {
	         if (this.dialogState == 1) {
	            if (this.sceneTicks == 0) {
	               this.graphics.setColor(0);
	               this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	               this.getImageSlot(0);
	            }
	
	            if (this.sceneTicks == 1) {
	               this.titleImage = loadImage("D.png");
	            }
	
	            if (this.sceneTicks == 2) {
	               this.getImageSlot(5);
	            }
	
	            if (this.sceneTicks == 3) {
	               this.setStage(this.language);
	            }

	            if (this.sceneTicks == 4) {}
	
	            if (this.sceneTicks == 5) {
	               this.nextScene = 5;
	               this.splashIndex = 0;
	               this.dialogState = 0;
	            }
	         }
	      } else if (this.scene == 5) {
	         // Each splash is entered with sceneTicks 1, because the advance below resets it to 0
	         // before the end-of-frame increment. Five splashes (splashIndex 0..4) run before the
	         // next scene is picked.
	         if (this.sceneTicks == 1) {
	            if (this.splashIndex >= 5) {
	               if (this.defaultsUsed == 1) {
	                  this.nextScene = 1;
	               } else {
	                  this.nextScene = 2;
	               }
	            } else {
	               this.setLabels(null, null);
	               this.frameStart = System.currentTimeMillis();
	            }
	         }
	
	         if (this.menuActive == 1) {
	            if (System.currentTimeMillis() - this.frameStart > 2000L) {
	               ++this.splashIndex;
	               this.sceneTicks = 0;
	            } else {
	               if (this.splashIndex == 4) {
	                  this.graphics.setColor(0);
	               } else {
	                  this.graphics.setColor(16777215);
	               }
	
	               this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	               if (this.splashIndex == 1) {
	                  // splashTiles[1] is -1 but is never drawn, because splash 1 shows
	                  // titleImage instead.
	                  this.graphics.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	               } else if (this.splashIndex == 3) {
	                  this.drawTile(screenWidth >> 1, (screenHeight - 77 + 45) >> 1, this.splashTiles[this.splashIndex], this.graphics, this.backGraphics);
	                  this.drawTile(screenWidth >> 1, (screenHeight + 77 - 27) >> 1, 4, this.graphics, this.backGraphics);
	               } else {
	                  this.drawTile(screenWidth >> 1, screenHeight >> 1, this.splashTiles[this.splashIndex], this.graphics, this.backGraphics);
	               }
	            }
	         }
	      }
	
	      if (this.scene == 6) {
	         if (this.dialogState == 1) {
	            if (this.sceneTicks == 0) {
	               this.unloadImage(0);
	               this.titleImage = null;
	            }
	
	            if (this.sceneTicks == 1) {
	               this.getImageSlot(2);
	            }
	
	            if (this.sceneTicks == 2) {
	               this.nextScene = 7;
	               this.dialogState = 0;
	            }
	         }
	
	         this.loadingScreen = 1;
	      } else if (this.scene == 7) {
	         if (this.sceneTicks == 0 && this.menuActive == 0) {
	            this.graphics.setColor(0);
	            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	            this.frameStart = System.currentTimeMillis();
	         }
	
	         if (this.menuActive == 1) {
	            this.drawTile(screenWidth >> 1, screenHeight >> 1, 131072, this.graphics, this.backGraphics);
	            this.drawTile(screenWidth >> 1, screenHeight - 10 - (screenHeight >> 4), 262147, this.graphics, this.backGraphics);
	            if (System.currentTimeMillis() - this.frameStart > 2000L) {
	               this.nextScene = 8;
	            }
	         }
	      } else if (this.scene == 20) {
	         if (this.sceneTicks == 0 && this.menuActive == 0) {
	            this.getImageSlot(6);
	            this.findSlot(3);
	            this.dialogTextId = 196608;
	            this.setLabels(this.getString(5), null);
	            this.dialogImage = null;
	            // dialogImage is dropped before the collection request, so its image can be
	            // reclaimed.
	            System.gc();
	         }
	
	         if (this.menuActive == 1) {
	            this.drawBackground();
	            this.setFont(this.graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	            this.setScreenParams(15, 0, 0, 0, screenWidth - 10, screenHeight - 15, this.dialogTextStart);
	            this.drawWrappedText(this.getString(196608), screenWidth >> 1, screenHeight - 15 >> 1, Graphics.HCENTER | Graphics.TOP, 6);
	         }
	
	         // getTextOffset's result becomes the next dialogTextStart. 0 ends the scene and frees slot 3.
	         if ((this.keyPressEdges & 16) != 0) {
	            this.dialogTextOffset = this.getTextOffset();
	            this.dialogTextStart = this.dialogTextOffset;
	            if (this.dialogTextStart == 0) {
	               this.unloadSlot(3);
	               this.nextScene = 0;
	            }
	         }
	      } else if (this.scene != 29 && this.scene != 30) {
	         if (this.scene != 16 && this.scene != 1) {
	            if (this.scene != 17 && this.scene != 2 && this.scene != 18) {
	               if (this.scene == 8) {
	                  if (this.dialogState == 1) {
	                     if (this.sceneTicks == 0) {
	                        this.musicTrack = -1;
	                     }
	
	                     if (this.sceneTicks == 1) {
	                        this.unloadImage(2);
	                     }
	
	                     if (this.sceneTicks == 2) {
	                        this.unloadTrack(false);
	                     }
	
	                     if (this.sceneTicks == 3) {
	                        this.findSlot(2);
	                     }
	
	                     if (this.sceneTicks == 4) {
	                        this.findSlot(4);
	                     }
	
	                     if (this.sceneTicks == 5) {
	                        this.findSlot(5);
	                     }
	
	                     if (this.sceneTicks == 6) {
	                        this.getImageSlot(4);
	                     }
	
	                     if (this.sceneTicks == 7) {
	                        this.loadTrack(0);
	                     }
	
	                     if (this.sceneTicks == 8) {
	                        this.musicTrack = 0;
	                     }
	
	                     if (this.sceneTicks == 9) {
	                        this.menuBackground = this.loadImage(0, 0, 8);
	                        this.bottomMargin = this.menuBackground.getHeight();
	                     }
	
	                     if (this.sceneTicks == 10) {
	                        for(int i = 0; i < 7; ++i) {
	                           this.glyphRows[i] = null;
	                           this.animations[i] = null;
	                        }
	                     }
	
	                     if (this.sceneTicks == 11) {
	                        this.dialogState = 0;
	                        this.cameraPos = 0;
	                        if (this.gameOver == 1) {
	                           if (this.playerScore > this.highScores[4]) {
	                              this.nextScene = 28;
	                           } else {
	                              this.nextScene = 13;
	                           }
	                        } else {
	                           this.nextScene = 9;
	                        }
	                     }
	                  }
	
	                  this.loadingScreen = 1;
	               } else if (this.scene == 9) {
	                  if (this.sceneTicks == 0 && this.menuActive == 0) {
	                     this.setLabels(this.getString(5), null);
	                     this.codeProgress = 0;
	                  }
	
	                  this.menuResult = this.handleMenuInput(this.graphics, this.getTable(0), 0, this.getTable(0).length);
	                  if (this.keyPressEdges != 0) {
	                     if (this.lastInput == this.codeSequence[this.codeProgress]) {
	                        ++this.codeProgress;
	                        if (this.codeProgress == 8) {
	                           this.allSkillsUnlocked = 1;
	                           this.codeProgress = 0;
	                        }
	                     } else {
	                        this.codeProgress = 0;
	                     }
	                  }
	
	                  if (this.menuResult == 0) {
	                     this.nextScene = 10;
	                  } else if (this.menuResult == 2) {
	                     this.nextScene = 11;
	                  } else if (this.menuResult == 1) {
	                     this.nextScene = 12;
	                  } else if (this.menuResult == 3) {
	                     if (this.gameCompleted == 0) {
	                        this.dialogTextId = 131089;
	                     } else {
	                        this.dialogTextId = 131090;
	                     }
	
	                     this.nextScene = 21;
	                  } else if (this.menuResult == 4) {
	                     this.textArgs[0] = (new StringBuffer()).append("Eragon");
	                     this.textArgs[1] = (new StringBuffer()).append("1.2.8");
	                     this.dialogTextId = 131086;
	                     this.nextScene = 21;
	                  } else if (this.menuResult == 5) {
	                     this.nextScene = 14;
	                     this.confirmTarget = -1;
	                     this.dialogTextId = 6;
	                  }
	               } else if (this.scene == 10) {
	                  // While gameCompleted is 1, dialog 131091 is shown in scene 21 first. Closing
	                  // it raises gameCompleted to 2 and saves, so this detour happens once.
	                  if (this.gameCompleted == 1) {
	                     this.dialogTextId = 131091;
	                     this.nextScene = 21;
	                  } else {
	                     if (this.sceneTicks == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), this.getString(3));
	                     }
	
	                     int i = 0;
	                     if (this.saveData[0] == -1) {
	                        ++i;
	                     }
	
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(1), i, this.getTable(1).length - i);
	                     if (this.menuResult == -1) {
	                        this.nextScene = 9;
	                     } else if (this.menuResult == 0) {
	                        this.continueSave = 1;
	                        this.nextScene = 26;
	                     } else if (this.menuResult == 1) {
	                        // With saveData[0] == -1 this goes straight to scene 26 as a new game.
	                        // Otherwise it goes through confirm scene 14, whose target 26 is held
	                        // in confirmTarget.
	                        if (this.saveData[0] == -1) {
	                           this.nextScene = 26;
	                           this.continueSave = 0;
	                        } else {
	                           this.dialogTextId = 9;
	                           this.nextScene = 14;
	                           this.confirmTarget = 26;
	                        }
	                     } else if (this.menuResult == 2) {
	                        this.nextScene = 13;
	                     }
	                  }
	               } else if (this.scene == 26) {
	                  this.musicTrack = -1;
	                  if (this.sceneTicks == 0) {
	                     this.setLabels(null, null);
	                     this.menuBackground = null;
	                  } else if (this.sceneTicks == 1) {
	                     this.unloadImage(4);
	                  } else if (this.sceneTicks == 2) {
	                     this.unloadTrack(false);
	                  } else if (this.sceneTicks == 3) {
	                     this.unloadSlot(2);
	                  } else if (this.sceneTicks == 4) {
	
	                     for(int i1 = 0; i1 < 7; ++i1) {
	                        InputStream stream = this.getResource((new StringBuffer()).append("D").append(72 + i1).toString());
	                        // glyphSetSizes holds 7 triples. Entries 3i and 3i+1 multiply to the
	                        // first block's length, and entry 3i+2 doubled is the second block's
	                        // length. Example: 10 and 12 read 120 bytes, and 6 reads 12. Both
	                        // blocks come from the same stream in this order.
	                        int glyphSize = this.glyphSetSizes[i1 * 3 + 1] * this.glyphSetSizes[i1 * 3 + 0];
	                        this.glyphRows[i1] = new byte[glyphSize];
	                        this.readBytes(stream, this.glyphRows[i1], 0, glyphSize);
	                        int animSize = this.glyphSetSizes[i1 * 3 + 2] << 1;
	                        this.animations[i1] = new byte[animSize];
	                        this.readBytes(stream, this.animations[i1], 0, animSize);
	                        this.closeStream(stream);
	                     }
	                  } else {
	                     // Leaving confirm scene 14 sets confirmTarget to 1, so continueSave becomes 1
	                     // - 1 = 0. That takes the resetGameData and saveGameData path below
	                     // instead of loading the save.
	                     if (this.previousScene == 14) {
	                        this.continueSave = 1 - this.confirmTarget;
	                     }
	
	                     this.allocateArrays();
	                     if (this.continueSave == 1) {
	                        this.loadSaveData();
	                        this.findCurrentStage();
	                        this.nextScene = 0;
	                     } else {
	                        this.resetGameData();
	                        this.saveGameData();
	                        this.nextScene = 0;
	                     }
	                  }
	
	                  this.loadingScreen = 1;
	               } else if (this.scene == 27) {
	                  this.loadingScreen = 1;
	                  if (this.sceneTicks == 0) {
	                     this.setLabels(null, null);
	                     this.setupStep = 0;
	                  }
	
	                  if (this.advanceTeardown() == 0) {
	                     this.freeArrays();
	                     this.nextScene = 8;
	                  }
	               } else if (this.scene != 14 && this.scene != 15) {
	                  if (this.scene == 11) {
	                     if (this.sceneTicks == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), this.getString(3));
	                     }
	
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(2), 0, this.getTable(2).length);
	                     if (this.menuResult == -1) {
	                        this.nextScene = 9;
	                     } else if (this.menuResult == 0) {
	                        this.nextScene = 16;
	                     } else if (this.menuResult == 1) {
	                        this.nextScene = 17;
	                     }
	                  } else if (this.scene == 13) {
	                     int i = -1;
	                     if (this.sceneTicks == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.dialogTextId = 19;
	                        this.dialogTextStart = 0;
	                        this.labelsPending = 1;
	                     }
	
	                     if (this.dialogState == 1) {
	                        this.dialogY = -3;
	                        this.renderDialog(this.dialogTextId, screenWidth - 4, screenHeight - 15 - 15);
	                     }
	
	                     if (this.menuActive == 1) {
	                        i = this.drawEntryList(this.dialogTextStart);
	                     }
	
	                     // i stays -1 unless the list was drawn this frame. A select with -1
	                     // leaves for scene 10; any other value becomes the next dialogTextStart.
	                     if ((this.keyPressEdges & 16) != 0) {
	                        if (i == -1) {
	                           this.nextScene = 10;
	                           this.dialogTextStart = 0;
	                        } else {
	                           this.dialogTextStart = i;
	                           this.labelsPending = 1;
	                        }
	                     }
	                  } else if (this.scene == 28) {
	                     if (this.sceneTicks == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.dialogTextStart = 0;
	                        this.dialogTextOffset = 0;
	                        this.textArgs[0] = (new StringBuffer()).append(this.playerScore);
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
	                           this.textArgs[1] = (new StringBuffer()).append(this.editText);
	                           this.dialogTextId = 131093;
	                           this.renderDialog(this.dialogTextId, screenWidth - 4, screenHeight - 15 - 15);
	                           this.dialogY = -3;
	                        }
	
	                        int textY = 44;
	                        this.setFont(this.graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	                        this.setScreenParams(15, 0, 0, 0, screenWidth, 0, 0);
	                        this.drawWrappedText(this.getString(131094), screenWidth >> 1, textY, Graphics.HCENTER | Graphics.BOTTOM, 0);
	                        textY += 22;
	                        this.drawWrappedText(this.getString(131095), screenWidth >> 1, textY, Graphics.HCENTER | Graphics.BOTTOM, 0);
	                        // Underline the character under the cursor on every other frame
	                        if ((this.sceneTicks & 2) == 2) {
	                           GameScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	                           this.graphics.setFont(font);
	                           int textWidth = font.stringWidth(this.textArgs[1].toString());
	                           int cursorX = font.stringWidth(this.textArgs[1].toString().substring(0, this.cursorIndex)) + ((screenWidth >> 1) - (textWidth >> 1));
	                           this.graphics.setColor(16711680);
	                           this.graphics.fillRect(cursorX - 1, textY, font.stringWidth(this.textArgs[1].toString().substring(this.cursorIndex, this.cursorIndex + 1)) + 2, 2);
	                        }
	
	                        textY += 22;
	                        this.drawWrappedText(this.getString(20), screenWidth >> 1, textY, Graphics.HCENTER | Graphics.BOTTOM, 0);
	                     }
	
	                     if (this.menuResult == 1) {
	                        byte b = 0;
	
	                        for(byte b1 = 0; b1 < 5; ++b1) {
	                           if (this.playerScore > this.highScores[b1]) {
	                              b = b1;
	                              break;
	                           }
	                        }
	
	                        for(int i = 4; i != b; --i) {
	                           for(int i1 = 0; i1 < 3; ++i1) {
	                              this.highScoreNames[i][i1] = this.highScoreNames[i - 1][i1];
	                           }
	
	                           this.highScores[i] = this.highScores[i - 1];
	                        }
	
	                        for(int i = 0; i < 3; ++i) {
	                           this.nameBuffer[i] = this.editText[i];
	                           this.highScoreNames[b][i] = this.nameBuffer[i];
	                        }
	
	                        this.highScores[b] = this.playerScore;
	                        this.saveSettings();
	                        this.nextScene = 13;
	                        this.unloadImage(6);
	                     }
	                  } else if (this.scene == 12) {
	                     if (this.sceneTicks == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), this.getString(3));
	                     }
	
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(4), 0, this.getTable(4).length);
	                     if (this.menuResult == -1) {
	                        this.nextScene = 9;
	                     } else if (this.menuResult == 1) {
	                        this.dialogTextId = 262144;
	                        this.nextScene = 21;
	                     } else if (this.menuResult == 2) {
	                        this.dialogTextId = 327680;
	                        this.nextScene = 21;
	                     } else if (this.menuResult == 0) {
	                        this.dialogTextId = 131083;
	                        this.nextScene = 21;
	                     }
	                  } else if (this.scene == 25) {
	                     if (this.sceneTicks == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.dialogTextStart = 0;
	                        this.dialogTextOffset = 0;
	                     }
	
	                     int i = 0;
	                     if (this.playMode == 3) {
	                        ++i;
	                     }
	
	                     // With playMode 3 the last entry of table 5 is not offered.
	                     this.menuResult = this.handleMenuInput(this.graphics, this.getTable(5), 0, this.getTable(5).length - i);
	                     // Results 1, 2 and 3 go through confirm scene 15. confirmTarget then holds
	                     // 27, -1 or -2 as the confirmed action.
	                     if (this.menuResult == 0) {
	                        this.nextScene = 0;
	                     } else if (this.menuResult == 3) {
	                        this.nextScene = 15;
	                        this.confirmTarget = -2;
	                        this.dialogTextId = 8;
	                     } else if (this.menuResult == 1) {
	                        this.nextScene = 15;
	                        this.confirmTarget = 27;
	                        this.dialogTextId = 7;
	                     } else if (this.menuResult == 2) {
	                        this.nextScene = 15;
	                        this.confirmTarget = -1;
	                        this.dialogTextId = 6;
	                     }
	                  } else if (this.scene != 21 && this.scene != 22) {
	                     if (this.scene == 23) {
	                        if (this.sceneTicks == 0 && this.menuActive == 0) {
	                           this.dialogY = -4;
	                           this.dialogTextStart = 0;
	                           this.dialogTextOffset = 0;
	                        }
	
	                        if (this.dialogState == 1) {
	                           this.renderDialog(this.dialogTextId, screenWidth - 2, screenHeight - 15 >> 2);
	                           // confirmFlag is set only when the setup frame's renderDialog
	                           // leaves dialogTextOffset nonzero. Any later redraw clears it, so
	                           // the bit-128 exit works only until then.
	                           if (this.sceneTicks == 0 && this.menuActive == 0 && this.dialogTextOffset != 0) {
	                              this.setLabels(this.getString(5), this.getString(4));
	                              this.confirmFlag = 1;
	                           } else {
	                              this.setLabels(this.getString(5), null);
	                              this.confirmFlag = 0;
	                           }
	                        }
	
	                        // dialogTextOffset from the last renderDialog is the next page. 0 means
	                        // no more pages, so the scene closes.
	                        if ((this.keyPressEdges & 16) != 0) {
	                           this.dialogTextStart = this.dialogTextOffset;
	                           if (this.dialogTextStart != 0) {
	                              this.dialogState = 1;
	                           } else {
	                              this.nextScene = 0;
	                           }
	                        }
	
	                        if (this.confirmFlag == 1 && (this.keyPressEdges & 128) != 0) {
	                           this.nextScene = 0;
	                        }
	                     } else if (this.scene == 24) {
	                        ++this.playerStats[6];
	                        if (this.sceneTicks == 0 && this.menuActive == 0) {
	                           this.dialogY = -2;
	                           this.setLabels(this.getString(5), null);
	                           this.dialogTextStart = 0;
	                           this.dialogTextOffset = 0;
	                        }
	
	                        if (this.dialogState == 1) {
	                           this.renderDialog(this.dialogTextId, screenWidth - 4, screenHeight - 15 - 15);
	                        }
	
	                        // Slot 17 keeps the duration at 0 and activeIcon at -1. The first
	                        // advance in slot 18 then lands on icon 0 at once.
	                        if (this.dialogTextId == 17) {
	                           this.playerStats[5] = 0;
	                           this.activeIcon = -1;
	                        }
	
	                        if (this.dialogTextId == 18) {
	                           int x = screenWidth >> 1;
	                           int y = (screenHeight - 15 >> 3) * 5;
	                           int count = 3;
	                           int entry = 0;
	
	                           // unlockedSkill must match the first byte of one of the five
	                           // 3-byte entries. skillCombos[entry * 3 + 1..2] is read below, and
	                           // skillCombos holds only 15 bytes.
	                           for(entry = 0; entry < 5; ++entry) {
	                              if (this.skillCombos[entry * 3 + 0] == this.unlockedSkill) {
	                                 if (this.skillCombos[entry * 3 + 2] == -1) {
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
	                           // moves on, cycling activeIcon through 0..3. Step 3, or any step
	                           // past count, leaves no icon active.
	                           if (this.playerStats[6] >= this.playerStats[5]) {
	                              ++this.activeIcon;
	                              if (this.activeIcon >= 4) {
	                                 this.activeIcon = 0;
	                              }
	
	                              if (this.activeIcon < count) {
	                                 if (this.activeIcon == 0) {
	                                    this.playerStats[9] = this.skillTable[0][0];
	                                 } else {
	                                    this.playerStats[9] = this.skillTable[this.skillCombos[entry * 3 + this.activeIcon]][0];
	                                 }
	                              } else {
	                                 this.playerStats[9] = 0;
	                              }
	
	                              byte b = this.animations[0][(this.playerStats[9] << 1) + 1];
	                              this.playerStats[5] = b << 1;
	                              this.playerStats[6] = 0;
	                           }
	
	                           for(int i4 = 0; i4 < count; ++i4) {
	                              byte cell;
	                              if (i4 == 0) {
	                                 cell = 0;
	                              } else {
	                                 cell = this.skillCombos[entry * 3 + i4];
	                              }
	
	                              byte icon = this.skillTable[cell][8];
	                              if (i4 == this.activeIcon) {
	                                 this.drawTile(x, y, 524293, this.graphics, this.backGraphics);
	                              } else {
	                                 this.drawTile(x, y, 524292, this.graphics, this.backGraphics);
	                              }
	
	                              this.drawTile(x, y, 720904 + icon, this.graphics, this.backGraphics);
	                              x += 28;
	                           }
	                        }

	                        if ((this.keyPressEdges & 16) != 0) {
	                           this.dialogTextStart = this.dialogTextOffset;
	                           if (this.dialogTextStart != 0) {
	                              this.dialogState = 1;
	                           } else {
	                              this.nextScene = 0;
	                           }
	                        }
	                     }
	                  } else {
	                     if (this.sceneTicks == 0 && this.menuActive == 0) {
	                        this.setLabels(this.getString(5), null);
	                        this.dialogTextStart = 0;
	                        this.dialogTextOffset = 0;
	                     }
	
	                     if (this.dialogState == 1) {
	                        this.renderDialog(this.dialogTextId, screenWidth - 4, screenHeight - 15 - 15);
	                     }
	
	                     if ((this.keyPressEdges & 16) != 0) {
	                        this.dialogTextStart = this.dialogTextOffset;
	                        if (this.dialogTextStart != 0) {
	                           this.dialogState = 1;
	                        } else if (this.scene == 22) {
	                           this.nextScene = 0;
	                        } else {
	                           // Closing scene 21 returns to the scene it came from. The
	                           // gameCompleted step pairs with the check in scene 10.
	                           this.nextScene = this.previousScene;
	                           if (this.gameCompleted == 1) {
	                              ++this.gameCompleted;
	                              this.saveSettings();
	                           }
	                        }
	                     }
	                  }
	               } else {
	                  if (this.sceneTicks == 0) {
	                     this.setLabels(this.getString(6), this.getString(7));
	                  }
	
	                  this.menuResult = this.handleMenuInput(this.graphics, this.getTable(this.dialogTextId), 0, 1);
	                  if (this.menuResult == -1) {
	                     this.nextScene = this.previousScene;
	                  } else if (this.menuResult == 0) {
	                     // confirmTarget carries the confirmed action. -1 enters exit scene 29, -2
	                     // enters scene 0 with finishFlag set, and any other value is the scene
	                     // number to enter.
	                     if (this.confirmTarget == -1) {
	                        this.nextScene = 29;
	                     } else if (this.confirmTarget == -2) {
	                        this.nextScene = 0;
	                        this.finishFlag = 1;
	                     } else {
	                        this.nextScene = this.confirmTarget;
	                     }
	
	                     this.confirmTarget = 1;
	                  }
	               }
	            } else {
	               if (this.sceneTicks == 0 && this.menuActive == 0) {
	                  this.setLabels(this.getString(6), this.getString(7));
	               }
	
	               this.menuResult = this.handleMenuInput(this.graphics, this.getTable(3), 0, this.getTable(3).length);
	               if ((this.keyPressEdges & 144) != 0) {
	                  if ((this.keyPressEdges & 128) != 0) {
	                     this.soundMode = 0;
	                  } else {
	                     this.soundMode = 1;
	                  }
	
	                  if (this.scene == 17) {
	                     this.nextScene = 11;
	                  } else if (this.scene == 2) {
	                     this.nextScene = 6;
	                  } else {
	                     this.nextScene = 25;
	                  }
	
	                  this.saveSettings();
	               }
	            }
	         } else {
	            if (this.menuActive == 0) {
	               this.menuSelection = this.language;
	               this.getImageSlot(3);
	               this.setLabels(this.getString(5), null);
	            }
	
	            if (this.sceneTicks == 0) {
	               this.drawFlag(this.menuSelection);
	               this.itemTotal = 5;
	               this.dialogImage = this.flagImage;
	               this.dialogHeight = 48;
	            }
	
	            if (this.menuActive == 1) {
	               if (this.keyPressEdges == 4) {
	                  --this.menuSelection;
	                  if (this.menuSelection < 0) {
	                     this.menuSelection = 4;
	                  }
	
	                  // -1 plus the end-of-frame increment gives sceneTicks 0 next frame, so
	                  // drawFlag runs again for the new index.
	                  this.sceneTicks = -1;
	               } else if (this.keyPressEdges == 8) {
	                  ++this.menuSelection;
	                  if (this.menuSelection == 5) {
	                     this.menuSelection = 0;
	                  }
	
	                  this.sceneTicks = -1;
	               } else if ((this.keyPressEdges & 16) != 0) {
	                  this.flagImage = null;
	                  this.language = (byte)this.menuSelection;
	                  this.setStage(this.language);
	                  this.saveSettings();
	                  if (this.scene == 16) {
	                     this.nextScene = 11;
	                  } else {
	                     this.nextScene = 2;
	                  }
	
	                  this.unloadImage(3);
	               }
	            }
	         }
	      } else {
	         if (this.sceneTicks == 0 && this.menuActive == 0) {
	            this.musicTrack = -1;
	            if (this.scene == 29) {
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
	            this.setFont(this.graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	            this.setScreenParams(15, 12105950, 3223920, 0, screenWidth - 10, screenHeight - 15, this.dialogTextStart);
	            int i = 131087;
	            if (this.scene == 30) {
	               i = 131088;
	            }
	
	            this.drawWrappedText(this.getString(i), screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP, 5);
	            if (System.currentTimeMillis() - this.frameStart > 2000L) {
	               if (this.scene == 29) {
	                  this.nextScene = 30;
	               } else {
	                  this.host.appState = 0;
	               }
	            }
	         }
	      }

	      this.drawDialogFrame();
	      // Switch to the next scene once the transition has been requested
	      if (this.menuActive == 2) {
	         // previousScene keeps the scene being left. The back result of scenes 14 and 15 and the
	         // close of scene 21 return to it, and scene 26 checks it to see that it came from
	         // confirm scene 14.
	         this.previousScene = this.scene;
	         this.scene = this.nextScene;
	         // -1 plus the increment below starts the new scene at sceneTicks 0 on its first
	         // frame.
	         this.sceneTicks = -1;
	         this.menuActive = 0;
	         this.itemTotal = 0;
	         this.dialogImage = null;
	         this.dialogY = -1;
	      }

	      this.sceneTicks++;
	      if (this.scene == 0) {
	         this.graphics.setClip(0, 0, screenWidth, screenHeight - 15);
	         this.setClip(0, 0, screenWidth, screenHeight - 15);
	         this.releaseDialogImage();
	         this.setLabels(null, null);
	         this.sceneTicks = 0;
	         this.labelsPending = 1;
	         this.resetInput();
	      } else if (this.nextScene != this.scene) {
	         this.sceneCursors[this.scene] = this.menuSelection;
	         // A scene change takes two frames. This frame marks the scene as leaving and sets
	         // sceneTicks to 0. The next frame runs the scene once more with keyPressEdges
	         // cleared, then switches above. Steps gated on sceneTicks == 0 alone run again on
	         // that leaving frame, so most setups also test menuActive == 0.
	         if (this.menuActive != 2) {
	            this.menuActive = 2;
	            this.sceneTicks = 0;
	         }
	      } else if (this.menuSelection != this.shownSelection) {
	         this.shownSelection = this.menuSelection;
	         this.dialogState = 1;
	      }

   }


    public void recalcStats() {
        // Maximum health grows by 45 per playerStats[24] step (1 gives 135), and current health
        // is refilled to it.
        this.playerStats[3] = 90 + (this.playerStats[24] * 45);
        this.playerStats[2] = this.playerStats[3];
        // At playerStats[26] = 0 the power is 8, so attackTargets deals each cell's base damage
        // unscaled.
        this.playerStats[15] = 8 + (3 * this.playerStats[26]);
        this.playerStats[16] = this.playerStats[25];
    }

    public void resetLevel() {
        this.tileImages = new Image[4];
        this.entities = new int[15][6];
        this.drawOrder = new int[15];
        for (int idx = 0; idx < 15; idx++) {
            this.drawOrder[idx] = idx;
        }
        this.labelsPending = 1;
        this.enemyCount = 0;
        // With the default height of 176, this is 80 + 40 = 120, three quarters of the area above
        // the bottom 15 rows. baseY below is 16 higher, at 104.
        this.floorY = ((screenHeight - 15) >> 1) + ((screenHeight - 15) >> 2);
        this.floorTop = this.floorY;
        this.cameraPos = 0;
        this.leftBound = 0;
        this.levelConfig = this.routeTable[this.currentLevel];
        this.levelIndex = this.levelConfig[0];
        this.roundIndex = 0;
        this.sectionState = 0;
        this.parallaxScale = 1 << (7 - this.stageInfo[(this.levelIndex * 4) + 1]);
        this.baseY = (((screenHeight - 15) >> 1) + ((screenHeight - 15) >> 2)) - 16;
        for (int idx = 0; idx < 15; idx++) {
            this.entities[idx][2] = 0;
        }
        this.setupStep = 0;
    }

    public int addEntity(int kind, int owner, int x, int y) {
        int slot;
        for (slot = 0; this.entities[slot][2] != 0; slot++) {
        }
        this.entities[slot][0] = x;
        this.entities[slot][1] = y;
        this.entities[slot][2] = kind;
        this.entities[slot][3] = owner;
        this.entities[slot][4] = this.roundIndex;
        this.entities[slot][5] = 0;
        if (kind == 2 || kind == 7) {
            this.entities[slot][5] = this.entities[slot][5] | 8;
        }
        if (kind == 2 || kind == 1 || kind == 10 || kind == 9) {
            this.entities[slot][5] = this.entities[slot][5] | 128;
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
            int[] crate = this.crates[idx];
            int ent = crate[3];
            if (crate[2] == 1) {
                crate[4] = crate[4] - 1;
                this.entities[ent][5] = this.entities[ent][5] | 16;
                if (crate[4] == 0) {
                    crate[2] = 2;
                    this.entities[ent][5] = this.entities[ent][5] & ~16;
                    if (crate[1] != 3) {
                        addEntity(4, crate[1], this.entities[ent][0], this.entities[ent][1]);
                    }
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
        return (slot / 3 * spacing) + (this.roundIndex * 160) + (spacing >> 1) + (slot % 3 * 5);
    }

    public int getLaneOffset(int lane) {
        return (lane % 3 * 10) + 5;
    }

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
        if (this.waveStep + 1 < 5) {
            this.waveStep++;
            byte kind = (byte) ((this.waveData[(this.waveId * 5) + this.waveStep] >> 4) & 15);
            int count = 0;
            int[] options = this.spawnOptions[kind];
            int pick = 0;
            byte arg = 3;
            if (kind != 0) {
                arg = (byte) (this.waveData[(this.waveId * 5) + this.waveStep] & 3);
                count = options.length;
                pick = this.random.nextInt() % count;
                if (pick < 0) {
                    pick = -pick;
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                if (slot < count) {
                    this.spawnQueue[slot][1] = 0;
                    this.spawnQueue[slot][0] = options[slot];
                    if (slot == pick) {
                        this.spawnQueue[slot][2] = arg;
                    } else {
                        this.spawnQueue[slot][2] = 3;
                    }
                } else {
                    this.spawnQueue[slot][1] = 2;
                }
            }
            return false;
        }
        return true;
    }

    public boolean attackTargets(int attacker, int cellBase, boolean testOnly) {
        int[] self = this.entities[attacker];
        int spriteKind = self[2] - 1;
        int facing = 1;
        int reach = this.hitBoxSizes[spriteKind][1] + 3;
        int kind = this.entities[attacker][2];
        int owner = self[3];
        boolean hit = false;
        int power = 8;
        int side = 1;
        if (kind == 1) {
            facing = this.playerStats[10];
            power = this.playerStats[15];
        } else if (kind == 2) {
            int[] enemy = this.enemies[owner];
            facing = enemy[10];
            int shape = enemy[15];
            power = this.unitTypes[shape][2];
            side = enemy[10];
            cellBase += 7;
        } else if (kind == 8) {
            cellBase += 9;
        } else if (kind == 5) {
            cellBase += 9;
            side = this.shots[owner][0];
        }
        byte[] cell = this.skillTable[cellBase];
        byte cellValue = cell[7];
        int dmg = (cell[1] * power) >> 3;
        this.centerX = self[0];
        this.centerY = self[1];
        this.extentX = cell[4];
        this.extentY = cell[5];
        if (facing == 1) {
            this.attackBox[0] = this.centerX - this.extentY;
            this.attackBox[2] = this.centerX - this.extentX;
        } else {
            this.attackBox[0] = this.centerX + this.extentX;
            this.attackBox[2] = this.centerX + this.extentY;
        }
        this.attackBox[1] = this.centerY - reach;
        this.attackBox[3] = this.centerY + reach;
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
                    // centerX, centerY, extentX and extentY are scratch fields. They are overwritten for
                    // each target, so the attacker's values above are gone after the first match.
                    this.centerX = target[0];
                    this.centerY = target[1];
                    this.extentX = this.hitBoxSizes[tSprite][0];
                    this.extentY = this.hitBoxSizes[tSprite][1];
                    this.targetBox[0] = this.centerX - this.extentX;
                    this.targetBox[1] = this.centerY - this.extentY;
                    this.targetBox[2] = this.centerX + this.extentX;
                    this.targetBox[3] = this.centerY + this.extentY;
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
                            if (hurtKind != 10 && hurtKind != 12) {
                                hurt[4] = dmg;
                                hurt[5] = cell[2];
                                hurt[17] = cellValue;
                                hit = true;
                            }
                        }
                        if (this.entities[other][2] == 3) {
                            this.crates[targetIdx][2] = 1;
                        }
                        if (this.entities[other][2] == 7) {
                            this.spawners[targetIdx][4] = dmg;
                            hit = true;
                        }
                        if (this.entities[other][2] == 1) {
                            // When testOnly is true, a hit on the player or boss is still reported but
                            // no damage or knockback is applied.
                            if (!testOnly) {
                                this.playerStats[4] = this.playerStats[4] + dmg;
                                if (side == 1) {
                                    this.playerStats[13] = 0;
                                } else {
                                    this.playerStats[13] = 1;
                                }
                                this.playerStats[14] = cellValue;
                            }
                            hit = true;
                        }
                        if (this.entities[other][2] == 9) {
                            if (!testOnly) {
                                this.playerStats[4] = this.playerStats[4] + dmg;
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
            if (this.eventTable[(k * 3) + 2] == this.roundIndex && this.eventTable[(k * 3) + 1] == this.currentLevel && this.eventReady == 1) {
                found = k;
                this.eventReady = 0;
                break;
            }
        }
        if (found != -1) {
            this.dialogTextId = this.eventTable[(found * 3) + 0];
            this.scene = 23;
            this.nextScene = 23;
        }
    }

    public void drawLevelBackground() {
        if (this.stageInfo[(this.levelIndex * 4) + 2] != 0) {
            if (this.hasOverlay == 1) {
                drawTiled(this.overlayImage, this.parallaxScale, this.baseY - this.buttonHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            int h = this.floorY - this.buttonHeight;
            int color = this.skyColors[this.stageInfo[(this.levelIndex * 4) + 3]];
            this.graphics.setColor(color);
            this.graphics.fillRect(0, 0, screenWidth, h);
        }
        for (int k = 0; k < this.layerCount; k++) {
            drawTiled(this.layerImages[k], this.parallaxScale >> ((this.layerCount - k) - 1), this.baseY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public void drawFooter() {
        drawTiled(this.tileImages[1], 128, this.baseY, Graphics.BOTTOM | Graphics.LEFT);
        drawTiled(this.backgroundImage, 128, this.baseY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTiled(Image image, int scale, int y, int anchor) {
        // scale is a parallax factor in 1/128 units of the scroll position
        int offset = (this.cameraPos * scale) >> 7;
        int width = image.getWidth();
        for (int tile = offset / width; (-offset) + (tile * width) < screenWidth; tile++) {
            this.graphics.drawImage(image, (-offset) + (tile * width), y, anchor);
        }
    }

    public void drawGlyph(int x, int y, int frame, int slot, int anim, int palette, int flip) {
        int col;
        byte code = this.spriteSets[slot];
        byte[] glyph = this.glyphRows[code];
        byte cols = this.animations[code][(anim << 1) + 1];
        if (flip == -1) {
            col = (cols - (frame % cols)) - 1;
        } else {
            col = frame % cols;
        }
        byte baseOff = this.animations[code][anim << 1];
        int stepA = this.glyphSetSizes[(code * 3) + 1];
        for (int row = 0; row < 8; row++) {
            if (this.unitImageRefs[(slot * 8) + row] != -1) {
                if (glyph[col] != -1) {
                    int pos = baseOff + (stepA * row) + (col * 3);
                    int dx = glyph[pos + 1] >> 1;
                    int dy = glyph[pos + 2] >> 1;
                    byte piece = glyph[pos];
                    if (piece != -1) {
                        int tile = this.unitImageRefs[(slot * 8) + row] + (piece << 1) + palette;
                        if (palette == 1) {
                            dx = -dx;
                        }
                        drawTile(x - dx, y - dy, tile, this.graphics, this.backGraphics);
                    }
                }
            }
        }
    }

    public void drawHealthBar(int value, int max, int x, int y, int offY) {
        this.graphics.setColor(0);
        this.graphics.drawRect((x - 5) - 1, (y - offY) - 1, 11, 2);
        int filled = (value * 10) / max;
        if (filled == 0 && value != 0) {
            filled = 1;
        }
        this.graphics.setColor(16711680);
        this.graphics.fillRect(x - 5, y - offY, filled, 1);
    }

    public void drawEntities(int pass) {
        int bobDir = 1;
        if ((this.frameClock & 1) == 0) {
            bobDir = -1;
        }
        for (int idx = 0; idx < 15; idx++) {
            int shift = 0;
            int[] ent = this.entities[this.drawOrder[idx]];
            int kind = ent[2];
            if (kind != 0) {
                int owner = ent[3];
                int sx = ent[0] - this.cameraPos;
                // Entity y is stored relative to baseY, and x is in world units, hence the
                // cameraPos subtraction.
                int sy = ent[1] + this.baseY;
                int bits = ent[5];
                // pass 0 draws entities without the top-layer flag, pass 1 only those with it
                if ((pass == 0 && (bits & 64) != 64) || (pass == 1 && (bits & 64) == 64)) {
                    int[] data = this.playerStats;
                    if (kind == 2) {
                        data = this.enemies[owner];
                    }
                    if (kind == 3) {
                        data = this.crates[owner];
                    }
                    if (kind == 5) {
                        data = this.shots[owner];
                    }
                    if (kind == 7) {
                        data = this.spawners[owner];
                    }
                    if (kind == 8) {
                        data = this.bombs[owner];
                    }
                    if (kind == 9) {
                        data = this.actorState;
                    }
                    if (kind == 10) {
                        data = this.introActors[owner];
                        shift = -5;
                    }
                    if ((bits & 4) == 4) {
                        sy += bobDir;
                    }
                    if (kind == 9 && this.helperMode == 1) {
                        int phase = (data[6] >> 1) % 14;
                        int count = (screenWidth / 15) + 1;
                        for (int n = 0; n < count; n++) {
                            drawTile(sx + 24 + (n * 15), sy - this.waveBob[phase], 4063248 + ((this.frameClock + n) % 3), this.graphics, this.backGraphics);
                        }
                    }
                    if ((bits & 16) != 16 || (this.frameClock & 1) != 0) {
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
                                int pickIdx = data[5] % this.shotAnims[seq + 2];
                                int frameNo = this.shotAnims[(seq + 3) + pickIdx];
                                tile = this.shotAnims[seq + 0] + (frameNo << 1);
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
                                if (data[0] != 1 || (this.frameClock & 1) != 0) {
                                    drawTile(sx, sy, 589827, this.graphics, this.backGraphics);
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
                            drawTile(sx, sy, tile, this.graphics, this.backGraphics);
                        }
                    }
                    if ((bits & 1) == 1) {
                        int tileAdd = data[2] % 3;
                        if (data[6] < 3) {
                            drawTile(sx, sy, 458752 + tileAdd, this.graphics, this.backGraphics);
                        } else {
                            bits &= -2;
                        }
                    }
                    if ((bits & 2) == 2) {
                        for (int step = 0; step < 6; step++) {
                            int pos = (10 - data[12]) - this.trailDelays[step];
                            byte spare = this.animations[6][step + 1];
                            if (pos > 0 && pos <= this.animations[6][(step << 1) + 1]) {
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
                ent[5] = bits;
            }
        }
    }

    public void drawHud() {
        int tiers;
        if (this.gameMode == 0) {
            tiers = this.playerStats[24];
        } else {
            tiers = 2;
        }
        int barW = ((tiers + 1) * 7) + 9;
        // playerStats[3] is at least 90 after recalcStats as long as playerStats[24] is not
        // negative, so this division is by a nonzero value.
        int fillW = (this.playerStats[2] * barW) / this.playerStats[3];
        int restW = (this.playerStats[23] * barW) / this.playerStats[3];
        int x = 26;
        this.graphics.setColor(16711680);
        this.graphics.fillRect(21, 7, fillW, 3);
        this.graphics.setColor(16763904);
        this.graphics.fillRect(21 + fillW, 7, restW, 3);
        drawTile(2, 2, 720896, this.graphics, this.backGraphics);
        if (this.gameMode == 1) {
            drawTile(2, 2, 720897, this.graphics, this.backGraphics);
        }
        for (int slot = 0; slot < tiers + 1; slot++) {
            drawTile(2 + x, 2, 720898, this.graphics, this.backGraphics);
            x += 7;
        }
        drawTile(2 + x, 2, 720899, this.graphics, this.backGraphics);
        if (this.gameMode == 0) {
            int px = 0;
            for (int life = 0; life < this.playerStats[25]; life++) {
                if (this.playerStats[16] > life) {
                    drawTile(2 + px, 2, 720901, this.graphics, this.backGraphics);
                }
                drawTile(2 + px, 2, 720900, this.graphics, this.backGraphics);
                px += 7;
            }
        }
        if (this.gameMode == 1) {
            int bx = 25;
            int by = 14;
            this.graphics.setColor(0);
            this.graphics.drawRect(bx - 1, by - 1, 31, 3);
            if (this.cooldown == 0) {
                // energy is a percentage mapped onto 30 pixels. For example, 50 gives 15.
                // When full, the bar blinks on even frames instead.
                int fill = (this.energy * 30) / 100;
                this.graphics.setColor(16763904);
                this.graphics.fillRect(bx, by, fill, 2);
            } else {
                if ((this.frameClock & 1) == 0) {
                    this.graphics.setColor(11141120);
                    this.graphics.fillRect(bx, by, 30, 2);
                }
            }
            drawTile(2, 2, 720902, this.graphics, this.backGraphics);
        }
        if (this.playMode != 5) {
            drawNumber(2, 8, this.playerStats[17]);
        }
    }

    public void drawFlash() {
        if (this.flashTimer > 0) {
            if (this.flashEffectId == 720903) {
                int off = (this.flashTimer % 10) - 5;
                if (off < 0) {
                    off = -off;
                }
                drawTile(screenWidth - (off << 1) - 14, (screenHeight - 15) >> 2, this.flashEffectId, this.graphics, this.backGraphics);
            }
            this.flashTimer--;
        }
    }

    public void drawEdgeShadow() {
        this.graphics.setColor(0);
        int rows = (screenHeight / 8) + 1;
        for (int row = 0; row <= rows; row++) {
            this.graphics.fillTriangle(this.countdown, row * 8, this.countdown, (row + 1) * 8, this.countdown - 8, (row * 8) + 4);
        }
        this.graphics.fillRect(this.countdown, 0, screenWidth - this.countdown, screenHeight - 15);
    }

    public void initLevel() {
        resetLevel();
        this.playerBox = new int[4];
        this.enemies = new int[3][23];
        this.crates = new int[4][5];
        this.shots = new int[3][6];
        this.squadUnits = new int[3][4];
        this.spawnQueue = new int[5][3];
        this.actorState = new int[12];
        for (int idx = 0; idx < 4; idx++) {
            this.crates[idx][2] = 2;
        }
        for (int idx = 0; idx < 3; idx++) {
            this.enemies[idx][0] = 14;
        }
        for (int idx = 0; idx < 3; idx++) {
            this.shots[idx][2] = 1;
        }
        for (int idx = 0; idx < 3; idx++) {
            // spawners and bombs are not allocated here and must already exist. Only their state
            // fields are reset.
            this.spawners[idx][7] = -3;
        }
        for (int idx = 0; idx < 2; idx++) {
            this.bombs[idx][0] = 4;
        }
        for (int idx = 0; idx < 3; idx++) {
            this.resultValues[idx] = 0;
        }
        addEntity(1, 0, 15, 16);
        if (this.currentLevel == 1) {
            // The extra life is added before recalcStats so that playerStats[16] picks it up.
            this.playerStats[25] = this.playerStats[25] + 1;
        }
        recalcStats();
        this.playerStats[0] = 0;
        this.playerStats[9] = 0;
        this.playerStats[10] = 0;
        this.playerStats[18] = -1;
        this.playerStats[19] = -1;
        this.playerStats[21] = 0;
        this.playerStats[22] = 30 + (this.playerStats[27] * 10);
        setGameMode(0);
        this.damageDealt = 0;
        this.levelFrames = 0;
        this.assetLoadStep = 0;
        this.setupStep = 0;
        this.gameMode = 0;
        this.stageCleared = 0;
    }

    public int finishBattle() {
        if (this.teardownStep == 5 && this.pendingSlot != -1) {
            unloadSlot(this.pendingSlot);
            this.pendingSlot = -1;
        }
        if (this.teardownStep != 6) {
            return -1;
        }
        this.entities = null;
        this.enemies = null;
        this.crates = null;
        this.shots = null;
        this.squadUnits = null;
        this.spawnQueue = null;
        this.actorState = null;
        this.playerBox = null;
        this.drawOrder = null;
        this.tileImages = null;
        this.layerImages = null;
        this.backgroundImage = null;
        this.overlayImage = null;
        this.eventImages = null;
        return 0;
    }


  // Battle levels: per-frame update, rendering and step-wise asset loading.

    public void renderBattle() {
        if (loadingScreen == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 15);
            setClip(0, 0, screenWidth, screenHeight - 15);

            drawLevelBackground();
            drawFooter();
            drawSpawners(0);

            if (sectionState != 4 || stageEndPhase == 0) {
                drawEntities(0);
            }
            drawSpawners(1);
            drawHud();
            drawFlash();

            if (sectionState == 4) {
                drawEdgeShadow();
            }

            drawEntities(1);
        }
    }

    public int updateBattle() {
        // main per-frame driver: player state, collision checks, enemy spawning
        frameTime = 83L;
        keyMap = levelKeyMap;

        // Until assetLoadStep reaches 100, each frame runs one loading step instead of the game.
        if (assetLoadStep != 100) {
            loadAssetStep();
        } else {
            if (gameOver == 1)
                return 1;
            else if (sectionState == 0) {

                if (setupStep != 100)
                    advanceStep();
                else {
                    labelsPending = 1;
                    sectionState = 1;
                    if (roundIndex == behaviorData[currentLevel].length)
                        findPendingEvent();
                }
            } else if (sectionState == 3) {
                roundIndex++;
                flashEffectId = 0xB0007;
                flashTimer = 20;
                sectionState = 0;
                setupStep = 0;

            } else if (sectionState == 1 || sectionState == 2) {
                if (labelsPending == 1) {
                    setLabels(getString(0), null);
                    labelsPending = 0;
                }

                int stateChanged = 0;
                int moveX = 0;
                int moveY = 0;
                int[] player = entities[0];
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
                int px = player[0];
                int py = player[1];
                int playerFlags = player[5];

                if (state != 3)
                    animTime++;
                levelFrames++;
                playerStats[4] = 0;
                int vulnerable = 1;
                extentX = hitBoxSizes[0][0];
                extentY = hitBoxSizes[0][1];
                playerBox[0] = px - extentX;
                playerBox[1] = py - extentY;
                playerBox[2] = px + extentX;
                playerBox[3] = py + extentY;
                if (playerStats[12] != -1) {
                    playerStats[12]--;
                } else {
                    playerFlags &= ~2;
                }

                // combo handling: pick the follow-up skill for the pressed key
                if (state != 0 && state != 2) {
                    comboTimer = 0;
                    skill = -1;
                } else {
                    if (state == 0) {
                        if (comboTimer > 0) {
                            comboTimer--;
                        } else {
                            skill = -1;
                        }
                    }
                    if (skill != -1) {
                        int nextSkill = -1;
                        if (queuedSkill == -1) {
                            if (keyPressEdges == 16) {
                                if (skill == 0) {
                                    nextSkill = 1;
                                } else if (skill == 1) {
                                    nextSkill = 2;
                                }
                            } else if (keyPressEdges != 10 && keyPressEdges != 9) {
                                if (keyPressEdges == 6 || keyPressEdges == 5) {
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
                        if (nextSkill != -1 && (skillTable[nextSkill][9] <= playerStats[28] || allSkillsUnlocked == 1)) {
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

                if (stateChanged == 0) {
                    if (state != 0 && state != 1) {
                        if (state == 2) {
                            byte[] skillData = skillTable[skill];
                            if (animTime + 1 == skillData[6] << 1 || skillData[6] == -1) {
                                if (skill == 2) {
                                    holdTimer = 3;
                                }
                                if (skill == 3) {
                                    holdTimer = 2;
                                }
                                if (skill == 4) {
                                    holdTimer = 6;
                                }
                                if (skill == 6) {
                                    holdTimer = 4;
                                }
                                if (skill == 5) {
                                    holdTimer = 1;
                                }
                                if (!attackTargets(0, skill, false)) {
                                    comboTimer = -2;
                                }
                            }
                            if (animTime + 1 >> 1 == skillData[6]) {
                                moveX += directionOf(playerStats[10]) * skillData[3];
                            }
                            if (animTime >= animLength) {
                                if (comboTimer == -2) {
                                    queuedSkill = -1;
                                    comboTimer = 0;
                                } else {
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
                            // vulnerable = 0 makes the player ignore damage for the whole of state 5
                            // (see the damage check below).
                            vulnerable = 0;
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
                                playerFlags &= ~0x10;
                                playerStats[17]--;
                                if (playerStats[17] < 0) {
                                    dialogTextId = 14;
                                    nextScene = 22;
                                    scene = 22;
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
                        if (keyPressEdges == 16) {
                            state = 2;
                            stateChanged = 1;
                            skill = 0;
                        }
                        if (keyPressEdges == 32 && playerStats[16] > 0) {
                            playerStats[16]--;
                            actorState[0] = 1;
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
                            if (slot != 0 && entities[slot][2] != 0) {
                                int[] other = entities[slot];
                                int size = other[2] - 1;
                                targetBox[0] = other[0] - hitBoxSizes[size][0];
                                targetBox[1] = other[1] - hitBoxSizes[size][1];
                                targetBox[2] = other[0] + hitBoxSizes[size][0];
                                targetBox[3] = other[1] + hitBoxSizes[size][1];
                                // playerBox is the position before this frame's move; rectsOverlap is
                                // given the move separately.
                                if (rectsOverlap(playerBox, targetBox, moveX, moveY) == 1) {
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
                                        // With pathType 3 the stage ends once this reaches 2.
                                        pickupCount++;
                                    }
                                    // solid obstacles block movement per axis
                                    if (type == 3 || type == 7) {
                                        if (moveX != 0 && rectsOverlap(playerBox, targetBox, moveX, 0) == 1) {
                                            moveX = 0;
                                        }
                                        if (moveY != 0 && rectsOverlap(playerBox, targetBox, 0, moveY) == 1) {
                                            moveY = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    px += moveX;
                    py += moveY;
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
                // State 3 lasts until actorState[0] drops back to 0. While it is non-zero,
                // timers, entities, shots, spawners and enemies are not updated.
                if (actorState[0] == 0 && state == 3) {
                    state = 0;
                    stateChanged = 1;
                }
                if (actorState[0] == 0) {
                    updateTimers();
                    updateUnits();
                    updateShots();
                    updateSpawners();
                    updateBombs();
                }
                if ((tickCount & 1) == 0) {
                    stagger--;
                }
                if (stagger < 0) {
                    stagger = 0;
                }
                // damage received this frame
                if (vulnerable != 0 && playerStats[4] != 0 && state != 7 && state != 8) {
                    if (state != 0 && state != 6 || playerStats[10] != playerStats[13] || playerStats[14] == 1 || playerStats[14] == 2) {
                        if (playerStats[14] == 2) {
                            playerFlags |= 2;
                            playerStats[12] = 10;
                        } else {
                            playerFlags |= 1;
                        }
                        playerStats[10] = playerStats[13];
                        int damage = playerStats[4] * (256 - 16 * playerStats[27]) >> 8;
                        damageTaken += damage;
                        playerStats[2] -= damage;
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
                        anim = skillTable[skill][0];
                        int cost = 0;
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
                        playerFlags &= ~1;
                    }
                    if (state == 4) {
                        fixedLength = 4;
                    }
                    if (state == 6) {
                        fixedLength = 4;
                    }
                    if (state == 7) {
                        fixedLength = 5;
                        playerFlags |= 0x10;
                    }
                    if (state == 9) {
                        playerStats[2] = 0;
                    }
                    if (state == 8) {
                        damageTaken = 0;
                        playerStats[2] = maxhp;
                        playerStats[16] = playerStats[25];
                        playerStats[10] = 0;
                        px = cameraPos + 15;
                        py = 16;
                    }
                    if (state != 2) {
                        anim = playerStateAnims[state];
                    }
                    // fixedLength is always -1 or a tick count here, so the clock always restarts.
                    // animations lengths are frame counts doubled to ticks: anim 3 uses
                    // animations[0][7] << 1. Fixed lengths are already in ticks.
                    if (fixedLength != 0) {
                        animTime = 0;
                        if (fixedLength == -1) {
                            animLength = animations[0][(anim << 1) + 1] << 1;
                        } else {
                            animLength = fixedLength;
                        }
                    }
                }
                updateCamera();
                if (pathType == 0) {
                    if (sectionState == 1 && cameraPos >= roundIndex * 160) {
                        leftBound = roundIndex * 160;
                        sectionState = 2;
                        if (waveId != 19 && waveId != 13) {
                            findPendingEvent();
                        }
                    }
                    if (sectionState == 2) {
                        if (enemyCount == 0) {
                            int done = 0;
                            if (clearMode == 2) {
                                done = 1;
                            } else if (advanceAction() && clearMode == 0) {
                                done = 1;
                            }
                            if (done != 0) {
                                // Wave 19 ends the stage directly instead of moving to the next
                                // section.
                                if (waveId == 19) {
                                    stageCleared = 1;
                                } else {
                                    sectionState = 3;
                                }
                            }
                        }
                        // move the next queued enemy into a free slot
                        if (enemyCount < 3) {
                            int queued;
                            for (queued = 0; queued < 5 && spawnQueue[queued][1] != 0; queued++) {}
                            if (queued != 5) {
                                int freeSlot;
                                for (freeSlot = 0; enemies[freeSlot][0] != 14; freeSlot++) {}
                                int enemyType = squadUnits[spawnQueue[queued][0]][0];
                                byte side = (byte) (waveData[waveId * 5 + waveStep] >> 2 & 3);
                                enemies[freeSlot][0] = 0;
                                enemies[freeSlot][15] = enemyType;
                                enemies[freeSlot][20] = spawnQueue[queued][2];
                                enemies[freeSlot][21] = -(side + 1);
                                spawnQueue[queued][1] = 1;
                            }
                        }
                    }
                } else if (pathType == 3 && pickupCount == 2) {
                    stageCleared = 1;
                }
                if (stageCleared == 1) {
                    sectionState = 4;
                    playerFlags |= 0x40;
                    stageEndPhase = 0;
                    countdown = screenWidth + 8;
                    anim = 0;
                    state = 0;
                    animLength = animations[0][(anim << 1) + 1] << 1;
                }
                // The player's values were copied into locals at the top of this branch and are
                // written back here. Any change the update calls above make to these same
                // playerStats or player slots is overwritten.
                playerStats[0] = state;
                playerStats[6] = animTime;
                playerStats[5] = animLength;
                playerStats[20] = comboTimer;
                playerStats[9] = anim;
                playerStats[18] = skill;
                playerStats[19] = queuedSkill;
                playerStats[21] = stagger;
                playerStats[23] = damageTaken;
                player[0] = px;
                player[1] = py;
                player[5] = playerFlags;
                if ((keyState & 0x2000) != 0) {
                    scene = 25;
                    nextScene = 25;
                }

            } else if (sectionState == 4) {
                // stage end: scroll the player to the screen centre, then show unlocks
                int playerX, playerY;
                playerX = entities[0][0] - cameraPos;
                playerY = entities[0][1] + baseY;

                playerStats[6]++;
                if (stageEndPhase == 0) {
                    countdown -= 8;
                    if (countdown <= 0)
                        stageEndPhase = 1;
                } else if (stageEndPhase == 1) {

                    int distX, distY, dx, dy, stepX, stepY;
                    dx = 1;
                    dy = 1;
                    distX = playerX - (screenWidth >> 1);
                    distY = playerY - (screenHeight - 15 >> 1);

                    if (distX > 0)
                        dx = -1;
                    if (distY > 0)
                        dy = -1;

                    stepX = playerX + dx * 3;
                    stepY = playerY + dy * 3;

                    if (distX < 0) {
                        distX = -distX;
                    }
                    if (distX < 3) {
                        stepX = screenWidth >> 1;
                    }

                    if (distY < 0) {
                        distY = -distY;
                    }
                    if (distY < 3) {
                        stepY = screenHeight - 15 >> 1;
                    }

                    if (stepX == screenWidth >> 1 && stepY == screenHeight - 15 >> 1) {
                        stageEndPhase = 2;
                    } else {
                        if (stepX != screenWidth >> 1)
                            entities[0][0] = stepX + cameraPos;
                        if (stepY != screenHeight - 15 >> 1)
                            entities[0][1] = stepY - baseY;
                    }
                } else if (stageEndPhase == 2) {
                    dialogTextId = 0x0011;
                    scene = 24;
                    nextScene = 24;
                    stageEndPhase = 3;
                } else if (stageEndPhase == 3) {
                    unlockedSkill = -1;
                    playerStats[28]++;
                    for (int i = 0; i < 7; i++) {
                        if (skillTable[i][9] == playerStats[28])
                            unlockedSkill = i;
                    }

                    if (unlockedSkill == -1)
                        stageEndPhase = 4;
                    else {
                        dialogTextId = 0x0012;
                        scene = 24;
                        nextScene = 24;
                        stageEndPhase = 4;
                    }

                } else if (stageEndPhase == 4) {
                    // loadingScreen 1 stops renderBattle() drawing the game field; returning 1 ends play.
                    loadingScreen = 1;
                    return 1;
                }
            }
        }
        sortDrawOrder();
        return 0;
    }

    /**
     * Runs one loading step per call and then advances assetLoadStep; 100 means loading is done. Steps
     * with no branch (5, 12, and 10 unless playMode is 2) only advance.
     */
    public void loadAssetStep() {
        int dataID = 0, left = 0, px = 0, scrollX = 0;
        loadingScreen = 3;
        boolean redraw = true;
        if (this.assetLoadStep < 4) {
            int step = this.assetLoadStep;
            int frameNo = 0;
            scrollX = 0;
            dataID = 0;
            left = this.levelConfig[step];
            if (step == 1 || step == 2 || step == 3) {
                extentX = (left << 1) + this.offsets[step - 1];
                scrollX = this.frameData[extentX];
                dataID = this.frameData[extentX + 1];
            }

            if (step == 0) {
                // stageInfo byte 0 is the data id, byte 2 says whether frame 0 and the overlay are
                // used, and byte 3 is the frame number minus one.
                frameNo = this.stageInfo[levelIndex * 4 + 3] + 1;
                dataID = this.stageInfo[levelIndex * 4 + 0];
                // tileImages[0] stays unloaded when byte 2 is 0; step 6 reads it only when byte 2 is
                // 1.
                if (this.stageInfo[levelIndex * 4 + 2] == 0) {
                    redraw = false;
                }
            }

            if (redraw) {
                tileImages[step] = loadImage(scrollX, dataID, frameNo);
            }
        } else if (this.assetLoadStep == 4) {
            // One image per entry of layerFrames for this level. Step 6 reads layerImages[0], so
            // no row may be empty.
            this.layerCount = layerFrames[this.levelIndex].length;
            this.layerImages = new Image[this.layerCount];

            px = levelIndex * 4 + 2;
            px = this.stageInfo[px] == 1 ? 1 : 0;

            for (left = 0; left < layerCount; ++left) {
                scrollX = layerFrames[this.levelIndex][left] + 1;
                layerImages[left] = loadImage(0, stageInfo[levelIndex * 4 + 0], scrollX);
            }
        } else if (this.assetLoadStep == 6) {
            hasOverlay = 0;
            buttonHeight = layerImages[0].getHeight();
            if (stageInfo[levelIndex * 4 + 2] == 1) {

                int stripWidth = tileImages[0].getWidth();
                left = 0;
                int tileCount = 0;

                while (left < floorY - buttonHeight) {
                    left += tileImages[0].getHeight();
                    ++tileCount;
                    hasOverlay = 1;
                }

                // tile frame 0 upwards from the bottom of the strip
                if (hasOverlay == 1) {
                    overlayImage = Image.createImage(stripWidth, left);
                    int drawY = left;
                    Graphics canvas = overlayImage.getGraphics();
                    for (left = 0; left < tileCount; ++left) {
                        canvas.drawImage(tileImages[0], 0, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        drawY -= tileImages[0].getHeight();
                    }
                }
            }
        } else if (this.assetLoadStep == 7) {
            px = 0;
            // tileImages[2] sits above tileImages[3], and bottomMargin records their combined height.
            // Steps 2 and 3 always load both.
            backgroundImage = Image.createImage(tileImages[2].getWidth(), tileImages[2].getHeight() + tileImages[3].getHeight());
            Graphics canvas = backgroundImage.getGraphics();
            canvas.drawImage(tileImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
            px += tileImages[2].getHeight();
            canvas.drawImage(tileImages[3], 0, px, Graphics.TOP | Graphics.LEFT);
            px += tileImages[3].getHeight();
            bottomMargin = px;
        } else if (this.assetLoadStep == 8) {
            getImageSlot(5);
        } else if (this.assetLoadStep == 9) {
            dataID = levelSequence[currentLevel];
            if (dataID != -1)
                findSlot(dataID);
            if (dataID == 6)
                findSlot(4);

        } else if (this.assetLoadStep == 10 && playMode == 2) {
            // playMode 2 (the cut-scene) stops loading here and skips steps 11-16.
            this.assetLoadStep = 100;
            return;
        } else if (this.assetLoadStep == 11) {
            getImageSlot(11);
        } else if (this.assetLoadStep == 13) {
            getImageSlot(7);
        } else if (this.assetLoadStep == 14) {
            getImageSlot(64);
        } else if (this.assetLoadStep == 15) {
            loadUnitImages(12);
        } else if (this.assetLoadStep == 16) {
            if (playMode == 0)
                loadUnitImages(0);
            // Returning before the increment keeps assetLoadStep at exactly 100, which updateBattle
            // tests for.
            this.assetLoadStep = 100;
            return;
        }

        ++this.assetLoadStep;
    }


    public void advanceStep() {
        int slot = 0;
        // Each call runs a single step. Steps 1 to 10 spread image unloading and loading over
        // successive calls. Setting setupStep to 100 ends the sequence, because no branch matches
        // 100.
        this.setupStep++;
        if (this.roundIndex == 0) {
            this.loadingScreen = 3;
        } else {
            this.loadingScreen = 2;
        }
        if (this.setupStep == 1) {
            for (int row = 0; row < 15; row++) {
                // Clears entities rows tagged with the wave two rounds back. A row in state 3
                // first returns its crates entry by setting it to state 2, which is the free
                // marker step 9 searches for.
                if (this.entities[row][4] == this.roundIndex - 2 && this.entities[row][2] != 1) {
                    if (this.entities[row][2] == 3) {
                        this.crates[this.entities[row][3]][2] = 2;
                    }
                    this.entities[row][2] = 0;
                }
            }
            // Once every wave of the level has been used, pathType 3 selects the final path at
            // step 6. Otherwise the wave starts at (roundIndex + 1) * 160, e.g. 480 for
            // round 2.
            if (this.behaviorData[this.currentLevel].length == this.roundIndex) {
                this.pathType = 3;
            } else {
                this.pathType = 0;
                this.rightBound = (this.roundIndex + 1) * 160;
                this.waveId = this.behaviorData[this.currentLevel][this.roundIndex];
            }
            if (this.roundIndex != 0) {
                // Unit types of the coming wave
                int[] nextTypes = new int[3];
                for (int k = 0; k < 3; k++) {
                    byte unit = this.unitCode[this.waveId * 3 + k];
                    nextTypes[k] = this.unitTypes[unit][6];
                }
                // Release images of current units that the coming wave does not share
                for (int k = 0; k < 3; k++) {
                    int unit = this.squadUnits[k][0];
                    byte type = this.unitTypes[unit][6];
                    for (int part = 0; part < 8; part++) {
                        int unused = 1;
                        if (this.pathType != 3) {
                            for (int n = 0; n < 3; n++) {
                                int nextType = nextTypes[n];
                                // A part is kept if any unit type of the coming wave uses the same
                                // image ref. With pathType 3 there is no coming wave, so every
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
            this.eventReady = 1;
        } else if (this.setupStep == 2) {
            this.unloadImage(9);
        } else if (this.setupStep == 3) {
            this.unloadImage(10);
        } else if (this.setupStep == 4) {
            int inUse = 0;
            for (int k = 0; k < 3; k++) {
                int type = this.spawners[k][6];
                if (type == 2 || type == 1) {
                    inUse = 1;
                }
            }
            if (inUse == 0) {
                this.eventImages = null;
            }
        } else if (this.setupStep == 5) {
            System.gc();
        }
        // Steps 6, 7 and 8 each set up squad member k = setupStep - 6. For example, waveId 4 at
        // step 7 reads unitCode[13].
        if (this.setupStep >= 6 && this.setupStep <= 8) {
            if (this.pathType == 0) {
                int k = this.setupStep - 6;
                byte unit = this.unitCode[this.waveId * 3 + k];
                this.squadUnits[k][0] = unit;
                byte type = this.unitTypes[unit][6];
                this.loadUnitImages(type);
                if (type == 11) {
                    this.getImageSlot(61);
                }
            } else if (this.pathType == 3) {
                this.rightBound = (this.roundIndex + 1) * 160 - 80;
                for (int k = 0; k < 4; k++) {
                    // Only playerStats entries 24 to 27 below 5 get an entity. Indices k 0 to 3
                    // map to slots 0, 2, 3 and 5.
                    if (this.playerStats[24 + k] < 5) {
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
                    this.pickupCount = 0;
                }
                this.getImageSlot(8);
                this.setupStep = 100;
                return;
            }
        } else if (this.setupStep == 9) {
            if (this.pathType == 0) {
                for (int k = 0; k < 5; k++) {
                    int index = this.waveId * 5 + k;
                    byte position = (byte) (this.wavePlacements[index] >> 3 & 0xf);
                    if (position != 15) {
                        byte kind = (byte) (this.wavePlacements[index] >> 7 & 1);
                        byte member = (byte) (this.wavePlacements[index] & 7);
                        int slotX = this.getSlotX(position);
                        int laneOffset = this.getLaneOffset(position);
                        if (kind == 0) {
                            int unit = this.squadUnits[member][0];
                            int free;
                            for (free = 0; this.enemies[free][0] != 14; free++) {
                            }
                            this.enemies[free][0] = 0;
                            this.enemies[free][15] = unit;
                            this.enemies[free][20] = 3;
                            this.enemies[free][21] = position;
                        }
                        if (kind == 1) {
                            int free;
                            for (free = 0; this.crates[free][2] != 2; free++) {
                            }
                            this.crates[free][0] = 1;
                            this.crates[free][1] = member;
                            this.crates[free][2] = 0;
                            this.crates[free][4] = 6;
                            this.crates[free][3] = this.addEntity(3, free, slotX, laneOffset);
                        }
                    }
                }
                this.updateUnits();
                this.waveStep = -1;
                this.advanceAction();
                return;
            }
        } else if (this.setupStep == 10) {
            this.clearMode = 0;
            for (int k = 0; k < 2; k++) {
                if (this.roundIndex + k < this.behaviorData[this.currentLevel].length) {
                    byte wave = this.behaviorData[this.currentLevel][this.roundIndex + k];
                    byte eventType = this.waveEventTypes[wave];
                    if (eventType != 0) {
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
                                // roundIndex - 1. For example, at round 5 rows holding
                                // wave 3 or lower qualify. If no row qualifies, the event is not
                                // queued.
                                if (this.spawners[n][7] < this.roundIndex - 1) {
                                    this.spawners[n][6] = eventType;
                                    this.spawners[n][7] = this.roundIndex + k;
                                    this.spawners[n][0] = 0;
                                    break;
                                }
                            }
                            if (eventType == 1 || eventType == 2) {
                                int imageShift = 0;
                                int stageType = this.levelConfig[3];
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
            this.loadingScreen = 0;
            this.setupStep = 100;
            return;
        }
    }

    /** Loads the image slots used by the given unit type.
     *
     * @param unitType unit type.
     */
    public void loadUnitImages(int unitType) {
        for (int i = 0; i < 8; i++) {
            int key = this.unitImageRefs[unitType * 8 + i];
            if (key != -1) {
                this.getImageSlot(key >> 16);
            }
        }
    }


  // Enemy units: their moves, their shots, and the spawners that are drawn and updated.
	
	// Runs the state machine of every enemy unit for one frame.
	public void updateUnits() {
		int playerX = this.entities[0][0];
		int playerY = this.entities[0][1];
		int playerFacing = this.playerStats[10];
		int unitHalfWidth = this.hitBoxSizes[1][0];
		int unitHalfHeight = this.hitBoxSizes[1][1];
		for (int slot = 0; slot < 3; slot++) {
			if (this.enemies[slot][0] != 14) {
				int[] unit = this.enemies[slot];
				byte[] def = this.unitTypes[unit[15]];
				int state = unit[0];
				int facing = unit[10];
				int type = unit[14];
				int hp = unit[2];
				int speed = unit[13];
				int cooldown = unit[16];
				int guard = unit[17];
				int animTick = unit[6];
				int animLength = unit[5];
				int targetX = unit[18];
				int targetY = unit[19];
				int damage = unit[4];
				int spriteSet = unit[7];
				int stateChanged = 0;
				// state 0: the unit is spawned now
				if (state == 0) {
					this.enemyCount++;
					hp = def[0] * 10;
					unit[3] = def[0] * 10;
					speed = def[8];
					type = def[1];
					spriteSet = def[5];
					damage = 0;
					int spawnX = 0;
					stateChanged = 1;
					if (type == 7 || type == 8) {
						this.charge = 0;
					}
					int spawnY;
					if (unit[21] >= 0) {
						int spawnSlot = unit[21];
						if (this.gameMode == 0) {
							spawnX = this.getSlotX(spawnSlot);
							spawnY = this.getLaneOffset(spawnSlot);
							state = 11;
						} else {
							spawnX = spawnSlot / 3 * 32 + spawnSlot % 3 * 5 + this.cameraPos + 160;
							spawnY = spawnSlot % 3 * 18 + 9 - 7;
							state = 2;
							cooldown = 1;
						}
					} else {
						// negative values pick the side of the screen the unit walks in from
						int sideCode = -unit[21] - 1;
						int side = 0;
						if (sideCode == 0) {
							side = 1;
						} else if (sideCode == 2) {
							side = this.random.nextInt() % 2;
							if (side < 0) {
								side = -side;
							}
						}
						int offset = this.random.nextInt() % 32;
						if (offset < 0) {
							offset = -offset;
						}
						if (side == 0) {
							spawnX = this.rightBound + 15 + offset;
						} else if (side == 1) {
							spawnX = this.cameraPos - 15 - offset;
						}
						spawnY = this.getLaneOffset(slot);
						state = 2;
					}
					unit[1] = this.addEntity(2, slot, spawnX, spawnY);
					unit[8] = def[6];
					facing = 1;
				}
				int entityIdx = unit[1];
				int entityFlags = this.entities[entityIdx][5];
				int x = this.entities[entityIdx][0];
				int y = this.entities[entityIdx][1];
				int faceTarget = 1;
				int canAttack = 0;
				int checkRange = 0;
				if (this.gameMode == 1) {
					faceTarget = 0;
					if (x + unitHalfWidth < this.cameraPos) {
						state = 14;
						stateChanged = 1;
					}
				}
				if (state != 9) {
					animTick++;
					if (cooldown != -1) {
						cooldown--;
					}
					if (unit[12] != -1) {
						entityFlags |= 2;
						unit[12]--;
					} else {
						entityFlags &= ~2;
					}
				}
				int playerState = this.playerStats[0];
				if (playerState == 7 || playerState == 5 || playerState == 9 || playerState == 10) {
					cooldown = -1;
				}
				if (this.playMode == 5 && (this.actorState[0] == 10 || x - this.cameraPos < 0)) {
					cooldown = -1;
				}
				if (cooldown == 0) {
					if (type != 4 && type != 5) {
						state = 3;
						if (type == 8) {
							int distance = x - this.entities[0][0];
							if (distance < 0) {
								distance = -distance;
							}
							if (distance > 32) {
								state = 4;
							}
						}
					} else {
						state = 4;
						if (type == 5) {
							cooldown = def[3];
						}
					}
					stateChanged = 1;
				}
				if (damage != 0) {
					stateChanged = 1;
					if (state == 5 && guard != 2) {
						state = 6;
					} else {
						if (guard == 2 && unit[12] == -1) {
							unit[12] = 10;
						}
						if (damage == -1) {
							damage = hp;
						}
						hp -= damage;
						this.damageDealt += damage;
						if (type == 7 || type == 8) {
							this.charge += damage;
						}
						if (hp <= 0) {
							hp = 0;
							state = 10;
						} else {
							state = 7;
						}
					}
				}
				if (stateChanged == 0) {
					if (state == 1) {
						if (animTick == animLength) {
							stateChanged = 1;
							if (type != 0) {
								state = 2;
							} else {
								state = 1;
							}
							checkRange = 1;
						}
						canAttack = 1;
					} else if (state == 5) {
						if (animTick == animLength) {
							state = 2;
							stateChanged = 1;
						}
						canAttack = 1;
					} else if (state == 2) {
						canAttack = 1;
						int stepX = 0;
						int stepY = 0;
						if (x - targetX > speed) {
							stepX = -1;
						} else if (x - targetX < -speed) {
							stepX = 1;
						}
						if (y - targetY > speed) {
							stepY = -1;
						} else if (y - targetY < -speed) {
							stepY = 1;
						}
						if (stepX == 0 && stepY == 0) {
							state = 1;
							stateChanged = 1;
						} else {
							int dx = stepX * speed;
							int dy = stepY * speed;
							if (this.gameMode == 0) {
								this.attackBox[0] = x - unitHalfWidth;
								this.attackBox[1] = y - unitHalfHeight;
								this.attackBox[2] = x + unitHalfWidth;
								this.attackBox[3] = y + unitHalfHeight;
								// keep the unit from walking into other units
								for (int other = 0; other < 15; other++) {
									int otherKind = this.entities[other][2];
									if (other != unit[1] && (otherKind == 3 || otherKind == 2 || otherKind == 1)) {
										int otherType = otherKind - 1;
										this.centerX = this.entities[other][0];
										this.centerY = this.entities[other][1];
										this.extentX = this.hitBoxSizes[otherType][0];
										this.extentY = this.hitBoxSizes[otherType][1];
										this.targetBox[0] = this.centerX - this.extentX;
										this.targetBox[1] = this.centerY - this.extentY;
										this.targetBox[2] = this.centerX + this.extentX;
										this.targetBox[3] = this.centerY + this.extentY;
										if (this.rectsOverlap(this.attackBox, this.targetBox, dx, dy) == 1) {
											if (dx != 0 && this.rectsOverlap(this.attackBox, this.targetBox, dx, 0) == 1) {
												dx = 0;
											}
											if (dy != 0 && this.rectsOverlap(this.attackBox, this.targetBox, 0, dy) == 1) {
												dy = 0;
											}
										}
										if (dx == 0 && dy == 0 && this.rectsOverlap(this.attackBox, this.targetBox, 0, 0) == 1) {
											dy = speed;
											if (y < this.centerY) {
												dy = -speed;
											}
										}
									}
								}
							}
							if (y + dy > 32) {
								dy = 0;
							}
							if (y + dy < 0) {
								dy = 0;
							}
							if (dx == 0 && dy == 0) {
								state = 1;
								stateChanged = 1;
							} else {
								x += dx;
								y += dy;
							}
						}
						checkRange = 1;
					} else if (state == 7) {
						int push = -1;
						if (facing == 1) {
							push = 1;
						}
						x += push * 3;
						if (animTick == animLength) {
							state = 8;
							entityFlags &= ~1;
							stateChanged = 1;
						}
					} else if (state == 8) {
						if (animTick == animLength) {
							if (type != 7 && type != 8 || this.charge <= 30) {
								state = 1;
							} else {
								int side = 1;
								if (playerFacing == 0) {
									side = -1;
								}
								targetX = playerX + side * 25;
								if (targetX > this.leftBound && targetX < this.rightBound) {
									state = 12;
									cooldown = -1;
								} else {
									state = 1;
								}
							}
							stateChanged = 1;
						}
					} else if (state == 6) {
						int push = -1;
						if (facing == 1) {
							push = 1;
						}
						x += push * 3;
						if (animTick == animLength) {
							state = 1;
							stateChanged = 1;
						}
					} else if (state == 12) {
						if (++animTick >= animLength) {
							this.charge = 0;
							state = 13;
							stateChanged = 1;
						}
					} else if (state == 13) {
						if (++animTick >= animLength) {
							state = 3;
							entityFlags &= ~0x20;
							stateChanged = 1;
						}
					} else if (state == 3) {
						if (animTick == animLength - 2) {
							this.attackTargets(entityIdx, def[7], false);
						}
						if (animTick >= animLength) {
							state = 1;
							stateChanged = 1;
						}
						faceTarget = 0;
					} else if (state == 4) {
						if (animTick == animLength - 2) {
							int shotKind = 0;
							if (unit[15] == 9) {
								shotKind = 1;
							}
							if (type == 7 || type == 8) {
								shotKind = 2;
							}
							int offsetX = 10;
							if (facing == 1) {
								offsetX *= -1;
							}
							this.fireShot(facing, entityIdx, shotKind, x + offsetX, y);
						}
						if (animTick == animLength) {
							state = 1;
							stateChanged = 1;
						}
					} else if (state == 11) {
						if (x < this.cameraPos + screenWidth) {
							if (type == 7 || type == 8) {
								this.findPendingEvent();
							}
							state = 1;
							stateChanged = 1;
						}
					} else if (state == 10 && animTick > animLength) {
						if (type == 7 || type == 8) {
							this.clearMode = 2;
						}
						state = 14;
						stateChanged = 1;
					}
				}
				// cooldown -1 means the unit may attack again
				if (cooldown == -1) {
					int attack = 0;
					if (canAttack == 1 && type != 4 && type != 5 && this.attackTargets(entityIdx, def[7], true)) {
						attack = 1;
					}
					if (checkRange == 1 && (type == 4 || type == 5 || type == 8) && x > this.leftBound && x < this.rightBound) {
						int distY = playerY - y;
						if (distY < 0) {
							distY = -distY;
						}
						if (distY < this.hitBoxSizes[0][1] + this.hitBoxSizes[4][1]) {
							attack = 1;
						}
					}
					if (attack == 1) {
						cooldown = def[3];
						if (state == 2) {
							state = 1;
							stateChanged = 1;
						}
					}
				}
				if (stateChanged == 1) {
					int newLength = -1;
					if (state == 7) {
						animTick = 0;
						cooldown = -1;
						newLength = animLength;
						entityFlags |= 1;
					}
					if (state == 5) {
						animTick = 0;
						cooldown = -1;
						newLength = animLength;
					}
					if (state == 8) {
						newLength = 2;
						cooldown = -1;
					} else if (state == 10) {
						cooldown = -1;
						newLength = 5;
						entityFlags |= 0x10;
					} else if (state == 6) {
						cooldown = -1;
						newLength = 2;
					} else if (state == 2) {
						// pick a new walking target depending on the unit type
						int jitter = 1;
						if (type == 0 || type == 5) {
							targetX = x;
							targetY = y;
							jitter = 0;
						}
						if (type == 1) {
							targetX = playerX;
							targetY = playerY;
						}
						if (type == 2 || type == 6 || type == 7 || type == 8) {
							int signX = 1;
							int signY = 1;
							int distX = playerX - x;
							int distY = playerY - y;
							int awayX = 1;
							int awayY = 1;
							if (distX < 0) {
								signX = -1;
								distX *= -1;
							}
							if (distY < 0) {
								signY = -1;
								distY *= -1;
							}
							if (distX < 25) {
								awayX = -1;
							}
							if (distY < 2) {
								awayY = -1;
							}
							int step = this.random.nextInt() % 2;
							if (step < 0) {
								step = -step;
							}
							step++;
							targetX = x + awayX * signX * 10 * step;
							targetY = y + awayY * signY * 10 * step;
						}
						if (type == 3) {
							int signX = 1;
							int distX = playerX - x;
							int distY = playerY - y;
							if (distY < 0) {
								distY = -distY;
							}
							if (distX < 0) {
								signX = -1;
							}
							if (playerFacing == 0 && signX == -1 || playerFacing == 1 && signX == 1) {
								if (distY < 2 + unitHalfHeight) {
									int lane = this.random.nextInt() % 2;
									targetX = x;
									targetY = y + lane * 10;
								} else {
									int lane = this.random.nextInt() % 2;
									targetX = playerX + signX * 40;
									targetY = y;
								}
							} else {
								targetX = playerX;
								targetY = playerY;
							}
						}
						if (type == 4) {
							int signX = 1;
							int distX = playerX - x;
							int distY = playerY - y;
							if (distY < 0) {
								distY = -distY;
							}
							if (distX < 0) {
								signX = -1;
								distX = -distX;
							}
							if (distX < 25 + unitHalfWidth) {
								if (distY < 2 + unitHalfHeight) {
									int lane = this.random.nextInt() % 2;
									targetX = x;
									targetY = y + lane * 10;
								} else {
									if (this.random.nextInt() % 2 > 0) {
										targetX = this.cameraPos + unitHalfWidth;
									} else {
										targetX = this.cameraPos + screenWidth - unitHalfWidth;
									}
									targetY = y;
								}
							} else {
								if (signX == -1) {
									targetX = this.cameraPos + screenWidth - unitHalfWidth;
								} else {
									targetX = this.cameraPos - unitHalfWidth;
									// The target never goes further left than 160 px before
									// rightBound.
									if (targetX < this.rightBound - 160) {
										targetX = this.rightBound - 160;
									}
								}
								targetY = playerY;
							}
						}
						if (jitter == 1) {
							targetX += this.random.nextInt() % 5;
							targetY += this.random.nextInt() % 5;
						}
						newLength = 0;
					} else if (state == 1) {
						int idle = 1;
						if (type == 6) {
							int roll = this.random.nextInt() % 100;
							if (roll < 0) {
								roll = -roll;
							}
							if (roll < 50) {
								state = 5;
								newLength = 20;
								idle = 0;
							}
						} else if (type != 7 && type != 8) {
							if (type == 5) {
								newLength = 1;
							}
						} else {
							int roll = this.random.nextInt() % 100;
							if (roll < 0) {
								roll = -roll;
							}
							if (roll < 30) {
								int side = 1;
								if (playerFacing == 0) {
									side = -1;
								}
								targetX = playerX + side * 25;
								if (playerFacing != facing && targetX > this.leftBound && targetX < this.rightBound) {
									state = 12;
									cooldown = -1;
									idle = 0;
								}
							}
						}
						if (idle == 1) {
							newLength = 10;
						}
					} else if (state == 13) {
						x = targetX;
						y = playerY;
						entityFlags |= 0x20;
					} else if (state == 14) {
						this.enemyCount--;
						hp = 0;
						this.entities[entityIdx][2] = 0;
						if (unit[20] != 3) {
							this.addEntity(4, unit[20], x, y);
						}
						newLength = -1;
					}
					byte animRow = this.unitStateAnims[state];
					// spriteSetRows holds 8 rows for each sprite set, and sets start at 1. For
					// example, set 2 with row 3 reads index 11.
					unit[9] = this.spriteSetRows[(spriteSet - 1) * 8 + animRow];
					if (newLength != 0) {
						animTick = 0;
						if (newLength == -1) {
							int anim = unit[9];
							animLength = this.animations[spriteSet][(anim << 1) + 1] << 1;
						} else {
							animLength = newLength;
						}
					}
				}
				if (faceTarget == 1) {
					if (x - playerX > 0) {
						facing = 1;
					} else {
						facing = 0;
					}
				}
				int pendingDamage = 0;
				this.entities[entityIdx][0] = x;
				this.entities[entityIdx][1] = y;
				this.entities[entityIdx][5] = entityFlags;
				unit[0] = state;
				unit[10] = facing;
				unit[2] = hp;
				unit[13] = speed;
				unit[16] = cooldown;
				unit[14] = type;
				unit[6] = animTick;
				unit[5] = animLength;
				unit[18] = targetX;
				unit[19] = targetY;
				unit[4] = pendingDamage;
				unit[7] = spriteSet;
			}
		}
	}

	// Starts a shot in the first free slot; does nothing when all slots are busy.
	public void fireShot(int direction, int owner, int kind, int x, int y) {
		int shot;
		for (shot = 0; shot < 3 && this.shots[shot][2] != 1; shot++) {}
		if (shot == 3) {
			return;
		}
		this.shots[shot][0] = direction;
		this.shots[shot][1] = owner;
		this.shots[shot][2] = 0;
		this.shots[shot][3] = kind;
		this.shots[shot][5] = 0;
		this.shots[shot][4] = this.addEntity(5, shot, x, y);
	}

	public void updateShots() {
		for (int shot = 0; shot < 3; shot++) {
			int[] shotData = this.shots[shot];
			if (shotData[2] != 1) {
				int entityIdx = shotData[4];
				int[] entity = this.entities[entityIdx];
				int x = entity[0];
				int kind = shotData[3];
				this.shots[shot][5]++;
				int newX = x + this.directionOf(shotData[0]) * 4;
				// the shot ends when it hits something or leaves the level bounds
				if (this.attackTargets(entityIdx, kind, false) || newX < this.leftBound || newX > this.rightBound) {
					entity[2] = 0;
					shotData[2] = 1;
				}
				entity[0] = newX;
			}
		}
	}

	public void drawSpawners(int layer) {
		for (int spawner = 0; spawner < 3; spawner++) {
			// A spawner stays drawn for two frames after roundIndex passes its field 7.
			if (this.spawners[spawner][7] >= this.roundIndex - 2) {
				int kind = this.spawners[spawner][6];
				if (kind == 1 || kind == 2) {
					int startCell;
					if (kind == 1) {
						startCell = -4;
					} else {
						startCell = -1;
					}
					for (int cell = 0; cell < 2; cell++) {
						int screen = this.spawners[spawner][7];
						if (kind == 2) {
							screen--;
						}
						int drawX = 160 * (screen + 1) + (startCell + cell) * 32 - this.cameraPos;
						if (drawX + 32 > 0 && drawX < screenWidth) {
							if (layer == 0) {
								// Four 8-px tiles end on baseY and four more start on it.
								this.graphics.drawImage(this.eventImages[0], drawX, this.baseY, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[1], drawX + 8, this.baseY, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[1], drawX + 16, this.baseY, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[0], drawX + 24, this.baseY, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[2], drawX, this.baseY, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[2], drawX + 8, this.baseY, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[2], drawX + 16, this.baseY, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[2], drawX + 24, this.baseY, Graphics.TOP | Graphics.LEFT);
							} else {
								this.graphics.drawImage(this.eventImages[0], drawX, this.baseY + 32, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[1], drawX + 8, this.baseY + 32, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[1], drawX + 16, this.baseY + 32, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[0], drawX + 24, this.baseY + 32, Graphics.BOTTOM | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[3], drawX, this.baseY + 32, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[4], drawX + 8, this.baseY + 32, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[4], drawX + 16, this.baseY + 32, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawImage(this.eventImages[3], drawX + 24, this.baseY + 32, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
		}
	}

	public void updateSpawners() {
		for (int spawner = 0; spawner < 3; spawner++) {
			int[] data = this.spawners[spawner];
			// Only spawners whose field 7 has been reached by roundIndex are updated.
			if (data[7] > this.roundIndex - 1) {
				int entityIdx = data[1];
				int entityFlags = this.entities[entityIdx][5];
				int state = data[0];
				int timer = data[5];
				int kind = data[6];
				// apply pending damage
				if (data[4] != 0) {
					data[2] -= data[4];
					timer = 5;
					if (data[2] <= 0) {
						state = 3;
						entityFlags |= 0x10;
					} else {
						state = 2;
						timer = 3;
						entityFlags |= 4;
					}
					data[4] = 0;
				}
				if (state == 0) {
					if (kind == 2 && this.roundIndex == data[7]) {
						int spawnSlot = 9;
						if (kind == 2) {
							spawnSlot = 5;
						}
						data[2] = 100;
						data[3] = 100;
						data[1] = this.addEntity(7, spawner, this.getSlotX(spawnSlot), this.getLaneOffset(spawnSlot));
						entityFlags = this.entities[entityIdx][5];
						state = 1;
						this.clearMode = 1;
					}
					// Kind 3 starts when sectionState is 2 and counts 10 steps.
					if (kind == 3 && this.sectionState == 2) {
						data[2] = 10;
						state = 1;
					}
					data[4] = 0;
				} else if (state == 1) {
					if (kind == 3) {
						if (data[2] > 0) {
							if (--timer <= 0) {
								// Every 27 frames one bomb slot is cleared, alternating
								// between rows 0 and 1. The spawner ends (state 4) when the count
								// reaches 0.
								this.bombs[data[2] % 2][0] = 0;
								timer = 27;
								data[2]--;
							}
						} else {
							state = 4;
						}
					}
				} else if (state == 2) {
					if (--timer <= 0) {
						state = 1;
						entityFlags &= ~4;
					}
				} else if (state == 3 && --timer <= 0) {
					entityFlags &= ~0x10;
					state = 4;
					this.clearMode = 2;
					this.entities[entityIdx][2] = 0;
					this.holdTimer = 10;
					if (kind == 2) {
						this.leftBound += 16;
					}
				}
				this.entities[entityIdx][5] = entityFlags;
				data[0] = state;
				data[5] = timer;
			}
		}
	}


	// Updates the two falling-attack slots (state 4 = inactive).
	public void updateBombs() {
		for (int slot = 0; slot < 2; ++slot) {
			int bombState = bombs[slot][0];
			if (bombState != 4) {
				int height = bombs[slot][2];
				int timer = bombs[slot][3];
				int entity = bombs[slot][1];

				if (bombState == 0) {
					// Java's % keeps the sign, so offset spans -19..19 around the player x, and
					// y is folded to 0..31 below.
					int offset = random.nextInt() % 20 + entities[0][0];
					int y = random.nextInt() % 32;
					if (y < 0) {
						y = -y;
					}
					height = 160;
					entity = addEntity(8, slot, offset, y);
					bombState = 1;
					timer = 5;
				} else if (bombState == 1) {
					if (--timer <= 0) {
						bombState = 2;
						timer = 0;
					}
				} else if (bombState == 2) { // falls as its height shrinks
					height -= 8;

					if ((tickCount & 1) == 0) {
						++timer;
					}

					if (height < 25) {
						attackTargets(entity, 3, false);
					}

					if (height <= 0) {
						bombState = 3;
						entities[entity][5] |= 0x10;
						timer = 5;
					}
				} else if (bombState == 3 && --timer <= 0) {
					entities[entity][5] &= ~0x10;
					bombState = 4;
					entities[entity][2] = 0;
				}

				bombs[slot][0] = bombState;
				bombs[slot][2] = height;
				bombs[slot][3] = timer;
				bombs[slot][1] = entity;
			}
		}
	}

	public void setGameMode(int mode) {
		this.actorMode = mode;
		actorState[9] = 0;

		if (actorMode == 1) {
			actorState[0] = 5;
		} else {
			actorState[0] = 0;
		}

		helperMode = 0;
		actorState[6] = 0;
		actorState[5] = 0;
		actorState[7] = 5;

		if (playMode == 0)
			actorState[8] = 12;
		else
			actorState[8] = 13;

		updateActor();
	}

	// Updates the player's entrance and exit states.
	public void updateActor() {
		int phase = actorState[0];
		if (phase != 0) {

			++actorState[6];
			int tick = actorState[11];
			int duration = actorState[5];
			int stateIdx = actorState[1];
			int[] actor = entities[stateIdx];

			int x = actor[0];
			int y = actor[1];

			++tick;

			// In playMode 5, phases 11 and 13 become 4-tick slides, and x is reset to
			// cameraPos - 1 each frame before the phase moves it.
			if (playMode == 5) {
				if (phase == 11) {
					tick = 1;
					duration = 4;
					phase = 12;
				} else if (phase == 13) {
					tick = 1;
					duration = 4;
					phase = 14;
				}

				x = cameraPos - 1;
			}

			if (phase == 2) { // enters moving right
				x += 2;
				if (tick >= duration) {
					x = cameraPos - 1;
					tick = 0;
					duration = 16;
					phase = 3;
					helperMode = 1;
				}
			} else if (phase == 3) {
				y -= 2;
				holdTimer = 1;
				if (tick >= duration) {
					tick = 0;
					duration = 14;
					phase = 4;
					helperMode = 0;
				}
			} else if (phase == 4) { // moves left
				x -= 2;
				if (tick >= duration) {
					phase = 0;

					actor[2] = 0;

					for (int lp = 0; lp < 15; lp++) {
						if (entities[lp][2] == 2) {
							int idx = entities[lp][3];
							int[] enemy = enemies[idx];
							enemy[17] = 2;
							enemy[4] = 25 * (playerStats[25] << 2) >> 3;
							enemy[5] = 2;
						}
					}
				}
			}

			if (phase == 6) {
				y += 3;
				if (y >= 28) {
					tick = 0;
					phase = 8;
				}
			}

			if (phase == 7) { // leaves upwards
				y -= 3;
				if (y < -floorY) {
					phase = 0;
				}
			} else if (phase == 12) {
				x -= tick;
				if (tick >= duration) {
					phase = 15;
				}
			} else if (phase == 14) {
				x -= 4 - tick;
				if (tick >= duration) {
					phase = 8;
				}
			} else if (phase != 8) {
				if (phase == 15) {
					x -= 4;
				} else if (phase == 10 && tick > duration) {
					actor[5] &= ~0x10;
					tick = 0;
					phase = 8;
				}
			}

			if (phase == 1) {
				y = 32;
				x = cameraPos - 28;
				actorState[1] = addEntity(9, 0, x, y);
				tick = 0;
				duration = 14;
				phase = 2;

				if (actorMode == 0) {
					for (int i = 0; i < 3; ++i) {
						int[] shot = shots[i];
						if (shot[2] != 1) {
							shot[2] = 1;
							int idx = shot[4];
							entities[idx][2] = 0;
						}
					}
				}
			} else if (phase == 5) {
				y = -floorY;
				x = -1;
				actorState[1] = addEntity(9, 0, x, y);
				tick = 0;
				phase = 6;
			} else if (phase == 9) {
				actor[5] |= 0x10;
				tick = 0;
				duration = 10;
				phase = 10;
				helperMode = 0;
			}

			int current = actorState[1];

			actorState[0] = phase;
			actorState[11] = tick;
			actorState[5] = duration;
			entities[current][0] = x;
			entities[current][1] = y;
		}
	}

	// Adjusts the camera position.
	public void updateCamera() {
		int direction = 1;
		int shake = 0;
		int target = 0;

		if (gameMode == 0 && playerStats[10] == 1) {
			direction = -1;
		}

		int px = entities[0][0];
		int py = entities[0][1];
		int holding;

		if (holdTimer != 0) {
			--holdTimer;
			holding = 1;
		} else {
			holding = 0;
		}

		// While the camera is held, the screen shakes up and down.
		if (holding == 1) {
			shake = 1;
			if ((frameClock & 1) == 0) {
				shake = -1;
			}
		}

		if (playMode == 0) {
			target = px - (screenWidth >> 1) + (direction * screenWidth >> 2);
			if (target < leftBound) {
				target = leftBound;
			}

			// The rightBound clamp runs last, so it wins when the window is narrower than the
			// screen.
			if (target + screenWidth > rightBound) {
				target = rightBound - screenWidth;
			}
		} else {
			// roundIndex starts at -1, and -1 / 3 is 0 in Java, so the auto-scroll begins at 3
			// px per frame.
			cameraPos += 3 + roundIndex / 3;
		}

		int top = (screenHeight - 15 >> 1) + (screenHeight - 15 >> 2) - py + shake;
		if (top > floorTop) {
			top = floorTop;
		}

		if (screenHeight - 15 - top > bottomMargin) {
			top = screenHeight - 15 - bottomMargin;
		}

		if (gameMode == 0 && actorState[0] == 0 && cameraPos != target) {
			if (target - cameraPos < 0) {
				cameraPos -= 6;
				if (target - cameraPos > 0) {
					cameraPos = target;
				}
			} else {
				cameraPos += 6;
				if (target - cameraPos < 0) {
					cameraPos = target;
				}
			}
		}

		baseY = top;
	}

	public void findCurrentSlot() {

		for (int idx = 0; idx < 9; ++idx) {
			if (levelSlots[idx * 3 + 0] == savedLevel) {
				currentSlot = idx;

				if (playMode == 0 && levelSlots[idx * 3 + 1] == 0) {
					currentLevel = levelSlots[idx * 3 + 0];
					requestedMode = 2;
					playMode = 2;
					break;
				}
				if (playMode == 3 && levelSlots[idx * 3 + 1] == 1) {
					currentLevel = levelSlots[idx * 3 + 0];
					requestedMode = 2;
					playMode = 2;
					break;
				}
			}
		}

		levelChosen = 0;
	}

	// Resets the state at the start of a round.
	public void enterIntro() {
		resetLevel();
		baseY = screenHeight - 15 >> 1;

		introStep = 0;
		assetLoadStep = 0;
		introActors = new int[4][6];

		setupStep = 0;
		slotIndex = 0;
	}

	public int finishIntro() {
		introActors = null;
		entities = null;
		drawOrder = null;
		tileImages = null;
		layerImages = null;
		backgroundImage = null;
		overlayImage = null;

		return 0;
	}

	public void renderIntro() {
		if (loadingScreen == 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight - 15);
			setClip(0, 0, screenWidth, screenHeight - 15);
			drawLevelBackground();
			drawFooter();
			drawEntities(0);
		}
	}

	public int updateIntro() {
		frameTime = 83L;
		keyMap = levelKeyMap;
		if (assetLoadStep != 100) {
			loadAssetStep();
		} else if (introStep == 0) {
			loadingScreen = 3;
			int slot = slotIndex;
			int step = setupStep;
			// One script line: kind, position, value, slot
			if (introScript[step * 4 + 3] == currentSlot) {
				byte kind = introScript[step * 4 + 0];
				introActors[slot][3] = kind;
				introActors[slot][5] = introScript[step * 4 + 2];
				byte position = introScript[step * 4 + 1];
				int slotX = getSlotX(position);
				int laneOffset = getLaneOffset(position);
				if (kind == 12) {
					slotX = -1;
				}
				introActors[slot][0] = addEntity(10, slot, slotX, laneOffset);
				loadUnitImages(kind);
				++slotIndex;
			}
			++setupStep;
			if (setupStep == 14) {
				if (screenHeight - 15 - baseY > bottomMargin) {
					baseY = screenHeight - 15 - bottomMargin;
				}
				unloadImage(1);
				introStep = 2;
				sortDrawOrder();
				loadingScreen = 0;
			}
		} else if (introStep == 2) {
			dialogTextId = levelSlots[currentSlot * 3 + 2];
			scene = 23;
			nextScene = 23;
			introStep = 4;
		} else if (introStep == 4) {
			currentLevel = savedLevel;
			if (levelSlots[currentSlot * 3 + 1] == 0) {
				return 0;
			}
			return 3;
		}

		return 2;
	}

	// Reads the stage data one step per call.
	public void loadStage() {
		loadingScreen = 3;
		if (assetLoadStep == 0) {
			layerCount = layerFrames[levelIndex].length;
			layerImages = new Image[layerCount];

			for (int i = 0; i < layerCount; ++i) {
				int frameId = layerFrames[levelIndex][i] + 1;
				layerImages[i] = loadImage(0, stageInfo[levelIndex * 4 + 0], frameId);
			}
		}

		if (assetLoadStep == 1) {
			hasOverlay = 0;
			bottomMargin = 56;
			buttonHeight = layerImages[0].getHeight();

			if (stageInfo[levelIndex * 4 + 2] == 1) {
				int width = tileImages[0].getWidth();
				int height = 0;
				int tiles = 0;
				while (height < floorY - buttonHeight) {
					height += tileImages[0].getHeight();
					tiles++;
					hasOverlay = 1;
				}

				// the vertical tile image that fills the area below the floor
				if (hasOverlay == 1) {
					overlayImage = Image.createImage(width, height);
					int tileY = height;
					Graphics overlayGraphics = overlayImage.getGraphics();
					for (int t = 0; t < tiles; ++t) {
						overlayGraphics.drawImage(tileImages[0], 0, tileY, Graphics.BOTTOM | Graphics.LEFT);
						tileY -= tileImages[0].getHeight();
					}
				}
			}
		}

		if (assetLoadStep == 2) {
			getImageSlot(5);
		}

		if (assetLoadStep == 3) {
			for (int i = 0; i < 7; i++) {
				InputStream resourceStream = getResource(new StringBuffer().append("D").append(72 + i).toString());
				int size = glyphSetSizes[i * 3 + 1] * glyphSetSizes[i * 3 + 0];
				glyphRows[i] = new byte[size];
				readBytes(resourceStream, glyphRows[i], 0, size);

				int animSize = glyphSetSizes[i * 3 + 2] << 1;
				animations[i] = new byte[animSize];
				readBytes(resourceStream, animations[i], 0, animSize);

				closeStream(resourceStream);
			}
		}

		if (assetLoadStep == 4) {
			getImageSlot(11);
		}

		if (assetLoadStep == 6) {
			getImageSlot(7);
		}

		if (assetLoadStep == 7) {
			getImageSlot(64);
		}

		if (assetLoadStep == 8) {
			loadUnitImages(13);
		}

		if (assetLoadStep == 9) {
			for (int i = 0; i < 15; i++) {
				if (entities[i][4] == roundIndex - 2) {
					entities[i][2] = 0;
				}
			}
		}

		if (assetLoadStep == 10) {
			getImageSlot(7);
		}

		if (assetLoadStep == 11) {
			getImageSlot(12);
		}

		// Steps 12 to 14 fill squad slots 0 to 2, one per call, so slotTypes needs three entries.
		// Step 14 also runs the completion block below.
		if (assetLoadStep >= 12) {
			int slot = assetLoadStep - 12;
			byte type = slotTypes[slot];
			squadUnits[slot][0] = type;
			loadUnitImages(unitTypes[type][6]);
		}

		// loading complete
		if (assetLoadStep == 14) {
			unloadImage(1);
			random.setSeed(0L);
			System.gc();
			assetLoadStep = 99;
			loadingScreen = 0;
		}

		// assetLoadStep advances once per call. Step 14 sets it to 99, so this makes it 100, the value
		// callers test to know loading is done.
		++assetLoadStep;
	}

	public void drawBackdrop() {
		int color = skyColors[stageInfo[levelIndex * 4 + 3]];
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight - 15);

		// each layer scrolls at its own speed
		for (int layer = 0; layer < layerCount; ++layer) {
			// Each layer scrolls at half the speed of the next: with two layers, layer 0 moves at
			// parallaxScale / 2 and layer 1 at full speed.
			drawTiled(layerImages[layer], parallaxScale >> layerCount - layer - 1, baseY + 56, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public void drawObstacles() {
		for (int o = 0; o < 3; ++o) {
			int spawnX = obstacles[o][0];

			if (spawnX != 0) {
				int fx = spawnX - cameraPos;
				int fy = obstacles[o][1] + baseY;

				drawTile(fx, fy, 786432 + obstacles[o][2], graphics, backGraphics);

				for (fy += 4; fy < screenHeight - 15; fy += 24) {
					drawTile(fx, fy, 786434, graphics, backGraphics);
				}
			}
		}
	}

	public void enterFlight() {
		resetLevel();

		enemies = new int[3][23];
		shots = new int[3][6];
		squadUnits = new int[3][4];
		actorState = new int[12];
		obstacles = new int[3][3];

		flightState = 0;
		assetLoadStep = 0;

		setGameMode(1);
		playerStats[3] = 40;
		playerStats[2] = 40;
		gameMode = 1;

		energy = 100;
		stunTimer = 0;
		for (int i = 0; i < enemyKinds.length; ++i) {
			if (enemyKinds[i] == currentLevel) {
				routeIndex = i;
			}
		}

		for (int i = 0; i < 3; i++) {
			// 14 marks an enemy slot as free, and 1 marks a shot slot as free, the values the
			// update loops test.
			enemies[i][0] = 14;
		}

		for (int i = 0; i < 3; i++) {
			shots[i][2] = 1;
		}

		for (int i = 0; i < 3; i++) {
			resultValues[i] = 0;
		}

		damageDealt = 0;
		roundIndex = -1;
		eventReady = 1;
		endFlag = 0;
		dead = 0;
	}

	public int finishFlight() {
		enemies = null;
		shots = null;
		squadUnits = null;
		actorState = null;
		entities = null;
		drawOrder = null;
		obstacles = null;
		tileImages = null;
		layerImages = null;
		backgroundImage = null;
		overlayImage = null;

		return 0;
	}

	public void renderFlight() {
		if (loadingScreen == 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight - 15);
			setClip(0, 0, screenWidth, screenHeight - 15);

			drawBackdrop();
			drawObstacles();
			drawEntities(0);
			drawHud();
			if (flightState == 3 || flightState == 4) {
				drawEdgeShadow();
			}
		}
	}

	public int updateFlight() {
		// labelsPending 1 on entering state 1 shows the first label once, then is cleared.
		if (labelsPending == 1 && flightState == 1) {
			setLabels(getString(0), null);
			labelsPending = 0;
		}

		frameTime = 83L;

		keyMap = rideKeyMap;

		if (flightState == 0) {
			if (assetLoadStep != 100) {
				loadStage();
				loadingScreen = 1;
			} else {
				findPendingEvent();
				labelsPending = 1;
				flightState = 1;
			}
		} else if (flightState == 1) {
			int[] player = entities[0];

			helperMode = 0;
			leftBound = cameraPos;
			rightBound = cameraPos + 160;

			if (endFlag == 0) {
				if (stunTimer != 0) {
					--stunTimer;
					helperMode = 1;
				}

				if (cooldown != 0) {
					--cooldown;
					energy = 0;

					if (cooldown == 0) {
						energy = 100;
					}
				}

				if (cooldown == 0) {
					if (stunTimer == 0) {
						++energy;
						if (energy > 100) {
							energy = 100;
						}
					} else {
						energy -= 10;
						if (energy < 0) {
							energy = 0;
						}
					}

					if (cooldown != 0) {
						--cooldown;
						energy = 0;
					}
				}

				int prevState = actorState[0];

				// up/down movement input
				if (prevState != 6) {
					int steerInput = 0;

					if ((keyState & 4) != 0) {
						steerInput = -1;
					} else if ((keyState & 8) != 0) {
						steerInput = 1;
					} else {
						if (steerDelta > 0) {
							--steerDelta;
						}
						if (steerDelta < 0) {
							++steerDelta;
						}
					}

					if (steerDelta > 0 && steerInput < 0) {
						steerDelta = 0;
					}
					if (steerDelta < 0 && steerInput > 0) {
						steerDelta = 0;
					}

					steerDelta += steerInput;
					if (steerDelta > 5) {
						steerDelta = 5;
					}
					if (steerDelta < -5) {
						steerDelta = -5;
					}

					if ((keyState & 2) != 0 || (keyState & 0x10) != 0) {
						stunTimer = 4;
						helperMode = 1;
					}
				}

				if (energy == 0) {
					helperMode = 0;
					stunTimer = 0;

					if (cooldown == 0) {
						cooldown = 20;
					}
				}

				if (prevState != 6) {
					player[1] += steerDelta;
					if (player[1] > 56) {
						player[1] = 56;
					}
					if (player[1] < 0) {
						player[1] = 0;
					}
				}

				if (helperMode == 0 && prevState == 15) {
					prevState = 13;
				}

				if (helperMode == 1 && prevState == 8) {
					prevState = 11;
				}

				actorState[0] = prevState;

				if (helperMode == 1) {
					holdTimer = 1;
					for (int i = 0; i < 3; i++) {
						if (enemies[i][0] != 14) {
							int entity = enemies[i][1];
							int enemyY = entities[entity][1];
							int enemyX = entities[entity][0];

							int distance = player[1] - 7 - enemyY;
							if (distance < 0) {
								distance = -distance;
							}

							if (distance < 18 && enemyX < cameraPos + screenWidth + hitBoxSizes[1][0]) {
								enemies[i][4] = -1;
								if (enemies[i][12] == -1) {
									enemies[i][12] = 10;
								}
							}
						}
					}
				}

				// removes chains that have left the screen on the left
				int activeLinks = 3;
				for (int i = 0; i < 3; ++i) {
					if (obstacles[i][0] - cameraPos + 31 < 0) {
						obstacles[i][0] = 0;
						--activeLinks;
					}
				}

				// once every chain is gone, the next wave is placed
				if (prevState != 6 && activeLinks == 0 && enemyCount == 0) {
					++roundIndex;

					// roundIndex starts at -1, so the first wave uses index 0. Past the last
					// wave the goal entity spawns and endFlag stops further waves.
					if (roundIndex < behaviorData[currentLevel].length) {
						waveId = behaviorData[currentLevel][roundIndex];
						for (int i = 0; i < 3; i++) {
							// Each byte packs a lane in bits 3-6 and a squad slot in bits 0-2;
							// lane 15 leaves that slot empty.
							byte lane = (byte) (flightPlacements[waveId * 3 + i] >> 3 & 0xf);
							byte member = (byte) (flightPlacements[waveId * 3 + i] & 7);

							if (lane != 15) {
								int kind = squadUnits[member][0];
								int free;
								// An enemy slot whose [0] is 14 is free. The same index is used
								// for obstacles, tying each enemy to one chain.
								for (free = 0; enemies[free][0] != 14; free++) {
								}

								enemies[free][0] = 0;
								enemies[free][15] = kind;
								enemies[free][20] = 3;
								enemies[free][21] = lane;

								obstacles[free][0] = lane / 3 * 32 + lane % 3 * 5 + cameraPos + 160;
								obstacles[free][1] = lane % 3 * 18 + 9 - 7;

								int flip = random.nextInt() % 2;
								if (flip < 0) {
									flip = -flip;
								}
								obstacles[free][2] = flip;
							}
						}
					} else {
						goalEntity = addEntity(4, 2, cameraPos + screenWidth + 10, player[1] - 18);
						endFlag = 1;
					}
				}

				updateUnits();
				updateShots();

				if (playerStats[4] != 0) {
					int damage = playerStats[4];
					playerStats[2] -= damage;
					actorState[0] = 9;
					if (playerStats[2] < 0) {
						playerStats[2] = 0;
						flightState = 3;
						countdown = screenWidth + 8;
						dead = 1;
					}
				}

				playerStats[4] = 0;
			} else if (entities[goalEntity][0] < cameraPos + 28) {
				entities[goalEntity][2] = 0;
				++playerStats[17];
				flightState = 2;
				actorState[0] = 7;
				countdown = 12;
			}

			sortDrawOrder();

			if ((keyState & 0x2000) != 0) {
				scene = 25;
				nextScene = 25;
			}
		} else if (flightState == 2) {
			countdown--;
			if (countdown == 0) {
				flightState = 3;
				countdown = screenWidth + 8;
			}
		} else if (flightState == 3) {
			countdown -= 8;
			if (countdown <= 0) {
				if (dead == 1) {
					dialogTextId = 24;
					nextScene = 22;
					scene = 22;
				}

				flightState = 4;
			}
		} else if (flightState == 4) {
			currentLevel = savedLevel;
			return 1;
		}

		if (flightState != 0) {
			updateCamera();
			updateActor();
		}
		return 5;
	}


  // Runs the game as a set of scenes (0, 1, 2, 3, 5), each with enter, update, render and finish
  // methods, selected by playMode.

    public void enterStage() {
        byte unloaded = this.levelSequence[this.currentLevel];

        if (unloaded != -1) {
            this.unloadSlot(unloaded);
        }

        if (unloaded == 6) {
            this.unloadSlot(4);
        }
        this.findSlot(13);
        this.mapState = 0;
        this.choices = new int[2];
        this.baseY = this.currentStage * 32 + (screenHeight - 15 >> 1);

        this.getImageSlot(6);
        this.getImageSlot(5);
    }

    public int finishStage() {
        this.unloadSlot(13);
        this.choices = null;
        return 0;
    }

    public void drawBackground() {
        int tileW = 32;
        int tileH = 32;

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
            if (rowY - 32 < screenHeight - 15 && rowY + 32 > 0) {
                int nodeCount = 0;

                for (int node = 0; node < this.mapNodes.length; node++) {
                    if (this.mapNodes[node][0] == row) {
                        ++nodeCount;
                    }
                }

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
                            // choice in chosenLevel.
                            if (levels[0] == this.levelResults[step - 1] && levels[1] == this.levelResults[step]) {
                                tile = 393220;
                            }

                            if (levels[0] == this.levelResults[step - 1] && levels[1] == this.chosenLevel) {
                                tile = 393220;
                            }
                        }

                        for (int step = 1; step < 4; ++step) {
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
        this.drawTile(this.mapCursorX, screenHeight - 15 >> 1, 393224, this.graphics, this.backGraphics);
    }

    public void renderStage() {
        if (this.loadingScreen == 0) {

            this.graphics.setClip(0, 0, screenWidth, screenHeight - 15);
            this.setClip(0, 0, screenWidth, screenHeight - 15);
            this.drawBackground();
            this.drawBlocks();
            this.drawCursor();
            if (this.mapState == 4 || this.mapState == 1) {
                this.drawDialogFrame();
            }

            this.drawTile(0, 0, 393225, this.graphics, this.backGraphics);
        }
    }

    public int updateStage() {
        this.frameTime = 83L;
        this.keyMap = this.levelKeyMap;
        if (this.labelsPending == 1 && this.mapState != 0) {
            this.setLabels(this.getString(5), this.getString(3));
            // labelsPending 1 means the labels still need setting after a scene change. It is cleared
            // once they are set.
            this.labelsPending = 0;
        }

        if (this.mapState == 0) {
            this.mapCursorX = screenWidth >> 1;
            this.baseX = this.currentStage * 32 + (screenHeight - 15 >> 1);
            this.baseY = this.baseX;
            int choiceCount = 0;
            if (this.currentStage != -1) {
                this.levelResults[this.currentStage] = this.savedLevel;
                this.saveGameData();

                for (int node = 1; node < 9; ++node) {
                    if (this.mapNodes[node][3] == this.savedLevel) {
                        if (this.mapNodes[node][0] == this.mapNodes[node - 1][0]) {
                            this.mapCursorX += 24;
                        } else if (this.mapNodes[node][0] == this.mapNodes[node + 1][0]) {
                            this.mapCursorX -= 24;
                        }
                    }
                }

                ++this.currentStage;

                for (int choice = 0; choice < 2; ++choice) {
                    this.choices[choice] = -1;
                }

                // choices has two entries, so the next row may hold at most two nodes. A
                // single choice skips the selection state and scrolls at once.
                for (int node = 0; node < this.mapNodes.length; node++) {
                    if (this.mapNodes[node][0] == this.currentStage) {
                        this.choices[choiceCount] = this.mapNodes[node][3];
                        ++choiceCount;
                    }
                }

                this.chosenLevel = this.choices[0];
                if (choiceCount == 1) {
                    this.mapState = 2;
                } else {
                    this.mapState = 1;
                    this.dialogImage = null;
                }
            } else {
                ++this.currentStage;
                this.baseX = this.currentStage * 32 + (screenHeight - 15 >> 1);
                this.baseY = this.baseX;
                this.choices[1] = -1;
                this.mapState = 3;
                this.chosenLevel = 0;
            }

            this.startX = this.mapCursorX;
            this.targetX = screenWidth >> 1;
        } else if (this.mapState == 1) {
            // The dialog is rebuilt only while dialogImage is null, so clearing it forces a
            // rebuild.
            if (this.dialogImage == null) {
                this.dialogFlags = 272;
                this.dialogY = -2;
                this.renderDialog(851968, screenWidth - 4, screenHeight - 15 - 15);
            }

            if (this.tickCount % 8 == 0) {
                this.chosenLevel = this.choices[0];
            }

            if (this.tickCount % 8 == 4) {
                this.chosenLevel = this.choices[1];
            }

            if ((this.keyState & 1) != 0) {
                this.chosenLevel = this.choices[0];
                this.targetX -= 24;
                this.mapState = 2;
            }

            if ((this.keyState & 2) != 0) {
                this.chosenLevel = this.choices[1];
                this.targetX += 24;
                this.mapState = 2;
            }
        } else if (this.mapState == 2) {
            this.baseY += 2;
            // Moves the cursor linearly from startX to targetX while baseY climbs 32 px at 2 px
            // per frame. Example: with startX 90 and targetX 42, after 16 px mapCursorX is 90 -
            // 48*16/32 = 66.
            this.mapCursorX = this.startX + (this.targetX - this.startX) * (this.baseY - this.baseX) / 32;
            if (this.baseY >= this.baseX + 32) {
                this.baseY = this.baseX + 32;
                this.mapState = 3;
            }
        } else if (this.mapState == 3) {
            this.dialogImage = null;
            ++this.mapState;
        } else if (this.mapState == 4) {

            if (this.dialogImage == null) {
                this.dialogFlags = 272;
                this.dialogY = -2;
                this.renderDialog(this.mapNodes[this.chosenLevel][2], screenWidth - 4, screenHeight - 15 - 15);
            }

            if ((this.keyState & 16) != 0 || (this.keyState & 8192) != 0) {
                this.mapState = 5;
            }

            if (this.allSkillsUnlocked == 1 && (this.keyState & 512) != 0 && this.currentStage < 9) {
                this.savedLevel = this.chosenLevel;
                this.currentLevel = this.savedLevel;
                this.mapState = 0;
            }

            if (this.choices[1] != -1) {
                if ((this.keyState & 1) != 0) {
                    this.chosenLevel = this.choices[0];
                    this.mapCursorX = (screenWidth >> 1) - 24;
                    this.mapState = 3;
                }

                if ((this.keyState & 2) != 0) {
                    this.chosenLevel = this.choices[1];
                    this.mapCursorX = (screenWidth >> 1) + 24;
                    this.mapState = 3;
                }
            }
        } else if (this.mapState == 5) {
            // The chosen level becomes the one to play. levelChosen 1 makes enterScene call
            // findCurrentSlot on the next scene change.
            this.savedLevel = this.chosenLevel;
            this.currentLevel = this.savedLevel;
            this.levelChosen = 1;
            if (this.currentLevel == 0) {
                this.scene = 20;
                this.nextScene = 20;
            }

            // Returning 0 makes tick leave this scene for scene 0, or for scene 5 when flightLevels
            // marks the level.
            return 0;
        }

        if ((this.mapState == 1 || this.mapState == 4) && (this.keyState & 128) != 0) {
            this.previousScene = 0;
            this.scene = 15;
            this.nextScene = 15;
            this.confirmTarget = 27;
            this.dialogTextId = 7;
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
            int shownLines = this.resultTimer / 12 + 1;

            for (int line = 0; line < shownLines; ++line) {
                lineY += 22;
                if (this.gameMode != 1 || line != 2) {

                    int value = this.resultValues[line];

                    textArgs[0] = (new StringBuffer()).append(value);

                    this.setFont(this.graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    this.setScreenParams(15, 0, 0, 0, screenWidth, 0, 0);
                    this.drawWrappedText(this.getString(65538 + line), 5, lineY, Graphics.LEFT | Graphics.BOTTOM, 0);
                    this.drawWrappedText(this.getString(20), screenWidth - 5, lineY, Graphics.RIGHT | Graphics.BOTTOM, 0);
                }
            }
        } else if (this.resultPhase == 3) {

            lineY += 44;
            int total = this.resultValues[4];

            textArgs[0] = (new StringBuffer()).append(total);

            this.setFont(this.graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.setScreenParams(15, 0, 0, 0, screenWidth, 0, 0);
            this.drawWrappedText(this.getString(20), screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.BOTTOM, 0);
        }

    }

    public void renderResults() {
        if (this.loadingScreen == 0 && this.resultPhase != 4) {
            this.graphics.setClip(0, 0, screenWidth, screenHeight - 15);
            this.setClip(0, 0, screenWidth, screenHeight - 15);

            this.drawBackground();
            this.drawResults();
            this.drawDialogFrame();
        }
    }

    public int updateResults() {
        if (this.labelsPending == 1 && this.resultPhase != 4 && this.resultPhase != 0) {
            this.setLabels(this.getString(5), null);
            this.labelsPending = 0;
        }

        this.frameTime = 83L;
        this.keyMap = this.menuKeyMap;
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
            this.resultValues[0] = this.damageDealt >> 2;
            this.resultValues[1] = this.playerStats[17] * 10 + this.playerStats[2] * 10 / this.playerStats[3];
            if (this.gameMode != 1 && this.gameOver == 0) {
                // The time bonus is the percentage of the limit left unused, with the limit set at
                // 1000 per entry of the level's data. Example: 3 entries give a limit of 3000, and
                // a levelFrames of 1200 gives 60.
                int timeLimit = this.behaviorData[this.currentLevel].length * 1000;
                int timeLeft = timeLimit - this.levelFrames;
                if (timeLeft > 0) {
                    this.resultValues[2] = timeLeft * 100 / timeLimit;
                } else {
                    this.resultValues[2] = 0;
                }
            }

            // resultValues[3] is this level's total and resultValues[4] the running score. drawResults
            // shows lines 0 to 3 while counting, and line 4 alone in phase 3.
            this.resultValues[3] = this.resultValues[2] + this.resultValues[1] + this.resultValues[0];
            this.playerScore += this.resultValues[3];
            this.resultValues[4] = this.playerScore;
            this.dialogY = -3;
            this.renderDialog(65537, screenWidth - 4, screenHeight - 15 - 15);
        }

        if (this.resultPhase == 1) {
            ++this.resultTimer;
            if (this.resultTimer >= 36) {
                ++this.resultPhase;
            }
        }

        if (this.resultPhase == 2) {
            this.resultTimer = 36;
        }

        if (this.resultPhase == 4) {
            if (this.gameOver != 1) {
                ++this.currentLevel;
                this.levelChosen = 1;
                return 3;
            }

            this.loadingScreen = 1;
            this.nextScene = 8;
            this.scene = 8;
        }

        return 1;
    }

    // Draws up to five digits without leading zeros and returns the x after the last one
    public int drawNumber(int x, int y, int value) {
        int remainder = value;

        for (int divisor = 10000; divisor > 0; divisor /= 10) {
            int digit = remainder / divisor;
            remainder %= divisor;
            if (value >= divisor || divisor == 1 && value == 0) {
                this.drawTile(x, y, 720904 + digit, this.graphics, this.backGraphics);
                x += 7;
            }
        }

        return x;
    }

    public Image loadImage(int entry, int chunk, int tableIndex) {
        int[] entries = this.imageGroups[tableIndex];
        byte[] data = new byte[entries[entry * 3 + 2]];
        InputStream stream = this.getResource((new StringBuffer()).append("D").append(entries[entry * 3 + 0]).toString());
        this.skipBytes(stream, entries[entry * 3 + 1]);
        this.readBytes(stream, data, 0, entries[entry * 3 + 2]);
        closeStream(stream);
        return this.loadPackedImage(data, chunk, 0);
    }

    public void allocateArrays() {
        this.playerStats = new int[29];
        this.levelResults = new int[10];
        this.attackBox = new int[4];
        this.targetBox = new int[4];
        this.playMode = -1;
    }

    public void freeArrays() {
        this.playerStats = null;
        this.levelResults = null;
        this.attackBox = null;
        this.targetBox = null;
        this.playMode = -1;
    }

    public void resetGameData() {
        for (int i = 0; i < 10; i++) {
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
        // requestedMode 3 makes tick switch to the stage map scene.
        this.requestedMode = 3;
        this.savedLevel = 0;
        this.currentLevel = 0;
        this.gameOver = 0;
    }

    public void loadSaveData() {
        for (int i = 0; i < 10; i++) {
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

        this.requestedMode = 3;
        this.gameOver = 0;
    }

    public void checkFinalStage() {
        if (this.currentStage == 9 && this.playMode == 3) {
            this.gameOver = 1;

            this.gameCompleted = 1;
            this.saveSettings();
            this.playMode = -1;

            this.scene = 8;
            this.nextScene = 8;
        }
    }

    public void enterScene() {

        if (levelChosen == 1) {
            findCurrentSlot();
        }

        checkFinalStage();

        if (playMode == 0) {
            initLevel();
        }

        if (playMode == 1) {
            startResultScreen();
        }

        if (playMode == 2) {
            enterIntro();
        }

        if (playMode == 3) {
            enterStage();
        }

        if (playMode == 5) {
            enterFlight();
        }

    }

    public void updateScene() {
        if (this.playMode == 0) {
            this.requestedMode = this.updateBattle();
        }

        if (this.playMode == 1) {
            this.requestedMode = this.updateResults();
        }

        if (this.playMode == 2) {
            this.requestedMode = this.updateIntro();
        }

        if (this.playMode == 3) {
            this.requestedMode = this.updateStage();
        }

        if (this.playMode == 5) {
            this.requestedMode = this.updateFlight();
        }
    }

    public int advanceTeardown() {
        ++this.teardownStep;
        if (this.teardownStep == 1) {
            this.musicTrack = -1;
        }

        if (this.teardownStep == 2) {
            this.unloadTrack(false);
        }

        if (this.teardownStep == 3) {
            this.clearImages();
        }

        if (this.teardownStep == 4) {
            this.setLabels(null, null);
            this.resetInput();

            this.dialogImage = null;
            this.labelsPending = 1;
        }

        if (this.teardownStep > 4) {
            if (this.playMode == 0) {
                return this.finishBattle();
            }

            if (this.playMode == 1) {
                return this.finishResults();
            }

            if (this.playMode == 2) {
                return this.finishIntro();
            }

            if (this.playMode == 3) {
                return this.finishStage();
            }

            if (this.playMode == 5) {
                return this.finishFlight();
            }

            if (this.playMode == -1) {
                return 0;
            }
        }

        return -1;
    }

    public void renderScene() {
        if (this.playMode == 0) {
            this.renderBattle();
        }

        if (this.playMode == 1) {
            this.renderResults();
        }

        if (this.playMode == 2) {
            this.renderIntro();
        }

        if (this.playMode == 3) {
            this.renderStage();
        }

        if (this.playMode == 5) {
            this.renderFlight();
        }

    }

    public void tick() {

        if (this.finishFlag == 1) {
            this.finishFlag = 0;
            this.loadSaveData();
            this.requestedMode = 4;
        }

        // requestedMode is the scene the last update asked for. While it differs from the current one,
        // the old scene is torn down one step per tick before the new one is entered.
        if (this.requestedMode != this.playMode) {
            if (this.requestedMode != 0 && this.requestedMode != 2 && this.requestedMode != 5) {
                this.loadingScreen = 1;
            } else {
                this.loadingScreen = 3;
                this.getImageSlot(1);
            }

            if (this.advanceTeardown() == 0) {
                this.teardownStep = 0;
                if (this.requestedMode == 4) {
                    this.requestedMode = 0;
                }

                // Levels marked 1 in flightLevels are played in scene 5 instead of scene 0.
                if (this.requestedMode == 0 && this.flightLevels[this.currentLevel] == 1) {
                    this.requestedMode = 5;
                }

                System.gc();

                this.playMode = this.requestedMode;
                this.enterScene();

                this.frameClock = 0;
            }
        } else {
            this.updateScene();
            ++this.frameClock;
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
        if (this.imageSlot[imageId] > 0) {
            return this.imageSlot[imageId];
        } else {
            for (int slot = 1; slot < 65; ++slot) {
                if (this.sheets[slot] == null) {
                    return this.decodeImage(imageId, slot);
                }
            }

            return this.decodeImage(imageId, 0);
        }
    }

    public int decodeImage(int imageId, int slot) {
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

            for (int index = 0; index < imageId; ++index) {
                framesBefore += GameScreen.readShort(stream);
            }

            short frameCount = GameScreen.readShort(stream);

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

            sheets[slot] = loadImage("SEclub.ORG." + imageId + ".png");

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


  // Loads sounds, images and text tables one step per update and shows progress. After that it
  // dispatches update and paint to the game when scene is 0, and to the menus otherwise.

   public void drawTile(int x, int y, int frameId, Graphics g, Graphics backG) {
      int imageId = frameId >> 16;
      int frame = frameId & 0xffff;
      int slot = imageSlot[imageId];
      if (slot < 0) {
         slot = decodeImage(imageId, 0);
      }

      int transform = 0;
      // The top bit of the width marks a mirrored frame.
      if ((frameW[slot][frame] & 0x8000) != 0) {
         transform = 2;
      }

      int left = x - anchorX[slot][frame];
      int top = y - anchorY[slot][frame];
      int drawX = left;
      int drawY = top;
      int width = frameW[slot][frame] & 0x7fff;
      int height = frameH[slot][frame] & 0x7fff;
      if (drawX + width > clipX + clipW) {
         width = clipX + clipW - drawX;
      }

      if (drawY + height > clipY + clipH) {
         height = clipY + clipH - drawY;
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
            g.drawRegion(sheets[slot], frameX[slot][frame] + ((frameW[slot][frame] & 0x7fff) - drawX + left) - width,
                  frameY[slot][frame] + drawY - top, width, height, transform, drawX, drawY, 0);
         } else {
            g.drawRegion(sheets[slot], frameX[slot][frame] + drawX - left, frameY[slot][frame] + drawY - top, width, height, transform, drawX, drawY, 0);
         }
      }
   }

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

   public boolean loadStep() {
      if (textSlots[textLoadIndex] != -1) {
         loadData(textLoadIndex, textSlots[textLoadIndex]);
      }

      if (textLoadIndex == 0 && textSlots[0] == -2) {
         loadHeader();
      }

      textLoadIndex++;
      return textLoadIndex == 14;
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

      for (int slot = 1; slot < 14; slot++) {
         if (texts == null || texts[slot] == null) {
            return loadData(index, slot);
         }
      }

      return loadData(index, 0);
   }

   public int loadData(int index, int slot) {
      if (texts == null) {
         texts = new char[14][][];
      }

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
         for (int ch = readByte(data); ch != 0; ch = readByte(data)) {
            buffer[length++] = (char) ch;
         }

         texts[slot][n] = new char[length];
         System.arraycopy(buffer, 0, texts[slot][n], 0, length);
      }

      closeStream(data);
      if (index >= 0) {
         textSlots[index] = (byte) slot;
      }

      return slot;
   }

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
      paused = true;
      loadProgress = 0;
      resumed = true;
      tickCount = 0;
      hideCount++;
   }

   /**
    * Calls hideNotify first, so showing also counts as a hide and sets resumed. Only paused is
    * cleared afterwards.
    */
   public void showNotify() {
      hideNotify();
      loadProgress = 0;
      tickCount = 0;
      paused = false;
   }

   public void init() {
      currentTrack = -1;

      try {
         InputStream in = getClass().getResourceAsStream("SB");
         trackCount = (byte) in.read();
         short dataLength = readShort(in);
         trackTable = new byte[dataLength];
         readBytes(in, trackTable, 0, dataLength);
         soundCount = (byte) in.read();
         soundTypes = new byte[soundCount];
         readBytes(in, soundTypes, 0, soundCount);
         soundRanges = new short[soundCount << 1];
         readShorts(in, soundRanges, 0, soundCount << 1);
         int nameCount = in.read();
         contentTypes = new StringBuffer[nameCount];
         for (int n = 0; n < nameCount; n++) {
            contentTypes[n] = new StringBuffer();
            for (int ch = in.read(); ch != 0; ch = in.read()) {
               contentTypes[n].append((char) ch);
            }
         }

         in.close();
      } catch (Exception e) {
      }

      initPlayers(2, soundCount);
      pressQueue = new int[16];
      releaseQueue = new int[16];
      resetInput();
      setClip(0, 0, screenWidth, screenHeight);
      imageSlot = new byte[65];
      frameX = new short[65][];
      frameY = new short[65][];
      frameW = new short[65][];
      frameH = new short[65][];
      anchorX = new short[65][];
      anchorY = new short[65][];
      sheets = new Image[65];
      int image = 0;
      while (image < 65) {
         imageSlot[image++] = -1;
      }

      textSlots = new byte[14];
      stage = 0;
      int index = 0;
      while (index < 14) {
         textSlots[index++] = -1;
      }

      textArgs = new StringBuffer[20];
      random = new Random();
      shuffleRng = new Random();
      menuKeyMap = new int[35];
      levelKeyMap = new int[35];
      rideKeyMap = new int[35];
      InputStream entryStream = getResource("D0");
      skipBytes(entryStream, 0);
      readInts(entryStream, menuKeyMap, 0, 35);
      readInts(entryStream, levelKeyMap, 0, 35);
      readInts(entryStream, rideKeyMap, 0, 35);
      closeStream(entryStream);
      InputStream groupStream = getResource("D69");
      imageGroups = new int[11][];
      for (int group = 0; group < 11; group++) {
         int size = imageGroupSizes[group];
         imageGroups[group] = new int[size];
         readInts(groupStream, imageGroups[group], 0, size);
      }

      closeStream(groupStream);
      InputStream stageStream = getResource("D70");
      readInts(stageStream, skyColors, 0, 7);
      readBytes(stageStream, frameData, 0, 56);
      readBytes(stageStream, stageInfo, 0, 48);
      closeStream(stageStream);
      InputStream rowStream = getResource("D71");
      readBytes(rowStream, waveEventTypes, 0, 24);
      readBytes(rowStream, unitCode, 0, 72);
      readBytes(rowStream, wavePlacements, 0, 120);
      readBytes(rowStream, waveData, 0, 120);
      readBytes(rowStream, flightPlacements, 0, 33);
      closeStream(rowStream);
      InputStream scoreStream = getResource("D79");
      readBytes(scoreStream, spriteSets, 0, 16);
      readInts(scoreStream, unitImageRefs, 0, 128);
      readBytes(scoreStream, spriteSetRows, 0, 24);
      readBytes(scoreStream, unitStateAnims, 0, 15);
      readBytes(scoreStream, playerStateAnims, 0, 11);
      readInts(scoreStream, glyphSetSizes, 0, 21);
      closeStream(scoreStream);
      spawners = new int[3][8];
      bombs = new int[2][4];
      InputStream patternStream = getResource("D80");
      readInts(patternStream, levelSlots, 0, 27);
      readBytes(patternStream, introScript, 0, 56);
      readInts(patternStream, eventTable, 0, 33);
      closeStream(patternStream);
      InputStream gridStream = getResource("D81");
      for (int row = 0; row < 13; row++) {
         readBytes(gridStream, skillTable[row], 0, 10);
      }

      readBytes(gridStream, skillCombos, 0, 15);
      for (int row = 0; row < 15; row++) {
         readBytes(gridStream, unitTypes[row], 0, 9);
      }

      readInts(gridStream, shotAnims, 0, 21);
      closeStream(gridStream);
      saveData = new byte[68];
      saveData[0] = -1;
      playMode = -1;
      codeProgress = 0;
      init(this);
      editKeyMap = new int[35];
      // D81 is reopened past the grid data: 13*10 + 15 + 15*9 + 21*4 = 364 bytes, so editKeyMap
      // follows shotAnims.
      InputStream timeStream = getResource("D81");
      skipBytes(timeStream, 364);
      readInts(timeStream, editKeyMap, 0, 35);
      closeStream(timeStream);
   }

   public void update() {
      if (loadState == 7) {
         int hideCountAtStart = hideCount;
         soundState = getPlayerState(0);
         if (resumed) {
            soundBlocked = 1;
            restartPending = 1;
            resumePending = 1;
         } else {
            if (keyPressEdges != 0) {
               soundBlocked = 0;
            }

            if (loadingScreen == 0) {
               if (resumePending == 1) {
                  resumePending = 0;
                  labelsPending = 1;
                  // Resuming during play at playMode 0 or 5 moves to screen 22 with the
                  // cursor reset.
                  if (scene == 0 && (playMode == 0 || playMode == 5)) {
                     dialogTextId = 0;
                     scene = 22;
                     nextScene = 22;
                  }
               }

               if (redrawPending == 1) {
                  labelsPending = redrawPending;
                  redrawPending = 0;
               }
            }

            if (restartPending == 1 && scene != 22) {
               if (scene != 0) {
                  unloadTrack(false);
                  loadTrack(0);
                  trackTime = 0;
               }

               restartPending = 0;
            }

            loadingScreen = 0;
            if (scene == 0) {
               tick();
            } else {
               advanceInputFrame();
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

         if (loadState == 7) {
            loadProgress = total - 1;
            tickCount = 0;
         }
      }
   }

   public void updateMusic() {
      if (loadState == 7) {
         if (soundMode == 1 && musicTrack != -1 && soundBlocked != 1 && loadingScreen == 0 && musicTrack == playingTrack) {
            if (soundState != Player.STARTED) {
               playSound(musicTrack, 0, soundMode, 1);
            }
         } else {
            if (soundState == Player.STARTED) {
               stopSound(0);
            }

            playingTrack = musicTrack;
         }
      }
   }

   public void paint(Graphics g) {
      if (g != null && !paused) {
         this.graphics = g;
         backGraphics = g;
         this.graphics.setClip(0, 0, screenWidth, screenHeight);
         if (loadState != 7) {
            if (tickCount == 0) {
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
               tickCount = 0;
            }

            if (scene == 0) {
               renderScene();
               gameFrames++;
               sceneTicks = 0;
            } else {
               renderFrame();
            }

            if (loadingScreen != 0) {
               setLabels(null, null);
               setFont(this.graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
               int textMode = 1;
               int textY = screenHeight;
               if (loadingScreen == 1 || loadingScreen == 3) {
                  this.graphics.setClip(0, 0, screenWidth, screenHeight);
                  this.graphics.setColor(0);
                  this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                  setScreenParams(15, 12105950, 3223920, 0, screenWidth, 0, 0);
                  if (loadingScreen == 3) {
                     drawTile(screenWidth >> 1, (screenHeight >> 1) - (screenHeight - 15 >> 4), 65536, this.graphics, backGraphics);
                  }
               }

               if (loadingScreen == 2) {
                  textY = screenHeight - 15;
                  setScreenParams(15, 16777215, 0, 0, screenWidth, 0, 0);
               }

               textY -= 3;
               // Cycles loadingDots with the frame count, 0 to 3 dots.
               textArgs[0] = loadingDots[tickCount % loadingDots.length];
               drawWrappedText(getString(9), 3, textY, Graphics.LEFT | Graphics.BOTTOM, textMode);
               frameTime = 0L;
            }
         }

         if (labelsDirty == 1 && loadingScreen == 0) {
            labelsDirty = 0;
            this.graphics.setClip(0, screenHeight - 15, screenWidth, 15);
            this.graphics.setColor(-1);
            this.graphics.fillRect(0, screenHeight - 15, screenWidth, 15);
            this.graphics.setColor(0);
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.graphics.setFont(font);
            if (rightLabel != null) {
               this.graphics.drawString(charsToString(rightLabel), screenWidth - 2, screenHeight - 15 + 2, Graphics.TOP | Graphics.RIGHT);
            }

            if (leftLabel != null) {
               this.graphics.drawString(charsToString(leftLabel), 2, screenHeight - 15 + 2, Graphics.TOP | Graphics.LEFT);
            }
         }

         this.graphics = null;
         backGraphics = null;
         tickCount++;
         painted = true;
      }
   }
}
