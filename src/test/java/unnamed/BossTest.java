package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bosses, level 6's chain of bosses and the ending after level 7. Each test starts the MIDlet anew. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    @Test
    public void a_theScrollingSectionEndsInABossThatFallsToShotsAndLeadsToTheResults() throws Exception {
        startRun(0);
        // Skips the scrolling section (two passes of the map): its last pass has run out.
        set("sectionRepeatsLeft", -1);
        waitUntil("the boss", () -> is("bossFight") && num("bossMaxHitPoints") > 0, 5000);
        assertEquals(0, num("bossStage"));
        assertEquals(20, num("bossMaxHitPoints"));
        assertTrue(num("bossX") > 160);
        waitUntil("the entrance", () -> num("bossEntranceOffset") == 0, 15000);
        int x = num("bossX");
        frames(5);
        assertEquals(x, num("bossX"));
        assertEquals(2, music("lastMusicId"));
        fireUntil("a hit on the boss", () -> num("bossHitPoints") < 20);
        fireUntil("a drop collected", () -> num("pickupCount") > 0);
        // Lowers the boss's hit points so that one more shot beats it.
        set("bossHitPoints", 1);
        fireUntil("the boss beaten", () -> is("bossDefeated"));
        assertTrue(num("baseScore") >= 10000);
        waitUntil("the results", () -> num("state") == 3, 20000);
    }

    @Test
    public void b_levelSixChainsThreeBossesFromTheStart() throws Exception {
        startRun(6);
        int[] hp = new int[3];
        int[] hpMax = new int[3];
        for (int i = 0; i < 3; i++) {
            final int stage = 3 + i;
            waitUntil("boss " + stage, () -> num("bossStage") == stage && num("bossEntranceOffset") == 0 && num("state") == 1, 30000);
            assertTrue(is("bossFight"));
            hp[i] = num("bossHitPoints");
            hpMax[i] = num("bossMaxHitPoints");
            if (stage == 3) {
                // The first boss blinks a warning before it starts to move.
                waitUntil("the warning", () -> flag("beamEmitterShown", 0), 3000);
                waitUntil("the blink", () -> !flag("beamEmitterShown", 0), 3000);
            }
            if (stage == 5) {
                // The last boss aims a warning at the player's lane; the player steps out of it.
                fireUntil("the warning", () -> flag("beamEmitterShown", 0) && num("attackStep") == 0);
                assertEquals(num("playerLanePosition") / 3 * 20, ints("beamEmitterY")[0]);
                press(UP);
                waitUntil("the step up", () -> num("playerLanePosition") == 3, 3000);
                fireUntil("the beam", () -> ints("beamPower")[0] == 2);
                assertEquals(ints("beamEmitterY")[0], ints("beamHeight")[0]);
                assertTrue(num("playerLanePosition") / 3 != ints("beamHeight")[0] / 20);
                fireUntil("the beam's end", () -> !flag("beamActive", 0));
                assertFalse(is("runOver"));
            }
            // Lowers the boss's hit points so that one more shot beats it.
            set("bossHitPoints", 1);
            fireUntil("boss " + stage + " beaten", () -> is("bossDefeated"));
        }
        waitUntil("the results", () -> num("state") == 3, 20000);
        assertArrayEquals(new int[] {10, 20, 20}, hp);
        assertArrayEquals(new int[] {20, 40, 20}, hpMax);
    }

    @Test
    public void c_beatingLevelSevenShowsTheEndingThenTheTitle() throws Exception {
        startRun(7);
        // World 6's map has no pickups in lane 0: the parse goes on to the obstacles and the length.
        assertEquals(9, num("obstacleCount"));
        assertEquals(58 * 32, num("levelLength"));
        // Skips the scrolling section, as above.
        set("sectionRepeatsLeft", -1);
        waitUntil("the boss", () -> is("bossFight") && num("bossEntranceOffset") > 0, 5000);
        waitUntil("the entrance", () -> num("bossEntranceOffset") == 0, 15000);
        // Lowers the boss's hit points so that one more shot beats it.
        set("bossHitPoints", 1);
        fireUntil("the ending", () -> num("state") == 20);
        waitUntil("the ending's last label", () -> is("endingFinished"), 40000);
        assertArrayEquals(new int[] {7, 0}, ints("softKeyLabelIds"));
        press(SOFT_LEFT);
        waitUntil("the title", () -> num("screenMode") == 1 && num("menuPage") == 0, 15000);
    }

    /** A fresh MIDlet, then level from the ring of levels, until the run takes keys. */
    static void startRun(int level) throws Exception {
        startOrRestart();
        toMenu();
        press(FIRE);
        waitUntil("the levels", () -> num("menuPage") == 2 && num("fadeStep") == 0, 20000);
        // Unlocks every level; winning them one by one would take very long.
        set("unlockedLevel", 7);
        for (int i = 0; i < (8 - level) % 8; i++) {
            press(UP);
            waitUntil("the ring", () -> num("phase") == 0, 5000);
        }
        press(FIRE);
        if (level == 0) {
            // Level 0's intro can be skipped once a later level is open.
            waitUntil("the intro", () -> num("state") == 10, 30000);
            press(SOFT_LEFT);
        }
        waitUntil("the run", () -> num("screenMode") == 2 && num("state") == 1 && !is("knockedDown"), 60000);
    }

    static void fireUntil(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " " + dump());
            }
            press(FIRE);
            frames(1);
        }
    }

    static String dump() throws Exception {
        StringBuilder b = new StringBuilder();
        for (String n : "screenMode state pausePage resultStep bossFight bossHitPoints bossMaxHitPoints bossEntranceOffset bossX bossY bossStage attackPhase attackStep pickupCount knockedDown runOver bossDefeated timeUp playerLanePosition fireTimer level".split(" ")) {
            b.append(n).append('=').append(field(n)).append(' ');
        }
        return b.toString();
    }

    static boolean is(String name) throws Exception {
        return (Boolean) field(name);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) field(name);
    }

    static boolean flag(String name, int i) throws Exception {
        return ((boolean[]) field(name))[i];
    }

    static int music(String name) throws Exception {
        // A field, not call(): repeated reflective calls fail under the emulator's class loader.
        Object sound = get(null, cls("unnamed.SoundManager"), "instance");
        return (Integer) get(sound, sound.getClass(), name);
    }
}
