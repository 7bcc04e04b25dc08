/*
 * Runs one fresh MIDlet through the level ring. An unlock value goes into the store while the
 * splash asks its sound question. The test then checks that UP and DOWN turn the cursor with
 * wrap-around, that FIRE on a locked level leaves the ring shown, and that FIRE on an unlocked
 * level starts it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class LevelRingTest {

    @Test
    public void upDownTurnTheRingFireStartsOnlyUnlockedLevelsRightSoftGoesBack() throws Exception {
        startClean();
        toQuestion();
        // Levels 0..2 unlocked through the game's own SaveStore, before the title reads "CS".
        Object store = call(cls("unnamed.SaveStore"), "getInstance");
        call(store, "putInt", "CS", 2);
        call(store, "commit");
        toMenu();
        toRing();
        assertEquals(2, num("unlockedLevel"));
        // The right soft key leaves the ring for the title, and the ring opens again with its
        // cursor back on 0.
        press(SOFT_RIGHT);
        waitUntil("the title", () -> num("screenMode") == 1 && num("menuPage") == 0 && num("fadeStep") == 0, 30000);
        press(FIRE);
        toRing();
        assertEquals(0, num("menuCursor"));
        step(UP);
        assertEquals(7, num("menuCursor"));
        // From 7, DOWN wraps to 0 and then moves on to 1, 2 and 3, so the cursor ends one past the
        // highest unlocked level, 2.
        for (int level = 0; level <= 3; level++) {
            step(DOWN);
            assertEquals(level, num("menuCursor"));
        }
        // Level 3 is locked, so the screen mode and the page stay as they were.
        press(FIRE);
        frames(2);
        assertEquals(1, num("screenMode"));
        assertEquals(2, num("menuPage"));
        // UP brings the cursor back to 2, which is unlocked, so FIRE starts a run of level 2.
        step(UP);
        press(FIRE);
        assertEquals(2, num("screenMode"));
        assertEquals(2, num("level"));
    }
}
