package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Level 0 from a fresh store, played by keys. Its map (tools/make_resources.py, world 0): lane 0
 * speed-up at column 10, obstacle (1 shot) at 12; lane 1 ramp at 20, hole at 21; lane 2 obstacle
 * (2 shots) at 24, speed-up at 30; lane 4 slow-down at 16; pickups in every lane every 8 columns.
 * Columns are 32 px; layerScroll[2] is the scroll (0 at the start, 20 px a tick at base speed).
 * The methods run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunTest {

    static final long LONG = 60000;

    static int scroll() throws Exception {
        return ((int[]) field("layerScroll"))[2];
    }

    static String labels() throws Exception {
        String[] m = (String[]) get(null, cls("unnamed.GameCanvas"), "messages");
        return m[0] + "|" + m[1];
    }

    static int at(String array, int i) throws Exception {
        Object a = field(array);
        return a instanceof byte[] ? ((byte[]) a)[i] : ((int[]) a)[i];
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) field(name);
    }

    static int clock() {
        return num("minutes") * 6000 + num("seconds") * 100 + num("centiseconds");
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, Condition c) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            waitUntil(what, c, LONG);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    /** Moves to the lane stop: a held key steps on through every stop, so it goes two steps early. */
    static void toLane(int position) throws Exception {
        holdUntil(num("playerLanePosition") > position ? UP : DOWN, "near playerLanePosition " + position, () -> Math.abs(num("playerLanePosition") - position) <= 2);
        waitUntil("playerLanePosition " + position, () -> num("playerLanePosition") == position, LONG);
    }

    static void scrollTo(int s) throws Exception {
        waitUntil("scroll " + s, () -> scroll() <= s, LONG);
    }

    @Test
    public void a_levelZeroLoadsPlaysItsIntroThenTheBanner() throws Exception {
        startClean();
        toMenu();
        toRing();
        press(FIRE);
        waitUntil("the intro", () -> num("screenMode") == 2 && num("state") == 10, LONG);
        // state 40 parsed world 0's map from data.pak
        assertEquals(40 * 32, num("levelLength"));
        assertArrayEquals(new int[] {1, 2, 1, 0, 1}, (int[]) field("laneItemCounts"));
        assertEquals(3, num("obstacleCount"));
        assertEquals("|", labels());
        // nothing is unlocked yet, so the left soft key does not skip the intro
        press(SOFT_LEFT);
        assertEquals(10, num("state"));
        waitUntil("the banner", () -> num("state") == 2, LONG);
        List<Integer> steps = new ArrayList<>();
        waitUntil("the run", () -> {
            int s = num("bannerStep");
            if (num("state") == 2 && (steps.isEmpty() || steps.get(steps.size() - 1) != s)) {
                steps.add(s);
            }
            return num("state") == 1;
        }, LONG);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, -1), steps);
        assertEquals(0, num("pausePage"));
        assertEquals("Pause|", labels());
    }

    @Test
    public void b_lanesSpeedUpPickupsSmashesAndTheClock() throws Exception {
        toLane(0);
        assertEquals(32, num("playerX"));
        // the clock starts at 3:00.00 and loses 10 cs a tick
        waitUntil("the clock at 2:59.00", () -> clock() == 17900, LONG);
        waitUntil("the lane 0 pickup at column 6", () -> num("pickupCount") == 1, LONG);
        waitUntil("the speed-up at column 10", () -> num("scrollSpeed") == 35, LONG);
        waitUntil("the smash at column 12", () -> at("obstacleHits", 0) == 1, LONG);
        assertEquals(1, num("comboStreak"));
        assertEquals(100, num("baseScore"));
        toLane(6);
        waitUntil("the second smash's message", () -> ((boolean[]) field("slotUsed"))[0], LONG);
        assertEquals("x2", ((String[]) field("messageTexts"))[0]);
        assertEquals(2, at("obstacleHits", 1));
        assertEquals(100 + 2 * 100 * 2, num("baseScore"));
    }

    @Test
    public void c_hitsCostPickupsThenEndTheRunAndRetryRestartsIt() throws Exception {
        // the second pass: the scroll wraps and the obstacles and pickups are back
        waitUntil("the second pass", () -> num("sectionRepeatsLeft") == 0 && scroll() > 0, LONG);
        toLane(3);
        int before = num("pickupCount");
        waitUntil("the lane 1 pickup at column 8", () -> num("pickupCount") == before + 1, LONG);
        // playerLanePosition 2 already meets lane 0's obstacles, while lane 0's items take playerLanePosition 0 and 1
        scrollTo(-301);
        toLane(0);
        waitUntil("the hit", () -> flag("knockedDown"), LONG);
        waitUntil("the countdown", () -> !flag("knockedDown"), LONG);
        assertEquals(0, num("pickupCount"));
        assertEquals(1, at("obstacleHits", 0));
        assertEquals(1, num("state"));
        assertFalse(flag("runOver"));
        toLane(12);
        waitUntil("the slow-down at column 16", () -> num("scrollSpeed") == 5 && num("holdTimer") > 15, LONG);
        toLane(6);
        scrollTo(-690);
        // Every lane has a pickup a few columns before each obstacle, so reaching one with none in
        // hand takes frame-exact weaving: empty them just before the column 24 obstacle instead.
        set("pickupCount", 0);
        waitUntil("the Retry/Quit panel", () -> labels().equals("Retry|Quit"), 20000);
        press(FIRE);
        waitUntil("the banner", () -> num("state") == 2, 5000);
        waitUntil("the new run", () -> num("state") == 1, LONG);
        assertEquals(0, scroll());
        assertEquals(6, num("playerLanePosition"));
        assertEquals(18000, clock());
        assertEquals(0, num("baseScore"));
        assertEquals(0, at("obstacleHits", 1));
        assertFalse(flag("runOver"));
        assertEquals("Pause|", labels());
    }

    @Test
    public void d_shotRampAndHoleThenQuit() throws Exception {
        toLane(0);
        scrollTo(-80);
        press(FIRE);
        waitUntil("a shot", () -> ((boolean[]) field("playerShotActive"))[0], 5000);
        waitUntil("the column 12 obstacle shot down", () -> at("obstacleHits", 0) == 1, LONG);
        assertTrue(num("scrollSpeed") <= 20);
        assertEquals(100, num("baseScore"));
        toLane(3);
        waitUntil("the jump at column 20", () -> num("jumpTimer") > 0, LONG);
        waitUntil("the landing", () -> num("jumpTimer") == 0, LONG);
        assertFalse(flag("fellInHole"));
        waitUntil("the second pass", () -> num("sectionRepeatsLeft") == 0 && scroll() > 0, LONG);
        toLane(6);
        // one step up when the hole (column 21) is two ticks away: lane 1 is reached past the ramp
        scrollTo(-601);
        press(UP);
        waitUntil("the fall", () -> flag("fellInHole"), 5000);
        waitUntil("the Retry/Quit panel", () -> labels().equals("Retry|Quit"), 20000);
        press(SOFT_RIGHT);
        waitUntil("the title", () -> num("screenMode") == 1 && num("menuPage") == 0, LONG);
    }
}
