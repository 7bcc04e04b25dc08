/*
 * One MIDlet start serves the whole class: the store is preloaded with eight scores and eight
 * times, and then the tests walk the main menu in name order. Each test starts and ends on page 1,
 * so the next one can move the cursor with menuTo. The exit test has the prefix z so that it runs
 * last, because it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu and its pages; one MIDlet start, each test starts and ends on the menu, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Each level has its own value, so a shifted or swapped index in bestScores or bestTimes fails
     * the array comparison.
     */
    static final int[] SCORES = {11, 22, 33, 44, 55, 66, 77, 88};
    static final int[] TIMES = {101, 202, 303, 404, 505, 606, 707, 808};

    /**
     * Inside this class, the plain name toMenu means this method rather than the statically
     * imported one, which is why the call below names GameDriver.
     */
    @BeforeClass
    public static void toMenu() throws Exception {
        startClean();
        toQuestion();
        // Records preloaded through the game's own SaveStore, before the title reads S0..S7, T0..T7.
        Object store = call(cls("unnamed.SaveStore"), "getInstance");
        for (int i = 0; i < 8; i++) {
            call(store, "putInt", "S" + i, SCORES[i]);
            call(store, "putInt", "T" + i, TIMES[i]);
        }
        call(store, "commit");
        GameDriver.toMenu();
    }

    /**
     * Steps RIGHT at most six times, once for each entry the cursor can reach (0, 1, 3, 4, 5, 6).
     * A cursor that never reaches the entry fails the assert instead of looping; for example,
     * going from 0 to 6 takes five steps.
     */
    static void menuTo(int entry) throws Exception {
        assertEquals(1, num("menuPage"));
        for (int i = 0; i < 6 && num("menuCursor") != entry; i++) {
            step(RIGHT);
        }
        assertEquals(entry, num("menuCursor"));
    }

    @Test
    public void a_leftRightMoveOverTheEntriesSkipping2AndWrap() throws Exception {
        assertEquals(0, num("menuCursor"));
        // RIGHT from 1 goes straight to 3, and after 6 it wraps to 0. LEFT goes back through the
        // same order.
        for (int expected : new int[] {1, 3, 4, 5, 6, 0}) {
            step(RIGHT);
            assertEquals(expected, num("menuCursor"));
        }
        for (int expected : new int[] {6, 5, 4, 3, 1, 0}) {
            step(LEFT);
            assertEquals(expected, num("menuCursor"));
        }
        assertEquals(1, num("menuPage"));
    }

    @Test
    public void b_recordsShowNinePagesOfTheStoredBests() throws Exception {
        menuTo(1);
        press(FIRE);
        assertEquals(3, num("menuPage"));
        // The page draws bestScores[page - 1] and bestTimes[page - 1], read at the title.
        assertArrayEquals(SCORES, (int[]) field("bestScores"));
        assertArrayEquals(TIMES, (int[]) field("bestTimes"));
        // The records cursor runs from 0 to 8, one value per page. LEFT from 0 wraps to 8 and
        // RIGHT from 8 wraps to 0; going back leaves the menu cursor on entry 1.
        assertEquals(0, num("menuCursor"));
        step(LEFT);
        assertEquals(8, num("menuCursor"));
        step(RIGHT);
        assertEquals(0, num("menuCursor"));
        step(RIGHT);
        assertEquals(1, num("menuCursor"));
        press(SOFT_RIGHT);
        assertEquals(1, num("menuPage"));
        assertEquals(1, num("menuCursor"));
    }

    @Test
    public void c_helpAndAboutWrapScrollAndGoBack() throws Exception {
        // Entry 4 opens help (string 8, page 6). Entry 5, one RIGHT further on, opens about
        // (string 9, page 7).
        menuTo(4);
        Object panel = call(cls("unnamed.TextPanel"), "getInstance");
        checkText(panel, 8, 6);
        int max = ((Number) get(panel, panel.getClass(), "maxScroll")).intValue();
        assertTrue("the help text is taller than the view", max > 0);
        // The hold length allows 4 scroll units per frame plus some slack; for example, a max of
        // 100 gives 28 frames. The offset must stop at max and not go past it.
        hold(DOWN, max / 4 + 3);
        assertEquals(max, get(panel, panel.getClass(), "scrollOffset"));
        hold(UP, max / 4 + 3);
        assertEquals(0, get(panel, panel.getClass(), "scrollOffset"));
        press(SOFT_RIGHT);
        assertEquals(1, num("menuPage"));
        assertEquals(4, num("menuCursor"));
        // Leaving the page sets the panel's lines back to null.
        assertNull(get(panel, panel.getClass(), "lines"));
        step(RIGHT);
        checkText(panel, 9, 7);
        press(SOFT_RIGHT);
        assertEquals(1, num("menuPage"));
        assertEquals(5, num("menuCursor"));
    }

    /** Opens the page and checks its lines: the whole text, split at '|' and spaces, each line fitting. */
    static void checkText(Object panel, int string, int page) throws Exception {
        press(FIRE);
        assertEquals(page, num("menuPage"));
        String text = (String) call(field("assets"), "getString", string);
        String[] lines = (String[]) get(panel, panel.getClass(), "lines");
        Object font = get(panel, panel.getClass(), "font");
        StringBuilder joined = new StringBuilder();
        // The last entry of lines is neither joined nor measured, and each other line is followed
        // by one space. For example, lines "A B", "C", "" join to "A B C ", which matches the text
        // "A B|C|".
        for (int i = 0; i < lines.length - 1; i++) {
            joined.append(lines[i]).append(' ');
            assertTrue(lines[i], (Integer) call(font, "stringWidth", lines[i]) <= 90);
        }
        assertEquals(text.replace('|', ' '), joined.toString());
    }

    @Test
    public void z_exitNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        // Entry 6 opens the exit page with cursor 0. FIRE on 0 returns to the menu on entry 6, so
        // 0 means No; the next FIRE reopens the page and RIGHT moves the cursor to 1, which is
        // Yes.
        menuTo(6);
        press(FIRE);
        assertEquals(8, num("menuPage"));
        assertEquals(0, num("menuCursor"));
        press(FIRE);
        assertEquals(1, num("menuPage"));
        assertEquals(6, num("menuCursor"));
        press(FIRE);
        step(RIGHT);
        assertEquals(1, num("menuCursor"));
        Object old = midlet;
        // Pressed by hand: press() waits for frames of a game screen that this key removes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        // The bridge reports a different current MIDlet once this one has been destroyed.
        waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != old, 10000);
    }
}
