package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the in-game board. Objects live in fixed-size parallel arrays indexed by slot, each with
 * its own active flag, so an entry is drawn only while its flag is set.
 */
public final class GameScreen extends BaseScreen {

    private boolean paused = false;
    private int frameCounter = 0;

    /**
     * One row per level or stage, 0 to 7. Drawing adds tick / 2 % 2 to an entry, so each base id
     * and the next id form a two-frame animation that flips every 2 ticks. Only the first two
     * columns are read here.
     */
    private final int[][] frameTable = new int[][] {
            {212, 214},
            {212, 216},
            {212, 218},
            {220, 222},
            {224, 226},
            {212, 216},
            {220, 222, 224, 226, 212, 216},
            {228, 222},
    };

    private boolean waiting;
    private int[] optionValues = new int[3];
    private int[] popupX = new int[3];
    private int[] popupY = new int[3];
    private int[] angles = new int[3];
    private boolean[] alive = new boolean[3];
    private boolean bonusPending = false;
    private int lives;
    private int elapsed;
    private boolean[] slotUsed = new boolean[10];
    private String[] slotNames = new String[10];
    private int[] messageOffset = new int[10];
    private int[] counts2 = new int[10];
    private byte mode;
    private boolean dirty;
    private boolean[] bonusActive = new boolean[6];
    private int[] bonusFrame = new int[6];
    private int[] bonusSlot = new int[6];
    private boolean bossEnraged;
    private byte bossPhase;
    private int[] barX = new int[4];
    private int[] barY = new int[4];
    private boolean[] enemyActive = new boolean[10];
    private byte[] enemyY = new byte[10];
    private int[] enemyX = new int[10];
    private byte[] enemyType = new byte[10];
    private boolean[] bombActive = new boolean[6];
    private byte[] bombRow = new byte[6];
    private int[] shotX = new int[6];
    private boolean[] enemyFlag = new boolean[6];
    private int[] shotY = new int[6];
    private byte[] shotRow = new byte[6];
    private boolean[] modeActive2 = new boolean[6];
    private int[] bonusRoundTimer = new int[6];
    private byte[] modeRow = new byte[6];
    private int bonus;
    private int cellHeight2;
    private int playerOffset;
    private int panelX;
    private int heightPos;
    private int stage;
    private boolean[] flags = new boolean[3];
    private int[] counts = new int[3];
    private int[] laneY = new int[3];
    private boolean bonusMode;
    private int phase;
    private int fadeStep;
    private int durationTicks;
    private int bestScore;
    private Image background;
    private byte[] bulletType = new byte[12];
    private boolean[] activeA = new boolean[12];
    private byte[] bulletFrame = new byte[12];
    private short[] bulletX = new short[12];
    private boolean[] activeB = new boolean[12];
    private short[] bulletY = new short[12];
    private byte[] bulletDir = new byte[12];
    private byte[] bulletSpeed = new byte[12];
    private int[] hudValues = new int[5];
    private byte[][] laneKinds = new byte[2][2];
    private short[][] lanePositions = new short[2][2];
    private int[] colLengths = new int[5];
    private short[][] colPositions = new short[2][2];
    private boolean[][] modeActive = new boolean[2][2];
    private byte[] bufferB = new byte[2];
    private byte[] cellDir = new byte[2];
    private short[] cellValue = new short[2];
    private byte[] cellHeight = new byte[2];
    private int level;
    private int score;
    private int combo;
    private int minutes;
    private int seconds;
    private int centiseconds;
    private int[] cells = new int[3];
    private int bufferSize;
    private int blinkTimer;
    private boolean inMenuTransition;
    private int pendingSteps;
    private boolean bonusUsed;
    private int animFrame;
    private int playerX;
    private int playerY;
    private int cellSize;
    private int actionFrame;
    private int[] sparkX;
    private int[] sparkY;
    private boolean[] sparkActive;
    private int tick;
    private TextPanel sprites;

    /**
     * Paints back to front: scrolling strips, lane items, then rows 0 to 8 in order so lower rows
     * overlap higher ones, then overlays and the bottom HUD. It also clears bonusPending, so it
     * must run exactly once per frame.
     */
    private void drawBoard(Graphics g) {
        this.sprites.drawImageById(g, 89, 0, 0, 20);

        // Score, most significant digit first
        this.sprites.drawImageById(g, 91, 18, 18, 36);
        // The divisor runs 10000000, 1000000, ..., 1, so a score of 12345 draws 0,0,0,1,2,3,4,5.
        // Digits above the eighth are dropped.
        int h = 1;
        for (int i = 0; i < 8; i++) {
            this.sprites.drawImageById(g, 96 + this.score / (10000000 / h) % 10, 64 + i * 9, 18, 36);
            h *= 10;
        }

        this.sprites.drawImageById(g, 91 + 3, 182, 16, 36);
        // Two digits only: a combo of 123 shows as 23.
        this.sprites.drawImageById(g, 96 + this.combo / 10 % 10, 211, 16, 36);
        this.sprites.drawImageById(g, 96 + this.combo % 10, 219, 16, 36);

        // Strip ids step by 3 per level, so level 7 reuses the level 6 strips.
        h = this.level;

        if (this.level == 7) {
            h = 6;
        }
        drawSprite(g, h, this.cells[1] / 20, 20);
        // Four 80 px tiles span the width, shifted by the scroll taken mod 80; cells[1] = 130
        // gives 5. Java's % keeps the sign, so below 45 the shift is negative.
        this.sprites.drawImageById(g, 134 + h * 3, (this.cells[1] - 45) % 80, 80, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 80 + (this.cells[1] - 45) % 80, 80, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 160 + (this.cells[1] - 45) % 80, 80, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 240 + (this.cells[1] - 45) % 80, 80, 20);

        // The 128 px background repeats. A positive scroll leaves a remainder of 1 to 127 and a
        // gap at the left, which this copy at remainder - 128 fills; cells[2] = 40 draws copies at
        // -88, 40, 168 and 296.
        if (this.cells[2] > 0) {
            TextPanel.drawHalfImage(g, this.background, this.cells[2] % 128 - 128, 90);
        }
        TextPanel.drawHalfImage(g, this.background, this.cells[2] % 128, 90);
        TextPanel.drawHalfImage(g, this.background, this.cells[2] % 128 + 128, 90);
        TextPanel.drawHalfImage(g, this.background, this.cells[2] % 128 + 256, 90);
        this.sprites.drawImageById(g, 134 + h * 3, this.cells[1] % 80, 190, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 80 + this.cells[1] % 80, 190, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 160 + this.cells[1] % 80, 190, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 240 + this.cells[1] % 80, 190, 20);

        for (int i = 0; i < 5; i++) {
            h = 0;
            int ny = 0;
            for (int j = 0; j < this.hudValues[i]; j++) {
                // Positions are in 32 px cells (<< 5) plus the scroll cells[2]; only cells from 11
                // below to 9 above -(cells[2] / 32) are drawn. Each lane i is shifted 9 px right
                // and 20 px down.
                if (this.lanePositions[i][j] > -(this.cells[2] / 32) - 2 - 10 && this.lanePositions[i][j] < -(this.cells[2] / 32) + 10) {
                    ny = 10;
                    if (this.laneKinds[i][j] == 0) {
                        h = 167 + this.tick % 3;
                    } else if (this.laneKinds[i][j] == 1) {
                        h = 170 + this.tick % 3;
                    } else if (this.laneKinds[i][j] == 2) {
                        h = 173;
                    } else if (this.laneKinds[i][j] == 3) {
                        h = 174;
                        // Kind 3 sits 6 px higher than the other kinds.
                        ny = 4;
                    }
                    this.sprites.drawImageById(g, h, (this.lanePositions[i][j] << 5) + this.cells[2] + 3 + i * 9, ny + 80 + i * 20, 20);
                }
            }
        }

        // Row order is depth order; everything belonging to a row is drawn inside its iteration.
        for (int row = 0; row < 9; row++) {
            if (!this.bonusMode) {
                // Even rows map to the five columns as row / 2.
                if (row % 2 == 0) {
                    for (int j = 0; j < this.colLengths[row / 2]; j++) {
                        if (this.colPositions[row / 2][j] > -(this.cells[2] / 32) - 2 && this.colPositions[row / 2][j] < -(this.cells[2] / 32) + 10 && !this.modeActive[row / 2][j]) {
                            this.sprites.drawImageById(g, 109, (this.colPositions[row / 2][j] << 5) + this.cells[2] + 20 + row * 9 / 2, 100 + row * 10, 3);
                            this.sprites.drawImageById(g, 109 + 1 + this.tick % 4, (this.colPositions[row / 2][j] << 5) + this.cells[2] + 20 + row * 9 / 2, 75 + row * 10, 3);
                        }
                    }
                }

                for (int j = 0; j < this.bufferSize; j++) {
                    // A cell shows only while bufferB does not exceed cellDir. The second facing
                    // is drawn 5 px higher.
                    if (this.cellValue[j] > -(this.cells[2] / 32) - 2 && this.cellValue[j] < -(this.cells[2] / 32) + 10 && this.cellHeight[j] == row && this.bufferB[j] < this.cellDir[j] + 1) {
                        this.sprites.drawImageById(g, 109, (this.cellValue[j] << 5) + this.cells[2] + 20 + 4 * this.cellHeight[j], 100 + 10 * this.cellHeight[j], 3);
                        if (this.cellDir[j] == 0) {
                            this.sprites.drawImageById(g, this.frameTable[this.level][0] + this.tick / 2 % 2, (this.cellValue[j] << 5) + this.cells[2] + 20 + 4 * this.cellHeight[j], 70 + 10 * this.cellHeight[j], 17);
                        } else {
                            this.sprites.drawImageById(g, this.frameTable[this.level][1] + this.tick / 2 % 2, (this.cellValue[j] << 5) + this.cells[2] + 20 + 4 * this.cellHeight[j], 65 + 10 * this.cellHeight[j], 17);
                        }
                    }
                }
            } else if (this.panelX < 250) {
                if (row % 2 == 0) {
                    for (int j = 0; j < 6; j++) {
                        if (this.bombActive[j] && this.bombRow[j] == row) {
                            this.sprites.drawImageById(g, 109, this.shotX[j], 100 + row * 10, 3);
                            this.sprites.drawImageById(g, 109 + 1 + this.tick % 4, this.shotX[j], 75 + row * 10, 17);
                        }
                    }

                    for (int j = 0; j < 10; j++) {
                        if (this.enemyActive[j] && this.enemyY[j] == row) {
                            this.sprites.drawImageById(g, 109, this.enemyX[j], 100 + 10 * this.enemyY[j], 3);
                            if (this.enemyType[j] == 0) {
                                this.sprites.drawImageById(g, this.frameTable[this.stage][0] + this.tick / 2 % 2, this.enemyX[j], 70 + 10 * this.enemyY[j], 17);
                            } else {
                                this.sprites.drawImageById(g, this.frameTable[this.stage][1] + this.tick / 2 % 2, this.enemyX[j], 65 + 10 * this.enemyY[j], 17);
                            }
                        }
                    }
                }
            }

            // row / 2 == cellSize / 3 holds for two consecutive rows; cellSize 3 to 5 matches rows
            // 2 and 3. Odd mode values hide the player.
            if (this.cellSize / 3 == row / 2 && this.mode % 2 == 0) {
                if (this.bonusUsed) {
                    if (this.pendingSteps > 0) {
                        this.sprites.drawImageById(g, 84, this.playerX, this.playerY + 5 + 10, 3);
                    }
                } else {
                    this.sprites.drawImageById(g, 109, this.playerX, this.playerY + this.actionFrame + 20 - 6 + 10, 17);

                    // Above 20 the sprite sits 5 px lower.
                    if (this.blinkTimer > 20) {
                        this.sprites.drawImageById(g, this.animFrame, this.playerX, this.playerY + 5 + 10, 3);
                    } else {
                        this.sprites.drawImageById(g, this.animFrame, this.playerX, this.playerY + 10, 3);
                    }
                }
            }

            if (this.bonusMode && this.panelX < 250) {
                for (int j = 0; j < 3; j++) {
                    // A popup belongs to the row whose band (row * 10 - 10, row * 10] holds its
                    // angles value.
                    if (this.alive[j] && this.angles[j] > row * 10 - 10 && this.angles[j] <= row * 10) {
                        if (this.optionValues[j] == 0) {
                            g.setColor(255, 255, 255);
                            TextPanel.fillHalfRect(g, 0, this.popupY[j] - 1, this.popupX[j], 2);
                        } else if (this.optionValues[j] == 1) {
                            g.setColor(0, 0, 0);
                            TextPanel.fillHalfRect(g, 0, this.angles[j] + 100 - 3, this.popupX[j] + 2, 6);
                            this.sprites.drawImageById(g, 154, this.popupX[j] - 240, this.popupY[j] - 12, 20);
                        } else if (this.optionValues[j] == 2) {
                            g.setColor(0, 0, 0);
                            TextPanel.fillHalfRect(g, 0, this.angles[j] + 100 - 3, this.popupX[j] + 2, 6);
                            this.sprites.drawImageById(g, 155 + this.tick % 3, this.popupX[j] - 240, this.popupY[j] - 12, 20);
                        }
                    }
                }

                for (int j = 0; j < 3; j++) {
                    if (this.flags[j] && this.laneY[j] / 10 == row) {
                        // laneY * 45 / 100 slants the x position with depth; laneY 40 shifts the
                        // sprite 18 px right.
                        this.sprites.drawImageById(g, 109, this.counts[j] + this.laneY[j] * 45 / 100, this.laneY[j] + 100, 3);
                        this.sprites.drawImageById(g, 189, this.counts[j] + this.laneY[j] * 45 / 100, this.laneY[j] + 109 - 36, 3);
                    }
                }

                if (this.heightPos / 10 == row) {
                    // Same level 7 to 6 mapping as the board strips.
                    this.sprites.drawImageById(g, 191 + ((this.stage == 7) ? 6 : this.stage) * 3 + this.tick % 3, this.panelX + this.heightPos * 45 / 100, this.heightPos + 100 - this.playerOffset, 20);
                }
            }

            if (!this.bonusMode) {
                for (int j = 0; j < 12; j++) {
                    if (this.activeB[j] && this.bulletDir[j] == row) {
                        this.sprites.drawImageById(g, 118 + this.bulletSpeed[j], (this.bulletY[j] << 5) + this.cells[2] + 20 + row * 9, 65 + row * 20, 17);
                    }
                }

                if (row % 2 == 0) {
                    for (int j = 0; j < 12; j++) {
                        if (this.activeA[j] && this.bulletFrame[j] == row / 2) {
                            this.sprites.drawImageById(g, 114 + this.bulletType[j], (this.bulletX[j] << 5) + this.cells[2] + 20 + row * 9 / 2, 75 + row * 10, 17);
                        }
                    }
                }
            } else if (row % 2 == 0) {
                for (int j = 0; j < 6; j++) {
                    if (this.enemyFlag[j] && this.shotRow[j] == row / 2) {
                        this.sprites.drawImageById(g, 118 + this.bulletSpeed[j], this.shotY[j] + row * 9 / 2, 65 + row * 10, 17);
                    }
                }

                for (int j = 0; j < 6; j++) {
                    if (this.modeActive2[j] && this.modeRow[j] == row) {
                        this.sprites.drawImageById(g, 114 + this.bulletType[j], this.bonusRoundTimer[j], 75 + row * 10, 17);
                    }
                }
            }

            if (row % 2 == 0) {
                for (int j = 0; j < 5; j++) {
                    // Only exact matches are drawn, so a spark shows only at y 67, 87, 107, 127 or
                    // 147.
                    if (this.sparkActive[j] && this.sparkY[j] == 67 + row * 10) {
                        this.sprites.drawImageById(g, 108, this.sparkX[j], this.sparkY[j] + 10, 3);
                    }
                }

                // Cleared as soon as row 0 draws it, so the sprite shows for one frame each time
                // the flag is set.
                if (this.bonusPending) {
                    this.bonusPending = false;
                    this.sprites.drawImageById(g, 153, this.lives, this.elapsed + 10, 3);
                }
            }
        }

        if (this.bonusMode && this.panelX < 250) {
            if (this.dirty) {
                int index = 0;
                for (int j = 0; j < 6; j++) {
                    if (this.bonusActive[j]) {
                        // Parsed as (5 * slot % 4) * 10, and 5 * slot % 4 equals slot % 4; slot 5
                        // gives 10 + 9 = 19. Four slots per row, each further row 9 px right and
                        // 20 px down.
                        h = this.panelX + 5 * this.bonusSlot[j] % 4 * 10 + this.bonusSlot[j] / 4 * 9;
                        int ny = this.heightPos + 10 + this.bonusSlot[j] / 4 * 20 + 100 - this.playerOffset;
                        this.sprites.drawImageById(g, 118 + this.bonusFrame[j], h, ny, 20);
                    }
                }
            }
            g.setColor(0, 0, 0);
            TextPanel.fillHalfRect(g, 39, 23, 162, 6);
            g.setColor(98, 98, 98);
            TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, 162 - 4, 6 - 4);
            g.setColor(246, 94, 0);
            // Multiplying before dividing keeps precision: bonus 3 of 4 fills 118 of 158.
            // cellHeight2 must be nonzero here.
            if (this.panelX - 160 <= 0) {
                TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, (162 - 4) * this.bonus / this.cellHeight2, 6 - 4);
            } else if (this.panelX - 160 <= 40) {
                TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, (162 - 4) * this.bonus / this.cellHeight2 * (40 - (this.panelX - 160)) / 40, 6 - 4);
            }
        }

        // Drawn on even ticks only, so the bars flicker; bossPhase is capped at 3 to stay within
        // the four barX entries.
        if (this.tick % 2 == 0 && this.bossEnraged) {
            for (int j = 0; j <= ((this.bossPhase > 3) ? 3 : this.bossPhase); j++) {
                this.sprites.drawImageById(g, 110 + this.tick % 4, this.barX[j], this.barY[j] + 10, 20);
            }
        }

        for (int j = 0; j < 10; j++) {
            if (this.slotUsed[j]) {
                // Colour alternates every tick.
                if (this.tick % 2 == 0) {
                    drawOutlinedText(g, this.slotNames[j], this.playerX, this.messageOffset[j] + this.counts2[j], 255, 167, 61, 255, 255, 255);
                } else {
                    drawOutlinedText(g, this.slotNames[j], this.playerX, this.messageOffset[j] + this.counts2[j], 249, 0, 20, 255, 255, 255);
                }
            }
        }

        g.setColor(0, 0, 0);
        // Fills the bottom band black before the HUD is drawn over it.
        TextPanel.fillHalfRect(g, 0, 200, 240, 40);

        this.sprites.drawImageById(g, 90, 0, 200, 20);

        this.sprites.drawImageById(g, 91 + 2, 127, 214, 36);
        // Minutes, seconds and centiseconds as two digits each, separated by sprite 106; values of
        // 100 or more lose their hundreds digit.
        this.sprites.drawImageById(g, 96 + this.minutes / 10 % 10, 168, 214, 36);
        this.sprites.drawImageById(g, 96 + this.minutes % 10, 177, 214, 36);
        this.sprites.drawImageById(g, 106, 187, 214, 36);
        this.sprites.drawImageById(g, 96 + this.seconds / 10 % 10, 192, 214, 36);
        this.sprites.drawImageById(g, 96 + this.seconds % 10, 201, 214, 36);
        this.sprites.drawImageById(g, 106, 211, 214, 36);
        this.sprites.drawImageById(g, 96 + this.centiseconds / 10 % 10, 216, 214, 36);
        this.sprites.drawImageById(g, 96 + this.centiseconds % 10, 225, 214, 36);

        this.sprites.drawImageById(g, 128, 10, 230, 20);
        if (!this.bonusMode) {
            g.setColor(0, 117, 169);
            // durationTicks must be at least 200 or the division throws. The bar's right end stays
            // at 21 + 199 = 220: durationTicks 2000 with bestScore -500 gives x 71 and width 149.
            // It is drawn only while the width is positive.
            if (199 + this.bestScore / (this.durationTicks / 200) > 0) {
                TextPanel.fillHalfRect(g, 21 - this.bestScore / (this.durationTicks / 200), 232, 199 + this.bestScore / (this.durationTicks / 200), 4);
            }
            // Marker x is capped at 208, where the bonus round pins it.
            if (18 - this.bestScore / (this.durationTicks / 190) <= 208) {
                this.sprites.drawImageById(g, 127, 18 - this.bestScore / (this.durationTicks / 190), 227, 20);
            } else {
                this.sprites.drawImageById(g, 127, 208, 227, 20);
            }
        } else {
            this.sprites.drawImageById(g, 127, 208, 227, 20);
        }

        // Shown only once no steps are pending.
        if (this.inMenuTransition && this.pendingSteps == 0) {
            if (this.phase != 0) {
                g.setColor(80, 0, 71);
                // The outer band grows 7 each side of y 119 per fadeStep, the inner band 4:
                // fadeStep 3 spans 98 to 140 outside and 107 to 131 inside, so the outer band then
                // matches the static panel drawn when phase is 0.
                TextPanel.fillHalfRect(g, 0, 119 - this.fadeStep * 7, 240, 1 + this.fadeStep * 14);
                if (this.fadeStep > 0) {
                    g.setColor(100, 1, 89);
                    TextPanel.fillHalfRect(g, 0, 119 - (this.fadeStep << 2), 240, 1 + (this.fadeStep << 3));
                }
            } else {
                g.setColor(80, 0, 71);
                TextPanel.fillHalfRect(g, 0, 98, 240, 43);
                g.setColor(100, 1, 89);
                TextPanel.fillHalfRect(g, 0, 98 + 10, 240, 23);
                this.sprites.drawImageById(g, 124, 120, 113, 17);
            }
        }
    }
}
