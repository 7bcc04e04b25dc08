package unnamed;

import java.util.Random;

/**
 * Gameplay state for one run. The player moves over five lanes. A scrolling section with obstacles
 * and lane items comes first, then a boss fight once bonusMode is set.
 */
public final class GameScreen extends BaseScreen{
   private boolean paused = false;
   private int pauseTimer = 0;
   private int frameCounter = 0;
   private boolean needsRepaint = false;

  private boolean dying;

  private boolean paused2;

   /**
    * optionValues, popupX, popupY, angles and alive describe up to three beams. A value of 2 is
    * full, 1 is the edge ticks and 0 is harmless.
    */
   private int[]     optionValues    = new int[3];
   private int[]     popupX          = new int[3];
   private int[]     popupY          = new int[3];
   private int[]     angles          = new int[3];
   private boolean[] alive           = new boolean[3];

  private boolean dirty2      = false;

  private boolean[] slotUsed      = new boolean[10];
   private String[]  slotNames     = new String[10];
   private int[]     counts2       = new int[10];
   private int[]     messageOffset = new int[10];

  private int comboStreak;

  private boolean invincible;

  private byte invincibleTicks;

  private boolean bossDefeated;

  private boolean[] bonusActive = new boolean[6];
  private int[]     bonusFrame  = new int[6];
  private int[]     bonusSlot   = new int[6];

  private boolean hit;

  private boolean effectActive;

  private byte effectLevel;

  private int[] barX = new int[4];
  private int[] barY = new int[4];

  private byte shakeTicks;

  private int dropCounter;

   private boolean[] cellFlags  = new boolean[10];
   private byte[]    cellKinds  = new byte[10];
   private int[]     enemyX     = new int[10];
   private byte[]    cellDirs   = new byte[10];
   /**
    * cellStates counts hits on a boss shot. cellDirs is the extra hits it needs.
    */
   private byte[]    cellStates = new byte[10];

   private boolean[] bombActive = new boolean[6];
   private byte[]    bombKinds  = new byte[6];
   private int[]     shotX      = new int[6];

   private boolean[] enemyFlag  = new boolean[6];
   private int[]     enemyY     = new int[6];
   private byte[]    enemyType  = new byte[6];

   private boolean[] burstActive = new boolean[6];
   private int[]     burstX      = new int[6];
   private byte[]    burstRow    = new byte[6];

  private int bonusTimer;

  /**
   * bonus holds the boss hit points. bonusMax is the value the half-health speed-up is measured
   * against.
   */
  private int bonus;

  private int bonusMax;

  private int playerOffset;

  private int moveSpeed;

  private boolean mirrored;

  private int panelX;

  /**
   * heightPos is the boss height, 0..80. / 10 gives the shot kind and / 20 the lane.
   */
  private int heightPos;

  private int stage;

  private boolean[] flags  = new boolean[3];
  private int[]     counts = new int[3];
  private int[]     laneY  = new int[3];

  private int bonus2;

  private boolean bonusMode;

   private int      phase;
   private int      fadeStep;
   private int      scrollX;
   private int      levelEnd;
  private byte[]    bulletType = new byte[12];
  private boolean[] activeA    = new boolean[12];
  private boolean[] activeB    = new boolean[12];
  private short[]   bulletY    = new short[12];
  private byte[]    bulletDir  = new byte[12];
  private byte[]    bulletSpeed = new byte[12];

   private int[]     hudValues    = new int[5];
   private byte[][]  laneKinds    = new byte[2][2];
   private short[][] lanePositions = new short[2][2];
   private boolean[][] cellOccupied = new boolean[2][2];

  private int gridSize;

    private byte[]     obstacleAnimTick = new byte[2];
    private byte[]     obstacleHits     = new byte[2];
    private byte[]     obstacleArmor    = new byte[2];
    private short[]    obstacleColumn   = new short[2];
    private byte[]     obstacleRowFrom  = new byte[2];
    private byte[]     obstacleRowTo    = new byte[2];
    private boolean[]  obstacleRising   = new boolean[2];
    private byte[]     obstacleRow      = new byte[2];

  private int level;

  private int distance;

  private int baseScore;

  private int pickupCount;

  private int minutes;

  private int seconds;

  private int centiseconds;

   private int[] layerScroll = new int[3];

  private int bufferSize;

  private int holdTimer;

  /**
   * blinkTimer is the scroll speed in px per tick: base 20, range 5..35, and 0 while stopped.
   */
  private int blinkTimer;

  private boolean countingDown;

  private boolean inMenuTransition;

   private int      pendingSteps;
   private boolean  bonusUsed;
   private int      animFrame;
   private int      playerX;
   private int      playerY;
   /**
    * cellSize is the player's position, 0..12. Multiples of 3 are the five lane stops.
    */
   private int      cellSize;
   private int      gridCols;
   /**
    * actionTimer counts a jump down from 17. actionFrame is the current jump height.
    */
   private int      actionTimer;
   private int      actionFrame;
   private int      fireCooldown2;
   private int[]    hiScores;
   private int[]    laneSpeed;
   private boolean[] laneActive;
   private int      laneIndex;
  private int gameState;

   private int bonusTimer2;

   private int      keyState;
   private int      tick;
   private int      menuMode;
   private int      attackPhase;
   private int      attackStep;
   private int      attackTimer;
   private int      attackCount;

  private int hitStreak;

  private int frame   = 0;

  private int killCount    = 0;

  private int deathCount    = 0;

  private int bonusCount = 0;

  private int coinCount2  = 0;

  private long startTime  = 0L;

  private long lastMillis = 0L;

  private int halfTick   = 0;

  private static Random random = new Random();

  private SoundManager listener;

   /**
    * Advances the run by one tick. Order: countdown frames, input and shots, then either the boss
    * fight or the scrolling section, then shared effects, player position, scrolling and the level
    * clock. The collision code reads playerX and playerY before they are recomputed further down,
    * so it uses last tick's player position.
    */
   private void updateState2()
   {
      // countingDown maps pendingSteps to countdown frames. The bonusUsed sequence has six frames
      // instead of three. Ending the normal countdown starts play at speed 5, which holdTimer 20
      // then ramps up to 20.
      if (countingDown)
      {
         if (!bonusUsed)
         {
            if (pendingSteps == 3)
               animFrame = 61;
            else if (pendingSteps == 2)
               animFrame = 79;
            else if (pendingSteps == 1)
               animFrame = 80;
            else
            {
               animFrame = 60;
               countingDown = false;
               if (!bonusMode)
               {
                  blinkTimer = 5;
                  comboStreak = 0;
                  holdTimer = 20;
               }
            }
         }
         else if (pendingSteps == 6)
            animFrame = 61;
         else if (pendingSteps == 5)
            animFrame = 79;
         else if (pendingSteps == 4)
            animFrame = 80;
         else if (pendingSteps == 3)
            animFrame = 81;
         else if (pendingSteps == 2)
            animFrame = 82;
         else if (pendingSteps == 1)
            animFrame = 83;
      }
      if (blinkTimer != 0)
      {
         if (blinkTimer > 20)
            animFrame = 75 + tick / 2 % 3;
         else
            animFrame = 62 + tick % 20 / 2;
      }
      // Both decrements can apply in one tick. pendingSteps is clamped at 0 below.
      if (countingDown && tick % 2 == 0)
         pendingSteps--;
      // After bonusUsed, step 2 passes in one tick. Other steps pass on 3 of every 9 ticks.
      if (bonusUsed)
      {
         if (pendingSteps == 2)
            pendingSteps--;
         else if (tick / 3 % 3 == 0)
            pendingSteps--;
      }
      if (pendingSteps < 0)
         pendingSteps = 0;

      int spaceKey = 32;
      // Key 32 sets bonusTimer2 to 1. That stops the level clock and blocks the fade branch until
      // it is cleared.
      if (MyCanvas.isPressed(32) && !inMenuTransition)
      {
         bonusTimer2 = 1;
         keyState = 0;
         setStatePair(2, 3);
         listener.stopMusic();
      }
      else
      {
         // No firing while jumping, while boosted above 20 or during the countdown. fireCooldown2
         // still counts down only under these conditions.
         if (actionTimer == 0 && blinkTimer <= 20 && !countingDown)
         {
            if (fireCooldown2 > 0)
               fireCooldown2--;
            int fireKey = 16;
            // Fire needs the player at a lane stop. In bonus mode the boss must have hit points
            // left. A free shot slot must exist, or the press is ignored.
            if (MyCanvas.isPressed(16) && !inMenuTransition && (bonus > 0 || !bonusMode) && fireCooldown2 <= 0 && cellSize % 3 == 0)
            {
               for (int i = 0; i < 5; i++)
                  if (!laneActive[i])
                     fireCooldown2 = 3;
            }
            // Fire animation over 3 ticks. The shot is created on the middle tick in the first
            // free slot. laneIndex records the scroll speed at that moment for the travel formula.
            if (fireCooldown2 == 3)
               animFrame = 72;
            else if (fireCooldown2 == 2)
            {
               animFrame = 73;
               for (int i = 0; i < 5; i++)
                  if (!laneActive[i])
                  {
                     laneActive[i] = true;
                     hiScores[i] = playerX;
                     laneSpeed[i] = playerY - 7;
                     laneIndex = blinkTimer;
                     break;
                  }
            }
            else if (fireCooldown2 == 1)
               animFrame = 72;
         }
         for (int i = 0; i < 5; i++)
            if (laneActive[i])
            {
               // Shot speed is 35 px per tick, plus the scroll speed at firing, minus the current
               // scroll speed. Example: fired at 20 while boosted to 35 now gives 20 px per tick.
               // A shot is dropped once its x reaches 320.
               if (hiScores[i] < 320)
                  hiScores[i] += 35 + laneIndex - blinkTimer;
               else
                  laneActive[i] = false;
            }
         if (bonusMode)
         {
            int stage = this.stage;
            GameScreen game = this;
            if (game.dying)
            {
               // Any beam still at value 0 forces hitStreak to 5, so the increment below reaches 6
               // and removes the beams at once. Otherwise hitStreak counts up: 1 sets value 1,
               // later ticks set 0, and 6 removes the beam.
               int flag = 0;
               for (int j = 0; j < 3; j++)
                  if (game.alive[j])
                  {
                     flag = 1;
                     if (game.optionValues[j] == 0)
                        game.hitStreak = 5;
                  }
               if (flag == 1)
               {
                  game.hitStreak++;
                  for (int j = 0; j < 3; j++)
                     if (game.alive[j])
                     {
                        if (game.hitStreak == 1)
                           game.optionValues[j] = 1;
                        else
                        {
                           game.optionValues[j] = 0;
                           if (game.hitStreak == 6)
                              game.alive[j] = false;
                        }
                     }
               }
               game.panelX += 4;
               game.counts[0] += 6;
               game.counts[1] += 6;
               game.counts[2] += 6;
               for (int j = 0; j < 10; j++)
                  if (game.cellFlags[j])
                  {
                     game.enemyX[j] -= game.blinkTimer / 2;
                     if (game.enemyX[j] + 36 + 20 < 0)
                        game.cellFlags[j] = false;
                  }
               // After a defeat, the boss slides off at 4 px per tick. Past x 250 this sets up the
               // fade with pendingSteps 0, so the fade branch below starts on the same tick.
               if (game.panelX > 250 && !game.inMenuTransition)
               {
                  game.inMenuTransition = true;
                  game.setStatePair(0, 0);
                  game.blinkTimer = 0;
                  game.comboStreak = 0;
                  game.phase = 1;
                  game.fadeStep = 0;
                  game.pendingSteps = 0;
               }
            }
            else if (game.bonus <= 0)
            {
               game.bossDefeated = true;
               int flag = 0;
               for (int j = 0; j < 3; j++)
                  if (game.alive[j])
                  {
                     flag = 1;
                     if (game.optionValues[j] == 0)
                        game.hitStreak = 5;
                  }
               if (flag == 1)
               {
                  game.hitStreak++;
                  for (int j = 0; j < 3; j++)
                     if (game.alive[j])
                     {
                        if (game.hitStreak == 1)
                           game.optionValues[j] = 1;
                        else
                        {
                           game.optionValues[j] = 0;
                           if (game.hitStreak == 6)
                              game.alive[j] = false;
                        }
                     }
               }
               int j = -1;
               for (int k = 0; k < 6; k++)
                  if (game.bonusActive[k])
                  {
                     game.bonusFrame[k]++;
                     if (game.bonusFrame[k] > 3)
                     {
                        game.bonusFrame[k] = 0;
                        game.bonusActive[k] = false;
                     }
                  }
               // random explosions on the defeated boss, never twice in a row at the same spot
               for (int k = 0; k < 2; k++)
               {
                  int m = 0;
                  while (m < 6)
                  {
                     if (game.bonusActive[m])
                     {
                        m++;
                        continue;
                     }
                     // Math.abs of an int % n is always in 0..n-1, so this is a coin flip. At most
                     // one explosion starts per pass of k, because the while loop breaks at the
                     // first free slot.
                     if (Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0)
                        for (int n = 0; n < 3; n++)
                        {
                           // Up to three draws are made for one of 16 spots that differs from j. j
                           // starts at -1 each tick, so this compares only against the spot placed
                           // earlier in the same tick.
                           int abs = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 16);
                           if (j != abs)
                           {
                              j = abs;
                              game.bonusSlot[m] = j;
                              game.bonusFrame[m] = 0;
                              game.bonusActive[m] = true;
                              break;
                           }
                        }
                     break;
                  }
               }
               for (int k = 0; k < 10; k++)
                  if (game.cellFlags[k])
                  {
                     game.cellFlags[k] = false;
                     for (int m = 0; m < 6; m++)
                        if (!game.enemyFlag[m])
                        {
                           game.enemyFlag[m] = true;
                           game.bulletSpeed[m] = 0;
                           game.enemyY[m] = game.enemyX[k];
                           game.enemyType[m] = (byte) (game.cellKinds[k] / 2);
                           if (!game.countingDown)
                           {
                           }
                           break;
                        }
                  }
               game.panelX++;
               game.counts[0] += 2;
               game.counts[1] += 2;
               game.counts[2] += 2;
               if (game.panelX > 250)
               {
                  game.listener.stopMusic();
                  // At level 6, bosses are chained until stage 5. bonus is halved after
                  // resetLevel. When the new stage is 5, bonusMax follows, so the half-health
                  // speed-up is measured against the halved value.
                  if (game.level == 6 && game.stage != 5)
                  {
                     game.listener.startTrack(1, true);
                     game.bossDefeated = false;
                     game.bonusActive = null;
                     game.bonusFrame = null;
                     game.bonusSlot = null;
                     System.gc();
                     game.bonusActive = new boolean[6];
                     game.bonusFrame = new int[6];
                     game.bonusSlot = new int[6];
                     game.bonusMode = true;
                     game.cellOccupied = null;
                     game.obstacleHits = null;
                     game.obstacleAnimTick = null;
                     System.gc();
                     game.cellOccupied = new boolean[5][game.gridSize];
                     game.obstacleHits = new byte[game.bufferSize];
                     game.obstacleAnimTick = new byte[game.bufferSize];
                     game.attackPhase = 0;
                     game.attackStep = 0;
                     game.attackTimer = 0;
                     game.attackCount = 0;
                     game.hitStreak = 0;
                     game.resetLevel(game.stage + 1);
                     game.bonus /= 2;
                     if (game.stage == 5)
                        game.bonusMax = game.bonus;
                  }
                  else
                  {
                     game.listener.stopMusic();
                     game.listener.playMusic(4, false);
                     game.frame = 0;
                     game.killCount = 0;
                     game.deathCount = 0;
                     game.bonusCount = 0;
                     game.coinCount2 = 0;
                     game.startTime = 0L;
                     game.lastMillis = 0L;
                     game.halfTick = 0;
                     game.setStatePair(0, 0);
                     System.gc();
                     // gameState 3 is set only after the tick counters and timestamps are cleared.
                     game.gameState = 3;
                  }
               }
            }
            else
            {
               for (int j = 0; j < 10; j++)
                  if (game.cellFlags[j])
                  {
                     game.enemyX[j] -= game.blinkTimer / 2;
                     if (game.enemyX[j] + 36 + 20 < 0)
                        game.cellFlags[j] = false;
                  }
               // Below half health the boss moves 4 instead of 2 per tick. heightPos then still
               // lands on multiples of 20, because both speeds divide 20 and each bound is itself
               // a multiple of 20.
               if (game.bonus <= game.bonusMax / 2)
                  game.moveSpeed = 4;
               else
                  game.moveSpeed = 2;
               // Entrance slide: panelX = 160 + bonusTimer, closing 3 px per tick. Example: 90
               // takes 30 ticks. Hits only count once it reaches 0.
               if (game.bonusTimer != 0)
               {
                  game.bonusTimer -= 3;
                  game.panelX = 160 + game.bonusTimer;
                  if (game.bonusTimer <= 0)
                  {
                     game.bonusTimer = 0;
                     if (game.level != 6)
                        game.listener.startTrack(2, true);
                  }
               }
               // attack pattern of the current boss stage
               else if (stage == 0)
               {
                  if (!game.mirrored)
                  {
                     game.heightPos -= game.moveSpeed;
                     if (game.heightPos <= 20)
                     {
                        game.heightPos = 20;
                        game.mirrored = true;
                     }
                  }
                  else
                  {
                     game.heightPos += game.moveSpeed;
                     if (game.heightPos >= 60)
                     {
                        game.heightPos = 60;
                        game.mirrored = false;
                     }
                  }
                  // A volley fires each time heightPos lands on a multiple of 20.
                  if (game.heightPos % 20 == 0)
                  {
                     // Above half health, dropCounter restarts at 0 so each volley begins with the
                     // upper shot. Below half, it cycles 0..4.
                     if (game.bonus > game.bonusMax / 2)
                        game.dropCounter = 0;
                     else
                        game.dropCounter %= 5;
                     for (int j = 0; j < 10; j++)
                        if (!game.cellFlags[j])
                        {
                           game.cellFlags[j] = true;
                           if (game.bonus <= game.bonusMax / 2)
                           {
                              game.cellKinds[j] = (byte) (game.heightPos / 10);
                              game.enemyX[j] = game.panelX + 9;
                              game.cellStates[j] = 0;
                              // Every fifth shot fired below half health has cellDirs 1, so it
                              // takes two hits.
                              if (game.dropCounter == 4)
                                 game.cellDirs[j] = 1;
                              else
                                 game.cellDirs[j] = 0;
                              game.dropCounter++;
                              break;
                           }
                           game.cellStates[j] = 0;
                           if (game.dropCounter != 0)
                           {
                              game.cellKinds[j] = (byte) (game.heightPos / 10 + 2);
                              game.enemyX[j] = game.panelX + 18;
                              if (!game.mirrored)
                              {
                                 game.cellDirs[j] = 1;
                                 break;
                              }
                              game.cellDirs[j] = 0;
                              break;
                           }
                           game.cellKinds[j] = (byte) (game.heightPos / 10 - 2);
                           game.enemyX[j] = game.panelX;
                           if (!game.mirrored)
                              game.cellDirs[j] = 0;
                           else
                              game.cellDirs[j] = 1;
                           // No break follows, so the loop goes on to the next free slot. With
                           // dropCounter now non-zero, that slot gets the lower shot (kind +2, x
                           // +18). Above half health each volley is therefore a pair, one lane
                           // above and one below the boss.
                           game.dropCounter++;
                        }
                  }
               }
               else if (stage == 1)
               {
                  if (game.attackPhase < 5)
                  {
                     if (!game.mirrored)
                     {
                        game.heightPos -= game.moveSpeed;
                        if (game.heightPos <= 20)
                        {
                           game.heightPos = 20;
                           game.mirrored = true;
                        }
                     }
                     else
                     {
                        game.heightPos += game.moveSpeed;
                        if (game.heightPos >= 60)
                        {
                           game.heightPos = 60;
                           game.mirrored = false;
                        }
                     }
                  }
                  if (game.attackPhase == 5)
                  {
                     // Beam timeline, per attackTimer value: 1..10 gives optionValues 0 (value 10
                     // leaves it unchanged), 11 gives 1, 12..32 gives 2, 33 gives 1, 34..38 gives
                     // 0, and 39 ends the attack. Only ticks 11..33 can hurt the player, because
                     // the player check requires optionValues > 0.
                     game.attackTimer++;
                     game.alive[0] = true;
                     game.popupX[0] = game.panelX + 20 + game.heightPos * 45 / 100;
                     game.popupY[0] = game.heightPos + 100 - game.playerOffset + 30;
                     game.angles[0] = game.heightPos;
                     if (game.attackTimer > 38)
                     {
                        game.attackTimer = 0;
                        game.attackPhase = 0;
                        game.optionValues[0] = 0;
                        game.alive[0] = false;
                     }
                     else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                     {
                        if (game.attackTimer != 11 && game.attackTimer != 33)
                        {
                           if (game.attackTimer > 11 && game.attackTimer < 33)
                              game.optionValues[0] = 2;
                        }
                        else
                           game.optionValues[0] = 1;
                     }
                     else
                        game.optionValues[0] = 0;
                  }
                  if (game.attackPhase < 5 && game.heightPos % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.cellFlags[j])
                        {
                           game.cellFlags[j] = true;
                           game.cellDirs[j] = 0;
                           game.cellStates[j] = 0;
                           if (game.bonus <= game.bonusMax / 2)
                           {
                              game.cellKinds[j] = (byte) (game.heightPos / 10);
                              game.enemyX[j] = game.panelX + 9;
                              break;
                           }
                           if (game.dropCounter != 0)
                           {
                              game.cellKinds[j] = (byte) (game.heightPos / 10 + 2);
                              game.enemyX[j] = game.panelX + 18;
                              game.dropCounter = 0;
                              break;
                           }
                           game.cellKinds[j] = (byte) (game.heightPos / 10 - 2);
                           game.enemyX[j] = game.panelX;
                           // As in stage 0, the missing break lets the loop fill a second free
                           // slot with the lower shot. That branch then resets dropCounter to 0,
                           // so every volley above half health is again an upper/lower pair.
                           game.dropCounter++;
                        }
                  // attackPhase counts the times the boss lands exactly on 40. The fifth time
                  // starts the beam, and the boss does not move while it lasts.
                  if (game.heightPos / 20 == 2 && game.heightPos % 20 == 0 && game.attackPhase != 5)
                     game.attackPhase++;
               }
               else if (stage == 2)
               {
                  if (game.attackPhase < 3 || game.attackStep != 0)
                  {
                     if (!game.mirrored)
                     {
                        game.heightPos -= game.moveSpeed;
                        if (game.heightPos <= 0)
                        {
                           game.heightPos = 0;
                           game.mirrored = true;
                        }
                     }
                     else
                     {
                        game.heightPos += game.moveSpeed;
                        if (game.heightPos >= 80)
                        {
                           game.heightPos = 80;
                           game.mirrored = false;
                        }
                     }
                  }
                  if (game.attackPhase == 3)
                  {
                     game.attackTimer++;
                     game.alive[0] = true;
                     game.popupX[0] = game.panelX + 20 + game.heightPos * 45 / 100;
                     game.popupY[0] = game.heightPos + 100 - game.playerOffset + 18;
                     game.angles[0] = game.heightPos;
                     if (game.attackTimer > 38)
                     {
                        game.attackTimer = 0;
                        game.attackPhase = 0;
                        game.optionValues[0] = 0;
                        game.alive[0] = false;
                     }
                     else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                     {
                        if (game.attackTimer != 11 && game.attackTimer != 33)
                        {
                           if (game.attackTimer > 11 && game.attackTimer < 33)
                           {
                              // Stage 2 holds attackTimer at 12 by rewinding it to 11, while
                              // attackStep 1 keeps the boss moving, so the beam sweeps lanes. Once
                              // heightPos lands exactly on 40, the timer jumps to 32. The next
                              // tick is then 33, which gives the wind-down value 1 and stops the
                              // movement.
                              game.optionValues[0] = 2;
                              game.attackStep = 1;
                              game.attackTimer = 11;
                              if (game.heightPos / 10 == 4 && game.heightPos % 20 == 0)
                              {
                                 game.attackStep = 0;
                                 game.attackTimer = 32;
                              }
                           }
                        }
                        else
                           game.optionValues[0] = 1;
                     }
                     else
                        game.optionValues[0] = 0;
                  }
                  if (game.attackPhase < 3 && game.heightPos % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.cellFlags[j])
                        {
                           game.cellFlags[j] = true;
                           game.cellKinds[j] = (byte) (game.heightPos / 10);
                           game.enemyX[j] = game.panelX + 9;
                           game.cellStates[j] = 0;
                           game.cellDirs[j] = 0;
                           break;
                        }
                  // In stage 2, landings on either end (0 or 80) count. The third one starts the
                  // beam.
                  if ((game.heightPos / 20 == 0 || game.heightPos / 20 == 4) && game.heightPos % 20 == 0 && game.attackPhase != 3)
                     game.attackPhase++;
               }
               else if (stage == 3)
               {
                  // Warning: a marker at x 140 and height 40 blinks for 16 ticks, every second
                  // tick visible. attackStep stays 1 afterwards, so this stage shows the warning
                  // once.
                  if (game.attackStep == 0)
                  {
                     game.counts[0] = 140;
                     game.laneY[0] = 40;
                     game.attackCount++;
                     if (game.attackCount % 2 == 0)
                     {
                        game.flags[0] = true;
                        if (game.attackCount == 16)
                           game.attackStep = 1;
                     }
                     else
                        game.flags[0] = false;
                  }
                  else
                  {
                     if (game.attackPhase < 5)
                     {
                        if (!game.mirrored)
                        {
                           game.heightPos -= game.moveSpeed;
                           // laneY[0] moves opposite to heightPos, so the beam source mirrors the
                           // boss around height 40.
                           game.laneY[0] += game.moveSpeed;
                           if (game.heightPos <= 0)
                           {
                              game.heightPos = 0;
                              game.laneY[0] = 80;
                              game.mirrored = true;
                           }
                        }
                        else
                        {
                           game.heightPos += game.moveSpeed;
                           game.laneY[0] -= game.moveSpeed;
                           if (game.heightPos >= 80)
                           {
                              game.heightPos = 80;
                              game.laneY[0] = 0;
                              game.mirrored = false;
                           }
                        }
                     }
                     if (game.attackPhase == 5)
                     {
                        game.attackTimer++;
                        game.alive[0] = true;
                        game.popupX[0] = game.counts[0] + game.heightPos * 45 / 100 - 10;
                        game.popupY[0] = game.laneY[0] - 18 + 109 - 20;
                        game.angles[0] = game.laneY[0];
                        if (game.attackTimer > 38)
                        {
                           game.attackTimer = 0;
                           game.attackPhase = 0;
                           game.optionValues[0] = 0;
                           game.alive[0] = false;
                        }
                        else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                        {
                           if (game.attackTimer != 11 && game.attackTimer != 33)
                           {
                              if (game.attackTimer > 11 && game.attackTimer < 33)
                                 game.optionValues[0] = 2;
                           }
                           else
                              game.optionValues[0] = 1;
                        }
                        else
                           game.optionValues[0] = 0;
                     }
                     if (game.attackPhase < 5 && game.heightPos % 20 == 0)
                        for (int j = 0; j < 10; j++)
                           if (!game.cellFlags[j])
                           {
                              game.cellFlags[j] = true;
                              game.cellStates[j] = 0;
                              // Every third shot from stages 3 and 4 has cellDirs 1 and takes two
                              // hits.
                              game.dropCounter = (game.dropCounter + 1) % 3;
                              if (game.dropCounter == 0)
                                 game.cellDirs[j] = 1;
                              else
                                 game.cellDirs[j] = 0;
                              game.cellKinds[j] = (byte) (game.heightPos / 10);
                              game.enemyX[j] = game.panelX + 9;
                              break;
                           }
                     if (game.heightPos / 20 == 2 && game.heightPos % 20 == 0 && game.attackPhase != 5)
                        game.attackPhase++;
                  }
               }
               else if (stage == 4)
               {
                  if (!game.mirrored)
                  {
                     game.heightPos -= game.moveSpeed;
                     if (game.heightPos <= 0)
                     {
                        game.heightPos = 0;
                        game.mirrored = true;
                     }
                  }
                  else
                  {
                     game.heightPos += game.moveSpeed;
                     if (game.heightPos >= 80)
                     {
                        game.heightPos = 80;
                        game.mirrored = false;
                     }
                  }
                  if (game.attackPhase == 3)
                  {
                     if (game.attackStep == 0)
                     {
                        if (game.attackCount == 0)
                        {
                           game.counts[0] = 140;
                           // 20 * (0..4) places a marker on a random lane. Both markers may land
                           // on the same lane, and then the code below drives only the first one.
                           game.laneY[0] = 20 * Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                           game.counts[1] = 140;
                           game.laneY[1] = 20 * Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                        }
                        game.attackCount++;
                        if (game.attackCount % 2 == 0)
                        {
                           game.flags[0] = true;
                           // The second marker is only driven when its lane differs from the
                           // first, so one lane never gets two beams.
                           if (game.laneY[0] != game.laneY[1])
                              game.flags[1] = true;
                           if (game.attackCount == 16)
                           {
                              game.attackStep = 1;
                              game.attackCount = 0;
                           }
                        }
                        else
                        {
                           game.flags[0] = false;
                           if (game.laneY[0] != game.laneY[1])
                              game.flags[1] = false;
                        }
                     }
                     else if (game.attackStep == 2)
                     {
                        game.attackCount++;
                        if (game.attackCount % 2 == 0)
                        {
                           game.flags[0] = false;
                           game.flags[1] = false;
                           if (game.attackCount == 16)
                           {
                              game.attackPhase = 0;
                              game.attackStep = 0;
                              game.attackCount = 0;
                           }
                        }
                        else
                        {
                           game.flags[0] = true;
                           if (game.laneY[0] != game.laneY[1])
                              game.flags[1] = true;
                        }
                     }
                     else
                     {
                        game.attackTimer++;
                        game.alive[0] = true;
                        game.popupX[0] = game.counts[0] + game.laneY[0] * 45 / 100 - 13;
                        game.popupY[0] = game.laneY[0] - 18 + 109 - 20;
                        game.angles[0] = game.laneY[0];
                        if (game.laneY[0] != game.laneY[1])
                        {
                           game.alive[1] = true;
                           game.popupX[1] = game.counts[1] + game.laneY[1] * 45 / 100 - 13;
                           game.popupY[1] = game.laneY[1] - 18 + 109 - 20;
                           game.angles[1] = game.laneY[1];
                        }
                        if (game.attackTimer > 38)
                        {
                           game.attackTimer = 0;
                           game.optionValues[0] = 0;
                           game.alive[0] = false;
                           if (game.laneY[0] != game.laneY[1])
                           {
                              game.optionValues[1] = 0;
                              game.alive[1] = false;
                           }
                           game.attackStep = 2;
                        }
                        else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                        {
                           if (game.attackTimer != 11 && game.attackTimer != 33)
                           {
                              if (game.attackTimer > 11 && game.attackTimer < 33)
                              {
                                 game.optionValues[0] = 2;
                                 if (game.laneY[0] != game.laneY[1])
                                    game.optionValues[1] = 2;
                              }
                           }
                           else
                           {
                              game.optionValues[0] = 1;
                              if (game.laneY[0] != game.laneY[1])
                                 game.optionValues[1] = 1;
                           }
                        }
                        else
                        {
                           game.optionValues[0] = 0;
                           if (game.laneY[0] != game.laneY[1])
                              game.optionValues[1] = 0;
                        }
                     }
                  }
                  if (game.heightPos % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.cellFlags[j])
                        {
                           game.cellFlags[j] = true;
                           game.cellStates[j] = 0;
                           game.dropCounter = (game.dropCounter + 1) % 3;
                           if (game.dropCounter == 0)
                              game.cellDirs[j] = 1;
                           else
                              game.cellDirs[j] = 0;
                           game.cellKinds[j] = (byte) (game.heightPos / 10);
                           game.enemyX[j] = game.panelX + 9;
                           break;
                        }
                  // Every lane the boss passes counts here, so stage 4 attacks more often than the
                  // stages that count only 40 or the ends.
                  if (game.heightPos % 20 == 0 && game.attackPhase != 3)
                     game.attackPhase++;
               }
               else if (stage == 5)
               {
                  if (!game.mirrored)
                  {
                     game.heightPos -= game.moveSpeed;
                     if (game.heightPos < 0)
                        game.heightPos = 0;
                  }
                  else
                  {
                     game.heightPos += game.moveSpeed;
                     if (game.heightPos > 80)
                        game.heightPos = 80;
                  }
                  if (game.heightPos % 20 == 0)
                  {
                     if (game.attackPhase != 5)
                        game.attackPhase++;
                     if (game.heightPos == 80)
                        game.mirrored = false;
                     else if (game.heightPos == 0)
                     {
                        game.heightPos = 0;
                        game.mirrored = true;
                     }
                     else if (game.heightPos > 0 && game.heightPos < 80)
                     {
                        // Between the ends, the boss turns toward the player's lane (cellSize / 3)
                        // at each lane stop.
                        if (game.heightPos / 10 / 2 > game.cellSize / 3)
                           game.mirrored = false;
                        else if (game.heightPos / 10 / 2 < game.cellSize / 3)
                           game.mirrored = true;
                     }
                  }
                  if (game.attackPhase == 5)
                  {
                     if (game.attackStep == 0)
                     {
                        if (game.attackCount == 0)
                        {
                           game.counts[0] = 140;
                           // The warning is aimed at the lane the player is in when it starts, not
                           // where the player goes.
                           game.laneY[0] = 20 * (game.cellSize / 3);
                        }
                        game.attackCount++;
                        if (game.attackCount % 2 == 0)
                        {
                           game.flags[0] = true;
                           if (game.attackCount == 16)
                           {
                              game.attackStep = 1;
                              game.attackCount = 0;
                           }
                        }
                        else
                           game.flags[0] = false;
                     }
                     else if (game.attackStep == 2)
                     {
                        game.attackCount++;
                        if (game.attackCount % 2 == 0)
                        {
                           game.flags[0] = false;
                           if (game.attackCount == 16)
                           {
                              game.attackPhase = 0;
                              game.attackStep = 0;
                              game.attackCount = 0;
                           }
                        }
                        else
                           game.flags[0] = true;
                     }
                     else
                     {
                        game.attackTimer++;
                        game.alive[0] = true;
                        game.popupX[0] = game.counts[0] + game.laneY[0] * 45 / 100 - 13;
                        game.popupY[0] = game.laneY[0] - 18 + 109 - 20;
                        game.angles[0] = game.laneY[0];
                        if (game.attackTimer > 38)
                        {
                           game.attackTimer = 0;
                           game.optionValues[0] = 0;
                           game.alive[0] = false;
                           game.attackStep = 2;
                        }
                        else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                        {
                           if (game.attackTimer != 11 && game.attackTimer != 33)
                           {
                              if (game.attackTimer > 11 && game.attackTimer < 33)
                                 game.optionValues[0] = 2;
                           }
                           else
                              game.optionValues[0] = 1;
                        }
                        else
                           game.optionValues[0] = 0;
                     }
                  }
                  if (game.heightPos % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.cellFlags[j])
                        {
                           game.cellFlags[j] = true;
                           game.cellStates[j] = 0;
                           game.cellDirs[j] = 0;
                           game.cellKinds[j] = (byte) (game.heightPos / 10);
                           game.enemyX[j] = game.panelX + 9;
                           break;
                        }
               }
               else if (stage == 7)
               {
                  if (!game.mirrored)
                  {
                     game.heightPos -= game.moveSpeed;
                     if (game.heightPos < 0)
                        game.heightPos = 0;
                  }
                  else
                  {
                     game.heightPos += game.moveSpeed;
                     if (game.heightPos > 80)
                        game.heightPos = 80;
                  }
                  if (game.heightPos % 20 == 0)
                  {
                     if (game.attackPhase != 3)
                        game.attackPhase++;
                     if (game.heightPos == 80)
                        game.mirrored = false;
                     else if (game.heightPos == 0)
                     {
                        game.heightPos = 0;
                        game.mirrored = true;
                     }
                     else if (game.heightPos > 0 && game.heightPos < 80)
                     {
                        if ((game.heightPos / 10) / 2 > game.cellSize / 3)
                           game.mirrored = false;
                        else if ((game.heightPos / 10) / 2 < game.cellSize / 3)
                           game.mirrored = true;
                     }
                  }
                  if (game.attackPhase == 3)
                  {
                     if (game.attackStep == 0)
                     {
                        if (game.attackCount == 0)
                        {
                           game.counts[0] = 140;
                           game.laneY[0] = 20 * (game.cellSize / 3);
                           game.counts[1] = 140;
                           // The offsets from the player lane are 1 or 2 for this beam and 3 or 4
                           // for the next, taken mod 5. Neither is ever 0, and the two sets never
                           // overlap, so the three lanes are always distinct. Example: player lane
                           // 2 gives lanes 3 or 4 and 0 or 1. That is why this stage needs no
                           // laneY comparison, unlike stage 4.
                           game.laneY[1] = 20 * ((game.cellSize / 3 + Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) + 1) % 5);
                           game.counts[2] = 140;
                           game.laneY[2] = 20 * ((game.cellSize / 3 + Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) + 3) % 5);
                        }
                        game.attackCount++;
                        if (game.attackCount % 2 == 0)
                        {
                           for (int j = 0; j < 3; j++)
                              game.flags[j] = true;
                           if (game.attackCount == 16)
                           {
                              game.attackStep = 1;
                              game.attackCount = 0;
                           }
                        }
                        else
                           for (int j = 0; j < 3; j++)
                              game.flags[j] = false;
                     }
                     else if (game.attackStep != 2)
                     {
                        game.attackTimer++;
                        for (int j = 0; j < 3; j++)
                        {
                           game.alive[j] = true;
                           game.popupX[j] = game.counts[j] + game.laneY[j] * 45 / 100 - 13;
                           game.popupY[j] = game.laneY[j] - 18 + 109 - 20;
                           game.angles[j] = game.laneY[j];
                           // attackTimer is shared, so the timeout is seen at j 0 and clears all
                           // three beams before the break.
                           if (game.attackTimer > 38)
                           {
                              game.attackTimer = 0;
                              game.optionValues[0] = 0;
                              game.alive[0] = false;
                              game.optionValues[1] = 0;
                              game.alive[1] = false;
                              game.optionValues[2] = 0;
                              game.alive[2] = false;
                              game.attackStep = 2;
                              break;
                           }
                           if (game.attackTimer >= 10 && game.attackTimer <= 33)
                           {
                              if (game.attackTimer != 11 && game.attackTimer != 33)
                              {
                                 if (game.attackTimer > 11 && game.attackTimer < 33)
                                    game.optionValues[j] = 2;
                              }
                              else
                                 game.optionValues[j] = 1;
                           }
                           else
                              game.optionValues[j] = 0;
                        }
                     }
                     else
                     {
                        game.attackCount++;
                        if (game.attackCount % 2 == 0)
                        {
                           for (int j = 0; j < 3; j++)
                              game.flags[j] = false;
                           if (game.attackCount == 16)
                           {
                              game.attackPhase = 0;
                              game.attackStep = 0;
                              game.attackCount = 0;
                           }
                        }
                        else
                           for (int j = 0; j < 3; j++)
                              game.flags[j] = true;
                     }
                  }
                  if (game.heightPos % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.cellFlags[j])
                        {
                           game.cellFlags[j] = true;
                           game.cellStates[j] = 0;
                           game.cellDirs[j] = 0;
                           game.cellKinds[j] = (byte) (game.heightPos / 10);
                           game.enemyX[j] = game.panelX + 9;
                           break;
                        }
               }
            }
            // In bonus mode, bulletSpeed[0..5] and bulletType[0..5] are the frame counters of
            // enemyFlag and burstActive entries. Outside it, the same arrays count frames for
            // activeB and activeA. Each effect lasts 4 ticks.
            for (int i = 0; i < 6; i++)
            {
               if (game.enemyFlag[i])
               {
                  game.bulletSpeed[i]++;
                  game.enemyY[i] -= game.blinkTimer / 2;
                  if (game.bulletSpeed[i] > 3)
                     game.enemyFlag[i] = false;
               }
               if (game.burstActive[i])
               {
                  game.bulletType[i]++;
                  game.burstX[i] -= game.blinkTimer / 2;
                  if (game.bulletType[i] > 3)
                     game.burstActive[i] = false;
               }
               if (game.bombActive[i])
               {
                  game.shotX[i] -= game.blinkTimer / 2;
                  if (game.shotX[i] + 8 + 32 < 0)
                     game.bombActive[i] = false;
               }
            }
            for (int i = 0; i < 5; i++)
            {
               // A shot is only fired when cellSize % 3 == 0 and actionFrame is 0, so laneSpeed is
               // 67 + lane * 20. Example: cellSize 6 gives playerY 114, laneSpeed 107 and lane
               // (107 - 67) / 20 = 2.
               int lane = (game.laneSpeed[i] - 67) / 20;
               if (game.laneActive[i])
                  for (int k = 0; k < 10; k++)
                     if (game.cellFlags[k] && lane == game.cellKinds[k] / 2
                           && (game.hiScores[i] - 6 - 30 > game.enemyX[k] - 12 && game.hiScores[i] - 6 - 30 < game.enemyX[k] + 12
                           || game.hiScores[i] + 6 + 10 > game.enemyX[k] - 12 && game.hiScores[i] + 6 + 10 < game.enemyX[k] + 12
                           || game.hiScores[i] - 6 - 30 < game.enemyX[k] - 12 && game.hiScores[i] + 6 + 10 > game.enemyX[k] + 12
                           || game.hiScores[i] - 6 - 30 > game.enemyX[k] - 12 && game.hiScores[i] + 6 + 10 < game.enemyX[k] + 12))
                     {
                        game.laneActive[i] = false;
                        game.cellStates[k]++;
                        // cellStates counts hits taken and cellDirs is the number of extra hits. A
                        // shot is destroyed when hits exceed cellDirs and leaves an explosion and
                        // a drop in free slots. Either is skipped if all six of its slots are
                        // busy.
                        if (game.cellStates[k] > game.cellDirs[k])
                        {
                           game.cellFlags[k] = false;
                           int m = 0;
                           while (m < 6)
                           {
                              if (game.enemyFlag[m])
                              {
                                 m++;
                                 continue;
                              }
                              game.enemyFlag[m] = true;
                              game.bulletSpeed[m] = 0;
                              game.enemyY[m] = game.enemyX[k];
                              game.enemyType[m] = (byte) (game.cellKinds[k] / 2);
                              if (!game.countingDown)
                              {
                              }
                              break;
                           }
                           int n = 0;
                           while (n < 6)
                           {
                              if (!game.bombActive[n])
                              {
                                 game.bombActive[n] = true;
                                 game.bombKinds[n] = game.cellKinds[k];
                                 game.shotX[n] = game.enemyX[k];
                                 break;
                              }
                              n++;
                           }
                           break;
                        }
                        game.start(game.enemyX[k] - game.blinkTimer / 2, game.laneSpeed[i]);
                        break;
                     }
               if (game.laneActive[i])
                  for (int k = 0; k < 3; k++)
                     if (game.flags[k] && (game.laneSpeed[i] - 67) / 10 == game.laneY[k] / 10
                           && (game.hiScores[i] - 6 - 15 > game.counts[k] + game.laneY[k] * 45 / 100 - 12
                           && game.hiScores[i] - 6 - 15 < game.counts[k] + game.laneY[k] * 45 / 100 + 12
                           || game.hiScores[i] + 6 > game.counts[k] + game.laneY[k] * 45 / 100 - 12
                           && game.hiScores[i] + 6 < game.counts[k] + game.laneY[k] * 45 / 100 + 12
                           || game.hiScores[i] - 6 - 15 < game.counts[k] + game.laneY[k] * 45 / 100 - 12
                           && game.hiScores[i] + 6 > game.counts[k] + game.laneY[k] * 45 / 100 + 12
                           || game.hiScores[i] - 6 - 15 > game.counts[k] + game.laneY[k] * 45 / 100 - 12
                           && game.hiScores[i] + 6 < game.counts[k] + game.laneY[k] * 45 / 100 + 12))
                     {
                        game.laneActive[i] = false;
                        game.start(game.counts[k] + game.laneY[k] * 45 / 100, game.laneSpeed[i]);
                     }
               // `<<` binds looser than `/` and tighter than `==`, so this tests heightPos / 10
               // against lane * 2 and lane * 2 + 1. Example: lane 2 hits the boss for heightPos
               // 40..59.
               if (game.laneActive[i] && (game.heightPos / 10 == (game.laneSpeed[i] - 67) / 20 << 1
                     || game.heightPos / 10 == ((game.laneSpeed[i] - 67) / 20 << 1) + 1) && game.panelX + lane * 9 < game.hiScores[i])
               {
                  game.laneActive[i] = false;
                  game.start(game.panelX + game.heightPos * 45 / 100 + 18, game.laneSpeed[i]);
                  // The boss only loses hit points after its entrance and while it is not dying.
                  // Reaching 0 adds 10000 to baseScore once.
                  if (game.bonusTimer == 0 && game.bonus > 0 && !game.dying)
                  {
                     game.bonus--;
                     if (game.bonus <= 0)
                     {
                        game.baseScore += 10000;
                        game.listener.stopMusic();
                        game.listener.playMusic(8, false);
                     }
                  }
               }
            }
            if (!game.invincible && !game.inMenuTransition)
            {
               // Each lane accepts the cellSize values that round to it by (cellSize + 1) / 3:
               // lane 0 takes 0..1, lane 1 takes 2..4, and so on up to lane 4, which takes 11..12.
               // A player moving between lanes is caught by the nearer one.
               for (int i = 0; i < 10; i++)
                  if (game.cellFlags[i] && (game.cellKinds[i] / 2 == 0 && (game.cellSize == 0 || game.cellSize == 1)
                        || game.cellKinds[i] / 2 == 1 && (game.cellSize == 2 || game.cellSize == 3 || game.cellSize == 4)
                        || game.cellKinds[i] / 2 == 2 && (game.cellSize == 5 || game.cellSize == 6 || game.cellSize == 7)
                        || game.cellKinds[i] / 2 == 3 && (game.cellSize == 8 || game.cellSize == 9 || game.cellSize == 10)
                        || game.cellKinds[i] / 2 == 4 && (game.cellSize == 11 || game.cellSize == 12)) && game.isInRange(game.enemyX[i]))
                  {
                     game.resetRound(true);
                     game.cellStates[i] = (byte) (game.cellDirs[i] + 1);
                     game.cellFlags[i] = false;
                     for (int j = 0; j < 6; j++)
                        if (!game.enemyFlag[j])
                        {
                           game.enemyFlag[j] = true;
                           game.bulletSpeed[j] = 0;
                           game.enemyY[j] = game.enemyX[i];
                           game.enemyType[j] = (byte) (game.cellKinds[i] / 2);
                           if (!game.countingDown)
                           {
                           }
                           break;
                        }
                  }
               // A beam hurts only while its value is above 0, and only a player in its lane
               // (angles / 20).
               for (int i = 0; i < 3; i++)
                  if (game.alive[i] && game.optionValues[i] > 0)
                  {
                     if ((game.angles[i] / 10) / 2 == game.cellSize / 3)
                        game.resetRound(true);
                     for (int j = 0; j < 10; j++)
                        if (game.cellFlags[j] && (game.angles[i] / 10) == game.cellKinds[j] && game.enemyX[j] < game.popupY[i])
                        {
                           game.cellFlags[j] = false;
                           for (int k = 0; k < 6; k++)
                              if (!game.enemyFlag[k])
                              {
                                 game.enemyFlag[k] = true;
                                 game.bulletSpeed[k] = 0;
                                 game.enemyY[k] = game.enemyX[j];
                                 game.enemyType[k] = (byte) (game.cellKinds[j] / 2);
                                 if (!game.countingDown)
                                 {
                                 }
                                 break;
                              }
                        }
                  }
            }
            if (game.actionTimer != 0)
            {
               game.actionTimer--;
               // actionTimer 17 is a jump. actionFrame traces a symmetric arc over ticks 16..1 (4,
               // 8, 11, 14, 16, 18, 19, 20 and back), peaking at 20 px. playerY subtracts it.
               if (game.actionTimer == 17)
               {
                  game.actionFrame = 0;
                  game.animFrame = 61;
               }
               else if (game.actionTimer != 0)
               {
                  game.animFrame = 75 + game.actionTimer % 4;
                  if (game.actionTimer != 1 && game.actionTimer != 16)
                  {
                     if (game.actionTimer != 2 && game.actionTimer != 15)
                     {
                        if (game.actionTimer != 3 && game.actionTimer != 14)
                        {
                           if (game.actionTimer != 4 && game.actionTimer != 13)
                           {
                              if (game.actionTimer != 5 && game.actionTimer != 12)
                              {
                                 if (game.actionTimer != 6 && game.actionTimer != 11)
                                 {
                                    if (game.actionTimer != 7 && game.actionTimer != 10)
                                    {
                                       if (game.actionTimer == 8 || game.actionTimer == 9)
                                          game.actionFrame = 20;
                                    }
                                    else
                                       game.actionFrame = 19;
                                 }
                                 else
                                    game.actionFrame = 18;
                              }
                              else
                                 game.actionFrame = 16;
                           }
                           else
                              game.actionFrame = 14;
                        }
                        else
                           game.actionFrame = 11;
                     }
                     else
                        game.actionFrame = 8;
                  }
                  else
                     game.actionFrame = 4;
               }
               else if (game.actionTimer == 0)
                  game.actionFrame = 0;
            }
         }

         else
         {
            // Only columns near the screen are animated. -(layerScroll[2] / 32) is the leftmost
            // visible 32 px column. Example: scroll -640 gives columns 19..29.
            for (int i = 0; i < bufferSize; i++)
               if (obstacleColumn[i] > -(layerScroll[2] / 32) - 2 && obstacleColumn[i] < -(layerScroll[2] / 32) + 10 && obstacleRowFrom[i] != obstacleRowTo[i])
               {
                  if (!obstacleRising[i])
                  {
                     obstacleAnimTick[i]++;
                     // Even rows are lanes (row / 2), and an obstacle rests 5 ticks on each of
                     // them. Odd rows lie between lanes and are left on the next tick. The row
                     // bounces between 0 and 8.
                     if (obstacleAnimTick[i] == 5 || obstacleRow[i] % 2 == 1)
                     {
                        obstacleAnimTick[i] = 0;
                        obstacleRow[i]--;
                        if (obstacleRow[i] < 0)
                        {
                           obstacleRow[i] = 0;
                           obstacleRising[i] = true;
                        }
                     }
                  }
                  else
                  {
                     obstacleAnimTick[i]++;
                     if (obstacleAnimTick[i] == 5 || obstacleRow[i] % 2 == 1)
                     {
                        obstacleAnimTick[i] = 0;
                        obstacleRow[i]++;
                        if (obstacleRow[i] > 8)
                        {
                           obstacleRow[i] = 8;
                           obstacleRising[i] = false;
                        }
                     }
                  }
               }
            int flag = 0;
            if (actionTimer == 0)
            {
               // (cellSize + 1) / 3 rounds to the nearest lane. Only items in that lane are
               // scanned.
               int j = (cellSize + 1) / 3 * 3;
               for (int k = 0; k < 5; k++)
                  if (j / 3 == k)
                  {
                     int m = 0;
                     int n = 0;
                     for (int p = 0; p < hudValues[k]; p++)
                     {
                        int q;
                        // q and r are the left and right screen edges of item p, with items 32 px
                        // wide on the same grid as layerScroll[2]. Example: column 25, scroll
                        // -640, cellSize 6 and blinkTimer 20 give q 178 and r 210.
                        int r = (q = (lanePositions[k][p] << 5) + layerScroll[2] + cellSize * 3 - (blinkTimer - 20)) + 32;
                        if (blinkTimer > 20)
                           q -= blinkTimer - 20;
                        // flag is assigned inside the condition, so it only changes for an item
                        // that is visible and overlaps the player. Kinds giving 1 or 2 can be
                        // overwritten by a later item. The scan stops at the first item giving 3
                        // or more.
                        if (lanePositions[k][p] > -(layerScroll[2] / 32) - 2 && lanePositions[k][p] < -(layerScroll[2] / 32) + 10
                              && (q <= playerX + 12 && q >= playerX || r <= playerX + 12 && r >= playerX || q <= playerX && r >= playerX)
                              && (flag = laneKinds[k][p] + 1) >= 3)
                           break;
                     }
                  }
            }

            else
               actionTimer--;
            // During the fade no item takes effect.
            if (inMenuTransition)
               flag = 0;
            // flag 1 boosts the speed by 15 and flag 2 slows it by 15. Both restart holdTimer. A
            // boost also cancels firing.
            if (flag == 1)
            {
               blinkTimer += 15;
               holdTimer = 20;
               if (blinkTimer > 35)
                  blinkTimer = 35;
               fireCooldown2 = 0;
            }
            else if (flag == 2)
            {
               blinkTimer -= 15;
               holdTimer = 20;
               comboStreak = 0;
               if (blinkTimer < 5)
                  blinkTimer = 5;
            }
            else if (flag == 4)
            {
               // flag 4 starts a jump and snaps cellSize to the lane stop nearest by the same
               // rounding, ending any lane change.
               actionTimer = 17;
               fireCooldown2 = 0;
               if (cellSize < 2)
                  cellSize = 0;
               else if (cellSize < 5)
                  cellSize = 3;
               else if (cellSize < 8)
                  cellSize = 6;
               else if (cellSize < 11)
                  cellSize = 9;
               else
                  cellSize = 12;
               gridCols = cellSize;
            }
            else if (flag == 3 && !bonusUsed)
            {
               inMenuTransition = true;
               setStatePair(0, 0);
               pendingSteps = 2;
               phase = 1;
               fadeStep = 0;
               bonusUsed = true;
               cellSize = (cellSize + 1) / 3 * 3;
               gridCols = cellSize;
               listener.vibrate(10);
            }
            if (actionTimer == 17)
            {
               actionFrame = 0;
               animFrame = 61;
            }
            else if (actionTimer != 0)
            {
               animFrame = 75 + actionTimer % 4;
               if (actionTimer != 1 && actionTimer != 16)
               {
                  if (actionTimer != 2 && actionTimer != 15)
                  {
                     if (actionTimer != 3 && actionTimer != 14)
                     {
                        if (actionTimer != 4 && actionTimer != 13)
                        {
                           if (actionTimer != 5 && actionTimer != 12)
                           {
                              if (actionTimer != 6 && actionTimer != 11)
                              {
                                 if (actionTimer != 7 && actionTimer != 10)
                                 {
                                    if (actionTimer == 8 || actionTimer == 9)
                                       actionFrame = 20;
                                 }
                                 else
                                    actionFrame = 19;
                              }
                              else
                                 actionFrame = 18;
                           }
                           else
                              actionFrame = 16;
                        }
                        else
                           actionFrame = 14;
                     }
                     else
                        actionFrame = 11;
                  }
                  else
                     actionFrame = 8;
               }
               else
                  actionFrame = 4;
            }
            else if (actionTimer == 0)
               actionFrame = 0;
            for (int i = 0; i < 12; i++)
            {
               if (activeB[i])
               {
                  bulletSpeed[i]++;
                  if (bulletSpeed[i] > 3)
                     activeB[i] = false;
               }
               if (activeA[i])
               {
                  bulletType[i]++;
                  if (bulletType[i] > 3)
                     activeA[i] = false;
               }
            }
            for (int i = 0; i < bufferSize; i++)
               if (obstacleHits[i] < obstacleArmor[i] + 1 && obstacleColumn[i] > -(layerScroll[2] / 32) - 2 && obstacleColumn[i] < -(layerScroll[2] / 32) + 10)
                  for (int k = 0; k < 9; k++)
                     if (obstacleRow[i] == k)
                     {
                        int m = i;
                        int n = k;
                        GameScreen game = this;
                        if (n % 2 == 0)
                        {
                           // The shot's back edge reaches back by laneIndex + blinkTimer more than
                           // in the boss checks. That is roughly one tick of its own travel, so it
                           // cannot step over an obstacle between two ticks.
                           for (int p = 0; p < 5; p++)
                              if (game.laneActive[p] && (game.laneSpeed[p] - 67) / 20 == n / 2
                                    && (game.hiScores[p] - (6 + game.laneIndex + game.blinkTimer) <= (game.obstacleColumn[m] << 5) + game.layerScroll[2] + 20 + 12
                                    && game.hiScores[p] - (6 + game.laneIndex + game.blinkTimer) >= (game.obstacleColumn[m] << 5) + game.layerScroll[2] + 20 - 12
                                    || game.hiScores[p] + 6 >= (game.obstacleColumn[m] << 5) + game.layerScroll[2] + 20 - 12
                                    && game.hiScores[p] + 6 <= (game.obstacleColumn[m] << 5) + game.layerScroll[2] + 20 + 12
                                    || game.hiScores[p] - (6 + game.laneIndex + game.blinkTimer) <= (game.obstacleColumn[m] << 5) + game.layerScroll[2] + 20 - 12
                                    && game.hiScores[p] + 6 >= (game.obstacleColumn[m] << 5) + game.layerScroll[2] + 20 + 12))
                              {
                                 game.laneActive[p] = false;
                                 game.obstacleHits[m]++;
                                 if (game.obstacleHits[m] > game.obstacleArmor[m])
                                 {
                                    int q = 0;
                                    while (q < 12)
                                    {
                                       if (game.activeB[q])
                                       {
                                          q++;
                                          continue;
                                       }
                                       game.activeB[q] = true;
                                       game.bulletSpeed[q] = 0;
                                       game.bulletY[q] = game.obstacleColumn[m];
                                       game.bulletDir[q] = (byte) (game.obstacleRow[m] / 2);
                                       if (!game.countingDown)
                                       {
                                       }
                                       break;
                                    }
                                    // An obstacle takes armor + 1 shots. Example: armor 2 needs 3
                                    // hits and scores 300.
                                    game.baseScore += (game.obstacleArmor[m] + 1) * 100;
                                 }
                                 else
                                    game.start(game.obstacleColumn[m], game.laneSpeed[p]);
                              }
                        }
                        // Unlike the boss shots, this uses cellSize / 3 without rounding. During a
                        // lane change the player still counts as being in the lane being left.
                        if (!game.invincible && game.obstacleHits[m] <= game.obstacleArmor[m] && game.cellSize / 3 == n / 2
                              && game.isInRange((game.obstacleColumn[m] << 5) + game.layerScroll[2] + n / 2 * 9))
                        {
                           if (game.actionTimer == 0 && game.blinkTimer <= 20)
                           {
                              game.resetRound(false);
                              game.comboStreak = 0;
                           }
                           else if (game.blinkTimer > 20)
                           {
                              // A boosted player smashes through and builds a combo. From the
                              // second smash on, a message "x" plus the combo count goes into the
                              // first free message slot. If all ten are used, no message is shown.
                              game.comboStreak++;
                              if (game.comboStreak > 1)
                                 for (int q = 0; q < 10; q++)
                                    if (!game.slotUsed[q])
                                    {
                                       game.slotUsed[q] = true;
                                       game.counts2[q] = game.playerY;
                                       game.messageOffset[q] = 0;
                                       game.slotNames[q] = new StringBuffer().append("x").append(game.comboStreak).toString();
                                       break;
                                    }
                           }
                           else
                              game.comboStreak = 0;
                           game.obstacleHits[m] = (byte) (game.obstacleArmor[m] + 1);
                           int q = 0;
                           while (q < 12)
                           {
                              if (game.activeB[q])
                              {
                                 q++;
                                 continue;
                              }
                              game.activeB[q] = true;
                              game.bulletSpeed[q] = 0;
                              game.bulletY[q] = game.obstacleColumn[m];
                              game.bulletDir[q] = (byte) (game.obstacleRow[m] / 2);
                              if (!game.countingDown)
                              {
                              }
                              break;
                           }
                           // Example: armor 1 with combo 3 scores 2 * 100 * 3 = 600. A jump at
                           // normal speed destroys the obstacle but resets the combo, so it scores
                           // the base 200.
                           if (game.comboStreak > 0)
                              game.baseScore += (game.obstacleArmor[m] + 1) * 100 * game.comboStreak;
                           else
                              game.baseScore += (game.obstacleArmor[m] + 1) * 100;
                        }
                     }
         }
        spawnShots(0);
         // The screen effect runs for 21 ticks. effectLevel (the pickups held when hit) sets how
         // many bars move: 1, 2, 3, or 4 for levels above 3. Bars rise for the first 4 ticks, then
         // fall 20 px per tick.
         if (shakeTicks > 20)
         {
            shakeTicks = 0;
            effectActive = false;
            effectLevel = 0;
         }
         if (effectActive)
         {
            shakeTicks++;
            if (effectLevel > 3)
            {
               if (shakeTicks < 5)
               {
                  barY[0] -= 5;
                  barY[1] -= 5;
                  barY[2] -= 10;
                  barY[3] -= 10;
               }
               else
               {
                  barY[0] += 20;
                  barY[1] += 20;
                  barY[2] += 20;
                  barY[3] += 20;
               }
               barX[0] += 8;
               barX[1] -= 8;
               barX[2] += 3;
               barX[3] -= 3;
            }
            else if (effectLevel > 2)
            {
               if (shakeTicks < 5)
               {
                  barY[0] -= 5;
                  barY[1] -= 5;
                  barY[2] -= 10;
               }
               else
               {
                  barY[0] += 20;
                  barY[1] += 20;
                  barY[2] += 20;
               }
               barX[0] += 5;
               barX[1] -= 5;
            }
            else if (effectLevel > 1)
            {
               if (shakeTicks < 5)
               {
                  barY[0] -= 10;
                  barY[1] -= 10;
               }
               else
               {
                  barY[0] += 20;
                  barY[1] += 20;
               }
               barX[0] += 3;
               barX[1] -= 3;
            }
            else if (shakeTicks < 5)
               barY[0] -= 10;
            else
               barY[0] += 20;
         }
         // Invincibility lasts 20 ticks after a hit and is paused during the countdown.
         if (invincible && !countingDown)
         {
            invincibleTicks++;
            if (invincibleTicks > 20)
            {
               invincible = false;
               invincibleTicks = 0;
            }
         }
         // A hit always clears pickupCount. A new effect starts only when none is running, so a
         // second hit during it keeps the first one's bars.
         if (hit)
         {
            hit = false;
            invincible = true;
            if (!effectActive)
            {
               effectActive = true;
               effectLevel = (byte) pickupCount;
               shakeTicks = 0;
               for (int i = 0; i < 4; i++)
               {
                  barX[i] = playerX;
                  barY[i] = playerY;
               }
            }
            pickupCount = 0;
         }
         if (bonusMode)
         {
            // Drops are collected in the rounded lane, with x offset by 20. Each one adds a
            // pickup, capped at 99.
            for (int i = 0; i < 6; i++)
               if (bombActive[i] && bombKinds[i] / 2 == (cellSize + 1) / 3 && isInRange(shotX[i] - 20))
               {
                  int j = 0;
                  while (j < 6)
                  {
                     if (burstActive[j])
                     {
                        j++;
                        continue;
                     }
                     burstActive[j] = true;
                     burstX[j] = shotX[i];
                     burstRow[j] = bombKinds[i];
                     bulletType[j] = 0;
                     if (bonus > 0)
                     {
                     }
                     break;
                  }
                  pickupCount++;
                  if (pickupCount > 99)
                     pickupCount = 99;
                  bombActive[i] = false;
               }
         }
         else
            collectPickups((cellSize + 1) / 3);
         // gridCols is the lane stop last reached. A held key moves cellSize one step off the
         // stop, and these two checks keep stepping it in that direction until the next multiple
         // of 3. Example: 3 → 4 on the input tick, then 5 and 6, after which gridCols becomes 6.
         if (cellSize > gridCols)
         {
            cellSize++;
            if (cellSize % 3 == 0)
               gridCols = cellSize;
         }
         if (cellSize < gridCols)
         {
            cellSize--;
            if (cellSize % 3 == 0)
               gridCols = cellSize;
         }
         // Lane input is only taken at a lane stop, and not while jumping, firing, in the
         // countdown or after bonusUsed. Held keys repeat, so holding moves lane after lane.
         if (cellSize % 3 == 0 && actionTimer == 0 && fireCooldown2 == 0 && !countingDown && !bonusUsed)
         {
            int i = 1;
            if (MyCanvas.isHeld(1))
            {
               cellSize--;
               if (cellSize < 0)
                  cellSize = 0;
            }
            else
            {
               int j = 4;
               if (MyCanvas.isHeld(4))
               {
                  cellSize++;
                  if (cellSize > 12)
                     cellSize = 12;
               }
            }
         }
         // playerX shifts 3 px per cellSize step. playerY is 20 px per lane plus 7 px per step
         // between lanes, minus the jump height. Example: cellSize 4 gives x 44 and y 74 + 20 + 7
         // = 101.
         playerX = 32 + cellSize * 3;
         playerY = 74 + cellSize / 3 * 20 - actionFrame;
         if (cellSize % 3 != 0)
            playerY += cellSize % 3 * 7;
         if (actionTimer == 0)
         {
            if (holdTimer != 0)
            {
               holdTimer--;
               if (holdTimer < 0)
                  holdTimer = 0;
            }
            // blinkTimer drifts by 1 per tick toward 20 once holdTimer is below 15. A change sets
            // holdTimer to 20, giving 5 steady ticks and then 15 drifting ticks. That is why the
            // caps are 35 and 5: 35 - 15 = 20 and 5 + 15 = 20, so the drift ends at 20 exactly as
            // holdTimer reaches 0.
            if (blinkTimer > 20 && holdTimer < 15)
               blinkTimer--;
            if (blinkTimer < 20 && holdTimer < 15)
               blinkTimer++;
            // Near the end of the fade countdown, and for good after bonusUsed, the scroll stops.
            if (inMenuTransition && pendingSteps < 4)
            {
               blinkTimer = 0;
               comboStreak = 0;
            }
            if (!countingDown)
            {
               // With holdTimer at 0 outside the countdown, blinkTimer snaps to the base speed 20.
               if (holdTimer == 0)
               {
                  blinkTimer = 20;
                  comboStreak = 0;
               }
               if (blinkTimer == 20)
                  holdTimer = 0;
            }
            if (bonusUsed)
            {
               blinkTimer = 0;
               comboStreak = 0;
            }
         }
         // The far layer moves blinkTimer / 10 per tick. Below 10 it still moves 1 px every second
         // tick, even when stopped.
         layerScroll[0] -= blinkTimer / 10;
         if (blinkTimer / 10 == 0 && tick % 2 == 1)
            layerScroll[0]--;
         layerScroll[1] -= blinkTimer;
         layerScroll[2] -= blinkTimer;
         scrollX -= blinkTimer;
         // bonus2 counts the remaining repeats of the section. When its end has scrolled past, the
         // scroll wraps and the obstacle hit arrays are reallocated, so every obstacle is intact
         // again on the next pass.
         if (bonus2 >= 0)
         {
            if (levelEnd + layerScroll[2] + 64 < 0)
            {
               bonus2--;
               // Keeps the remainder within a 248 px period, then moves it 310 px ahead, so the
               // repeated layout continues without a jump in the period.
               if (bonus2 >= 0)
                  layerScroll[2] = layerScroll[2] % 248 + 248 + 62;
               // The references are cleared before System.gc() so the old arrays can be collected
               // before the new ones are allocated.
               cellOccupied = null;
               obstacleHits = null;
               obstacleAnimTick = null;
               System.gc();
               cellOccupied = new boolean[5][gridSize];
               obstacleHits = new byte[bufferSize];
               obstacleAnimTick = new byte[bufferSize];
            }
         }
         else if (!bonusMode)
         {
            // Once the repeats run out, the scrolling section ends: the arrays are reset,
            // resetLevel starts the boss fight, and music 6 plays except at level 6.
            bonusMode = true;
            cellOccupied = null;
            obstacleHits = null;
            obstacleAnimTick = null;
            System.gc();
            cellOccupied = new boolean[5][gridSize];
            obstacleHits = new byte[bufferSize];
            obstacleAnimTick = new byte[bufferSize];
            resetLevel(level);
            if (level != 6)
            {
               listener.stopMusic();
               listener.playMusic(6, false);
            }
         }
      }
      // Runs only after the countdown ends and not while the key 32 pause is set. phase 1 waits 3
      // ticks, then switches to state pair (6, 7).
      if (bonusTimer2 != 1 && inMenuTransition && pendingSteps == 0)
      {
         if (phase != 0)
         {
            fadeStep++;
            if (fadeStep > 2)
            {
               fadeStep = 0;
               phase = 0;
               setStatePair(6, 7);
               listener.playMusic(5, false);
            }
         }
         else
         {
            int i = 48;
            // Key 48 restarts: obstacle arrays are rebuilt and beams and shots cleared before
            // reinitialize. Key 64 returns to the title.
            if (MyCanvas.isPressed(48))
            {
               actionTimer = 0;
               setStatePair(0, 0);
               menuMode = 2;
               gameState = 2;
               listener.playMusic(3, false);
               cellOccupied = null;
               obstacleHits = null;
               obstacleAnimTick = null;
               alive[0] = false;
               alive[1] = false;
               alive[2] = false;
               dirty2 = false;
               for (int j = 0; j < 5; j++)
                  laneActive[j] = false;
               cellOccupied = new boolean[5][gridSize];
               obstacleHits = new byte[bufferSize];
               obstacleAnimTick = new byte[bufferSize];
               reinitialize();
            }

            else
            {
               int j = 64;
               if (MyCanvas.isPressed(64))
                  resetToTitle();
            }
         }
      }

      // level clock counts down while the run is active
      if (gameState == 1 && bonusTimer2 == 0 && !inMenuTransition)
      {
         distance += blinkTimer;
         // The clock stops once the boss has no hit points left.
         if (!bonusMode || bonus > 0)
         {
            if (!dying)
            {
               // The clock drops 10 centiseconds per tick and borrows through seconds and minutes.
               // Example: 1:00.00 becomes 0:59.90.
               centiseconds -= 10;
               if (centiseconds < 0)
               {
                  centiseconds += 100;
                  seconds--;
                  if (seconds < 0)
                  {
                     seconds += 60;
                     // Underflowing at 0 minutes sets dying, and the block below then zeroes the
                     // clock in the same tick, so the 60 added to seconds above never shows.
                     if (minutes > 0)
                        minutes--;
                     else
                        dying = true;
                  }
               }
            }
            if (dying)
            {
               minutes = 0;
               seconds = 0;
               centiseconds = 0;
            }
         }
      }
   }
}
