/*
 * Drives the options page from the main menu by key presses alone, checking the music toggle, the
 * volume cycle, the vibration toggle, the cursor wrap and the way back. It then restarts the
 * MIDlet and checks that the three sound settings came back as they were left. Game state is read
 * through GameDriver's field lookups, and the SoundManager singleton is looked up by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class OptionsTest {

    /**
     * Calls getInstance on every use, so after the restart this reaches whatever instance is
     * current then.
     */
    static Object sound() throws Exception {
        return call(cls("unnamed.SoundManager"), "getInstance");
    }

    @Test
    public void musicVolumeAndVibrationAreSavedAndKeptAfterARestart() throws Exception {
        startClean();
        toMenu();
        MenuTest.menuTo(3);
        press(FIRE);
        assertEquals(5, num("menuPage"));
        assertEquals(0, num("menuCursor"));
        press(FIRE);
        assertEquals(false, call(sound(), "isMusicEnabled"));
        press(DOWN);
        // Each FIRE on the volume row moves to the next level: 60, 20, 100, then 60 again, so four
        // presses return to the starting value.
        for (int volume : new int[] {60, 20, 100, 60}) {
            press(FIRE);
            assertEquals(volume, volume());
        }
        press(DOWN);
        press(FIRE);
        assertEquals(false, call(sound(), "isVibrationEnabled"));
        // DOWN from row 2 wraps to 0 and UP from 0 wraps to 2, so the page has rows 0 to 2.
        press(DOWN);
        assertEquals(0, num("menuCursor"));
        press(UP);
        assertEquals(2, num("menuCursor"));
        // The right soft key leaves to page 1, with the cursor back on entry 3, the one that
        // opened the options.
        press(SOFT_RIGHT);
        assertEquals(1, num("menuPage"));
        assertEquals(3, num("menuCursor"));

        restart();
        toQuestion();
        // Read before the splash question, whose answer sets music anew. (The emulator's
        // VolumeControl ignores setLevel, so the level a player gets cannot be read back.)
        assertEquals(false, call(sound(), "isMusicEnabled"));
        assertEquals(false, call(sound(), "isVibrationEnabled"));
        assertEquals(60, volume());
    }

    /**
     * Reads SoundManager's static volume field directly (null instance), not through an accessor.
     */
    static int volume() throws Exception {
        return (Integer) get(null, cls("unnamed.SoundManager"), "volume");
    }
}
