package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main gameplay scene: a state machine (state) that drives the title menu,
// the transition into a world, resource loading, the run itself and the results screens.
/**
 * Gameplay state for one run. The player moves over five lanes. A scrolling section with obstacles
 * and lane items comes first, then a boss fight once bonusMode is set.
 */
/**
 * Draws the in-game board. Objects live in fixed-size parallel arrays indexed by slot, each with
 * its own active flag, so an entry is drawn only while its flag is set.
 */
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
                        sc.checksum = sc.settings.getInt("CS",0);
                        for (int u = 0; u < 8; ++u)
                        {
                            sc.bestScores[u] = sc.settings.getInt(new StringBuffer().append("S").append(u).toString(),0);
                        }
                        for (int u = 0; u < 8; ++u)
                        {
                            sc.bestTimes[u] = sc.settings.getInt(new StringBuffer().append("T").append(u).toString(),0);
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
        if (this.canPause && !this.inMenuTransition)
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
                                this.sprites.wrapText(8,180,165,1);
                                this.menuDelay = 6;
                                break;
                            case 5:
                                this.setStatePair(0,3);
                                this.recordStore.loadString(9);
                                this.sprites.wrapText(9,180,165,1);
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

    /**
     * Advances the scene by one frame according to state. States 30 and 40 load a level, state
     * 2 is the transition into the menu, state 1 is the menu, and state 3 is the results.
     */
    private void updateState() {
        switch (state) {
            case 1:
                canPause = true;
                switch (selectedIndex) {
                    case 0:
                        updateState2();
                        break;
                    case 1:
                        // Input is read only once the slide has settled, and each move restarts
                        // the slide from 240 or -240.
                        if (phase == 0 && fadeStep == 0) {
                            if (GameCanvas.isPressed(48)) {
                                switch (keyState) {
                                    case 0:
                                        selectedIndex = 0;
                                        setStatePair(5, 0);
                                        listener.stopMusic();
                                        phase = 1;
                                        fadeStep = 0;
                                        break;
                                    case 1:
                                        selectedIndex = 2;
                                        setStatePair(2, 3);
                                        break;
                                    case 2:
                                        menuMode = 1;
                                        // This teardown matches the one used after the results for
                                        // levels 0 to 6: menuMode 1, release, setupDisplay, then a
                                        // delay of 9.
                                        releaseResources();
                                        setupDisplay();
                                        menuDelay = 9;
                                        setStatePair(0, 0);
                                        break;
                                    case 3:
                                        resetToTitle();
                                        break;
                                    default:
                                        break;
                                }
                                // Every selection resets the cursor to the first entry. Returning
                                // from options sets it to 1 instead.
                                keyState = 0;
                            } else if (GameCanvas.isPressed(2)) {
                                keyState--;
                                phase = -1;
                                fadeStep = -240;
                                if (keyState < 0) {
                                    // The cursor wraps within entries 0 to 3.
                                    keyState = 3;
                                }
                            } else if (GameCanvas.isPressed(8)) {
                                keyState++;
                                phase = 1;
                                fadeStep = 240;
                                if (keyState > 3) {
                                    keyState = 0;
                                }
                            } else if (GameCanvas.isPressed(64)) {
                                selectedIndex = 0;
                                setStatePair(5, 0);
                                phase = 1;
                                fadeStep = 0;
                                listener.stopMusic();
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
                        if (handleMenuInput()) {
                            selectedIndex = 1;
                            setStatePair(2, 3);
                            keyState = 1;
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
                    gameTick = 0;
                    state = 1;
                    selectedIndex = 0;
                    setStatePair(5, 0);
                    blinkTimer = 5;
                    comboStreak = 0;
                    holdTimer = 20;
                    loadStep = 0;
                    loadFade = 0;
                    System.gc();
                    phase = 1;
                    fadeStep = 0;
                    // The menu track follows the level: track 0 for levels 0 to 3 and track 1 for
                    // levels 4 to 7, matching the music requested while loading.
                    if (level < 4) {
                        listener.startTrack(0, true);
                    } else {
                        listener.startTrack(1, true);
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
                        setStatePair(4, 0);
                        startTime = System.currentTimeMillis();
                    }
                } else if (resultStep == 3) {
                    lastMillis = System.currentTimeMillis();
                    // The results wait up to five seconds for key 48, then advance on their own.
                    if (lastMillis - startTime <= 5000L) {
                        if (GameCanvas.isPressed(48)) {
                            resultStep = 4;
                            setStatePair(0, 0);
                        }
                    } else {
                        resultStep = 4;
                        setStatePair(0, 0);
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
                        setStatePair(4, 0);
                    }
                } else if (resultStep == 6) {
                    // Step 6 repeats every frame until it is left. After the first frame the score
                    // equals the stored best, so later passes leave both records unchanged.
                    int comboPoints = pickupCount * 50;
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
                    keyState = (level + 1) % 8;
                    // The level-7 check stops checksum from rising past 7, and finishing
                    // level 7 never raises it.
                    if (level + 1 > checksum && level < 7) {
                        checksum = level + 1;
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
                            setStatePair(0, 0);
                            menuMode = 1;
                            releaseResources();
                            setupDisplay();
                            menuDelay = 9;
                            return;
                        }
                        resultStep = 7;
                        setStatePair(0, 0);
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
                        state = 20;
                        phase = 0;
                        fadeStep = 0;
                        cellSize = 6;
                        gridCols = 6;
                        playerY = 114;
                        // With six grid columns this gives 32 + 18 = 50.
                        playerX = 32 + cellSize * 3;
                        return;
                    }
                }
                // the background keeps scrolling at half rate behind the results
                if (halfTick == 0) {
                    // The tick advances only every other frame, while halfTick is 0.
                    gameTick++;
                    // animFrame cycles through 62 to 71, and each frame is shown for two ticks.
                    animFrame = 62 + gameTick % 20 / 2;
                    layerScroll[0] -= blinkTimer / 10;
                    // Below a speed of 10, integer division gives 0, so the far layer instead
                    // moves one unit on every odd tick.
                    if (blinkTimer / 10 == 0 && gameTick % 2 == 1) {
                        layerScroll[0]--;
                    }
                    layerScroll[1] -= blinkTimer;
                    layerScroll[2] -= blinkTimer;
                }
                halfTick = (halfTick + 1) % 2;
                break;
            case 10:
                updateLevelStart();
                return;
            case 20:
                updateOpening();
                return;
            case 30: {
                // Every run counter and every per-entity array is rebuilt, so nothing from the
                // last run carries over.
                badgeCounts = null;
                badgeCounts = new int[5];
                bonusMode = false;
                invincible = false;
                invincibleTicks = 0;
                layerScroll[0] = 0;
                layerScroll[1] = 0;
                layerScroll[2] = 0;
                fireCooldown = 0;
                coinCount = 0;
                creditsY = 0;
                robotY = 0;
                bounceY = 0;
                itemCount = 0;
                cellFlags = new boolean[10];
                cellKinds = new byte[10];
                enemyX = new int[10];
                cellDirs = new byte[10];
                cellStates = new byte[10];
                bombActive = new boolean[6];
                bombKinds = new byte[6];
                shotX = new int[6];
                enemyFlag = new boolean[6];
                enemyY = new int[6];
                enemyType = new byte[6];
                burstActive = new boolean[6];
                burstX = new int[6];
                burstRow = new byte[6];
                baseScore = 0;
                distance = 0;
                layerScroll[0] = 0;
                layerScroll[1] = 0;
                layerScroll[2] = 0;
                holdTimer = 0;
                blinkTimer = 0;
                animFrame = 0;
                actionTimer = 0;
                actionFrame = 0;
                fireCooldown2 = 0;
                hiScores = new int[5];
                laneSpeed = new int[5];
                laneActive = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    hiScores[i] = 0;
                    laneSpeed[i] = 0;
                    laneActive[i] = false;
                }
                laneIndex = 0;
                // drop the previous level's data so it can be collected before reloading
                laneKinds = null;
                lanePositions = null;
                colPositions = null;
                cellOccupied = null;
                obstacleAnimTick = null;
                obstacleHits = null;
                obstacleArmor = null;
                obstacleColumn = null;
                objectLane = null;
                obstacleRowFrom = null;
                obstacleRowTo = null;
                obstacleHits = null;
                obstacleRising = null;
                obstacleRow = null;
                bufferSize = 0;
                mapHeight = 0;
                hudValues = null;
                colLengths = null;
                // The lane and platform counts are reallocated at length 5 because state 40 writes
                // lanes 0 to 4 into them without allocating.
                hudValues = new int[5];
                colLengths = new int[5];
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
                state = 40;
                setStatePair(0, 0);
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
                                hudValues[i] = dataInput.readInt();
                                if (mapHeight < hudValues[i]) {
                                    mapHeight = hudValues[i];
                                }
                            }
                            laneKinds = new byte[5][mapHeight];
                            lanePositions = new short[5][mapHeight];
                            levelLength = 0;
                            for (int i = 0; i < 5; i++) {
                                if (hudValues[i] > 0) {
                                    for (int j = 0; j < hudValues[i]; j++) {
                                        laneKinds[i][j] = (byte) dataInput.read();
                                        lanePositions[i][j] = dataInput.readShort();
                                    }
                                    // Only each lane's last entry is compared, so the furthest
                                    // position must be stored last in the lane. Empty lanes are
                                    // skipped because their last index would be -1.
                                    if (levelLength < lanePositions[i][hudValues[i] - 1]) {
                                        levelLength = lanePositions[i][hudValues[i] - 1];
                                    }
                                }
                            }
                            // platforms: per-lane counts, then positions
                            gridSize = 0;
                            for (int i = 0; i < 5; i++) {
                                colLengths[i] = dataInput.readInt();
                                if (gridSize < colLengths[i]) {
                                    gridSize = colLengths[i];
                                }
                            }
                            // Platform arrays are sized to the longest platform list in the same
                            // way.
                            colPositions = new short[5][gridSize];
                            cellOccupied = new boolean[5][gridSize];
                            for (int i = 0; i < 5; i++) {
                                for (int j = 0; j < colLengths[i]; j++) {
                                    colPositions[i][j] = dataInput.readShort();
                                }
                                if (colLengths[i] > 0 && levelLength < colPositions[i][colLengths[i] - 1]) {
                                    levelLength = colPositions[i][colLengths[i] - 1];
                                }
                            }
                            // objects: count, then type, position, lane and two parameters each
                            bufferSize = dataInput.readInt();
                            obstacleHits = new byte[bufferSize];
                            obstacleArmor = new byte[bufferSize];
                            obstacleColumn = new short[bufferSize];
                            objectLane = new byte[bufferSize];
                            obstacleRowFrom = new byte[bufferSize];
                            obstacleRowTo = new byte[bufferSize];
                            obstacleRising = new boolean[bufferSize];
                            obstacleRow = new byte[bufferSize];
                            obstacleAnimTick = new byte[bufferSize];
                            for (int i = 0; i < bufferSize; i++) {
                                obstacleArmor[i] = (byte) dataInput.read();
                                obstacleColumn[i] = dataInput.readShort();
                                objectLane[i] = (byte) dataInput.read();
                                obstacleRowFrom[i] = (byte) dataInput.read();
                                obstacleRowTo[i] = (byte) dataInput.read();
                                // The sum may overflow, but the remainder by 2 is always -1, 0 or
                                // 1, so Math.abs leaves 0 or 1 and each object gets a random flip
                                // with no sign issue.
                                if (Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0) {
                                    obstacleRising[i] = false;
                                } else {
                                    obstacleRising[i] = true;
                                }
                                // With lanes 0 to 4, this offset ranges from 0 to 8.
                                obstacleRow[i] = (byte) (objectLane[i] << 1);
                            }
                            if (levelLength < obstacleColumn[bufferSize - 1]) {
                                levelLength = obstacleColumn[bufferSize - 1];
                            }
                            // Positions are scaled by 32 here, the same factor as the col << 5
                            // tile spacing. For example, a furthest position of 300 gives a
                            // levelLength of 9600.
                            levelLength <<= 5;
                            dataInput.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
                                sprites.drawImageById(graphics, 175 + (backgroundWorld << 1), -60 + (col << 5) + row * 9, row * 20, 20);
                            } else {
                                sprites.drawImageById(graphics, 176 + (backgroundWorld << 1), -60 + (col << 5) + row * 9, row * 20, 20);
                            }
                        }
                    }
                    System.gc();
                    rows = 2;
                    // bonus2 is reset only when starting level 6.
                    if (level == 6) {
                        bonus2 = 0;
                    }
                    // rows is always 2 here, so the duration is twice the scaled length.
                    durationTicks = levelLength * rows;
                    actionTimer = 0;
                    state = 2;
                    // Level 0 goes to the tutorial state 10 rather than the transition.
                    // setStatePair(4, 0) is applied only once some later level is unlocked.
                    if (level == 0) {
                        state = 10;
                        phase = 0;
                        if (checksum > 0) {
                            setStatePair(4, 0);
                        }
                    } else {
                        listener.playMusic(3, false);
                    }
                    ammo = -100;
                    reinitialize();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateOpening() {
        // The key is swallowed during the whole opening. It only returns to the title once paused2
        // has been set at the end.
        if (GameCanvas.isPressed(32)) {
            if (paused2) {
                paused2 = false;
                resetToTitle();
            }
            return;
        }

        if (phase == 0) {
            fadeStep++;
            if (fadeStep >= 12) {
                fadeStep = 0;
                phase = 1;
                coinCount = -30;
            }
        } else if (phase == 1) {
            fadeStep++;
            if (fadeStep >= 12) {
                fadeStep = 0;
                phase = 2;
                coinCount = -30;
                listener.playMusic(8, false);
            }
        } else if (phase <= 3) {
            // creditsY is reset to 90 every tick, so the ±3 bob never builds up.
            creditsY = 90;
            coinCount += 5;
            if (gameTick % 4 == 0) creditsY -= 3;
            if (gameTick % 4 == 2) creditsY += 3;
            // From -30 at +5 per tick, this passes 160 after 39 ticks. fadeStep then climbs one
            // per tick and holds at 4.
            if (coinCount > 160) {
                if (fadeStep == 0) {
                    fadeStep++;
                    robotY = -10;
                    bounceY = -10;
                } else if (fadeStep == 1) {
                    fadeStep++;
                    robotY = -20;
                    bounceY = -20;
                } else if (fadeStep == 2) {
                    fadeStep++;
                    robotY = -30;
                    bounceY = -18;
                } else if (fadeStep == 3) {
                    fadeStep++;
                    robotY = -40;
                    bounceY = -10;
                } else if (fadeStep == 4) {
                    robotY = -50;
                    bounceY = 0;
                }
                phase = 3;
            }
            boolean active = false;
            int i = 0;
            while (i < 5) {
                if (badgeCounts[i] > 0) {
                    badgeCounts[i]++;
                    if (badgeCounts[i] > 4) badgeCounts[i] = 0;
                    else active = true;
                }
                i++;
            }
            // Each badge counts 1 to 4 and then clears. A new one starts only when none is
            // running. itemCount cycles 0 to 5 because 5 resets it to -1 before the increment.
            if (!active) {
                if (itemCount == 0) badgeCounts[1] = 1;
                else if (itemCount == 1) badgeCounts[4] = 1;
                else if (itemCount == 2) badgeCounts[0] = 1;
                else if (itemCount == 3) badgeCounts[2] = 1;
                else if (itemCount == 4) badgeCounts[3] = 1;
                else if (itemCount == 5) {
                    badgeCounts[2] = 1;
                    itemCount = -1;
                }
                itemCount++;
            }
            if (coinCount > 260 && fadeStep == 4) {
                phase = 4;
                fadeStep = 0;
            }
        } else {
            if (phase == 4) {
                ammo += 10;
                // The frame cycles 62 to 71, changing every 2 ticks.
                animFrame = 62 + gameTick % 20 / 2;
                // Phase 4 starts only with fadeStep at 4, so robotY is -50 and the cap is 150.
                if (ammo > robotY + 160 + 40) {
                    ammo = robotY + 160 + 40;
                    phase++;
                    animFrame = 61;
                    listener.playMusic(12, false);
                }
            } else if (phase < 23) {
                phase++;
                if (phase < 14) animFrame = 158;
                if (phase == 14 || phase == 16) animFrame = 159;
                if (phase == 15 || phase == 17) animFrame = 160;
                if (phase >= 18 && phase < 22) animFrame = 161;
                // Reached only on the tick where phase goes from 22 to 23, so the music starts
                // once. Phase 22 sets no frame and keeps 161 from phase 21.
                if (phase == 23) {
                    animFrame = 161;
                    fadeStep = 0;
                    listener.playMusic(13, false);
                }
            } else {
                ammo += 20;
                animFrame = 162 + fadeStep;
                if (fadeStep < 5) fadeStep++;
                // This means ammo > 352. After that, each tick raises phase from 23 to 36, which
                // is 13 more ticks, before the end state is set.
                if (-40 + ammo - 12 > 300) {
                    if (phase == 36) {
                        setStatePair(7, 0);
                        paused2 = true;
                    } else {
                        phase++;
                    }
                }
            }
        }
    }

    private void updateLevelStart() {
        // Skipped by key press, or the start animation has finished: begin play
        if (checksum > 0 && GameCanvas.isPressed(32) ||
                fadeStep == 3 && phase == 4) {
            loadStep = 0;
            loadFade = 0;
            transitionTick = 0;
            transitionHold = 0;
            state = 2;
            listener.playMusic(3, false);
            listener.idleVibration();
            animFrame = 61;
            setStatePair(0, 0);
        } else if (phase == 0) {
            animFrame = 62 + gameTick % 20 / 2;
            ammo += 10;
            if (ammo >= 140) {
                phase = 1;
                fadeStep = 0;
                // A fresh zeroed array means no badge is active, so phase 1 starts its sequence at
                // once.
                badgeCounts = null;
                System.gc();
                badgeCounts = new int[5];
                ammo = 140;
                listener.playMusic(8, false);
                listener.cancelVibration();
            }
        } else if (phase == 1) {
            boolean active = false;
            int i = 0;
            while (i < 5) {
                if (badgeCounts[i] > 0) {
                    badgeCounts[i]++;
                    if (badgeCounts[i] > 4) badgeCounts[i] = 0;
                    else active = true;
                }
                i++;
            }
            if (!active) {
                if (itemCount == 0) badgeCounts[1] = 1;
                else if (itemCount == 1) badgeCounts[4] = 1;
                else if (itemCount == 2) {
                    badgeCounts[1] = 1;
                    badgeCounts[0] = 1;
                } else if (itemCount == 3) {
                    badgeCounts[2] = 1;
                    badgeCounts[3] = 1;
                } else if (itemCount == 4) {
                    badgeCounts[0] = 1;
                    badgeCounts[4] = 1;
                } else if (itemCount == 5) badgeCounts[2] = 1;
                else {
                    listener.idleVibration();
                    phase = 2;
                    coinCount = -30;
                    creditsY = 0;
                }
                itemCount++;
            }
            if (fadeStep == 0) {
                fadeStep++;
                ammo -= 5;
                animFrame = 79;
                robotY = 10;
                bounceY = -5;
            } else if (fadeStep == 1) {
                fadeStep++;
                ammo -= 5;
                animFrame = 80;
                robotY = 20;
                bounceY = -10;
            } else if (fadeStep == 2) {
                // ammo goes 140, 135, 130 and then jumps to 90.
                ammo = 90;
                fadeStep++;
                animFrame = 81;
                robotY = 30;
                bounceY = -8;
            } else if (fadeStep == 3) {
                fadeStep++;
                animFrame = 82;
                robotY = 40;
                bounceY = -5;
            } else if (fadeStep == 4) {
                animFrame = 83;
                robotY = 50;
                bounceY = 0;
            }
        } else if (phase == 2) {
            if (coinCount < 150) {
                coinCount += 5;
            } else {
                fireCooldown++;
                // This checks for exactly 5, so phase 3 begins on the fifth tick after coinCount
                // reaches 150.
                if (fireCooldown == 5) {
                    phase = 3;
                    listener.playMusic(12, false);
                }
            }
            // From 0 this takes 18 ticks to reach 90. The bob below runs after the clamp, so the
            // value can be 87 or 93.
            if (creditsY < 90) {
                creditsY += 5;
                if (creditsY > 90) creditsY = 90;
            }
            if (gameTick % 4 == 0) creditsY -= 3;
            if (gameTick % 4 == 2) creditsY += 3;
        } else if (phase == 3) {
            coinCount += 5;
            if (coinCount > 260) {
                phase = 4;
                fadeStep = 0;
            }
            if (gameTick % 4 == 0) creditsY -= 3;
            if (gameTick % 4 == 2) creditsY += 3;
        } else if (phase == 4) {
            // The frames go 82, 81, 61 over three ticks. fadeStep then stays at 3, which meets the
            // start condition on the next call.
            if (fadeStep == 0) {
                animFrame = 82;
                fadeStep++;
            } else if (fadeStep == 1) {
                animFrame = 81;
                fadeStep++;
            } else if (fadeStep == 2) {
                animFrame = 61;
                fadeStep++;
            }
        }
    }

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
            else if (pendingSteps == 0)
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
            animFrame = 75 + gameTick / 2 % 3;
         else
            animFrame = 62 + gameTick % 20 / 2;
      }
      // Both decrements can apply in one tick. pendingSteps is clamped at 0 below.
      if (countingDown && gameTick % 2 == 0)
         pendingSteps--;
      // After bonusUsed, step 2 passes in one tick. Other steps pass on 3 of every 9 ticks.
      if (bonusUsed)
      {
         if (pendingSteps == 2)
            pendingSteps--;
         else if (gameTick / 3 % 3 == 0)
            pendingSteps--;
      }
      if (pendingSteps < 0)
         pendingSteps = 0;

      int spaceKey = 32;
      // Key 32 sets selectedIndex to 1. That stops the level clock and blocks the fade branch until
      // it is cleared.
      if (GameCanvas.isPressed(32) && !inMenuTransition)
      {
         selectedIndex = 1;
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
            if (GameCanvas.isPressed(16) && !inMenuTransition && (bonus > 0 || !bonusMode) && fireCooldown2 <= 0 && cellSize % 3 == 0)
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
                     game.resultStep = 0;
                     game.resultFadeA = 0;
                     game.resultFadeB = 0;
                     game.resultFadeC = 0;
                     game.resultFadeD = 0;
                     game.startTime = 0L;
                     game.lastMillis = 0L;
                     game.halfTick = 0;
                     game.setStatePair(0, 0);
                     System.gc();
                     // state 3 is set only after the tick counters and timestamps are cleared.
                     game.state = 3;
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
                        game.gameIsCompleted(game.enemyX[k] - game.blinkTimer / 2, game.laneSpeed[i]);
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
                        game.gameIsCompleted(game.counts[k] + game.laneY[k] * 45 / 100, game.laneSpeed[i]);
                     }
               // `<<` binds looser than `/` and tighter than `==`, so this tests heightPos / 10
               // against lane * 2 and lane * 2 + 1. Example: lane 2 hits the boss for heightPos
               // 40..59.
               if (game.laneActive[i] && (game.heightPos / 10 == (game.laneSpeed[i] - 67) / 20 << 1
                     || game.heightPos / 10 == ((game.laneSpeed[i] - 67) / 20 << 1) + 1) && game.panelX + lane * 9 < game.hiScores[i])
               {
                  game.laneActive[i] = false;
                  game.gameIsCompleted(game.panelX + game.heightPos * 45 / 100 + 18, game.laneSpeed[i]);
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
                        if (game.cellFlags[j] && (game.angles[i] / 10) == game.cellKinds[j] && game.enemyX[j] < game.popupX[i])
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
                                    game.gameIsCompleted(game.obstacleColumn[m], game.laneSpeed[p]);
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
        shiftSlots(0);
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
            if (GameCanvas.isHeld(1))
            {
               cellSize--;
               if (cellSize < 0)
                  cellSize = 0;
            }
            else
            {
               int j = 4;
               if (GameCanvas.isHeld(4))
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
            if (!countingDown && !inMenuTransition)
            {
               // With holdTimer at 0 outside the countdown and the fade, blinkTimer snaps to the base
               // speed 20.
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
         if (blinkTimer / 10 == 0 && gameTick % 2 == 1)
            layerScroll[0]--;
         layerScroll[1] -= blinkTimer;
         layerScroll[2] -= blinkTimer;
         scrollX -= blinkTimer;
         // bonus2 counts the remaining repeats of the section. When its end has scrolled past, the
         // scroll wraps and the obstacle hit arrays are reallocated, so every obstacle is intact
         // again on the next pass.
         if (bonus2 >= 0)
         {
            if (levelLength + layerScroll[2] + 64 < 0)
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
      if (selectedIndex != 1 && inMenuTransition && pendingSteps == 0)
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
            if (GameCanvas.isPressed(48))
            {
               actionTimer = 0;
               setStatePair(0, 0);
               menuMode = 2;
               state = 2;
               listener.playMusic(3, false);
               cellOccupied = null;
               obstacleHits = null;
               obstacleAnimTick = null;
               alive[0] = false;
               alive[1] = false;
               alive[2] = false;
               popupActive = false;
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
               if (GameCanvas.isPressed(64))
                  resetToTitle();
            }
         }
      }

      // level clock counts down while the run is active
      if (state == 1 && selectedIndex == 0 && !inMenuTransition)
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

    private void resetRound(boolean keepBlink) {
        // With lives left the round restarts at stage progress 3. Otherwise the game-over path
        // sets progress 6 and screen state 1, and always clears elapsed.
        if (pickupCount > 0) {
            countingDown = true;
            pendingSteps = 3;
            // keepBlink keeps elapsed running across the restart. Without it the timer starts
            // again from zero.
            if (!keepBlink) {
                blinkTimer = 0;
            }
            comboStreak = 0;
            hit = true;
        } else {
            pendingSteps = 6;
            phase = 1;
            fadeStep = 0;
            countingDown = true;
            inMenuTransition = true;
            setStatePair(0, 0);
            blinkTimer = 0;
            comboStreak = 0;
        }
        // Both branches vibrate, so a lost life and game over feel the same.
        listener.vibrate(10);
    }

    private boolean isInRange(int x) {
        // The player spans playerX-12 to playerX+12 and the target spans x to x+32. Only an edge
        // strictly inside the target counts. For playerX 50 (edges 38 and 62): x 30 gives true,
        // while x 62 gives false because 62 > 62 fails. The player is 24 wide and the target 32,
        // so the player can never cover the target with both edges outside it.
        if (playerX - 12 > x && playerX - 12 < x + 32 || playerX + 12 > x && playerX + 12 < x + 32) {
            return true;
        }
        return false;
    }

    /**
     * Every array is dropped before any replacement is allocated, so the old set can be reclaimed
     * before the new one needs memory. The lengths must match the field declarations, because
     * other code indexes them with those sizes.
     */
    private void reinitialize() {
        optionValues = null;
        popupX = null;
        popupY = null;
        angles = null;
        alive = null;
        effectActive = false;
        effectLevel = 0;
        barX = null;
        barY = null;
        shakeTicks = 0;
        flags = null;
        counts = null;
        laneY = null;
        bulletType = null;
        activeA = null;
        bulletFrame = null;
        bulletX = null;
        activeB = null;
        bulletY = null;
        bulletDir = null;
        bulletSpeed = null;
        cellFlags = null;
        cellKinds = null;
        enemyX = null;
        cellDirs = null;
        cellStates = null;
        bombActive = null;
        bombKinds = null;
        shotX = null;
        enemyFlag = null;
        enemyY = null;
        enemyType = null;
        burstActive = null;
        burstX = null;
        burstRow = null;
        bonusActive = null;
        bonusFrame = null;
        bonusSlot = null;
        slotUsed = null;
        slotNames = null;
        counts2 = null;
        messageOffset = null;
        comboStreak = 0;
        optionValues = new int[3];
        popupX = new int[3];
        popupY = new int[3];
        angles = new int[3];
        alive = new boolean[3];
        popupActive = false;
        popupOffset = 0;
        popupValue = 0;
        barX = new int[4];
        barY = new int[4];
        flags = new boolean[3];
        counts = new int[3];
        laneY = new int[3];
        bulletType = new byte[12];
        activeA = new boolean[12];
        bulletFrame = new byte[12];
        bulletX = new short[12];
        activeB = new boolean[12];
        bulletY = new short[12];
        bulletDir = new byte[12];
        bulletSpeed = new byte[12];
        bonusActive = new boolean[6];
        bonusFrame = new int[6];
        bonusSlot = new int[6];
        slotUsed = new boolean[10];
        slotNames = new String[10];
        counts2 = new int[10];
        messageOffset = new int[10];
        cellFlags = new boolean[10];
        cellKinds = new byte[10];
        enemyX = new int[10];
        cellDirs = new byte[10];
        cellStates = new byte[10];
        bombActive = new boolean[6];
        bombKinds = new byte[6];
        shotX = new int[6];
        enemyFlag = new boolean[6];
        enemyY = new int[6];
        enemyType = new byte[6];
        burstActive = new boolean[6];
        burstX = new int[6];
        burstRow = new byte[6];
        dying = false;
        hit = false;
        dropCounter = 0;
        countingDown = false;
        inMenuTransition = false;
        pendingSteps = 0;
        gameTick = 0;
        selectedIndex = 0;
        cellSize = 6;
        gridCols = 6;
        playerY = 114;
        // With cellSize 6 this places the player at x 50.
        playerX = 32 + cellSize * 3;
        // This is one less than rows, so it is -1 when rows is 0.
        bonus2 = rows - 1;
        scrollX = 0;
        centiseconds = 0;
        seconds = 0;
        minutes = 3;
        bossDefeated = false;
        bonusMode = false;
        invincible = false;
        invincibleTicks = 0;
        layerScroll[0] = 0;
        layerScroll[1] = 0;
        layerScroll[2] = 0;
        baseScore = 0;
        pickupCount = 0;
        bonusUsed = false;
        animFrame = 60;
        // Level 6 is the final stage. The grid and both buffers are released and collected first,
        // and only then rebuilt larger (5 by gridSize and bufferSize).
        if (level == 6) {
            bonusMode = true;
            cellOccupied = null;
            obstacleHits = null;
            obstacleAnimTick = null;
            System.gc();
            cellOccupied = new boolean[5][gridSize];
            obstacleHits = new byte[bufferSize];
            obstacleAnimTick = new byte[bufferSize];
            resetLevel(3);
            // Integer division truncates, so a bonus of 7 becomes 3.
            bonus /= 2;
        }
        System.gc();
    }

    private void setupDisplay() {
        int frameRate = 10;
        // This sets the shared canvas frame interval for every screen, not just this one.
        GameCanvas.frameInterval = 10;
        recordStore.requestImage(4);
        // This range is inclusive, so ids 31 to 59 make 29 images.
        for (int id = 31; id <= 59; id++) {
            recordStore.requestImage(id);
        }
        // This range is inclusive, so ids 132 to 152 make 21 images.
        for (int id = 132; id <= 152; id++) {
            recordStore.requestImage(id);
        }
        recordStore.requestSound(7);
        recordStore.requestSound(0);
    }

	/**
	 * Draws by menuMode. 0 shows the status bars, 1 a menu page chosen by menuDelay, and 2 the
	 * game scene chosen by state. Any other value draws nothing.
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
					
					if (fadeStep == 0)
     					{
						drawLabels(surface);
						
						sprites.drawImageById(surface, 3,  235, 238, 40);
						
						// (tick & 6) is zero only when tick mod 8 is 0 or 1, so the blinking
						// sprite is visible 6 ticks out of 8.
						if ((gameTick & 6) != 0) sprites.drawImageById(surface, 2, 120, 180, 17);
						
					}
					
					else
					{

						sprites.drawImageById(surface, 1, phase + 3, phase + 56, 20);
						
						sprites.drawImageById(surface, 26, 120 - phase, 10, 17);
						sprites.drawImageById(surface, 28, 120 - fadeStep, 10, 17);
						
					}
					
					break;
					
				}
				
				case 1: {
					
					drawBackground(surface, 0);
					
					drawLabels(surface);
					
					sprites.drawImageById(surface, 4, 0, 200, 6);
					
					if (phase == 0 && fadeStep == 0)
	     				{
						if ((gameTick & 6) != 0)
	     					{
							sprites.drawImageById(surface, 33, 10, 200, 6);
							sprites.drawImageById(surface, 34, 230, 200, 10);
						}
						
						sprites.drawImageById(surface, 5 + keyState, 120, 200, 3);
						
					}
					
					else
					{
						
						int i = keyState;
						int j = 0;
						
						// Step to the neighbouring entry, skipping entry 2
						if (phase > 0)
						{
							// The empty loop steps past entry 2. From keyState 3 the neighbour is
							// 1, and from 0 it wraps to 6, so only entries 0..6 other than 2 are
							// reached.
							for (j = i - 1; j == 2; j--);
							if (j < 0) j = 6;
						}
						
						else {
							
							// From keyState 1 the neighbour is 3, and from 6 it wraps to 0.
							for (j = i + 1; j == 2; j++);
							if (j > 6) j = 0;
							
						}
						
						// The sign of phase picks the direction. The incoming entry sits
						// one screen width (240) left or right of the current one, and both move
						// by fadeStep.
						if (phase > 0)
	     					{
							sprites.drawImageById(surface, i + 5, 120 + fadeStep,     200, 3);
							sprites.drawImageById(surface, j + 5, 120 + fadeStep - 240, 200, 3);
						}
						
						else {
							
							sprites.drawImageById(surface, i + 5, 120 + fadeStep,     200, 3);
							sprites.drawImageById(surface, j + 5, 120 + fadeStep + 240, 200, 3);
							
						}
						
					}
					
					break;
					
				}
				
				case 2: {
					
					drawBackground(surface, 32);
					
					// Entries above checksum get sprite 56 instead of their own picture, and the
					// same rule is used on the ring and in the score pages.
					if (keyState <= checksum && phase == 0)
						drawSprite(surface, keyState, -gameTick, 177);
						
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
						
						if (phase != 0)
	     					{
							// Maps k to a ring slot. The +8 keeps Java's remainder non-negative,
							// and slots 0 and 7 are swapped, so k=0 gives slot 0, k=1 gives slot 7
							// and k=2..7 give slots 1..6.
							slot = (k - 1 + 8) % 8;
							
							if (slot == 0)  slot = 7;
							else 
							if (slot == 7) slot = 0;
							
							if (phase > 0)
	     							entry = (keyState - 1 + slot + 8) % 8;
							
							else
								entry = (keyState + slot + 8) % 8;
							
						}
						
						else {
							
							slot = k;
							// Slot 1 always holds entry keyState, and the others follow round the
							// ring modulo 8. For example, keyState 0 puts entry 7 in slot 0.
							entry = (keyState - 1 + slot + 8) % 8;
							
							if (slot == 1)
								sprites.drawImageById(surface, 57 + (gameTick % 3), 35 - offsetsX[slot] + 20, 120 - offsetsY[slot] - 15, 6);
							
						}
						
						// Same rule for ring entries: any entry above checksum is drawn with
						// sprite 56.
						if (entry > checksum)
							sprites.drawImageById(surface, 56, 50 - offsetsX[slot] + 20 + 12, 120 - offsetsY[slot] - 15, 6);
							
						else
							sprites.drawImageById(surface, entry + 48, 50 - offsetsX[slot] + 20 + 12, 120 - offsetsY[slot] - 15, 6);
						
						sprites.drawImageById(surface, entry + 37, 50 - offsetsX[slot] + 20 - 4, 120 - offsetsY[slot] - 15, 6);
						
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
					
					if (((gameTick & 6) != 0) && (phase == 0))
						{
						sprites.drawImageById(surface, 33, 10,  120, 20);
						sprites.drawImageById(surface, 34, 230, 120, 24);
					}
					
					// Draw the best score tables
					for (int j = 0; j < 2; j++)
					{
						
						// Table j=0 is shifted a full screen per unit of phase, and table
						// j=1 stays at 0. Page i steps back by phase and wraps over nine
						// pages, 0..8.
						int x = 240 * phase * (1 - j);
						int i = 0;
						
						i = keyState - (j * phase);
							
						if (i < 0)
							i = 8;
							
						else 
						if (i > 8)
							i = 0;
						
						// Page 0 shows the totals. Pages 1..8 show level i-1 of bestScores and
						// bestTimes.
						if (i == 0)
						{
							sprites.drawImageById(surface, 86, x + 120 + fadeStep, 83, 17);
							
							int time = 0;
							
							// Add up lapse times
							if (bestScores[7] > 0)
								for (int k = 0; k < 8; k++)
									time += bestTimes[k];
							
							drawClock(surface, x + 75 + fadeStep, 99, time);
							
							sprites.drawImageById(surface, 85, x + 120 + fadeStep, 125, 17);
							
							int bestScore = 0;
							
							// Add up best scores
							if (bestScores[7] > 0)
								for (int k = 0; k < 8; k++)
									bestScore += bestScores[k];
							
							drawNumber(surface, bestScore, x + 66 + fadeStep, 141, 12);
							
						}
						
						else {
							
							sprites.drawImageById(surface, 35, x + 110 + fadeStep, 85, 17);
							sprites.drawImageById(surface, 36 + i, x + 160 + fadeStep, 85, 17);
							
							int code = 56;
					
							if (i - 1 <= checksum)
								code =  48 + i - 1;
							
							sprites.drawImageById(surface, code, x + 120 + fadeStep, 100, 17);
							drawClock(surface, x + 75 + fadeStep, 125, bestTimes[i - 1]);
							drawNumber(surface, bestScores[i - 1], x + 66 + fadeStep, 141, 12);
							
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
					
					if (((gameTick & 6) != 0) && (phase == 0))
     					{
						sprites.drawImageById(surface, 33, 11,  140, 6);
						sprites.drawImageById(surface, 34, 188, 140, 6);
					}
					
					if (phase > 0)
					{
						// There are two choices. Sprites 24 and 25 swap depending on whether
						// keyState is 0.
						sprites.drawImageById(surface,    keyState == 0 ? 25 : 24, 120 + fadeStep,       140, 3);
						sprites.drawImageById(surface,    keyState == 0 ? 24 : 25, 120 + fadeStep - 240, 140, 3);
					}
					
					else
					{
						sprites.drawImageById(surface,    keyState == 0 ? 25 : 24, 120 + fadeStep,       140, 3);
						sprites.drawImageById(surface,    keyState == 0 ? 24 : 25, 120 + fadeStep + 240, 140, 3);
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
			
			switch (state) {
			
			case 1:
				drawBoard(surface);
				
				switch (selectedIndex) {
				
				case 1:
					
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 60);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 110, 240, 40);
					
					sprites.drawImageById(surface, 123, 120, 120, 3);
					
					if (((gameTick & 6) != 0) && (phase == 0))
     					{
						sprites.drawImageById(surface, 33, 5,   140, 6);
						sprites.drawImageById(surface, 34, 235, 140, 10);
					}
					
					int j = 0;
					int k = 0;
					int l = 0;
					
					// j is the sprite for keyState, k the one for keyState+1 and l the one for
					// keyState-1, both wrapping over 0..3. Cursor 0 shows 16, with 8 next and 17
					// before it. Any other keyState leaves all three at 0.
					switch (keyState) {
					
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
					if (phase > 0)
     					{
						sprites.drawImageById(surface, j, 120 + fadeStep, 140, 3);
						sprites.drawImageById(surface, l, 120 + fadeStep - 240, 140, 3);
					}
					
					else
					{
						sprites.drawImageById(surface, j, 120 + fadeStep,       140, 3);
						sprites.drawImageById(surface, k, 120 + fadeStep + 240, 140, 3);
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
				
				// loadStep sequences the banner. At 0 it slides in from the left, and at -1
				// it slides out to the right. At 1 it opens around y=132, at 2 and 3 its text
				// slides in, and at 4 it closes.
				if (loadStep == 0)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, -240 + transitionTick, 128, 240, 4);
					
				}
				
				else
				if (loadStep == -1)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, transitionTick, 128, 240, 4);
					
				}
				
				else
				if (loadStep == 1)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 128, 240, 4);
					
					// The heights grow with transitionTick and stay centred on y=132. At
					// transitionTick=4 this gives y=100, h=64 and y=112, h=40, the same rects steps
					// 2 and 3 draw.
					TextPanel.fillHalfRect(surface, 0, 122 - (transitionTick << 3) + 10, 240, (transitionTick << 4));
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 122 - transitionTick * 5 + 10, 240, transitionTick * 10);
					
				}
				
				else
				if (loadStep == 2)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 64);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 112, 240, 40);
					
					sprites.drawImageById(surface, 35, -130 + loadFade, 115, 17);
					sprites.drawImageById(surface, 37 + level, -80 + loadFade, 115, 17);
					sprites.drawImageById(surface, 48 + level, -120 + transitionTick, 130, 17);
					
				}
				
				else
				if (loadStep == 3)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 64);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 112, 240, 40);
					
					sprites.drawImageById(surface, 35, 110 + loadFade, 115, 17);
					sprites.drawImageById(surface, 37 + level, 160 + loadFade, 115, 17);
					sprites.drawImageById(surface, 48 + level, 120 + transitionTick, 130, 17);
					
				}
				
				else
				if (loadStep == 4)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 128, 240, 4);
					
					// This is the reverse of step 1. At transitionTick=0 it matches the full banner,
					// and at 4 both heights reach 0.
					TextPanel.fillHalfRect(surface, 0, 90 + (transitionTick << 3) + 10, 240, 64 - (transitionTick << 4));
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 102 + transitionTick * 5 + 10, 240, 40 - transitionTick * 10);
					
				}
				
				break;

			case 3:
				drawBoard(surface);
				
				if (resultStep == 0)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, resultFadeA - 240, 141, 240, 4);
					
				}
				
				else
				if (resultStep == 1) {
					
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 141, 240, 4);
					
					// The outer bar grows by 14 per resultFadeB step, and the inner one by 10. Both
					// stay centred on y=143.
					TextPanel.fillHalfRect(surface, 0, 141 - resultFadeB * 7, 240, 4 + resultFadeB * 14);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 141 - resultFadeB * 5, 240, 4 + resultFadeB * 10);
					
				}
				
				else
				if (resultStep == 2)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 109, 240, 67);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 119, 240, 47);
					
					sprites.drawImageById(surface, 122, -114 + resultFadeA,   32,  20);
					sprites.drawImageById(surface, 35,  -234 + resultFadeB, 123, 20);
					sprites.drawImageById(surface, 37 + level,  -180 + resultFadeB, 123, 20);
					sprites.drawImageById(surface, 48 + level,  -234 + resultFadeC, 137, 20);
					sprites.drawImageById(surface, 126, -234 + resultFadeD, 151, 20);
					
				}
				
				else
				if (resultStep == 3)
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
				if (resultStep == 4)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 109, 240, 67);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 119, 240, 47);
					
					sprites.drawImageById(surface, 122, 126 + resultFadeA, 32,  20);
					sprites.drawImageById(surface, 35,  6 + resultFadeB, 123, 20);
					sprites.drawImageById(surface, 37 + level,  6 + 54 + resultFadeB, 123, 20);
					sprites.drawImageById(surface, 48 + level,  6 + resultFadeB, 137, 20);
					sprites.drawImageById(surface, 126, 6 + resultFadeB, 151, 20);
					
				}
				
				else
				if (resultStep == 5)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 109 - resultFadeA, 240, 67);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 119 - resultFadeA, 240, 47);
					
				}
				
				else
				if (resultStep == 6)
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
					sprites.drawImageById(surface, 36 + (pickupCount / 10 % 10), 54, 95, 20);
					sprites.drawImageById(surface, 36 + (pickupCount % 10), 65, 95, 20);
					
					int thousand = pickupCount * 50;
					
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
				if (resultStep == 7)
				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, resultFadeA - 240, 121, 240, 4);
					
				}
				
				else
				if (resultStep == 8)
				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 121, 240, 4);
					
					TextPanel.fillHalfRect(surface, 0, 121 - resultFadeB * 5, 240, 4 + resultFadeB * 10);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 121 - resultFadeB * 5 / 2, 240, 4 + resultFadeB * 5);
					
				}
				
				else
				if (resultStep == 9)
				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 98, 240, 43);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 108, 240, 23);
					
					sprites.drawImageById(surface, 125, -180 + resultFadeA, 114, 20);
					
				}
				
				else
				if (resultStep == 10)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 98, 240, 43);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 108, 240, 23);
					
					sprites.drawImageById(surface, 125, 60, 114, 20);
					
				}
				
				else
				if (resultStep == 11)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 98, 240, 43);
					
					surface.setColor(224, 118, 0);
					TextPanel.fillHalfRect(surface, 0, 108, 240, 23);
					
					sprites.drawImageById(surface, 125, 60 + resultFadeA, 114, 20);
					
				}
				
				else
				if (resultStep == 12)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, 0, 121, 240, 4);
					
					// Uses 4 - resultFadeB so the band shrinks as resultFadeB rises. At resultFadeB=4
					// only the 4-pixel line remains.
					TextPanel.fillHalfRect(surface, 0, 121 - (4 - resultFadeB) * 5, 240, 4 + (4 - resultFadeB) * 10);
					
					surface.setColor(224, 118, 0);
					surface.fillRect(0, 121 - (4 - resultFadeB) * 5 / 2, 240, 4 + (4 - resultFadeB) * 5);
					
				}
				
				else
				if (resultStep == 13)
     				{
					surface.setColor(243, 186, 0);
					TextPanel.fillHalfRect(surface, resultFadeA, 121, 240, 4);
					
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
				
				// In this state phase acts as a phase counter rather than a spacing.
				// Phases 1 and 2 show the bouncing sprite, and phases above 1 show the coin.
				if ((phase == 1) || (phase == 2))
     				{
					sprites.drawImageById(surface,   109, 100 + robotY, 114 + 22, 17);
					sprites.drawImageById(surface, 129 + (gameTick % 3), 100 + robotY, 114 + bounceY + 15, 3);
				}
				
				drawBadges(surface, 120, 114);
				
				if (phase > 1)
     				{
					sprites.drawImageById(surface,   109, coinCount, 136, 17);
					sprites.drawImageById(surface,   190, coinCount, creditsY, 17);
				}
				
				break;
				
			case 20:
				
				if (phase == 0) {
					
					surface.setColor(0, 0, 0);
					
					// Black bars close in from the top and bottom, 10 pixels per fadeStep step.
					// At fadeStep 12 each is 120 high and they meet at the middle.
					TextPanel.fillHalfRect(surface, 0, 0, 240, fadeStep * 10);
					TextPanel.fillHalfRect(surface, 0, 240 - fadeStep * 10, 240, fadeStep * 10);
					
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
				
				if (phase == 1)
     				{
					surface.setColor(0, 0, 0);
					
					// Opposite of the closing bars. At fadeStep 0 the screen is fully covered,
					// and at 12 it is fully open.
					TextPanel.fillHalfRect(surface, 0, 0, 240, 120 - fadeStep * 10);
					TextPanel.fillHalfRect(surface, 0, 120 + fadeStep * 10, 240, 120 - fadeStep * 10);
					
					break;
				}
				
				if (phase <= 3)
     				{
					sprites.drawImageById(surface,   109, coinCount, 136, 17);
					sprites.drawImageById(surface,   190, coinCount, creditsY, 17);
					
					if (phase == 3)
     					{
						sprites.drawImageById(surface,   109, 160 + robotY, 114 + 22, 17);
						sprites.drawImageById(surface, 129 + (gameTick % 3), 160 + robotY, 114 + bounceY + 15, 3);
					}
					
					drawBadges(surface, coinCount, creditsY);
					
					break;
					
				}
				
				else
				if (phase == 4)
     				{
					sprites.drawImageById(surface,   109, 160 + robotY, 114 + 22, 17);
					sprites.drawImageById(surface, 129 + (gameTick % 3), 160 + robotY, 114 + bounceY + 15, 3);
					
				}
				
				else
     				{
					// The label appears only once ammo exceeds 352, that is ammo - 52 > 300.
					if (ammo - 40 - 12 > 300)
     					{
						surface.setColor(255, 210, 0);
						sprites.drawLabel(surface, 10, (48 - phase) * 10, 210, 17);
					}
					
				}
				
				// The player is drawn only while fadeStep is below 5.
				if (fadeStep < 5)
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
        if ((gameTick & 6) != 0) {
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

    /**
     * Paints back to front: scrolling strips, lane items, then rows 0 to 8 in order so lower rows
     * overlap higher ones, then overlays and the bottom HUD. It also clears popupActive, so it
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
            this.sprites.drawImageById(g, 96 + this.baseScore / (10000000 / h) % 10, 64 + i * 9, 18, 36);
            h *= 10;
        }

        this.sprites.drawImageById(g, 91 + 3, 182, 16, 36);
        // Two digits only: a combo of 123 shows as 23.
        this.sprites.drawImageById(g, 96 + this.pickupCount / 10 % 10, 211, 16, 36);
        this.sprites.drawImageById(g, 96 + this.pickupCount % 10, 219, 16, 36);

        // Strip ids step by 3 per level, so level 7 reuses the level 6 strips.
        h = this.level;

        if (this.level == 7) {
            h = 6;
        }
        drawSprite(g, h, this.layerScroll[1] / 20, 20);
        // Four 80 px tiles span the width, shifted by the scroll taken mod 80; layerScroll[1] = 130
        // gives 5. Java's % keeps the sign, so below 45 the shift is negative.
        this.sprites.drawImageById(g, 134 + h * 3, (this.layerScroll[1] - 45) % 80, 80, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 80 + (this.layerScroll[1] - 45) % 80, 80, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 160 + (this.layerScroll[1] - 45) % 80, 80, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 240 + (this.layerScroll[1] - 45) % 80, 80, 20);

        // The 128 px background repeats. A positive scroll leaves a remainder of 1 to 127 and a
        // gap at the left, which this copy at remainder - 128 fills; layerScroll[2] = 40 draws copies at
        // -88, 40, 168 and 296.
        if (this.layerScroll[2] > 0) {
            TextPanel.drawHalfImage(g, this.background, this.layerScroll[2] % 128 - 128, 90);
        }
        TextPanel.drawHalfImage(g, this.background, this.layerScroll[2] % 128, 90);
        TextPanel.drawHalfImage(g, this.background, this.layerScroll[2] % 128 + 128, 90);
        TextPanel.drawHalfImage(g, this.background, this.layerScroll[2] % 128 + 256, 90);
        this.sprites.drawImageById(g, 134 + h * 3, this.layerScroll[1] % 80, 190, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 80 + this.layerScroll[1] % 80, 190, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 160 + this.layerScroll[1] % 80, 190, 20);
        this.sprites.drawImageById(g, 134 + h * 3, 240 + this.layerScroll[1] % 80, 190, 20);

        for (int i = 0; i < 5; i++) {
            h = 0;
            int ny = 0;
            for (int j = 0; j < this.hudValues[i]; j++) {
                // Positions are in 32 px cells (<< 5) plus the scroll layerScroll[2]; only cells from 11
                // below to 9 above -(layerScroll[2] / 32) are drawn. Each lane i is shifted 9 px right
                // and 20 px down.
                if (this.lanePositions[i][j] > -(this.layerScroll[2] / 32) - 2 - 10 && this.lanePositions[i][j] < -(this.layerScroll[2] / 32) + 10) {
                    ny = 10;
                    if (this.laneKinds[i][j] == 0) {
                        h = 167 + this.gameTick % 3;
                    } else if (this.laneKinds[i][j] == 1) {
                        h = 170 + this.gameTick % 3;
                    } else if (this.laneKinds[i][j] == 2) {
                        h = 173;
                    } else if (this.laneKinds[i][j] == 3) {
                        h = 174;
                        // Kind 3 sits 6 px higher than the other kinds.
                        ny = 4;
                    }
                    this.sprites.drawImageById(g, h, (this.lanePositions[i][j] << 5) + this.layerScroll[2] + 3 + i * 9, ny + 80 + i * 20, 20);
                }
            }
        }

        // Row order is depth order; everything belonging to a row is drawn inside its iteration.
        for (int row = 0; row < 9; row++) {
            if (!this.bonusMode) {
                // Even rows map to the five columns as row / 2.
                if (row % 2 == 0) {
                    for (int j = 0; j < this.colLengths[row / 2]; j++) {
                        if (this.colPositions[row / 2][j] > -(this.layerScroll[2] / 32) - 2 && this.colPositions[row / 2][j] < -(this.layerScroll[2] / 32) + 10 && !this.cellOccupied[row / 2][j]) {
                            this.sprites.drawImageById(g, 109, (this.colPositions[row / 2][j] << 5) + this.layerScroll[2] + 20 + row * 9 / 2, 100 + row * 10, 3);
                            this.sprites.drawImageById(g, 109 + 1 + this.gameTick % 4, (this.colPositions[row / 2][j] << 5) + this.layerScroll[2] + 20 + row * 9 / 2, 75 + row * 10, 3);
                        }
                    }
                }

                for (int j = 0; j < this.bufferSize; j++) {
                    // A cell shows only while obstacleHits does not exceed obstacleArmor. The second facing
                    // is drawn 5 px higher.
                    if (this.obstacleColumn[j] > -(this.layerScroll[2] / 32) - 2 && this.obstacleColumn[j] < -(this.layerScroll[2] / 32) + 10 && this.obstacleRow[j] == row && this.obstacleHits[j] < this.obstacleArmor[j] + 1) {
                        this.sprites.drawImageById(g, 109, (this.obstacleColumn[j] << 5) + this.layerScroll[2] + 20 + 4 * this.obstacleRow[j], 100 + 10 * this.obstacleRow[j], 3);
                        if (this.obstacleArmor[j] == 0) {
                            this.sprites.drawImageById(g, this.frameTable[this.level][0] + this.gameTick / 2 % 2, (this.obstacleColumn[j] << 5) + this.layerScroll[2] + 20 + 4 * this.obstacleRow[j], 70 + 10 * this.obstacleRow[j], 17);
                        } else {
                            this.sprites.drawImageById(g, this.frameTable[this.level][1] + this.gameTick / 2 % 2, (this.obstacleColumn[j] << 5) + this.layerScroll[2] + 20 + 4 * this.obstacleRow[j], 65 + 10 * this.obstacleRow[j], 17);
                        }
                    }
                }
            } else if (this.panelX < 250) {
                if (row % 2 == 0) {
                    for (int j = 0; j < 6; j++) {
                        if (this.bombActive[j] && this.bombKinds[j] == row) {
                            this.sprites.drawImageById(g, 109, this.shotX[j], 100 + row * 10, 3);
                            this.sprites.drawImageById(g, 109 + 1 + this.gameTick % 4, this.shotX[j], 75 + row * 10, 17);
                        }
                    }

                    for (int j = 0; j < 10; j++) {
                        if (this.cellFlags[j] && this.cellKinds[j] == row) {
                            this.sprites.drawImageById(g, 109, this.enemyX[j], 100 + 10 * this.cellKinds[j], 3);
                            if (this.cellDirs[j] == 0) {
                                this.sprites.drawImageById(g, this.frameTable[this.stage][0] + this.gameTick / 2 % 2, this.enemyX[j], 70 + 10 * this.cellKinds[j], 17);
                            } else {
                                this.sprites.drawImageById(g, this.frameTable[this.stage][1] + this.gameTick / 2 % 2, this.enemyX[j], 65 + 10 * this.cellKinds[j], 17);
                            }
                        }
                    }
                }
            }

            // row / 2 == cellSize / 3 holds for two consecutive rows; cellSize 3 to 5 matches rows
            // 2 and 3. Odd mode values hide the player.
            if (this.cellSize / 3 == row / 2 && this.invincibleTicks % 2 == 0) {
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
                            this.sprites.drawImageById(g, 155 + this.gameTick % 3, this.popupX[j] - 240, this.popupY[j] - 12, 20);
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
                    this.sprites.drawImageById(g, 191 + ((this.stage == 7) ? 6 : this.stage) * 3 + this.gameTick % 3, this.panelX + this.heightPos * 45 / 100, this.heightPos + 100 - this.playerOffset, 20);
                }
            }

            if (!this.bonusMode) {
                for (int j = 0; j < 12; j++) {
                    if (this.activeB[j] && this.bulletDir[j] == row) {
                        this.sprites.drawImageById(g, 118 + this.bulletSpeed[j], (this.bulletY[j] << 5) + this.layerScroll[2] + 20 + row * 9, 65 + row * 20, 17);
                    }
                }

                if (row % 2 == 0) {
                    for (int j = 0; j < 12; j++) {
                        if (this.activeA[j] && this.bulletFrame[j] == row / 2) {
                            this.sprites.drawImageById(g, 114 + this.bulletType[j], (this.bulletX[j] << 5) + this.layerScroll[2] + 20 + row * 9 / 2, 75 + row * 10, 17);
                        }
                    }
                }
            } else if (row % 2 == 0) {
                for (int j = 0; j < 6; j++) {
                    if (this.enemyFlag[j] && this.enemyType[j] == row / 2) {
                        this.sprites.drawImageById(g, 118 + this.bulletSpeed[j], this.enemyY[j] + row * 9 / 2, 65 + row * 10, 17);
                    }
                }

                for (int j = 0; j < 6; j++) {
                    if (this.burstActive[j] && this.burstRow[j] == row) {
                        this.sprites.drawImageById(g, 114 + this.bulletType[j], this.burstX[j], 75 + row * 10, 17);
                    }
                }
            }

            if (row % 2 == 0) {
                for (int j = 0; j < 5; j++) {
                    // Only exact matches are drawn, so a spark shows only at y 67, 87, 107, 127 or
                    // 147.
                    if (this.laneActive[j] && this.laneSpeed[j] == 67 + row * 10) {
                        this.sprites.drawImageById(g, 108, this.hiScores[j], this.laneSpeed[j] + 10, 3);
                    }
                }

                // Cleared as soon as row 0 draws it, so the sprite shows for one frame each time
                // the flag is set.
                if (this.popupActive) {
                    this.popupActive = false;
                    this.sprites.drawImageById(g, 153, this.popupOffset, this.popupValue + 10, 3);
                }
            }
        }

        if (this.bonusMode && this.panelX < 250) {
            if (this.bossDefeated) {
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
            // bonusMax must be nonzero here.
            if (this.panelX - 160 <= 0) {
                TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, (162 - 4) * this.bonus / this.bonusMax, 6 - 4);
            } else if (this.panelX - 160 <= 40) {
                TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, (162 - 4) * this.bonus / this.bonusMax * (40 - (this.panelX - 160)) / 40, 6 - 4);
            }
        }

        // Drawn on even ticks only, so the bars flicker; effectLevel is capped at 3 to stay within
        // the four barX entries.
        if (this.gameTick % 2 == 0 && this.effectActive) {
            for (int j = 0; j <= ((this.effectLevel > 3) ? 3 : this.effectLevel); j++) {
                this.sprites.drawImageById(g, 110 + this.gameTick % 4, this.barX[j], this.barY[j] + 10, 20);
            }
        }

        for (int j = 0; j < 10; j++) {
            if (this.slotUsed[j]) {
                // Colour alternates every tick.
                if (this.gameTick % 2 == 0) {
                    drawOutlinedText(g, this.slotNames[j], this.playerX, this.counts2[j] + this.messageOffset[j], 255, 167, 61, 255, 255, 255);
                } else {
                    drawOutlinedText(g, this.slotNames[j], this.playerX, this.counts2[j] + this.messageOffset[j], 249, 0, 20, 255, 255, 255);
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
            // at 21 + 199 = 220: durationTicks 2000 with scrollX -500 gives x 71 and width 149.
            // It is drawn only while the width is positive.
            if (199 + this.scrollX / (this.durationTicks / 200) > 0) {
                TextPanel.fillHalfRect(g, 21 - this.scrollX / (this.durationTicks / 200), 232, 199 + this.scrollX / (this.durationTicks / 200), 4);
            }
            // Marker x is capped at 208, where the bonus round pins it.
            if (18 - this.scrollX / (this.durationTicks / 190) <= 208) {
                this.sprites.drawImageById(g, 127, 18 - this.scrollX / (this.durationTicks / 190), 227, 20);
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
			if(slotUsed[i1]) {
				// Each call raises an entry by 3; below -15 it is cleared and the next slot is
				// pulled down into it.
				messageOffset[i1] -= 3;
				if(messageOffset[i1] < -15) {
					slotUsed[i1] = false;
					if(i1 < 9) {
						slotUsed[i1] = slotUsed[i1 + 1];
						slotUsed[i1 + 1] = false;
						counts2[i1] = counts2[i1 + 1];
						messageOffset[i1] = messageOffset[i1 + 1];
						slotNames[i1] = slotNames[i1 + 1];
						shiftSlots(i1 + 1);
					}
				}
			}
		}

	}
	
	private void collectPickups(int i) {
		for(int i1 = 0; i1 < colLengths[i]; i1++) {
			// A cell fires when its column is inside the visible window and the player overlaps
			// it. Columns are 32 px wide, so with layerScroll[2] = -320 the window is columns 9
			// to 19. The overlap reaches velocity/5 + 18 px past the cell, and row i sits at y 65
			// + i*20.
			if(!cellOccupied[i][i1] && colPositions[i][i1] > -(layerScroll[2] / 32) - 2 && colPositions[i][i1] < -(layerScroll[2] / 32) + 10 && (colPositions[i][i1] << 5) + layerScroll[2] < playerX && (colPositions[i][i1] << 5) + layerScroll[2] + 32 + blinkTimer / 5 + 9 + 9 > playerX && 65 + i * 20 < playerY + 20) {
				// take the first free shot slot
				for (int j = 0; j < 12; j++) {
					if (activeA[j]) {
						continue;
					}
					activeA[j] = true;
					bulletX[j] = colPositions[i][i1];
					bulletFrame[j] = (byte)i;
					bulletType[j] = 0;
					break;
				}

				// Counted and marked used even when all 12 shot slots are busy, so each cell fires
				// at most once; the count stops at 99.
				pickupCount++;
				if(pickupCount > 99) {
					pickupCount = 99;
				}
				cellOccupied[i][i1] = true;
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
			sprites.drawImageById(g, 132 + i * 3, i1 % 480, i2, 20);
			sprites.drawFrame(g, 132 + i * 3, 240 + i1 % 480, i2);
			sprites.drawImageById(g, 132 + i * 3, 480 + i1 % 480, i2, 20);
		} else if(i == 1 || i == 2) {
			sprites.drawImageById(g, 132 + i * 3, i1 % 240, i2, 20);
			sprites.drawImageById(g, 132 + i * 3, 240 + i1 % 240, i2, 20);
		} else {
			sprites.drawImageById(g, 132 + i * 3, i1 % 240, i2, 20);
			sprites.drawImageById(g, 132 + i * 3, 240 + i1 % 240, i2, 20);
		}
		// This layer moves twice as fast and wraps every 120 units, e.g. i1 = 130 draws at 20 and
		// 260.
		sprites.drawImageById(g, 133 + i * 3, (i1 % 120) << 1, i2, 20);
		sprites.drawImageById(g, 133 + i * 3, 240 + ((i1 % 120) << 1), i2, 20);
	}
		private void drawOutlinedText(Graphics Grphics, String s, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
	{
		// Outline colour at the eight surrounding offsets first, so the white pass drawn last sits
		// on top.
		Grphics.setColor(k, l, i1);
		TextPanel.drawHalfString(Grphics, s, i - 1, j - 1, 17);
		TextPanel.drawHalfString(Grphics, s, i, j - 1, 17);
		TextPanel.drawHalfString(Grphics, s, i + 1, j - 1, 17);
		TextPanel.drawHalfString(Grphics, s, i - 1, j, 17);
		TextPanel.drawHalfString(Grphics, s, i + 1, j, 17);
		TextPanel.drawHalfString(Grphics, s, i - 1, j + 1, 17);
		TextPanel.drawHalfString(Grphics, s, i, j + 1, 17);
		TextPanel.drawHalfString(Grphics, s, i + 1, j + 1, 17);
		Grphics.setColor(255, 255, 255);
		TextPanel.drawHalfString(Grphics, s, i, j, 17);
	}

	private void resetLevel(int i) {
		bonusTimer = 100;
		panelX = 160 + bonusTimer;
		heightPos = 40;
		// Math.abs of a value % 2 is 0 or 1, so flipped is a coin toss.
		if(Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0) {
			mirrored = false;
		} else {
			mirrored = true;
		}
		// Drops the old arrays so they can be collected before the new ones are allocated.
		flags = null;
		counts = null;
		laneY = null;
		System.gc();
		flags = new boolean[3];
		counts = new int[3];
		laneY = new int[3];
		attackPhase = 0;
		attackStep = 0;
		attackTimer = 0;
		attackCount = 0;
		hitStreak = 0;
		if(i == 0) {
			playerOffset = 60;
			bonus = 20;
			bonusMax = 20;
			stage = 0;
			return;
		}
		if(i == 1) {
			playerOffset = 67;
			bonus = 20;
			bonusMax = 20;
			stage = 1;
			return;
		}
		if(i == 2) {
			playerOffset = 63;
			bonus = 20;
			bonusMax = 20;
			stage = 2;
			return;
		}
		if(i == 3) {
			playerOffset = 67;
			bonus = 20;
			bonusMax = 20;
			stage = 3;
			return;

		}
		if(i == 4) {
			playerOffset = 66;
			bonus = 40;
			bonusMax = 40;
			stage = 4;
			return;
		}
		if(i == 5) {
			playerOffset = 67;
			bonus = 40;
			bonusMax = 40;
			stage = 5;
			return;
		}
		// Any value other than 0 to 5 or 7 leaves playerOffset, unit size and stage
		// unchanged.
		if(i == 7) {
			playerOffset = 58;
			bonus = 40;
			bonusMax = 40;
			stage = 7;
		}
	}
	private void saveProgress() {
		// Puts the checksum, S0 to S7 and T0 to T7, then commits once after all puts.
		settings.putInt("CS", checksum);
		for(int i = 0; i < 8; i++) {
			settings.putInt("S" + i, bestScores[i]);
		}

		for(int i = 0; i < 8; i++) {
			settings.putInt("T" + i, bestTimes[i]);
		}

		settings.commit();
	}

    private boolean canPause = false;
    private boolean playingTheme = false;
    private int transitionTick = 0;
    private int transitionHold = 0;
    // image ids requested per world; index 6 holds three pairs
    /**
     * One row per level or stage, 0 to 7. Drawing adds gameTick / 2 % 2 to an entry, so each base id
     * and the next id form a two-frame animation that flips every 2 ticks. Only the first two
     * columns are read here.
     */
    private final int[][] frameTable = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};
    private boolean complete = false;
    private boolean returnToMenu = false;
    private int[] stateIds = new int[2];
    private int subState;
    private boolean dying;
    private boolean paused2;
    /**
     * optionValues, popupX, popupY, angles and alive describe up to three beams. A value of 2 is
     * full, 1 is the edge ticks and 0 is harmless.
     */
    private int[] optionValues = new int[3];
    private int[] popupX = new int[3];
    private int[] popupY = new int[3];
    private int[] angles = new int[3];
    private boolean[] alive = new boolean[3];
    private boolean popupActive = false;
    private int popupOffset;
    private int popupValue;
    private boolean[] slotUsed = new boolean[10];
    private String[] slotNames = new String[10];
    private int[] counts2 = new int[10];
    private int[] messageOffset = new int[10];
    private int comboStreak;
    private boolean invincible;
    private byte invincibleTicks;
    private boolean bossDefeated;
    private boolean[] bonusActive = new boolean[6];
    private int[] bonusFrame = new int[6];
    private int[] bonusSlot = new int[6];
    private boolean hit;
    private boolean effectActive;
    private byte effectLevel;
    private int[] barX = new int[4];
    private int[] barY = new int[4];
    private byte shakeTicks;
    private int dropCounter;
    private boolean[] cellFlags = new boolean[10];
    private byte[] cellKinds = new byte[10];
    private int[] enemyX = new int[10];
    private byte[] cellDirs = new byte[10];
    /**
     * cellStates counts hits on a boss shot. cellDirs is the extra hits it needs.
     */
    private byte[] cellStates = new byte[10];
    private boolean[] bombActive = new boolean[6];
    private byte[] bombKinds = new byte[6];
    private int[] shotX = new int[6];
    private boolean[] enemyFlag = new boolean[6];
    private int[] enemyY = new int[6];
    private byte[] enemyType = new byte[6];
    private boolean[] burstActive = new boolean[6];
    private int[] burstX = new int[6];
    private byte[] burstRow = new byte[6];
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
    private boolean[] flags = new boolean[3];
    private int[] counts = new int[3];
    private int[] laneY = new int[3];
    // Offsets of the eight entries on the level ring
    private int[] offsetsX = new int[8];
    private int[] offsetsY = new int[8];
    private boolean rotating;
    private int bonus2;
    private boolean bonusMode;
    private int[] sinTable = new int[180];
    private int phase;
    private int fadeStep;
    private int loadStep;
    private int loadFade;
    private int checksum;
    private int durationTicks;
    private int scrollX;
    private int rows;
    private Image background;
    private int levelLength;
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
    private boolean[][] cellOccupied = new boolean[2][2];
    private int gridSize;
    private int mapHeight;
    private byte[] obstacleAnimTick = new byte[2];
    private byte[] obstacleHits = new byte[2];
    private byte[] obstacleArmor = new byte[2];
    private short[] obstacleColumn = new short[2];
    private byte[] objectLane = new byte[2];
    private byte[] obstacleRowFrom = new byte[2];
    private byte[] obstacleRowTo = new byte[2];
    private boolean[] obstacleRising = new boolean[2];
    private byte[] obstacleRow = new byte[2];
    private int level;
    private int distance;
    private int baseScore;
    /**
     * Indexed by level, 0..7.
     */
    private int[] bestScores = new int[8];
    private int[] bestTimes = new int[8];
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
    private int pendingSteps;
    private boolean bonusUsed;
    private int animFrame;
    private int playerX;
    private int playerY;
    /**
     * cellSize is the player's position, 0..12. Multiples of 3 are the five lane stops.
     */
    private int cellSize;
    private int gridCols;
    /**
     * actionTimer counts a jump down from 17. actionFrame is the current jump height.
     */
    private int actionTimer;
    private int actionFrame;
    private int fireCooldown2;
    private int[] hiScores;
    private int[] laneSpeed;
    private boolean[] laneActive;
    private int laneIndex;
    private int menuDelay;
    private int state;
    private int selectedIndex;
    private int keyState;
    private int gameTick;
    private int menuMode;
    private int fireCooldown;
    private int coinCount;
    private int creditsY;
    private int robotY;
    private int bounceY;
    private int ammo;
    private int[] badgeCounts = new int[5];
    private int itemCount;
    private int attackPhase;
    private int attackStep;
    private int attackTimer;
    private int attackCount;
    private int hitStreak;
    private int resultStep = 0;
    private int resultFadeA = 0;
    private int resultFadeB = 0;
    private int resultFadeC = 0;
    private int resultFadeD = 0;
    private long startTime = 0L;
    private long lastMillis = 0L;
    private int halfTick = 0;
    private static Random random = new Random();
    private SoundManager listener;
    // Sprite handler
    private TextPanel sprites;
    private SaveStore settings;
    private ResourceLoader recordStore;

}
