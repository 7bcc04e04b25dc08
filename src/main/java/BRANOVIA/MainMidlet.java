package BRANOVIA;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private Display display;
    private MainCanvas screen;
    public static MainMidlet instance;

    public MainMidlet() {
        instance = this;
        this.display = Display.getDisplay(this);
        this.screen = new MainCanvas();
        // Set before the game thread starts, so run() reads the full-screen width and height.
        this.screen.setFullScreenMode(true);        
        // The game loop starts here, before startApp() makes the canvas current.
        new Thread(this.screen).start();        
    }

    public void startApp() {
        // On a resume the canvas is current already: setting it again would queue a hideNotify
        // after the showNotify below, which stops the music it resumes.
        if (this.display.getCurrent() != this.screen) {
            this.display.setCurrent(this.screen);
        }
        this.screen.showNotify();
    }

    public void pauseApp() {
        this.screen.hideNotify();
    }

    public void destroyApp(boolean b) {
        // Ends the game loop, which releases the stores and then calls this again.
        this.screen.requestQuit();
        notifyDestroyed();
    }
}
