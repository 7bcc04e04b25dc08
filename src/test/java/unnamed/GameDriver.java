package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and reaches the game's objects
 * by reflection (they come from the emulator's class loader). Keys go in as the device sends them.
 */
public final class GameDriver {

    public static final int UP = 50, LEFT = 52, DOWN = 56, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static Object midlet;

    /** Starts the MIDlet; the RMS files live under target/home, so a second start is a restart. */
    public static void start() throws Exception {
        System.setProperty("user.home", new File("target/home").getAbsolutePath());
        // Headless puts "--rms memory" first; a later "--rms file" wins and keeps the store on disk.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "128", "--classpath",
            new File("target/classes").getAbsoluteFile().toURI().toString(), "BRANOVIA.MainMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** A fresh start with an empty store. */
    public static void startClean() throws Exception {
        delete(new File("target/home"));
        start();
    }

    /** Ends the game loop as its exit does, then starts the MIDlet again. */
    public static void restart() throws Exception {
        Object canvas = canvas();
        // As the game's own exit does: the screen goes first, then the loop ends.
        Field f = canvas.getClass().getDeclaredField("gameScreen");
        f.setAccessible(true);
        f.set(canvas, null);
        call(canvas, "requestQuit");
        waitUntil("the old MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        start();
    }

    /** A fresh start on the first call in this JVM, a restart after it. */
    public static void startOrRestart() throws Exception {
        if (midlet == null) {
            startClean();
        } else {
            restart();
        }
    }

    /** Waits for the splash's sound question. */
    public static void toQuestion() throws Exception {
        waitUntil("the sound question", () -> "2".equals(String.valueOf(splashState())), 10000);
    }

    /** Answers the splash and waits for the title screen. */
    public static void toTitle(boolean music) throws Exception {
        toQuestion();
        press(music ? SOFT_LEFT : SOFT_RIGHT);
        waitUntil("the title", () -> game() != null && num("screenMode") == 1 && num("menuPage") == 0 && num("fadeStep") == 0, 30000);
    }

    /** From a fresh start to the main menu. */
    public static void toMenu() throws Exception {
        toTitle(true);
        press(FIRE);
        waitUntil("the menu", () -> num("menuPage") == 1 && num("phase") == 0 && num("fadeStep") == 0, 5000);
    }

    /** Waits for the menu's slide to settle: the menus take keys only then. */
    public static void settle() throws Exception {
        waitUntil("the menu settled", () -> num("phase") == 0 && num("fadeStep") == 0, 10000);
    }

    /** Presses the key and waits for the slide it starts to end. */
    public static void step(int key) throws Exception {
        press(key);
        settle();
    }

    /** Presses the keys, each once the menu slide before it has settled. */
    public static void menuKeys(int... keys) throws Exception {
        for (int key : keys) {
            settle();
            press(key);
        }
    }

    /** From the main menu's entry 0 (or the title) through the loading to the level ring. */
    public static void toRing() throws Exception {
        menuKeys(FIRE);
        waitUntil("the level ring", () -> num("screenMode") == 1 && num("menuPage") == 2, 90000);
    }

    static Object splashState() throws Exception {
        Object intro = get(null, cls("unnamed.IntroController"), "intro");
        return intro == null ? null : get(intro, intro.getClass(), "state");
    }

    public static Object canvas() throws Exception {
        return get(midlet, midlet.getClass(), "screen");
    }

    public static Object game() throws Exception {
        Object c = canvas();
        return get(c, c.getClass(), "gameScreen");
    }

    public static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of the game screen, by its name in GameScreen. */
    public static Object field(String name) throws Exception {
        Object g = game();
        return get(g, g.getClass(), name);
    }

    public static int num(String name) {
        try {
            return ((Number) field(name)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String name, Object value) throws Exception {
        Object g = game();
        Field f = g.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, value);
    }

    public static Object get(Object o, Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the object (or a static one of a class) by its name and argument count. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // A method handle: plain reflection fails from the 16th call into the
                    // emulator's class loader.
                    MethodHandle h = MethodHandles.publicLookup().unreflect(m);
                    if (!(o instanceof Class)) {
                        h = h.bindTo(o);
                    }
                    try {
                        return h.invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Holds the key for two frames, then lets it go for one, as a quick press does. */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(1);
    }

    /** Holds the key for the given number of frames. */
    public static void hold(int key, int count) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(count);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(1);
    }

    /** Waits for the game loop to run the given number of frames. */
    public static void frames(int count) throws Exception {
        if (game() == null) {
            Thread.sleep(150L * count);
            return;
        }
        // Counts changes of gameTick, which the game sets back to 0 as a run starts. A key that
        // ends the game drops the screen: that ends the wait too.
        final int[] last = {num("gameTick"), 0};
        waitUntil(count + " frames", () -> {
            if (game() == null) {
                return true;
            }
            if (num("gameTick") != last[0]) {
                last[0] = num("gameTick");
                last[1]++;
            }
            return last[1] >= count;
        }, 10000L + 200L * count);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
