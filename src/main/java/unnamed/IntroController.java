/*
 * Keeps one SplashScreen at a time behind static calls. updateIntro creates it on first use,
 * forwards the frame's keys, returns its status and drops it when that status is 3. paintIntro
 * clears to white and draws it while it exists; setScreenSize must be called first for the clear
 * to cover the screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class IntroController {

    private static int screenWidth;
    private static int screenHeight;
    private static Font font;
    private static SplashScreen intro;

    public static void setScreenSize(int canvasWidth, int canvasHeight) {
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
    }

    public static int updateIntro(int keys) {

        if (intro == null) {
            intro = new SplashScreen();
            intro.reset();
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        int status = intro.update(keys);

        if (status == 3) {
            intro.dispose();
            intro = null;
        }

        return status;
    }

    public static void paintIntro(Graphics g) {
        if (intro != null) {
            g.setFont(font);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            intro.paint(g, screenWidth, screenHeight);
        }        
    }
}
