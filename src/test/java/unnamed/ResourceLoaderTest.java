/*
 * Runs the ResourceLoader singleton's request, release and load cycle for three kinds (images,
 * data and sound), by reflection. Each kind is addressed by an index k into parallel tables of
 * method-name suffixes, pak files, entry arrays, state arrays and id counts. Tests mark ids, drive
 * update passes, and read each id's state code: 0 free, 1 requested, 2 loaded, 3 released but
 * still held. They compare loaded data and sound with byte slices cut from the pak files directly.
 * After each test every id is released and a pass is run, so the next test starts with nothing
 * loaded.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loader's request / release / load cycle on the started MIDlet's loader, while the game waits
 * at the splash's sound question (the game thread leaves the loader alone until it is answered).
 */
public class ResourceLoaderTest {

    /**
     * Index k is 0 for images, 1 for data and 2 for sound in every table. Method names are built
     * as "request" or "release" plus KINDS[k].
     */
    static final String[] KINDS = {"Image", "Data", "Sound"}, PAKS = {"image.pak", "data.pak", "sound.pak"};
    static final String[] ENTRIES = {"images", "dataBlocks", "soundBlocks"}, STATES = {"imageStates", "dataStates", "soundStates"};
    /**
     * Valid ids run from 0 to COUNTS[k] - 1. COUNTS[k] itself is out of range, as
     * outOfRangeIdsAreIgnored checks.
     */
    static final int[] COUNTS = {230, 8, 17};
    /**
     * Set once for the class and shared by every test, which is why releaseAll must empty it after
     * each one.
     */
    static Object loader;

    @BeforeClass
    public static void atTheSoundQuestion() throws Exception {
        GameDriver.startClean();
        GameDriver.toQuestion();
        loader = GameDriver.call(GameDriver.cls("unnamed.ResourceLoader"), "getInstance");
    }

    @After
    public void releaseAll() throws Exception {
        for (int k = 0; k < 3; k++) {
            for (int id = 0; id < COUNTS[k]; id++) {
                GameDriver.call(loader, "release" + KINDS[k], id);
            }
        }
        // Id -1 is out of range, so this request marks nothing. The pass that follows frees every
        // entry the loop above left in state 3.
        GameDriver.call(loader, "requestImage", -1);
        pass();
    }

    @Test
    public void aRequestedEntryLoadsFromItsPakAndAReleasedOneIsFreedByTheNextPass() throws Exception {
        for (int k = 0; k < 3; k++) {
            GameDriver.call(loader, "request" + KINDS[k], 3);
            assertEquals(1, states(k)[3]);
        }
        pass();
        assertNotNull(entry(0, 3));
        // Image entries are only checked for presence. Data and sound entries must equal the exact
        // bytes pakEntry slices from their pak.
        assertArrayEquals(pakEntry(1, 3), (byte[]) entry(1, 3));
        assertArrayEquals(pakEntry(2, 3), (byte[]) entry(2, 3));
        for (int k = 0; k < 3; k++) {
            assertEquals(2, states(k)[3]);
            assertNull(entry(k, 4));
            GameDriver.call(loader, "release" + KINDS[k], 3);
            assertEquals(3, states(k)[3]);
            assertNotNull(entry(k, 3));
        }
        GameDriver.call(loader, "requestImage", 4);
        pass();
        for (int k = 0; k < 3; k++) {
            assertEquals(0, states(k)[3]);
            assertNull(entry(k, 3));
        }
        assertNotNull(entry(0, 4));
    }

    @Test
    public void aReleaseTakenBackBeforeThePassKeepsTheLoadedEntry() throws Exception {
        Object[] before = new Object[3];
        for (int k = 0; k < 3; k++) {
            GameDriver.call(loader, "request" + KINDS[k], 5);
        }
        pass();
        for (int k = 0; k < 3; k++) {
            before[k] = entry(k, 5);
            GameDriver.call(loader, "release" + KINDS[k], 5);
            GameDriver.call(loader, "request" + KINDS[k], 5);
        }
        pass();
        for (int k = 0; k < 3; k++) {
            assertSame(before[k], entry(k, 5));
            assertEquals(2, states(k)[5]);
        }
    }

    @Test
    public void outOfRangeIdsAreIgnored() throws Exception {
        for (int k = 0; k < 3; k++) {
            for (int id : new int[] {-1, COUNTS[k]}) {
                GameDriver.call(loader, "request" + KINDS[k], id);
                GameDriver.call(loader, "release" + KINDS[k], id);
            }
        }
        pass();
        for (int k = 0; k < 3; k++) {
            assertEquals(0, Arrays.stream(states(k)).sum());
        }
        // Index 11 is one past the 11 strings that
        // loadStringReadsTheNthStringAndClearStringDropsIt reads, so both calls must simply
        // return.
        GameDriver.call(loader, "clearString", -1);
        GameDriver.call(loader, "clearString", 11);
    }

    @Test
    public void aPassGoesThroughImagesDataAndSoundThenReportsOneOnce() throws Exception {
        GameDriver.call(loader, "requestData", 0);
        assertPhase("Initializing...", 0, 0);
        assertPhase("Loading Images...", 0, 1);        // the request step opens the image pak
        assertPhase("Loading Images...", 50, 115);
        assertPhase("Loading Data...", 0, 115);
        assertPhase("Loading Data...", 50, 4);
        assertPhase("Loading Sound...", 0, 4);
        assertPhase("Finish", 100, 17);
        assertEquals(1, GameDriver.call(loader, "update"));
        assertPhase("Initializing...", 0, 2);
        assertArrayEquals(pakEntry(1, 0), (byte[]) entry(1, 0));
    }

    @Test
    public void loadStringReadsTheNthStringAndClearStringDropsIt() throws Exception {
        // str.pak is read here as 11 records, each a big-endian short length followed by that many
        // UTF-8 bytes. loadString(i) must produce the same text.
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/str.pak"));
        for (int i = 0; i < 11; i++) {
            byte[] b = new byte[in.readShort()];
            in.readFully(b);
            GameDriver.call(loader, "loadString", i);
            assertEquals(new String(b, "UTF-8"), GameDriver.call(loader, "getString", i));
        }
        in.close();
        for (int i = 0; i < 11; i++) {
            GameDriver.call(loader, "clearString", i);
            assertNull(GameDriver.call(loader, "getString", i));
        }
    }

    /** Calls update the given number of times, each reporting 0, then checks the phase shown. */
    private static void assertPhase(String text, int progress, int updates) throws Exception {
        for (int i = 0; i < updates; i++) {
            // Any update that reports 1 here fails the check, so the pass must not end early.
            assertEquals(0, GameDriver.call(loader, "update"));
        }
        assertEquals(text, GameDriver.call(loader, "getStatusText"));
        assertEquals(progress, GameDriver.call(loader, "getProgress"));
    }

    /** Runs update until it reports the end of the pass. */
    private static void pass() throws Exception {
        // A full pass, as in the phase test, reports 1 on its 257th update, so 300 calls leave
        // room.
        for (int i = 0; i < 300; i++) {
            if ((Integer) GameDriver.call(loader, "update") == 1) {
                return;
            }
        }
        fail("the pass did not end");
    }

    private static int[] states(int k) throws Exception {
        return (int[]) GameDriver.get(loader, loader.getClass(), STATES[k]);
    }

    private static Object entry(int k, int id) throws Exception {
        // Array.get reads element id whatever the array's component type, so the image array and
        // the byte-array arrays share this one path.
        return Array.get(GameDriver.get(loader, loader.getClass(), ENTRIES[k]), id);
    }

    /** Entry id of a pak, read from the file: the offset of entry 0, then the entry lengths. */
    static byte[] pakEntry(int k, int id) throws Exception {
        // Reads the built pak from target/classes, so the resources must have been built before
        // the tests run.
        byte[] pak = Files.readAllBytes(Paths.get("target/classes", PAKS[k]));
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(pak));
        int start = in.readInt();
        // Worked case for id 3: start = offset of entry 0 + length 0 + length 1 + length 2. The
        // next readInt is then length 3, and the copy covers [start, start + length 3).
        for (int i = 0; i < id; i++) {
            start += in.readInt();
        }
        return Arrays.copyOfRange(pak, start, start + in.readInt());
    }
}
