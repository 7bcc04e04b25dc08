package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
	
	private boolean active = false;
	private int optionShift2 = 0;
	private int activeArea = 0;
	private boolean enabled;
	
	// Offsets of the eight entries on the level ring
	private int[] ringX = new int[8];
	private int[] ringY = new int[8];
	
	private int optionSpacing;
	private int optionShift;
	private int transitionStep;
	private int cursorY;
	private int checksum;
	
	private Image background;
	private int level;
	private int baseScore;
	
	/**
	 * Indexed by level, 0..7.
	 */
	private int[] bestScores = new int[8];
	private int[] bestTimes  = new int[8];
	
	private int combo;
	private int minutes;
	private int seconds;
	private int centiseconds;
	
	private int animFrame;
	private int playerY;
	
	private int menuDelay;
	private int gameState;
	private int bonusTimer2;
	private int cursorPos;
	private int tick;
	private int menuMode;
	
	private int coinCount;
	private int coinY;
	private int bombCount;
	private int bounceY;
	private int ammo;
	
	private int frame       = 0;
	private int killCount   = 0;
	private int deathCount  = 0;
	private int bonusCount  = 0;
	private int coinCount2  = 0;

	// Sprite handler
	private TextPanel sprites;
	
	/**
	 * Draws by menuMode. 0 shows the status bars, 1 a menu page chosen by menuDelay, and 2 the
	 * game scene chosen by gameState. Any other value draws nothing.
	 */
	public final void paint(Graphics surface) {
		
		//
		// Paint menu text
		
		switch (menuMode) {
		
		case 0:
				
				drawStatusBars(surface);
				
				break;
		
		case 1:
				
				surface.setColor(255, 255, 255);
				
				switch (menuDelay) {
				
				case 0: {
					
					drawBackground(surface, 0);
					
					if (optionShift == 0)
     					{
						drawLabels(surface);
						
						sprites.drawImageById(surface, 3,  235, 238, 40);
						
						// (tick & 6) is zero only when tick mod 8 is 0 or 1, so the blinking
						// sprite is visible 6 ticks out of 8.
						if ((tick & 6) != 0) sprites.drawImageById(surface, 2, 120, 180, 17);
						
					}
					
					else
					{

						sprites.drawImageById(surface, 1, optionSpacing + 3, optionSpacing + 56, 20);
						
						sprites.drawImageById(surface, 26, 120 - optionSpacing, 10, 17);
						sprites.drawImageById(surface, 28, 120 - optionShift, 10, 17);
						
					}
					
					break;
					
				}
				
				case 1: {
					
					drawBackground(surface, 0);
					
					drawLabels(surface);
					
					sprites.drawImageById(surface, 4, 0, 200, 6);
					
					if (optionSpacing == 0 && optionShift == 0)
	     				{
						if ((tick & 6) != 0)
	     					{
							sprites.drawImageById(surface, 33, 10, 200, 6);
							sprites.drawImageById(surface, 34, 230, 200, 10);
						}
						
						sprites.drawImageById(surface, 5 + cursorPos, 120, 200, 3);
						
					}
					
					else
					{
						
						int i = cursorPos;
						int j = 0;
						
						// Step to the neighbouring entry, skipping entry 2
						if (optionSpacing > 0)
						{
							// The empty loop steps past entry 2. From cursorPos 3 the neighbour is
							// 1, and from 0 it wraps to 6, so only entries 0..6 other than 2 are
							// reached.
							for (j = i - 1; j == 2; j--);
							if (j < 0) j = 6;
						}
						
						else {
							
							// From cursorPos 1 the neighbour is 3, and from 6 it wraps to 0.
							for (j = i + 1; j == 2; j++);
							if (j > 6) j = 0;
							
						}
						
						// The sign of optionSpacing picks the direction. The incoming entry sits
						// one screen width (240) left or right of the current one, and both move
						// by optionShift.
						if (optionSpacing > 0)
	     					{
							sprites.drawImageById(surface, i + 5, 120 + optionShift,     200, 3);
							sprites.drawImageById(surface, j + 5, 120 + optionShift - 240, 200, 3);
						}
						
						else {
							
							sprites.drawImageById(surface, i + 5, 120 + optionShift,     200, 3);
							sprites.drawImageById(surface, j + 5, 120 + optionShift + 240, 200, 3);
							
						}
						
					}
					
					break;
					
				}
				
				case 2: {
					
					drawBackground(surface, 32);
					
					// Entries above checksum get sprite 56 instead of their own picture, and the
					// same rule is used on the ring and in the score pages.
					if (cursorPos <= checksum && optionSpacing == 0)
						drawSprite(surface, cursorPos, -tick, 177);
						
					else {
							
						// Tiles sprite 31 on a 28x20 grid, 9 across and 3 down, from y=177. This
						// covers the strip that drawFrame outlines.
						for (int i = 0; i < 9; i++)
					       	for (int j = 0; j < 3; j++)					
						    sprites.drawImageById(surface, 31, i * 28, j * 20 + 177, 20);
						
					}
					
					// Slots are drawn from k=7 down to 0, so later (lower) slots are painted over
					// earlier ones.
					for (int k = 7; k >= 0; k--) {
						
						int entry, slot;
						
						if (optionSpacing != 0)
	     					{
							// Maps k to a ring slot. The +8 keeps Java's remainder non-negative,
							// and slots 0 and 7 are swapped, so k=0 gives slot 0, k=1 gives slot 7
							// and k=2..7 give slots 1..6.
							slot = (k - 1 + 8) % 8;
							
							if (slot == 0)  slot = 7;
							else 
							if (slot == 7) slot = 0;
							
							if (optionSpacing > 0)
	     							entry = (cursorPos - 1 + slot + 8) % 8;
							
							else
								entry = (cursorPos + slot + 8) % 8;
							
						}
						
						else {
							
							slot = k;
							// Slot 1 always holds entry cursorPos, and the others follow round the
							// ring modulo 8. For example, cursorPos 0 puts entry 7 in slot 0.
							entry = (cursorPos - 1 + slot + 8) % 8;
							
							if (slot == 1)
								sprites.drawImageById(surface, 57 + (tick % 3), 35 - ringX[slot] + 20, 120 - ringY[slot] - 15, 6);
							
						}
						
						// Same rule for ring entries: any entry above checksum is drawn with
						// sprite 56.
						if (entry > checksum)
							sprites.drawImageById(surface, 56, 50 - ringX[slot] + 20 + 12, 120 - ringY[slot] - 15, 6);
							
						else
							sprites.drawImageById(surface, entry + 48, 50 - ringX[slot] + 20 + 12, 120 - ringY[slot] - 15, 6);
						
						sprites.drawImageById(surface, entry + 37, 50 - ringX[slot] + 20 - 4, 120 - ringY[slot] - 15, 6);
						
					}
					
					sprites.drawImageById(surface, 4, 0, 10, 6);
					sprites.drawImageById(surface, 47, 18, 10, 6);
					
					drawFrame(surface, 0, 176, 240, 64);
					
					break;
					
				}
				
				case 3: {
					
					drawBackground(surface, 32);
					
					sprites.drawImageById(surface, 4, 0,  10, 6);
					sprites.drawImageById(surface, 6, 18, 10, 6);
					
					surface.setColor(80, 0, 71);
					TextPanel.fillHalfRect(surface, 0, 70, 240, 110);
					
					surface.setColor(100, 1, 89);
					TextPanel.fillHalfRect(surface, 0, 80, 240, 90);
					
					if (((tick & 6) != 0) && (optionSpacing == 0))
						{
						sprites.drawImageById(surface, 33, 10,  120, 20);
						sprites.drawImageById(surface, 34, 230, 120, 24);
					}
					
					// Draw the best score tables
					for (int j = 0; j < 2; j++)
					{
						
						// Table j=0 is shifted a full screen per unit of optionSpacing, and table
						// j=1 stays at 0. Page i steps back by optionSpacing and wraps over nine
						// pages, 0..8.
						int x = 240 * optionSpacing * (1 - j);
						int i = 0;
						
						i = cursorPos - (j * optionSpacing);
							
						if (i < 0)
							i = 8;
							
						else 
						if (i > 8)
							i = 0;
						
						// Page 0 shows the totals. Pages 1..8 show level i-1 of bestScores and
						// bestTimes.
						if (i == 0)
						{
							sprites.drawImageById(surface, 86, x + 120 + optionShift, 83, 17);
							
							int time = 0;
							
							// Add up lapse times
							if (bestScores[7] > 0)
								for (int k = 0; k < 8; k++)
									time += bestTimes[k];
							
							drawClock(surface, x + 75 + optionShift, 99, time);
							
							sprites.drawImageById(surface, 85, x + 120 + optionShift, 125, 17);
							
							int bestScore = 0;
							
							// Add up best scores
							if (bestScores[7] > 0)
								for (int k = 0; k < 8; k++)
									bestScore += bestScores[k];
							
							drawNumber(surface, bestScore, x + 66 + optionShift, 141, 12);
							
						}
						
						else {
							
							sprites.drawImageById(surface, 35, x + 110 + optionShift, 85, 17);
							sprites.drawImageById(surface, 36 + i, x + 160 + optionShift, 85, 17);
							
							int code = 56;
					
							if (i - 1 <= checksum)
								code =  48 + i - 1;
							
							sprites.drawImageById(surface, code, x + 120 + optionShift, 100, 17);
							drawClock(surface, x + 75 + optionShift, 125, bestTimes[i - 1]);
							drawNumber(surface, bestScores[i - 1], x + 66 + optionShift, 141, 12);
							
						}
						
					}
					
					break;
					
				}
				
				case 5: {
					
					drawBackground(surface, 0);
					
					drawLabels(surface);
					drawOptions(surface);
					
					break;
					
				}
				
				case 6: {
					
					drawBackground(surface, 32);
					
					sprites.drawImageById(surface, 4, 0,  10, 6);
					sprites.drawImageById(surface, 9, 18, 10, 6);
					
					surface.setColor(24, 0, 72);
					TextPanel.fillHalfRect(surface, 7, 42,  226, 192);
					drawFrame(surface, 7, 42,  226, 192);
					
					surface.setColor(164, 185, 215);
					
					sprites.drawScrollable(surface, 120, 50, 17);
					
					break;
					
				}
				
				case 7: {
					
					drawBackground(surface, 32);
					
					sprites.drawImageById(surface, 4, 0,  10, 6);
					sprites.drawImageById(surface, 10, 18, 10, 6);
					
					surface.setColor(24, 0, 72);
					TextPanel.fillHalfRect(surface, 7, 42,  226, 192);
					drawFrame(surface, 7, 42,  226, 192);
					
					surface.setColor(164, 185, 215);
					
					sprites.drawScrollable(surface, 120, 50, 17);
					
					break;
					
				}
				
				case 8: {
					
					drawBackground(surface, 0);
					
					drawLabels(surface);
					
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 60);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 110, 240, 40);
					
					sprites.drawImageById(surface, 11, 120, 120, 3);
					
					if (((tick & 6) != 0) && (optionSpacing == 0))
     					{
						sprites.drawImageById(surface, 33, 11,  140, 6);
						sprites.drawImageById(surface, 34, 188, 140, 6);
					}
					
					if (optionSpacing > 0)
					{
						// There are two choices. Sprites 24 and 25 swap depending on whether
						// cursorPos is 0.
						sprites.drawImageById(surface,    cursorPos == 0 ? 25 : 24, 120 + optionShift,       140, 3);
						sprites.drawImageById(surface,    cursorPos == 0 ? 24 : 25, 120 + optionShift - 240, 140, 3);
					}
					
					else
					{
						sprites.drawImageById(surface,    cursorPos == 0 ? 25 : 24, 120 + optionShift,       140, 3);
						sprites.drawImageById(surface,    cursorPos == 0 ? 24 : 25, 120 + optionShift + 240, 140, 3);
					}
					
					break;
					
				}
				
				case 9: {
					
					drawStatusBars(surface);
					
					break;
					
				}
				
				default:
					break;
				
				}
				
				break;
			
		case 2:
			
			switch (gameState) {
			
			case 1:
				drawBoard(surface);
				
				switch (bonusTimer2) {
				
				case 1:
					
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 60);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 110, 240, 40);
					
					sprites.drawImageById(surface, 123, 120, 120, 3);
					
					if (((tick & 6) != 0) && (optionSpacing == 0))
     					{
						sprites.drawImageById(surface, 33, 5,   140, 6);
						sprites.drawImageById(surface, 34, 235, 140, 10);
					}
					
					int j = 0;
					int k = 0;
					int l = 0;
					
					// j is the sprite for cursorPos, k the one for cursorPos+1 and l the one for
					// cursorPos-1, both wrapping over 0..3. Cursor 0 shows 16, with 8 next and 17
					// before it. Any other cursorPos leaves all three at 0.
					switch (cursorPos) {
					
					case 0:
						{
							j = 16;
							k = 8;
							l = 17;
							break;
						}
					
					case 1: 
					{
						j = 8;
						k = 18;
						l = 16;
						break;
					}
					
					case 2:
						{
							j = 18;
							k = 17;
							l = 8;
							break;
						}
					
					case 3:
						j = 17;
						k = 16;
						l = 18;
						break;
					
					default:
						break;
					
					}
					
					// A positive spacing slides in l from the left. Otherwise k slides in from the
					// right.
					if (optionSpacing > 0)
     					{
						sprites.drawImageById(surface, j, 120 + optionShift, 140, 3);
						sprites.drawImageById(surface, l, 120 + optionShift - 240, 140, 3);
					}
					
					else
					{
						sprites.drawImageById(surface, j, 120 + optionShift,       140, 3);
						sprites.drawImageById(surface, k, 120 + optionShift + 240, 140, 3);
					}
					
					break;

				case 2:
					{
						drawOptions(surface);
						break;
					}
				
				default:
					break;
				
				}
				
				break;

			case 2:
				drawBoard(surface);
				
				// transitionStep sequences the banner. At 0 it slides in from the left, and at -1
				// it slides out to the right. At 1 it opens around y=132, at 2 and 3 its text
				// slides in, and at 4 it closes.
				if (transitionStep == 0)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, -240 + optionShift2, 128, 240, 4);
					
				}
				
				else
				if (transitionStep == -1)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, optionShift2, 128, 240, 4);
					
				}
				
				else
				if (transitionStep == 1)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 128, 240, 4);
					
					// The heights grow with optionShift2 and stay centred on y=132. At
					// optionShift2=4 this gives y=100, h=64 and y=112, h=40, the same rects steps
					// 2 and 3 draw.
					TextPanel.fillHalfRect(surface, 0, 122 - (optionShift2 << 3) + 10, 240, (optionShift2 << 4));
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 122 - optionShift2 * 5 + 10, 240, optionShift2 * 10);
					
				}
				
				else
				if (transitionStep == 2)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 64);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 112, 240, 40);
					
					sprites.drawImageById(surface, 35, -130 + cursorY, 115, 17);
					sprites.drawImageById(surface, 37 + level, -80 + cursorY, 115, 17);
					sprites.drawImageById(surface, 48 + level, -120 + optionShift2, 130, 17);
					
				}
				
				else
				if (transitionStep == 3)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 64);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 112, 240, 40);
					
					sprites.drawImageById(surface, 35, 110 + cursorY, 115, 17);
					sprites.drawImageById(surface, 37 + level, 160 + cursorY, 115, 17);
					sprites.drawImageById(surface, 48 + level, 120 + optionShift2, 130, 17);
					
				}
				
				else
				if (transitionStep == 4)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 128, 240, 4);
					
					// This is the reverse of step 1. At optionShift2=0 it matches the full banner,
					// and at 4 both heights reach 0.
					TextPanel.fillHalfRect(surface, 0, 90 + (optionShift2 << 3) + 10, 240, 64 - (optionShift2 << 4));
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 102 + optionShift2 * 5 + 10, 240, 40 - optionShift2 * 10);
					
				}
				
				break;

			case 3:
				drawBoard(surface);
				
				if (frame == 0)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, killCount - 240, 141, 240, 4);
					
				}
				
				else
				if (frame == 1) {
					
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 141, 240, 4);
					
					// The outer bar grows by 14 per deathCount step, and the inner one by 10. Both
					// stay centred on y=143.
					TextPanel.fillHalfRect(surface, 0, 141 - deathCount * 7, 240, 4 + deathCount * 14);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 141 - deathCount * 5, 240, 4 + deathCount * 10);
					
				}
				
				else
				if (frame == 2)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 109, 240, 67);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 119, 240, 47);
					
					sprites.drawImageById(surface, 122, -114 + killCount,   32,  20);
					sprites.drawImageById(surface, 35,  -234 + deathCount, 123, 20);
					sprites.drawImageById(surface, 37 + level,  -180 + deathCount, 123, 20);
					sprites.drawImageById(surface, 48 + level,  -234 + bonusCount, 137, 20);
					sprites.drawImageById(surface, 126, -234 + coinCount2, 151, 20);
					
				}
				
				else
				if (frame == 3)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 109, 240, 67);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 119, 240, 47);
					
					sprites.drawImageById(surface, 122, 126,       32,  20);
					sprites.drawImageById(surface, 35,  6, 123, 20);
					sprites.drawImageById(surface, 37 + level, 6 + 54, 123, 20);
					sprites.drawImageById(surface, 48 + level, 6, 137, 20);
					sprites.drawImageById(surface, 126, 6, 151, 20);
					
				}
				
				else
				if (frame == 4)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 109, 240, 67);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 119, 240, 47);
					
					sprites.drawImageById(surface, 122, 126 + killCount, 32,  20);
					sprites.drawImageById(surface, 35,  6 + deathCount, 123, 20);
					sprites.drawImageById(surface, 37 + level,  6 + 54 + deathCount, 123, 20);
					sprites.drawImageById(surface, 48 + level,  6 + deathCount, 137, 20);
					sprites.drawImageById(surface, 126, 6 + deathCount, 151, 20);
					
				}
				
				else
				if (frame == 5)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 109 - killCount, 240, 67);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 119 - killCount, 240, 47);
					
				}
				
				else
				if (frame == 6)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0,  62, 240, 97);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 72, 240, 74);
					
					sprites.drawImageById(surface, 87, 4,  79,  20); 
					drawNumber(surface, baseScore, 140, 79, 12);
					
					sprites.drawImageById(surface, 94, 4,  94,  20);
					// Only the last two digits of combo are drawn, so a value of 100 or more is
					// shown modulo 100.
					sprites.drawImageById(surface, 36 + (combo / 10 % 10), 54, 95, 20);
					sprites.drawImageById(surface, 36 + (combo % 10), 65, 95, 20);
					
					int thousand = combo * 50;
					
					drawNumber(surface, thousand, 140, 95, 12);
					
					sprites.drawImageById(surface, 88, 4,  111, 20);
					sprites.drawImageById(surface, 36 + (minutes / 10) % 10, 54, 111, 20);
					sprites.drawImageById(surface, 36 +  minutes % 10, 66, 111, 20);
					sprites.drawImageById(surface, 46, 79, 112, 20);
					sprites.drawImageById(surface, 36 + (seconds / 10) % 10, 82, 111, 20);
					sprites.drawImageById(surface, 36 +  seconds % 10, 94, 111, 20);
					sprites.drawImageById(surface, 46, 107, 112, 20);
					sprites.drawImageById(surface, 36 + (centiseconds / 10) % 10, 110, 111, 20);
					sprites.drawImageById(surface, 36 +  centiseconds % 10, 122, 111, 20);
					
					// Converts the time to tenths of a second and multiplies by 10. For example,
					// 1:23.45 gives (600 + 230 + 4) * 10 = 8340.
					int hundreds = ((minutes * 60 * 10) + (seconds * 10) + (centiseconds / 10)) * 10;
					
					drawNumber(surface, hundreds, 140, 111, 12);
					
					sprites.drawImageById(surface, 86, 4, 127, 20);
					// The total is baseScore + combo*50 + the time value. For example, combo 12
					// adds 600.
					drawNumber(surface, baseScore + thousand + hundreds, 140, 127, 12);
					
				} 
				
				else
				if (frame == 7)
				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, killCount - 240, 121, 240, 4);
					
				}
				
				else
				if (frame == 8)
				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 121, 240, 4);
					
					TextPanel.fillHalfRect(surface, 0, 121 - deathCount * 5, 240, 4 + deathCount * 10);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 121 - deathCount * 5 / 2, 240, 4 + deathCount * 5);
					
				}
				
				else
				if (frame == 9)
				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 98, 240, 43);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 108, 240, 23);
					
					sprites.drawImageById(surface, 125, -180 + killCount, 114, 20);
					
				}
				
				else
				if (frame == 10)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 98, 240, 43);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 108, 240, 23);
					
					sprites.drawImageById(surface, 125, 60, 114, 20);
					
				}
				
				else
				if (frame == 11)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 98, 240, 43);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 108, 240, 23);
					
					sprites.drawImageById(surface, 125, 60 + killCount, 114, 20);
					
				}
				
				else
				if (frame == 12)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 121, 240, 4);
					
					// Uses 4 - deathCount so the band shrinks as deathCount rises. At deathCount=4
					// only the 4-pixel line remains.
					TextPanel.fillHalfRect(surface, 0, 121 - (4 - deathCount) * 5, 240, 4 + (4 - deathCount) * 10);
					
					surface.setColor(224, 118, 0);
					surface.fillRect(0, 121 - (4 - deathCount) * 5 / 2, 240, 4 + (4 - deathCount) * 5);
					
				}
				
				else
				if (frame == 13)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, killCount, 121, 240, 4);
					
				}
				
				break;
				
			case 10:
				for (int i = 0; i < 20; i++)
					sprites.drawImageById(surface, 32, 0,  i * 12, 20);
				
				sprites.drawImageById(surface, 132, 0, 20,  20);
				sprites.drawImageById(surface, 133, 0, 80,  36);
				sprites.drawImageById(surface, 134, -45, 80,  20);
				sprites.drawImageById(surface, 134, 35, 80,  20);
				sprites.drawImageById(surface, 134, 115, 80,  20);
				sprites.drawImageById(surface, 134, 195, 80,  20);
				
				TextPanel.drawHalfImage(surface, background, 0,   90);
				TextPanel.drawHalfImage(surface, background, 128, 90);
				
				sprites.drawImageById(surface, 134, 0, 190,  20);
				sprites.drawImageById(surface, 134, 80, 190,  20);
				sprites.drawImageById(surface, 134, 160, 190,  20);
				
				sprites.drawImageById(surface, 109, ammo - 40, playerY + 20 - 6 + 10, 17);
				sprites.drawImageById(surface, animFrame, ammo - 40, playerY + 10, 3);
				
				// In this state optionSpacing acts as a phase counter rather than a spacing.
				// Phases 1 and 2 show the bouncing sprite, and phases above 1 show the coin.
				if ((optionSpacing == 1) || (optionSpacing == 2))
     				{
					sprites.drawImageById(surface,   109, 100 + bombCount, 114 + 22, 17);
					sprites.drawImageById(surface, 129 + (tick % 3), 100 + bombCount, 114 + bounceY + 15, 3);
				}
				
				drawBadges(surface, 120, 114);
				
				if (optionSpacing > 1)
     				{
					sprites.drawImageById(surface,   109, coinCount, 136, 17);
					sprites.drawImageById(surface,   190, coinCount, coinY, 17);
				}
				
				break;
				
			case 20:
				
				if (optionSpacing == 0) {
					
					surface.setColor(0, 0, 0);
					
					// Black bars close in from the top and bottom, 10 pixels per optionShift step.
					// At optionShift 12 each is 120 high and they meet at the middle.
					TextPanel.fillHalfRect(surface, 0, 0, 240, optionShift * 10);
					TextPanel.fillHalfRect(surface, 0, 240 - optionShift * 10, 240, optionShift * 10);
					
					break;
					
				}
					
				for (int i = 0; i < 20; i++)
					sprites.drawImageById(surface, 32, 0,  i * 12, 20);
				
				sprites.drawImageById(surface, 150, 0,   20,  20);
				sprites.drawImageById(surface, 151, 0,   80,  36);
				sprites.drawImageById(surface, 152, -45, 80,  20);
				sprites.drawImageById(surface, 152, 35,  80,  20);
				sprites.drawImageById(surface, 152, 115, 80,  20);
				sprites.drawImageById(surface, 152, 195, 80,  20);
				
				TextPanel.drawHalfImage(surface, background, 0,   90);
				TextPanel.drawHalfImage(surface, background, 128, 90);
				
				sprites.drawImageById(surface, 152, 0,   190, 20);
				sprites.drawImageById(surface, 152, 80,  190, 20);
				sprites.drawImageById(surface, 152, 160, 190, 20);
				
				if (optionSpacing == 1)
     				{
					surface.setColor(0, 0, 0);
					
					// Opposite of the closing bars. At optionShift 0 the screen is fully covered,
					// and at 12 it is fully open.
					TextPanel.fillHalfRect(surface, 0, 0, 240, 120 - optionShift * 10);
					TextPanel.fillHalfRect(surface, 0, 120 + optionShift * 10, 240, 120 - optionShift * 10);
					
					break;
				}
				
				if (optionSpacing <= 3)
     				{
					sprites.drawImageById(surface,   109, coinCount, 136, 17);
					sprites.drawImageById(surface,   190, coinCount, coinY, 17);
					
					if (optionSpacing == 3)
     					{
						sprites.drawImageById(surface,   109, 160 + bombCount, 114 + 22, 17);
						sprites.drawImageById(surface, 129 + (tick % 3), 160 + bombCount, 114 + bounceY + 15, 3);
					}
					
					drawBadges(surface, coinCount, coinY);
					
					break;
					
				}
				
				else
				if (optionSpacing == 4)
     				{
					sprites.drawImageById(surface,   109, 160 + bombCount, 114 + 22, 17);
					sprites.drawImageById(surface, 129 + (tick % 3), 160 + bombCount, 114 + bounceY + 15, 3);
					
				}
				
				else
     				{
					// The label appears only once ammo exceeds 352, that is ammo - 52 > 300.
					if (ammo - 40 - 12 > 300)
     					{
						surface.setColor(255, 210, 0);
						sprites.drawLabel(surface, 10, (48 - optionSpacing) * 10, 210, 17);
					}
					
				}
				
				// The player is drawn only while optionShift is below 5.
				if (optionShift < 5)
     				{
					sprites.drawImageById(surface,   109, ammo - 40, playerY + 20 - 6 + 10, 17);
					sprites.drawImageById(surface, animFrame, ammo - 40, playerY + 10, 3);
					
				}
				
				break;
				
			case 30:
				drawBackground(surface, 0);
				break;
				
			case 40:
				drawStatusBars(surface);
				break;
			
			}
			
			break;
		
		}
		
	}
}
