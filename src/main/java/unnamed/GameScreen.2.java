package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main gameplay scene: a state machine (gameState) that drives the title menu,
// the transition into a world, resource loading, the run itself and the results screens.
public final class GameScreen extends BaseScreen {
    private boolean menuEntered = false;
    private int transitionTick = 0;
    private int transitionHold = 0;
    // image ids requested per world; index 6 holds three pairs
    private final int[][] frameTable = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};
    private boolean finished = false;
    private boolean dirty = false;
    private boolean dying;
    private boolean paused;
    private int[] effectFrame = new int[3];
    private int[] effectX = new int[3];
    private int[] effectY = new int[3];
    private int[] effectTimer = new int[3];
    private int scrollOffset;
    private boolean jumping;
    private byte jumpState;
    private boolean[] cellFlags = new boolean[10];
    private byte[] cellKinds = new byte[10];
    private int[] enemyX = new int[10];
    private byte[] cellDirs = new byte[10];
    private byte[] cellStates = new byte[10];
    private boolean[] bombActive = new boolean[6];
    private byte[] bombKind = new byte[6];
    private int[] shotX = new int[6];
    private boolean[] enemyFlag = new boolean[6];
    private int[] enemyY = new int[6];
    private byte[] enemyType = new byte[6];
    private boolean[] burstActive = new boolean[6];
    private int[] burstX = new int[6];
    private byte[] burstRow = new byte[6];
    private int specialMode;
    private boolean bonusActive;
    private int phase;
    private int fadeStep;
    private int loadStep;
    private int loadFade;
    private int unlockedLevel;
    private int durationTicks;
    private int rows;
    private Image background;
    private int levelLength;
    private int[] colData = new int[5];
    private byte[][] laneTypes = new byte[2][2];
    private short[][] laneData = new short[2][2];
    private int[] tileCount = new int[5];
    private short[][] platGrid = new short[2][2];
    private boolean[][] platUsed = new boolean[2][2];
    private int laneEnd;
    private int mapHeight;
    private byte[] objectState = new byte[2];
    private byte[] objectFrame = new byte[2];
    private byte[] objectType = new byte[2];
    private short[] objectPos = new short[2];
    private byte[] objectLane = new byte[2];
    private byte[] objectParamA = new byte[2];
    private byte[] objectParamB = new byte[2];
    private boolean[] objectFlipped = new boolean[2];
    private byte[] objectOffset = new byte[2];
    private int level;
    private int bonusScore;
    private int baseScore;
    private int[] bestScores = new int[8];
    private int[] bestTimes = new int[8];
    private int combo;
    private int minutes;
    private int seconds;
    private int centiseconds;
    private int[] layerScroll = new int[3];
    private int objectCount;
    private int holdTimer;
    private int scrollSpeed;
    private int runnerFrame;
    private int cursorX;
    private int cursorY;
    private int gridCols;
    private int gridRows;
    private int actionTimer;
    private int spawnTimer;
    private int spawnIndex;
    private int[] badgeX;
    private int[] badgeY;
    private boolean[] badgeShown;
    private int badgeCount;
    private int menuDelay;
    private int gameState;
    private int menuPage;
    private int menuCursor;
    private int tick;
    private int menuMode;
    private int jumpCount;
    private int coinCount;
    private int stompCount;
    private int damageCount;
    private int itemCount;
    private int ammo;
    private int[] badgeCounts = new int[5];
    private int bonusIndex;
    private int resultStep = 0;
    private int resultFadeA = 0;
    private int resultFadeB = 0;
    private int resultFadeC = 0;
    private int resultFadeD = 0;
    private long startTime = 0L;
    private long lastMillis = 0L;
    private int halfTick = 0;
    private static Random rng = new Random();
    private SoundManager sound;
    private TextPanel tileSet;
    private ResourceLoader recordStore;

    /**
     * Advances the scene by one frame according to gameState. States 30 and 40 load a level, state
     * 2 is the transition into the menu, state 1 is the menu, and state 3 is the results.
     */
    private void update() {
        switch (gameState) {
            case 1:
                menuEntered = true;
                switch (menuPage) {
                    case 0:
                        updateTitle();
                        break;
                    case 1:
                        // Input is read only once the slide has settled, and each move restarts
                        // the slide from 240 or -240.
                        if (phase == 0 && fadeStep == 0) {
                            if (GameCanvas.isPressed(48)) {
                                switch (menuCursor) {
                                    case 0:
                                        menuPage = 0;
                                        switchState(5, 0);
                                        sound.stop();
                                        phase = 1;
                                        fadeStep = 0;
                                        break;
                                    case 1:
                                        menuPage = 2;
                                        switchState(2, 3);
                                        break;
                                    case 2:
                                        menuMode = 1;
                                        // This teardown matches the one used after the results for
                                        // levels 0 to 6: menuMode 1, release, reinitialize, then a
                                        // delay of 9.
                                        releaseResources();
                                        reinitialize();
                                        menuDelay = 9;
                                        switchState(0, 0);
                                        break;
                                    case 3:
                                        exitGame();
                                        break;
                                    default:
                                        break;
                                }
                                // Every selection resets the cursor to the first entry. Returning
                                // from options sets it to 1 instead.
                                menuCursor = 0;
                            } else if (GameCanvas.isPressed(2)) {
                                menuCursor--;
                                phase = -1;
                                fadeStep = -240;
                                if (menuCursor < 0) {
                                    // The cursor wraps within entries 0 to 3.
                                    menuCursor = 3;
                                }
                            } else if (GameCanvas.isPressed(8)) {
                                menuCursor++;
                                phase = 1;
                                fadeStep = 240;
                                if (menuCursor > 3) {
                                    menuCursor = 0;
                                }
                            } else if (GameCanvas.isPressed(64)) {
                                menuPage = 0;
                                switchState(5, 0);
                                phase = 1;
                                fadeStep = 0;
                                sound.stop();
                            }
                        } else {
                            // slide the menu towards its resting position
                            fadeStep -= 30 * phase;
                            // The clamp stops the offset at 0 even if a step would pass it.
                            if (phase > 0) {
                                if (fadeStep <= 0) {
                                    fadeStep = 0;
                                    phase = 0;
                                }
                            } else if (fadeStep >= 0) {
                                fadeStep = 0;
                                phase = 0;
                            }
                        }
                        break;
                    case 2:
                        if (updateOptionsPage()) {
                            menuPage = 1;
                            switchState(2, 3);
                            menuCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // The transition runs loadStep 0, 1, 2, 3, 4, -1 and then 100. Steps of 50 reach
                // 240 in five frames (50, 100, 150, 200, 240).
                if (loadStep == 0) {
                    if (transitionTick < 240) {
                        transitionTick += 50;
                        if (transitionTick > 240) {
                            // The clamp is required because the test below needs exactly 240.
                            // Without it, 50-unit steps would reach 250 and the stage would never
                            // advance.
                            transitionTick = 240;
                        }
                    }
                    if (transitionTick == 240) {
                        transitionTick = 0;
                        loadStep = 1;
                    }
                } else if (loadStep == -1) {
                    if (transitionTick < 240) {
                        transitionTick += 50;
                    }
                    // The >= test lets the overshoot to 250 end this stage without a clamp.
                    if (transitionTick >= 240) {
                        transitionTick = 0;
                        loadStep = 100;
                    }
                } else if (loadStep == 1) {
                    transitionTick++;
                    if (transitionTick > 4) {
                        transitionTick = 0;
                        loadStep = 2;
                    }
                } else if (loadStep == 2) {
                    if (loadFade < 240) {
                        loadFade += 50;
                    }
                    if (loadFade > 240) {
                        loadFade = 240;
                    }
                    if (loadFade == 240 && transitionTick < 240) {
                        transitionTick += 50;
                    }
                    if (transitionTick > 240) {
                        transitionTick = 240;
                    }
                    if (transitionTick == 240) {
                        transitionHold++;
                    }
                    // transitionHold counts frames spent at 240, so the hold lasts six frames.
                    if (transitionHold > 5) {
                        transitionHold = 0;
                        transitionTick = 0;
                        loadFade = 0;
                        loadStep = 3;
                    }
                } else if (loadStep == 3) {
                    loadFade += 50;
                    transitionTick += 50;
                    if (transitionTick > 240) {
                        transitionTick = 240;
                        transitionTick = 0;
                        loadFade = 0;
                        loadStep = 4;
                    }
                } else if (loadStep == 4) {
                    transitionTick++;
                    if (transitionTick > 4) {
                        transitionTick = 0;
                        loadStep = -1;
                    }
                }
                // loadStep 100 is handled in the same frame it is set above.
                if (loadStep == 100) {
                    tick = 0;
                    gameState = 1;
                    menuPage = 0;
                    switchState(5, 0);
                    scrollSpeed = 5;
                    scrollOffset = 0;
                    holdTimer = 20;
                    loadStep = 0;
                    loadFade = 0;
                    System.gc();
                    phase = 1;
                    fadeStep = 0;
                    // The menu track follows the level: track 0 for levels 0 to 3 and track 1 for
                    // levels 4 to 7, matching the music requested while loading.
                    if (level < 4) {
                        sound.startTrack(0, true);
                    } else {
                        sound.startTrack(1, true);
                    }
                }
                return;
            case 3:
                if (resultStep == 0) {
                    resultFadeA += 50;
                    if (resultFadeA > 240) {
                        resultFadeA = 240;
                        resultStep = 1;
                    }
                } else if (resultStep == 1) {
                    resultFadeB++;
                    if (resultFadeB > 4) {
                        resultFadeB = 0;
                        resultFadeA = 0;
                        resultStep = 2;
                    }
                } else if (resultStep == 2) {
                    if (resultFadeA < 240) {
                        resultFadeA += 50;
                    }
                    // This check runs before the fades are raised, so step 3 begins one frame
                    // after resultFadeD is clamped to 240, and the reset below runs in that same
                    // frame.
                    if (resultFadeD == 240) {
                        resultStep = 3;
                    }
                    if (resultFadeA >= 240) {
                        resultFadeA = 240;
                        if (resultFadeB < 240) {
                            resultFadeB += 50;
                        }
                    }
                    if (resultFadeB >= 240) {
                        resultFadeB = 240;
                        if (resultFadeC < 240) {
                            resultFadeC += 50;
                        }
                    }
                    if (resultFadeC >= 240) {
                        resultFadeC = 240;
                        if (resultFadeD < 240) {
                            resultFadeD += 50;
                        }
                    }
                    if (resultFadeD >= 240) {
                        resultFadeD = 240;
                    }
                    if (resultStep == 3) {
                        resultFadeA = 0;
                        resultFadeB = 0;
                        resultFadeC = 0;
                        resultFadeD = 0;
                        switchState(4, 0);
                        startTime = System.currentTimeMillis();
                    }
                } else if (resultStep == 3) {
                    lastMillis = System.currentTimeMillis();
                    // The results wait up to five seconds for key 48, then advance on their own.
                    if (lastMillis - startTime <= 5000L) {
                        if (GameCanvas.isPressed(48)) {
                            resultStep = 4;
                            switchState(0, 0);
                        }
                    } else {
                        resultStep = 4;
                        switchState(0, 0);
                    }
                } else if (resultStep == 4) {
                    resultFadeA += 50;
                    // resultFadeB only starts once resultFadeA passes 100. The step ends when
                    // resultFadeB passes 240.
                    if (resultFadeA > 100) {
                        resultFadeB += 50;
                    }
                    if (resultFadeB > 240) {
                        resultStep = 5;
                        resultFadeA = 0;
                        resultFadeB = 0;
                    }
                } else if (resultStep == 5) {
                    // resultFadeA climbs 10, 20, 30, 33 and resultFadeB climbs 4, 7. The step ends
                    // on resultFadeB reaching 7, before resultFadeA is full.
                    if (resultFadeA < 33) {
                        resultFadeA += 10;
                        if (resultFadeA > 33) {
                            resultFadeA = 33;
                        }
                    }
                    if (resultFadeB < 7) {
                        resultFadeB += 4;
                        if (resultFadeB > 7) {
                            resultFadeB = 7;
                        }
                    }
                    if (resultFadeB == 7) {
                        resultStep = 6;
                        resultFadeA = 0;
                        resultFadeB = 0;
                        startTime = System.currentTimeMillis();
                        switchState(4, 0);
                    }
                } else if (resultStep == 6) {
                    // Step 6 repeats every frame until it is left. After the first frame the score
                    // equals the stored best, so later passes leave both records unchanged.
                    int comboPoints = combo * 50;
                    // This counts tenths of a second and scores 10 per tenth. For example, 1:23.45
                    // gives (600 + 230 + 4) * 10 = 8340.
                    int timePoints = (minutes * 60 * 10 + seconds * 10 + centiseconds / 10) * 10;
                    int score = baseScore + comboPoints + timePoints;
                    if (bestScores[level] < score) {
                        bestScores[level] = score;
                        // The best time is kept in centiseconds. For example, 1:23.45 is stored as
                        // 6000 + 2300 + 45 = 8345.
                        bestTimes[level] = minutes * 60 * 100 + seconds * 100 + centiseconds;
                    } else if (bestScores[level] == score && bestTimes[level] < minutes * 60 * 100 + seconds * 100 + centiseconds) {
                        bestTimes[level] = minutes * 60 * 100 + seconds * 100 + centiseconds;
                    }
                    // The cursor moves to the following level and wraps from 7 to 0.
                    menuCursor = (level + 1) % 8;
                    // The level-7 check stops unlockedLevel from rising past 7, and finishing
                    // level 7 never raises it.
                    if (level + 1 > unlockedLevel && level < 7) {
                        unlockedLevel = level + 1;
                    }
                    lastMillis = System.currentTimeMillis();
                    // leave the results after five seconds or on a key press
                    if (lastMillis - startTime > 5000L || GameCanvas.isPressed(48)) {
                        // Progress is saved before any result fields are reset.
                        saveProgress();
                        resultFadeA = 0;
                        // Levels 0 to 6 go back to the menu. Level 7 continues through steps 7 to
                        // 13 and then enters the ending state 20.
                        if (level != 7) {
                            resultStep = 0;
                            switchState(0, 0);
                            menuMode = 1;
                            releaseResources();
                            reinitialize();
                            menuDelay = 9;
                            return;
                        }
                        resultStep = 7;
                        switchState(0, 0);
                    }
                } else if (resultStep == 7) {
                    resultFadeA += 50;
                    if (resultFadeA > 240) {
                        resultFadeA = 240;
                        resultStep = 8;
                    }
                    if (resultStep == 8) {
                        resultFadeA = 0;
                    }
                } else if (resultStep == 8) {
                    resultFadeB++;
                    if (resultFadeB > 4) {
                        resultFadeB = 0;
                        resultFadeA = 0;
                        resultStep = 9;
                    }
                } else if (resultStep == 9) {
                    if (resultFadeA < 240) {
                        resultFadeA += 50;
                    }
                    if (resultFadeA >= 240) {
                        resultFadeA = 0;
                        resultStep = 10;
                    }
                } else if (resultStep == 10) {
                    resultFadeA++;
                    if (resultFadeA >= 10) {
                        resultFadeA = 0;
                        resultStep = 11;
                    }
                } else if (resultStep == 11) {
                    if (resultFadeA < 240) {
                        resultFadeA += 50;
                    }
                    if (resultFadeA >= 240) {
                        resultFadeA = 0;
                        resultStep = 12;
                    }
                } else if (resultStep == 12) {
                    resultFadeB++;
                    if (resultFadeB > 4) {
                        resultFadeB = 0;
                        resultFadeA = 0;
                        resultStep = 13;
                    }
                } else if (resultStep == 13) {
                    resultFadeA += 50;
                    if (resultFadeA > 240) {
                        resultFadeA = 0;
                        resultStep = 0;
                        gameState = 20;
                        phase = 0;
                        fadeStep = 0;
                        gridCols = 6;
                        gridRows = 6;
                        cursorY = 114;
                        // With six grid columns this gives 32 + 18 = 50.
                        cursorX = 32 + gridCols * 3;
                        return;
                    }
                }
                // the background keeps scrolling at half rate behind the results
                if (halfTick == 0) {
                    // The tick advances only every other frame, while halfTick is 0.
                    tick++;
                    // runnerFrame cycles through 62 to 71, and each frame is shown for two ticks.
                    runnerFrame = 62 + tick % 20 / 2;
                    layerScroll[0] -= scrollSpeed / 10;
                    // Below a speed of 10, integer division gives 0, so the far layer instead
                    // moves one unit on every odd tick.
                    if (scrollSpeed / 10 == 0 && tick % 2 == 1) {
                        layerScroll[0]--;
                    }
                    layerScroll[1] -= scrollSpeed;
                    layerScroll[2] -= scrollSpeed;
                }
                halfTick = (halfTick + 1) % 2;
                break;
            case 10:
                updateTutorial();
                return;
            case 20:
                updateEnding();
                return;
            case 30: {
                // Every run counter and every per-entity array is rebuilt, so nothing from the
                // last run carries over.
                badgeCounts = null;
                badgeCounts = new int[5];
                bonusActive = false;
                jumping = false;
                jumpState = 0;
                layerScroll[0] = 0;
                layerScroll[1] = 0;
                layerScroll[2] = 0;
                jumpCount = 0;
                coinCount = 0;
                stompCount = 0;
                damageCount = 0;
                itemCount = 0;
                bonusIndex = 0;
                cellFlags = new boolean[10];
                cellKinds = new byte[10];
                enemyX = new int[10];
                cellDirs = new byte[10];
                cellStates = new byte[10];
                bombActive = new boolean[6];
                bombKind = new byte[6];
                shotX = new int[6];
                enemyFlag = new boolean[6];
                enemyY = new int[6];
                enemyType = new byte[6];
                burstActive = new boolean[6];
                burstX = new int[6];
                burstRow = new byte[6];
                baseScore = 0;
                bonusScore = 0;
                layerScroll[0] = 0;
                layerScroll[1] = 0;
                layerScroll[2] = 0;
                holdTimer = 0;
                scrollSpeed = 0;
                runnerFrame = 0;
                actionTimer = 0;
                spawnTimer = 0;
                spawnIndex = 0;
                badgeX = new int[5];
                badgeY = new int[5];
                badgeShown = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    badgeX[i] = 0;
                    badgeY[i] = 0;
                    badgeShown[i] = false;
                }
                badgeCount = 0;
                // drop the previous level's data so it can be collected before reloading
                laneTypes = null;
                laneData = null;
                platGrid = null;
                platUsed = null;
                objectState = null;
                objectFrame = null;
                objectType = null;
                objectPos = null;
                objectLane = null;
                objectParamA = null;
                objectParamB = null;
                objectFrame = null;
                objectFlipped = null;
                objectOffset = null;
                objectCount = 0;
                mapHeight = 0;
                colData = null;
                tileCount = null;
                // The lane and platform counts are reallocated at length 5 because state 40 writes
                // lanes 0 to 4 into them without allocating.
                colData = new int[5];
                tileCount = new int[5];
                System.gc();
                releaseResources();
                // This interval stays at 10 while assets load, and state 40 sets it back to 100
                // once loading completes.
                GameCanvas.frameInterval = 10;
                // Level 7 shares world 6 for its map data and per-world image ranges, but still
                // uses its own index for 48 + level and frameTable.
                int world = level;
                if (level == 7) {
                    world = 6;
                }
                recordStore.requestImage(8);
                recordStore.requestImage(33);
                recordStore.requestImage(34);
                for (int k = 12; k <= 25; k++) {
                    recordStore.requestImage(k);
                }
                recordStore.requestData(world + 1);
                for (int k = 60; k <= 84; k++) {
                    recordStore.requestImage(k);
                }
                for (int k = 35; k <= 46; k++) {
                    recordStore.requestImage(k);
                }
                // For example, level 7 requests image 55.
                recordStore.requestImage(48 + level);
                if (level == 0 || level == 7) {
                    recordStore.requestImage(32);
                    for (int k = 129; k <= 131; k++) {
                        recordStore.requestImage(k);
                    }
                    recordStore.requestImage(190);
                }
                if (level == 7) {
                    for (int k = 158; k <= 166; k++) {
                        recordStore.requestImage(k);
                    }
                }
                for (int k = 153; k <= 157; k++) {
                    recordStore.requestImage(k);
                }
                for (int k = 86; k <= 106; k++) {
                    recordStore.requestImage(k);
                }
                for (int k = 107; k <= 128; k++) {
                    recordStore.requestImage(k);
                }
                // Three images are requested per world. For example, world 2 uses 138 to 140 and
                // world 6 uses 150 to 152.
                for (int k = 132 + world * 3; k <= 134 + world * 3; k++) {
                    recordStore.requestImage(k);
                }
                for (int k = 167; k <= 188; k++) {
                    recordStore.requestImage(k);
                }
                recordStore.requestImage(189);
                if (level == 6) {
                    for (int k = 200; k <= 202; k++) {
                        recordStore.requestImage(k);
                    }
                    for (int k = 203; k <= 205; k++) {
                        recordStore.requestImage(k);
                    }
                    for (int k = 206; k <= 208; k++) {
                        recordStore.requestImage(k);
                    }
                } else {
                    // Level 6 uses the fixed images 200 to 208 instead. Otherwise world 0 uses 191
                    // to 193 and level 7 uses 209 to 211.
                    for (int k = 191 + world * 3; k <= 193 + world * 3; k++) {
                        recordStore.requestImage(k);
                    }
                }
                // Each frameTable id is requested together with id + 1, so one pair gives four
                // images and row 6, with three pairs, gives twelve.
                if (level != 6) {
                    recordStore.requestImage(frameTable[level][0]);
                    recordStore.requestImage(frameTable[level][1]);
                    recordStore.requestImage(frameTable[level][0] + 1);
                    recordStore.requestImage(frameTable[level][1] + 1);
                } else {
                    recordStore.requestImage(frameTable[level][0]);
                    recordStore.requestImage(frameTable[level][1]);
                    recordStore.requestImage(frameTable[level][0] + 1);
                    recordStore.requestImage(frameTable[level][1] + 1);
                    recordStore.requestImage(frameTable[level][2]);
                    recordStore.requestImage(frameTable[level][3]);
                    recordStore.requestImage(frameTable[level][2] + 1);
                    recordStore.requestImage(frameTable[level][3] + 1);
                    recordStore.requestImage(frameTable[level][4]);
                    recordStore.requestImage(frameTable[level][5]);
                    recordStore.requestImage(frameTable[level][4] + 1);
                    recordStore.requestImage(frameTable[level][5] + 1);
                }
                // The music track requested here must match the one started by sound.startTrack
                // when the menu is entered.
                if (level < 4) {
                    recordStore.requestSound(0);
                } else {
                    recordStore.requestSound(1);
                }
                recordStore.requestSound(2);
                for (int k = 3; k <= 6; k++) {
                    recordStore.requestSound(k);
                }
                recordStore.requestSound(8);
                for (int k = 10; k <= 16; k++) {
                    recordStore.requestSound(k);
                }
                // State 40 polls the loader every frame until it reports completion.
                gameState = 40;
                switchState(0, 0);
                return;
            }
            case 40:
                // Nothing below runs until recordStore.update() returns 1.
                if (recordStore.update() == 1) {
                    GameCanvas.frameInterval = 100;
                    int world = level;
                    System.gc();
                    // Level 6 parses no map data, so its lane, platform and object arrays stay as
                    // state 30 left them.
                    if (world != 6) {
                        try {
                            if (world == 7) {
                                world = 6;
                            }
                            // Level 7 reads record 7, the same record requested for world 6 in
                            // state 30.
                            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(recordStore.getData(world + 1)));
                            // lanes: per-lane entry counts, then (type, position) pairs
                            mapHeight = 0;
                            // Lane arrays are sized to the longest lane, so shorter lanes leave
                            // trailing zero entries.
                            for (int i = 0; i < 5; i++) {
                                colData[i] = dataInput.readInt();
                                if (mapHeight < colData[i]) {
                                    mapHeight = colData[i];
                                }
                            }
                            laneTypes = new byte[5][mapHeight];
                            laneData = new short[5][mapHeight];
                            levelLength = 0;
                            for (int i = 0; i < 5; i++) {
                                if (colData[i] > 0) {
                                    for (int j = 0; j < colData[i]; j++) {
                                        laneTypes[i][j] = (byte) dataInput.read();
                                        laneData[i][j] = dataInput.readShort();
                                    }
                                    // Only each lane's last entry is compared, so the furthest
                                    // position must be stored last in the lane. Empty lanes are
                                    // skipped because their last index would be -1.
                                    if (levelLength < laneData[i][colData[i] - 1]) {
                                        levelLength = laneData[i][colData[i] - 1];
                                    }
                                }
                            }
                            // platforms: per-lane counts, then positions
                            laneEnd = 0;
                            for (int i = 0; i < 5; i++) {
                                tileCount[i] = dataInput.readInt();
                                if (laneEnd < tileCount[i]) {
                                    laneEnd = tileCount[i];
                                }
                            }
                            // Platform arrays are sized to the longest platform list in the same
                            // way.
                            platGrid = new short[5][laneEnd];
                            platUsed = new boolean[5][laneEnd];
                            for (int i = 0; i < 5; i++) {
                                for (int j = 0; j < tileCount[i]; j++) {
                                    platGrid[i][j] = dataInput.readShort();
                                }
                                if (levelLength < platGrid[i][tileCount[i] - 1]) {
                                    levelLength = platGrid[i][tileCount[i] - 1];
                                }
                            }
                            // objects: count, then type, position, lane and two parameters each
                            objectCount = dataInput.readInt();
                            objectFrame = new byte[objectCount];
                            objectType = new byte[objectCount];
                            objectPos = new short[objectCount];
                            objectLane = new byte[objectCount];
                            objectParamA = new byte[objectCount];
                            objectParamB = new byte[objectCount];
                            objectFlipped = new boolean[objectCount];
                            objectOffset = new byte[objectCount];
                            objectState = new byte[objectCount];
                            for (int i = 0; i < objectCount; i++) {
                                objectType[i] = (byte) dataInput.read();
                                objectPos[i] = dataInput.readShort();
                                objectLane[i] = (byte) dataInput.read();
                                objectParamA[i] = (byte) dataInput.read();
                                objectParamB[i] = (byte) dataInput.read();
                                // The sum may overflow, but the remainder by 2 is always -1, 0 or
                                // 1, so Math.abs leaves 0 or 1 and each object gets a random flip
                                // with no sign issue.
                                if (Math.abs((rng.nextInt() + (int) System.currentTimeMillis()) % 2) == 0) {
                                    objectFlipped[i] = false;
                                } else {
                                    objectFlipped[i] = true;
                                }
                                // With lanes 0 to 4, this offset ranges from 0 to 8.
                                objectOffset[i] = (byte) (objectLane[i] << 1);
                            }
                            if (levelLength < objectPos[objectCount - 1]) {
                                levelLength = objectPos[objectCount - 1];
                            }
                            // Positions are scaled by 32 here, the same factor as the col << 5
                            // tile spacing. For example, a furthest position of 300 gives a
                            // levelLength of 9600.
                            levelLength <<= 5;
                            dataInput.close();
                        } catch (Exception e) {}
                    }
                    int backgroundWorld = level;
                    if (level == 7) {
                        backgroundWorld = 6;
                    }
                    // pre-render the checkered background tiles
                    background = TextPanel.createHalfSizeImage(128, 100);
                    Graphics graphics = background.getGraphics();
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 6; col++) {
                            if ((col + row) % 2 == 0) {
                                // Tiles alternate between two ids on a checkerboard. Each row is
                                // shifted right by 9 and each column is 32 apart. For example, row
                                // 1, column 0 is drawn at x = -51, y = 20.
                                tileSet.drawImageById(graphics, 175 + (backgroundWorld << 1), -60 + (col << 5) + row * 9, row * 20, 20);
                            } else {
                                tileSet.drawImageById(graphics, 176 + (backgroundWorld << 1), -60 + (col << 5) + row * 9, row * 20, 20);
                            }
                        }
                    }
                    System.gc();
                    rows = 2;
                    // specialMode is reset only when starting level 6.
                    if (level == 6) {
                        specialMode = 0;
                    }
                    // rows is always 2 here, so the duration is twice the scaled length.
                    durationTicks = levelLength * rows;
                    actionTimer = 0;
                    gameState = 2;
                    // Level 0 goes to the tutorial state 10 rather than the transition.
                    // switchState(4, 0) is applied only once some later level is unlocked.
                    if (level == 0) {
                        gameState = 10;
                        phase = 0;
                        if (unlockedLevel > 0) {
                            switchState(4, 0);
                        }
                    } else {
                        sound.playMusic(3, false);
                    }
                    ammo = -100;
                    startLevel();
                    return;
                }
                break;
            default:
                break;
        }
    }
}
