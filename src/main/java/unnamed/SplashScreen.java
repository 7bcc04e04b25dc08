/*
 * Runs the start-up sequence as a state machine that advances once per update call. State 0
 * resets, 1 loads one image per call, 2 shows the sound prompt and waits for a key, and 4 shows
 * the loaded image for a fixed number of calls. update() returns 0 while running, 1 or 2 for the
 * sound answer, and 3 once the image has been shown. reset() must run before the first update(),
 * and after dispose() the object cannot be used again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private Image[] images; // Menyimpan gambar splash screen
    private String[] imagePaths;     // Menyimpan path file gambar splash screen
    private int imageIndex;     // Index gambar yang sedang dimuat
    private int timer;    // Timer untuk mengatur waktu tampilan gambar
    private int state;    // Status splash screen
    /**
     * Image index per 2000-unit slot of timer; with one entry, every timer value below 2000 picks
     * image 0.
     */
    private int[] frames;
    
    public SplashScreen() {
        imagePaths = new String[]{ //load the imagePaths first
            "/standard/cp.png"};

        frames = new int[]{
             0                                             
        };
    }

    // Method untuk mereset status splash screen
    protected final void reset() {        
        this.state = 0;

        // Inisialisasi array gambar berdasarkan panjang array path gambar
        this.images = new Image[this.imagePaths.length];
    }

    // Method untuk membersihkan resource splash screen
    protected final void dispose() {        
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        this.images = null;
        this.imagePaths = null;
    }

    // Method untuk menggambar splash screen
    protected final void paint(Graphics g, int screenWidth, int screenHeight) {
        // IntroController fills the screen white before calling this, so states 0 and 1 add only
        // the prompt icon drawn below.
        switch (this.state) {
            case 0:
                break;
            case 1:
                break;
            
            case 2:
                g.setColor(0x00000000);
                // Yes sits over the left soft key and No over the right, matching the 0x20 and
                // 0x40 bits that update() checks.
                g.drawString("Yes", 1, screenHeight-1, Graphics.BOTTOM|Graphics.LEFT);
                g.drawString("No", screenWidth-1, screenHeight-1, Graphics.BOTTOM|Graphics.RIGHT);               
                break;
            
            case 4:                
                // Drawn only while timer is below 2000, so on the frame where timer equals 2000
                // the screen is blank before update() returns 3.
                if (this.timer < 2000) {
                    g.drawImage(
                        this.images[this.frames[((timer)/2000)]],
                        screenWidth/2, screenHeight/2,
                        Graphics.VCENTER | Graphics.HCENTER);
                }                            
                break;
            
            default:
                break;
        }
        
        
        if (state == 1 || state == 2) {
            g.setColor(0x000000);
            g.drawString("Enable Sounds?", screenWidth/2, (screenHeight/2)+20, Graphics.TOP | Graphics.HCENTER);

            // The 64-pixel icon is centred horizontally. Its top sits 48 pixels above the centre,
            // so it ends at centre+16, just above the prompt text drawn at centre+20.
            int x = (screenWidth >> 1) - (64 >> 1);
            int y = (screenHeight >> 1) - (96 >> 1);
            //Icon shadow
            g.setColor(0x505050);
            g.fillRoundRect(x-1, y-1, 64 + 2, 64 + 2, 16, 16);

            //Icon
            g.setColor(0xFFFFFF);
            g.fillRoundRect(x, y, 64, 64, 16, 16);
            g.setColor(0x0058B4);
            g.fillRoundRect(x + 2, y + 2, 60, 60, 16, 16);
            //Music note shadow
            g.setColor(0x505050);
            // The shadow shapes are the white note shapes shifted 2 pixels right and 2 pixels
            // down.
            g.fillArc(x + 12, y + 2 + 36, 16, 16, 0, 360);
            g.fillArc(x + 36, y + 2 + 32, 16, 16, 0, 360);
            g.drawLine(((x + 12) + (16 / 2)), ((y + 2 + 36) + (16 / 2)), ((x + 12) + 16), ((y + 2 + 36) + (16 / 2)));
            g.drawLine(((x + 36) + (16 / 2)), ((y + 2 + 32) + (16 / 2)), ((x + 36) + 16), ((y + 2 + 32) + (16 / 2)));
            g.fillRect(x + 24, y + 2 + 12, 4, 34);
            g.fillRect(x + 24, y + 2 + 12, 24, 4);
            g.fillRect(x + 48, y + 2 + 12, 4, 26);

            //Music note
            g.setColor(0xFFFFFF);
            g.fillArc(x + 10, y + 0 + 36, 16, 16, 0, 360);
            g.fillArc(x + 34, y + 0 + 32, 16, 16, 0, 360);
            g.fillRect(x + 22, y + 0 + 12, 4, 34);
            g.fillRect(x + 22, y + 0 + 12, 24, 4);
            g.fillRect(x + 46, y + 0 + 12, 4, 26);
        }

    }

       // Method untuk update splash screen
    protected final int update(int keyPressed) {        
        switch (this.state) {
            case 0:
                this.imageIndex = 0;

                this.state = 1;

                this.timer = 0;
                break;
            case 1:
 //try to load all the image for the splash screen

                if (this.imageIndex < this.images.length) {
                    try {
                        this.images[this.imageIndex] = Image.createImage(this.imagePaths[this.imageIndex]);
                    } catch (IOException ioex) {
                        ioex.printStackTrace();                        
                    }

                    this.imageIndex++;
                    return 0;
                } else {
                    this.state = 2;
                }

                break;
            case 2:
                // Left soft key or fire answers yes (1), and right soft key answers no (2); the
                // bit values are the ones GameCanvas uses.
                if ((keyPressed & 0x20) != 0 || (keyPressed & 0x10) != 0) {
                    this.state = 4;
                    return 1; //true
                } else if ((keyPressed & 0x40) != 0) {
                    this.state = 4;
                    return 2;
                }

                break;
            case 4:
                // timer counts 100 per call, not real time. It passes 2000 on the 21st call in
                // this state, which returns 3; that is about two seconds at 100 ms frames.
                this.timer += 100;
                if (this.timer > 2000) {
                    return 3;
                }

                break;
            default:
                break;
        }

        return 0;
    }    
}
