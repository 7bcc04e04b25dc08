package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;
import static unnamed.RunTest.clock;
import static unnamed.RunTest.labels;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 finished and saved, a restart, then the pause menu. The methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {

    static final long LONG = 90000;
    static int score, time;

    static int saved(String key) throws Exception {
        Object store = call(cls("unnamed.SaveStore"), "getInstance");
        return (Integer) call(store, "getInt", key, -1);
    }

    static void pause() throws Exception {
        press(SOFT_LEFT);
        waitUntil("the pause menu", () -> num("pausePage") == 1, 5000);
    }

    @Test
    public void a_finishedLevelIsTalliedSavedAndUnlocksTheNext() throws Exception {
        startClean();
        toMenu();
        toRing();
        press(FIRE);
        // no keys: each pass ends in a hit with pickups in hand, then the boss comes
        waitUntil("the boss", () -> (Boolean) field("bossFight") && num("bossMaxHitPoints") == 20, LONG);
        // Beating the boss by keys is another test's matter: it goes straight to no hit points.
        set("bossHitPoints", 0);
        waitUntil("the results", () -> num("state") == 3 && num("resultStep") == 3, LONG);
        assertEquals("Next|", labels());
        score = num("baseScore") + num("pickupCount") * 50 + clock() / 10 * 10;
        time = clock();
        press(FIRE);
        waitUntil("the tally", () -> num("resultStep") == 6, LONG);
        assertEquals("Next|", labels());
        press(FIRE);
        waitUntil("the level ring", () -> num("screenMode") == 1 && num("menuPage") == 2, LONG);
        assertEquals(1, num("menuCursor"));
        assertEquals(1, saved("CS"));
        assertEquals(score, saved("S0"));
        assertEquals(time, saved("T0"));
    }

    @Test
    public void b_afterARestartTheTitleHasTheProgressAndTheIntroCanBeSkipped() throws Exception {
        restart();
        toMenu();
        assertEquals(1, num("unlockedLevel"));
        assertEquals(score, ((int[]) field("bestScores"))[0]);
        assertEquals(time, ((int[]) field("bestTimes"))[0]);
        toRing();
        press(FIRE);
        waitUntil("the intro", () -> num("screenMode") == 2 && num("state") == 10, LONG);
        assertEquals("Next|", labels());
        press(SOFT_LEFT);
        assertEquals(2, num("state"));
    }

    @Test
    public void c_pauseMenuContinuesOpensOptionsAndLeaves() throws Exception {
        waitUntil("the run", () -> num("state") == 1, LONG);
        pause();
        assertEquals("Select|Back", labels());
        int stopped = clock();
        // entry 1: options, and back
        menuKeys(RIGHT, FIRE);
        assertEquals(2, num("pausePage"));
        press(SOFT_RIGHT);
        assertEquals(1, num("pausePage"));
        assertEquals(1, num("menuCursor"));
        assertEquals(stopped, clock());
        // entry 0: on with the run
        menuKeys(LEFT, FIRE);
        assertEquals(0, num("pausePage"));
        assertEquals("Pause|", labels());
        waitUntil("the clock going on", () -> clock() < stopped, 10000);
        // entry 2: back to the level ring, where level 1 is now open
        pause();
        menuKeys(RIGHT, RIGHT, FIRE);
        waitUntil("the level ring", () -> num("screenMode") == 1 && num("menuPage") == 2, LONG);
        press(DOWN);
        waitUntil("level 1 chosen", () -> num("menuCursor") == 1 && num("phase") == 0, 10000);
        press(FIRE);
        waitUntil("level 1's run", () -> num("screenMode") == 2 && num("state") == 1 && num("level") == 1, LONG);
        // entry 3 (left from 0 wraps): the title
        pause();
        menuKeys(LEFT);
        assertEquals(3, num("menuCursor"));
        menuKeys(FIRE);
        waitUntil("the title", () -> num("screenMode") == 1 && num("menuPage") == 0, LONG);
    }
}
