package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The MIDlet paused, resumed and destroyed; music through SoundPlayer and vibration on a hit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @Test
    public void a_pausingStopsTheMusicAndPausesARunAndResumingBringsBackTheMenuTheme() throws Exception {
        startClean();
        toMenu();
        toRing();
        waitUntil("the menu theme", () -> (Boolean) field("playingTheme") && musicPlayer() != null, 5000);
        frames(1);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(musicPlayer());
        MIDletBridge.getMIDletAccess().startApp();
        frames(5);
        assertEquals(0, music("lastMusicId"));
        assertNotNull(musicPlayer());

        press(FIRE);
        waitUntil("the run", () -> num("screenMode") == 2 && num("state") == 1 && num("scrollSpeed") == 20, 60000);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(musicPlayer());
        assertEquals(1, num("pausePage"));
        assertArrayEquals(new int[] {2, 3}, (int[]) field("softKeyLabelIds"));
        MIDletBridge.getMIDletAccess().startApp();
        int scroll = ((int[]) field("layerScroll"))[2];
        frames(5);
        // The run stays paused, and its music stays off.
        assertEquals(scroll, ((int[]) field("layerScroll"))[2]);
        assertNull(musicPlayer());
        press(FIRE);
        assertEquals(0, num("pausePage"));
        frames(2);
        assertNotEquals(scroll, ((int[]) field("layerScroll"))[2]);
    }

    @Test
    public void b_musicPlaysAtTheSetVolumeAndHitsVibrateOnlyWhenVibrationIsOn() throws Exception {
        startOrRestart();
        List<Integer> vibrations = recordVibrations();
        toMenu();
        // Options (entry 3), volume (entry 1) one step down to 60, back, and to the first entry.
        menuKeys(RIGHT, RIGHT, FIRE, DOWN, FIRE, SOFT_RIGHT, LEFT, LEFT);
        assertEquals(0, num("menuCursor"));
        toRing();
        // The emulator's VolumeControl keeps no level, so a recorder takes its place before the start.
        waitUntil("the menu theme realized", () -> musicPlayer() != null && (Integer) get(musicPlayer(), musicPlayer().getClass(), "state") == 1, 5000);
        List<Integer> levels = new CopyOnWriteArrayList<>();
        Field control = musicPlayer().getClass().getDeclaredField("volumeControl");
        control.setAccessible(true);
        Object original = control.get(musicPlayer());
        control.set(musicPlayer(), Proxy.newProxyInstance(VolumeControl.class.getClassLoader(), new Class<?>[] {VolumeControl.class},
            (proxy, method, args) -> {
                if (method.getName().equals("setLevel")) {
                    levels.add((Integer) args[0]);
                }
                return method.invoke(original, args);
            }));
        waitUntil("the menu theme playing", () -> player() != null && player().getState() == Player.STARTED, 5000);
        assertEquals(60, get(null, cls("unnamed.SoundManager"), "volume"));
        assertEquals(Arrays.asList(60), levels);

        press(FIRE);
        // Level 0 without moving: a hit on the obstacle in the middle lane.
        waitUntil("a hit", () -> num("state") == 1 && (Boolean) field("invincible"), 60000);
        frames(2);
        assertTrue(vibrations.contains(100));
        // The pause menu's options (entry 1): vibration (entry 2) off, back, and on with the run.
        press(SOFT_LEFT);
        menuKeys(RIGHT, FIRE, DOWN, DOWN, FIRE, SOFT_RIGHT, LEFT, FIRE);
        assertEquals(0, num("pausePage"));
        vibrations.clear();
        waitUntil("the next pass", () -> !(Boolean) field("invincible"), 10000);
        waitUntil("the next hit", () -> (Boolean) field("invincible"), 30000);
        frames(2);
        assertTrue(vibrations.toString(), !vibrations.contains(100));
    }

    @Test
    public void c_destroyingTheMidletWhileAnotherScreenIsShownEndsTheLoopAndReleasesTheStores() throws Exception {
        startOrRestart();
        toMenu();
        // Another screen takes the display, as a call does: the canvas gets no more paints.
        Display.getDisplay((MIDlet) midlet).setCurrent(new Form(""));
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().destroyApp(true);
        waitUntil("the stores released", () -> get(null, cls("unnamed.SoundManager"), "instance") == null
            && get(null, cls("unnamed.ResourceLoader"), "instance") == null && get(null, cls("unnamed.SaveStore"), "instance") == null, 5000);
    }

    static Object musicPlayer() throws Exception {
        return music("musicPlayer");
    }

    static Object music(String name) throws Exception {
        // A field, not call(): repeated reflective calls fail under the emulator's class loader.
        Object sound = get(null, cls("unnamed.SoundManager"), "instance");
        return get(sound, sound.getClass(), name);
    }

    static Player player() throws Exception {
        return (Player) get(musicPlayer(), musicPlayer().getClass(), "player");
    }

    /** Records the durations the game asks the phone to vibrate for, and passes them on. */
    static List<Integer> recordVibrations() {
        List<Integer> durations = new CopyOnWriteArrayList<>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    durations.add((Integer) args[0]);
                }
                return method.invoke(device, args);
            }));
        return durations;
    }
}
