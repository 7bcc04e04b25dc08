package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that the canvas drives: initialize once, then update and paint every frame.
 */
public abstract class BaseScreen {

    public abstract void initialize();

    /**
     * Returns 0 to go on; GameScreen returns 1 when the game should end.
     */
    public abstract int update();

    public abstract void paint(Graphics g);

    public abstract void onPause();

    public abstract void onResume();
}
