/*
 * Holds the sound and vibration settings and the single music player as a static singleton. init()
 * reads the flags and volume from the save store and starts the vibrator; it must run before
 * getInstance(), after SaveStore and ResourceLoader exist. Every setter writes all four settings
 * back and commits. update() pumps the player and vibrator once per frame. startTrack closes any
 * current player before building a new one, so one track plays at a time.
 */
package unnamed;

import javax.microedition.media.Player;

public final class SoundManager {

    public static final int[] soundIds = new int[]{
        0,
        2,
        3
    };
    private static SoundManager instance;
    private ResourceLoader assets;
    private SaveStore settings;
    private SoundPlayer musicPlayer;
    private Vibrator vibrator;
    /**
     * Read by SoundPlayer when a track starts, and while a looping track plays.
     */
    public static int volume = 100; //0 - 100
    private boolean musicEnabled;
    private boolean soundEffectsEnabled;
    private boolean vibrationEnabled;
    public static boolean volumeChanged = false;
    /**
     * Id restarted by resumeMusic; -1 means the last track was started without resume, so nothing
     * is restarted.
     */
    private int lastMusicId;

    public SoundManager() {
    }

    public static void init() {
        instance = new SoundManager();
        instance.lastMusicId = -1;
        //Get instances
        instance.assets = ResourceLoader.getInstance();
        instance.settings = SaveStore.getInstance();

        //Load settings
        instance.vibrator = new Vibrator();
        instance.vibrator.start();
        // Missing keys default to 1 (on), and volume defaults to 100.
        instance.musicEnabled = instance.settings.getInt("BF", 1) == 1;
        instance.soundEffectsEnabled = instance.settings.getInt("SF", 1) == 1;
        instance.vibrationEnabled = instance.settings.getInt("VF", 1) == 1;
        volume = instance.settings.getInt("SV", 100);
        // This also saves at once. With both flags stored as 1, music stays on and SF is rewritten
        // as 0, since enabling music turns sound effects off.
        instance.setMusicEnabled(instance.musicEnabled);

        volumeChanged = true;
    }

    public static SoundManager getInstance() {
        return instance;
    }

    /**
     * The game loop calls this every frame. It pumps the music player one step, then clears
     * volumeChanged. A volume set through setVolume reaches a looping player only on the next
     * frame.
     */
    public final void update() {        
        if (musicEnabled && musicPlayer != null && musicPlayer.player != null) {
            musicPlayer.update();
        }        
        
        // With vibration off, the mode is forced back to 0 every frame before the vibrator runs.
        if (!vibrationEnabled) {
            idleVibration();
        }
        
        vibrator.update();

        volumeChanged = false;
    }

    public static void release() {
        SoundManager manager = instance;
        manager.settings = null;
        manager.assets = null;

        // Needs a prior init(); afterwards getInstance() returns null until init() runs again.
        manager.vibrator.release();
        manager.vibrator = null;

        if (manager.musicPlayer != null) {
            manager.musicPlayer.close();
            manager.musicPlayer = null;
        }

        instance = null;
    }

    public final void cancelVibration() {
        vibrator.mode = -1;
    }

    public final void idleVibration() {
        vibrator.mode = 0;
    }

    public final void vibrate(int d) {
        vibrator.mode = 10;
    }

    public final void playMusic(int id, boolean allowResume) {
        if (musicEnabled) {
            startTrack(id, allowResume);
        }
    }

    /**
     * allowResume both marks the id for resumeMusic and makes the player loop; false clears the
     * resume id, so a one-shot track cannot be resumed. The new player only starts playing once
     * update() drives it.
     */
    public final void startTrack(int id, boolean allowResume) {
        if (allowResume) {
            lastMusicId = id;
        } else {
            lastMusicId = -1;
        }

        if (musicEnabled) {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }

            musicPlayer = new SoundPlayer();
            musicPlayer.active = false;
            musicPlayer.looping = false;
            musicPlayer.player = assets.createPlayer(id);

            if (musicPlayer != null) {
                musicPlayer.active = true;
                if (allowResume) {
                    musicPlayer.looping = true;
                } else {
                    musicPlayer.looping = false;
                }
            }
        }
    }

    public final void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    /**
     * Restarts the track from the beginning in a new, looping player.
     */
    public final void resumeMusic() {
        if (lastMusicId != -1) {
            startTrack(lastMusicId, true);
        }
    }

    public final void setVolume(int theVolume) {
        volume = theVolume;
        volumeChanged = true;
        saveSettings();        
    }
    
    public static int getVolume(){
        return volume;
    }

    public final boolean isMusicEnabled() {
        return musicEnabled;
    }

    /**
     * Music and sound effects exclude each other when either is turned on; turning one off leaves
     * the other as it is.
     */
    public final void setMusicEnabled(boolean musicEnabled) {
        this.musicEnabled = musicEnabled;
        if (this.musicEnabled) {
            soundEffectsEnabled = false;
        }
        saveSettings();
    }

    public final boolean isSoundEnabled() {
        return soundEffectsEnabled;
    }

    public final void setSoundEnabled(boolean soundEnabled) {
        soundEffectsEnabled = soundEnabled;
        if (soundEffectsEnabled) {
            musicEnabled = false;
        }
        saveSettings();
    }

    public final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public final void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
        saveSettings();
    }

    private void saveSettings() {
        settings.putInt("BF", musicEnabled ? 1 : 0);
        settings.putInt("SF", soundEffectsEnabled ? 1 : 0);
        settings.putInt("VF", vibrationEnabled ? 1 : 0);
        settings.putInt("SV", volume);
        settings.commit();
    }
}
