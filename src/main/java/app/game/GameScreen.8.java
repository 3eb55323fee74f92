package app.game;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Game canvas: this part moves the enemy units, fires and moves their shots,
// and draws and updates the spawners.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public static int screenWidth = 132;
	public long elapsedTime = 0L;
	public Graphics graphics;
	public StringBuffer[] labels;
	public static char[] charBuffer = new char[64];
	public Random random;
	
	public byte[] keyTable = new byte[48];

	public int[][] spriteSizes = {{5, 2},{15, 2},{7, 2},{5, 2},{7, 2},{2, 2},{7, 2},{8, 3},{15, 9}};
	public byte[] frameIndex3 = new byte[24];
	public byte[] byteTable = new byte[15];
	public byte[][] animations = new byte[7][];
	public byte[][] cellTable = new byte[15][9];
	public int animCodeB = 4;
	public int ballCount = 0;

	public int gameMode;
	public int bannerY;
	public int activeCount;
	public int frameCounter;
	public int actionTimer;
	public int leftBound; 
	public int maxScroll;
	public int[][] entities;
	public int[][] carData;
	public int[] playerStats;
	public int[][] shooterStats;
	public int[] hitBoxA;
	public int[] hitBoxB;
	public int charge;
	public Image[] portraitImages;
	public int[][] activeSlots;
	public int[][] blinkState;
	public int[] flags;
	public int cameraPos; // leftOfScreen
	public int baseY;
	public int holdTimer;
	public int challengeLevel;
	public int bonusCount;
	public int damageDealt;
	public int frameClock;
	//hitbox
	public int centerX;
	public int centerY;
	public int halfWidth;
	public int halfHeight;
	public int difficulty = 1;
	
	// Runs the state machine of every enemy unit for one frame.
	public void updateEntities() {
		int playerX = this.entities[0][0];
		int playerY = this.entities[0][1];
		int playerFacing = this.playerStats[10];
		int unitHalfWidth = this.spriteSizes[1][0];
		int unitHalfHeight = this.spriteSizes[1][1];
		int[] scratch = new int[4];
		// Three unit slots, and state 14 marks a slot as empty.
		for (int slot = 0; slot < 3; slot++) {
			if (this.carData[slot][0] != 14) {
				int[] unit = this.carData[slot];
				byte[] def = this.cellTable[unit[15]];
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
					this.activeCount++;
					// Both current and maximum hp are def[0] * 10, so def[0] = 3 gives 30.
					hp = def[0] * 10;
					unit[3] = def[0] * 10;
					speed = def[8] * 1;
					type = def[1];
					spriteSet = def[5];
					damage = 0;
					int spawnX = 0;
					int reserved = 0;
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
							// Example: spawnSlot 4 gives cameraPos + 160 + 32 + 5 and a y of 18 +
							// 9 - 7 = 20.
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
							// Java's % keeps the sign of nextInt(), so the result is negated to
							// get 0 or 1. The same holds for the 0..31 offset below.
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
							spawnX = this.maxScroll + 15 + offset;
						} else if (side == 1) {
							spawnX = this.cameraPos - 15 - offset;
						}
						// The lane comes from the slot index, not from unit[21].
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
					// In mode 1 units never turn toward the player, and a unit is removed once its
					// right edge scrolls past cameraPos.
					if (x + unitHalfWidth < this.cameraPos) {
						state = 14;
						stateChanged = 1;
					}
				}
				// State 9 freezes the animation tick, the cooldown and the blink counter.
				if (state != 9) {
					animTick++;
					if (cooldown != -1) {
						cooldown--;
					}
					// unit[12] counts the blink down to -1, and flag bit 2 is shown while it runs.
					if (unit[12] != -1) {
						entityFlags |= 2;
						unit[12]--;
					} else {
						entityFlags &= ~2;
					}
				}
				int playerState = this.playerStats[0];
				// Parking cooldown at -1 stops the countdown, so no timed attack starts while the
				// player is in these states.
				if (playerState == 7 || playerState == 5 || playerState == 9 || playerState == 10) {
					cooldown = -1;
				}
				if (this.challengeLevel == 5 && (this.flags[0] == 10 || x - this.cameraPos < 0)) {
					cooldown = -1;
				}
				// Reaching 0 starts an attack. Most types strike in state 3. Type 8 shoots (state
				// 4) once the player is more than 32 px away. Type 5 reloads def[3] so it keeps
				// firing on a timer.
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
					// A unit in state 5 whose guard is not 2 takes the hit as state 6 and loses no
					// hp.
					if (state == 5 && guard != 2) {
						state = 6;
					} else {
						// Guard 2 starts a 10-frame blink, but only if one is not already running.
						if (guard == 2 && unit[12] == -1) {
							unit[12] = 10;
						}
						// -1 is a kill hit: it removes all remaining hp.
						if (damage == -1) {
							damage = hp;
						}
						hp -= damage;
						this.damageDealt += damage;
						// Types 7 and 8 bank the damage they take. Above 30 it lets state 8 end in
						// a jump to the player's side.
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
						// The unit only moves while it is more than speed pixels from the target,
						// so it stops within one step of it and does not oscillate.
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
								this.hitBoxA[0] = x - unitHalfWidth;
								this.hitBoxA[1] = y - unitHalfHeight;
								this.hitBoxA[2] = x + unitHalfWidth;
								this.hitBoxA[3] = y + unitHalfHeight;
								// keep the unit from walking into other units
								for (int other = 0; other < 15; other++) {
									int otherKind = this.entities[other][2];
									if (other != unit[1] && (otherKind == 3 || otherKind == 2 || otherKind == 1)) {
										int otherType = otherKind - 1;
										this.centerX = this.entities[other][0];
										this.centerY = this.entities[other][1];
										this.halfWidth = this.spriteSizes[2][0];
										this.halfHeight = this.spriteSizes[2][1];
										this.hitBoxB[0] = this.centerX - this.halfWidth;
										this.hitBoxB[1] = this.centerY - this.halfHeight;
										this.hitBoxB[2] = this.centerX + this.halfWidth;
										this.hitBoxB[3] = this.centerY + this.halfHeight;
										if (this.rectsOverlap(this.hitBoxA, this.hitBoxB, dx, dy) == 1) {
											if (dx != 0 && this.rectsOverlap(this.hitBoxA, this.hitBoxB, dx, 0) == 1) {
												dx = 0;
											}
											if (dy != 0 && this.rectsOverlap(this.hitBoxA, this.hitBoxB, 0, dy) == 1) {
												dy = 0;
											}
										}
										// If blocking both axes still leaves the boxes
										// overlapping, the unit is pushed vertically away from the
										// other one's centre.
										if (dx == 0 && dy == 0 && this.rectsOverlap(this.hitBoxA, this.hitBoxB, 0, 0) == 1) {
											dy = speed;
											if (y < this.centerY) {
												dy = -speed;
											}
										}
									}
								}
							}
							// Units stay within y 0..32.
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
						// With faceTarget, facing is 1 when the unit is right of the player, so
						// the 3 px per frame knockback pushes away from the player.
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
								if (targetX > this.leftBound && targetX < this.maxScroll) {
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
						// The pre-increment adds a second tick per frame on top of the one above,
						// so states 12 and 13 run at double speed and need >= rather than ==.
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
						// The hit is applied 2 ticks before the animation ends. The same timing
						// fires the shot in state 4.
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
							// The shot starts 10 px in front of the unit. With facing 1 that is to
							// its left.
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
							this.bannerY = 2;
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
					// Ranged types inside the level bounds fire when they are nearly level with
					// the player. With the current sizes that means less than 2 + 2 = 4 px apart
					// vertically.
					if (checkRange == 1 && (type == 4 || type == 5 || type == 8) && x > this.leftBound && x < this.maxScroll) {
						int distY = playerY - y;
						if (distY < 0) {
							distY = -distY;
						}
						if (distY < this.spriteSizes[0][1] + this.spriteSizes[4][1]) {
							attack = 1;
						}
					}
					if (attack == 1) {
						cooldown = def[3];
						// A walking unit stops to attack.
						if (state == 2) {
							state = 1;
							stateChanged = 1;
						}
					}
				}
				if (stateChanged == 1) {
					// -1 takes the length from the animation table, 0 keeps the current tick and
					// length, and any other value is a fixed length in ticks.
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
							// The unit heads 10 or 20 px toward the player on each axis, or away
							// on an axis where it is already close (under 25 px in x, under 2 px
							// in y). Example: the player 40 px to the right with step 2 gives
							// targetX = x + 20.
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
							int spareX = 1;
							int spareY = 1;
							if (distX < 0) {
								signX = -1;
								int absX = distX * -1;
							}
							if (playerFacing == 0 && signX == -1 || playerFacing == 1 && signX == 1) {
								if (distY < 2 + unitHalfHeight) {
									// The remainder is -1, 0 or 1, so the target is 10 px up, 10
									// px down or unchanged.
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
									// maxScroll.
									if (targetX < this.maxScroll - 160) {
										targetX = this.maxScroll - 160;
									}
								}
								targetY = playerY;
							}
						}
						if (jitter == 1) {
							// The remainder may be negative, so each coordinate moves by -4..4.
							targetX += this.random.nextInt() % 5;
							targetY += this.random.nextInt() % 5;
						}
						newLength = 0;
					} else if (state == 1) {
						int idle = 1;
						if (type == 6) {
							// Type 6 guards (state 5) for 20 ticks in about half of its idle
							// turns.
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
								// Types 7 and 8 jump beside the player on about 30% of idle turns,
								// but only when the two face different ways and the spot is inside
								// the level.
								if (playerFacing != facing && targetX > this.leftBound && targetX < this.maxScroll) {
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
						// Removal frees the entity (kind 0) and drops a kind-4 entity, unless
						// unit[20] is 3.
						this.activeCount--;
						hp = 0;
						this.entities[entityIdx][2] = 0;
						if (unit[20] != 3) {
							this.addEntity(4, unit[20], x, y);
						}
						newLength = -1;
					}
					byte animRow = this.byteTable[state];
					// frameIndex3 holds 8 rows for each sprite set, and sets start at 1. For
					// example, set 2 with row 3 reads index 11.
					unit[9] = this.frameIndex3[(spriteSet - 1) * 8 + animRow];
					if (newLength != 0) {
						animTick = 0;
						if (newLength == -1) {
							int anim = unit[9];
							// Frame durations sit at the odd indexes of the animation row and
							// count double. For example, anim 3 reads index 7, and a value of 4
							// gives an animLength of 8 ticks.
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
				// pendingDamage is always written back as 0, so each hit is applied in one frame
				// only.
				unit[4] = pendingDamage;
				unit[7] = spriteSet;
			}
		}
	}

	// Starts a shot in the first free slot; does nothing when all slots are busy.
	public void fireShot(int direction, int owner, int kind, int x, int y) {
		int shot;
		// Shot slots are free while [2] is 1. When all three are busy, no shot is fired.
		for (shot = 0; shot < 3 && this.shooterStats[shot][2] != 1; shot++) {}
		if (shot == 3) {
			return;
		}
		this.shooterStats[shot][0] = direction;
		this.shooterStats[shot][1] = owner;
		this.shooterStats[shot][2] = 0;
		this.shooterStats[shot][3] = kind;
		this.shooterStats[shot][5] = 0;
		this.shooterStats[shot][4] = this.addEntity(5, shot, x, y);
	}

	public void updateShots() {
		for (int shot = 0; shot < 3; shot++) {
			int[] shotData = this.shooterStats[shot];
			if (shotData[2] != 1) {
				int entityIdx = shotData[4];
				int[] entity = this.entities[entityIdx];
				int x = entity[0];
				int kind = shotData[3];
				this.shooterStats[shot][5]++;
				// Shots move 4 px per frame in their direction.
				int newX = x + this.directionOf(shotData[0]) * 4;
				// the shot ends when it hits something or leaves the level bounds
				if (this.attackTargets(entityIdx, kind, false) || newX < this.leftBound || newX > this.maxScroll) {
					entity[2] = 0;
					shotData[2] = 1;
				}
				entity[0] = newX;
			}
		}
	}

	public void drawSpawners(int layer) {
		for (int spawner = 0; spawner < 3; spawner++) {
			// A spawner stays drawn for two frames after frameCounter passes its field 7.
			if (this.activeSlots[spawner][7] >= this.frameCounter - 2) {
				int kind = this.activeSlots[spawner][6];
				if (kind == 1 || kind == 2) {
					int startCell;
					if (kind == 1) {
						startCell = -4;
					} else {
						startCell = -1;
					}
					for (int cell = 0; cell < 2; cell++) {
						int screen = this.activeSlots[spawner][7];
						if (kind == 2) {
							screen--;
						}
						// Example: kind 1 on screen 2, cell 0, is drawn at 480 - 128 - cameraPos.
						// Kind 2 steps back one screen and starts one cell left.
						int drawX = 160 * (screen + 1) + (startCell + cell) * 32 - this.cameraPos;
						if (drawX + 32 > 0 && drawX < screenWidth) {
							if (layer == 0) {
								// 0x20|4 is BOTTOM|LEFT and 0x10|4 is TOP|LEFT. Four 8-px tiles
								// end on baseY and four more start on it.
								this.graphics.drawImage(this.portraitImages[0], drawX, this.baseY, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[1], drawX + 8, this.baseY, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[1], drawX + 16, this.baseY, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[0], drawX + 24, this.baseY, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[2], drawX, this.baseY, 0x10 | 4);
								this.graphics.drawImage(this.portraitImages[2], drawX + 8, this.baseY, 0x10 | 4);
								this.graphics.drawImage(this.portraitImages[2], drawX + 16, this.baseY, 0x10 | 4);
								this.graphics.drawImage(this.portraitImages[2], drawX + 24, this.baseY, 0x10 | 4);
							} else {
								this.graphics.drawImage(this.portraitImages[0], drawX, this.baseY + 32, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[1], drawX + 8, this.baseY + 32, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[1], drawX + 16, this.baseY + 32, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[0], drawX + 24, this.baseY + 32, 0x20 | 4);
								this.graphics.drawImage(this.portraitImages[3], drawX, this.baseY + 32, 0x10 | 4);
								this.graphics.drawImage(this.portraitImages[4], drawX + 8, this.baseY + 32, 0x10 | 4);
								this.graphics.drawImage(this.portraitImages[4], drawX + 16, this.baseY + 32, 0x10 | 4);
								this.graphics.drawImage(this.portraitImages[3], drawX + 24, this.baseY + 32, 0x10 | 4);
							}
						}
					}
				}
			}
		}
	}

	public void updateSpawners() {
		for (int spawner = 0; spawner < 3; spawner++) {
			int[] data = this.activeSlots[spawner];
			// Only spawners whose field 7 has been reached by frameCounter are updated.
			if (data[7] > this.frameCounter - 1) {
				int entityIdx = data[1];
				int entityFlags = this.entities[entityIdx][5];
				int state = data[0];
				int timer = data[5];
				int kind = data[6];
				// apply pending damage
				if (data[4] != 0) {
					data[2] -= data[4];
					// A fatal hit shows state 3 for 5 frames. A survivable one flashes state 2 for
					// 3 frames.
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
					// Kind 2 appears exactly on the frame numbered in field 7, with 100 hp.
					if (kind == 2 && this.frameCounter == data[7]) {
						int spawnSlot = 9;
						if (kind == 2) {
							spawnSlot = 5;
						}
						data[2] = 100;
						data[3] = 100;
						data[1] = this.addEntity(7, spawner, this.getSlotX(spawnSlot), this.getLaneOffset(spawnSlot));
						entityFlags = this.entities[entityIdx][5];
						state = 1;
						this.bannerY = 1;
					}
					// Kind 3 starts when actionTimer is 2 and counts 10 steps.
					if (kind == 3 && this.actionTimer == 2) {
						data[2] = 10;
						state = 1;
					}
					data[4] = 0;
				} else if (state == 1) {
					if (kind == 3) {
						if (data[2] > 0) {
							if (--timer <= 0) {
								// Every 27 frames one blinkState row is cleared, alternating
								// between rows 0 and 1. The spawner ends (state 4) when the count
								// reaches 0.
								this.blinkState[data[2] % 2][0] = 0;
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
					this.bannerY = 2;
					this.entities[entityIdx][2] = 0;
					this.holdTimer = 10;
					if (kind == 2) {
						// Destroying a kind-2 spawner moves leftBound 16 px right.
						this.leftBound += 16;
					}
				}
				this.entities[entityIdx][5] = entityFlags;
				data[0] = state;
				data[5] = timer;
			}
		}
	}
}
