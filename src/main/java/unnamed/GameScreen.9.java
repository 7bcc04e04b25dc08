package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {

	private boolean paused2 = false;
	private int tickCount = 0;
	private int stateTime = 0;
	private boolean loaded;
	private int[] counters = new int[3];
	private boolean popupActive = false;
	private int popupOffset;
	private int popupValue;
	private boolean[] kda = new boolean[10];
	private String[] kdid = new String[10];
	private int[] kdc = new int[10];
	private int[] kdd = new int[10];
	private int baseOffset;
	private int unitWidth;
	private int unitHeight;
	private int trackLength;
	private boolean flipped;
	private int targetX;
	private int targetY;
	private int currentLevel;
	private boolean[] factionLocked = new boolean[3];
	private int[] factionValues = new int[3];
	private int[] factionProgress = new int[3];
	private int checksum;
	private byte[] shotFrame = new byte[12];
	private boolean[] shotActive = new boolean[12];
	private byte[] shotRow = new byte[12];
	private short[] shotColumn = new short[12];
	private int[] colLength = new int[5];
	private short[][] cell_Y = new short[2][2];
	private boolean[][] cellUsed = new boolean[2][2];
	private int[] bestScores = new int[8];
	private int[] bestTimes = new int[8];
	private int collectedCount;
	private int[] scrollOffsets = new int[3];
	private int velocity;
	private int playerX;
	private int playerY;
	private int roundScore;
	private int roundHits;
	private int roundMisses;
	private int roundCombo;
	private int roundBonus;
	private static Random random = new Random();
	private Renderer renderer;
	private SaveData saveData;

	private void gameIsCompleted(int i, int i1) {
		// Only the first call takes effect until popupActive is cleared.
		if(!popupActive) {
			popupActive = true;
			popupValue = i1;
			popupOffset = i - 18;
		}
	}
	
	// Moves the displayed entries up and drops the ones that left the screen
	private void shiftSlots(int i) {
		for(int i1 = i; i1 < 10; i1++) {
			if(kda[i1]) {
				// Each call raises an entry by 3; below -15 it is cleared and the next slot is
				// pulled down into it.
				kdd[i1] -= 3;
				if(kdd[i1] < -15) {
					kda[i1] = false;
					if(i1 < 9) {
						kda[i1] = kda[i1 + 1];
						kda[i1 + 1] = false;
						kdc[i1] = kdc[i1 + 1];
						kdd[i1] = kdd[i1 + 1];
						kdid[i1] = kdid[i1 + 1];
						shiftSlots(i1 + 1);
					}
				}
			}
		}

	}
	
	private void spawnShots(int i) {
		for(int i1 = 0; i1 < colLength[i]; i1++) {
			// A cell fires when its column is inside the visible window and the player overlaps
			// it. Columns are 32 px wide, so with scrollOffsets[2] = -320 the window is columns 9
			// to 19. The overlap reaches velocity/5 + 18 px past the cell, and row i sits at y 65
			// + i*20.
			if(!cellUsed[i][i1] && cell_Y[i][i1] > -(scrollOffsets[2] / 32) - 2 && cell_Y[i][i1] < -(scrollOffsets[2] / 32) + 10 && (cell_Y[i][i1] << 5) + scrollOffsets[2] < playerX && (cell_Y[i][i1] << 5) + scrollOffsets[2] + 32 + velocity / 5 + 9 + 9 > playerX && 65 + i * 20 < playerY + 20) {
				// take the first free shot slot
				for (int j = 0; j < 12; j++) {
					if (shotActive[j]) {
						continue;
					}
					shotActive[j] = true;
					shotColumn[j] = cell_Y[i][i1];
					shotRow[j] = (byte)i;
					shotFrame[j] = 0;
					break;
				}

				// Counted and marked used even when all 12 shot slots are busy, so each cell fires
				// at most once; the count stops at 99.
				collectedCount++;
				if(collectedCount > 99) {
					collectedCount = 99;
				}
				cellUsed[i][i1] = true;
			}
		}

	}

	private void drawSprite(Graphics g, int i, int i1, int i2) {
		// Sprite 7 shares the images of sprite 6.
		if(i == 7) {
			i = 6;
		}

		// Types 0 and 4 and up use a 480-wide strip drawn in three pieces; the others tile two
		// 240-wide pieces.
		if(i == 0 || i >= 4) {
			renderer.drawImageById(g, 132 + i * 3, i1 % 480, i2, 20);
			renderer.drawFrame(g, 132 + i * 3, 240 + i1 % 480, i2);
			renderer.drawImageById(g, 132 + i * 3, 480 + i1 % 480, i2, 20);
		} else if(i == 1 || i == 2) {
			renderer.drawImageById(g, 132 + i * 3, i1 % 240, i2, 20);
			renderer.drawImageById(g, 132 + i * 3, 240 + i1 % 240, i2, 20);
		} else {
			renderer.drawImageById(g, 132 + i * 3, i1 % 240, i2, 20);
			renderer.drawImageById(g, 132 + i * 3, 240 + i1 % 240, i2, 20);
		}
		// This layer moves twice as fast and wraps every 120 units, e.g. i1 = 130 draws at 20 and
		// 260.
		renderer.drawImageById(g, 133 + i * 3, (i1 % 120) << 1, i2, 20);
		renderer.drawImageById(g, 133 + i * 3, 240 + ((i1 % 120) << 1), i2, 20);
	}
		private void drawOutlinedText(Graphics Grphics, String s, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
	{
		// Outline colour at the eight surrounding offsets first, so the white pass drawn last sits
		// on top.
		Grphics.setColor(k, l, i1);
		Renderer.drawHalfString(Grphics, s, i - 1, j - 1, 17);
		Renderer.drawHalfString(Grphics, s, i, j - 1, 17);
		Renderer.drawHalfString(Grphics, s, i + 1, j - 1, 17);
		Renderer.drawHalfString(Grphics, s, i - 1, j, 17);
		Renderer.drawHalfString(Grphics, s, i + 1, j, 17);
		Renderer.drawHalfString(Grphics, s, i - 1, j + 1, 17);
		Renderer.drawHalfString(Grphics, s, i, j + 1, 17);
		Renderer.drawHalfString(Grphics, s, i + 1, j + 1, 17);
		Grphics.setColor(255, 255, 255);
		Renderer.drawHalfString(Grphics, s, i, j, 17);
	}

	private void resetLevel(int i) {
		baseOffset = 100;
		targetX = 160 + baseOffset;
		targetY = 40;
		// Math.abs of a value % 2 is 0 or 1, so flipped is a coin toss.
		if(Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0) {
			flipped = false;
		} else {
			flipped = true;
		}
		// Drops the old arrays so they can be collected before the new ones are allocated.
		factionLocked = null;
		factionValues = null;
		factionProgress = null;
		System.gc();
		factionLocked = new boolean[3];
		factionValues = new int[3];
		factionProgress = new int[3];
		roundScore = 0;
		roundHits = 0;
		roundMisses = 0;
		roundCombo = 0;
		roundBonus = 0;
		if(i == 0) {
			trackLength = 60;
			unitWidth = 20;
			unitHeight = 20;
			currentLevel = 0;
			return;
		}
		if(i == 1) {
			trackLength = 67;
			unitWidth = 20;
			unitHeight = 20;
			currentLevel = 1;
			return;
		}
		if(i == 2) {
			trackLength = 63;
			unitWidth = 20;
			unitHeight = 20;
			currentLevel = 2;
			return;
		}
		if(i == 3) {
			trackLength = 67;
			unitWidth = 20;
			unitHeight = 20;
			currentLevel = 3;
			return;

		}
		if(i == 4) {
			trackLength = 66;
			unitWidth = 40;
			unitHeight = 40;
			currentLevel = 4;
			return;
		}
		if(i == 5) {
			trackLength = 67;
			unitWidth = 40;
			unitHeight = 40;
			currentLevel = 5;
			return;
		}
		// Any value other than 0 to 5 or 7 leaves trackLength, unit size and currentLevel
		// unchanged.
		if(i == 7) {
			trackLength = 58;
			unitWidth = 40;
			unitHeight = 40;
			currentLevel = 7;
		}
	}
	private void saveProgress() {
		// Puts the checksum, S0 to S7 and T0 to T7, then commits once after all puts.
		saveData.putInt("CS", checksum);
		for(int i = 0; i < 8; i++) {
			saveData.putInt("S" + i, bestScores[i]);
		}

		for(int i = 0; i < 8; i++) {
			saveData.putInt("T" + i, bestTimes[i]);
		}

		saveData.commit();
	}

}
