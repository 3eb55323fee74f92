package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// 게임 화면 (GameCanvas)
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public static int screenWidth = 132;
	public static int screenHeight = 176;

	public long frameTime;

	public long elapsedTime = 0L;

	public char[] nameChars = null;

	public int animFrame2 = 0;

	public Graphics graphics;

	public Graphics backGraphics;

	public byte auxByteA;

	public byte auxByteB;

	public StringBuffer[] labels;

	public ByteArrayInputStream[] dataStreams;

	public static int elapsedSeconds;

	public static char[] charBuffer = new char[64];

	public int inputReadIndex;

	public int[] laneData;

	public int[] cellSizes;

	public int keyState;

	public int[] activeTable;

	public Random random;

	public int[] altTable;
	public int[] choiceIndexes;

	public int[] colorPalette = new int[7];
	public byte[] keyTable = new byte[48];
	public int[][] frameIndices = { { 1 }, { 1 }, { 1 }, { 3 }, { 3 }, { 7 }, { 7 }, { 6, 5 }, { 8 }, { 8 }, { 4 }, { 4 } };
	public byte[] slotTypes = { 14, 13, 12 };
	public byte[] enemyKinds = { 2, 5, 9 };
	public byte[] patternData = new byte[33];
	public int[][] spriteSizes = { { 5, 2 }, { 15, 2 }, { 7, 2 }, { 5, 2 }, { 7, 2 }, { 2, 2 }, { 7, 2 }, { 8, 3 }, { 15, 9 } };
	public byte[] statusBytes = new byte[16];
	public int[] workBuffer = new int[128];
	public int[] frameSizes = new int[21];
	public byte[][] glyphRows = new byte[7][];
	public byte[][] animations = new byte[7][];
	public int[] levelSlots = new int[27];
	public byte[] introScript = new byte[56];
	public byte[][] cellTable = new byte[15][9];
	public byte[] orderTable = { 1, 3, 6, 2, 5, 0 };
	public int animCodeA = 4;
	public int animCodeB = 4;
	public int sceneIndex = 0;
	public int activeSlot = 0;
	public int auxCounter = 0;
	public int auxIndex;
	public char[] textChars;
	public int auxState;
	public int routeValue;
	public int loadStep2 = 0;
	public int resultFlag = 0;
	public int eventArmed;
	public int gameMode;
	public int currentLevel;
	public int savedLevel;
	public int auxFlag;
	public int countdown;
	public int activeCount;
	public int frameCounter;
	public int currentUnit;
	public int buttonHeight;
	public int levelIndex;
	public int scrollPos2;
	public Image backgroundImage;
	public Image overlayImage;
	public int frameCount;
	public int hasOverlay;
	public int leftBound;
	public int maxScroll;
	public int baseY2;
	public int bottomMargin;
	public int[][] entities;
	public int[] drawOrder;
	public int[][] enemies;
	public int[] playerStats;
	public int[][] shooterStats;
	public int[][] introActors;
	public int[][] partySlots;
	public Image[] frames;
	public Image[] frameImages;
	public int[][] strikeSlots;
	public int[] actorState;
	public int gameMode2;
	public int helperMode;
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
	public int pendingCount;
	public int[] counters2 = new int[6];
	public int challengeLevel;
	public int lastEvent;
	public int bonusCount;
	public int damageDealt;
	public int frameClock;
	public int difficulty = 1;
	public int drawMode = 0;
	public int pendingOffset;
	public int queuedValue;

	// 두 개의 낙하 공격 슬롯 상태 갱신 (4 = 비활성)
	public void updateEnemies() {
		for (int state = 0; state < 2; ++state) {
			int initStateX = strikeSlots[state][0];
			if (initStateX != 4) {
				int animTick = strikeSlots[state][2];
				int timer = strikeSlots[state][3];
				int worker = strikeSlots[state][1];

				if (initStateX == 0) {
					// Java's % keeps the sign, so offset spans -19..19 around the player x, and
					// clipY is folded to 0..31 below.
					int offset = random.nextInt() % 20 + entities[0][0];
					int clipY = random.nextInt() % 32;
					if (clipY < 0) {
						clipY = -clipY;
					}
					animTick = 160;
					worker = addEntity(8, state, offset, clipY);
					initStateX = 1;
					timer = 5;
				} else if (initStateX == 1) {
					if (--timer <= 0) {
						initStateX = 2;
						timer = 0;
					}
				} else if (initStateX == 2) { // 높이가 줄어들며 낙하
					// From 160 at 8 per frame the fall takes 20 frames; attackTargets fires on the
					// last four values (24, 16, 8, 0).
					animTick -= 8;

					if ((animFrame2 & 1) == 0) {
						++timer;
					}

					if (animTick < 25) {
						attackTargets(worker, 3, false);
					}

					if (animTick <= 0) {
						initStateX = 3;
						// Flag 0x10 stays set for 5 frames after landing; then the entity's [2] is
						// cleared and the slot goes idle (4).
						entities[worker][5] |= 0x10;
						timer = 5;
					}
				} else if (initStateX == 3 && --timer <= 0) {
					entities[worker][5] &= ~0x10;
					initStateX = 4;
					entities[worker][2] = 0;
				}

				// State lives in locals during the update and is written back once, so each branch
				// sets only what it changes.
				strikeSlots[state][0] = initStateX;
				strikeSlots[state][2] = animTick;
				strikeSlots[state][3] = timer;
				strikeSlots[state][1] = worker;
			}
		}
	}

	public void setGameMode(int mode) {
		this.gameMode2 = mode;
		actorState[9] = 0;

		// Mode 1 starts at phase 5, the drop from above. updateActor runs at once, so the entity
		// exists before the next frame.
		if (gameMode2 == 1) {
			actorState[0] = 5;
		} else {
			actorState[0] = 0;
		}

		helperMode = 0;
		actorState[6] = 0;
		actorState[5] = 0;
		actorState[7] = 5;

		if (challengeLevel == 0)
			actorState[8] = 12;
		else
			actorState[8] = 13;

		updateActor();
	}

	// 플레이어 등장/퇴장 상태 갱신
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

			// In challenge level 5, phases 11 and 13 become 4-tick slides, and x is reset to
			// cameraPos - 1 each frame before the phase moves it.
			if (challengeLevel == 5) {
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

			if (phase == 2) { // 오른쪽으로 등장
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
			} else if (phase == 4) { // 왼쪽 이동
				x -= 2;
				if (tick >= duration) {
					phase = 0;

					actor[2] = 0;

					for (int lp = 0; lp < 15; lp++) {
						if (entities[lp][2] == 2) {
							int idx = entities[lp][3];
							int[] enemy = enemies[idx];
							enemy[17] = 2;
							// Multiplication runs before the shift: playerStats[25] = 3 gives 25 *
							// 12 >> 3 = 37.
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

			if (phase == 7) { // 위쪽으로 퇴장
				y -= 3;
				if (y < -floorY) {
					phase = 0;
				}
			} else if (phase == 12) {
				// tick grows each frame, so the slide speeds up here and slows down in phase 14.
				x -= tick * 1;
				if (tick >= duration) {
					phase = 15;
				}
			} else if (phase == 14) {
				x -= (4 - tick) * 1;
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

				if (gameMode2 == 0) {
					for (int i = 0; i < 3; ++i) {
						int[] shooter = shooterStats[i];
						if (shooter[2] != 1) {
							shooter[2] = 1;
							int idx = shooter[4];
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

			// This re-reads actorState[1] because phases 1 and 5 replace it with a new entity;
			// writing through stateIdx would move the old one.
			int current = actorState[1];

			actorState[0] = phase;
			actorState[11] = tick;
			actorState[5] = duration;
			entities[current][0] = x;
			entities[current][1] = y;
		}
	}

	// 카메라 위치 조정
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

		// 고정 중에는 화면을 위아래로 흔든다
		if (holding == 1) {
			shake = 1;
			if ((frameClock & 1) == 0) {
				shake = -1;
			}
		}

		if (challengeLevel == 0) {
			// The target leads the player by a quarter screen: with width 132 it is px - 33, or px
			// - 99 when direction is -1.
			target = px - (screenWidth >> 1) + (direction * screenWidth >> 2);
			if (target < leftBound) {
				target = leftBound;
			}

			// The maxScroll clamp runs last, so it wins when the window is narrower than the
			// screen.
			if (target + screenWidth > maxScroll) {
				target = maxScroll - screenWidth;
			}
		} else {
			// frameCounter starts at -1, and -1 / 3 is 0 in Java, so the auto-scroll begins at 3
			// px per frame.
			cameraPos += 3 + frameCounter / 3 * 1;
		}

		// With height 176 the play area is 161 rows, so the base is 80 + 40 - py plus the
		// one-pixel shake.
		int top = (screenHeight - 15 >> 1) + (screenHeight - 15 >> 2) - py + shake;
		if (top > baseY2) {
			top = baseY2;
		}

		if (screenHeight - 15 - top > bottomMargin) {
			top = screenHeight - 15 - bottomMargin;
		}

		// The camera steps 6 px per frame and snaps to the target if a step overshoots. It only
		// follows in mode 0 while the actor is idle.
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
			// levelSlots holds 9 triples of level, type and slot value. A level match with the
			// wrong type keeps scanning.
			if (levelSlots[idx * 3 + 0] == savedLevel) {
				currentSlot = idx;

				if (challengeLevel == 0 && levelSlots[idx * 3 + 1] == 0) {
					currentLevel = levelSlots[idx * 3 + 0];
					lastEvent = 2;
					challengeLevel = 2;
					break;
				}
				if (challengeLevel == 3 && levelSlots[idx * 3 + 1] == 1) {
					currentLevel = levelSlots[idx * 3 + 0];
					lastEvent = 2;
					challengeLevel = 2;
					break;
				}
			}
		}

		bonusCount = 0;
	}

	// 라운드 시작 상태 초기화
	public void resetRound() {
		resetLevel();
		baseY = screenHeight - 15 >> 1;

		subState2 = 0;
		loadStep2 = 0;
		introActors = new int[4][6];

		resultFlag = 0;
		slotIndex = 0;
	}

	public int freeResources() {
		introActors = null;
		entities = null;
		drawOrder = null;
		frames = null;
		frameImages = null;
		backgroundImage = null;
		overlayImage = null;

		return 0;
	}

	public void renderFrame2() {
		if (drawMode == 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight - 15);
			setClip(0, 0, screenWidth, screenHeight - 15);
			drawIntroScene();
			drawFooter();
			drawEntities(0);
		}
	}

	public int updateIntro() {
		// 83 ms per frame, about 12 frames per second.
		frameTime = 83L;
		activeTable = altTable;
		if (loadStep2 != 100) {
			loadAssetStep();
		} else if (subState2 == 0) {
			drawMode = 3;
			int slot = slotIndex;
			int step = resultFlag;
			// 스크립트 한 줄: 종류, 위치, 값, 슬롯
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
				renderTiles(kind);
				++slotIndex;
			}
			++resultFlag;
			if (resultFlag == 14) {
				if (screenHeight - 15 - baseY > bottomMargin) {
					baseY = screenHeight - 15 - bottomMargin;
				}
				unloadImage(1);
				subState2 = 2;
				sortDrawOrder();
				drawMode = 0;
			}
		} else if (subState2 == 2) {
			activeSlot = levelSlots[currentSlot * 3 + 2];
			animCodeA = 23;
			animCodeB = 23;
			subState2 = 4;
		} else if (subState2 == 4) {
			currentLevel = savedLevel;
			if (levelSlots[currentSlot * 3 + 1] == 0) {
				return 0;
			}
			// Returns 2 while the intro runs, then 0 or 3 depending on the slot's type entry.
			return 3;
		}

		return 2;
	}

	// 스테이지 데이터를 단계별로 읽어들인다.
	public void loadStage() {
		drawMode = 3;
		if (loadStep2 == 0) {
			frameCount = frameIndices[levelIndex].length;
			frameImages = new Image[frameCount];

			for (int i = 0; i < frameCount; ++i) {
				int frameId = frameIndices[levelIndex][i] + 1;
				frameImages[i] = loadImage(0, keyTable[levelIndex * 4 + 0], frameId);
			}
		}

		if (loadStep2 == 1) {
			hasOverlay = 0;
			bottomMargin = 56;
			buttonHeight = frameImages[0].getHeight();

			if (keyTable[levelIndex * 4 + 2] == 1) {
				int width = frames[0].getWidth();
				int height = 0;
				int tiles = 0;
				// Tiles are added until they cover the space between the button image and floorY.
				// If it is already covered, no overlay is made.
				while (height < floorY - buttonHeight) {
					height += frames[0].getHeight();
					tiles++;
					hasOverlay = 1;
				}

				// 바닥 아래를 채울 세로 타일 이미지
				if (hasOverlay == 1) {
					overlayImage = Image.createImage(width, height);
					int tileY = height;
					Graphics overlayGraphics = overlayImage.getGraphics();
					for (int t = 0; t < tiles; ++t) {
						// The BOTTOM | LEFT anchor, with tileY starting at height, stacks tiles
						// upward from the bottom of the overlay.
						overlayGraphics.drawImage(frames[0], 0, tileY, 0x20 | 4);
						tileY -= frames[0].getHeight();
					}
				}
			}
		}

		if (loadStep2 == 2) {
			getImageSlot(5);
		}

		if (loadStep2 == 3) {
			for (int i = 0; i < 7; i++) {
				InputStream resourceStream = getResource(new StringBuffer().append("D").append(72 + i).toString());
				// Each resource from D72 to D78 holds width * height glyph bytes, then two bytes
				// per animation frame.
				int size = frameSizes[i * 3 + 1] * frameSizes[i * 3 + 0];
				glyphRows[i] = new byte[size];
				readBytes(resourceStream, glyphRows[i], 0, size);

				int animSize = frameSizes[i * 3 + 2] << 1;
				animations[i] = new byte[animSize];
				readBytes(resourceStream, animations[i], 0, animSize);

				closeStream(resourceStream);
			}
		}

		if (loadStep2 == 4) {
			getImageSlot(11);
		}

		if (loadStep2 == 6) {
			getImageSlot(7);
		}

		if (loadStep2 == 7) {
			getImageSlot(64);
		}

		if (loadStep2 == 8) {
			renderTiles(13);
		}

		if (loadStep2 == 9) {
			for (int i = 0; i < 15; i++) {
				if (entities[i][4] == frameCounter - 2) {
					entities[i][2] = 0;
				}
			}
		}

		if (loadStep2 == 10) {
			getImageSlot(7);
		}

		if (loadStep2 == 11) {
			getImageSlot(12);
		}

		// Steps 12 to 14 fill party slots 0 to 2, one per call, so slotTypes needs three entries.
		// Step 14 also runs the completion block below.
		if (loadStep2 >= 12) {
			int slot = loadStep2 - 12;
			byte type = slotTypes[slot];
			partySlots[slot][0] = type;
			renderTiles(cellTable[type][6]);
		}

		// 로딩 완료
		if (loadStep2 == 14) {
			unloadImage(1);
			// Reseeding makes the random sequence of each stage repeat from the same start.
			random.setSeed(0L);
			System.gc();
			loadStep2 = 99;
			drawMode = 0;
		}

		// loadStep2 advances once per call. Step 14 sets it to 99, so this makes it 100, the value
		// callers test to know loading is done.
		++loadStep2;
	}

	public void drawBackdrop() {
		int color = colorPalette[keyTable[levelIndex * 4 + 3]];
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight - 15);

		// 레이어마다 다른 속도로 스크롤
		for (int layer = 0; layer < frameCount; ++layer) {
			// Each layer scrolls at half the speed of the next: with two layers, layer 0 moves at
			// scrollPos2 / 2 and layer 1 at full speed.
			drawTiled(frameImages[layer], scrollPos2 >> frameCount - layer - 1, baseY + 56, 0x20 | 4);
		}
	}

	public void drawObstacles() {
		for (int o = 0; o < 3; ++o) {
			int spawnX = laneSpawns[o][0];

			if (spawnX != 0) {
				int fx = spawnX - cameraPos;
				int fy = laneSpawns[o][1] + baseY;

				drawTile(fx, fy, 786432 + laneSpawns[o][2], graphics, backGraphics);

				for (fy += 4; fy < screenHeight - 15; fy += 24) {
					drawTile(fx, fy, 786434, graphics, backGraphics);
				}
			}
		}
	}

	public void initGame() {
		resetLevel();

		enemies = new int[3][23];
		shooterStats = new int[3][6];
		partySlots = new int[3][4];
		actorState = new int[12];
		laneSpawns = new int[3][3];

		nextState = 0;
		loadStep2 = 0;

		setGameMode(1);
		int[] playerStats = this.playerStats;
		this.playerStats[3] = 40;
		playerStats[2] = 40;
		gameMode = 1;

		energy = 100;
		stunTimer = 0;
		for (int i = 0; i < enemyKinds.length; ++i) {
			// If no entry matches, routeIndex keeps its previous value; with duplicates the last
			// match wins.
			if (enemyKinds[i] == currentLevel) {
				routeIndex = i;
			}
		}

		for (int i = 0; i < 3; i++) {
			// 14 marks an enemy slot as free, and 1 marks a shooter as inactive, the values the
			// update loops test.
			enemies[i][0] = 14;
		}

		for (int i = 0; i < 3; i++) {
			shooterStats[i][2] = 1;
		}

		for (int i = 0; i < 3; i++) {
			counters2[i] = 0;
		}

		damageDealt = 0;
		frameCounter = -1;
		eventArmed = 1;
		endFlag = 0;
		dead = 0;
	}

	public int releaseGame() {
		enemies = null;
		shooterStats = null;
		partySlots = null;
		actorState = null;
		entities = null;
		drawOrder = null;
		laneSpawns = null;
		frames = null;
		frameImages = null;
		backgroundImage = null;
		overlayImage = null;

		return 0;
	}

	public void renderGame() {
		if (drawMode == 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight - 15);
			setClip(0, 0, screenWidth, screenHeight - 15);

			drawBackdrop();
			drawObstacles();
			drawEntities(0);
			drawHud();
			if (nextState == 3 || nextState == 4) {
				drawEdgeShadow();
			}
		}
	}

	public int updateGame() {
		// difficulty 1 on entering state 1 shows the first label once, then is cleared.
		if (difficulty == 1 && nextState == 1) {
			setLabels(getString(0), null);
			difficulty = 0;
		}

		frameTime = 83L;

		activeTable = choiceIndexes;

		if (nextState == 0) {
			if (loadStep2 != 100) {
				loadStage();
				drawMode = 1;
			} else {
				findPendingEvent();
				difficulty = 1;
				nextState = 1;
			}
		} else if (nextState == 1) {
			int[] player = entities[0];

			helperMode = 0;
			leftBound = cameraPos;
			maxScroll = cameraPos + 160;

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
						// While stunTimer is nonzero, energy drains 10 per frame; otherwise it
						// regains 1, up to 100.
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

				// 상하 이동 입력
				if (prevState != 6) {
					int steerInput = 0;

					if ((keyState & 4) != 0) {
						steerInput = -1;
					} else if ((keyState & 8) != 0) {
						steerInput = 1;
					} else {
						if (steerDelta > 0) {
							// With no input, steerDelta decays one step per frame. A reversal
							// drops it to 0 first, and it then ramps by one per frame up to ±5.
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

				// Energy at 0 clears helperMode and stunTimer and starts a 20-frame cooldown.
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

							// An enemy is hit when it is within 18 px vertically of the player's y
							// - 7 and no more than 15 px past the right screen edge.
							int distance = player[1] - 7 - enemyY;
							if (distance < 0) {
								distance = -distance;
							}

							if (distance < 18 && enemyX < cameraPos + screenWidth + spriteSizes[1][0]) {
								enemies[i][4] = -1;
								if (enemies[i][12] == -1) {
									enemies[i][12] = 10;
								}
							}
						}
					}
				}

				// 화면 왼쪽으로 벗어난 사슬 제거
				int activeLinks = 3;
				for (int i = 0; i < 3; ++i) {
					// A chain counts as gone once it is more than 31 px left of the camera. An
					// empty slot (x 0) also counts as gone once cameraPos exceeds 31.
					if (laneSpawns[i][0] - cameraPos + 31 < 0) {
						laneSpawns[i][0] = 0;
						--activeLinks;
					}
				}

				// 모든 사슬이 사라지면 다음 웨이브 배치
				if (prevState != 6 && activeLinks == 0 && activeCount == 0) {
					++frameCounter;

					// frameCounter starts at -1, so the first wave uses index 0. Past the last
					// wave the goal entity spawns and endFlag stops further waves.
					if (frameCounter < wavePlans[currentLevel].length) {
						currentUnit = wavePlans[currentLevel][frameCounter];
						for (int i = 0; i < 3; i++) {
							// Each byte packs a lane in bits 3-6 and a party slot in bits 0-2;
							// lane 15 leaves that slot empty.
							byte lane = (byte) (patternData[currentUnit * 3 + i] >> 3 & 0xf);
							byte party = (byte) (patternData[currentUnit * 3 + i] & 7);

							if (lane != 15) {
								int kind = partySlots[party][0];
								int free;
								// An enemy slot whose [0] is 14 is free. The same index is used
								// for laneSpawns, tying each enemy to one chain.
								for (free = 0; enemies[free][0] != 14; free++) {
								}

								enemies[free][0] = 0;
								enemies[free][15] = kind;
								enemies[free][20] = 3;
								enemies[free][21] = lane;

								// Lanes form a 3-row grid: lane 4 gives x = cameraPos + 160 + 32 +
								// 5 and y = 18 + 2 = 20.
								laneSpawns[free][0] = lane / 3 * 32 + lane % 3 * 5 + cameraPos + 160;
								laneSpawns[free][1] = lane % 3 * 18 + 9 - 7;

								int flip = random.nextInt() % 2;
								if (flip < 0) {
									flip = -flip;
								}
								laneSpawns[free][2] = flip;
							}
						}
					} else {
						collectedCount = addEntity(4, 2, cameraPos + screenWidth + 10, player[1] - 18);
						endFlag = 1;
					}
				}

				updateEntities();
				moveShots();

				if (playerStats[4] != 0) {
					int damage = playerStats[4];
					playerStats[2] -= damage;
					actorState[0] = 9;
					// Health ends the run only once it drops below 0; exactly 0 survives.
					if (playerStats[2] < 0) {
						playerStats[2] = 0;
						nextState = 3;
						// countdown 140 falls by 8 per frame in state 3, so the exit takes 18
						// frames.
						countdown = screenWidth + 8;
						dead = 1;
					}
				}

				playerStats[4] = 0;
			} else if (entities[collectedCount][0] < cameraPos + 28) {
				entities[collectedCount][2] = 0;
				++playerStats[17];
				nextState = 2;
				actorState[0] = 7;
				countdown = 12;
			}

			sortDrawOrder();

			if ((keyState & 0x2000) != 0) {
				animCodeA = 25;
				animCodeB = 25;
			}
		} else if (nextState == 2) {
			countdown--;
			if (countdown == 0) {
				nextState = 3;
				countdown = screenWidth + 8;
			}
		} else if (nextState == 3) {
			countdown -= 8;
			if (countdown <= 0) {
				if (dead == 1) {
					activeSlot = 24;
					animCodeB = 22;
					animCodeA = 22;
				}

				nextState = 4;
			}
		} else if (nextState == 4) {
			currentLevel = savedLevel;
			return 1;
		}

		if (nextState != 0) {
			updateCamera();
			updateActor();
		}
		// 5 keeps the game running; 1 is returned once the exit sequence ends.
		return 5;
	}
}
