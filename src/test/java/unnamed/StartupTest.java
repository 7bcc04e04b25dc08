/*
 * Sends the game to the splash's sound question before each test: the first test starts from a
 * clean store and later ones restart the running MIDlet. The helpers look up the SoundManager and
 * SaveStore singletons and the splash's intro object afresh on each call, so after a restart they
 * reach the new instances. Stored values are read back as ints through getInt, where -1 stands for
 * an absent key. The third test calls toQuestion itself for a second restart within one test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.call;

import org.junit.Before;
import org.junit.Test;

/** The splash's sound question and the settings and values that a restart keeps. */
public class StartupTest {

    @Before
    public void toQuestion() throws Exception {
        // A restart keeps the store, which settingsAndCommittedValuesSurviveARestart relies on
        // when it calls this method again.
        if (GameDriver.midlet == null) {
            GameDriver.startClean();
        } else {
            GameDriver.restart();
        }
        GameDriver.toQuestion();
    }

    static Object sound() throws Exception {
        return call(GameDriver.cls("unnamed.SoundManager"), "getInstance");
    }

    static Object store() throws Exception {
        return call(GameDriver.cls("unnamed.SaveStore"), "getInstance");
    }

    static int stored(String key) throws Exception {
        return (Integer) call(store(), "getInt", key, -1);
    }

    static Object splash() throws Exception {
        return GameDriver.get(null, GameDriver.cls("unnamed.IntroController"), "intro");
    }

    @Test
    public void fireAnswersYes() throws Exception {
        // Music is switched off first, so only the FIRE answer can turn it on. The answer is also
        // stored as BF 1.
        call(sound(), "setMusicEnabled", false);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil("music on", () -> (Boolean) call(sound(), "isMusicEnabled"), 5000);
        assertEquals(1, stored("BF"));
    }

    @Test
    public void rightSoftAnswersNoThenTheLogoShowsForTwoSeconds() throws Exception {
        // Music is switched on first, so the no answer visibly turns it off and stores BF 0.
        call(sound(), "setMusicEnabled", true);
        Object splash = splash();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, call(sound(), "isMusicEnabled"));
        assertEquals(0, stored("BF"));
        // Element 0 of the splash's images is the logo, checked to be 64 by 64.
        Object logo = ((Object[]) GameDriver.get(splash, splash.getClass(), "images"))[0];
        assertEquals(64, call(logo, "getWidth"));
        assertEquals(64, call(logo, "getHeight"));
        GameDriver.waitUntil("the game screen", () -> GameDriver.game() != null, 10000);
        // 100 per frame: the splash ends on the first frame past 2000 ms
        assertEquals(2100, GameDriver.get(splash, splash.getClass(), "timer"));
    }

    @Test
    public void settingsAndCommittedValuesSurviveARestart() throws Exception {
        Object sound = sound();
        // Music and sound exclude each other: enabling sound turns music off (BF 0, SF 1), and
        // enabling music turns sound off (BF 1, SF 0).
        call(sound, "setSoundEnabled", true);
        assertEquals(Boolean.FALSE, call(sound, "isMusicEnabled"));
        assertEquals(0, stored("BF"));
        assertEquals(1, stored("SF"));
        call(sound, "setMusicEnabled", true);
        assertEquals(Boolean.FALSE, call(sound, "isSoundEnabled"));
        assertEquals(1, stored("BF"));
        assertEquals(0, stored("SF"));
        call(sound, "setSoundEnabled", true);
        // Vibration off is stored as VF 0, and volume 20 as SV 20.
        call(sound, "setVibrationEnabled", false);
        call(sound, "setVolume", 20);
        assertEquals(0, stored("VF"));
        assertEquals(20, stored("SV"));
        // K1 is committed and K2 is put only after the commit. After the restart K1 reads 5 and K2
        // reads the -1 default, so only committed values survive.
        call(store(), "putInt", "K1", 5);
        call(store(), "commit");
        call(store(), "putInt", "K2", 6);

        toQuestion();
        sound = sound();
        assertEquals(Boolean.FALSE, call(sound, "isMusicEnabled"));
        assertEquals(Boolean.TRUE, call(sound, "isSoundEnabled"));
        assertEquals(Boolean.FALSE, call(sound, "isVibrationEnabled"));
        // getVolume is called on the class, not on the instance.
        assertEquals(20, call(GameDriver.cls("unnamed.SoundManager"), "getVolume"));
        assertEquals(5, stored("K1"));
        assertEquals(-1, stored("K2"));
    }
}
