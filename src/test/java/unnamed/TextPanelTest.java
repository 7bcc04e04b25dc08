package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.call;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextPanel's wrapping rules, on a text of the test's own, from the main menu. */
public class TextPanelTest {

    static Object panel, loader;

    @BeforeClass
    public static void toMenu() throws Exception {
        GameDriver.startClean();
        GameDriver.toMenu();
        panel = call(GameDriver.cls("unnamed.TextPanel"), "getInstance");
        loader = call(GameDriver.cls("unnamed.ResourceLoader"), "getInstance");
    }

    @Test
    public void longPiecesBreakAtTheLastSpaceThatFitsAndTextAfterTheLastBarIsDropped() throws Exception {
        // In the main menu the panel is not drawn: string 8 is free until Help opens.
        String text = "Take the ramp at full speed to jump over the hole in the lane||Hi|not shown";
        ((String[]) GameDriver.get(loader, loader.getClass(), "strings"))[8] = text;
        call(panel, "wrapText", 8, 180, 165, 1);
        String[] lines = (String[]) field("lines");
        checkWrapped(text, lines);
        assertTrue(lines.length > 4);
        assertEquals("", lines[lines.length - 3]);
        assertEquals("Hi", lines[lines.length - 2]);
        call(panel, "clearLines");
        call(loader, "clearString", 8);
    }

    /**
     * The lines rebuild the text up to its last '|', one separator (a space or '|') between
     * them; each fits 90 px, and a line broken at a space would not fit with the next word.
     */
    static void checkWrapped(String text, String[] lines) throws Exception {
        Object font = field("font");
        int p = 0;
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i];
            assertTrue(line + " in " + text, text.startsWith(line, p));
            assertTrue(line, (Integer) call(font, "stringWidth", line) <= 90);
            p += line.length();
            char separator = text.charAt(p++);
            if (separator == ' ') {
                String next = text.substring(p).split("[ |]")[0];
                assertTrue(line + " + " + next, (Integer) call(font, "stringWidth", line + " " + next) > 90);
            } else {
                assertEquals('|', separator);
            }
        }
        assertNull(lines[lines.length - 1]);
        assertEquals(text.lastIndexOf('|') + 1, p);
    }

    static Object field(String name) throws Exception {
        return GameDriver.get(panel, panel.getClass(), name);
    }
}
