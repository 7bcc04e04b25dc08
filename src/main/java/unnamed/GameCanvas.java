/*
 * Runs the game loop on its own thread and turns key events into per-frame bit masks for
 * subclasses. run() starts the save store, resources, text panel and sound manager, then calls
 * init(). Each frame it waits out frameInterval, snapshots the keys, pumps sound, calls update()
 * and waits for paint() before the next frame. paint() clears the screen and overlays the two-part
 * message only on the frame after setMessage, and render() draws the state until a quit is
 * requested. When the loop ends the subsystems are released and the MIDlet is destroyed.
 */
package unnamed;

import BRANOVIA.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable{

    /**
     * Raw key bits, written by the UI thread in keyPressed and keyReleased: up 1, left 2, down 4,
     * right 8, fire 0x10, left soft 0x20, right soft 0x40. The loop reads it once per frame.
     */
    protected static int keyState = 0;
    protected static int currentKeys = 0;
    /**
     * Bits that are down this frame but were up on the previous one, derived in run().
     */
    protected static int pressedKeys = 0;
    protected static int previousKeys = 0;
    private static String[] messages = new String[2];
    private static Image[] messageImages = new Image[2];
    private static int messageIndex;
    public static boolean messageVisible = true;
    private long frameStart;
    private long lastFrameTime;
    /**
     * Minimum milliseconds between frame starts; the loop spins until this much time has passed.
     */
    public static int frameInterval = 100;
    private volatile boolean repaintPending = false;
    private volatile boolean quitRequested;
    /**
     * Field initializers run inside the constructor, before MainMidlet switches to full-screen
     * mode, so run() reads the size again.
     */
    public int canvasWidth = this.getWidth();
    public int canvasHeight = this.getHeight();

    /**
     * Tests the per-frame snapshot, so a key pressed and released within one frame is never seen
     * as held.
     */
    public static boolean isHeld(int key) {
        if ((currentKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the first frame a key is down; holding the key keeps this false afterwards.
     */
    public static boolean isPressed(int key) {
        if ((pressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Number-pad keys and the soft-key codes -6 and -7 are matched first. Any other code falls
     * back to its game action, so arrow keys and select set the same bits as 2, 4, 6, 8 and 5.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                keyState |= 1; //up
                return;

            case Canvas.KEY_NUM4:
                keyState |= 2; //left
                return;

            case Canvas.KEY_NUM8:
                keyState |= 4; //down
                return;

            case Canvas.KEY_NUM6:
                keyState |= 8; //right
                return;

            case Canvas.KEY_NUM5:
                keyState |= 0x10; //fire
                return;
            case -6:
                keyState |= 0x20; //left soft key
                return;
            case -7:
                keyState |= 0x40; //right soft key
                return;
            default:
                switch (this.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        keyState |= 2; //left
                        break;

                    case Canvas.RIGHT:
                        keyState |= 8; //right
                        break;

                    case Canvas.UP:
                        keyState |= 1; //up
                        break;

                    case Canvas.DOWN:
                        keyState |= 4; //down
                        break;

                    case Canvas.FIRE:
                        keyState |= 0x10; //fire
                        break;
                    default:
                        break;
                }

                break;
        }

    }

    /**
     * Clears the bits that keyPressed sets, using the same two-level matching, so each press and
     * release pair leaves keyState as it was.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                keyState &= ~0x01; //up
                return;

            case Canvas.KEY_NUM4:
                keyState &= ~0x02; //left
                return;

            case Canvas.KEY_NUM8:
                keyState &= ~0x04; //down
                return;

            case Canvas.KEY_NUM6:
                keyState &= ~0x08; //right
                return;

            case Canvas.KEY_NUM5:
                keyState &= ~0x10; //fire
                return;

            case -6:
                keyState &= ~0x20; //left soft key
                return;

            case -7:
                keyState &= ~0x40; //right soft key
                return;
            default:
                switch (this.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        keyState &= ~0x02; //left
                        break;

                    case Canvas.RIGHT:
                        keyState &= ~0x08;                        
                        break;

                    case Canvas.UP:
                        keyState &= ~0x01; //up
                        break;

                    case Canvas.DOWN:
                        keyState &= ~0x04; //down
                        break;

                    case Canvas.FIRE:
                        keyState &= ~0x10; //fire
                        break;
                    default:
                        break;
                }

                break;
        }

    }

    /**
     * Either string may be null to leave that corner empty. The pair is drawn on the next paint
     * only, after which messageVisible drops back to false.
     */
    public static void setMessage(String message1, String message2) {        
        messages[0] = message1;        
        messages[1] = message2;
        messageIndex = 0;
        messageVisible = true;
    }

    public final void requestQuit() {
        quitRequested = true;
    }

    public void paint(Graphics g) {
        // The black clear happens only while a message is pending, so on other frames render()
        // must cover the whole screen itself.
        if (messageVisible) {
            //Clear display
            g.setColor(0x00000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }        

        //Draw app state
        if (!quitRequested) {
            this.render(g);
        }

        //Draw message
        if (messageVisible) {
            //Draw messages    
            g.setColor(0xFFFFFF);
            if (messages[0] != null) {
                g.drawString(messages[0], 1, canvasHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (messages[1] != null) {
                g.drawString(messages[1], (canvasWidth - 1), (canvasHeight - 1), Graphics.RIGHT | Graphics.BOTTOM);
            }

            messageVisible = false;
        }

        repaintPending = false;
    }

    public void run() {
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        
        //on start
        frameStart = System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();

        //Initialize stores, resources, lls.
        SaveStore.init();
        ResourceLoader.init();
        
        // TextPanel.init reads ResourceLoader.getInstance(), and SoundManager.init also reads
        // SaveStore.getInstance(), so both must follow the two inits above.
        TextPanel.init();
        SoundManager.init();

        //Initialize app
        init();
        //standalone thread, loop here
        while (!quitRequested) {
            try {
                // Yields in a busy wait until frameInterval ms have passed since the last frame
                // start. With 100 and a frame that took 30 ms, it spins about 70 ms; a slow frame
                // only yields once.
                frameStart = System.currentTimeMillis();
                //Cap frame rate
                    if ((frameStart - lastFrameTime) < frameInterval) {
                        while ((frameStart - lastFrameTime) < frameInterval) {
                            frameStart = System.currentTimeMillis();
                            Thread.yield();
                        }
                    } else {
                        Thread.yield();
                    }

                //Set last frame time
                lastFrameTime = frameStart;
                //Update input
                currentKeys = keyState;
                // Example: previous 0x02 (left held) and current 0x12 give pressed 0x10, just the
                // fire key that went down this frame.
                pressedKeys = (~previousKeys) & currentKeys;
                previousKeys = currentKeys;

                //Update sounds
                SoundManager.getInstance().update();

                //Update app state
                update();
                
                //Repaint
                repaintPending = true;
                this.repaint();
                // Waits until paint() clears the flag, so update() never runs while render() is
                // drawing. A canvas that is not shown gets no paint, and a quit ends the wait too.
                while (repaintPending && this.isShown() && !quitRequested) {
                   Thread.yield();
                }

                this.serviceRepaints();
            } catch (Exception e) {
                // A failing frame is printed and skipped, and the loop goes on with the next
                // frame.
                e.printStackTrace();
            }
        }
        
        // Released after the loop in roughly the reverse order of setup. destroyApp then calls
        // requestQuit again, which only sets a flag that is already set.
        SoundManager.release();
        TextPanel.release();
        ResourceLoader.release();
        
        SaveStore.release();
        
        MainMidlet.instance.destroyApp(true);
    }

    /**
     * Subclass hooks: init() runs once on the game thread after all subsystems start, update()
     * runs once per frame after input and sound, and render() is called from paint() on the UI
     * thread.
     */
    public abstract void init();
    public abstract void update();
    public abstract void render(Graphics g);

}
