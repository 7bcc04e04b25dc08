package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    private SoundManager listener;
    private Loader recordStore;
    private TextPanel sprites;

    private int keyState;

    private int tick;

    private boolean paused = false;

    private int frameCounter = 0;

    private int fadeStep2 = 0;

    private boolean paused2;

    private boolean dying;

    private int[] badgeCounts = new int[5];

    private int[] optionValues = new int[3];

    private void drawBadges(Graphics graphics, int boardX, int boardY) {
        int badgeX;
        int badgeY;
        for (int i = 0; i < 5; i++) {
            if (badgeCounts[i] > 0) {
                badgeX = boardX;
                badgeY = boardY;

                if (i == 1) {
                    badgeY -= 15;
                    badgeX -= 10;
                }

                if (i == 2) {
                    badgeY += 6;
                    badgeX -= 7;
                }

                if (i == 3) {
                    badgeX += 13;
                    badgeY += 15;
                }

                if (i == 4) {
                    badgeY += 13;
                    badgeX += 25;
                }

                // Count n uses sprite 118 + n - 1, and a zero count is never drawn.
                sprites.drawImageById(graphics, 118 + badgeCounts[i] - 1, badgeX, badgeY, 17);
            }
        }
    }

    private void drawStatusBars(Graphics graphics) {
        drawBackground(graphics, 0);

        graphics.setColor(255, 210, 0);
        TextPanel.drawHalfString(graphics, this.recordStore.getStatusText(), 120, 80, 33);

        graphics.setColor(128, 0, 0);
        TextPanel.fillHalfRect(graphics, 40, 120, 160, 10);

        graphics.setColor(255, 0, 0);
        // Multiplying before dividing keeps integer precision. For example, progress 37 gives 59
        // px, not 0.
        TextPanel.fillHalfRect(graphics, 40, 120, 160 * this.recordStore.getProgress() / 100, 10);

        graphics.setColor(255, 255, 255);
        graphics.drawRect(20, 60, 80, 5);
    }

    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int s = 2;

        graphics.setColor(230, 0, 28);
        // The side borders are 8 wide and the top and bottom borders are 4. The light edges are
        // top-left and the dark edges bottom-right, and the inner lines reverse this for a bevel.
        TextPanel.fillHalfRect(graphics, x, y, s * 4, height);
        TextPanel.fillHalfRect(graphics, (x + width) - (s * 4), y, s * 4, height);
        TextPanel.fillHalfRect(graphics, x, y, width, s * 2);
        TextPanel.fillHalfRect(graphics, x, (y + height) - (s * 2), width, s * 2);

        graphics.setColor(255, 92, 112);
        TextPanel.drawHalfLine(graphics, x, y, x, y + height);
        TextPanel.drawHalfLine(graphics, x, y, x + width, y);

        TextPanel.drawHalfLine(graphics, x + (s * 4), (y + height) - (s * 2), (x + width) - (s * 4), (y + height) - (s * 2));
        TextPanel.drawHalfLine(graphics, (x + width) - (s * 4), y + (s * 2), (x + width) - (s * 4), (y + height) - (s * 2));

        graphics.setColor(124, 0, 15);
        TextPanel.drawHalfLine(graphics, x, y + height, x + width, y + height);
        TextPanel.drawHalfLine(graphics, x + width, y, x + width, y + height);

        TextPanel.drawHalfLine(graphics, x + (s * 4), y + (s * 2), x + (s * 4), (y + height) - (s * 2));
        TextPanel.drawHalfLine(graphics, x + (s * 4), y + (s * 2), (x + width) - (s * 4), y + (s * 2));
    }

    private void drawBackground(Graphics graphics, int x) {
        for (int i = 0; i < 20; i++) {
            // 20 tiles at 12 px each cover 240 px of height.
            sprites.drawImageById(graphics, x, 0, i * 12, 20);
        }
    }

    private void drawNumber(Graphics graphics, int number, int x, int y, int maxValue) {
        int d = 1;
        // eight digits, most significant first
        for (int i = 0; i < 8; i++) {
            // The divisor runs from 10000000 down to 1, so digits come out left to right with
            // leading zeros: 1234 is drawn as 00001234. Values of 100000000 or more lose their top
            // digits to the % 10.
            sprites.drawImageById(graphics, 36 + ((number / (10000000 / d)) % 10), x + (i * 12), y, 20);
            d *= 10;
        }
    }

    private void drawLabels(Graphics graphics) {
        sprites.drawImageById(graphics, 30, 0, 139, 20);
        sprites.drawImageById(graphics, 1, 3, 56, 20);

        sprites.drawImageById(graphics, 29, 120, 10, 17);
        // These sprites share one position, so each later one is drawn over the earlier ones.
        sprites.drawImageById(graphics, 27, 120, 10, 17);
        sprites.drawImageById(graphics, 26, 120, 10, 17);
        sprites.drawImageById(graphics, 28, 120, 10, 17);
    }

    // Draws a time given in hundredths of a second as mm:ss:hh
    private void drawClock(Graphics graphics, int x, int y, int elapsedHundredths) {
        // Example: 12345 hundredths reads 02:03:45. Minutes past 99 wrap, because each digit is
        // taken % 10.
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths / 100 / 60) / 10 % 10), x, y, 20);
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths / 100 / 60) % 10), x + 12, y, 20);
        // Sprite 46 is the separator. It sits one pixel lower and only 4 pixels wide, so later
        // digits shift by 4 instead of 12.
        sprites.drawImageById(graphics, 46, x + 24, y + 1, 20);
        sprites.drawImageById(graphics, 36 + (((elapsedHundredths / 100) % 60) / 10 % 10), x + 28, y, 20);
        sprites.drawImageById(graphics, 36 + (((elapsedHundredths / 100) % 60) % 10), x + 40, y, 20);
        sprites.drawImageById(graphics, 46, x + 52, y + 1, 20);
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths % 100) / 10 % 10), x + 56, y, 20);
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths % 100) % 10), x + 68, y, 20);
    }

    private void drawOptions(Graphics g) {
        // The panel is (rows + 2) * 20 tall and centred on y = 150. With 4 sound rows it is 120
        // tall and its top is at 90.
        int i = 150 - ((((SoundManager.soundIds.length + 2) * 20) >> 1));
        g.setColor(0, 59, 131);
        TextPanel.fillHalfRect(g, 0, i, 240, (SoundManager.soundIds.length + 2) * 20);
        g.setColor(0, 69, 149);
        TextPanel.fillHalfRect(g, 0, i + 10, 240, ((SoundManager.soundIds.length + 2) * 20) - 20);
        sprites.drawImageById(g, 8, 120, i + 20, 3);

        // blinking cursor on the selected row
        if ((tick & 6) != 0) {
            // keyState picks the row. Rows start 40 below the panel top and step by 20, matching
            // the loop below.
            sprites.drawImageById(g, 34, 10, i + 40 + (keyState * 20), 6);
        }

        for (int i2 = 0; i2 < SoundManager.soundIds.length; i2++) {
            switch (SoundManager.soundIds[i2]) {
                case 0:
                    sprites.drawImageById(g, 15, 60, (i + 40) + (i2 * 20), 6);
                    sprites.drawImageById(g, listener.isMusicEnabled() ? 19 : 20, 180, (i + 40) + (i2 * 20), 6);
                    break;

                case 1:
                    sprites.drawImageById(g, 12, 60, (i + 40) + (i2 * 20), 6);
                    sprites.drawImageById(g, listener.isSoundEnabled() ? 19 : 20, 180, (i + 40) + (i2 * 20), 6);
                    break;

                case 2:
                    sprites.drawImageById(g, 13, 60, (i + 40) + (i2 * 20), 6);
                    int volume = SoundManager.getVolume();
                    // Only the exact values 100 and 60 have their own sprite. Any other volume
                    // shows sprite 23.
                    sprites.drawImageById(g, volume == 100 ? 21 : volume == 60 ? 22 : 23, 180, (i + 40) + (i2 * 20), 6);
                    break;

                case 3:
                    sprites.drawImageById(g, 14, 60, (i + 40) + (i2 * 20), 6);
                    sprites.drawImageById(g, listener.isVibrationEnabled() ? 19 : 20, 180, (i + 40) + (i2 * 20), 6);
                    break;
            }
        }
    }
}
