/*
 * Runs the whole game scene as a frame-driven state machine: update advances one tick and paint
 * draws the same state, both switching first on screenMode (0 the resource load, 1 the menu pages
 * chosen by menuPage, 2 gameplay chosen by state). Every load is split into a request step through
 * ResourceLoader and a later step that polls assets.update() until it returns 1, so a state that
 * requests assets must be followed by a waiting state. Gameplay moves from state 30 (reset and
 * request) to 40 (wait and parse level data), then through the intro 10 or the banner 2 into the
 * run state 1, ending in results 3 and, after level 7, the ending 20. updateRun changes the shared
 * slot arrays for shots, obstacles, effects and the boss, and drawBoard reads them back, so both
 * depend on the sizes resetRun and state 30 allocate. Best scores, best times and the unlocked
 * level are read from SaveStore when mode 0 finishes loading and written back by saveProgress when
 * the results close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay scene: a state machine (state) that drives the title menu,
 * the transition into a world, resource loading, the run itself and the results screens.
 * Gameplay state for one run. The player moves over five lanes. A scrolling section with obstacles
 * and lane items comes first, then a boss fight once bossFight is set.
 * Draws the in-game board. Objects live in fixed-size parallel arrays indexed by slot, each with
 * its own active flag, so an entry is drawn only while its flag is set.
 */
public final class GameScreen extends BaseScreen {

    /**
     * Binds the four shared singletons, loads strings 0 to 7 (every soft-key id this class passes
     * lies in that range), requests images 0 and 32, and then spins on assets.update() with no
     * sleep until it returns 1. The call therefore does not return before the loader reports 1,
     * and string 10 is loaded only after that wait.
     */
    public final void initialize()
    {
        this.settings = SaveStore.getInstance();
        this.assets = ResourceLoader.getInstance();
        this.sprites = TextPanel.getInstance();
        this.sound = SoundManager.getInstance();
        for(int i = 0; i <= 7; i++) {
            this.assets.loadString(i);
        }
        this.assets.requestImage(0);
        this.assets.requestImage(32);
        // Busy-wait with no yield; the loop ends only when the loader's update returns exactly 1.
        for(;;)
        {
            int i = this.assets.update();
            if(i == 1) break;
        }
        this.assets.loadString(10);
    }

    /**
     * Advances one frame. canPause is cleared first and only updateGame's state 1 sets it again,
     * so onPause can open the pause page only if this frame was spent in an active run. The return
     * value is 1 once complete is set, otherwise 2 once returnToMenu is set, otherwise 0; complete
     * wins when both are set.
     */
    public final int update()
    {
        this.canPause = false;
        switch (screenMode)
        {
            case 0:
            {
                switch (subState)
                {
                    // First frame of mode 0: stop music, blank both soft keys, drop every loaded
                    // resource, then queue data 0, images 0..59, 85, 86, 92 and 96..106 and sound
                    // 7. Nothing is waited for here; subState 1 polls the loader on the following
                    // frames.
                    case 0:
                        this.sound.stopMusic();

                        this.setSoftKeyLabels(0,0);
                        this.releaseResources();

                        GameCanvas.frameInterval = 10;

                        this.assets.requestData(0);
                        for (int u = 0; u <= 59; ++u)
                        {
                            this.assets.requestImage(u);
                        }
                        this.assets.requestImage(85);
                        this.assets.requestImage(86);
                        this.assets.requestImage(92);
                        for (int u = 96; u <= 106; ++u)
                        {
                            this.assets.requestImage(u);
                        }

                        this.assets.requestSound(7);

                        // rotating is set so the first frame of the level-select ring (menu page
                        // 2) recomputes the entry offsets.
                        this.rotating = true;
                        this.subState = 1;
                        break;
                    case 1:
                        // Returns early every frame until the loader reports 1. Then the first 180
                        // bytes of data 0 become sinTable; each byte is sign-extended on
                        // assignment, so every entry lies in -128..127 and callers scale the
                        // products back down with >> 7.
                        if (this.assets.update() != 1) break;
                        byte[] raw = this.assets.getData(0);
                        for (int u = 0; u < 180; ++u)
                        {
                            this.sinTable[u] = raw[u];
                        }
                        this.phase = 240;
                        this.fadeStep = 240;

                        // CS is the highest unlocked level, and S0..S7 and T0..T7 are the
                        // per-level best score and best time in hundredths of a second, all
                        // defaulting to 0; saveProgress writes the same keys back.
                        this.unlockedLevel = this.settings.getInt("CS",0);
                        for (int u = 0; u < 8; ++u)
                        {
                            this.bestScores[u] = this.settings.getInt("S" + u,0);
                        }
                        for (int u = 0; u < 8; ++u)
                        {
                            this.bestTimes[u] = this.settings.getInt("T" + u,0);
                        }

                        this.setSoftKeyLabels(2,0);
                        // menuPage 0 starts the intro slide, using the phase and fadeStep values
                        // set just above.
                        this.screenMode = 1;
                        this.menuPage = 0;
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
                this.updateGame();
                break;
            }
        }
        // gameTick counts every update in every mode and drives the tick-based animation through
        // gameTick % n; resetRun and the banner's last step set it back to 0.
        ++this.gameTick;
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

    /**
     * Opens pause page 1 only when the last frame ran an active run (canPause) that has not ended
     * (runOver). Music is stopped and idleVibration called in every case, even on menu pages.
     */
    public final void onPause()
    {
        if (this.canPause && !this.runOver)
        {
            this.pausePage = 1;
            this.menuCursor = 0;
            this.setSoftKeyLabels(2,3);
        }
        this.sound.stopMusic();
        this.sound.idleVibration();
    }

    /**
     * playingTheme is set only when the level-select resources finish loading (menu page 9) and
     * cleared when a level is chosen or that page is left, so music resumes only on the level
     * select.
     */
    public final void onResume()
    {
        if (this.playingTheme)
        {
            this.sound.resumeMusic();
        }
    }

    /**
     * Releases every image id 0..229, sound id 0..16 and data id 0..7 without checking which are
     * loaded, drops the prerendered background, and re-requests images 0 and 32, the two ids
     * drawBackground is called with. Callers must poll assets.update() again before drawing
     * anything else they need.
     */
    private void releaseResources()
    {
        ResourceLoader res = this.assets;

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

        this.assets.requestImage(0);
        this.assets.requestImage(32);

        // Collection hint after the released resources and the background have lost their
        // references.
        System.gc();
    }

    /**
     * Stores both ids and shows the strings with those ids through GameCanvas.setMessage. Every id
     * passed in this class is between 0 and 7, the strings initialize loads, so no load happens
     * here.
     */
    private void setSoftKeyLabels(int leftLabelId, int rightLabelId)
    {
        this.softKeyLabelIds[0] = leftLabelId;
        this.softKeyLabelIds[1] = rightLabelId;

        String leftLabel = this.assets.getString(this.softKeyLabelIds[0]);
        String rightLabel = this.assets.getString(this.softKeyLabelIds[1]);

        GameCanvas.setMessage(leftLabel, rightLabel);
    }

    // Sine lookup over a 720-step circle, built from a quarter-wave table of 180 entries.
    private int sinAngle(int angle)
    {
        int locAngle;
        // Picks the quadrant and mirrors or negates the table: angle 200 reads sinTable[159], 400
        // gives -sinTable[40] and 600 gives -sinTable[119]. The angle must not be negative,
        // because Java's % keeps the sign and the index would then be negative; every caller here
        // adds only non-negative terms.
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

    /**
     * Sends the next update through the mode-0 load again. Its waiting step shows the title page
     * (menuPage 0) with phase and fadeStep reset to 240, so the title intro replays and the saved
     * scores are read again.
     */
    private void resetToTitle()
    {
        // Resetting screenMode and subState to 0 makes the next update rerun the full resource load.
        this.screenMode = 0;
        this.subState = 0;
        this.menuPage = 1;
        this.menuCursor = 0;

        this.setSoftKeyLabels(0,0);
    }

    /**
     * Handles one frame of the menu page in menuPage. Most pages reuse phase as a slide direction
     * (-1, 0 or 1) and fadeStep as the slide offset, take input only once both are 0, and paint
     * reads the same pair, so every page change here leaves both at values the target page starts
     * from.
     */
    private void updateMenu()
    {
        switch (this.menuPage)
        {
            case 0:
                // Title page. The intro counts phase down 20 per frame to 0 and only then
                // fadeStep; on the frame phase reaches 0 fadeStep already drops to 220, so from
                // 240 and 240 the intro takes 23 frames. Input is read only once fadeStep is 0.
                if (this.phase == 0 && this.fadeStep == 0)
                {
                    GameCanvas.frameInterval = 80;
                }
                if (this.fadeStep == 0)
                {
                    if (GameCanvas.isPressed(48))
                    {
                        // Input 48 opens the main menu (page 1) on entry 0 and plays sound 7.
                        this.menuPage = 1;
                        this.menuCursor = 0;
                        this.setSoftKeyLabels(2,3);
                        this.sound.playMusic(7,false);
                    }
                    return;
                }
                if (this.phase != 0)
                {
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
                // Main menu page. Entries run 0..6 and navigation always steps over entry 2, so
                // the reachable entries are 0, 1, 3, 4, 5 and 6; input is read only while both
                // slide values are 0.
                if (this.phase == 0 && this.fadeStep == 0)
                {
                    if (GameCanvas.isPressed(64))
                    {
                        this.menuPage = 0;
                        this.menuCursor = 0;
                        this.setSoftKeyLabels(2,0);
                        return;
                    }
                    if (GameCanvas.isPressed(48))
                    {
                        switch (this.menuCursor)
                        {
                            case 0:
                                // Entry 0 releases all resources and queues the level-select set;
                                // page 9 then waits for the loader and opens the ring on page 2.
                                this.releaseResources();

                                this.requestLevelSelectResources();
                                this.menuPage = 9;
                                this.setSoftKeyLabels(0,0);
                                break;
                            case 1:
                                this.setSoftKeyLabels(0,3);
                                // Page 3 is the best-score tables, opened on table 0 of nine.
                                this.menuPage = 3;
                                break;
                            case 2:
                                this.setSoftKeyLabels(0,0);
                                this.returnToMenu = true;
                                break;
                            case 3:
                                this.setSoftKeyLabels(2,3);
                                // Entry 3 opens the options page, which is driven by
                                // handleOptionsInput.
                                this.menuPage = 5;
                                break;
                            case 4:
                                this.setSoftKeyLabels(0,3);
                                // Entries 4 and 5 load string 8 or 9 and have it wrapped into the
                                // scrolling text before page 6 or 7 appears; those pages clear
                                // both strings when left.
                                this.assets.loadString(8);
                                this.sprites.wrapText(8,180,165,1);
                                this.menuPage = 6;
                                break;
                            case 5:
                                this.setSoftKeyLabels(0,3);
                                this.assets.loadString(9);
                                this.sprites.wrapText(9,180,165,1);
                                this.menuPage = 7;
                                break;
                            case 6:
                                this.setSoftKeyLabels(2,3);
                                this.menuPage = 8;
                                break;
                        }
                        // The cursor restarts at 0 on the new page; the exits of pages 3, 5, 6, 7
                        // and 8 put it back on the entry that opened them, 1, 3, 4, 5 or 6.
                        this.menuCursor = 0;
                        this.sound.playMusic(7,false);
                        return;
                    }
                    if (GameCanvas.isPressed(2))
                    {
                        // Moving up from 3 lands on 1 because 2 is skipped, and from 0 wraps to 6.
                        // With phase -1 and fadeStep -240, paint draws the new entry from x -120
                        // and the old one from 120, both moving 30 per frame until the new entry
                        // rests at 120.
                        --this.menuCursor;
                        if (this.menuCursor == 2)
                        {
                            --this.menuCursor;
                        }
                        this.phase = -1;
                        this.fadeStep = -240;
                        if (this.menuCursor < 0)
                        {
                            this.menuCursor = 6;
                        }
                    } else if (GameCanvas.isPressed(8))
                    {
                        // Moving down from 1 lands on 3 and from 6 wraps to 0; phase 1 with
                        // fadeStep 240 brings the new entry in from x 360 instead.
                        ++this.menuCursor;
                        if (this.menuCursor == 2)
                        {
                            ++this.menuCursor;
                        }
                        this.phase = 1;
                        this.fadeStep = 240;
                        if (this.menuCursor > 6)
                        {
                            this.menuCursor = 0;
                        }
                    }
                    return;
                }
                // Slide step: fadeStep moves 30 per frame toward 0 against the sign of phase, so
                // ±240 settles in exactly 8 frames; reaching or passing 0 clamps it and clears
                // phase, which re-enables input.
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
                // Level-select ring. A new turn is taken only once fadeStep has run down to 0 or
                // below; while isHeld(1) or isHeld(4) stays true the turn re-arms at 90 every
                // fifth frame, otherwise the ring settles with both values at 0.
                if (this.fadeStep <= 0)
                {
                    if (GameCanvas.isHeld(1))
                    {
                        // menuCursor wraps over all eight entries, 0..7, in both directions.
                        --this.menuCursor;
                        this.phase = -1;
                        this.fadeStep = 90;
                        if (!this.rotating)
                        {
                            this.rotating = true;
                        }
                        if (this.menuCursor < 0)
                        {
                            this.menuCursor = 7;
                        }
                    } else if (GameCanvas.isHeld(4))
                    {
                        this.phase = 1;
                        this.fadeStep = 90;
                        if (!this.rotating)
                        {
                            this.rotating = true;
                        }
                        ++this.menuCursor;
                        if (7 < this.menuCursor)
                        {
                            this.menuCursor = 0;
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
                        // 180 steps is a quarter of the 720-step circle, so offsetsY follows the
                        // cosine of each entry's angle, while offsetsX combines two sines scaled
                        // by 20/128 and 50/128. Entries sit 90 steps, an eighth of a turn, apart,
                        // and as fadeStep runs from 90 down each moves an eighth of a turn; the
                        // phase < 0 form uses 90 - fadeStep so the turn runs the other way.
                        if (this.phase >= 0)
                        {
                            this.offsetsX[u] = (this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60) * 20 >> 7) - (this.sinAngle((this.fadeStep + (u + 3) % 8 * 90) % 720 + 60) * 50 >> 7);
                            this.offsetsY[u] = this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60 + 180) * 50 >> 7;
                            continue;
                        }
                        this.offsetsX[u] = (this.sinAngle((90 - this.fadeStep + u % 8 * 90) % 720 + 60) * 20 >> 7) - (this.sinAngle((90 - this.fadeStep + (u + 3) % 8 * 90) % 720 + 60) * 50 >> 7);
                        this.offsetsY[u] = this.sinAngle((90 - this.fadeStep + u % 8 * 90) % 720 + 60 + 180) * 50 >> 7;
                    }
                }
                // Once settled, rotating is cleared so the offsets stop being recomputed. Input 48
                // starts the entry only when it is unlocked (menuCursor not above unlockedLevel);
                // locked entries ignore it. Input 64 returns to the title through resetToTitle.
                if (this.phase == 0)
                {
                    this.rotating = false;
                    if (GameCanvas.isPressed(48))
                    {
                        if (this.menuCursor <= this.unlockedLevel)
                        {
                            this.playingTheme = false;
                            this.screenMode = 2;
                            // Leaving the menu hands each later frame to updateGame, starting
                            // with the chosen entry as level.
                            this.state = 30;
                            this.level = this.menuCursor;
                            this.sound.stopMusic();
                            this.sound.playMusic(7,false);
                        }
                    } else if (GameCanvas.isPressed(64))
                    {
                        this.playingTheme = false;
                        this.resetToTitle();
                    }
                    return;
                }
                // Each turn computes offsets at fadeStep 90, 70, 50, 30 and 10, and the check
                // above runs again once it reaches -10.
                this.fadeStep -= 20;
                return;
            case 3:
                // Best-score pages 0..8 wrap both ways. A press sets phase to ±1 but leaves
                // fadeStep at 0; the following frames move fadeStep 20 per frame away from 0 and
                // reset both once it reaches ±240, twelve frames later. Input 64 returns to
                // main-menu entry 1.
                if (this.phase == 0)
                {
                    if (GameCanvas.isPressed(8))
                    {
                        ++this.menuCursor;
                        if (this.menuCursor > 8)
                        {
                            this.menuCursor = 0;
                        }
                        this.phase = 1;
                    } else if (GameCanvas.isPressed(2))
                    {
                        --this.menuCursor;
                        if (this.menuCursor < 0)
                        {
                            this.menuCursor = 8;
                        }
                        this.phase = -1;
                    } else if (GameCanvas.isPressed(64))
                    {
                        this.menuPage = 1;
                        this.menuCursor = 1;
                        this.phase = 0;
                        this.fadeStep = 0;
                        this.setSoftKeyLabels(2,3);
                    }
                    return;
                }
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
                // handleOptionsInput returns true only on input 64; the main menu then reopens on
                // entry 3, the one that leads here.
                if (this.handleOptionsInput())
                {
                    this.menuCursor = 3;
                    this.menuPage = 1;
                    this.setSoftKeyLabels(2,3);
                }
                return;
            case 6:
            case 7:
                // Pages 6 and 7 scroll the wrapped text while isHeld(4) or isHeld(1) is true; a
                // scroll returns before input 64 is checked, so leaving needs neither to be held.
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
                    // menuPage - 2 maps page 6 back to entry 4 and page 7 to entry 5, the entries
                    // that opened them.
                    this.menuCursor = this.menuPage - 2;
                    this.menuPage = 1;

                    // Both strings are cleared because either page may have loaded its own;
                    // clearLines has already emptied the wrapped text.
                    this.assets.clearString(8);
                    this.assets.clearString(9);

                    this.setSoftKeyLabels(2,3);
                }
                return;
            case 8:
                if (this.phase == 0 && this.fadeStep == 0)
                {
                    if (GameCanvas.isPressed(2))
                    {
                        ++this.menuCursor;
                        this.menuCursor %= 2;
                        this.phase = -1;
                        this.fadeStep = -240;
                        return;
                    }
                    if (GameCanvas.isPressed(8))
                    {
                        ++this.menuCursor;
                        this.menuCursor %= 2;
                        this.phase = 1;
                        this.fadeStep = 240;
                        return;
                    }
                    if (GameCanvas.isPressed(48) && this.menuCursor == 1)
                    {
                        this.complete = true;
                        return;
                    }
                    if (!GameCanvas.isPressed(64))
                    {
                        if (!GameCanvas.isPressed(48) || this.menuCursor != 0)
                        {
                            return;
                        }
                    }
                    this.menuCursor = 6;
                    this.menuPage = 1;
                    this.setSoftKeyLabels(2,3);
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
                if (this.assets.update() == 1)
                {
                    GameCanvas.frameInterval = 100;
                    this.menuPage = 2;

                    this.sound.startTrack(0,true);

                    for (int u = 0; u < 8; ++u)
                    {
                        this.offsetsX[u] = (this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60) * 20 >> 7) - (this.sinAngle((this.fadeStep + (u + 3) % 8 * 90) % 720 + 60) * 50 >> 7);
                        this.offsetsY[u] = this.sinAngle((this.fadeStep + u % 8 * 90) % 720 + 60 + 180) * 50 >> 7;
                    }

                    this.setSoftKeyLabels(2,3);
                    this.playingTheme = true;
                }
                break;
        }
    }

    // Options screen: moves through the entries and toggles the selected setting.
    // Returns true when the screen is left.
    private boolean handleOptionsInput()
    {
        if (GameCanvas.isPressed(1))
        {
            this.menuCursor = this.menuCursor - 1;
            this.menuCursor = (this.menuCursor + SoundManager.soundIds.length) % SoundManager.soundIds.length;
        } else if (GameCanvas.isPressed(4))
        {
            this.menuCursor = this.menuCursor + 1;
            this.menuCursor = (this.menuCursor + SoundManager.soundIds.length) % SoundManager.soundIds.length;
        } else if (GameCanvas.isPressed(48))
        {
            switch (SoundManager.soundIds[this.menuCursor])
            {
                case 0:
                    this.sound.setMusicEnabled(!this.sound.isMusicEnabled());
                    break;
                case 1:
                    this.sound.setSoundEnabled(!this.sound.isSoundEnabled());
                    break;
                case 2:
                    int vol = SoundManager.getVolume() - 40;
                    this.sound.setVolume(vol < 0 ? 100 : vol);
                    break;
                case 3:
                    this.sound.setVibrationEnabled(!this.sound.isVibrationEnabled());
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
    private void updateGame() {
        switch (state) {
            case 1:
                canPause = true;
                switch (pausePage) {
                    case 0:
                        updateRun();
                        break;
                    case 1:
                        if (phase == 0 && fadeStep == 0) {
                            if (GameCanvas.isPressed(48)) {
                                switch (menuCursor) {
                                    case 0:
                                        pausePage = 0;
                                        setSoftKeyLabels(5, 0);
                                        sound.stopMusic();
                                        phase = 1;
                                        fadeStep = 0;
                                        break;
                                    case 1:
                                        pausePage = 2;
                                        setSoftKeyLabels(2, 3);
                                        break;
                                    case 2:
                                        screenMode = 1;
                                        // This teardown matches the one used after the results for
                                        // levels 0 to 6: screenMode 1, release, requestLevelSelectResources, then a
                                        // delay of 9.
                                        releaseResources();
                                        requestLevelSelectResources();
                                        menuPage = 9;
                                        setSoftKeyLabels(0, 0);
                                        break;
                                    case 3:
                                        resetToTitle();
                                        break;
                                    default:
                                        break;
                                }
                                menuCursor = 0;
                            } else if (GameCanvas.isPressed(2)) {
                                menuCursor--;
                                phase = -1;
                                fadeStep = -240;
                                if (menuCursor < 0) {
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
                                pausePage = 0;
                                setSoftKeyLabels(5, 0);
                                phase = 1;
                                fadeStep = 0;
                                sound.stopMusic();
                            }
                        } else {
                            // slide the menu towards its resting position
                            fadeStep -= 30 * phase;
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
                        if (handleOptionsInput()) {
                            pausePage = 1;
                            setSoftKeyLabels(2, 3);
                            menuCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // The transition runs bannerStep 0, 1, 2, 3, 4, -1 and then 100. Steps of 50 reach
                // 240 in five frames (50, 100, 150, 200, 240).
                if (bannerStep == 0) {
                    if (transitionTick < 240) {
                        transitionTick += 50;
                        if (transitionTick > 240) {
                            transitionTick = 240;
                        }
                    }
                    if (transitionTick == 240) {
                        transitionTick = 0;
                        bannerStep = 1;
                    }
                } else if (bannerStep == -1) {
                    if (transitionTick < 240) {
                        transitionTick += 50;
                    }
                    if (transitionTick >= 240) {
                        transitionTick = 0;
                        bannerStep = 100;
                    }
                } else if (bannerStep == 1) {
                    transitionTick++;
                    if (transitionTick > 4) {
                        transitionTick = 0;
                        bannerStep = 2;
                    }
                } else if (bannerStep == 2) {
                    if (bannerTitleOffset < 240) {
                        bannerTitleOffset += 50;
                    }
                    if (bannerTitleOffset > 240) {
                        bannerTitleOffset = 240;
                    }
                    if (bannerTitleOffset == 240 && transitionTick < 240) {
                        transitionTick += 50;
                    }
                    if (transitionTick > 240) {
                        transitionTick = 240;
                    }
                    if (transitionTick == 240) {
                        transitionHold++;
                    }
                    if (transitionHold > 5) {
                        transitionHold = 0;
                        transitionTick = 0;
                        bannerTitleOffset = 0;
                        bannerStep = 3;
                    }
                } else if (bannerStep == 3) {
                    bannerTitleOffset += 50;
                    transitionTick += 50;
                    if (transitionTick > 240) {
                        transitionTick = 0;
                        bannerTitleOffset = 0;
                        bannerStep = 4;
                    }
                } else if (bannerStep == 4) {
                    transitionTick++;
                    if (transitionTick > 4) {
                        transitionTick = 0;
                        bannerStep = -1;
                    }
                }
                // bannerStep 100 is handled in the same frame it is set above.
                if (bannerStep == 100) {
                    gameTick = 0;
                    state = 1;
                    pausePage = 0;
                    setSoftKeyLabels(5, 0);
                    scrollSpeed = 5;
                    comboStreak = 0;
                    holdTimer = 20;
                    bannerStep = 0;
                    bannerTitleOffset = 0;
                    System.gc();
                    phase = 1;
                    fadeStep = 0;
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
                        setSoftKeyLabels(4, 0);
                        startTime = System.currentTimeMillis();
                    }
                } else if (resultStep == 3) {
                    lastMillis = System.currentTimeMillis();
                    if (lastMillis - startTime <= 5000L) {
                        if (GameCanvas.isPressed(48)) {
                            resultStep = 4;
                            setSoftKeyLabels(0, 0);
                        }
                    } else {
                        resultStep = 4;
                        setSoftKeyLabels(0, 0);
                    }
                } else if (resultStep == 4) {
                    resultFadeA += 50;
                    if (resultFadeA > 100) {
                        resultFadeB += 50;
                    }
                    if (resultFadeB > 240) {
                        resultStep = 5;
                        resultFadeA = 0;
                        resultFadeB = 0;
                    }
                } else if (resultStep == 5) {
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
                        setSoftKeyLabels(4, 0);
                    }
                } else if (resultStep == 6) {
                    int comboPoints = pickupCount * 50;
                    int timePoints = (minutes * 60 * 10 + seconds * 10 + centiseconds / 10) * 10;
                    int score = baseScore + comboPoints + timePoints;
                    if (bestScores[level] < score) {
                        bestScores[level] = score;
                        bestTimes[level] = minutes * 60 * 100 + seconds * 100 + centiseconds;
                    } else if (bestScores[level] == score && bestTimes[level] < minutes * 60 * 100 + seconds * 100 + centiseconds) {
                        bestTimes[level] = minutes * 60 * 100 + seconds * 100 + centiseconds;
                    }
                    menuCursor = (level + 1) % 8;
                    if (level + 1 > unlockedLevel && level < 7) {
                        unlockedLevel = level + 1;
                    }
                    lastMillis = System.currentTimeMillis();
                    // leave the results after five seconds or on a key press
                    if (lastMillis - startTime > 5000L || GameCanvas.isPressed(48)) {
                        saveProgress();
                        resultFadeA = 0;
                        if (level != 7) {
                            resultStep = 0;
                            setSoftKeyLabels(0, 0);
                            screenMode = 1;
                            releaseResources();
                            requestLevelSelectResources();
                            menuPage = 9;
                            return;
                        }
                        resultStep = 7;
                        setSoftKeyLabels(0, 0);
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
                        playerLanePosition = 6;
                        lastLaneStop = 6;
                        playerY = 114;
                        playerX = 32 + playerLanePosition * 3;
                        return;
                    }
                }
                // the background keeps scrolling at half rate behind the results
                if (halfTick == 0) {
                    gameTick++;
                    // animFrame cycles through 62 to 71, and each frame is shown for two ticks.
                    animFrame = 62 + gameTick % 20 / 2;
                    layerScroll[0] -= scrollSpeed / 10;
                    if (scrollSpeed / 10 == 0 && gameTick % 2 == 1) {
                        layerScroll[0]--;
                    }
                    layerScroll[1] -= scrollSpeed;
                    layerScroll[2] -= scrollSpeed;
                }
                halfTick = (halfTick + 1) % 2;
                break;
            case 10:
                updateIntro();
                return;
            case 20:
                updateEnding();
                return;
            case 30: {
                badgeFrames = null;
                badgeFrames = new int[5];
                bossFight = false;
                invincible = false;
                invincibleTicks = 0;
                layerScroll[0] = 0;
                layerScroll[1] = 0;
                layerScroll[2] = 0;
                flyerWaitTicks = 0;
                flyerX = 0;
                flyerY = 0;
                bounceX = 0;
                bounceY = 0;
                badgeSequenceStep = 0;
                bossShotActive = new boolean[10];
                bossShotRow = new byte[10];
                bossShotX = new int[10];
                bossShotArmor = new byte[10];
                bossShotHits = new byte[10];
                dropActive = new boolean[6];
                dropRow = new byte[6];
                dropX = new int[6];
                shotExplosionActive = new boolean[6];
                shotExplosionX = new int[6];
                shotExplosionLane = new byte[6];
                burstActive = new boolean[6];
                burstX = new int[6];
                burstRow = new byte[6];
                baseScore = 0;
                distance = 0;
                layerScroll[0] = 0;
                layerScroll[1] = 0;
                layerScroll[2] = 0;
                holdTimer = 0;
                scrollSpeed = 0;
                animFrame = 0;
                jumpTimer = 0;
                jumpHeight = 0;
                fireTimer = 0;
                playerShotX = new int[5];
                playerShotY = new int[5];
                playerShotActive = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    playerShotX[i] = 0;
                    playerShotY[i] = 0;
                    playerShotActive[i] = false;
                }
                scrollSpeedAtFire = 0;
                // drop the previous level's data so it can be collected before reloading
                laneKinds = null;
                lanePositions = null;
                lanePickupColumns = null;
                pickupCollected = null;
                obstacleStepTimer = null;
                obstacleHits = null;
                obstacleArmor = null;
                obstacleColumn = null;
                obstacleStartLane = null;
                obstacleRowFrom = null;
                obstacleRowTo = null;
                obstacleHits = null;
                obstacleMovingDown = null;
                obstacleRow = null;
                obstacleCount = 0;
                maxLaneItems = 0;
                laneItemCounts = null;
                lanePickupCounts = null;
                laneItemCounts = new int[5];
                lanePickupCounts = new int[5];
                System.gc();
                releaseResources();
                GameCanvas.frameInterval = 10;
                int world = level;
                if (level == 7) {
                    world = 6;
                }
                assets.requestImage(8);
                assets.requestImage(33);
                assets.requestImage(34);
                for (int k = 12; k <= 25; k++) {
                    assets.requestImage(k);
                }
                assets.requestData(world + 1);
                for (int k = 60; k <= 84; k++) {
                    assets.requestImage(k);
                }
                for (int k = 35; k <= 46; k++) {
                    assets.requestImage(k);
                }
                assets.requestImage(48 + level);
                if (level == 0 || level == 7) {
                    assets.requestImage(32);
                    for (int k = 129; k <= 131; k++) {
                        assets.requestImage(k);
                    }
                    assets.requestImage(190);
                }
                if (level == 7) {
                    for (int k = 158; k <= 166; k++) {
                        assets.requestImage(k);
                    }
                }
                for (int k = 153; k <= 157; k++) {
                    assets.requestImage(k);
                }
                for (int k = 86; k <= 106; k++) {
                    assets.requestImage(k);
                }
                for (int k = 107; k <= 128; k++) {
                    assets.requestImage(k);
                }
                for (int k = 132 + world * 3; k <= 134 + world * 3; k++) {
                    assets.requestImage(k);
                }
                for (int k = 167; k <= 188; k++) {
                    assets.requestImage(k);
                }
                assets.requestImage(189);
                if (level == 6) {
                    for (int k = 200; k <= 202; k++) {
                        assets.requestImage(k);
                    }
                    for (int k = 203; k <= 205; k++) {
                        assets.requestImage(k);
                    }
                    for (int k = 206; k <= 208; k++) {
                        assets.requestImage(k);
                    }
                } else {
                    for (int k = 191 + world * 3; k <= 193 + world * 3; k++) {
                        assets.requestImage(k);
                    }
                }
                if (level != 6) {
                    assets.requestImage(frameTable[level][0]);
                    assets.requestImage(frameTable[level][1]);
                    assets.requestImage(frameTable[level][0] + 1);
                    assets.requestImage(frameTable[level][1] + 1);
                } else {
                    assets.requestImage(frameTable[level][0]);
                    assets.requestImage(frameTable[level][1]);
                    assets.requestImage(frameTable[level][0] + 1);
                    assets.requestImage(frameTable[level][1] + 1);
                    assets.requestImage(frameTable[level][2]);
                    assets.requestImage(frameTable[level][3]);
                    assets.requestImage(frameTable[level][2] + 1);
                    assets.requestImage(frameTable[level][3] + 1);
                    assets.requestImage(frameTable[level][4]);
                    assets.requestImage(frameTable[level][5]);
                    assets.requestImage(frameTable[level][4] + 1);
                    assets.requestImage(frameTable[level][5] + 1);
                }
                if (level < 4) {
                    assets.requestSound(0);
                } else {
                    assets.requestSound(1);
                }
                assets.requestSound(2);
                for (int k = 3; k <= 6; k++) {
                    assets.requestSound(k);
                }
                assets.requestSound(8);
                for (int k = 10; k <= 16; k++) {
                    assets.requestSound(k);
                }
                state = 40;
                setSoftKeyLabels(0, 0);
                return;
            }
            case 40:
                // Nothing below runs until assets.update() returns 1.
                if (assets.update() == 1) {
                    GameCanvas.frameInterval = 100;
                    int world = level;
                    System.gc();
                    if (world != 6) {
                        try {
                            if (world == 7) {
                                world = 6;
                            }
                            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(assets.getData(world + 1)));
                            // lanes: per-lane entry counts, then (type, position) pairs
                            maxLaneItems = 0;
                            for (int i = 0; i < 5; i++) {
                                laneItemCounts[i] = dataInput.readInt();
                                if (maxLaneItems < laneItemCounts[i]) {
                                    maxLaneItems = laneItemCounts[i];
                                }
                            }
                            laneKinds = new byte[5][maxLaneItems];
                            lanePositions = new short[5][maxLaneItems];
                            levelLength = 0;
                            for (int i = 0; i < 5; i++) {
                                if (laneItemCounts[i] > 0) {
                                    for (int j = 0; j < laneItemCounts[i]; j++) {
                                        laneKinds[i][j] = (byte) dataInput.read();
                                        lanePositions[i][j] = dataInput.readShort();
                                    }
                                    if (levelLength < lanePositions[i][laneItemCounts[i] - 1]) {
                                        levelLength = lanePositions[i][laneItemCounts[i] - 1];
                                    }
                                }
                            }
                            // platforms: per-lane counts, then positions
                            maxLanePickups = 0;
                            for (int i = 0; i < 5; i++) {
                                lanePickupCounts[i] = dataInput.readInt();
                                if (maxLanePickups < lanePickupCounts[i]) {
                                    maxLanePickups = lanePickupCounts[i];
                                }
                            }
                            lanePickupColumns = new short[5][maxLanePickups];
                            pickupCollected = new boolean[5][maxLanePickups];
                            for (int i = 0; i < 5; i++) {
                                for (int j = 0; j < lanePickupCounts[i]; j++) {
                                    lanePickupColumns[i][j] = dataInput.readShort();
                                }
                                if (lanePickupCounts[i] > 0 && levelLength < lanePickupColumns[i][lanePickupCounts[i] - 1]) {
                                    levelLength = lanePickupColumns[i][lanePickupCounts[i] - 1];
                                }
                            }
                            // objects: count, then type, position, lane and two parameters each
                            obstacleCount = dataInput.readInt();
                            obstacleHits = new byte[obstacleCount];
                            obstacleArmor = new byte[obstacleCount];
                            obstacleColumn = new short[obstacleCount];
                            obstacleStartLane = new byte[obstacleCount];
                            obstacleRowFrom = new byte[obstacleCount];
                            obstacleRowTo = new byte[obstacleCount];
                            obstacleMovingDown = new boolean[obstacleCount];
                            obstacleRow = new byte[obstacleCount];
                            obstacleStepTimer = new byte[obstacleCount];
                            for (int i = 0; i < obstacleCount; i++) {
                                obstacleArmor[i] = (byte) dataInput.read();
                                obstacleColumn[i] = dataInput.readShort();
                                obstacleStartLane[i] = (byte) dataInput.read();
                                obstacleRowFrom[i] = (byte) dataInput.read();
                                obstacleRowTo[i] = (byte) dataInput.read();
                                if (Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0) {
                                    obstacleMovingDown[i] = false;
                                } else {
                                    obstacleMovingDown[i] = true;
                                }
                                obstacleRow[i] = (byte) (obstacleStartLane[i] << 1);
                            }
                            if (levelLength < obstacleColumn[obstacleCount - 1]) {
                                levelLength = obstacleColumn[obstacleCount - 1];
                            }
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
                                sprites.drawImageById(graphics, 175 + (backgroundWorld << 1), -60 + (col << 5) + row * 9, row * 20, 20);
                            } else {
                                sprites.drawImageById(graphics, 176 + (backgroundWorld << 1), -60 + (col << 5) + row * 9, row * 20, 20);
                            }
                        }
                    }
                    System.gc();
                    sectionPasses = 2;
                    // sectionRepeatsLeft is reset only when starting level 6.
                    if (level == 6) {
                        sectionRepeatsLeft = 0;
                    }
                    // sectionPasses is always 2 here, so the course length is twice the scaled length.
                    courseLength = levelLength * sectionPasses;
                    jumpTimer = 0;
                    state = 2;
                    // Level 0 goes to the tutorial state 10 rather than the transition.
                    // setSoftKeyLabels(4, 0) is applied only once some later level is unlocked.
                    if (level == 0) {
                        state = 10;
                        phase = 0;
                        if (unlockedLevel > 0) {
                            setSoftKeyLabels(4, 0);
                        }
                    } else {
                        sound.playMusic(3, false);
                    }
                    cutscenePlayerX = -100;
                    resetRun();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateEnding() {
        // The key is swallowed during the whole opening. It only returns to the title once endingFinished
        // has been set at the end.
        if (GameCanvas.isPressed(32)) {
            if (endingFinished) {
                endingFinished = false;
                resetToTitle();
            }
            return;
        }

        if (phase == 0) {
            fadeStep++;
            if (fadeStep >= 12) {
                fadeStep = 0;
                phase = 1;
                flyerX = -30;
            }
        } else if (phase == 1) {
            fadeStep++;
            if (fadeStep >= 12) {
                fadeStep = 0;
                phase = 2;
                flyerX = -30;
                sound.playMusic(8, false);
            }
        } else if (phase <= 3) {
            // flyerY is reset to 90 every tick, so the ±3 bob never builds up.
            flyerY = 90;
            flyerX += 5;
            if (gameTick % 4 == 0) flyerY -= 3;
            if (gameTick % 4 == 2) flyerY += 3;
            if (flyerX > 160) {
                if (fadeStep == 0) {
                    fadeStep++;
                    bounceX = -10;
                    bounceY = -10;
                } else if (fadeStep == 1) {
                    fadeStep++;
                    bounceX = -20;
                    bounceY = -20;
                } else if (fadeStep == 2) {
                    fadeStep++;
                    bounceX = -30;
                    bounceY = -18;
                } else if (fadeStep == 3) {
                    fadeStep++;
                    bounceX = -40;
                    bounceY = -10;
                } else if (fadeStep == 4) {
                    bounceX = -50;
                    bounceY = 0;
                }
                phase = 3;
            }
            boolean active = false;
            int i = 0;
            while (i < 5) {
                if (badgeFrames[i] > 0) {
                    badgeFrames[i]++;
                    if (badgeFrames[i] > 4) badgeFrames[i] = 0;
                    else active = true;
                }
                i++;
            }
            // Each badge counts 1 to 4 and then clears. A new one starts only when none is
            // running. badgeSequenceStep cycles 0 to 5 because 5 resets it to -1 before the increment.
            if (!active) {
                if (badgeSequenceStep == 0) badgeFrames[1] = 1;
                else if (badgeSequenceStep == 1) badgeFrames[4] = 1;
                else if (badgeSequenceStep == 2) badgeFrames[0] = 1;
                else if (badgeSequenceStep == 3) badgeFrames[2] = 1;
                else if (badgeSequenceStep == 4) badgeFrames[3] = 1;
                else if (badgeSequenceStep == 5) {
                    badgeFrames[2] = 1;
                    badgeSequenceStep = -1;
                }
                badgeSequenceStep++;
            }
            if (flyerX > 260 && fadeStep == 4) {
                phase = 4;
                fadeStep = 0;
            }
        } else {
            if (phase == 4) {
                cutscenePlayerX += 10;
                animFrame = 62 + gameTick % 20 / 2;
                // Phase 4 starts only with fadeStep at 4, so bounceX is -50 and the cap is 150.
                if (cutscenePlayerX > bounceX + 160 + 40) {
                    cutscenePlayerX = bounceX + 160 + 40;
                    phase++;
                    animFrame = 61;
                    sound.playMusic(12, false);
                }
            } else if (phase < 23) {
                phase++;
                if (phase < 14) animFrame = 158;
                if (phase == 14 || phase == 16) animFrame = 159;
                if (phase == 15 || phase == 17) animFrame = 160;
                if (phase >= 18 && phase < 22) animFrame = 161;
                if (phase == 23) {
                    animFrame = 161;
                    fadeStep = 0;
                    sound.playMusic(13, false);
                }
            } else {
                cutscenePlayerX += 20;
                animFrame = 162 + fadeStep;
                if (fadeStep < 5) fadeStep++;
                // This means cutscenePlayerX > 352. After that, each tick raises phase from 23 to 36, which
                // is 13 more ticks, before the end state is set.
                if (-40 + cutscenePlayerX - 12 > 300) {
                    if (phase == 36) {
                        setSoftKeyLabels(7, 0);
                        endingFinished = true;
                    } else {
                        phase++;
                    }
                }
            }
        }
    }

    private void updateIntro() {
        // Skipped by key press, or the start animation has finished: begin play
        if (unlockedLevel > 0 && GameCanvas.isPressed(32) ||
                fadeStep == 3 && phase == 4) {
            bannerStep = 0;
            bannerTitleOffset = 0;
            transitionTick = 0;
            transitionHold = 0;
            state = 2;
            sound.playMusic(3, false);
            sound.idleVibration();
            animFrame = 61;
            setSoftKeyLabels(0, 0);
        } else if (phase == 0) {
            animFrame = 62 + gameTick % 20 / 2;
            cutscenePlayerX += 10;
            if (cutscenePlayerX >= 140) {
                phase = 1;
                fadeStep = 0;
                badgeFrames = null;
                System.gc();
                badgeFrames = new int[5];
                cutscenePlayerX = 140;
                sound.playMusic(8, false);
                sound.cancelVibration();
            }
        } else if (phase == 1) {
            boolean active = false;
            int i = 0;
            while (i < 5) {
                if (badgeFrames[i] > 0) {
                    badgeFrames[i]++;
                    if (badgeFrames[i] > 4) badgeFrames[i] = 0;
                    else active = true;
                }
                i++;
            }
            if (!active) {
                if (badgeSequenceStep == 0) badgeFrames[1] = 1;
                else if (badgeSequenceStep == 1) badgeFrames[4] = 1;
                else if (badgeSequenceStep == 2) {
                    badgeFrames[1] = 1;
                    badgeFrames[0] = 1;
                } else if (badgeSequenceStep == 3) {
                    badgeFrames[2] = 1;
                    badgeFrames[3] = 1;
                } else if (badgeSequenceStep == 4) {
                    badgeFrames[0] = 1;
                    badgeFrames[4] = 1;
                } else if (badgeSequenceStep == 5) badgeFrames[2] = 1;
                else {
                    sound.idleVibration();
                    phase = 2;
                    flyerX = -30;
                    flyerY = 0;
                }
                badgeSequenceStep++;
            }
            if (fadeStep == 0) {
                fadeStep++;
                cutscenePlayerX -= 5;
                animFrame = 79;
                bounceX = 10;
                bounceY = -5;
            } else if (fadeStep == 1) {
                fadeStep++;
                cutscenePlayerX -= 5;
                animFrame = 80;
                bounceX = 20;
                bounceY = -10;
            } else if (fadeStep == 2) {
                // cutscenePlayerX goes 140, 135, 130 and then jumps to 90.
                cutscenePlayerX = 90;
                fadeStep++;
                animFrame = 81;
                bounceX = 30;
                bounceY = -8;
            } else if (fadeStep == 3) {
                fadeStep++;
                animFrame = 82;
                bounceX = 40;
                bounceY = -5;
            } else if (fadeStep == 4) {
                animFrame = 83;
                bounceX = 50;
                bounceY = 0;
            }
        } else if (phase == 2) {
            if (flyerX < 150) {
                flyerX += 5;
            } else {
                flyerWaitTicks++;
                // This checks for exactly 5, so phase 3 begins on the fifth tick after flyerX
                // reaches 150.
                if (flyerWaitTicks == 5) {
                    phase = 3;
                    sound.playMusic(12, false);
                }
            }
            if (flyerY < 90) {
                flyerY += 5;
                if (flyerY > 90) flyerY = 90;
            }
            if (gameTick % 4 == 0) flyerY -= 3;
            if (gameTick % 4 == 2) flyerY += 3;
        } else if (phase == 3) {
            flyerX += 5;
            if (flyerX > 260) {
                phase = 4;
                fadeStep = 0;
            }
            if (gameTick % 4 == 0) flyerY -= 3;
            if (gameTick % 4 == 2) flyerY += 3;
        } else if (phase == 4) {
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

   private void updateRun()
   {
      // knockedDown maps pendingSteps to countdown frames. The fellInHole sequence has six frames
      // instead of three. Ending the normal countdown starts play at speed 5, which holdTimer 20
      // then ramps up to 20.
      if (knockedDown)
      {
         if (!fellInHole)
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
               knockedDown = false;
               if (!bossFight)
               {
                  scrollSpeed = 5;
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
      if (scrollSpeed != 0)
      {
         if (scrollSpeed > 20)
            animFrame = 75 + gameTick / 2 % 3;
         else
            animFrame = 62 + gameTick % 20 / 2;
      }
      if (knockedDown && gameTick % 2 == 0)
         pendingSteps--;
      // After fellInHole, step 2 passes in one tick. Other steps pass on 3 of every 9 ticks.
      if (fellInHole)
      {
         if (pendingSteps == 2)
            pendingSteps--;
         else if (gameTick / 3 % 3 == 0)
            pendingSteps--;
      }
      if (pendingSteps < 0)
         pendingSteps = 0;

      // Key 32 sets pausePage to 1. That stops the level clock and blocks the fade branch until
      // it is cleared.
      if (GameCanvas.isPressed(32) && !runOver)
      {
         pausePage = 1;
         menuCursor = 0;
         setSoftKeyLabels(2, 3);
         sound.stopMusic();
      }
      else
      {
         // No firing while jumping, while boosted above 20 or during the countdown. fireTimer
         // still counts down only under these conditions.
         if (jumpTimer == 0 && scrollSpeed <= 20 && !knockedDown)
         {
            if (fireTimer > 0)
               fireTimer--;
            // Fire needs the player at a lane stop. In the boss fight the boss must have hit points
            // left. A free shot slot must exist, or the press is ignored.
            if (GameCanvas.isPressed(16) && !runOver && (bossHitPoints > 0 || !bossFight) && fireTimer <= 0 && playerLanePosition % 3 == 0)
            {
               for (int i = 0; i < 5; i++)
                  if (!playerShotActive[i])
                     fireTimer = 3;
            }
            // Fire animation over 3 ticks. The shot is created on the middle tick in the first
            // free slot. scrollSpeedAtFire records the scroll speed at that moment for the travel formula.
            if (fireTimer == 3)
               animFrame = 72;
            else if (fireTimer == 2)
            {
               animFrame = 73;
               for (int i = 0; i < 5; i++)
                  if (!playerShotActive[i])
                  {
                     playerShotActive[i] = true;
                     playerShotX[i] = playerX;
                     playerShotY[i] = playerY - 7;
                     scrollSpeedAtFire = scrollSpeed;
                     break;
                  }
            }
            else if (fireTimer == 1)
               animFrame = 72;
         }
         for (int i = 0; i < 5; i++)
            if (playerShotActive[i])
            {
               if (playerShotX[i] < 320)
                  playerShotX[i] += 35 + scrollSpeedAtFire - scrollSpeed;
               else
                  playerShotActive[i] = false;
            }
         if (bossFight)
         {
            int bossStage = this.bossStage;
            GameScreen game = this;
            if (game.timeUp)
            {
               // Any beam still at value 0 forces beamShutdownTicks to 5, so the increment below reaches 6
               // and removes the beams at once. Otherwise beamShutdownTicks counts up: 1 sets value 1,
               // later ticks set 0, and 6 removes the beam.
               int flag = 0;
               for (int j = 0; j < 3; j++)
                  if (game.beamActive[j])
                  {
                     flag = 1;
                     if (game.beamPower[j] == 0)
                        game.beamShutdownTicks = 5;
                  }
               if (flag == 1)
               {
                  game.beamShutdownTicks++;
                  for (int j = 0; j < 3; j++)
                     if (game.beamActive[j])
                     {
                        if (game.beamShutdownTicks == 1)
                           game.beamPower[j] = 1;
                        else
                        {
                           game.beamPower[j] = 0;
                           if (game.beamShutdownTicks == 6)
                              game.beamActive[j] = false;
                        }
                     }
               }
               game.bossX += 4;
               game.beamEmitterX[0] += 6;
               game.beamEmitterX[1] += 6;
               game.beamEmitterX[2] += 6;
               for (int j = 0; j < 10; j++)
                  if (game.bossShotActive[j])
                  {
                     game.bossShotX[j] -= game.scrollSpeed / 2;
                     if (game.bossShotX[j] + 36 + 20 < 0)
                        game.bossShotActive[j] = false;
                  }
               if (game.bossX > 250 && !game.runOver)
               {
                  game.runOver = true;
                  game.setSoftKeyLabels(0, 0);
                  game.scrollSpeed = 0;
                  game.comboStreak = 0;
                  game.phase = 1;
                  game.fadeStep = 0;
                  game.pendingSteps = 0;
               }
            }
            else if (game.bossHitPoints <= 0)
            {
               game.bossDefeated = true;
               int flag = 0;
               for (int j = 0; j < 3; j++)
                  if (game.beamActive[j])
                  {
                     flag = 1;
                     if (game.beamPower[j] == 0)
                        game.beamShutdownTicks = 5;
                  }
               if (flag == 1)
               {
                  game.beamShutdownTicks++;
                  for (int j = 0; j < 3; j++)
                     if (game.beamActive[j])
                     {
                        if (game.beamShutdownTicks == 1)
                           game.beamPower[j] = 1;
                        else
                        {
                           game.beamPower[j] = 0;
                           if (game.beamShutdownTicks == 6)
                              game.beamActive[j] = false;
                        }
                     }
               }
               int j = -1;
               for (int k = 0; k < 6; k++)
                  if (game.bossExplosionActive[k])
                  {
                     game.bossExplosionFrame[k]++;
                     if (game.bossExplosionFrame[k] > 3)
                     {
                        game.bossExplosionFrame[k] = 0;
                        game.bossExplosionActive[k] = false;
                     }
                  }
               // random explosions on the defeated boss, never twice in a row at the same spot
               for (int k = 0; k < 2; k++)
               {
                  int m = 0;
                  while (m < 6)
                  {
                     if (game.bossExplosionActive[m])
                     {
                        m++;
                        continue;
                     }
                     if (Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0)
                        for (int n = 0; n < 3; n++)
                        {
                           int abs = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 16);
                           if (j != abs)
                           {
                              j = abs;
                              game.bossExplosionSpot[m] = j;
                              game.bossExplosionFrame[m] = 0;
                              game.bossExplosionActive[m] = true;
                              break;
                           }
                        }
                     break;
                  }
               }
               for (int k = 0; k < 10; k++)
                  if (game.bossShotActive[k])
                  {
                     game.bossShotActive[k] = false;
                     for (int m = 0; m < 6; m++)
                        if (!game.shotExplosionActive[m])
                        {
                           game.shotExplosionActive[m] = true;
                           game.explosionFrame[m] = 0;
                           game.shotExplosionX[m] = game.bossShotX[k];
                           game.shotExplosionLane[m] = (byte) (game.bossShotRow[k] / 2);
                           break;
                        }
                  }
               game.bossX++;
               game.beamEmitterX[0] += 2;
               game.beamEmitterX[1] += 2;
               game.beamEmitterX[2] += 2;
               if (game.bossX > 250)
               {
                  game.sound.stopMusic();
                  // At level 6, bosses are chained until stage 5. bossHitPoints is halved after
                  // startBoss. When the new stage is 5, bossMaxHitPoints follows, so the half-health
                  // speed-up is measured against the halved value.
                  if (game.level == 6 && game.bossStage != 5)
                  {
                     game.sound.startTrack(1, true);
                     game.bossDefeated = false;
                     game.bossExplosionActive = null;
                     game.bossExplosionFrame = null;
                     game.bossExplosionSpot = null;
                     System.gc();
                     game.bossExplosionActive = new boolean[6];
                     game.bossExplosionFrame = new int[6];
                     game.bossExplosionSpot = new int[6];
                     game.bossFight = true;
                     game.pickupCollected = null;
                     game.obstacleHits = null;
                     game.obstacleStepTimer = null;
                     System.gc();
                     game.pickupCollected = new boolean[5][game.maxLanePickups];
                     game.obstacleHits = new byte[game.obstacleCount];
                     game.obstacleStepTimer = new byte[game.obstacleCount];
                     game.attackPhase = 0;
                     game.attackStep = 0;
                     game.attackTimer = 0;
                     game.emitterBlinkTicks = 0;
                     game.beamShutdownTicks = 0;
                     game.startBoss(game.bossStage + 1);
                     game.bossHitPoints /= 2;
                     if (game.bossStage == 5)
                        game.bossMaxHitPoints = game.bossHitPoints;
                  }
                  else
                  {
                     game.sound.stopMusic();
                     game.sound.playMusic(4, false);
                     game.resultStep = 0;
                     game.resultFadeA = 0;
                     game.resultFadeB = 0;
                     game.resultFadeC = 0;
                     game.resultFadeD = 0;
                     game.startTime = 0L;
                     game.lastMillis = 0L;
                     game.halfTick = 0;
                     game.setSoftKeyLabels(0, 0);
                     System.gc();
                     // state 3 is set only after the tick counters and timestamps are cleared.
                     game.state = 3;
                  }
               }
            }
            else
            {
               for (int j = 0; j < 10; j++)
                  if (game.bossShotActive[j])
                  {
                     game.bossShotX[j] -= game.scrollSpeed / 2;
                     if (game.bossShotX[j] + 36 + 20 < 0)
                        game.bossShotActive[j] = false;
                  }
               // Below half health the boss moves 4 instead of 2 per tick. bossY then still
               // lands on multiples of 20, because both speeds divide 20 and each bound is itself
               // a multiple of 20.
               if (game.bossHitPoints <= game.bossMaxHitPoints / 2)
                  game.moveSpeed = 4;
               else
                  game.moveSpeed = 2;
               // Entrance slide: bossX = 160 + bossEntranceOffset, closing 3 px per tick. Example: 90
               // takes 30 ticks. Hits only count once it reaches 0.
               if (game.bossEntranceOffset != 0)
               {
                  game.bossEntranceOffset -= 3;
                  game.bossX = 160 + game.bossEntranceOffset;
                  if (game.bossEntranceOffset <= 0)
                  {
                     game.bossEntranceOffset = 0;
                     if (game.level != 6)
                        game.sound.startTrack(2, true);
                  }
               }
               // attack pattern of the current boss stage
               else if (bossStage == 0)
               {
                  if (!game.bossMovingDown)
                  {
                     game.bossY -= game.moveSpeed;
                     if (game.bossY <= 20)
                     {
                        game.bossY = 20;
                        game.bossMovingDown = true;
                     }
                  }
                  else
                  {
                     game.bossY += game.moveSpeed;
                     if (game.bossY >= 60)
                     {
                        game.bossY = 60;
                        game.bossMovingDown = false;
                     }
                  }
                  // A volley fires each time bossY lands on a multiple of 20.
                  if (game.bossY % 20 == 0)
                  {
                     // Above half health, bossShotCounter restarts at 0 so each volley begins with the
                     // upper shot. Below half, it cycles 0..4.
                     if (game.bossHitPoints > game.bossMaxHitPoints / 2)
                        game.bossShotCounter = 0;
                     else
                        game.bossShotCounter %= 5;
                     for (int j = 0; j < 10; j++)
                        if (!game.bossShotActive[j])
                        {
                           game.bossShotActive[j] = true;
                           if (game.bossHitPoints <= game.bossMaxHitPoints / 2)
                           {
                              game.bossShotRow[j] = (byte) (game.bossY / 10);
                              game.bossShotX[j] = game.bossX + 9;
                              game.bossShotHits[j] = 0;
                              // Every fifth shot fired below half health has bossShotArmor 1, so it
                              // takes two hits.
                              if (game.bossShotCounter == 4)
                                 game.bossShotArmor[j] = 1;
                              else
                                 game.bossShotArmor[j] = 0;
                              game.bossShotCounter++;
                              break;
                           }
                           game.bossShotHits[j] = 0;
                           if (game.bossShotCounter != 0)
                           {
                              game.bossShotRow[j] = (byte) (game.bossY / 10 + 2);
                              game.bossShotX[j] = game.bossX + 18;
                              if (!game.bossMovingDown)
                              {
                                 game.bossShotArmor[j] = 1;
                                 break;
                              }
                              game.bossShotArmor[j] = 0;
                              break;
                           }
                           game.bossShotRow[j] = (byte) (game.bossY / 10 - 2);
                           game.bossShotX[j] = game.bossX;
                           if (!game.bossMovingDown)
                              game.bossShotArmor[j] = 0;
                           else
                              game.bossShotArmor[j] = 1;
                           // No break follows, so the loop goes on to the next free slot. With
                           // bossShotCounter now non-zero, that slot gets the lower shot (kind +2, x
                           // +18). Above half health each volley is therefore a pair, one lane
                           // above and one below the boss.
                           game.bossShotCounter++;
                        }
                  }
               }
               else if (bossStage == 1)
               {
                  if (game.attackPhase < 5)
                  {
                     if (!game.bossMovingDown)
                     {
                        game.bossY -= game.moveSpeed;
                        if (game.bossY <= 20)
                        {
                           game.bossY = 20;
                           game.bossMovingDown = true;
                        }
                     }
                     else
                     {
                        game.bossY += game.moveSpeed;
                        if (game.bossY >= 60)
                        {
                           game.bossY = 60;
                           game.bossMovingDown = false;
                        }
                     }
                  }
                  if (game.attackPhase == 5)
                  {
                     // Beam timeline, per attackTimer value: 1..10 gives beamPower 0 (value 10
                     // leaves it unchanged), 11 gives 1, 12..32 gives 2, 33 gives 1, 34..38 gives
                     // 0, and 39 ends the attack. Only ticks 11..33 can hurt the player, because
                     // the player check requires beamPower > 0.
                     game.attackTimer++;
                     game.beamActive[0] = true;
                     game.beamX[0] = game.bossX + 20 + game.bossY * 45 / 100;
                     game.beamY[0] = game.bossY + 100 - game.bossSpriteHeight + 30;
                     game.beamHeight[0] = game.bossY;
                     if (game.attackTimer > 38)
                     {
                        game.attackTimer = 0;
                        game.attackPhase = 0;
                        game.beamPower[0] = 0;
                        game.beamActive[0] = false;
                     }
                     else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                     {
                        if (game.attackTimer != 11 && game.attackTimer != 33)
                        {
                           if (game.attackTimer > 11 && game.attackTimer < 33)
                              game.beamPower[0] = 2;
                        }
                        else
                           game.beamPower[0] = 1;
                     }
                     else
                        game.beamPower[0] = 0;
                  }
                  if (game.attackPhase < 5 && game.bossY % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.bossShotActive[j])
                        {
                           game.bossShotActive[j] = true;
                           game.bossShotArmor[j] = 0;
                           game.bossShotHits[j] = 0;
                           if (game.bossHitPoints <= game.bossMaxHitPoints / 2)
                           {
                              game.bossShotRow[j] = (byte) (game.bossY / 10);
                              game.bossShotX[j] = game.bossX + 9;
                              break;
                           }
                           if (game.bossShotCounter != 0)
                           {
                              game.bossShotRow[j] = (byte) (game.bossY / 10 + 2);
                              game.bossShotX[j] = game.bossX + 18;
                              game.bossShotCounter = 0;
                              break;
                           }
                           game.bossShotRow[j] = (byte) (game.bossY / 10 - 2);
                           game.bossShotX[j] = game.bossX;
                           // As in stage 0, the missing break lets the loop fill a second free
                           // slot with the lower shot. That branch then resets bossShotCounter to 0,
                           // so every volley above half health is again an upper/lower pair.
                           game.bossShotCounter++;
                        }
                  if (game.bossY / 20 == 2 && game.bossY % 20 == 0 && game.attackPhase != 5)
                     game.attackPhase++;
               }
               else if (bossStage == 2)
               {
                  if (game.attackPhase < 3 || game.attackStep != 0)
                  {
                     if (!game.bossMovingDown)
                     {
                        game.bossY -= game.moveSpeed;
                        if (game.bossY <= 0)
                        {
                           game.bossY = 0;
                           game.bossMovingDown = true;
                        }
                     }
                     else
                     {
                        game.bossY += game.moveSpeed;
                        if (game.bossY >= 80)
                        {
                           game.bossY = 80;
                           game.bossMovingDown = false;
                        }
                     }
                  }
                  if (game.attackPhase == 3)
                  {
                     game.attackTimer++;
                     game.beamActive[0] = true;
                     game.beamX[0] = game.bossX + 20 + game.bossY * 45 / 100;
                     game.beamY[0] = game.bossY + 100 - game.bossSpriteHeight + 18;
                     game.beamHeight[0] = game.bossY;
                     if (game.attackTimer > 38)
                     {
                        game.attackTimer = 0;
                        game.attackPhase = 0;
                        game.beamPower[0] = 0;
                        game.beamActive[0] = false;
                     }
                     else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                     {
                        if (game.attackTimer != 11 && game.attackTimer != 33)
                        {
                           if (game.attackTimer > 11 && game.attackTimer < 33)
                           {
                              // Stage 2 holds attackTimer at 12 by rewinding it to 11, while
                              // attackStep 1 keeps the boss moving, so the beam sweeps lanes. Once
                              // bossY lands exactly on 40, the timer jumps to 32. The next
                              // tick is then 33, which gives the wind-down value 1 and stops the
                              // movement.
                              game.beamPower[0] = 2;
                              game.attackStep = 1;
                              game.attackTimer = 11;
                              if (game.bossY / 10 == 4 && game.bossY % 20 == 0)
                              {
                                 game.attackStep = 0;
                                 game.attackTimer = 32;
                              }
                           }
                        }
                        else
                           game.beamPower[0] = 1;
                     }
                     else
                        game.beamPower[0] = 0;
                  }
                  if (game.attackPhase < 3 && game.bossY % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.bossShotActive[j])
                        {
                           game.bossShotActive[j] = true;
                           game.bossShotRow[j] = (byte) (game.bossY / 10);
                           game.bossShotX[j] = game.bossX + 9;
                           game.bossShotHits[j] = 0;
                           game.bossShotArmor[j] = 0;
                           break;
                        }
                  if ((game.bossY / 20 == 0 || game.bossY / 20 == 4) && game.bossY % 20 == 0 && game.attackPhase != 3)
                     game.attackPhase++;
               }
               else if (bossStage == 3)
               {
                  if (game.attackStep == 0)
                  {
                     game.beamEmitterX[0] = 140;
                     game.beamEmitterY[0] = 40;
                     game.emitterBlinkTicks++;
                     if (game.emitterBlinkTicks % 2 == 0)
                     {
                        game.beamEmitterShown[0] = true;
                        if (game.emitterBlinkTicks == 16)
                           game.attackStep = 1;
                     }
                     else
                        game.beamEmitterShown[0] = false;
                  }
                  else
                  {
                     if (game.attackPhase < 5)
                     {
                        if (!game.bossMovingDown)
                        {
                           game.bossY -= game.moveSpeed;
                           // beamEmitterY[0] moves opposite to bossY, so the beam source mirrors the
                           // boss around height 40.
                           game.beamEmitterY[0] += game.moveSpeed;
                           if (game.bossY <= 0)
                           {
                              game.bossY = 0;
                              game.beamEmitterY[0] = 80;
                              game.bossMovingDown = true;
                           }
                        }
                        else
                        {
                           game.bossY += game.moveSpeed;
                           game.beamEmitterY[0] -= game.moveSpeed;
                           if (game.bossY >= 80)
                           {
                              game.bossY = 80;
                              game.beamEmitterY[0] = 0;
                              game.bossMovingDown = false;
                           }
                        }
                     }
                     if (game.attackPhase == 5)
                     {
                        game.attackTimer++;
                        game.beamActive[0] = true;
                        game.beamX[0] = game.beamEmitterX[0] + game.bossY * 45 / 100 - 10;
                        game.beamY[0] = game.beamEmitterY[0] - 18 + 109 - 20;
                        game.beamHeight[0] = game.beamEmitterY[0];
                        if (game.attackTimer > 38)
                        {
                           game.attackTimer = 0;
                           game.attackPhase = 0;
                           game.beamPower[0] = 0;
                           game.beamActive[0] = false;
                        }
                        else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                        {
                           if (game.attackTimer != 11 && game.attackTimer != 33)
                           {
                              if (game.attackTimer > 11 && game.attackTimer < 33)
                                 game.beamPower[0] = 2;
                           }
                           else
                              game.beamPower[0] = 1;
                        }
                        else
                           game.beamPower[0] = 0;
                     }
                     if (game.attackPhase < 5 && game.bossY % 20 == 0)
                        for (int j = 0; j < 10; j++)
                           if (!game.bossShotActive[j])
                           {
                              game.bossShotActive[j] = true;
                              game.bossShotHits[j] = 0;
                              // Every third shot from stages 3 and 4 has bossShotArmor 1 and takes two
                              // hits.
                              game.bossShotCounter = (game.bossShotCounter + 1) % 3;
                              if (game.bossShotCounter == 0)
                                 game.bossShotArmor[j] = 1;
                              else
                                 game.bossShotArmor[j] = 0;
                              game.bossShotRow[j] = (byte) (game.bossY / 10);
                              game.bossShotX[j] = game.bossX + 9;
                              break;
                           }
                     if (game.bossY / 20 == 2 && game.bossY % 20 == 0 && game.attackPhase != 5)
                        game.attackPhase++;
                  }
               }
               else if (bossStage == 4)
               {
                  if (!game.bossMovingDown)
                  {
                     game.bossY -= game.moveSpeed;
                     if (game.bossY <= 0)
                     {
                        game.bossY = 0;
                        game.bossMovingDown = true;
                     }
                  }
                  else
                  {
                     game.bossY += game.moveSpeed;
                     if (game.bossY >= 80)
                     {
                        game.bossY = 80;
                        game.bossMovingDown = false;
                     }
                  }
                  if (game.attackPhase == 3)
                  {
                     if (game.attackStep == 0)
                     {
                        if (game.emitterBlinkTicks == 0)
                        {
                           game.beamEmitterX[0] = 140;
                           game.beamEmitterY[0] = 20 * Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                           game.beamEmitterX[1] = 140;
                           game.beamEmitterY[1] = 20 * Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                        }
                        game.emitterBlinkTicks++;
                        if (game.emitterBlinkTicks % 2 == 0)
                        {
                           game.beamEmitterShown[0] = true;
                           if (game.beamEmitterY[0] != game.beamEmitterY[1])
                              game.beamEmitterShown[1] = true;
                           if (game.emitterBlinkTicks == 16)
                           {
                              game.attackStep = 1;
                              game.emitterBlinkTicks = 0;
                           }
                        }
                        else
                        {
                           game.beamEmitterShown[0] = false;
                           if (game.beamEmitterY[0] != game.beamEmitterY[1])
                              game.beamEmitterShown[1] = false;
                        }
                     }
                     else if (game.attackStep == 2)
                     {
                        game.emitterBlinkTicks++;
                        if (game.emitterBlinkTicks % 2 == 0)
                        {
                           game.beamEmitterShown[0] = false;
                           game.beamEmitterShown[1] = false;
                           if (game.emitterBlinkTicks == 16)
                           {
                              game.attackPhase = 0;
                              game.attackStep = 0;
                              game.emitterBlinkTicks = 0;
                           }
                        }
                        else
                        {
                           game.beamEmitterShown[0] = true;
                           if (game.beamEmitterY[0] != game.beamEmitterY[1])
                              game.beamEmitterShown[1] = true;
                        }
                     }
                     else
                     {
                        game.attackTimer++;
                        game.beamActive[0] = true;
                        game.beamX[0] = game.beamEmitterX[0] + game.beamEmitterY[0] * 45 / 100 - 13;
                        game.beamY[0] = game.beamEmitterY[0] - 18 + 109 - 20;
                        game.beamHeight[0] = game.beamEmitterY[0];
                        if (game.beamEmitterY[0] != game.beamEmitterY[1])
                        {
                           game.beamActive[1] = true;
                           game.beamX[1] = game.beamEmitterX[1] + game.beamEmitterY[1] * 45 / 100 - 13;
                           game.beamY[1] = game.beamEmitterY[1] - 18 + 109 - 20;
                           game.beamHeight[1] = game.beamEmitterY[1];
                        }
                        if (game.attackTimer > 38)
                        {
                           game.attackTimer = 0;
                           game.beamPower[0] = 0;
                           game.beamActive[0] = false;
                           if (game.beamEmitterY[0] != game.beamEmitterY[1])
                           {
                              game.beamPower[1] = 0;
                              game.beamActive[1] = false;
                           }
                           game.attackStep = 2;
                        }
                        else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                        {
                           if (game.attackTimer != 11 && game.attackTimer != 33)
                           {
                              if (game.attackTimer > 11 && game.attackTimer < 33)
                              {
                                 game.beamPower[0] = 2;
                                 if (game.beamEmitterY[0] != game.beamEmitterY[1])
                                    game.beamPower[1] = 2;
                              }
                           }
                           else
                           {
                              game.beamPower[0] = 1;
                              if (game.beamEmitterY[0] != game.beamEmitterY[1])
                                 game.beamPower[1] = 1;
                           }
                        }
                        else
                        {
                           game.beamPower[0] = 0;
                           if (game.beamEmitterY[0] != game.beamEmitterY[1])
                              game.beamPower[1] = 0;
                        }
                     }
                  }
                  if (game.bossY % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.bossShotActive[j])
                        {
                           game.bossShotActive[j] = true;
                           game.bossShotHits[j] = 0;
                           game.bossShotCounter = (game.bossShotCounter + 1) % 3;
                           if (game.bossShotCounter == 0)
                              game.bossShotArmor[j] = 1;
                           else
                              game.bossShotArmor[j] = 0;
                           game.bossShotRow[j] = (byte) (game.bossY / 10);
                           game.bossShotX[j] = game.bossX + 9;
                           break;
                        }
                  if (game.bossY % 20 == 0 && game.attackPhase != 3)
                     game.attackPhase++;
               }
               else if (bossStage == 5)
               {
                  if (!game.bossMovingDown)
                  {
                     game.bossY -= game.moveSpeed;
                     if (game.bossY < 0)
                        game.bossY = 0;
                  }
                  else
                  {
                     game.bossY += game.moveSpeed;
                     if (game.bossY > 80)
                        game.bossY = 80;
                  }
                  if (game.bossY % 20 == 0)
                  {
                     if (game.attackPhase != 5)
                        game.attackPhase++;
                     if (game.bossY == 80)
                        game.bossMovingDown = false;
                     else if (game.bossY == 0)
                     {
                        game.bossY = 0;
                        game.bossMovingDown = true;
                     }
                     else if (game.bossY > 0 && game.bossY < 80)
                     {
                        // Between the ends, the boss turns toward the player's lane (playerLanePosition / 3)
                        // at each lane stop.
                        if (game.bossY / 10 / 2 > game.playerLanePosition / 3)
                           game.bossMovingDown = false;
                        else if (game.bossY / 10 / 2 < game.playerLanePosition / 3)
                           game.bossMovingDown = true;
                     }
                  }
                  if (game.attackPhase == 5)
                  {
                     if (game.attackStep == 0)
                     {
                        if (game.emitterBlinkTicks == 0)
                        {
                           game.beamEmitterX[0] = 140;
                           game.beamEmitterY[0] = 20 * (game.playerLanePosition / 3);
                        }
                        game.emitterBlinkTicks++;
                        if (game.emitterBlinkTicks % 2 == 0)
                        {
                           game.beamEmitterShown[0] = true;
                           if (game.emitterBlinkTicks == 16)
                           {
                              game.attackStep = 1;
                              game.emitterBlinkTicks = 0;
                           }
                        }
                        else
                           game.beamEmitterShown[0] = false;
                     }
                     else if (game.attackStep == 2)
                     {
                        game.emitterBlinkTicks++;
                        if (game.emitterBlinkTicks % 2 == 0)
                        {
                           game.beamEmitterShown[0] = false;
                           if (game.emitterBlinkTicks == 16)
                           {
                              game.attackPhase = 0;
                              game.attackStep = 0;
                              game.emitterBlinkTicks = 0;
                           }
                        }
                        else
                           game.beamEmitterShown[0] = true;
                     }
                     else
                     {
                        game.attackTimer++;
                        game.beamActive[0] = true;
                        game.beamX[0] = game.beamEmitterX[0] + game.beamEmitterY[0] * 45 / 100 - 13;
                        game.beamY[0] = game.beamEmitterY[0] - 18 + 109 - 20;
                        game.beamHeight[0] = game.beamEmitterY[0];
                        if (game.attackTimer > 38)
                        {
                           game.attackTimer = 0;
                           game.beamPower[0] = 0;
                           game.beamActive[0] = false;
                           game.attackStep = 2;
                        }
                        else if (game.attackTimer >= 10 && game.attackTimer <= 33)
                        {
                           if (game.attackTimer != 11 && game.attackTimer != 33)
                           {
                              if (game.attackTimer > 11 && game.attackTimer < 33)
                                 game.beamPower[0] = 2;
                           }
                           else
                              game.beamPower[0] = 1;
                        }
                        else
                           game.beamPower[0] = 0;
                     }
                  }
                  if (game.bossY % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.bossShotActive[j])
                        {
                           game.bossShotActive[j] = true;
                           game.bossShotHits[j] = 0;
                           game.bossShotArmor[j] = 0;
                           game.bossShotRow[j] = (byte) (game.bossY / 10);
                           game.bossShotX[j] = game.bossX + 9;
                           break;
                        }
               }
               else if (bossStage == 7)
               {
                  if (!game.bossMovingDown)
                  {
                     game.bossY -= game.moveSpeed;
                     if (game.bossY < 0)
                        game.bossY = 0;
                  }
                  else
                  {
                     game.bossY += game.moveSpeed;
                     if (game.bossY > 80)
                        game.bossY = 80;
                  }
                  if (game.bossY % 20 == 0)
                  {
                     if (game.attackPhase != 3)
                        game.attackPhase++;
                     if (game.bossY == 80)
                        game.bossMovingDown = false;
                     else if (game.bossY == 0)
                     {
                        game.bossY = 0;
                        game.bossMovingDown = true;
                     }
                     else if (game.bossY > 0 && game.bossY < 80)
                     {
                        if ((game.bossY / 10) / 2 > game.playerLanePosition / 3)
                           game.bossMovingDown = false;
                        else if ((game.bossY / 10) / 2 < game.playerLanePosition / 3)
                           game.bossMovingDown = true;
                     }
                  }
                  if (game.attackPhase == 3)
                  {
                     if (game.attackStep == 0)
                     {
                        if (game.emitterBlinkTicks == 0)
                        {
                           game.beamEmitterX[0] = 140;
                           game.beamEmitterY[0] = 20 * (game.playerLanePosition / 3);
                           game.beamEmitterX[1] = 140;
                           // The offsets from the player lane are 1 or 2 for this beam and 3 or 4
                           // for the next, taken mod 5. Neither is ever 0, and the two sets never
                           // overlap, so the three lanes are always distinct. Example: player lane
                           // 2 gives lanes 3 or 4 and 0 or 1. That is why this stage needs no
                           // beamEmitterY comparison, unlike stage 4.
                           game.beamEmitterY[1] = 20 * ((game.playerLanePosition / 3 + Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) + 1) % 5);
                           game.beamEmitterX[2] = 140;
                           game.beamEmitterY[2] = 20 * ((game.playerLanePosition / 3 + Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) + 3) % 5);
                        }
                        game.emitterBlinkTicks++;
                        if (game.emitterBlinkTicks % 2 == 0)
                        {
                           for (int j = 0; j < 3; j++)
                              game.beamEmitterShown[j] = true;
                           if (game.emitterBlinkTicks == 16)
                           {
                              game.attackStep = 1;
                              game.emitterBlinkTicks = 0;
                           }
                        }
                        else
                           for (int j = 0; j < 3; j++)
                              game.beamEmitterShown[j] = false;
                     }
                     else if (game.attackStep != 2)
                     {
                        game.attackTimer++;
                        for (int j = 0; j < 3; j++)
                        {
                           game.beamActive[j] = true;
                           game.beamX[j] = game.beamEmitterX[j] + game.beamEmitterY[j] * 45 / 100 - 13;
                           game.beamY[j] = game.beamEmitterY[j] - 18 + 109 - 20;
                           game.beamHeight[j] = game.beamEmitterY[j];
                           if (game.attackTimer > 38)
                           {
                              game.attackTimer = 0;
                              game.beamPower[0] = 0;
                              game.beamActive[0] = false;
                              game.beamPower[1] = 0;
                              game.beamActive[1] = false;
                              game.beamPower[2] = 0;
                              game.beamActive[2] = false;
                              game.attackStep = 2;
                              break;
                           }
                           if (game.attackTimer >= 10 && game.attackTimer <= 33)
                           {
                              if (game.attackTimer != 11 && game.attackTimer != 33)
                              {
                                 if (game.attackTimer > 11 && game.attackTimer < 33)
                                    game.beamPower[j] = 2;
                              }
                              else
                                 game.beamPower[j] = 1;
                           }
                           else
                              game.beamPower[j] = 0;
                        }
                     }
                     else
                     {
                        game.emitterBlinkTicks++;
                        if (game.emitterBlinkTicks % 2 == 0)
                        {
                           for (int j = 0; j < 3; j++)
                              game.beamEmitterShown[j] = false;
                           if (game.emitterBlinkTicks == 16)
                           {
                              game.attackPhase = 0;
                              game.attackStep = 0;
                              game.emitterBlinkTicks = 0;
                           }
                        }
                        else
                           for (int j = 0; j < 3; j++)
                              game.beamEmitterShown[j] = true;
                     }
                  }
                  if (game.bossY % 20 == 0)
                     for (int j = 0; j < 10; j++)
                        if (!game.bossShotActive[j])
                        {
                           game.bossShotActive[j] = true;
                           game.bossShotHits[j] = 0;
                           game.bossShotArmor[j] = 0;
                           game.bossShotRow[j] = (byte) (game.bossY / 10);
                           game.bossShotX[j] = game.bossX + 9;
                           break;
                        }
               }
            }
            // In the boss fight, explosionFrame[0..5] and collectEffectFrame[0..5] are the frame counters of
            // shotExplosionActive and burstActive entries. Outside it, the same arrays count frames for
            // obstacleExplosionActive and collectEffectActive. Each effect lasts 4 ticks.
            for (int i = 0; i < 6; i++)
            {
               if (game.shotExplosionActive[i])
               {
                  game.explosionFrame[i]++;
                  game.shotExplosionX[i] -= game.scrollSpeed / 2;
                  if (game.explosionFrame[i] > 3)
                     game.shotExplosionActive[i] = false;
               }
               if (game.burstActive[i])
               {
                  game.collectEffectFrame[i]++;
                  game.burstX[i] -= game.scrollSpeed / 2;
                  if (game.collectEffectFrame[i] > 3)
                     game.burstActive[i] = false;
               }
               if (game.dropActive[i])
               {
                  game.dropX[i] -= game.scrollSpeed / 2;
                  if (game.dropX[i] + 8 + 32 < 0)
                     game.dropActive[i] = false;
               }
            }
            for (int i = 0; i < 5; i++)
            {
               // A shot is only fired when playerLanePosition % 3 == 0 and jumpHeight is 0, so playerShotY is
               // 67 + lane * 20. Example: playerLanePosition 6 gives playerY 114, playerShotY 107 and lane
               // (107 - 67) / 20 = 2.
               int lane = (game.playerShotY[i] - 67) / 20;
               if (game.playerShotActive[i])
                  for (int k = 0; k < 10; k++)
                     if (game.bossShotActive[k] && lane == game.bossShotRow[k] / 2
                           && (game.playerShotX[i] - 6 - 30 > game.bossShotX[k] - 12 && game.playerShotX[i] - 6 - 30 < game.bossShotX[k] + 12
                           || game.playerShotX[i] + 6 + 10 > game.bossShotX[k] - 12 && game.playerShotX[i] + 6 + 10 < game.bossShotX[k] + 12
                           || game.playerShotX[i] - 6 - 30 < game.bossShotX[k] - 12 && game.playerShotX[i] + 6 + 10 > game.bossShotX[k] + 12
                           || game.playerShotX[i] - 6 - 30 > game.bossShotX[k] - 12 && game.playerShotX[i] + 6 + 10 < game.bossShotX[k] + 12))
                     {
                        game.playerShotActive[i] = false;
                        game.bossShotHits[k]++;
                        // bossShotHits counts hits taken and bossShotArmor is the number of extra hits. A
                        // shot is destroyed when hits exceed bossShotArmor and leaves an explosion and
                        // a drop in free slots. Either is skipped if all six of its slots are
                        // busy.
                        if (game.bossShotHits[k] > game.bossShotArmor[k])
                        {
                           game.bossShotActive[k] = false;
                           int m = 0;
                           while (m < 6)
                           {
                              if (game.shotExplosionActive[m])
                              {
                                 m++;
                                 continue;
                              }
                              game.shotExplosionActive[m] = true;
                              game.explosionFrame[m] = 0;
                              game.shotExplosionX[m] = game.bossShotX[k];
                              game.shotExplosionLane[m] = (byte) (game.bossShotRow[k] / 2);
                              break;
                           }
                           int n = 0;
                           while (n < 6)
                           {
                              if (!game.dropActive[n])
                              {
                                 game.dropActive[n] = true;
                                 game.dropRow[n] = game.bossShotRow[k];
                                 game.dropX[n] = game.bossShotX[k];
                                 break;
                              }
                              n++;
                           }
                           break;
                        }
                        game.showHitSpark(game.bossShotX[k] - game.scrollSpeed / 2, game.playerShotY[i]);
                        break;
                     }
               if (game.playerShotActive[i])
                  for (int k = 0; k < 3; k++)
                     if (game.beamEmitterShown[k] && (game.playerShotY[i] - 67) / 10 == game.beamEmitterY[k] / 10
                           && (game.playerShotX[i] - 6 - 15 > game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 - 12
                           && game.playerShotX[i] - 6 - 15 < game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 + 12
                           || game.playerShotX[i] + 6 > game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 - 12
                           && game.playerShotX[i] + 6 < game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 + 12
                           || game.playerShotX[i] - 6 - 15 < game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 - 12
                           && game.playerShotX[i] + 6 > game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 + 12
                           || game.playerShotX[i] - 6 - 15 > game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 - 12
                           && game.playerShotX[i] + 6 < game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100 + 12))
                     {
                        game.playerShotActive[i] = false;
                        game.showHitSpark(game.beamEmitterX[k] + game.beamEmitterY[k] * 45 / 100, game.playerShotY[i]);
                     }
               // `<<` binds looser than `/` and tighter than `==`, so this tests bossY / 10
               // against lane * 2 and lane * 2 + 1. Example: lane 2 hits the boss for bossY
               // 40..59.
               if (game.playerShotActive[i] && (game.bossY / 10 == (game.playerShotY[i] - 67) / 20 << 1
                     || game.bossY / 10 == ((game.playerShotY[i] - 67) / 20 << 1) + 1) && game.bossX + lane * 9 < game.playerShotX[i])
               {
                  game.playerShotActive[i] = false;
                  game.showHitSpark(game.bossX + game.bossY * 45 / 100 + 18, game.playerShotY[i]);
                  // The boss only loses hit points after its entrance and while timeUp is not set.
                  // Reaching 0 adds 10000 to baseScore once.
                  if (game.bossEntranceOffset == 0 && game.bossHitPoints > 0 && !game.timeUp)
                  {
                     game.bossHitPoints--;
                     if (game.bossHitPoints <= 0)
                     {
                        game.baseScore += 10000;
                        game.sound.stopMusic();
                        game.sound.playMusic(8, false);
                     }
                  }
               }
            }
            if (!game.invincible && !game.runOver)
            {
               // Each lane accepts the playerLanePosition values that round to it by (playerLanePosition + 1) / 3:
               // lane 0 takes 0..1, lane 1 takes 2..4, and so on up to lane 4, which takes 11..12.
               // A player moving between lanes is caught by the nearer one.
               for (int i = 0; i < 10; i++)
                  if (game.bossShotActive[i] && (game.bossShotRow[i] / 2 == 0 && (game.playerLanePosition == 0 || game.playerLanePosition == 1)
                        || game.bossShotRow[i] / 2 == 1 && (game.playerLanePosition == 2 || game.playerLanePosition == 3 || game.playerLanePosition == 4)
                        || game.bossShotRow[i] / 2 == 2 && (game.playerLanePosition == 5 || game.playerLanePosition == 6 || game.playerLanePosition == 7)
                        || game.bossShotRow[i] / 2 == 3 && (game.playerLanePosition == 8 || game.playerLanePosition == 9 || game.playerLanePosition == 10)
                        || game.bossShotRow[i] / 2 == 4 && (game.playerLanePosition == 11 || game.playerLanePosition == 12)) && game.overlapsPlayer(game.bossShotX[i]))
                  {
                     game.onPlayerHit(true);
                     game.bossShotHits[i] = (byte) (game.bossShotArmor[i] + 1);
                     game.bossShotActive[i] = false;
                     for (int j = 0; j < 6; j++)
                        if (!game.shotExplosionActive[j])
                        {
                           game.shotExplosionActive[j] = true;
                           game.explosionFrame[j] = 0;
                           game.shotExplosionX[j] = game.bossShotX[i];
                           game.shotExplosionLane[j] = (byte) (game.bossShotRow[i] / 2);
                           break;
                        }
                  }
               // A beam hurts only while its value is above 0, and only a player in its lane
               // (beamHeight / 20).
               for (int i = 0; i < 3; i++)
                  if (game.beamActive[i] && game.beamPower[i] > 0)
                  {
                     if ((game.beamHeight[i] / 10) / 2 == game.playerLanePosition / 3)
                        game.onPlayerHit(true);
                     for (int j = 0; j < 10; j++)
                        if (game.bossShotActive[j] && (game.beamHeight[i] / 10) == game.bossShotRow[j] && game.bossShotX[j] < game.beamX[i])
                        {
                           game.bossShotActive[j] = false;
                           for (int k = 0; k < 6; k++)
                              if (!game.shotExplosionActive[k])
                              {
                                 game.shotExplosionActive[k] = true;
                                 game.explosionFrame[k] = 0;
                                 game.shotExplosionX[k] = game.bossShotX[j];
                                 game.shotExplosionLane[k] = (byte) (game.bossShotRow[j] / 2);
                                 break;
                              }
                        }
                  }
            }
            if (game.jumpTimer != 0)
            {
               game.jumpTimer--;
               // jumpTimer 17 is a jump. jumpHeight traces a symmetric arc over ticks 16..1 (4,
               // 8, 11, 14, 16, 18, 19, 20 and back), peaking at 20 px. playerY subtracts it.
               if (game.jumpTimer == 17)
               {
                  game.jumpHeight = 0;
                  game.animFrame = 61;
               }
               else if (game.jumpTimer != 0)
               {
                  game.animFrame = 75 + game.jumpTimer % 4;
                  if (game.jumpTimer != 1 && game.jumpTimer != 16)
                  {
                     if (game.jumpTimer != 2 && game.jumpTimer != 15)
                     {
                        if (game.jumpTimer != 3 && game.jumpTimer != 14)
                        {
                           if (game.jumpTimer != 4 && game.jumpTimer != 13)
                           {
                              if (game.jumpTimer != 5 && game.jumpTimer != 12)
                              {
                                 if (game.jumpTimer != 6 && game.jumpTimer != 11)
                                 {
                                    if (game.jumpTimer != 7 && game.jumpTimer != 10)
                                    {
                                       if (game.jumpTimer == 8 || game.jumpTimer == 9)
                                          game.jumpHeight = 20;
                                    }
                                    else
                                       game.jumpHeight = 19;
                                 }
                                 else
                                    game.jumpHeight = 18;
                              }
                              else
                                 game.jumpHeight = 16;
                           }
                           else
                              game.jumpHeight = 14;
                        }
                        else
                           game.jumpHeight = 11;
                     }
                     else
                        game.jumpHeight = 8;
                  }
                  else
                     game.jumpHeight = 4;
               }
               else if (game.jumpTimer == 0)
                  game.jumpHeight = 0;
            }
         }

         else
         {
            for (int i = 0; i < obstacleCount; i++)
               if (obstacleColumn[i] > -(layerScroll[2] / 32) - 2 && obstacleColumn[i] < -(layerScroll[2] / 32) + 10 && obstacleRowFrom[i] != obstacleRowTo[i])
               {
                  if (!obstacleMovingDown[i])
                  {
                     obstacleStepTimer[i]++;
                     if (obstacleStepTimer[i] == 5 || obstacleRow[i] % 2 == 1)
                     {
                        obstacleStepTimer[i] = 0;
                        obstacleRow[i]--;
                        if (obstacleRow[i] < 0)
                        {
                           obstacleRow[i] = 0;
                           obstacleMovingDown[i] = true;
                        }
                     }
                  }
                  else
                  {
                     obstacleStepTimer[i]++;
                     if (obstacleStepTimer[i] == 5 || obstacleRow[i] % 2 == 1)
                     {
                        obstacleStepTimer[i] = 0;
                        obstacleRow[i]++;
                        if (obstacleRow[i] > 8)
                        {
                           obstacleRow[i] = 8;
                           obstacleMovingDown[i] = false;
                        }
                     }
                  }
               }
            int flag = 0;
            if (jumpTimer == 0)
            {
               // (playerLanePosition + 1) / 3 rounds to the nearest lane. Only items in that lane are
               // scanned.
               int j = (playerLanePosition + 1) / 3 * 3;
               for (int k = 0; k < 5; k++)
                  if (j / 3 == k)
                  {
                     for (int p = 0; p < laneItemCounts[k]; p++)
                     {
                        int q;
                        // q and r are the left and right screen edges of item p, with items 32 px
                        // wide on the same grid as layerScroll[2]. Example: column 25, scroll
                        // -640, playerLanePosition 6 and scrollSpeed 20 give q 178 and r 210.
                        int r = (q = (lanePositions[k][p] << 5) + layerScroll[2] + playerLanePosition * 3 - (scrollSpeed - 20)) + 32;
                        if (scrollSpeed > 20)
                           q -= scrollSpeed - 20;
                        if (lanePositions[k][p] > -(layerScroll[2] / 32) - 2 && lanePositions[k][p] < -(layerScroll[2] / 32) + 10
                              && (q <= playerX + 12 && q >= playerX || r <= playerX + 12 && r >= playerX || q <= playerX && r >= playerX)
                              && (flag = laneKinds[k][p] + 1) >= 3)
                           break;
                     }
                  }
            }

            else
               jumpTimer--;
            if (runOver)
               flag = 0;
            if (flag == 1)
            {
               scrollSpeed += 15;
               holdTimer = 20;
               if (scrollSpeed > 35)
                  scrollSpeed = 35;
               fireTimer = 0;
            }
            else if (flag == 2)
            {
               scrollSpeed -= 15;
               holdTimer = 20;
               comboStreak = 0;
               if (scrollSpeed < 5)
                  scrollSpeed = 5;
            }
            else if (flag == 4)
            {
               // flag 4 starts a jump and snaps playerLanePosition to the lane stop nearest by the same
               // rounding, ending any lane change.
               jumpTimer = 17;
               fireTimer = 0;
               if (playerLanePosition < 2)
                  playerLanePosition = 0;
               else if (playerLanePosition < 5)
                  playerLanePosition = 3;
               else if (playerLanePosition < 8)
                  playerLanePosition = 6;
               else if (playerLanePosition < 11)
                  playerLanePosition = 9;
               else
                  playerLanePosition = 12;
               lastLaneStop = playerLanePosition;
            }
            else if (flag == 3 && !fellInHole)
            {
               runOver = true;
               setSoftKeyLabels(0, 0);
               pendingSteps = 2;
               phase = 1;
               fadeStep = 0;
               fellInHole = true;
               playerLanePosition = (playerLanePosition + 1) / 3 * 3;
               lastLaneStop = playerLanePosition;
               sound.vibrate(10);
            }
            if (jumpTimer == 17)
            {
               jumpHeight = 0;
               animFrame = 61;
            }
            else if (jumpTimer != 0)
            {
               animFrame = 75 + jumpTimer % 4;
               if (jumpTimer != 1 && jumpTimer != 16)
               {
                  if (jumpTimer != 2 && jumpTimer != 15)
                  {
                     if (jumpTimer != 3 && jumpTimer != 14)
                     {
                        if (jumpTimer != 4 && jumpTimer != 13)
                        {
                           if (jumpTimer != 5 && jumpTimer != 12)
                           {
                              if (jumpTimer != 6 && jumpTimer != 11)
                              {
                                 if (jumpTimer != 7 && jumpTimer != 10)
                                 {
                                    if (jumpTimer == 8 || jumpTimer == 9)
                                       jumpHeight = 20;
                                 }
                                 else
                                    jumpHeight = 19;
                              }
                              else
                                 jumpHeight = 18;
                           }
                           else
                              jumpHeight = 16;
                        }
                        else
                           jumpHeight = 14;
                     }
                     else
                        jumpHeight = 11;
                  }
                  else
                     jumpHeight = 8;
               }
               else
                  jumpHeight = 4;
            }
            else if (jumpTimer == 0)
               jumpHeight = 0;
            for (int i = 0; i < 12; i++)
            {
               if (obstacleExplosionActive[i])
               {
                  explosionFrame[i]++;
                  if (explosionFrame[i] > 3)
                     obstacleExplosionActive[i] = false;
               }
               if (collectEffectActive[i])
               {
                  collectEffectFrame[i]++;
                  if (collectEffectFrame[i] > 3)
                     collectEffectActive[i] = false;
               }
            }
            for (int i = 0; i < obstacleCount; i++)
               if (obstacleHits[i] < obstacleArmor[i] + 1 && obstacleColumn[i] > -(layerScroll[2] / 32) - 2 && obstacleColumn[i] < -(layerScroll[2] / 32) + 10)
                  for (int k = 0; k < 9; k++)
                     if (obstacleRow[i] == k)
                     {
                        if (k % 2 == 0)
                        {
                           // The shot's back edge reaches back by scrollSpeedAtFire + scrollSpeed more than
                           // in the boss checks. That is roughly one tick of its own travel, so it
                           // cannot step over an obstacle between two ticks.
                           for (int p = 0; p < 5; p++)
                              if (playerShotActive[p] && (playerShotY[p] - 67) / 20 == k / 2
                                    && (playerShotX[p] - (6 + scrollSpeedAtFire + scrollSpeed) <= (obstacleColumn[i] << 5) + layerScroll[2] + 20 + 12
                                    && playerShotX[p] - (6 + scrollSpeedAtFire + scrollSpeed) >= (obstacleColumn[i] << 5) + layerScroll[2] + 20 - 12
                                    || playerShotX[p] + 6 >= (obstacleColumn[i] << 5) + layerScroll[2] + 20 - 12
                                    && playerShotX[p] + 6 <= (obstacleColumn[i] << 5) + layerScroll[2] + 20 + 12
                                    || playerShotX[p] - (6 + scrollSpeedAtFire + scrollSpeed) <= (obstacleColumn[i] << 5) + layerScroll[2] + 20 - 12
                                    && playerShotX[p] + 6 >= (obstacleColumn[i] << 5) + layerScroll[2] + 20 + 12))
                              {
                                 playerShotActive[p] = false;
                                 obstacleHits[i]++;
                                 if (obstacleHits[i] > obstacleArmor[i])
                                 {
                                    int q = 0;
                                    while (q < 12)
                                    {
                                       if (obstacleExplosionActive[q])
                                       {
                                          q++;
                                          continue;
                                       }
                                       obstacleExplosionActive[q] = true;
                                       explosionFrame[q] = 0;
                                       obstacleExplosionColumn[q] = obstacleColumn[i];
                                       obstacleExplosionLane[q] = (byte) (obstacleRow[i] / 2);
                                       break;
                                    }
                                    baseScore += (obstacleArmor[i] + 1) * 100;
                                 }
                                 else
                                    showHitSpark(obstacleColumn[i], playerShotY[p]);
                              }
                        }
                        // Unlike the boss shots, this uses playerLanePosition / 3 without rounding. During a
                        // lane change the player still counts as being in the lane being left.
                        if (!invincible && obstacleHits[i] <= obstacleArmor[i] && playerLanePosition / 3 == k / 2
                              && overlapsPlayer((obstacleColumn[i] << 5) + layerScroll[2] + k / 2 * 9))
                        {
                           if (jumpTimer == 0 && scrollSpeed <= 20)
                           {
                              onPlayerHit(false);
                              comboStreak = 0;
                           }
                           else if (scrollSpeed > 20)
                           {
                              comboStreak++;
                              if (comboStreak > 1)
                                 for (int q = 0; q < 10; q++)
                                    if (!slotUsed[q])
                                    {
                                       slotUsed[q] = true;
                                       messageY[q] = playerY;
                                       messageOffset[q] = 0;
                                       messageTexts[q] = "x" + comboStreak;
                                       break;
                                    }
                           }
                           else
                              comboStreak = 0;
                           obstacleHits[i] = (byte) (obstacleArmor[i] + 1);
                           int q = 0;
                           while (q < 12)
                           {
                              if (obstacleExplosionActive[q])
                              {
                                 q++;
                                 continue;
                              }
                              obstacleExplosionActive[q] = true;
                              explosionFrame[q] = 0;
                              obstacleExplosionColumn[q] = obstacleColumn[i];
                              obstacleExplosionLane[q] = (byte) (obstacleRow[i] / 2);
                              break;
                           }
                           if (comboStreak > 0)
                              baseScore += (obstacleArmor[i] + 1) * 100 * comboStreak;
                           else
                              baseScore += (obstacleArmor[i] + 1) * 100;
                        }
                     }
         }
        shiftSlots(0);
         // The screen effect runs for 21 ticks. lostPickupCount (the pickups held when hit) sets how
         // many bars move: 1, 2, 3, or 4 for levels above 3. Bars rise for the first 4 ticks, then
         // fall 20 px per tick.
         if (lostPickupTicks > 20)
         {
            lostPickupTicks = 0;
            lostPickupsActive = false;
            lostPickupCount = 0;
         }
         if (lostPickupsActive)
         {
            lostPickupTicks++;
            if (lostPickupCount > 3)
            {
               if (lostPickupTicks < 5)
               {
                  lostPickupY[0] -= 5;
                  lostPickupY[1] -= 5;
                  lostPickupY[2] -= 10;
                  lostPickupY[3] -= 10;
               }
               else
               {
                  lostPickupY[0] += 20;
                  lostPickupY[1] += 20;
                  lostPickupY[2] += 20;
                  lostPickupY[3] += 20;
               }
               lostPickupX[0] += 8;
               lostPickupX[1] -= 8;
               lostPickupX[2] += 3;
               lostPickupX[3] -= 3;
            }
            else if (lostPickupCount > 2)
            {
               if (lostPickupTicks < 5)
               {
                  lostPickupY[0] -= 5;
                  lostPickupY[1] -= 5;
                  lostPickupY[2] -= 10;
               }
               else
               {
                  lostPickupY[0] += 20;
                  lostPickupY[1] += 20;
                  lostPickupY[2] += 20;
               }
               lostPickupX[0] += 5;
               lostPickupX[1] -= 5;
            }
            else if (lostPickupCount > 1)
            {
               if (lostPickupTicks < 5)
               {
                  lostPickupY[0] -= 10;
                  lostPickupY[1] -= 10;
               }
               else
               {
                  lostPickupY[0] += 20;
                  lostPickupY[1] += 20;
               }
               lostPickupX[0] += 3;
               lostPickupX[1] -= 3;
            }
            else if (lostPickupTicks < 5)
               lostPickupY[0] -= 10;
            else
               lostPickupY[0] += 20;
         }
         if (invincible && !knockedDown)
         {
            invincibleTicks++;
            if (invincibleTicks > 20)
            {
               invincible = false;
               invincibleTicks = 0;
            }
         }
         if (hit)
         {
            hit = false;
            invincible = true;
            if (!lostPickupsActive)
            {
               lostPickupsActive = true;
               lostPickupCount = (byte) pickupCount;
               lostPickupTicks = 0;
               for (int i = 0; i < 4; i++)
               {
                  lostPickupX[i] = playerX;
                  lostPickupY[i] = playerY;
               }
            }
            pickupCount = 0;
         }
         if (bossFight)
         {
            for (int i = 0; i < 6; i++)
               if (dropActive[i] && dropRow[i] / 2 == (playerLanePosition + 1) / 3 && overlapsPlayer(dropX[i] - 20))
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
                     burstX[j] = dropX[i];
                     burstRow[j] = dropRow[i];
                     collectEffectFrame[j] = 0;
                     break;
                  }
                  pickupCount++;
                  if (pickupCount > 99)
                     pickupCount = 99;
                  dropActive[i] = false;
               }
         }
         else
            collectPickups((playerLanePosition + 1) / 3);
         // lastLaneStop is the lane stop last reached. A held key moves playerLanePosition one step off the
         // stop, and these two checks keep stepping it in that direction until the next multiple
         // of 3. Example: 3 → 4 on the input tick, then 5 and 6, after which lastLaneStop becomes 6.
         if (playerLanePosition > lastLaneStop)
         {
            playerLanePosition++;
            if (playerLanePosition % 3 == 0)
               lastLaneStop = playerLanePosition;
         }
         if (playerLanePosition < lastLaneStop)
         {
            playerLanePosition--;
            if (playerLanePosition % 3 == 0)
               lastLaneStop = playerLanePosition;
         }
         // Lane input is only taken at a lane stop, and not while jumping, firing, in the
         // countdown or after fellInHole. Held keys repeat, so holding moves lane after lane.
         if (playerLanePosition % 3 == 0 && jumpTimer == 0 && fireTimer == 0 && !knockedDown && !fellInHole)
         {
            if (GameCanvas.isHeld(1))
            {
               playerLanePosition--;
               if (playerLanePosition < 0)
                  playerLanePosition = 0;
            }
            else
            {
               if (GameCanvas.isHeld(4))
               {
                  playerLanePosition++;
                  if (playerLanePosition > 12)
                     playerLanePosition = 12;
               }
            }
         }
         // playerX shifts 3 px per playerLanePosition step. playerY is 20 px per lane plus 7 px per step
         // between lanes, minus the jump height. Example: playerLanePosition 4 gives x 44 and y 74 + 20 + 7
         // = 101.
         playerX = 32 + playerLanePosition * 3;
         playerY = 74 + playerLanePosition / 3 * 20 - jumpHeight;
         if (playerLanePosition % 3 != 0)
            playerY += playerLanePosition % 3 * 7;
         if (jumpTimer == 0)
         {
            if (holdTimer != 0)
            {
               holdTimer--;
               if (holdTimer < 0)
                  holdTimer = 0;
            }
            // scrollSpeed drifts by 1 per tick toward 20 once holdTimer is below 15. A change sets
            // holdTimer to 20, giving 5 steady ticks and then 15 drifting ticks. That is why the
            // caps are 35 and 5: 35 - 15 = 20 and 5 + 15 = 20, so the drift ends at 20 exactly as
            // holdTimer reaches 0.
            if (scrollSpeed > 20 && holdTimer < 15)
               scrollSpeed--;
            if (scrollSpeed < 20 && holdTimer < 15)
               scrollSpeed++;
            // Near the end of the fade countdown, and for good after fellInHole, the scroll stops.
            if (runOver && pendingSteps < 4)
            {
               scrollSpeed = 0;
               comboStreak = 0;
            }
            if (!knockedDown && !runOver)
            {
               // With holdTimer at 0 outside the countdown and the fade, scrollSpeed snaps to the base
               // speed 20.
               if (holdTimer == 0)
               {
                  scrollSpeed = 20;
                  comboStreak = 0;
               }
               if (scrollSpeed == 20)
                  holdTimer = 0;
            }
            if (fellInHole)
            {
               scrollSpeed = 0;
               comboStreak = 0;
            }
         }
         // The far layer moves scrollSpeed / 10 per tick. Below 10 it still moves 1 px every second
         // tick, even when stopped.
         layerScroll[0] -= scrollSpeed / 10;
         if (scrollSpeed / 10 == 0 && gameTick % 2 == 1)
            layerScroll[0]--;
         layerScroll[1] -= scrollSpeed;
         layerScroll[2] -= scrollSpeed;
         scrollX -= scrollSpeed;
         // sectionRepeatsLeft counts the remaining repeats of the section. When its end has scrolled past, the
         // scroll wraps and the obstacle hit arrays are reallocated, so every obstacle is intact
         // again on the next pass.
         if (sectionRepeatsLeft >= 0)
         {
            if (levelLength + layerScroll[2] + 64 < 0)
            {
               sectionRepeatsLeft--;
               if (sectionRepeatsLeft >= 0)
                  layerScroll[2] = layerScroll[2] % 248 + 248 + 62;
               pickupCollected = null;
               obstacleHits = null;
               obstacleStepTimer = null;
               System.gc();
               pickupCollected = new boolean[5][maxLanePickups];
               obstacleHits = new byte[obstacleCount];
               obstacleStepTimer = new byte[obstacleCount];
            }
         }
         else if (!bossFight)
         {
            // Once the repeats run out, the scrolling section ends: the arrays are reset,
            // startBoss starts the boss fight, and music 6 plays except at level 6.
            bossFight = true;
            pickupCollected = null;
            obstacleHits = null;
            obstacleStepTimer = null;
            System.gc();
            pickupCollected = new boolean[5][maxLanePickups];
            obstacleHits = new byte[obstacleCount];
            obstacleStepTimer = new byte[obstacleCount];
            startBoss(level);
            if (level != 6)
            {
               sound.stopMusic();
               sound.playMusic(6, false);
            }
         }
      }
      if (pausePage != 1 && runOver && pendingSteps == 0)
      {
         if (phase != 0)
         {
            fadeStep++;
            if (fadeStep > 2)
            {
               fadeStep = 0;
               phase = 0;
               setSoftKeyLabels(6, 7);
               sound.playMusic(5, false);
            }
         }
         else
         {
            // Key 48 restarts: obstacle arrays are rebuilt and beams and shots cleared before
            // resetRun. Key 64 returns to the title.
            if (GameCanvas.isPressed(48))
            {
               jumpTimer = 0;
               setSoftKeyLabels(0, 0);
               screenMode = 2;
               state = 2;
               sound.playMusic(3, false);
               pickupCollected = null;
               obstacleHits = null;
               obstacleStepTimer = null;
               beamActive[0] = false;
               beamActive[1] = false;
               beamActive[2] = false;
               sparkActive = false;
               for (int j = 0; j < 5; j++)
                  playerShotActive[j] = false;
               pickupCollected = new boolean[5][maxLanePickups];
               obstacleHits = new byte[obstacleCount];
               obstacleStepTimer = new byte[obstacleCount];
               resetRun();
            }

            else
            {
               if (GameCanvas.isPressed(64))
                  resetToTitle();
            }
         }
      }

      // level clock counts down while the run is active
      if (state == 1 && pausePage == 0 && !runOver)
      {
         distance += scrollSpeed;
         if (!bossFight || bossHitPoints > 0)
         {
            if (!timeUp)
            {
               centiseconds -= 10;
               if (centiseconds < 0)
               {
                  centiseconds += 100;
                  seconds--;
                  if (seconds < 0)
                  {
                     seconds += 60;
                     // Underflowing at 0 minutes sets timeUp, and the block below then zeroes the
                     // clock in the same tick, so the 60 added to seconds above never shows.
                     if (minutes > 0)
                        minutes--;
                     else
                        timeUp = true;
                  }
               }
            }
            if (timeUp)
            {
               minutes = 0;
               seconds = 0;
               centiseconds = 0;
            }
         }
      }
   }

    private void onPlayerHit(boolean keepSpeed) {
        // With pickups left the round restarts at stage progress 3. Otherwise the game-over path
        // sets progress 6 and screen state 1, and always stops the scroll.
        if (pickupCount > 0) {
            knockedDown = true;
            pendingSteps = 3;
            // keepSpeed keeps the scroll speed across the restart. Without it the scroll stops
            // until the countdown restores it.
            if (!keepSpeed) {
                scrollSpeed = 0;
            }
            comboStreak = 0;
            hit = true;
        } else {
            pendingSteps = 6;
            phase = 1;
            fadeStep = 0;
            knockedDown = true;
            runOver = true;
            setSoftKeyLabels(0, 0);
            scrollSpeed = 0;
            comboStreak = 0;
        }
        sound.vibrate(10);
    }

    private boolean overlapsPlayer(int x) {
        if (playerX - 12 > x && playerX - 12 < x + 32 || playerX + 12 > x && playerX + 12 < x + 32) {
            return true;
        }
        return false;
    }

    private void resetRun() {
        beamPower = null;
        beamX = null;
        beamY = null;
        beamHeight = null;
        beamActive = null;
        lostPickupsActive = false;
        lostPickupCount = 0;
        lostPickupX = null;
        lostPickupY = null;
        lostPickupTicks = 0;
        beamEmitterShown = null;
        beamEmitterX = null;
        beamEmitterY = null;
        collectEffectFrame = null;
        collectEffectActive = null;
        collectEffectLane = null;
        collectEffectColumn = null;
        obstacleExplosionActive = null;
        obstacleExplosionColumn = null;
        obstacleExplosionLane = null;
        explosionFrame = null;
        bossShotActive = null;
        bossShotRow = null;
        bossShotX = null;
        bossShotArmor = null;
        bossShotHits = null;
        dropActive = null;
        dropRow = null;
        dropX = null;
        shotExplosionActive = null;
        shotExplosionX = null;
        shotExplosionLane = null;
        burstActive = null;
        burstX = null;
        burstRow = null;
        bossExplosionActive = null;
        bossExplosionFrame = null;
        bossExplosionSpot = null;
        slotUsed = null;
        messageTexts = null;
        messageY = null;
        messageOffset = null;
        comboStreak = 0;
        beamPower = new int[3];
        beamX = new int[3];
        beamY = new int[3];
        beamHeight = new int[3];
        beamActive = new boolean[3];
        sparkActive = false;
        sparkX = 0;
        sparkY = 0;
        lostPickupX = new int[4];
        lostPickupY = new int[4];
        beamEmitterShown = new boolean[3];
        beamEmitterX = new int[3];
        beamEmitterY = new int[3];
        collectEffectFrame = new byte[12];
        collectEffectActive = new boolean[12];
        collectEffectLane = new byte[12];
        collectEffectColumn = new short[12];
        obstacleExplosionActive = new boolean[12];
        obstacleExplosionColumn = new short[12];
        obstacleExplosionLane = new byte[12];
        explosionFrame = new byte[12];
        bossExplosionActive = new boolean[6];
        bossExplosionFrame = new int[6];
        bossExplosionSpot = new int[6];
        slotUsed = new boolean[10];
        messageTexts = new String[10];
        messageY = new int[10];
        messageOffset = new int[10];
        bossShotActive = new boolean[10];
        bossShotRow = new byte[10];
        bossShotX = new int[10];
        bossShotArmor = new byte[10];
        bossShotHits = new byte[10];
        dropActive = new boolean[6];
        dropRow = new byte[6];
        dropX = new int[6];
        shotExplosionActive = new boolean[6];
        shotExplosionX = new int[6];
        shotExplosionLane = new byte[6];
        burstActive = new boolean[6];
        burstX = new int[6];
        burstRow = new byte[6];
        timeUp = false;
        hit = false;
        bossShotCounter = 0;
        knockedDown = false;
        runOver = false;
        pendingSteps = 0;
        gameTick = 0;
        pausePage = 0;
        playerLanePosition = 6;
        lastLaneStop = 6;
        playerY = 114;
        // With playerLanePosition 6 this places the player at x 50.
        playerX = 32 + playerLanePosition * 3;
        // This is one less than sectionPasses, so it is -1 when sectionPasses is 0.
        sectionRepeatsLeft = sectionPasses - 1;
        scrollX = 0;
        centiseconds = 0;
        seconds = 0;
        minutes = 3;
        bossDefeated = false;
        bossFight = false;
        invincible = false;
        invincibleTicks = 0;
        layerScroll[0] = 0;
        layerScroll[1] = 0;
        layerScroll[2] = 0;
        baseScore = 0;
        pickupCount = 0;
        fellInHole = false;
        animFrame = 60;
        // Level 6 is the final stage. The grid and both buffers are released and collected first,
        // and only then rebuilt larger (5 by maxLanePickups and obstacleCount).
        if (level == 6) {
            bossFight = true;
            pickupCollected = null;
            obstacleHits = null;
            obstacleStepTimer = null;
            System.gc();
            pickupCollected = new boolean[5][maxLanePickups];
            obstacleHits = new byte[obstacleCount];
            obstacleStepTimer = new byte[obstacleCount];
            startBoss(3);
            // Integer division truncates, so bossHitPoints of 7 becomes 3.
            bossHitPoints /= 2;
        }
        System.gc();
    }

    private void requestLevelSelectResources() {
        GameCanvas.frameInterval = 10;
        assets.requestImage(4);
        for (int id = 31; id <= 59; id++) {
            assets.requestImage(id);
        }
        for (int id = 132; id <= 152; id++) {
            assets.requestImage(id);
        }
        assets.requestSound(7);
        assets.requestSound(0);
    }

	/**
	 * Draws by screenMode. 0 shows the status bars, 1 a menu page chosen by menuPage, and 2 the
	 * game scene chosen by state. Any other value draws nothing.
	 */
	public final void paint(Graphics surface) {
		
		switch (screenMode) {
		
		case 0:
				
				drawLoadingScreen(surface);
				
				break;
		
		case 1:
				
				surface.setColor(255, 255, 255);
				
				switch (menuPage) {
				
				case 0: {
					
					drawBackground(surface, 0);
					
					if (fadeStep == 0)
     					{
						drawLabels(surface);
						
						sprites.drawImageById(surface, 3,  235, 238, 40);
						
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
						
						sprites.drawImageById(surface, 5 + menuCursor, 120, 200, 3);
						
					}
					
					else
					{
						
						int i = menuCursor;
						int j = 0;
						
						// Step to the neighbouring entry, skipping entry 2
						if (phase > 0)
						{
							// The empty loop steps past entry 2. From menuCursor 3 the neighbour is
							// 1, and from 0 it wraps to 6, so only entries 0..6 other than 2 are
							// reached.
							for (j = i - 1; j == 2; j--);
							if (j < 0) j = 6;
						}
						
						else {
							
							// From menuCursor 1 the neighbour is 3, and from 6 it wraps to 0.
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
					
					// Entries above unlockedLevel get sprite 56 instead of their own picture, and the
					// same rule is used on the ring and in the score pages.
					if (menuCursor <= unlockedLevel && phase == 0)
						drawWorldStrips(surface, menuCursor, -gameTick, 177);
						
					else {
							
						for (int i = 0; i < 9; i++)
					       	for (int j = 0; j < 3; j++)					
						    sprites.drawImageById(surface, 31, i * 28, j * 20 + 177, 20);
						
					}
					
					for (int k = 7; k >= 0; k--) {
						
						int entry, slot;
						
						if (phase != 0)
	     					{
							slot = (k - 1 + 8) % 8;
							
							if (slot == 0)  slot = 7;
							else 
							if (slot == 7) slot = 0;
							
							if (phase > 0)
	     							entry = (menuCursor - 1 + slot + 8) % 8;
							
							else
								entry = (menuCursor + slot + 8) % 8;
							
						}
						
						else {
							
							slot = k;
							// Slot 1 always holds entry menuCursor, and the others follow round the
							// ring modulo 8. For example, menuCursor 0 puts entry 7 in slot 0.
							entry = (menuCursor - 1 + slot + 8) % 8;
							
							if (slot == 1)
								sprites.drawImageById(surface, 57 + (gameTick % 3), 35 - offsetsX[slot] + 20, 120 - offsetsY[slot] - 15, 6);
							
						}
						
						// Same rule for ring entries: any entry above unlockedLevel is drawn with
						// sprite 56.
						if (entry > unlockedLevel)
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
						
						int i = menuCursor - (j * phase);
							
						if (i < 0)
							i = 8;
							
						else 
						if (i > 8)
							i = 0;
						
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
					
							if (i - 1 <= unlockedLevel)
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
						// menuCursor is 0.
						sprites.drawImageById(surface,    menuCursor == 0 ? 25 : 24, 120 + fadeStep,       140, 3);
						sprites.drawImageById(surface,    menuCursor == 0 ? 24 : 25, 120 + fadeStep - 240, 140, 3);
					}
					
					else
					{
						sprites.drawImageById(surface,    menuCursor == 0 ? 25 : 24, 120 + fadeStep,       140, 3);
						sprites.drawImageById(surface,    menuCursor == 0 ? 24 : 25, 120 + fadeStep + 240, 140, 3);
					}
					
					break;
					
				}
				
				case 9: {
					
					drawLoadingScreen(surface);
					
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
				
				switch (pausePage) {
				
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
					
					// j is the sprite for menuCursor, k the one for menuCursor+1 and l the one for
					// menuCursor-1, both wrapping over 0..3. Cursor 0 shows 16, with 8 next and 17
					// before it. Any other menuCursor leaves all three at 0.
					switch (menuCursor) {
					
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
				
				// bannerStep sequences the banner. At 0 it slides in from the left, and at -1
				// it slides out to the right. At 1 it opens around y=132, at 2 and 3 its text
				// slides in, and at 4 it closes.
				if (bannerStep == 0)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, -240 + transitionTick, 128, 240, 4);
					
				}
				
				else
				if (bannerStep == -1)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, transitionTick, 128, 240, 4);
					
				}
				
				else
				if (bannerStep == 1)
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
				if (bannerStep == 2)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 64);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 112, 240, 40);
					
					sprites.drawImageById(surface, 35, -130 + bannerTitleOffset, 115, 17);
					sprites.drawImageById(surface, 37 + level, -80 + bannerTitleOffset, 115, 17);
					sprites.drawImageById(surface, 48 + level, -120 + transitionTick, 130, 17);
					
				}
				
				else
				if (bannerStep == 3)
				{
					surface.setColor(0, 59, 131);
					TextPanel.fillHalfRect(surface, 0, 100, 240, 64);
					
					surface.setColor(0, 69, 149);
					TextPanel.fillHalfRect(surface, 0, 112, 240, 40);
					
					sprites.drawImageById(surface, 35, 110 + bannerTitleOffset, 115, 17);
					sprites.drawImageById(surface, 37 + level, 160 + bannerTitleOffset, 115, 17);
					sprites.drawImageById(surface, 48 + level, 120 + transitionTick, 130, 17);
					
				}
				
				else
				if (bannerStep == 4)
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
					
					int hundreds = ((minutes * 60 * 10) + (seconds * 10) + (centiseconds / 10)) * 10;
					
					drawNumber(surface, hundreds, 140, 111, 12);
					
					sprites.drawImageById(surface, 86, 4, 127, 20);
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
				
				sprites.drawImageById(surface, 109, cutscenePlayerX - 40, playerY + 20 - 6 + 10, 17);
				sprites.drawImageById(surface, animFrame, cutscenePlayerX - 40, playerY + 10, 3);
				
				// In this state phase acts as a phase counter rather than a spacing.
				// Phases 1 and 2 show the bouncing sprite, and phases above 1 show the coin.
				if ((phase == 1) || (phase == 2))
     				{
					sprites.drawImageById(surface,   109, 100 + bounceX, 114 + 22, 17);
					sprites.drawImageById(surface, 129 + (gameTick % 3), 100 + bounceX, 114 + bounceY + 15, 3);
				}
				
				drawBadges(surface, 120, 114);
				
				if (phase > 1)
     				{
					sprites.drawImageById(surface,   109, flyerX, 136, 17);
					sprites.drawImageById(surface,   190, flyerX, flyerY, 17);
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
					sprites.drawImageById(surface,   109, flyerX, 136, 17);
					sprites.drawImageById(surface,   190, flyerX, flyerY, 17);
					
					if (phase == 3)
     					{
						sprites.drawImageById(surface,   109, 160 + bounceX, 114 + 22, 17);
						sprites.drawImageById(surface, 129 + (gameTick % 3), 160 + bounceX, 114 + bounceY + 15, 3);
					}
					
					drawBadges(surface, flyerX, flyerY);
					
					break;
					
				}
				
				else
				if (phase == 4)
     				{
					sprites.drawImageById(surface,   109, 160 + bounceX, 114 + 22, 17);
					sprites.drawImageById(surface, 129 + (gameTick % 3), 160 + bounceX, 114 + bounceY + 15, 3);
					
				}
				
				else
     				{
					// The label appears only once cutscenePlayerX exceeds 352, that is cutscenePlayerX - 52 > 300.
					if (cutscenePlayerX - 40 - 12 > 300)
     					{
						surface.setColor(255, 210, 0);
						sprites.drawLabel(surface, 10, (48 - phase) * 10, 210, 17);
					}
					
				}
				
				// The player is drawn only while fadeStep is below 5.
				if (fadeStep < 5)
     				{
					sprites.drawImageById(surface,   109, cutscenePlayerX - 40, playerY + 20 - 6 + 10, 17);
					sprites.drawImageById(surface, animFrame, cutscenePlayerX - 40, playerY + 10, 3);
					
				}
				
				break;
				
			case 30:
				drawBackground(surface, 0);
				break;
				
			case 40:
				drawLoadingScreen(surface);
				break;
			
			}
			
			break;
		
		}
		
	}

    private void drawBadges(Graphics graphics, int boardX, int boardY) {
        int badgeX;
        int badgeY;
        for (int i = 0; i < 5; i++) {
            if (badgeFrames[i] > 0) {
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

                sprites.drawImageById(graphics, 118 + badgeFrames[i] - 1, badgeX, badgeY, 17);
            }
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        drawBackground(graphics, 0);

        graphics.setColor(255, 210, 0);
        TextPanel.drawHalfString(graphics, this.assets.getStatusText(), 120, 80, 33);

        graphics.setColor(128, 0, 0);
        TextPanel.fillHalfRect(graphics, 40, 120, 160, 10);

        graphics.setColor(255, 0, 0);
        TextPanel.fillHalfRect(graphics, 40, 120, 160 * this.assets.getProgress() / 100, 10);

        graphics.setColor(255, 255, 255);
        graphics.drawRect(20, 60, 80, 5);
    }

    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int s = 2;

        graphics.setColor(230, 0, 28);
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

    private void drawBackground(Graphics graphics, int imageId) {
        for (int i = 0; i < 20; i++) {
            sprites.drawImageById(graphics, imageId, 0, i * 12, 20);
        }
    }

    private void drawNumber(Graphics graphics, int number, int x, int y, int maxValue) {
        int d = 1;
        // eight digits, most significant first
        for (int i = 0; i < 8; i++) {
            sprites.drawImageById(graphics, 36 + ((number / (10000000 / d)) % 10), x + (i * 12), y, 20);
            d *= 10;
        }
    }

    private void drawLabels(Graphics graphics) {
        sprites.drawImageById(graphics, 30, 0, 139, 20);
        sprites.drawImageById(graphics, 1, 3, 56, 20);

        sprites.drawImageById(graphics, 29, 120, 10, 17);
        sprites.drawImageById(graphics, 27, 120, 10, 17);
        sprites.drawImageById(graphics, 26, 120, 10, 17);
        sprites.drawImageById(graphics, 28, 120, 10, 17);
    }

    // Draws a time given in hundredths of a second as mm:ss:hh
    private void drawClock(Graphics graphics, int x, int y, int elapsedHundredths) {
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths / 100 / 60) / 10 % 10), x, y, 20);
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths / 100 / 60) % 10), x + 12, y, 20);
        sprites.drawImageById(graphics, 46, x + 24, y + 1, 20);
        sprites.drawImageById(graphics, 36 + (((elapsedHundredths / 100) % 60) / 10 % 10), x + 28, y, 20);
        sprites.drawImageById(graphics, 36 + (((elapsedHundredths / 100) % 60) % 10), x + 40, y, 20);
        sprites.drawImageById(graphics, 46, x + 52, y + 1, 20);
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths % 100) / 10 % 10), x + 56, y, 20);
        sprites.drawImageById(graphics, 36 + ((elapsedHundredths % 100) % 10), x + 68, y, 20);
    }

    private void drawOptions(Graphics g) {
        int i = 150 - ((((SoundManager.soundIds.length + 2) * 20) >> 1));
        g.setColor(0, 59, 131);
        TextPanel.fillHalfRect(g, 0, i, 240, (SoundManager.soundIds.length + 2) * 20);
        g.setColor(0, 69, 149);
        TextPanel.fillHalfRect(g, 0, i + 10, 240, ((SoundManager.soundIds.length + 2) * 20) - 20);
        sprites.drawImageById(g, 8, 120, i + 20, 3);

        // blinking cursor on the selected row
        if ((gameTick & 6) != 0) {
            // menuCursor picks the row. Rows start 40 below the panel top and step by 20, matching
            // the loop below.
            sprites.drawImageById(g, 34, 10, i + 40 + (menuCursor * 20), 6);
        }

        for (int i2 = 0; i2 < SoundManager.soundIds.length; i2++) {
            switch (SoundManager.soundIds[i2]) {
                case 0:
                    sprites.drawImageById(g, 15, 60, (i + 40) + (i2 * 20), 6);
                    sprites.drawImageById(g, sound.isMusicEnabled() ? 19 : 20, 180, (i + 40) + (i2 * 20), 6);
                    break;

                case 1:
                    sprites.drawImageById(g, 12, 60, (i + 40) + (i2 * 20), 6);
                    sprites.drawImageById(g, sound.isSoundEnabled() ? 19 : 20, 180, (i + 40) + (i2 * 20), 6);
                    break;

                case 2:
                    sprites.drawImageById(g, 13, 60, (i + 40) + (i2 * 20), 6);
                    int volume = SoundManager.getVolume();
                    sprites.drawImageById(g, volume == 100 ? 21 : volume == 60 ? 22 : 23, 180, (i + 40) + (i2 * 20), 6);
                    break;

                case 3:
                    sprites.drawImageById(g, 14, 60, (i + 40) + (i2 * 20), 6);
                    sprites.drawImageById(g, sound.isVibrationEnabled() ? 19 : 20, 180, (i + 40) + (i2 * 20), 6);
                    break;
            }
        }
    }

    /**
     * Paints back to front: scrolling strips, lane items, then rows 0 to 8 in order so lower rows
     * overlap higher ones, then overlays and the bottom HUD. It also clears sparkActive, so it
     * must run exactly once per frame.
     */
    private void drawBoard(Graphics g) {
        this.sprites.drawImageById(g, 89, 0, 0, 20);

        // Score, most significant digit first
        this.sprites.drawImageById(g, 91, 18, 18, 36);
        int h = 1;
        for (int i = 0; i < 8; i++) {
            this.sprites.drawImageById(g, 96 + this.baseScore / (10000000 / h) % 10, 64 + i * 9, 18, 36);
            h *= 10;
        }

        this.sprites.drawImageById(g, 91 + 3, 182, 16, 36);
        this.sprites.drawImageById(g, 96 + this.pickupCount / 10 % 10, 211, 16, 36);
        this.sprites.drawImageById(g, 96 + this.pickupCount % 10, 219, 16, 36);

        h = this.level;

        if (this.level == 7) {
            h = 6;
        }
        drawWorldStrips(g, h, this.layerScroll[1] / 20, 20);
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
            for (int j = 0; j < this.laneItemCounts[i]; j++) {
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
                        ny = 4;
                    }
                    this.sprites.drawImageById(g, h, (this.lanePositions[i][j] << 5) + this.layerScroll[2] + 3 + i * 9, ny + 80 + i * 20, 20);
                }
            }
        }

        for (int row = 0; row < 9; row++) {
            if (!this.bossFight) {
                if (row % 2 == 0) {
                    for (int j = 0; j < this.lanePickupCounts[row / 2]; j++) {
                        if (this.lanePickupColumns[row / 2][j] > -(this.layerScroll[2] / 32) - 2 && this.lanePickupColumns[row / 2][j] < -(this.layerScroll[2] / 32) + 10 && !this.pickupCollected[row / 2][j]) {
                            this.sprites.drawImageById(g, 109, (this.lanePickupColumns[row / 2][j] << 5) + this.layerScroll[2] + 20 + row * 9 / 2, 100 + row * 10, 3);
                            this.sprites.drawImageById(g, 109 + 1 + this.gameTick % 4, (this.lanePickupColumns[row / 2][j] << 5) + this.layerScroll[2] + 20 + row * 9 / 2, 75 + row * 10, 3);
                        }
                    }
                }

                for (int j = 0; j < this.obstacleCount; j++) {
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
            } else if (this.bossX < 250) {
                if (row % 2 == 0) {
                    for (int j = 0; j < 6; j++) {
                        if (this.dropActive[j] && this.dropRow[j] == row) {
                            this.sprites.drawImageById(g, 109, this.dropX[j], 100 + row * 10, 3);
                            this.sprites.drawImageById(g, 109 + 1 + this.gameTick % 4, this.dropX[j], 75 + row * 10, 17);
                        }
                    }

                    for (int j = 0; j < 10; j++) {
                        if (this.bossShotActive[j] && this.bossShotRow[j] == row) {
                            this.sprites.drawImageById(g, 109, this.bossShotX[j], 100 + 10 * this.bossShotRow[j], 3);
                            if (this.bossShotArmor[j] == 0) {
                                this.sprites.drawImageById(g, this.frameTable[this.bossStage][0] + this.gameTick / 2 % 2, this.bossShotX[j], 70 + 10 * this.bossShotRow[j], 17);
                            } else {
                                this.sprites.drawImageById(g, this.frameTable[this.bossStage][1] + this.gameTick / 2 % 2, this.bossShotX[j], 65 + 10 * this.bossShotRow[j], 17);
                            }
                        }
                    }
                }
            }

            // row / 2 == playerLanePosition / 3 holds for two consecutive rows; playerLanePosition 3 to 5 matches rows
            // 2 and 3. Odd mode values hide the player.
            if (this.playerLanePosition / 3 == row / 2 && this.invincibleTicks % 2 == 0) {
                if (this.fellInHole) {
                    if (this.pendingSteps > 0) {
                        this.sprites.drawImageById(g, 84, this.playerX, this.playerY + 5 + 10, 3);
                    }
                } else {
                    this.sprites.drawImageById(g, 109, this.playerX, this.playerY + this.jumpHeight + 20 - 6 + 10, 17);

                    if (this.scrollSpeed > 20) {
                        this.sprites.drawImageById(g, this.animFrame, this.playerX, this.playerY + 5 + 10, 3);
                    } else {
                        this.sprites.drawImageById(g, this.animFrame, this.playerX, this.playerY + 10, 3);
                    }
                }
            }

            if (this.bossFight && this.bossX < 250) {
                for (int j = 0; j < 3; j++) {
                    // A popup belongs to the row whose band (row * 10 - 10, row * 10] holds its
                    // beamHeight value.
                    if (this.beamActive[j] && this.beamHeight[j] > row * 10 - 10 && this.beamHeight[j] <= row * 10) {
                        if (this.beamPower[j] == 0) {
                            g.setColor(255, 255, 255);
                            TextPanel.fillHalfRect(g, 0, this.beamY[j] - 1, this.beamX[j], 2);
                        } else if (this.beamPower[j] == 1) {
                            g.setColor(0, 0, 0);
                            TextPanel.fillHalfRect(g, 0, this.beamHeight[j] + 100 - 3, this.beamX[j] + 2, 6);
                            this.sprites.drawImageById(g, 154, this.beamX[j] - 240, this.beamY[j] - 12, 20);
                        } else if (this.beamPower[j] == 2) {
                            g.setColor(0, 0, 0);
                            TextPanel.fillHalfRect(g, 0, this.beamHeight[j] + 100 - 3, this.beamX[j] + 2, 6);
                            this.sprites.drawImageById(g, 155 + this.gameTick % 3, this.beamX[j] - 240, this.beamY[j] - 12, 20);
                        }
                    }
                }

                for (int j = 0; j < 3; j++) {
                    if (this.beamEmitterShown[j] && this.beamEmitterY[j] / 10 == row) {
                        // beamEmitterY * 45 / 100 slants the x position with depth; beamEmitterY 40 shifts the
                        // sprite 18 px right.
                        this.sprites.drawImageById(g, 109, this.beamEmitterX[j] + this.beamEmitterY[j] * 45 / 100, this.beamEmitterY[j] + 100, 3);
                        this.sprites.drawImageById(g, 189, this.beamEmitterX[j] + this.beamEmitterY[j] * 45 / 100, this.beamEmitterY[j] + 109 - 36, 3);
                    }
                }

                if (this.bossY / 10 == row) {
                    this.sprites.drawImageById(g, 191 + ((this.bossStage == 7) ? 6 : this.bossStage) * 3 + this.gameTick % 3, this.bossX + this.bossY * 45 / 100, this.bossY + 100 - this.bossSpriteHeight, 20);
                }
            }

            if (!this.bossFight) {
                for (int j = 0; j < 12; j++) {
                    if (this.obstacleExplosionActive[j] && this.obstacleExplosionLane[j] == row) {
                        this.sprites.drawImageById(g, 118 + this.explosionFrame[j], (this.obstacleExplosionColumn[j] << 5) + this.layerScroll[2] + 20 + row * 9, 65 + row * 20, 17);
                    }
                }

                if (row % 2 == 0) {
                    for (int j = 0; j < 12; j++) {
                        if (this.collectEffectActive[j] && this.collectEffectLane[j] == row / 2) {
                            this.sprites.drawImageById(g, 114 + this.collectEffectFrame[j], (this.collectEffectColumn[j] << 5) + this.layerScroll[2] + 20 + row * 9 / 2, 75 + row * 10, 17);
                        }
                    }
                }
            } else if (row % 2 == 0) {
                for (int j = 0; j < 6; j++) {
                    if (this.shotExplosionActive[j] && this.shotExplosionLane[j] == row / 2) {
                        this.sprites.drawImageById(g, 118 + this.explosionFrame[j], this.shotExplosionX[j] + row * 9 / 2, 65 + row * 10, 17);
                    }
                }

                for (int j = 0; j < 6; j++) {
                    if (this.burstActive[j] && this.burstRow[j] == row) {
                        this.sprites.drawImageById(g, 114 + this.collectEffectFrame[j], this.burstX[j], 75 + row * 10, 17);
                    }
                }
            }

            if (row % 2 == 0) {
                for (int j = 0; j < 5; j++) {
                    if (this.playerShotActive[j] && this.playerShotY[j] == 67 + row * 10) {
                        this.sprites.drawImageById(g, 108, this.playerShotX[j], this.playerShotY[j] + 10, 3);
                    }
                }

                if (this.sparkActive) {
                    this.sparkActive = false;
                    this.sprites.drawImageById(g, 153, this.sparkX, this.sparkY + 10, 3);
                }
            }
        }

        if (this.bossFight && this.bossX < 250) {
            if (this.bossDefeated) {
                for (int j = 0; j < 6; j++) {
                    if (this.bossExplosionActive[j]) {
                        h = this.bossX + 5 * this.bossExplosionSpot[j] % 4 * 10 + this.bossExplosionSpot[j] / 4 * 9;
                        int ny = this.bossY + 10 + this.bossExplosionSpot[j] / 4 * 20 + 100 - this.bossSpriteHeight;
                        this.sprites.drawImageById(g, 118 + this.bossExplosionFrame[j], h, ny, 20);
                    }
                }
            }
            g.setColor(0, 0, 0);
            TextPanel.fillHalfRect(g, 39, 23, 162, 6);
            g.setColor(98, 98, 98);
            TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, 162 - 4, 6 - 4);
            g.setColor(246, 94, 0);
            // Multiplying before dividing keeps precision: bossHitPoints 3 of 4 fills 118 of 158.
            // bossMaxHitPoints must be nonzero here.
            if (this.bossX - 160 <= 0) {
                TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, (162 - 4) * this.bossHitPoints / this.bossMaxHitPoints, 6 - 4);
            } else if (this.bossX - 160 <= 40) {
                TextPanel.fillHalfRect(g, 39 + 2, 23 + 2, (162 - 4) * this.bossHitPoints / this.bossMaxHitPoints * (40 - (this.bossX - 160)) / 40, 6 - 4);
            }
        }

        // Drawn on even ticks only, so the bars flicker; lostPickupCount is capped at 3 to stay within
        // the four lostPickupX entries.
        if (this.gameTick % 2 == 0 && this.lostPickupsActive) {
            for (int j = 0; j <= ((this.lostPickupCount > 3) ? 3 : this.lostPickupCount); j++) {
                this.sprites.drawImageById(g, 110 + this.gameTick % 4, this.lostPickupX[j], this.lostPickupY[j] + 10, 20);
            }
        }

        for (int j = 0; j < 10; j++) {
            if (this.slotUsed[j]) {
                if (this.gameTick % 2 == 0) {
                    drawOutlinedText(g, this.messageTexts[j], this.playerX, this.messageY[j] + this.messageOffset[j], 255, 167, 61, 255, 255, 255);
                } else {
                    drawOutlinedText(g, this.messageTexts[j], this.playerX, this.messageY[j] + this.messageOffset[j], 249, 0, 20, 255, 255, 255);
                }
            }
        }

        g.setColor(0, 0, 0);
        TextPanel.fillHalfRect(g, 0, 200, 240, 40);

        this.sprites.drawImageById(g, 90, 0, 200, 20);

        this.sprites.drawImageById(g, 91 + 2, 127, 214, 36);
        this.sprites.drawImageById(g, 96 + this.minutes / 10 % 10, 168, 214, 36);
        this.sprites.drawImageById(g, 96 + this.minutes % 10, 177, 214, 36);
        this.sprites.drawImageById(g, 106, 187, 214, 36);
        this.sprites.drawImageById(g, 96 + this.seconds / 10 % 10, 192, 214, 36);
        this.sprites.drawImageById(g, 96 + this.seconds % 10, 201, 214, 36);
        this.sprites.drawImageById(g, 106, 211, 214, 36);
        this.sprites.drawImageById(g, 96 + this.centiseconds / 10 % 10, 216, 214, 36);
        this.sprites.drawImageById(g, 96 + this.centiseconds % 10, 225, 214, 36);

        this.sprites.drawImageById(g, 128, 10, 230, 20);
        if (!this.bossFight) {
            g.setColor(0, 117, 169);
            // courseLength must be at least 200 or the division throws. The bar's right end stays
            // at 21 + 199 = 220: courseLength 2000 with scrollX -500 gives x 71 and width 149.
            // It is drawn only while the width is positive.
            if (199 + this.scrollX / (this.courseLength / 200) > 0) {
                TextPanel.fillHalfRect(g, 21 - this.scrollX / (this.courseLength / 200), 232, 199 + this.scrollX / (this.courseLength / 200), 4);
            }
            // Marker x is capped at 208, where the boss fight pins it.
            if (18 - this.scrollX / (this.courseLength / 190) <= 208) {
                this.sprites.drawImageById(g, 127, 18 - this.scrollX / (this.courseLength / 190), 227, 20);
            } else {
                this.sprites.drawImageById(g, 127, 208, 227, 20);
            }
        } else {
            this.sprites.drawImageById(g, 127, 208, 227, 20);
        }

        if (this.runOver && this.pendingSteps == 0) {
            if (this.phase != 0) {
                g.setColor(80, 0, 71);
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

	private void showHitSpark(int x, int y) {
		// Only the first call takes effect until sparkActive is cleared.
		if(!sparkActive) {
			sparkActive = true;
			sparkY = y;
			sparkX = x - 18;
		}
	}
	
	// Moves the displayed entries up and drops the ones that left the screen
	private void shiftSlots(int firstSlot) {
		for(int slot = firstSlot; slot < 10; slot++) {
			if(slotUsed[slot]) {
				messageOffset[slot] -= 3;
				if(messageOffset[slot] < -15) {
					slotUsed[slot] = false;
					if(slot < 9) {
						slotUsed[slot] = slotUsed[slot + 1];
						slotUsed[slot + 1] = false;
						messageY[slot] = messageY[slot + 1];
						messageOffset[slot] = messageOffset[slot + 1];
						messageTexts[slot] = messageTexts[slot + 1];
						shiftSlots(slot + 1);
					}
				}
			}
		}

	}
	
	private void collectPickups(int lane) {
		for(int pickup = 0; pickup < lanePickupCounts[lane]; pickup++) {
			// A cell fires when its column is inside the visible window and the player overlaps
			// it. Columns are 32 px wide, so with layerScroll[2] = -320 the window is columns 9
			// to 19. The overlap reaches velocity/5 + 18 px past the cell, and the lane's row sits at y 65
			// + lane*20.
			if(!pickupCollected[lane][pickup] && lanePickupColumns[lane][pickup] > -(layerScroll[2] / 32) - 2 && lanePickupColumns[lane][pickup] < -(layerScroll[2] / 32) + 10 && (lanePickupColumns[lane][pickup] << 5) + layerScroll[2] < playerX && (lanePickupColumns[lane][pickup] << 5) + layerScroll[2] + 32 + scrollSpeed / 5 + 9 + 9 > playerX && 65 + lane * 20 < playerY + 20) {
				// take the first free shot slot
				for (int j = 0; j < 12; j++) {
					if (collectEffectActive[j]) {
						continue;
					}
					collectEffectActive[j] = true;
					collectEffectColumn[j] = lanePickupColumns[lane][pickup];
					collectEffectLane[j] = (byte)lane;
					collectEffectFrame[j] = 0;
					break;
				}

				pickupCount++;
				if(pickupCount > 99) {
					pickupCount = 99;
				}
				pickupCollected[lane][pickup] = true;
			}
		}

	}

	private void drawWorldStrips(Graphics g, int world, int scroll, int y) {
		if(world == 7) {
			world = 6;
		}

		if(world == 0 || world >= 4) {
			sprites.drawImageById(g, 132 + world * 3, scroll % 480, y, 20);
			sprites.drawFrame(g, 132 + world * 3, 240 + scroll % 480, y);
			sprites.drawImageById(g, 132 + world * 3, 480 + scroll % 480, y, 20);
		} else if(world == 1 || world == 2) {
			sprites.drawImageById(g, 132 + world * 3, scroll % 240, y, 20);
			sprites.drawImageById(g, 132 + world * 3, 240 + scroll % 240, y, 20);
		} else {
			sprites.drawImageById(g, 132 + world * 3, scroll % 240, y, 20);
			sprites.drawImageById(g, 132 + world * 3, 240 + scroll % 240, y, 20);
		}
		// This layer moves twice as fast and wraps every 120 units, e.g. scroll = 130 draws at 20 and
		// 260.
		sprites.drawImageById(g, 133 + world * 3, (scroll % 120) << 1, y, 20);
		sprites.drawImageById(g, 133 + world * 3, 240 + ((scroll % 120) << 1), y, 20);
	}
		private void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineRed, int outlineGreen, int outlineBlue, int textRed, int textGreen, int textBlue)
	{
		graphics.setColor(outlineRed, outlineGreen, outlineBlue);
		TextPanel.drawHalfString(graphics, text, x - 1, y - 1, 17);
		TextPanel.drawHalfString(graphics, text, x, y - 1, 17);
		TextPanel.drawHalfString(graphics, text, x + 1, y - 1, 17);
		TextPanel.drawHalfString(graphics, text, x - 1, y, 17);
		TextPanel.drawHalfString(graphics, text, x + 1, y, 17);
		TextPanel.drawHalfString(graphics, text, x - 1, y + 1, 17);
		TextPanel.drawHalfString(graphics, text, x, y + 1, 17);
		TextPanel.drawHalfString(graphics, text, x + 1, y + 1, 17);
		graphics.setColor(255, 255, 255);
		TextPanel.drawHalfString(graphics, text, x, y, 17);
	}

	private void startBoss(int newStage) {
		bossEntranceOffset = 100;
		bossX = 160 + bossEntranceOffset;
		bossY = 40;
		// Math.abs of a value % 2 is 0 or 1, so bossMovingDown is a coin toss.
		if(Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0) {
			bossMovingDown = false;
		} else {
			bossMovingDown = true;
		}
		beamEmitterShown = null;
		beamEmitterX = null;
		beamEmitterY = null;
		System.gc();
		beamEmitterShown = new boolean[3];
		beamEmitterX = new int[3];
		beamEmitterY = new int[3];
		attackPhase = 0;
		attackStep = 0;
		attackTimer = 0;
		emitterBlinkTicks = 0;
		beamShutdownTicks = 0;
		if(newStage == 0) {
			bossSpriteHeight = 60;
			bossHitPoints = 20;
			bossMaxHitPoints = 20;
			bossStage = 0;
			return;
		}
		if(newStage == 1) {
			bossSpriteHeight = 67;
			bossHitPoints = 20;
			bossMaxHitPoints = 20;
			bossStage = 1;
			return;
		}
		if(newStage == 2) {
			bossSpriteHeight = 63;
			bossHitPoints = 20;
			bossMaxHitPoints = 20;
			bossStage = 2;
			return;
		}
		if(newStage == 3) {
			bossSpriteHeight = 67;
			bossHitPoints = 20;
			bossMaxHitPoints = 20;
			bossStage = 3;
			return;

		}
		if(newStage == 4) {
			bossSpriteHeight = 66;
			bossHitPoints = 40;
			bossMaxHitPoints = 40;
			bossStage = 4;
			return;
		}
		if(newStage == 5) {
			bossSpriteHeight = 67;
			bossHitPoints = 40;
			bossMaxHitPoints = 40;
			bossStage = 5;
			return;
		}
		// Any value other than 0 to 5 or 7 leaves bossSpriteHeight, unit size and bossStage
		// unchanged.
		if(newStage == 7) {
			bossSpriteHeight = 58;
			bossHitPoints = 40;
			bossMaxHitPoints = 40;
			bossStage = 7;
		}
	}
	private void saveProgress() {
		// Puts unlockedLevel (CS), S0 to S7 and T0 to T7, then commits once after all puts.
		settings.putInt("CS", unlockedLevel);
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
    /**
     * Image ids requested per world; index 6 holds three pairs.
     * One row per level or stage, 0 to 7. Drawing adds gameTick / 2 % 2 to an entry, so each base id
     * and the next id form a two-frame animation that flips every 2 ticks. Only the first two
     * columns are read here.
     */
    private final int[][] frameTable = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};
    private boolean complete = false;
    private boolean returnToMenu = false;
    private int[] softKeyLabelIds = new int[2];
    private int subState;
    private boolean timeUp;
    private boolean endingFinished;
    /**
     * beamPower, beamX, beamY, beamHeight and beamActive describe up to three beams. A value of 2 is
     * full, 1 is the edge ticks and 0 is harmless.
     */
    private int[] beamPower = new int[3];
    private int[] beamX = new int[3];
    private int[] beamY = new int[3];
    private int[] beamHeight = new int[3];
    private boolean[] beamActive = new boolean[3];
    private boolean sparkActive = false;
    private int sparkX;
    private int sparkY;
    private boolean[] slotUsed = new boolean[10];
    private String[] messageTexts = new String[10];
    private int[] messageY = new int[10];
    private int[] messageOffset = new int[10];
    private int comboStreak;
    private boolean invincible;
    private byte invincibleTicks;
    private boolean bossDefeated;
    private boolean[] bossExplosionActive = new boolean[6];
    private int[] bossExplosionFrame = new int[6];
    private int[] bossExplosionSpot = new int[6];
    private boolean hit;
    private boolean lostPickupsActive;
    private byte lostPickupCount;
    private int[] lostPickupX = new int[4];
    private int[] lostPickupY = new int[4];
    private byte lostPickupTicks;
    private int bossShotCounter;
    private boolean[] bossShotActive = new boolean[10];
    private byte[] bossShotRow = new byte[10];
    private int[] bossShotX = new int[10];
    private byte[] bossShotArmor = new byte[10];
    /**
     * bossShotHits counts hits on a boss shot. bossShotArmor is the extra hits it needs.
     */
    private byte[] bossShotHits = new byte[10];
    private boolean[] dropActive = new boolean[6];
    private byte[] dropRow = new byte[6];
    private int[] dropX = new int[6];
    private boolean[] shotExplosionActive = new boolean[6];
    private int[] shotExplosionX = new int[6];
    private byte[] shotExplosionLane = new byte[6];
    private boolean[] burstActive = new boolean[6];
    private int[] burstX = new int[6];
    private byte[] burstRow = new byte[6];
    private int bossEntranceOffset;
    /**
     * bossMaxHitPoints is the value of bossHitPoints that the half-health speed-up is measured
     * against.
     */
    private int bossHitPoints;
    private int bossMaxHitPoints;
    private int bossSpriteHeight;
    private int moveSpeed;
    private boolean bossMovingDown;
    private int bossX;
    /**
     * bossY is the boss height, 0..80. / 10 gives the shot kind and / 20 the lane.
     */
    private int bossY;
    private int bossStage;
    private boolean[] beamEmitterShown = new boolean[3];
    private int[] beamEmitterX = new int[3];
    private int[] beamEmitterY = new int[3];
    // Offsets of the eight entries on the level ring
    private int[] offsetsX = new int[8];
    private int[] offsetsY = new int[8];
    private boolean rotating;
    private int sectionRepeatsLeft;
    private boolean bossFight;
    private int[] sinTable = new int[180];
    private int phase;
    private int fadeStep;
    private int bannerStep;
    private int bannerTitleOffset;
    private int unlockedLevel;
    private int courseLength;
    private int scrollX;
    private int sectionPasses;
    private Image background;
    private int levelLength;
    private byte[] collectEffectFrame = new byte[12];
    private boolean[] collectEffectActive = new boolean[12];
    private byte[] collectEffectLane = new byte[12];
    private short[] collectEffectColumn = new short[12];
    private boolean[] obstacleExplosionActive = new boolean[12];
    private short[] obstacleExplosionColumn = new short[12];
    private byte[] obstacleExplosionLane = new byte[12];
    private byte[] explosionFrame = new byte[12];
    private int[] laneItemCounts = new int[5];
    private byte[][] laneKinds = new byte[2][2];
    private short[][] lanePositions = new short[2][2];
    private int[] lanePickupCounts = new int[5];
    private short[][] lanePickupColumns = new short[2][2];
    private boolean[][] pickupCollected = new boolean[2][2];
    private int maxLanePickups;
    private int maxLaneItems;
    private byte[] obstacleStepTimer = new byte[2];
    private byte[] obstacleHits = new byte[2];
    private byte[] obstacleArmor = new byte[2];
    private short[] obstacleColumn = new short[2];
    private byte[] obstacleStartLane = new byte[2];
    private byte[] obstacleRowFrom = new byte[2];
    private byte[] obstacleRowTo = new byte[2];
    private boolean[] obstacleMovingDown = new boolean[2];
    private byte[] obstacleRow = new byte[2];
    private int level;
    private int distance;
    private int baseScore;
    private int[] bestScores = new int[8];
    private int[] bestTimes = new int[8];
    private int pickupCount;
    private int minutes;
    private int seconds;
    private int centiseconds;
    private int[] layerScroll = new int[3];
    private int obstacleCount;
    private int holdTimer;
    /**
     * scrollSpeed is the scroll speed in px per tick: base 20, range 5..35, and 0 while stopped.
     */
    private int scrollSpeed;
    private boolean knockedDown;
    private boolean runOver;
    private int pendingSteps;
    private boolean fellInHole;
    private int animFrame;
    private int playerX;
    private int playerY;
    /**
     * playerLanePosition is the player's position, 0..12. Multiples of 3 are the five lane stops.
     */
    private int playerLanePosition;
    private int lastLaneStop;
    /**
     * jumpTimer counts a jump down from 17. jumpHeight is the current jump height.
     */
    private int jumpTimer;
    private int jumpHeight;
    private int fireTimer;
    private int[] playerShotX;
    private int[] playerShotY;
    private boolean[] playerShotActive;
    private int scrollSpeedAtFire;
    private int menuPage;
    private int state;
    private int pausePage;
    private int menuCursor;
    private int gameTick;
    private int screenMode;
    private int flyerWaitTicks;
    private int flyerX;
    private int flyerY;
    private int bounceX;
    private int bounceY;
    private int cutscenePlayerX;
    private int[] badgeFrames = new int[5];
    private int badgeSequenceStep;
    private int attackPhase;
    private int attackStep;
    private int attackTimer;
    private int emitterBlinkTicks;
    private int beamShutdownTicks;
    private int resultStep = 0;
    private int resultFadeA = 0;
    private int resultFadeB = 0;
    private int resultFadeC = 0;
    private int resultFadeD = 0;
    private long startTime = 0L;
    private long lastMillis = 0L;
    private int halfTick = 0;
    private static Random random = new Random();
    private SoundManager sound;
    // Sprite handler
    private TextPanel sprites;
    private SaveStore settings;
    private ResourceLoader assets;

}
