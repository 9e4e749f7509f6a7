import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class findTrack extends MIDlet implements Runnable 
{
	int[][] carState;
	byte[][] normalSpeeds = {{1, 3, 3}, {3, 1, 3}, {3, 3, 1}};
	byte[][] fastSpeeds = {{1, 4, 4}, {4, 1, 4}, {4, 4, 1}};
	byte[][] mixedSpeeds = {{1, 3, 3}, {3, 1, 3}, {4, 3, 1}};
	int[][] cells;
	int[] counters;
	int floorIndex;
	int[][] directions;
	int lastIndex = -1;
	public GameScreen canvas;
	TileBackground renderer = null;
	int chosenFloor = -1;
	public static String[][] codeGrid;
	int bonus = 0;
	byte phase2 = 0;
	int chosenLevel;
	int chosenStage;
	public int difficulty;
	int coinCount2;
	int animTick;
	int crashTicks;
	String message;
	int focusIndex;
	boolean isReady;
	boolean gameOver;
	int frameCount;
	int offsetX;
	int frameIndex2;
	boolean isFrozen;
	boolean finished;
	public int cameraZoom;
	boolean dirty;
	int bodyDx;
	int bodyDy;
	int bestScore;
	int distance;
	int maxCharges;
	int dirSign;
	boolean blinking;
	int[] history;
	int[] historyTimes;
	int initialLives;
	int speedLevel;
	int coinCount;
	int hitBonus;
	int bombCount;
	int keysHeld;
	int moveCount;
	boolean dropping;
	int kills;

	// Edits the letter under the cursor of a code string with the keypad.
	void editCode(int row) {
		// Each key changes one step and clears the keys, so a held key acts once per press.
		// Letters wrap between A and Z; bonus is the cursor and must stay below the code's length.
		if (this.canvas.keyStates[1]) {
			StringBuffer buffer = new StringBuffer(codeGrid[row][chosenFloor]);
			if (buffer.charAt(bonus) != 'A') {
				buffer.setCharAt(bonus, (char) (buffer.charAt(bonus) - 1));
			} else {
				buffer.setCharAt(bonus, 'Z');
			}

			codeGrid[row][chosenFloor] = new String(buffer);
			this.canvas.resetKeys();
		}

		if (this.canvas.keyStates[6]) {
			StringBuffer buffer = new StringBuffer(codeGrid[row][chosenFloor]);
			if (buffer.charAt(bonus) != 'Z') {
				buffer.setCharAt(bonus, (char) (buffer.charAt(bonus) + 1));
			} else {
				buffer.setCharAt(bonus, 'A');
			}

			codeGrid[row][chosenFloor] = new String(buffer);
			this.canvas.resetKeys();
		}

		if (this.canvas.keyStates[5]) {
			if (bonus < codeGrid[row][chosenFloor].length() - 1) {
				++bonus;
			} else {
				bonus = 0;
			}

			this.canvas.resetKeys();
		}

		if (this.canvas.keyStates[2]) {
			if (bonus > 0) {
				--bonus;
			} else {
				bonus = codeGrid[row][chosenFloor].length() - 1;
			}

			this.canvas.resetKeys();
		}

	}

	void drawLine(int index, int scale, int zoom) {
		renderer.targetGraphics.setColor(zoom == 3 ? 153 : 16777215);
		// Scale is a percentage applied before the zoom with integer division; x 10, scale 50 and
		// zoom 2 give 10.
		int startX = cells[index][0] * scale / 100 * zoom;
		int startY = cells[index][1] * scale / 100 * zoom;
		int endX = cells[index - 1][0] * scale / 100 * zoom;
		int endY = cells[index - 1][1] * scale / 100 * zoom;
		renderer.targetGraphics.drawLine(startX + 4, startY + 1, endX + 4, endY + 1);
	}

	void drawOrs(int orx, int ory, int direction, boolean hmx)     {
		int frameW = 15;
		int frameH = 15;
		byte[] frameOf = new byte[]{1, 4, 0, 3, 2, 3, 0, 4};
		Image arrowImage = renderer.spriteFrames[4];

		if (!hmx) {
			this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
		}

		int drawX = orx - renderer.scrollX - renderer.alphaMode;
		int drawY = ory - renderer.scrollY - renderer.colorMode;
		// Directions 5 to 7 draw mirrored frames, and -1 draws nothing.
		if (direction != 4 && direction != 0 && direction != 2 && direction != 3 && direction != 1) {
			if (direction != -1) {
				this.renderer.drawFrameMirrored(arrowImage, drawX, drawY, frameOf[direction], frameW, frameH);
			}
		} else {
			if (floorIndex == 3
					&& drawX + renderer.scrollX + renderer.alphaMode >> 3 == 41
					&& drawY + renderer.scrollY + renderer.colorMode >> 3 == 100) {
				direction = 2;
			}

			this.renderer.targetGraphics.setClip(drawX, drawY, frameW, frameH);
			// Frames lie side by side 15 px wide; the clip shows one, and anchor 20 is TOP | LEFT.
			this.renderer.targetGraphics.drawImage(arrowImage, drawX - frameW * frameOf[direction], drawY, 20);
		}

		this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (!hmx) {
			// Restores a fixed offset of width - 25 and height - 45, not the translation present
			// on entry.
			this.renderer.targetGraphics.translate(GameScreen.screenWidth - 25, GameScreen.screenHeight - 45);
		}

	}

	// Maps a movement vector to one of eight directions (0 = up, clockwise), or -1 for no movement.
	int directionOf(int dx, int dy) {
		int direction = -1;
		if (dx > 0 && dy > 0) {
			direction = 3;
		} else if (dx > 0 && dy < 0) {
			direction = 1;
		} else if (dx < 0 && dy > 0) {
			direction = 5;
		} else if (dx < 0 && dy < 0) {
			direction = 7;
		} else if (dx == 0 && dy < 0) {
			direction = 0;
		} else if (dx == 0 && dy > 0) {
			direction = 4;
		} else if (dx < 0 && dy == 0) {
			direction = 6;
		} else if (dx > 0 && dy == 0) {
			direction = 2;
		}
		return direction;
	}

	// Finds the next track waypoint for a car and stores the step, heading and waypoint index in counters.
	void findNextWaypoint(int car) {
		int[] step = null;
		int heading = 0;
		int extraRange = 0;
		int carX = carState[car][0];
		int carY = carState[car][1];
		int reach = carState[car][3];
		int index = 1;
		while (index < cells.length) {
			int[] cell = cells[index];
			// Waypoints are in 8 px tiles; a cell x of 10 is pixel 80.
			int dx = (cell[0] << 3) - carX;
			int dy = (cell[1] << 3) - carY;
			// Unless the player is within 60 by 30 px of the already cleared waypoint just before
			// lastIndex, the normal scan runs; otherwise that waypoint and lastIndex are
			// re-flagged pending and the scan stops.
			if (car != 0 || lastIndex <= 0 || Math.abs(dx) >= 60 || Math.abs(dy) >= 30 || cells[index][2] != 0 || lastIndex - 1 != index) {
				if (cells[index][2 + car] == 1) {
					// extraRange is not reset inside the loop, so once one of these two waypoints
					// is passed, the wider range also applies to every later waypoint in the same
					// scan.
					if (cell[0] == 73 && cell[1] == 10) {
						extraRange = 80;
					} else if (cell[0] == 59 && cell[1] == 41) {
						extraRange = 50;
					}
					if (Math.abs(dx) < 60 + extraRange && Math.abs(dy) < 70 + extraRange && car == 0 && index < cells.length - 2) {
						lastIndex = index;
						cells[index][2 + car] = 0;
					} else if (car == 0 && index == cells.length - 1) {
						// For the last waypoint dx and dy become its absolute pixel position, and
						// the finish box reaches 300 px right of it and 20 px above, and 20 px
						// below, or 80 on floor 3.
						dx = cells[cells.length - 1][0] << 3;
						dy = cells[cells.length - 1][1] << 3;
						if (floorIndex == 3 && carX >= 0 && carX <= dx + 300 && carY >= dy - 20 && carY <= dy + 80
								|| carX >= 0 && carX <= dx + 300 && carY >= dy - 20 && carY <= dy + 20) {
							lastIndex = index;
							cells[index][2 + car] = 0;
						}
					} else if (floorIndex < 2 && Math.abs(dx) <= 40 && Math.abs(dy) <= 90 && car == 0 && index >= cells.length - 3) {
						lastIndex = index;
						cells[index][2 + car] = 0;
					} else if (Math.abs(dx) <= 70 + extraRange && Math.abs(dy) <= 20 + extraRange && car == 0 && index >= cells.length - 2) {
						lastIndex = index;
						cells[index][2 + car] = 0;
					}
					// Opponents clear a waypoint once both offsets are within their reach,
					// carState[car][3].
					if (Math.abs(dx) <= reach && Math.abs(dy) <= reach && car != 0) {
						cells[index][2 + car] = 0;
					} else {
						// An offset within reach counts as zero, so a car nearly level with the
						// waypoint steers straight along one axis.
						int headX = Math.abs(dx) <= reach ? 0 : dx;
						int headY = Math.abs(dy) <= reach ? 0 : dy;
						// For the player the heading is its current direction, carState[0][2];
						// only opponents steer from the offset.
						if (headX > 0 && headY > 0 && car > 0 || car == 0 && carState[car][2] == 3) {
							heading = 3;
						} else if (headX > 0 && headY < 0 && car > 0 || car == 0 && carState[car][2] == 1) {
							heading = 1;
						} else if (headX < 0 && headY > 0 && car > 0 || car == 0 && carState[car][2] == 5) {
							heading = 5;
						} else if (headX < 0 && headY < 0 && car > 0 || car == 0 && carState[car][2] == 7) {
							heading = 7;
						} else if (headX == 0 && headY < 0 && car > 0 || car == 0 && carState[car][2] == 0) {
							heading = 0;
						} else if (headX == 0 && headY > 0 && car > 0 || car == 0 && carState[car][2] == 4) {
							heading = 4;
						} else if (headX < 0 && headY == 0 && car > 0 || car == 0 && carState[car][2] == 6) {
							heading = 6;
						} else if (headX > 0 && headY == 0 && car > 0 || car == 0 && carState[car][2] == 2) {
							heading = 2;
						}
						step = directions[heading];
					}
					// Opponents change their speed every third of the track
					if (car > 0 && cells[index][2 + car] == 0 && carState[car][4] > 0) {
						carState[car][11]++;
						// With 30 waypoints this fires every 10 cleared waypoints;
						// carState[car][12] goes 0, 1, 2, 1, 2.
						if (carState[car][11] >= cells.length / 3) {
							carState[car][11] = 0;
							if (carState[car][12] + 1 == 3) {
								carState[car][12] = 1;
							} else {
								carState[car][12]++;
							}
							byte[] speeds;
							if (carState[car][12] == 1) {
								speeds = normalSpeeds[carState[0][10]];
							} else if (carState[car][12] == 1) {
								speeds = fastSpeeds[carState[0][10]];
							} else {
								speeds = mixedSpeeds[carState[0][10]];
							}
							// Speed tables are indexed by the player's type, carState[0][10], then
							// this car's type, carState[car][10].
							carState[car][3] = speeds[carState[car][10]];
						}
					}
					// Cleared waypoints are skipped, so the scan stops at the first one still
					// pending.
					if (cells[index][2 + car] != 0) {
						break;
					}
				}
				index++;
				continue;
			}
			cells[lastIndex][2] = 1;
			cells[lastIndex - 1][2] = 1;
			if (lastIndex - 1 < 0) {
				lastIndex--;
			}
			break;
		}
		if (step != null) {
			counters[0] = step[0];
			counters[1] = step[1];
		} else {
			counters[1] = 0;
			counters[0] = 0;
		}
		counters[2] = heading;
		counters[3] = index;
	}

	void drawEntity(int curme) {
		if (curme == 3) {
			return;
		}
		int[] car = carState[curme];
		int offX = 20;
		int offY = 20;
		int spriteW = 40;
		int spriteH = 40;
		int frameSet;
		if (car[2] == 0 || car[2] == 4) {
			frameSet = 0;
		} else if (car[2] == 1 || car[2] == 3 || car[2] == 7) {
			frameSet = 1;
		} else if (car[2] == 2 || car[2] == 6) {
			frameSet = 2;
		} else {
			frameSet = 3;
		}

		Image carImage;
		if (carState[curme][10] == 0) {
			carImage = this.renderer.spriteFrames[frameSet];
		} else if (carState[curme][10] == 1) {
			carImage = renderer.spriteFrames[5 + frameSet];
		} else {
			carImage = this.renderer.spriteFrames[9 + frameSet];
		}

		int drawX = car[0] - renderer.scrollX - offX;
		int drawY = car[1] - renderer.scrollY - offY;
		if (car[5] == 10 || car[5] == 1 || car[5] == 0 || car[5] == 3) {
			if (car[2] != 0 && car[2] != 1 && car[2] != 2 && car[2] != 5) {
				if (car[2] != 6 && car[2] != 7) {
					// Directions 3 and 4 use drawFrame, 6 and 7 the mirrored frames, and the rest
					// a plain clipped strip.
					this.renderer.drawFrame(carImage, drawX, drawY, Math.abs(car[7] % 3), spriteW, spriteH);
				} else {
					this.renderer.drawFrameMirrored(carImage, drawX, drawY, Math.abs(car[7] % 3), spriteW, spriteH);
				}
			} else {
				renderer.targetGraphics.setClip(drawX, drawY, spriteW, spriteH);
				renderer.targetGraphics.drawImage(carImage, drawX - spriteW * Math.abs(car[7] % 3), drawY, 20);
			}

			// The frame advances only when state 5 is 1 or any value other than 0, 3 or 10.
			if (car[5] > 0 && car[5] != 3 && car[5] != 10) {
				car[7] = Math.abs((car[7] + 1) % 3);
			}
		}

		// Status bar
		int hudHeight = 8;
		int hudBottom = 220;
		renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, hudBottom);
		renderer.targetGraphics.setColor(0);
		renderer.targetGraphics.fillRect(0, hudBottom - (11 + hudHeight), GameScreen.screenWidth, 11 + hudHeight);
		renderer.targetGraphics.setColor(65280);
		if (carState[0][14] < 3) {
			this.canvas.drawGlyphs("Nitro", GameScreen.screenWidth >> 1, 2, 35 - hudHeight, 0);
		}

		renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, hudBottom);
		// Nitro dots: a value of 0 draws three dots, and 3 draws none and hides the label.
		for (int charge = 2; charge >= carState[0][14]; --charge) {
			renderer.targetGraphics.fillArc(GameScreen.screenWidth - 35 + charge * 10, 2, 5, 5, 0, 360);
		}

		renderer.targetGraphics.setClip(2, hudBottom - 10 - hudHeight, 26, 10);
		renderer.targetGraphics.drawImage(renderer.spriteFrames[13], 2, hudBottom - 10 - hudHeight, 20);
		renderer.targetGraphics.setClip(69, hudBottom - 10 - hudHeight, 22, 10);
		renderer.targetGraphics.drawImage(renderer.spriteFrames[13], 43, hudBottom - 10 - hudHeight, 20);
		renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, hudBottom);
		// Damage bar: 60 on floor 0 gives 60 / 25 * 4 = 8 px; positive values at or below the
		// divisor would round to 0, so they show as 1 px.
		int damageWidth = carState[0][4] / (floorIndex == 1 ? 40 : 25) * 4;
		if (carState[0][4] > 0 && carState[0][4] <= 25 && floorIndex != 1 || carState[0][4] <= 40 && floorIndex == 1) {
			damageWidth = 1;
		}
		renderer.targetGraphics.setColor(16711680);
		renderer.targetGraphics.fillRect(29, hudBottom - (8 + hudHeight), damageWidth, 7);
		renderer.targetGraphics.setColor(65280);
		// Speed bar is 8 px per step, so speed 5 gives 40 px.
		renderer.targetGraphics.fillRect(91, hudBottom - (8 + hudHeight), carState[0][3] % 6 * 8, 7);
	}

	/**
	 * Contact test only, with the same 30 px square as chooseMove and no push.
	 */
	private byte collidesWithOther(int car, int posX, int posY) {
		for (int other = 0; other < 3; ++other) {
			if (car != other) {
				int dx = posX - carState[other][0];
				int dy = posY - carState[other][1];
				if (Math.abs(dx) <= 30 && Math.abs(dy) <= 30) {
					return 1;
				}
			}
		}
		return 0;
	}

	// Pushes colliding cars apart; returns 1 while the car touches another one.
	private byte chooseMove(int car, int posX, int posY) {
		int pushX = 1;
		int pushY = 1;
		for (int other = 0; other < 3; ++other) {
			if (car != other) {
				int dx = posX - carState[other][0];
				int dy = posY - carState[other][1];
				int carDir = carState[car][2];
				int otherDir = carState[other][2];
				if (Math.abs(dx) <= 30 && Math.abs(dy) <= 30 && carState[car][8] == 0) {
					if (other == 0 || car == 0) {
						int opponent = other == 0 ? car : other;
						if (carDir == otherDir) {
							if (carDir == 2) {
								// Heading the same way, the push along the shared axis is signed
								// to move the player away from the opponent; different headings
								// push both axes by -2.
								pushX = carState[0][0] - carState[opponent][0] > 0 ? 2 : -2;
							} else if (carDir == 6) {
								pushX = carState[0][0] - carState[opponent][0] < 0 ? 2 : -2;
							} else if (carDir != 1 && carDir != 0 && carDir != 7) {
								if (carDir == 3 || carDir == 4 || carDir == 5) {
									pushY = carState[0][1] - carState[opponent][1] > 0 ? 2 : -2;
								}
							} else {
								pushY = carState[0][1] - carState[opponent][1] < 0 ? 2 : -2;
							}
						} else {
							pushY = -2;
							pushX = -2;
						}

						int[] step = directions[carState[0][2]];
						int turned = other == 0 ? car : other;
						carState[turned][2] = carState[turned][2] + 1;
						// A speed of 0 would give a zero move, so the push would not shift the
						// player.
						if (carState[0][3] == 0) {
							carState[0][3] = 1;
						}

						carState[0][2] = (carState[0][2] + 1) % 8;
						int moveX = step[0] * carState[0][3] * pushX;
						int moveY = step[1] * carState[0][3] * pushY;
						pushX = carState[0][0] + moveX;
						pushY = carState[0][1] + moveY;
						// The push is applied only if the target spot hits neither a wall nor
						// another car.
						if (isBlocked(0, pushX, pushY, directionOf(moveX, moveY)) == 0 && collidesWithOther(0, pushX, pushY) == 0) {
							carState[0][0] = pushX;
							carState[0][1] = pushY;
						}

						// A 100 cooldown stops the same contact from pushing again on following
						// calls.
						carState[0][8] = 100;
						carState[0][5] = 3;
					}

					if (car > 0 && other > 0) {
						int opponent = other;
						if (carDir == otherDir) {
							if (carDir == 2) {
								pushX = carState[car][0] - carState[opponent][0] > 0 ? 3 : -3;
							} else if (carDir == 6) {
								pushX = carState[car][0] - carState[opponent][0] < 0 ? 3 : -3;
							} else if (carDir != 1 && carDir != 0 && carDir != 7) {
								if (carDir == 3 || carDir == 4 || carDir == 5) {
									pushY = carState[car][1] - carState[opponent][1] > 0 ? 3 : -3;
								}
							} else {
								pushY = carState[car][1] - carState[opponent][1] < 0 ? 3 : -3;
							}
						} else {
							pushY = -4;
							pushX = -4;
						}

						int moved = car;
						// Setting frame -5 is safe for drawing, since the sprite frame is |frame %
						// 3|, which gives 2.
						carState[moved][7] = -5;
						carState[moved][2] = (carState[moved][2] + 1) % 8;
						carState[moved == car ? other : car][7] = 0;
						int[] step = directions[carState[moved][2]];
						int moveX = step[0] * carState[moved][3] * pushX;
						int moveY = step[1] * carState[moved][3] * pushY;
						int newX = carState[moved][0] + moveX;
						int newY = carState[moved][1] + moveY;
						int direction = directionOf(moveX, moveY);
						if (collidesWithOther(moved, newX, newY) == 0 && isBlocked(moved, newX, newY, direction) == 0) {
							carState[moved][0] = newX;
							carState[moved][1] = newY;
						}

						int[] otherState = carState[other];
						carState[car][8] = 100;
						otherState[8] = 100;
						otherState = carState[other];
						carState[car][5] = 3;
						otherState[5] = 3;
					}

					return 1;
				}
			}
		}

		if (collidesWithOther(car, carState[car][0], carState[car][1]) == 0) {
			return 0;
		}
		return 1;
	}

	// Tests the area in front of a car, facing the given direction, against solid map tiles.
	private byte isBlocked(int car, int posX, int posY, int direction) {
		int width = 20;
		int height = 20;
		int tileCount = TileBackground.tileMap.length;
		int holeH = -1;
		int holeW = -1;
		int holeY = -1;
		int holeX = -1;
		int left;
		int right;
		int top;
		int bottom;
		if (direction != 0 && direction != 4) {
			if (direction != 1 && direction != 7) {
				if (direction != 2 && direction != 6) {
					left = direction == 3 ? posX - width / 5 + 2 : posX - width / 2 - 10;
					right = direction == 3 ? posX + width / 2 + 10 : posX + width / 5 - 2;
					top = posY + 3;
					bottom = direction == 3 ? posY + 7 + height / 3 + 4 : posY + 7 + height / 3 + 4;
					// Diagonal probes leave out an 11 px wide square hole, so a corner can graze a
					// wall without blocking.
					holeX = direction == 3 ? (left + right) / 2 + 1 : (left + right) / 2 - 10;
					holeY = (top + bottom) / 2 - 2;
					holeW = 11;
					holeH = 11;
				} else {
					left = direction == 2 ? posX + 4 : posX - 7 - width / 2 - 5;
					right = direction == 2 ? posX + 4 + width / 2 + 5 : posX - 7;
					top = posY - width / 2 - 4;
					bottom = posY + width / 2 + 4;
				}
			} else {
				left = direction == 1 ? posX - width / 5 + 2 : posX - width / 2 - 9;
				right = direction == 1 ? posX + width / 2 + 9 : posX + width / 5 - 3;
				top = posY - 7 - height / 2 - 2;
				bottom = posY - 3;
				holeX = direction == 1 ? (left + right) / 2 + 1 : (left + right) / 2 - 3 - 10;
				holeY = top;
				holeW = 11;
				holeH = 9;
			}
		} else {
			left = posX - width / 2;
			right = posX + width / 2;
			top = direction == 0 ? posY - 4 - height / 2 - 7 : posY + 4;
			bottom = direction == 0 ? posY - 4 : posY + 4 + height / 2 + 7;
		}

		// A probe box that reaches past any map edge counts as blocked.
		if (left >= 0 && top >= 0 && right < renderer.mapCols << 3 && bottom < renderer.mapRows << 3) {
			for (int y = top; y <= bottom; ++y) {
				for (int x = left; x <= right; ++x) {
					if (holeX <= -1 || x < holeX || x > holeX + holeW || y < holeY || y > holeY + holeH) {
						int tile = (x >> 3) + (y >> 3) * renderer.mapCols;
						if (tile <= -1 || tile >= tileCount) {
							return 1;
						}
						// Only the low 12 bits hold the tile number; numbers above 37 are solid.
						if ((TileBackground.tileMap[tile] & 0xfff) > 37) {
							return 1;
						}
					}
				}
			}
			return 0;
		}
		return 1;
	}

	public void loadMap(DataInputStream stream) throws IOException {
		// Each header byte is a power of two, so bytes 6 and 5 give 64 by 32 tiles, then cols *
		// rows shorts follow.
		short cols = (short) (1 << stream.readUnsignedByte());
		short rows = (short) (1 << stream.readUnsignedByte());
		this.renderer.mapCols = cols;
		this.renderer.mapRows = rows;
		this.renderer.pixelY = cols;
		this.renderer.pixelX = rows;
		this.renderer.dirtyFlag = cols << 3;
		this.renderer.tileIndex = rows << 3;
		TileBackground.tileMap = GameScreen.readShorts(stream, cols * rows);
	}

	public void resetState() {
		coinCount2 = 0;
		gameOver = false;
		frameIndex2 = 8;
		maxCharges = 6;
		initialLives = 3;
		dirSign = -1;
		speedLevel = 1;
		offsetX = 0;
		kills = 0;
		bodyDx = 0;
		bodyDy = 0;
		coinCount = 0;
		hitBonus = 0;
		bombCount = 0;
		keysHeld = 0;
		difficulty = 1;
		isReady = false;
		isFrozen = false;
		finished = false;
		dropping = false;
		dirty = false;
		blinking = false;
		distance = 0;
		crashTicks = 0;
		animTick = 0;
		moveCount = 0;
		cameraZoom = 0;
		bestScore = 0;
		focusIndex = -1;
		message = "";
		// history and historyTimes need at least maxCharges entries, which is set to 6 just above.
		for (int i = 0; i < maxCharges; i++) {
			history[i] = 0;
			historyTimes[i] = 0;
		}
	}
}
