/*
 * Draws menu items as icons in two columns, shows the selected item's label as the title, and
 * turns key presses into selection moves or command callbacks. The constructor loads every image
 * and works out each icon's centre point once. paint reads selectedIndex to choose the title and
 * the highlight position. keyPressed either changes selectedIndex and repaints, or forwards an
 * action to the registered listener.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class IconMenu extends TitleCanvas {
    public int selectedIndex = 0;
    
    private String[] labels;
    private Image[] icons;
    private Image highlightImage;
    
    
    /**
     * Centre x and y of each icon, indexed like labels; the VCENTER|HCENTER anchor used in paint
     * makes these the icons' centre points.
     */
    private int[][] iconPositions;
    
    private int rows;
    /**
     * When true, the last item sits alone, horizontally centred, on an extra bottom row.
     */
    private boolean oddCount;
    
    private CommandListener commandListener;
    
    /**
     * Only one command is kept: a later addCommand replaces it. It is passed to the listener and
     * its label is drawn in the bottom-right corner.
     */
    private Command command;
    
    public IconMenu(Display display, String[] labels, String[] iconFiles, String highlightResource, PowerGrasp midlet)
            throws IOException {
        super(null, display, midlet);
        if (labels.length < 2)
            throw new IllegalArgumentException("Number of menu items must be 2 or more");
        if (labels.length != iconFiles.length)
            throw new IllegalArgumentException("Number of menu items must be equal number of icons");
        this.labels = labels;
        icons = new Image[iconFiles.length];
        for (int i = 0; i < iconFiles.length; i++) {
            icons[i] = Image.createImage(iconFiles[i]);
        }
        highlightImage = Image.createImage(highlightResource);
        iconPositions = new int[iconFiles.length][2];
        oddCount = labels.length % 2 == 1;
        // Example: 5 labels gives 5/2 + 1 = 3 rows.
        rows = labels.length / 2 + (oddCount ? 1 : 0);
        // одинаковые размеры для всех иконок
        int h = icons[0].getHeight();
        int w = icons[0].getWidth();
        // 3 интервала по горизонтали
        int hInterval = (canvasWidth - (w << 1)) / 3;
        // rows + 1 интервалов по вертикали
        int vInterval = (canvasHeight - titleImage.getHeight() - h * rows) / (rows + 1);
        if (oddCount) {
            // значок расположить по центру
            iconPositions[iconPositions.length-1][0] = canvasWidth/2;
            iconPositions[iconPositions.length-1][1] = titleImage.getHeight() + (rows-1) *
            (h + vInterval) + vInterval + h/2;
        }
        // высчитываем позиции значков по двум столбцам
        int itemID = 0;
        // Integer division fills two items per row. With 5 items it sets items 0 to 3 and leaves
        // item 4 to the centred case above.
        for (int row = 0; row < iconPositions.length/2; row++) {
            int rowY = titleImage.getHeight() + row * (h + vInterval) + vInterval + h/2;
            for (int column = 0; column < 2; column++, itemID++) {
                iconPositions[itemID][0] = column * (w + hInterval) + hInterval + w/2;
                iconPositions[itemID][1] = rowY;
            }
        }
        showTitle = false;
    }
    
    protected final void paint(Graphics g) {
        // The title text is set before super.paint so that the base canvas draws the selected
        // item's label.
        titleText = labels[selectedIndex];
        super.paint(g);
        // The highlight is drawn before the icons so the selected icon appears on top of it.
        g.drawImage(highlightImage, iconPositions[selectedIndex][0], iconPositions[selectedIndex][1],
                Graphics.VCENTER | Graphics.HCENTER);
        for (int i = 0; i < iconPositions.length; i++) {
            g.drawImage(icons[i], iconPositions[i][0], iconPositions[i][1],
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        if (command != null)
            g.drawString(command.getLabel(), canvasWidth, canvasHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    public final void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }
    public final void addCommand(Command c) {
        command = c;
    }
    
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
        // правая софт-клавиша
        case -7:
        case KEY_POUND:
            // Passes the stored command, which is null if addCommand was never called.
            if (commandListener != null) commandListener.commandAction(command, this);
            return;
        // центральная клавиша джойстика
        case -5:
        case KEY_NUM5:
            if (commandListener != null) commandListener.commandAction(List.SELECT_COMMAND, this);
            return;
        case -1:
            // переход на такой же элемент в предыдущем ряду
            if (selectedIndex > 1) selectedIndex -= 2;
            repaint();
            return;
        case -2:
            // With an odd count this key jumps to the lone last item from any row. With an even
            // count it moves one row down unless the selection is already in the bottom row.
            if (oddCount) {
                // перейти на самый последний элемент
                if (selectedIndex != labels.length-1)
                    selectedIndex = labels.length-1;
            }
            else {
                if (selectedIndex + 2 < labels.length)
                    selectedIndex += 2;
            }
            repaint();
            return;
        case -3:
            // These two keys step by one index, so they run across row ends in reading order and
            // stop at the first and last item.
            if (selectedIndex > 0) selectedIndex--;
            repaint();
            return;
        case -4:
            if (selectedIndex < labels.length - 1) selectedIndex++;
            repaint();
            return;
        case KEY_NUM9:
            // The pause call is made only when a midlet was given, but the display is cleared in
            // both cases.
            if (midlet != null) PowerGrasp.setPaused(1);
            display.setCurrent(null);
            return;
        }
     }
}
