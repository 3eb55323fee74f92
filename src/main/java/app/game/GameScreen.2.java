package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public static int screenWidth = 132;
   public static int screenHeight = 176;
   public long lastTime;
   public boolean paused = false;
   public long frameTime = 0L;
   public int animFrame = 0;
   public Graphics graphics;
   public Graphics backGraphics;
   public int menuMode = 1;
   public byte gameMode;
   public StringBuffer[] sbStrings;
   public ByteArrayInputStream[] dataStreams;
   public static Font font;
   public static int maxLineWidth;
   public static StringBuffer[] entryTexts;
   public static Graphics drawGraphics;
   public static int spaceWidth;
   public static int lineHeight;
   public static int textColor;
   public static int shadowColor;
   public static int wrapWidth;
   public static int heightRemaining;
   public static int textStart;
   public static int textOffset;
   public static char[] charBuffer = new char[64];
   public static char[] charBuf = new char[64];
   public static int imageWidth;
   public static int imageHeight;
   public int inputReadIndex;
   public int inputWriteIndex;
   public int heldKeys;
   public int stableKeys;
   public int[] pressQueue;
   public int[] releaseQueue;
   public int keyState;
   public int prevKeyState;
   public int keyPressEdges;
   public int lastInput;
   public int lastKeyFrame;
   public int repeatCount;
   public int[] keyMap;
   public int keyPadTable[][] = { new int[0], { 0 }, { 0, 0 },
      { 0, 1 }, { 0, 1, 1 },
      { 0, 0, 1, }, { 0, 0, 2 }, { 0, 1, 2 },
      { 1 }, { 1, 2 }, { 1, 1 },
      { 1, 1, 2 }, { 1, 1, 1, 1 }, { 2 }, { 2, 2 },
   };
   public int spriteSizes[][] = { { 5, 2 }, { 15, 2 }, { 7, 2 },
      { 5, 2 }, { 7, 2 }, { 2, 2 },
      { 7, 2 }, { 8, 3 }, { 15, 9 } };
   public byte codes[] = new byte[16];
   public int bitTable[] = new int[27];
   public int currentMenu = 4;
   public byte dialogState = 0;
   public byte selectedIndex = 0;
   public int clickCount = 0;
   public byte menuActive = 0;
   public int menuSelection = 0;
   public int ballCount = 0;
   public int itemTotal = 0;
   public Image dialogImage;
   public int dialogHeight;
   public int[] sceneCursors;
   public int dialogY = -1;
   public int dialogTimer = 0;
   public int dialogTextOffset = 0;
   public int dialogFlags = 0;
   public int[] rankScores;
   public int cursorIndex;
   public char[] editText;
   public int editStartTicks;
   public int editKey;
   public int[] savedKeyMap;
   public char[] nameBuffer;
   public int[] highScores;
   public char[][] highScoreNames;
   public char[][] defaultNames = {
         { 'E', 'R', 'A' }, { 'A', 'R', 'Y' }, { 'D', 'U', 'R' }, { 'B', 'R', 'O' }, { 'M', 'U', 'R' }
   };
   public int loadedState = -1;
   public int nameIndex;
   public byte difficulty;
   public byte defaultsUsed;
   public int sceneState;
   public byte[] saveData;
   public int[] editKeyMap;

   // flags: 1 = outlined text, 2 = center the block vertically on y,
   // 4 = stop when the text area is full and remember where to resume
   public static int drawWrappedText(char[] str, int x, int y, int align,
         int flags) {
      final int strLen = str.length;
      // position up to which the text has been laid out
      int committed = 0;
      // A nonzero textStart resumes layout from an earlier page instead of from the beginning.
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
      // in charBuf and is placed first on the next line.
      do {
         if ((status & 0x7) == 0) {
            char next = str[pos++];
            if (next == ' ') {
               status |= 1;

            } else if (next == 167) {
               charBuf[wordLen++] = ' ';
            } else if (next == 164) {
               status |= 7;
            } else if (next == 64) {
               status |= 3;
            } else if (next == 38) {
               // The marker is followed by a digit from 1 to 9 that selects entryTexts[digit - 1],
               // whose text is spliced into the current word.
               int entry = str[pos++] - '1';
               int entryLen = entryTexts[entry].length();

               entryTexts[entry].getChars(0, entryLen, charBuf, wordLen);
               wordLen += entryLen;
               committed = pos;

            } else {
               charBuf[wordLen++] = next;
            }

            if (pos >= strLen) {
               status |= 3;
            }
         }

         if ((status & 1) != 0) {
            // An empty word, such as one from repeated spaces, only moves the committed position.
            if (wordLen == 0) {
               committed = pos;
               status &= ~1;
            } else {
               int mw = font.charsWidth(charBuf, 0, wordLen);
               // The test is >=, so a word that would exactly reach wrapWidth also wraps. Status
               // bit 1 stays set and the word is retried after the line is flushed.
               if (lineWidth + mw >= wrapWidth) {
                  status |= 2;
               } else {
                  if (lineLen != 0) {
                     charBuffer[lineLen++] = ' ';
                     lineWidth += spaceWidth;
                  }

                  // In the measuring pass (flag 2), or with no drawGraphics, only widths are
                  // summed and charBuffer is not filled.
                  if (((flags & 2) == 0)
                        && (drawGraphics != null))
                     System.arraycopy(charBuf, 0, charBuffer,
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
               // For an outline, the text is drawn in shadowColor at the eight surrounding
               // one-pixel offsets, then in textColor on top.
               if ((flags & 1) != 0) {
                  drawGraphics.setColor(shadowColor);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x - 1, y - 1, align);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x, y - 1, align);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x + 1, y - 1, align);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x - 1, y, align);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x + 1, y, align);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x - 1, y + 1, align);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x, y + 1, align);
                  drawGraphics.drawChars(charBuffer, 0, lineLen,
                        x + 1, y + 1, align);
               }
               drawGraphics.setColor(textColor);
               drawGraphics.drawChars(charBuffer, 0, lineLen, x, y, align);
            }
            lineLen = 0;
            lineWidth = 0;
            y += lineHeight;
            textHeight += lineHeight;
            status &= ~2;

            // With flag 4, stop before a line that would overflow heightRemaining, or once the end
            // marker has been handled (status is then exactly 4).
            if (((flags & 4) != 0)
                  && ((textHeight + lineHeight > heightRemaining) || (status == 4))) {
               break;
            }
         }
      } while (committed < strLen || status != 0);

      if ((flags & 2) != 0) {
         // The first pass only measured. y has moved down by textHeight, so y - textHeight is the
         // requested y, and the extra half height centers the block on it. For y 50 and three 12
         // px lines: 86 - 36 - 18 = 32, so the block is drawn from 32 to 68.
         return (drawWrappedText(str, x, y - textHeight - (textHeight >> 1), align,
               flags & ~2));
      }

      if ((flags & 4) != 0) {
         // textOffset is where the next page resumes, or 0 once the whole text was consumed.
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
         // On any failure this returns null, and imageWidth and imageHeight keep their previous
         // values.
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

      // The last 16 bytes hold big-endian offsets of the first image chunk, the first palette
      // chunk and the trailing data.
      int firstChunkOffset = readInt(src, src.length - 16);
      int paletteOffset = readInt(src, src.length - 12);
      int tailOffset = readInt(src, src.length - 8);
      // A chunk's size is its 4-byte big-endian length plus 12. Adding 256 and masking turns each
      // signed byte into 0 to 255.
      int tailSize = (src[tailOffset] << 24 | (src[tailOffset + 1] + 256 & 0xff) << 16
            | (src[tailOffset + 2] + 256 & 0xff) << 8 | src[tailOffset + 3] + 256 & 0xff) + 12;
      int chunkSize = (src[firstChunkOffset] << 24 | (src[firstChunkOffset + 1] + 256 & 0xff) << 16
            | (src[firstChunkOffset + 2] + 256 & 0xff) << 8 | src[firstChunkOffset + 3] + 256 & 0xff) + 12;

      int pos;
      if (index == 0) {
         pos = firstChunkOffset;
      } else {
         index--;
         // Every image chunk has the size of the first, and the others follow the trailing data.
         // So index 3 starts at tailOffset + tailSize + 2 * chunkSize.
         pos = tailOffset + tailSize + chunkSize * index;
      }

      // Skips paletteIndex palette chunks, each by its own size.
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
      // The chosen chunk overwrites the first one in place, which relies on all image chunks
      // sharing one size.
      System.arraycopy(src, pos, bitmapData, firstChunkOffset, chunkSize);
      // The chosen palette goes at tailOffset with the trailing data after it, so the output is
      // tailOffset + paletteCopySize + tailSize bytes.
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

      // Scales val into the inner width w - 4, multiplying before dividing. For w 54, val 25 and
      // maxVal 100 the bar is 12 px. maxVal must not be 0.
      w = val * newW / maxVal;
      canvas.setColor(progressColor);
      canvas.fillRect(x + 2, y + 2, w, h - 4);
   }

   /**
    * Maps a key code to a keyMap index. The explicit codes are checked before getGameAction so
    * they never turn into game actions. Unknown keys give 34, so keyMap needs at least 35 entries.
    */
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

      lastKeyFrame = animFrame;

      // repeatCount counts consecutive presses of the same key; handleTextEdit uses it to choose
      // letters by multi-tap.
      if (lastInput == key)
         repeatCount++;
      else
         repeatCount = 1;
      lastInput = key;

      pressKeys(keyMap[keyToIndex(key)]);
   }

   public void pressKeys(int keys) {
      heldKeys |= keys;
      // Each event takes its own slot in a 16-slot ring. A press and a release arriving between
      // frames are therefore replayed on separate frames, and a short tap is still seen.
      pressQueue[inputWriteIndex++] |= keys;
      inputWriteIndex &= 0xf;
   }

   public void releaseKeys(int keys) {
      heldKeys &= ~keys;
      releaseQueue[inputWriteIndex++] |= keys;
      inputWriteIndex &= 0xf;
   }

   public void latchKeyState() {
      // Reads heldKeys directly and bypasses the queue, so a tap shorter than a frame can be
      // missed here.
      keyState = heldKeys;
      keyPressEdges = (keyState ^ prevKeyState) & keyState;
      prevKeyState = keyState;
   }

   public void advanceInputFrame() {
      stableKeys &= ~releaseQueue[inputReadIndex];
      stableKeys |= pressQueue[inputReadIndex];
      releaseQueue[inputReadIndex] = pressQueue[inputReadIndex] = 0;

      // The read index only advances while it is behind the write index. Once caught up, it keeps
      // reading the slot that the next event will fill.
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
      // With read index 15 and write index 0, the first advanceInputFrame reads an empty slot and
      // then steps to slot 0, where the first event lands.
      inputReadIndex = 15;
   }

   public void saveSettings() {
      // Record layout: bytes 0-3 length, 5 menuMode, 6 selectedIndex, 7 difficulty, 8-75 saveData,
      // 76-95 five 4-byte scores, 96-110 five 3-char names.
      byte[] data = new byte[111];

      data[5] = (byte) menuMode;
      data[6] = selectedIndex;
      data[7] = difficulty;
      System.arraycopy(saveData, 0, data, 8, 68);
      for (int i = 0; i < 5; i++) {
         writeInt(highScores[i], data, 76 + 4 * i);
         for (int j = 0; j < 3; j++)
            data[96 + i * 3 + j] = (byte) highScoreNames[i][j];
      }

      writeInt(data.length, data, 0);

      // If saveRecord does not report the full length, a header of 0 is written so loadSettings
      // rejects the record and uses defaults.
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
      // Only a record whose header equals 111 is accepted.
      if (data != null && readInt(data, 0) == 111) {
         menuMode = data[5];
         selectedIndex = data[6];
         difficulty = data[7];

         for (int i = 0; i < 5; i++) {
            highScores[i] = readInt(data, 76 + 4 * i);
            for (int j = 0; j < 3; j++)
               highScoreNames[i][j] = (char) data[96 + i * 3 + j];
         }
         System.arraycopy(data, 8, saveData, 0, 68);
         defaultsUsed = 0;
      } else {
         menuMode = 1;
         saveData[0] = -1;
         difficulty = 0;

         defaultsUsed = 1;
         for (int i = 0; i < 5; i++) {
            // Default scores fall as 5000 / rank: 5000, 2500, 1666, 1250, 1000.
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

   public void renderDialog(int mesage_id, int dialogWidth, int mask) {
      setFont(null, 0, 0, 0);
      setScreenParams(15, 0xB8B8DE, 0x313170, 0, dialogWidth - 3 - 2, mask, dialogTimer);
      int paging = 0;
      // Dialog flag bits 0x10 and 8 enable paging: only what fits is drawn, and dialogTextOffset
      // records where to continue.
      if (((dialogFlags & 0x10) != 0) || ((dialogFlags & 8) != 0))
         paging = 4;
      int ftext = paging | 1;
      // This pass is used only for its returned height, to which 4 px of padding is added.
      int dialogHeight = drawWrappedText(getString(mesage_id), 0, 0, Graphics.HCENTER | Graphics.TOP, ftext);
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
      setFont(g, 0, 0, 0);
      // The second pass (flag 2) centers the text on half the image height.
      drawWrappedText(getString(mesage_id), dialogWidth >> 1, toMiddle,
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

         // Shift binds weaker than subtraction, so this is (screenWidth - width) / 2.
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
         // (clickCount >> 2) & 1 toggles every 4 ticks, so the two tiles bob by one pixel.
         drawTile(cx, y - ((clickCount >> 2) & 1), 0x50000, graphics, backGraphics);
         drawTile(cx, y + dialogHeight + ((clickCount >> 2) & 1), 0x50001, graphics, backGraphics);
      }

   }

   /**
    * Returns -1 on bit 0x80, menuSelection + mainPos on bit 0x10, and 128 while still choosing.
    * With dialog flag 0x10 set, no input is handled.
    */
   public int handleMenuInput(final Graphics g,
         final int[] header, int mainPos, int itemCount) {
      if ((dialogFlags & 0x10) == 0) {
         if (clickCount == 0 && menuActive == 0)
            menuSelection = sceneCursors[currentMenu];
         // dialogState 1 requests that the current item's header text be re-rendered above the
         // bottom area.
         if (dialogState == 1) {
            dialogY = -2;
            renderDialog(header[menuSelection + mainPos], screenWidth, 0);
            dialogTimer = 0;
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

   /**
    * Multi-tap name entry. Returns 0 on the first call or after a change, 1 on confirm, and 128
    * otherwise.
    */
   public int handleTextEdit(char[] txtplayer, int energyStars) {
      if (clickCount == 0 && menuActive == 0) {
         editStartTicks = 0;
         cursorIndex = 0;
         editText = new char[energyStars];
         System.arraycopy(txtplayer, 0, this.editText, 0, energyStars);
         // Input is reset on switching to editKeyMap so keys held under the old map do not carry
         // over. savedKeyMap is restored on confirm.
         if (keyMap != editKeyMap) {
            resetInput();
            savedKeyMap = keyMap;
            keyMap = editKeyMap;
         }
         return 0;
      }
      if (keyPressEdges != 0) {
         this.editStartTicks = this.clickCount;
         if (lastInput >= KEY_NUM0 && lastInput <= KEY_NUM9) {
            char[] t = getString(lastInput - KEY_NUM0 + 0x20019);
            // A different digit first advances the cursor, unless no letter is pending. It also
            // resets repeatCount, which keyPressed had set to 1, so the first press gives the
            // key's first letter and each repeat gives the next.
            if (this.editKey != lastInput) {
               if (this.editKey != 0 && cursorIndex < energyStars - 1)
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
         if (cursorIndex < energyStars - 1) {
            if ((keyPressEdges & 2) != 0)
               ++cursorIndex;
         }
         if ((keyPressEdges & 0xc) != 0) {
            char[] t = getString(0x20018);
            char c = editText[cursorIndex];

            String str = new String(t);
            // A character missing from the set gives -1. It then becomes the first character when
            // stepping forward, or the last when stepping back.
            int i = str.indexOf(c);
            {
               ++i;
               // Only bit 4 on its own steps backward; combined with other bits it steps forward.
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
      } else if (clickCount - this.editStartTicks > 15 && cursorIndex < energyStars - 1 && this.editKey != 0) {
         this.editKey = 0;
         this.repeatCount = 0;
         ++cursorIndex;
      }
      return 128;
   }

   public int drawEntryList(final int startIndex) {
      setFont(graphics, 0, 0, 0);
      int y = 5 + dialogHeight;
      // Rows are 22 px apart and bottom aligned. Returns the first row that no longer fits above
      // the bottom area, or -1 when all rows were drawn.
      for (int i = startIndex; i < 5; ++i) {
         for (int j = 0; j < 3; ++j)
            nameBuffer[j] = highScoreNames[i][j];
         y += 22;
         if (y > screenHeight - 15 - 3) {
            return i;
         }
         // entryTexts[1] and entryTexts[0] are set before each draw for the placeholders in the
         // row strings.
         entryTexts[1] = new StringBuffer().append(new StringBuffer()
               .append(i + 1).append(". ").append(nameBuffer[0])
               .append(nameBuffer[1]).append(nameBuffer[2]).toString());
         drawWrappedText(getString(0x20017), 5, y, Graphics.LEFT | Graphics.BOTTOM, 0);
         int highScore = highScores[i];
         entryTexts[0] = new StringBuffer().append(highScore);
         drawWrappedText(getString(20), screenWidth - 5, y, Graphics.RIGHT | Graphics.BOTTOM, 0);
      }
      return -1;
   }

   public void init(GameScreen roseView) {
      sceneCursors = new int[32];
      this.dialogImage = null;

      this.highScores = new int[5];
      this.highScoreNames = new char[5][3];
      nameBuffer = new char[3];

      // loadSettings writes highScores and highScoreNames, so both are allocated first.
      loadSettings();

      rankScores = new int[32];
      InputStream inrank = getResource("D79");
      // The ranking scores are 32 ints stored after the first 662 bytes of the resource.
      skipBytes(inrank, 662);
      readInts(inrank, this.rankScores, 0, 32);
      closeStream(inrank);
   }

}
