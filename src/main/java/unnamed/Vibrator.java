package unnamed;

import BRANOVIA.MainMidlet;

import javax.microedition.lcdui.Display;

/**
 * SoundManager sets mode and calls update() once per frame: a mode above 0 vibrates for mode * 10
 * ms, -1 cancels a running vibration, 0 does nothing. Each request is served once.
 */
public final class Vibrator {

    public int mode;
    private Display display;

    public final void start() {
        display = Display.getDisplay(MainMidlet.instance);
        mode = 0;
    }

    public final void update() {
        if (mode > 0) {
            display.vibrate(mode * 10);
        } else if (mode < 0) {
            display.vibrate(0);
        }
        mode = 0;
    }

    public final void release() {
        display.vibrate(0);
        display = null;
    }
}
