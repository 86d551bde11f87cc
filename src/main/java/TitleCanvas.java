/*
 * A full-screen canvas that paints a black background with a title bar across the top. The bar
 * takes its colour from the highlight colour and is one bold title line plus 4 pixels high. The
 * title text is drawn at the left or centred, depending on showTitle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with a title bar
 */
public class TitleCanvas extends BaseCanvas {
    protected int canvasWidth;
    protected int canvasHeight;
    protected int width;
    protected int height;

    protected Image titleImage;
    protected String titleText;
    // true: the text is the screen's title, drawn from the left;
    // false: the text names the selected item, drawn in the middle
    protected boolean showTitle = true;

    protected PowerGrasp midlet;
    protected Display display;

    protected Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    protected Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public TitleCanvas(String text, Display display, PowerGrasp midlet) {
        this.titleText = text;
        this.display = display;
        this.midlet = midlet;
        // Switch to full-screen mode before reading the size, so that width and height cover the
        // whole screen rather than the area left by a normal title and commands.
        setFullScreenMode(true);
        canvasWidth = width = getWidth();
        canvasHeight = height = getHeight();
        titleImage = ImageFactory.createImage(ListenerRegistry.highlightColor, canvasWidth, titleFont.getHeight() + 4);
    }

    protected void paint(Graphics g) {
        g.setColor(0x00);
        g.fillRect(0, 0, width, height);
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x00);
        g.setFont(titleFont);
        if (titleText != null) {
            if (showTitle)
                g.drawString(titleText, 2, 2, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(titleText, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Leaves the text colour selected for whatever a subclass draws after calling this paint.
        g.setColor(ListenerRegistry.textColor);
    }
}
