package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.call;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The music player at the level select, where the level theme plays.
 */
public class SoundTest {

    static Object sound;

    @BeforeClass
    public static void toLevelSelect() throws Exception {
        GameDriver.startClean();
        GameDriver.toMenu();
        GameDriver.toRing();
        GameDriver.waitUntil("the level theme", () -> (Boolean) GameDriver.field("playingTheme"), 30000);
        sound = call(GameDriver.cls("unnamed.SoundManager"), "getInstance");
    }

    static Object music() throws Exception {
        return GameDriver.get(sound, sound.getClass(), "musicPlayer");
    }

    static Object looping() throws Exception {
        return GameDriver.get(music(), music().getClass(), "looping");
    }

    @Test
    public void aResumeRestartsOnlyALoopedTrack() throws Exception {
        assertEquals(true, looping());
        call(sound, "playMusic", 7, false);       // the menu move sound: played once
        assertEquals(false, looping());
        call(sound, "stopMusic");
        call(sound, "resumeMusic");
        assertNull(music());
        call(sound, "startTrack", 0, true);
    }

    @Test
    public void aSoundThePhoneCannotPlayLeavesTheGameRunning() throws Exception {
        // Type byte 2 (AMR): this emulator's Manager gives no player for it, as a phone does for
        // a type it lacks; createPlayer then returns null.
        Object loader = call(GameDriver.cls("unnamed.ResourceLoader"), "getInstance");
        byte[][] blocks = (byte[][]) GameDriver.get(loader, loader.getClass(), "soundBlocks");
        byte[] block = blocks[7];
        blocks[7] = block.clone();
        blocks[7][0] = 2;
        call(sound, "playMusic", 7, false);
        blocks[7] = block;
        GameDriver.frames(3);
        call(sound, "startTrack", 0, true);
    }
}
