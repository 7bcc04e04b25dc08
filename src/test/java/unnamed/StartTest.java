/*
 * Starts from a clean store, goes to the title with toTitle(true), and checks that music ends up
 * on and that screenMode reads 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void yesTurnsMusicOnThenTheLoadingLeadsToTheTitle() throws Exception {
        GameDriver.startClean();
        GameDriver.toTitle(true);
        Object sound = GameDriver.call(GameDriver.cls("unnamed.SoundManager"), "getInstance");
        assertEquals(Boolean.TRUE, GameDriver.call(sound, "isMusicEnabled"));
        assertEquals(1, GameDriver.num("screenMode"));
    }
}
