package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    public final void initialize()
    {
        this.settings = SaveStore.getInstance();
        this.recordStore = ResourceLoader.getInstance();
        this.sprites = TextPanel.getInstance();
        this.listener = SoundManager.getInstance();
        for(int i = 0; i <= 7; i++) {
            this.recordStore.loadString(i);
        }
        this.recordStore.requestImage(0);
        this.recordStore.requestImage(32);
        // Blocks until the loader reports completion (1). The strings and images requested above
        // are ready before the last string loads.
        for(;;)
        {
            int i = this.recordStore.update();
            if(i == 1) break;
        }
        this.recordStore.loadString(10);
    }

    public final int update()
    {
        // Cleared at the start of every frame. onPause opens the pause pair only while this is
        // true.
        this.canPause = false;
        switch (menuMode)
        {
            case 0:
            {
                GameScreen sc = this;
                switch (subState)
                {
                    case 0:
                        sc.listener.stopMusic();

                        sc.setStatePair(0,0);
                        sc.releaseResources();

                        // Requests the menu's images, data block 0 and sound 7. Sound 7 is the
                        // effect later played on menu moves.
                        GameCanvas.frameInterval = 10;

                        sc.recordStore.requestData(0);
                        for (int u = 0; u <= 59; ++u)
                        {
                            sc.recordStore.requestImage(u);
                        }
                        sc.recordStore.requestImage(85);
                        sc.recordStore.requestImage(86);
                        sc.recordStore.requestImage(92);
                        for (int u = 96; u <= 106; ++u)
                        {
                            sc.recordStore.requestImage(u);
                        }

                        sc.recordStore.requestSound(7);

                        // subState 1 picks up once these requests finish loading.
                        sc.rotating = true;
                        sc.subState = 1;
                        break;
                    case 1:
                        // Polls until the loader reports completion. Only then is data block 0
                        // read, and it must hold at least 180 bytes.
                        if (sc.recordStore.update() != 1) break;
                        byte[] raw = sc.recordStore.getData(0);
                        for (int u = 0; u < 180; ++u)
                        {
                            sc.sinTable[u] = (byte)raw[u];
                        }
                        sc.phase = 240;
                        sc.fadeStep = 240;

                        // Saved values default to 0 when absent. Keys are "S0".."S7" and
                        // "T0".."T7", one pair per selectable entry.
                        sc.checksum = sc.settings.readInt("CS",0);
                        for (int u = 0; u < 8; ++u)
                        {
                            sc.bestScores[u] = sc.settings.readInt(new StringBuffer().append("S").append(u).toString(),0);
                        }
                        for (int u = 0; u < 8; ++u)
                        {
                            sc.bestTimes[u] = sc.settings.readInt(new StringBuffer().append("T").append(u).toString(),0);
                        }

                        sc.setStatePair(2,0);
                        // menuDelay 0 starts the intro slide, using the phase and fadeStep values
                        // set just above.
                        sc.menuMode = 1;
                        sc.menuDelay = 0;
                        GameCanvas.frameInterval = 10;
                        break;
                }
                break;
            }
            case 1:
            {
                this.updateMenu();
                break;
            }
            case 2:
            {
                this.updateState();
                break;
            }
        }
        // Counts every frame, whatever the mode.
        ++this.gameTick;
        // complete is checked first, so if both flags are set the result is 1.
        if (this.complete)
        {
            return 1;
        }
        if (this.returnToMenu)
        {
            return 2;
        }
        return 0;
    }

    public final void onPause()
    {
        // Pausing opens the pause pair only when allowed and not in the other mode. Music and
        // vibration are stopped either way.
        if (this.canPause && !this.mode)
        {
            this.selectedIndex = 1;
            this.keyState = 0;
            this.setStatePair(2,3);
        }
        this.listener.stopMusic();
        this.listener.idleVibration();
    }

    public final void onResume()
    {
        // Music resumes only when the theme was playing, which is set in state 9 and cleared on
        // start or exit.
        if (this.playingTheme)
        {
            this.listener.resumeMusic();
        }
    }

    private void releaseResources()
    {
        // Frees every image 0..229, sound 0..16 and data block 0..7. It then re-requests images 0
        // and 32, the same pair initialize loads, so they stay available across a release.
        ResourceLoader res = this.recordStore;

        for (int u = 0; u < 230; ++u)
        {
            res.releaseImage(u);
        }

        for (int u = 0; u < 17; ++u)
        {
            res.releaseSound(u);
        }

        for (int u = 0; u < 8; ++u)
        {
            res.releaseData(u);
        }

        if (this.background != null)
        {
            this.background = null;
        }

        this.recordStore.requestImage(0);
        this.recordStore.requestImage(32);

        // Asks the VM to reclaim the freed resources before the next batch is requested.
        System.gc();
    }

    private void setStatePair(int id0, int id1)
    {
        // Both ids are stored before lookup, and the pair is sent to the canvas together.
        this.stateIds[0] = id0;
        this.stateIds[1] = id1;

        String s0 = this.recordStore.getString(this.stateIds[0]);
        String s1 = this.recordStore.getString(this.stateIds[1]);

        GameCanvas.setMessage(s0, s1);
    }

    // Sine lookup over a 720-step circle, built from a quarter-wave table of 180 entries.
    private int sinAngle(int angle)
    {
        int locAngle;
        // The angle must be non-negative, since % keeps the sign of a negative angle. Worked
        // values: 200 mirrors to entry 159, 400 gives -entry 40, 700 gives -entry 19, and 720
        // wraps to entry 0.
        if ((locAngle = angle % 720) < 180)
        {
            return this.sinTable[locAngle];
        }
        if (locAngle < 360)
        {
            return this.sinTable[359 - locAngle];
        }
        if (locAngle < 540)
        {
            return -this.sinTable[locAngle - 360];
        }
        return -this.sinTable[719 - locAngle];
    }

    private void resetToTitle()
    {
        // Resetting menuMode and subState to 0 makes the next update rerun the full resource load.
        this.menuMode = 0;
        this.subState = 0;
        this.menuDelay = 1;
        this.keyState = 0;

        this.setStatePair(0,0);
    }

    private void updateMenu()
    {
        switch (this.menuDelay)
        {
            case 0:
                if (this.phase == 0 && this.fadeStep == 0)
                {
                    // The frame interval is slowed only once the intro has fully settled.
                    GameCanvas.frameInterval = 80;
                }
                if (this.fadeStep == 0)
                {
                    if (GameCanvas.isPressed(48))
                    {
                        this.menuDelay = 1;
                        this.keyState = 0;
                        this.setStatePair(2,3);
                        this.listener.playMusic(7,false);
                    }
                    return;
                }
                if (this.phase != 0)
                {
                    // phase counts down first and fadeStep only after it, 20 per frame each. From
                    // 240 that is 12 frames apiece before key 48 is accepted.
                    this.phase -= 20;
                    if (this.phase < 0)
                    {
                        this.phase = 0;
                    }
                }
                if (this.phase == 0)
                {
                    this.fadeStep -= 20;
                    if (this.fadeStep < 0)
                    {
                        this.fadeStep = 0;
                    }
                }
                return;
            case 1:
                if (this.phase == 0 && this.fadeStep == 0)
                {
                    if (GameCanvas.isPressed(64))
                    {
                        this.menuDelay = 0;
                        this.keyState = 0;
                        this.setStatePair(2,0);
                        return;
                    }
                    if (GameCanvas.isPressed(48))
                    {
                        switch (this.keyState)
                        {
                            case 0:
                                // Starting play first frees menu resources. Loading then continues
                                // in state 9.
                                this.releaseResources();

                                this.setupDisplay();
                                this.menuDelay = 9;
                                this.setStatePair(0,0);
                                break;
                            case 1:
                                this.setStatePair(0,3);
                                this.menuDelay = 3;
                                break;
                            case 2:
                                this.setStatePair(0,0);
                                this.returnToMenu = true;
                                break;
                            case 3:
                                this.setStatePair(2,3);
                                this.menuDelay = 5;
                                break;
                            case 4:
                                this.setStatePair(0,3);
                                // Strings 8 and 9 are loaded only for their text screens and
                                // cleared again when those screens close.
                                this.recordStore.loadString(8);
                                this.sprites.startSprite(8,180,165,1);
                                this.menuDelay = 6;
                                break;
                            case 5:
                                this.setStatePair(0,3);
                                this.recordStore.loadString(9);
                                this.sprites.startSprite(9,180,165,1);
                                this.menuDelay = 7;
                                break;
                            case 6:
                                this.setStatePair(2,3);
                                this.menuDelay = 8;
                                break;
                        }
                        this.keyState = 0;
                        this.listener.playMusic(7,false);
                        return;
                    }
                    if (GameCanvas.isPressed(2))
                    {
                        --this.keyState;
                        // Entry 2 is skipped in both directions, so the menu moves over 0, 1, 3,
                        // 4, 5, 6. Wrapping happens after the skip, so 0 going up lands on 6.
                        if (this.keyState == 2)
                        {
                            --this.keyState;
                        }
                        this.phase = -1;
                        this.fadeStep = -240;
                        if (this.keyState < 0)
                        {
                            this.keyState = 6;
                        }
                    } else if (GameCanvas.isPressed(8))
                    {
                        ++this.keyState;
                        if (this.keyState == 2)
                        {
                            ++this.keyState;
                        }
                        this.phase = 1;
                        this.fadeStep = 240;
                        if (this.keyState > 6)
                        {
                            this.keyState = 0;
                        }
                    }
                    return;
                }
                // A step starts at ±240 and moves 30 per frame toward 0, so a menu slide lasts 8
                // frames. Input is ignored until both phase and fadeStep are 0.
                this.fadeStep -= 30 * this.phase;
                if (this.phase > 0)
                {
                    if (this.fadeStep <= 0)
                    {
                        this.fadeStep = 0;
                        this.phase = 0;
                    }
                } else if (this.fadeStep >= 0)
                {
                    this.fadeStep = 0;
                    this.phase = 0;
                }
                return;
            case 2:
                // A held key restarts the 90-step sweep every time fadeStep reaches 0 or below.
                // phase drops to 0, and rotation ends, only when no direction is held at that
                // moment.
                if (this.fadeStep <= 0)
                {
                    if (GameCanvas.isHeld(1))
                    {
                        --this.keyState;
                        this.phase = -1;
                        this.fadeStep = 90;
                        if (!this.rotating)
                        {
                            this.rotating = true;
                        }
                        if (this.keyState < 0)
                        {
                            this.keyState = 7;
                        }
                    } else if (GameCanvas.isHeld(4))
                    {
                        this.phase = 1;
                        this.fadeStep = 90;
                        if (!this.rotating)
                        {
                            this.rotating = true;
                        }
                        ++this.keyState;
                        if (7 < this.keyState)
                        {
                            this.keyState = 0;
                        }
                    } else
                    {
                        this.phase = 0;
                        this.fadeStep = 0;
                    }
                }
                if (this.rotating)
                {
                    // Positions of the eight entries around the turning selector.
                    for (int u = 0; u < 8; ++u)
                    {
                        if (this.phase >= 0)
                        {
                            // Each of the eight entries sits 90 steps (one eighth of the 720-step
                            // circle) from the next, with a fixed 60-step shift. Table values are
                            // bytes from data block 0, so they lie in -128..127. Scaling by 20 >>
                            // 7 keeps a term within about ±20, and by 50 >> 7 within about ±50;
                            // for example, 127 * 50 >> 7 = 49.
                            this.offsetsX[u] = (this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60) * 20 >> 7) - (this.sinAngle((this.fadeStep + (u + 3) % 8 * 90) % 720 + 60) * 50 >> 7);
                            // Adding 180 steps is a quarter turn, so this reads the cosine of the
                            // same angle that the X term uses.
                            this.offsetsY[u] = this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60 + 180) * 50 >> 7;
                            continue;
                        }
                        // While turning the other way, the angle is taken as 90 - fadeStep. This
                        // runs the same 90-step sweep backwards, and the angle stays positive
                        // because fadeStep only runs 90, 70, 50, 30, 10, -10.
                        this.offsetsX[u] = (this.sinAngle((90 - this.fadeStep + u % 8 * 90) % 720 + 60) * 20 >> 7) - (this.sinAngle((90 - this.fadeStep + (u + 3) % 8 * 90) % 720 + 60) * 50 >> 7);
                        this.offsetsY[u] = this.sinAngle((90 - this.fadeStep + u % 8 * 90) % 720 + 60 + 180) * 50 >> 7;
                    }
                }
                if (this.phase == 0)
                {
                    // Once rotation stops, the offsets are no longer recomputed, so the entries
                    // stay at their last positions.
                    this.rotating = false;
                    if (GameCanvas.isPressed(48))
                    {
                        // Only entries up to the stored "CS" value can be started. That value
                        // defaults to 0, so a fresh save opens only the first of the eight.
                        if (this.keyState <= this.checksum)
                        {
                            this.playingTheme = false;
                            this.menuMode = 2;
                            // Leaving the menu hands each later frame to updateState, starting
                            // with the chosen entry as level.
                            this.state = 30;
                            this.level = this.keyState;
                            this.listener.stopMusic();
                            this.listener.playMusic(7,false);
                        }
                    } else if (GameCanvas.isPressed(64))
                    {
                        this.playingTheme = false;
                        this.resetToTitle();
                    }
                    return;
                }
                // The sweep takes five frames: 90, 70, 50, 30, 10, then -10.
                this.fadeStep -= 20;
                return;
            case 3:
                if (this.phase == 0)
                {
                    if (GameCanvas.isPressed(8))
                    {
                        ++this.keyState;
                        if (this.keyState > 8)
                        {
                            this.keyState = 0;
                        }
                        this.phase = 1;
                    } else if (GameCanvas.isPressed(2))
                    {
                        --this.keyState;
                        if (this.keyState < 0)
                        {
                            this.keyState = 8;
                        }
                        this.phase = -1;
                    } else if (GameCanvas.isPressed(64))
                    {
                        // Leaving this screen returns the cursor to entry 1, the one that opened
                        // it.
                        this.menuDelay = 1;
                        this.keyState = 1;
                        this.phase = 0;
                        this.fadeStep = 0;
                        this.setStatePair(2,3);
                    }
                    return;
                }
                // fadeStep moves 20 per frame away from 0. It reaches ±240 in 12 frames and is
                // then reset, ending the slide.
                if (this.phase > 0)
                {
                    this.fadeStep -= 20;
                } else
                {
                    this.fadeStep += 20;
                }
                if (this.fadeStep >= 240)
                {
                    this.fadeStep = 0;
                    this.phase = 0;
                }
                if (this.fadeStep <= -240)
                {
                    this.fadeStep = 0;
                    this.phase = 0;
                }
                return;
            case 5:
                if (this.handleMenuInput())
                {
                    this.keyState = 3;
                    this.menuDelay = 1;
                    this.setStatePair(2,3);
                }
                return;
            case 6:
            case 7:
                if (GameCanvas.isHeld(4))
                {
                    this.sprites.scrollDown();
                    return;
                }
                if (GameCanvas.isHeld(1))
                {
                    this.sprites.scrollUp();
                    return;
                }
                if (GameCanvas.isPressed(64))
                {
                    this.sprites.clearLines();
                    // This returns the cursor to the entry that opened the screen: state 6 gives
                    // entry 4 and state 7 gives entry 5.
                    this.keyState = this.menuDelay - 2;
                    this.menuDelay = 1;

                    this.recordStore.clearString(8);
                    this.recordStore.clearString(9);

                    this.setStatePair(2,3);
                }
                return;
            case 8:
                if (this.phase == 0 && this.fadeStep == 0)
                {
                    if (GameCanvas.isPressed(2))
                    {
                        // With only two entries, both directions toggle between 0 and 1.
                        ++this.keyState;
                        this.keyState %= 2;
                        this.phase = -1;
                        this.fadeStep = -240;
                        return;
                    }
                    if (GameCanvas.isPressed(8))
                    {
                        ++this.keyState;
                        this.keyState %= 2;
                        this.phase = 1;
                        this.fadeStep = 240;
                        return;
                    }
                    if (GameCanvas.isPressed(48) && this.keyState == 1)
                    {
                        this.complete = true;
                        return;
                    }
                    // This falls through on key 64, or on key 48 with entry 0, and both go back to
                    // menu entry 6. Key 48 on entry 1 was handled above and ends the screen.
                    if (!GameCanvas.isPressed(64))
                    {
                        if (!GameCanvas.isPressed(48) || this.keyState != 0)
                        {
                            return;
                        }
                    }
                    this.keyState = 6;
                    this.menuDelay = 1;
                    this.setStatePair(2,3);
                    return;
                }
                this.fadeStep -= 20 * this.phase;
                if (this.phase > 0)
                {
                    if (this.fadeStep <= 0)
                    {
                        this.fadeStep = 0;
                        this.phase = 0;
                    }
                } else if (this.fadeStep >= 0)
                {
                    this.fadeStep = 0;
                    this.phase = 0;
                }
                return;
            case 9:
                // This waits until the loader reports completion (1) before leaving the loading
                // state.
                if (this.recordStore.update() == 1)
                {
                    GameCanvas.frameInterval = 100;
                    this.menuDelay = 2;

                    this.listener.startTrack(0,true);

                    // The positions are precomputed here so the selector is drawn before the first
                    // rotation.
                    for (int u = 0; u < 8; ++u)
                    {
                        this.offsetsX[u] = (this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60) * 20 >> 7) - (this.sinAngle((this.fadeStep + (u + 3) % 8 * 90) % 720 + 60) * 50 >> 7);
                        this.offsetsY[u] = this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60 + 180) * 50 >> 7;
                    }

                    this.setStatePair(2,3);
                    this.playingTheme = true;
                }
                break;
        }
    }

    // Options screen: moves through the entries and toggles the selected setting.
    // Returns true when the screen is left.
    private boolean handleMenuInput()
    {
        if (GameCanvas.isPressed(1))
        {
            this.keyState = this.keyState - 1;
            // Adding the length before % keeps a step below 0 in range: with 4 entries, 0 - 1
            // becomes (-1 + 4) % 4 = 3. soundIds must not be empty, or % throws
            // ArithmeticException.
            this.keyState = (this.keyState + SoundManager.soundIds.length) % SoundManager.soundIds.length;
        } else if (GameCanvas.isPressed(4))
        {
            this.keyState = this.keyState + 1;
            this.keyState = (this.keyState + SoundManager.soundIds.length) % SoundManager.soundIds.length;
        } else if (GameCanvas.isPressed(48))
        {
            switch (SoundManager.soundIds[this.keyState])
            {
                case 0:
                    this.listener.setMusicEnabled(!this.listener.isMusicEnabled());
                    break;
                case 1:
                    this.listener.setSoundEnabled(!this.listener.isSoundEnabled());
                    break;
                case 2:
                    // Volume steps down by 40 and wraps to 100 once it would fall below 0: 100,
                    // 60, 20, then 100.
                    int vol = SoundManager.getVolume() - 40;
                    this.listener.setVolume(vol < 0 ? 100 : vol);
                    break;
                case 3:
                    this.listener.setVibrationEnabled(!this.listener.isVibrationEnabled());
                    break;
            }
        } else if (GameCanvas.isPressed(64))
        {
            return true;
        }
        return false;
    }

    private boolean canPause = false;
    private boolean playingTheme = false;
    private int score = 0;
    private int highScore = 0;
    private final int[][] imageGroups = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};
    private boolean complete = false;
    private boolean returnToMenu = false;
    private int[] stateIds = new int[2];
    private int subState;
    private boolean ready;
    private boolean started;
    private int[] enemyX = new int[3];
    private int[] enemyY = new int[3];
    private int[] enemySpeed = new int[3];
    private int[] enemyType = new int[3];
    private boolean[] enemyActive = new boolean[3];
    private boolean bossActive = false;
    private int bossX;
    private int bossY;
    private boolean[] messageActive = new boolean[10];
    private String[] messageText = new String[10];
    private int[] messageX = new int[10];
    private int[] messageY = new int[10];
    private int messageCount;
    private boolean shieldActive;
    private byte shieldLevel;
    private boolean powerActive;
    private boolean[] itemActive = new boolean[6];
    private int[] itemX = new int[6];
    private int[] itemY = new int[6];
    private boolean hitFlash;
    private boolean warning;
    private byte weaponType;
    private int[] starX = new int[4];
    private int[] starY = new int[4];
    private byte lives;
    private int lifeTimer;
    private boolean[] shotActive = new boolean[10];
    private byte[] shotType = new byte[10];
    private int[] shotTimer = new int[10];
    private byte[] shotX = new byte[10];
    private byte[] shotY = new byte[10];
    private boolean[] sparkActive = new boolean[6];
    private byte[] sparkFrame = new byte[6];
    private int[] sparkPos = new int[6];
    private boolean[] debrisActive = new boolean[6];
    private int[] debrisPos = new int[6];
    private byte[] debrisFrame = new byte[6];
    private boolean[] bubbleActive = new boolean[6];
    private int[] bubblePos = new int[6];
    private byte[] bubbleFrame = new byte[6];
    private int playerX;
    private int playerY;
    private int playerSpeed;
    private int playerFrame;
    private int playerHealth;
    private boolean playerHit;
    private int hitTimer;
    private int invincibleTimer;
    private int fireTimer;
    private boolean[] bonusActive = new boolean[3];
    private int[] bonusX = new int[3];
    private int[] bonusY = new int[3];
    private int[] offsetsX = new int[8];
    private int[] offsetsY = new int[8];
    private boolean rotating;
    private int rotationStep;
    private boolean soundQueued;
    private int[] sinTable = new int[180];
    private int phase;
    private int fadeStep;
    private int scrollX;
    private int scrollY;
    private int checksum;
    private int cameraX;
    private int cameraY;
    private int shakeOffset;
    private Image background;
    private int backgroundY;
    private byte[] tileType = new byte[12];
    private boolean[] tileActive = new boolean[12];
    private byte[] tileFrame = new byte[12];
    private short[] tileX = new short[12];
    private boolean[] tileHit = new boolean[12];
    private short[] tileY = new short[12];
    private byte[] tileSpeed = new byte[12];
    private byte[] tileTimer = new byte[12];
    private int[] laneX = new int[5];
    private byte[][] gridType = new byte[2][2];
    private short[][] gridX = new short[2][2];
    private int[] laneY = new int[5];
    private short[][] gridY = new short[2][2];
    private boolean[][] gridActive = new boolean[2][2];
    private int gridCount;
    private int gridTimer;
    private byte[] cannonType = new byte[2];
    private byte[] cannonFrame = new byte[2];
    private byte[] cannonDir = new byte[2];
    private short[] cannonX = new short[2];
    private byte[] cannonTimer = new byte[2];
    private byte[] cannonAmmo = new byte[2];
    private byte[] cannonState = new byte[2];
    private boolean[] cannonActive = new boolean[2];
    private byte[] cannonHealth = new byte[2];
    private int level;
    private int levelTime;
    private int levelGoal;
    private int[] bestScores = new int[8];
    private int[] bestTimes = new int[8];
    private int roundScore;
    private int roundTime;
    private int combo;
    private int maxCombo;
    private int[] digits = new int[3];
    private int ammo;
    private int ammoMax;
    private int reloadTimer;
    private boolean reloading;
    private boolean mode;
    private int endTimer;
    private boolean paused;
    private int frame;
    private int frameCount;
    private int spawnTimer;
    private int spawnDelay;
    private int spawnCount;
    private int killCount;
    private int missCount;
    private int hitCount;
    private int[] pathX;
    private int[] pathY;
    private boolean[] pathUsed;
    private int pathLength;
    private int menuDelay;
    private int state;
    private int selectedIndex;
    private int keyState;
    private int gameTick;
    private int menuMode;
    private int countdown;
    private int stageTimer;
    private int stageIndex;
    private int targetScore;
    private int timeLeft;
    private int timeBonus;
    private int[] rankScores = new int[5];
    private int rank;
    private int resultTimer;
    private int resultStep;
    private int displayScore;
    private int displayTime;
    private int displayBonus;
    private int fadeLevel = 0;
    private int flashLevel = 0;
    private int blinkTimer = 0;
    private int messageTimer = 0;
    private int hintTimer = 0;
    private long startTime = 0L;
    private long pauseTime = 0L;
    private int elapsedTime = 0;
    private static Random random = new Random();
    private SoundManager listener;
    private TextPanel sprites;
    private SaveStore settings;
    private ResourceLoader recordStore;

}
