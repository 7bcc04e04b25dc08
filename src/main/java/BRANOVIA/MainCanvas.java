package BRANOVIA;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.IntroController;
import unnamed.SoundManager;

/**
 * The game thread: the splash first, then every frame goes to the game screen.
 */
public class MainCanvas extends GameCanvas {

    // Null while the splash runs.
    private BaseScreen gameScreen;

    public void init() {
        IntroController.setScreenSize(canvasWidth, canvasHeight);
    }

    public void update() {
        if (gameScreen == null) {
            // The splash returns 1 for Yes and 2 for No to its sound question, and 3 once it ends.
            switch (IntroController.updateIntro(pressedKeys)) {
                case 1:
                    SoundManager.getInstance().setMusicEnabled(true);
                    break;
                case 2:
                    SoundManager.getInstance().setMusicEnabled(false);
                    break;
                case 3:
                    // Kept local until initialized, so showNotify and render never see it half
                    // built.
                    BaseScreen screen = new GameScreen();
                    screen.initialize();
                    gameScreen = screen;
                    break;
                default:
                    break;
            }
        } else if (gameScreen.update() == 1) {
            // Dropped first: the loop then releases SoundManager, which onPause still uses, and
            // the platform calls hideNotify while it ends the MIDlet.
            gameScreen = null;
            requestQuit();
        }
    }

    public void render(Graphics g) {
        if (gameScreen == null) {
            IntroController.paintIntro(g);
        } else {
            gameScreen.paint(g);
        }
    }

    /**
     * The size read when the thread starts can still be the windowed one; the platform reports
     * the full-screen size here once the canvas is shown.
     */
    protected void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
        IntroController.setScreenSize(w, h);
    }

    // Declared here, in MainMidlet's package, so that MainMidlet can call them.
    protected void showNotify() {
        if (gameScreen != null) {
            gameScreen.onResume();
        }
    }

    protected void hideNotify() {
        if (gameScreen != null) {
            gameScreen.onPause();
        }
    }
}
