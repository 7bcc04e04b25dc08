/*
 * Draws text and images through a shared ResourceLoader, with helpers that halve every coordinate,
 * and lays out a scrollable text box. wrapText splits a resource string at '|' markers into
 * word-wrapped lines and sets the scroll range. drawScrollable then draws the visible lines in a
 * fixed band with arrows, and scrollUp and scrollDown move it. init() must run after
 * ResourceLoader.init() and before getInstance() is used.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextPanel {

    private static TextPanel instance;
    private ResourceLoader assets;
    private char[] punctuation;

    private int clipX;//clip save
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * Pixels the text is shifted up, kept between 0 and maxScroll by the scroll methods.
     */
    private int scrollOffset;//scroll position
    private int maxScroll;

    private Font font;
    private int lineHeight;
    private String[] lines;
    private int wrapWidth;
    private int viewHeight;
    
    public TextPanel() {
        this.punctuation = new char[]{',', '.', 0xFF0C, 0x3002, '?', 0xFF1F, '!', 0xFF01, ';', 0xFF1B, ':', 0xFF1A};
    }

    public static void init() {
        if (instance == null) {
            instance = new TextPanel();
            instance.assets = ResourceLoader.getInstance();
            instance.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            instance.lineHeight = instance.font.getHeight();
        }
    }

    public static TextPanel getInstance() {
        return instance;
    }

    public static void release() {
        TextPanel panel = instance;
        panel.assets = null;

        instance = null;
    }

    /**
     * The helpers from here on take coordinates at twice screen scale and shift them right by one:
     * 101 becomes 50, and -3 becomes -2.
     */
    public static Image createHalfSizeImage(int width, int height) {
        return Image.createImage( (width >> 1), (height >> 1));
    }

    public static void drawHalfImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x >> 1, y >> 1,Graphics.TOP|Graphics.LEFT);
    }

    public static void drawHalfString(Graphics g, String str, int x, int y, int anchors) {
        g.drawString(str, (x >> 1), (y >> 1), anchors);
    }

    public final void drawFrame(Graphics g, int index, int x, int y) {
        Image image = assets.getImage(index);

        // Draws the whole image mirrored left to right.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x >> 1, y >> 1, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawLabel(Graphics g, int size, int x, int y, int anchor) {
        // Draws resource string 10 at the halved point.
        g.drawString(assets.getString(10), (x >> 1), (y >> 1), anchor);
    }

    public static void fillHalfRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x >> 1, y >> 1, width >> 1, height >> 1);
    }

    public static void drawHalfLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 >> 1, y1 >> 1, x2 >> 1, y2 >> 1);
    }

    public final void drawImageById(Graphics g, int index, int x, int y, int anchors) {
        g.drawImage(assets.getImage(index), (x >> 1), (y >> 1), anchors);
    }

    public final void drawScrollable(Graphics g, int x, int y, int stringWidth) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        // Clips to a band that starts at y 25 and is viewHeight tall; the caller's clip is saved
        // first and restored after the lines.
        g.setClip(clipX, 25, clipWidth, viewHeight);

        // wrapText leaves the last slot of lines null, so that slot is not drawn.
        for (int i = 0; i < (lines.length - 1); i++) {
            if (((i * lineHeight) - scrollOffset) < 0) {
                continue;
            } else if (((i * lineHeight) - scrollOffset) > (viewHeight - lineHeight)) {
                break;
            }

            g.drawString(lines[i], 60, (25 + (i * lineHeight)) - scrollOffset, Graphics.HCENTER|Graphics.TOP);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // up arrow
        if (scrollOffset != 0) {
            // Each arrow is five lines that widen or narrow by one pixel per side, drawn 2 pixels
            // below the band. The up arrow shows once the text is scrolled, and the down arrow
            // shows until the end is reached.
            for (int i = 0; i < 5; i++) {
                g.drawLine(68 - i, 25 + viewHeight + 2 + i, 68 + i, 25 + viewHeight + 2 + i);
            }
        }

        // down arrow
        if (scrollOffset != maxScroll) {
            for (int i = 0; i < 5; i++) {
                g.drawLine(48 + i, 25 + viewHeight + 2 + i, 56 - i, 25 + viewHeight + 2 + i);
            }
        }

    }

    /**
     * Must follow wrapText; afterwards drawScrollable needs another wrapText first.
     */
    public final void clearLines() {
        for (int i = 0; i < (lines.length); i++) {
            lines[i] = null;
        }
        lines = null;
    }

    public final void wrapText(int index, int textProgress, int windowWidth, int textColor) {
        // Sets a fixed 90-pixel wrap width and 82-pixel view, and resets scrolling to the top.
        wrapWidth = 90;
        viewHeight = 82;

        scrollOffset = 0;
        maxScroll = 0;

        String text = assets.getString(index);

        String line = null;

        char[] charPunctuation = null;
        int startLetter = 0;

        int endLetter = 0;

        int lineIndex = 0;
        lines = new String[1];
        
        // Each pass takes the text up to the next '|', emits one line and drops that line from
        // text. An empty segment, where text starts with '|', gives a blank line.
        while (text.indexOf("|") != -1) {

            endLetter = text.indexOf("|");

            if (endLetter == 0) {
               line = "";
               text = text.substring(1);
            } else {
                startLetter =0;

                line = text.substring(startLetter, endLetter);

                // Cuts the line back at its last space until it fits wrapWidth; the rest after
                // that space stays in text for the next line. A piece with no space stays whole
                // even if too wide. Example: 'aa bb cc|' that is too wide but fits as 'aa bb'
                // yields 'aa bb' and leaves 'cc|'.
                while (font.charsWidth(line.toCharArray(), 0, line.toCharArray().length) > wrapWidth) {
                    startLetter =line.lastIndexOf(' ');
                    if (startLetter == -1) {
                        break;
                    }

                    line = line.substring(0, startLetter);
                    endLetter = startLetter;
                }

                line = text.substring(0, endLetter);
                text = text.substring(endLetter + 1);
            }            
            
            lines[lineIndex] = line;
            lineIndex++;

            // lines grows by one slot per line, so it always holds one trailing null entry.
            String[] temp = lines;
            lines = new String[lines.length + 1];
            System.arraycopy(temp, 0, lines, 0, temp.length);
        }        

        // The trailing slot counts too. Five lines plus the empty slot at lineHeight 12 give 72 -
        // 82 < 0, so maxScroll is 0; ten lines give 132 - 82 = 50.
        maxScroll = (lines.length * font.getHeight()) - viewHeight;

        if (maxScroll < 0) {
            maxScroll = 0;
        }        
    }

    /**
     * Moves 4 pixels per call, clamped to maxScroll; scrollUp clamps at 0 the same way.
     */
    public final void scrollDown() {
        scrollOffset += 4;

        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    public final void scrollUp() {
        scrollOffset -= 4;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

}
