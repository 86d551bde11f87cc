import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser extends BaseCanvas {
    private PowerGrasp program;
    private PowerGrasp filter;

    /**
     * Menu commands, paired by index with commandEnabled; in multi-select mode the last two slots
     * are reserved for the mark commands, which other methods swap in and out.
     */
    private Command[] commands;
    private boolean[] commandEnabled;
    /**
     * Enables the select action itself; setCommandEnabled(-1, ...) sets it.
     */
    private boolean selectEnabled = true;
    private String title;
    private Command markCommand = new Command("Отметить", Command.SCREEN, 1);
    private Command markAllCommand = new Command("Отм. все", Command.SCREEN, 2);
    private Command unmarkAllCommand = new Command("Снять все", Command.SCREEN, 3);
    private Command doneCommand = new Command("Готово", Command.OK, 3);
    /**
     * Command run when a file is chosen; doneCommand is the default, and handleCommand turns it
     * into List.SELECT_COMMAND.
     */
    private Command actionCommand = doneCommand;

    /** Constant for the "Select folder" command. */
    public static final Command selectFolderCommand = new Command("Выбрать папку",
            Command.ITEM, 1);
    /** Constant for the "Select this folder" command. */
    public static final Command selectCurrentCommand = new Command("Выбрать текущую",
            Command.SCREEN, 2);
    /** Constant for the "New folder" command. */
    public static final Command newFolderCommand = new Command("Новая папка",
            Command.SCREEN, 2);

    /** Set of commands with only "New folder" and "Select" options available. */
    public static Command[] folderCommands = { newFolderCommand, selectCurrentCommand,
            selectFolderCommand
    };

    private final int width;
    private final int height;
    /**
     * Pseudo-entry for the parent folder; it is added to every listing except the root and is
     * never selectable.
     */
    private static String parentEntry = "..";

    /**
     * Index into entries of the focused row; menuIndex is the highlighted row of the open menu.
     */
    private int focusIndex = 0;
    private int menuIndex = 0;
    private int visibleRows;
    /**
     * Visible window of the list: firstVisible is inclusive, lastVisible exclusive, and normally
     * they are visibleRows apart.
     */
    private int firstVisible;
    private int lastVisible;

    /**
     * Always starts with '/', and folder entries end with '/', so currentPath plus a folder entry
     * gives the child path; displayPath is the form shown in the title bar, possibly shortened.
     */
    private String currentPath = "/";
    private String displayPath = "/";
    private int depth = 0;

    /**
     * Raw names (folders keep their trailing '/') and their display labels, paired by index; the
     * first dirCount elements are folders, including "..".
     */
    private Vector entries = new Vector();
    private Vector labels = new Vector();
    private int dirCount = 0;
    private int[] sortOrder;
    /**
     * Half-open range [selectableStart, selectableEnd) of entries that can be marked or given
     * per-extension icons; marked is paired by index with entries.
     */
    private int selectableStart;
    private int selectableEnd;
    private boolean[] marked;
    private boolean noneMarked = true;
    private boolean multiSelect;
    private boolean dirsSelectable;
    private boolean filesSelectable;

    private Image folderIcon;
    private Image fileIcon;
    private Image downArrow;
    private Image upArrow;
    private Image focusMarker;
    private Image menuMarker;
    private Image traversingIcon;
    private Image tickIcon;
    private Image phoneIcon;
    private Image msIcon;

    /**
     * 0 means single selection, 1 means marking mode, where fire toggles a tick on the focused
     * entry.
     */
    private int selectMode = 0;

    private Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int titleHeight = titleFont.getHeight();
    private int itemHeight = itemFont.getHeight();

    private int slideY;
    private int slideX;
    private int menuY;
    private int menuWidth;
    private int menuBottom;
    /**
     * Menu state: -1 hidden, 1 sliding in, -2 fully shown, 2 sliding out; volatile because
     * repaint-driving threads read it through getSlideState.
     */
    private volatile int animState = -1;

    /**
     * needsReload is set by resetState so the next showNotify loads the folder again; loading
     * shows the busy icon until setEntries finishes.
     */
    private boolean needsReload = true;
    private boolean loading = false;
    private boolean showingError = false;
    private boolean currentSelectable = false;

    private LabelTable labelTable = new LabelTable(null);
    private String[] extensions;
    private boolean hasLabelImages = false;
    private Image[] itemImages;

    private FileListener listener = null;

    /**
     * Constructor.
     * 
     * @param title Title for this browser.
     */
    public FileBrowser(String title, FileListener listener, PowerGrasp program, Command[] commands,
            boolean dirsCanBeSelected, boolean filesCanBeSelected, boolean canMultipleSelect) {
        this.listener = listener;
        this.program = program;
        this.title = title;
        this.multiSelect = canMultipleSelect;
        dirsSelectable = dirsCanBeSelected;
        filesSelectable = filesCanBeSelected;

        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        setCommands(commands);
        // Rows that fit between the title bar, the bottom bar and a spare title-height margin,
        // e.g. height 320, titleHeight 20, itemHeight 16 gives (320 - 60) / 16 = 16 rows.
        visibleRows = (height - 3 * titleHeight) / itemHeight;
        firstVisible = 0;
        lastVisible = visibleRows;
        menuBottom = height - titleHeight;
        // The menu panel spans three quarters of the screen; slideX and slideY start at its closed
        // position, which is zero width at the bottom bar.
        menuWidth = 3 * width / 4;
        slideX = 0;
        slideY = menuBottom;

        // create images
        try {
            folderIcon = Image.createImage("/res/folder.png");
            fileIcon = Image.createImage("/res/file.png");
            downArrow = Image.createImage("/res/downArrow.png");
            upArrow = Image.createImage("/res/upArrow.png");
            traversingIcon = Image.createImage("/res/traversing.png");
            tickIcon = Image.createImage("/res/tick.png");
            phoneIcon = Image.createImage("/res/phone.png");
            msIcon = Image.createImage("/res/ms.png");
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

        focusMarker = ImageFactory.createImage(ListenerRegistry.highlightColor, width, itemHeight);

        // The menu highlight bar is built only when a menu exists, so paint must not reach the
        // menu branch when commands is null.
        if (this.commands != null) {
            // create this marker only if menu will be active
            menuMarker = ImageFactory.createImage(ListenerRegistry.highlightColor, menuWidth, titleHeight);
        }
    }

    /**
     * Sets the listener and reloads the contents.
     * 
     * @param listener Listener to be used.
     */
    public final void setListener(FileListener listener) {
        this.listener = listener;
        initialize();
    }

    private void initialize() {
        needsReload = false;
        reload();
    }

    /**
     * Sets available commands.
     * 
     * @param commands Commands to be available.
     */
    public final void setCommands(Command[] commands) {
        // In multi-select mode the mark and mark-all commands are appended after the caller's
        // commands, so they always sit at indexes length-2 and length-1; toggleSelectMode, markAll
        // and setEntries write to those slots.
        if (multiSelect) {
            this.commands = null;
            if (commands == null) {
                this.commands = new Command[2];
                this.commands[0] = markCommand;
                this.commands[1] = markAllCommand;
            } else {
                this.commands = new Command[commands.length + 2];
                System.arraycopy(commands, 0, this.commands, 0, commands.length);
                this.commands[commands.length] = markCommand;
                this.commands[commands.length + 1] = markAllCommand;
            }
        } else {
            this.commands = commands;
        }

        // Every command starts enabled, including the appended mark commands.
        commandEnabled = null;
        if (this.commands != null) {
            commandEnabled = new boolean[this.commands.length];
            for (int i = 0; i < this.commands.length; i++)
                commandEnabled[i] = true;
        }
        // Top of the slid-in menu: one step per command plus one, each step titleHeight - 2 tall,
        // e.g. height 320, titleHeight 20 and three commands give 320 - 4 * 18 = 248.
        if (this.commands != null)
            menuY = height - (this.commands.length + 1) * (titleHeight - 2);
        if (isShown())
            repaint();
    }

    /**
     * Adds a filter to the file browser. The filter will make only the files
     * accepted by the filter selectable.
     * 
     * @param filter Filter to be used.
     */
    public final void setFilter(PowerGrasp filter) {
        this.filter = filter;
    }

    /**
     * Sets the recognized file extensions and their icons.
     * 
     * @param labels Extensions, optionally with a leading '.'.
     * @param images Icons for the extensions, or null.
     */
    public final void setLabels(String[] labels, Image[] images) {
        // Builds one LabelIcon per extension, with the icon at the same index in images, or a null
        // icon when images is null; an empty extension string would throw at charAt(0).
        LabelIcon[] labelArray = new LabelIcon[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // remove '.' at the beginning, if any
            String tmp = labels[i];
            // For example ".txt" becomes "txt"; the stripped form is what isSelectable matches at
            // the end of file names.
            if (tmp.charAt(0) == '.')
                tmp = tmp.substring(1);

            labelArray[i] = new LabelIcon(new String[] { tmp
            }, ((images == null) ? null : images[i]));
        }
        setLabels(labelArray);
    }

    private void setLabels(LabelIcon[] labelArray) {
        labelTable = null;
        extensions = null;

        labelTable = new LabelTable(labelArray);
        // With no extensions, extensions stays null, which makes setEntries sort by name and
        // isSelectable fall back to filesSelectable.
        extensions = (labelTable.size() == 0) ? null : getLabels(labelTable);
        hasLabelImages = labelTable.hasImage;

        if (isShown())
            repaint();
    }

    /**
     * Collects the keys of the given table.
     */
    private static String[] getLabels(LabelTable table) {
        // The array is sized from size() and filled in enumeration order, so the key order follows
        // the table's own iteration order.
        String[] keys = new String[table.size()];
        Enumeration keyList = table.keys();
        int i = 0;
        while (keyList.hasMoreElements()) {
            keys[i] = (String) keyList.nextElement();
            i++;
        }
        return keys;
    }

    /**
     * Sets the current path.
     */
    public final void setPath(String path) {
        currentPath = path;
        // Forces a leading '/', e.g. "docs/" becomes "/docs/" and an empty string becomes "/",
        // before the listing is reloaded.
        if (currentPath.length() == 0 || currentPath.charAt(0) != '/') {
            currentPath = "/" + currentPath;
        }
        reload();
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
        if (isShown())
            repaint();
    }

    /**
     * Enables or disables a particular menu command.
     * 
     * @param index Index of the command as it was passed in the constructor.
     *        @ param enabled Whether the command is avaialable.
     */
    public final void setCommandEnabled(int index, boolean enabled) {
        // Index -1 targets the select action rather than a menu entry.
        if (index == -1) {
            selectEnabled = enabled;
        } else {
            // In multi-select mode the two appended mark commands cannot be changed here, e.g.
            // with three caller commands the array has five slots and index 3 is rejected.
            if (index >= (multiSelect ? commandEnabled.length - 2 : commandEnabled.length))
                throw new IllegalArgumentException("Invalid command index");
            commandEnabled[index] = enabled;
        }
    }

    /**
     * Returns the current path without the leading '/'.
     */
    public final String getRelativePath() {
        // Drops the leading '/', e.g. "/a/b/" gives "a/b/".
        return currentPath.substring(1);
    }

    /**
     * Sets the action command to be executed when an item is selected.
     */
    public final void setActionCommand(Command command) {
        actionCommand = (command == null) ? doneCommand : command;
    }

    /**
     * Repaints the state changes in the display.
     */
    public final void paint(Graphics g) {
        // The permission error screen replaces the whole browser: a rounded box with the message
        // word-wrapped inside it; any key then dismisses it in keyPressed.
        if (showingError) {
            int xOffset = width / 8;
            int yOffset = height / 8;
            int rectWidth = width - width / 4;
            int rectHeight = height - height / 4;
            int arcWidth = width / 16;
            int arcHeight = height / 16;
            g.setColor(ListenerRegistry.textColor);
            g.drawRoundRect(xOffset - 1, yOffset - 1, rectWidth + 1, rectHeight + 1, arcWidth,
                    arcHeight);

            g.setColor(0x00);
            g.fillRoundRect(xOffset, yOffset, rectWidth, rectHeight, arcWidth, arcHeight);

            String errorMsg = "Программа не получила необходимых разрешений на доступ и не может дальше продолжить работу. При запросе дайте разрешение на доступ (возможно, нужен перезапуск).";
            final Font errorFont = itemFont;
            final int txtColor = ListenerRegistry.textColor;
            final int txtXOffset = xOffset + arcWidth / 4;
            final int txtYOffset = yOffset + arcHeight / 4;
            final int txtWidth = rectWidth - arcWidth / 4;

            g.setColor(txtColor);
            g.setFont(errorFont);

            Vector vBreakLines = new Vector();
            StringBuffer text = new StringBuffer(errorMsg);
            String tmp = null;
            int currentChar = 0;

            // Word wrap: at each space or at the last character the text before currentChar is
            // measured; if it fits it is remembered in tmp, and if not, tmp becomes a line, tmp
            // and its following space are deleted from the buffer, and the scan restarts at index
            // 0.
            while (text.length() > 0) {
                // check if we reached the end of a word
                char c = text.charAt(currentChar);
                if (c == ' ' || currentChar == text.length() - 1) {
                    // store the word fetched
                    int count = currentChar;
                    char[] colchars = new char[count];
                    text.getChars(0, count, colchars, 0);
                    String word = new String(colchars);

                    // check if it fits
                    int wordLenght = errorFont.stringWidth(word);

                    if (wordLenght > txtWidth) {
                        // it doesn't; see if it's a really long word
                        if (tmp == null) { // yes, it's too long
                            throw new IllegalArgumentException(
                                    "Text has such long words that they don't fit");
                        } else { // no, it just didn't fit; process everything fetched so far
                            vBreakLines.addElement(tmp);

                            // now go back to the last correct word index
                            text.delete(0, tmp.length() + 1);
                            tmp = word.substring(tmp.length() + 1);
                            currentChar = -1;

                            if (currentChar == text.length() - 1) {
                                vBreakLines.addElement(text.toString());
                                break;
                            }
                        }
                    } else if (currentChar == text.length() - 1) {
                        // got to process the last few words
                        vBreakLines.addElement(text.toString());
                        break;
                    } else {
                        tmp = word;
                    }
                }
                currentChar++;
            }

            errorMsg = null;
            tmp = null;

            int yOff = txtYOffset;

            Enumeration linesList = vBreakLines.elements();
            while (linesList.hasMoreElements()) {
                String line = (String) linesList.nextElement();
                g.drawString(line, txtXOffset, yOff, 0);
                yOff += errorFont.getHeight();
            }
            return;
        }

        g.setColor(0x00);
        g.fillRect(0, 0, width, titleHeight);
        g.fillRect(0, height - titleHeight, width, titleHeight);

        g.setColor(ListenerRegistry.titleColor);
        g.setFont(titleFont);
        // The title bar shows the fixed title, or the current, possibly shortened, path when no
        // title was given.
        g.drawString(title == null ? displayPath : title, 0, 0, 0);

        g.setColor(ListenerRegistry.lineColor);
        g.drawLine(0, height - titleHeight, width, height - titleHeight);

        // With the menu open the soft keys become a confirm tick in the centre and the back label
        // on the right.
        if (animState == -2) {
            // menu is shown
            g.drawImage(tickIcon, width / 2, height - titleHeight / 2, Graphics.HCENTER
                    | Graphics.VCENTER);
            g.drawString("Назад", width, height, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // The left soft label shows the only command's label directly when there is just one,
            // otherwise the generic options label; it is hidden while the menu slides.
            if (!isSliding() && commands != null) {
                g.drawString((commands.length == 1) ? commands[0].getLabel() : "Опции", 0, height,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawString((selectMode == 1) ? "Отмена" : "Закрыть", width, height, Graphics.BOTTOM
                    | Graphics.RIGHT);
            // The centre shows the action command's label only for a custom action, outside
            // marking mode and with a file focused; otherwise a tick.
            if (currentSelectable && selectEnabled && !entries.isEmpty())
                if (actionCommand != doneCommand && selectMode != 1 && focusIndex >= dirCount) {
                    g.setFont(titleFont);
                    g.drawString(actionCommand.getLabel(), width / 2, height, Graphics.BOTTOM
                            | Graphics.HCENTER);
                } else {
                    g.drawImage(tickIcon, width / 2, height - titleHeight / 2, Graphics.HCENTER
                            | Graphics.VCENTER);
                }
        }

        g.setColor(0x00);
        g.fillRect(0, titleHeight, width, height - 2 * titleHeight);
        g.setFont(itemFont);
        g.setColor(ListenerRegistry.textColor);

        int last = Math.min(lastVisible, entries.size());
        // j starts at 1, so the first visible row sits one item height below the title bar, e.g.
        // titleHeight 20 and itemHeight 16 put it at y 36.
        for (int i = firstVisible, j = 1; i < last; i++, j++) {
            int lineY = titleHeight + j * itemHeight;

            // draw focus
            if (focusIndex == i) {
                g.setColor(ListenerRegistry.focusedTextColor);
                g.drawImage(focusMarker, 0, lineY, Graphics.TOP | Graphics.LEFT);
            }

            // draw label & name
            String label = (String) labels.elementAt(i);
            // Labels start just right of the icon column, whose width is taken from the folder
            // icon for every row.
            g.drawString(label, folderIcon.getWidth() + 2, lineY, 0);

            // draw icon
            g.setColor(ListenerRegistry.textColor);
            Image img = fileIcon;
            // Folder rows labelled "c:" and "e:" get their own icons; file rows use the
            // per-extension icon when one was found in setEntries, else the generic file icon.
            if (i < dirCount) {
                if (label.equals("c:"))
                    img = phoneIcon;
                else if (label.equals("e:"))
                    img = msIcon;
                else
                    img = folderIcon;
            } else if (itemImages != null) {
                img = (itemImages[i] == null) ? fileIcon : itemImages[i];
            }
            g.drawImage(img, 0, lineY + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);

            // check marks
            if (selectMode == 1 && marked != null && marked[i])
                g.drawImage(tickIcon, width, lineY + itemHeight / 2, Graphics.RIGHT
                        | Graphics.VCENTER);
        }

        // draw scrolling arrows
        if (lastVisible < entries.size())
            g.drawImage(downArrow, width - 20, height - titleHeight - 20, 0);
        if (firstVisible > 0)
            g.drawImage(upArrow, width - 20, 0 + titleHeight, 0);

        // draw searching animation
        if (loading)
            g.drawImage(traversingIcon, width, 0, Graphics.RIGHT | Graphics.TOP);

        // Each paint moves the menu one animation step, 2 px vertically and 4 px horizontally, and
        // switches to the shown state (-2) or the hidden state (-1) once both edges reach their
        // targets, e.g. a 180 px wide menu needs 45 frames to open.
        switch (animState) {
        case 1:
            if (slideY <= menuY && slideX >= menuWidth) {
                menuIndex = 0;
                animState = -2;
            } else {
                if (slideY > menuY)
                    slideY -= 2;
                if (slideX < menuWidth)
                    slideX += 4;
            }
            break;
        case 2:
            if (slideY >= menuBottom && slideX <= 0) {
                animState = -1;
            } else {
                if (slideY < menuBottom)
                    slideY += 2;
                if (slideX > 0)
                    slideX -= 4;
            }
            break;
        default:
            break;
        }

        if (animState != -1) {
            g.setColor(0x00);
            g.fillRect(0, slideY, slideX, menuBottom - slideY);
            g.setColor(ListenerRegistry.lineColor);
            g.drawRect(0, slideY, slideX, menuBottom - slideY);

            if (animState == -2) {
                g.setColor(ListenerRegistry.textColor);
                g.setFont(titleFont);

                // Menu rows are drawn from menuY downward at itemHeight spacing, with the
                // highlight bar behind menuIndex.
                for (int i = commands.length - 1; i >= 0; i--) {
                    int lineY = menuY + i * itemHeight;

                    if (menuIndex == i) {
                        g.setColor(ListenerRegistry.focusedTextColor);
                        g.drawImage(menuMarker, 0, lineY, Graphics.TOP | Graphics.LEFT);
                    }

                    // A row is greyed when disabled, when it is the select-folder command and the
                    // focused entry is not a folder, or when it is the action command while
                    // selection is off or nothing is marked.
                    if ((commandEnabled != null && !commandEnabled[i])
                            || (commands[i] == selectFolderCommand && !((String) entries
                                    .elementAt(focusIndex)).endsWith("/"))
                            || (commands[i] == actionCommand && (!selectEnabled || noneMarked))) {
                        g.setColor(ListenerRegistry.disabledColor);
                    }
                    g.drawString(commands[i].getLabel(), 1, lineY, 0);
                    g.setColor(ListenerRegistry.textColor);
                }
            }
        }
    }

    /**
     * Handles keypresses.
     */
    public final void keyPressed(int keyCode) {
        // On the error screen any key clears the error and hands control back to the program.
        if (showingError) {
            resetState();
            program.handleBack(this);
            return;
        }

        // While the menu slides only the right soft key (-7) and -11 are handled, so the right
        // soft key can still cancel an opening menu.
        if (keyCode == -11 || keyCode == -7 || !isSliding()) {
            switch (keyCode) {
            case -1:
            case -36:
            case KEY_NUM2:
                moveUp();
                return;
            case -2:
            case -37:
            case KEY_NUM8:
                moveDown();
                return;
            case -7:
            case KEY_POUND:
                // Back: an open menu slides out, an opening menu is closed at once, marking mode
                // is left, and otherwise the browser resets and returns to the program.
                switch (animState) {
                case -2:
                    toggleMenu();
                    break;
                case 1:
                    resetMenu();
                    break;
                default:
                    if (selectMode == 1) {
                        toggleSelectMode(false);
                    } else {
                        resetState();
                        program.handleBack(this);
                    }
                    break;
                }
                return;
            case -6:
            case KEY_STAR:
                // The left soft key runs the only command directly, or opens or closes the menu
                // when there are several.
                if (commands == null)
                    return;
                if (commands.length == 1)
                    handleCommand(commands[0]);
                else
                    toggleMenu();
                return;
            case -5:
            case KEY_NUM5:
                // With the menu open, fire runs the highlighted command only if it is enabled and
                // then closes the menu.
                if (animState == -2) {
                    if (commandEnabled[menuIndex]) {
                        handleCommand(commands[menuIndex]);
                        resetMenu();
                    }
                    break;
                }
                // On a file, or on any row in marking mode, fire toggles that row's mark or runs
                // the action command, and does nothing for a non-selectable entry.
                if (focusIndex >= dirCount || selectMode == 1) {
                    if (currentSelectable) {
                        if (selectMode == 1) {
                            // Unmarking rescans from dirCount, so noneMarked turns true again only
                            // when no other mark is left.
                            if (marked[focusIndex]) {
                                marked[focusIndex] = false;
                                noneMarked = true;
                                for (int i = dirCount; i < marked.length; ++i) {
                                    if (marked[i]) {
                                        noneMarked = false;
                                        break;
                                    }
                                }
                            } else {
                                marked[focusIndex] = true;
                                noneMarked = false;
                            }
                            repaint();
                        } else {
                            handleCommand(actionCommand);
                        }
                    }
                    break;
                }

                // serviceRepaints forces the busy icon onto the screen before the folder change
                // begins.
                loading = true;
                repaint();
                serviceRepaints();
                String newDir = (String) entries.elementAt(focusIndex);

                if (newDir.equals(parentEntry)) {
                    // go to the parent directory
                    int sepIndex = currentPath.lastIndexOf('/', currentPath.length() - 2);
                    if (sepIndex != -1) {
                        currentPath = currentPath.substring(0, sepIndex + 1);
                    } else {
                        currentPath = "/";
                    }
                    --depth;
                } else if (focusIndex < dirCount) {
                    // descend one level
                    currentPath = currentPath.concat(newDir);
                    ++depth;
                }

                String path = currentPath;
                // A path too wide for the title keeps its first four characters, then "..." and
                // the last segment, e.g. "/abcdef/ghi/jkl/" becomes "/abc.../jkl/".
                if (titleFont.stringWidth(path) > width) {
                    int sepIndex = path.lastIndexOf('/', path.length() - 2);
                    path = path.substring(0, 4).concat("...").concat(path.substring(sepIndex));
                }
                displayPath = path;
                path = null;

                reload();
                return;
            }
        }
    }

    /**
     * Closes the menu at once with no animation and puts its highlight back on the first row.
     */
    private void resetMenu() {
        slideY = menuBottom;
        slideX = 0;
        animState = -1;
        menuIndex = 0;
        repaint();
    }

    /**
     * Handles keys held down.
     */
    public final void keyRepeated(int keyCode) {
        // Held keys only scroll after the first load has run, because needsReload is cleared in
        // initialize.
        if (!needsReload) {
            switch (keyCode) {
            case -2:
            case -37:
            case KEY_NUM8:
                moveDown();
                break;
            case -1:
            case -36:
            case KEY_NUM2:
                moveUp();
                break;
            }
        }
    }

    /**
     * Mark and mark-all switch modes or marks, unmark-all clears the selectable range and puts
     * mark-all back in the last slot, done becomes List.SELECT_COMMAND, and select-folder runs
     * only when the focused entry ends with '/'.
     */
    private void handleCommand(Command command) {
        if (command == markCommand) {
            toggleSelectMode(false);
        } else if (command == markAllCommand) {
            switch (selectMode) {
            case 0:
                toggleSelectMode(true);
                break;
            case 1:
                markAll();
                break;
            }
        } else if (command == unmarkAllCommand) {
            for (int i = selectableStart; i < selectableEnd; ++i)
                marked[i] = false;
            noneMarked = true;
            commands[commands.length - 1] = markAllCommand;
            repaint();
        } else if (command == doneCommand) {
            executeCommand(List.SELECT_COMMAND);
        } else if (command != selectFolderCommand
                || ((String) entries.elementAt(focusIndex)).endsWith("/")) {
            executeCommand(command);
        }
    }

    /**
     * Entering marking mode puts the action command into the mark command's slot, so the menu
     * offers to run it on the marked entries; leaving puts markCommand back.
     */
    private void toggleSelectMode(boolean markAllNow) {
        switch (selectMode) {
        case 0:
            commands[commands.length - 2] = actionCommand;
            selectMode = 1;
            if (markAllNow)
                markAll();
            break;
        case 1:
            commands[commands.length - 2] = markCommand;
            selectMode = 0;
            break;
        }
        resetMenu();
    }

    /**
     * Reverses the slide direction from any state and starts a RepaintThread to animate the
     * change.
     */
    private void toggleMenu() {
        switch (animState) {
        case -2: // menu
        case 1: // menu is appearing
            animState = 2; // start sliding back
            break;
        case -1: // no menu
        case 2: // menu is disappearing
            animState = 1; // do menu
            break;
        }
        (new RepaintThread(this, width, height)).start(); // both cases
    }

    /**
     * Marks the whole selectable range and swaps the last menu slot to unmark-all.
     */
    private void markAll() {
        for (int j = selectableStart; j < selectableEnd; ++j)
            marked[j] = true;
        noneMarked = false;
        commands[commands.length - 1] = unmarkAllCommand;
        repaint();
    }

    private void moveUp() {
        if (animState == -2) {
            // With the menu open, up and down move the menu highlight and wrap around its ends.
            if (menuIndex == 0) {
                menuIndex = commands.length - 1;
            } else {
                menuIndex--;
            }
        } else {
            if (entries.size() == 0)
                return;

            // Wrapping from the first row to the last scrolls the window to the end, e.g. 20
            // entries and 16 visible rows give rows 4 to 19.
            if (focusIndex == 0) {
                focusIndex = entries.size() - 1;
                if (entries.size() > visibleRows) {
                    lastVisible = entries.size();
                    firstVisible = lastVisible - visibleRows;
                }
            } else {
                --focusIndex;
                // Scrolls up one row when the focus comes within two rows of the top of the
                // window.
                if (firstVisible != 0 && focusIndex - firstVisible < 2) {
                    --firstVisible;
                    --lastVisible;
                }
            }
            currentSelectable = isSelectable((String) entries.elementAt(focusIndex));
        }
        repaint();
    }

    private void moveDown() {
        if (animState == -2) {
            if (menuIndex >= commands.length - 1) {
                menuIndex = 0;
            } else {
                menuIndex++;
            }
        } else {
            if (entries.size() == 0)
                return;

            // Wrapping from the last row to the first resets the window to the top.
            if (focusIndex >= entries.size() - 1) {
                focusIndex = 0;
                if (entries.size() > visibleRows) {
                    lastVisible = visibleRows;
                    firstVisible = 0;
                }
            } else {
                ++focusIndex;
                // Scrolls down one row when the focus comes within three rows of the exclusive
                // bottom, e.g. window 0..16 and focus 14 gives 16 - 14 = 2, so the window becomes
                // 1..17.
                if (lastVisible < entries.size() && lastVisible - focusIndex < 3) {
                    ++lastVisible;
                    ++firstVisible;
                }
            }
            currentSelectable = isSelectable((String) entries.elementAt(focusIndex));
        }
        repaint();
    }

    /**
     * Sets the entries in the currently active directory.
     * 
     * @param entriesList Items to be set as entries.
     */
    public final synchronized void setEntries(Enumeration entriesList) {
        // A null enumeration leaves the current listing untouched; otherwise all listing, scroll
        // and selection state is rebuilt from scratch.
        if (entriesList == null)
            return;

        entries.removeAllElements();
        labels.removeAllElements();
        dirCount = 0;
        firstVisible = 0;
        lastVisible = visibleRows;
        focusIndex = 0;
        selectableStart = 0;
        selectableEnd = 0;

        Vector tmpFiles = new Vector();

        // Below the root the parent entry comes first and counts as a folder, so fire on it goes
        // up a level.
        if (!currentPath.equals("/")) {
            entries.addElement(parentEntry);
            labels.addElement(parentEntry);
            ++dirCount;
        }

        String entry;
        while (entriesList.hasMoreElements()) {
            entry = (String) entriesList.nextElement();

            // Folders keep their trailing '/' in entries, so paths can be joined, but it is
            // dropped from their labels; files are gathered apart so they can be sorted after the
            // folders.
            if (entry.endsWith("/")) {
                entries.addElement(entry);
                labels.addElement(truncateName(entry.substring(0, entry.length() - 1)));
                entry = null;
                ++dirCount;
            } else {
                tmpFiles.addElement(entry);
            }
        }

        if (extensions == null) {
            Sorter.sort(tmpFiles);
        } else {
            // sort by extension; also cache the sorted array of file indices
            sortOrder = Sorter.sort(tmpFiles, extensions, true);
            // adjust indices to dir. #s
            PrefixSum.accumulate(sortOrder, dirCount);
        }

        Enumeration sortedFilesList = tmpFiles.elements();
        while (sortedFilesList.hasMoreElements()) {
            entry = (String) sortedFilesList.nextElement();
            entries.addElement(entry);
            labels.addElement(truncateName(entry));
            entry = null;
        }

        marked = null;
        currentSelectable = false;

        if (entries.size() > 0) {
            currentSelectable = isSelectable((String) entries.elementAt(focusIndex));

            // The markable range is the first run of selectable entries, e.g. [.., d/, a.txt,
            // b.txt, c.bin] with only txt selectable gives start 2 and end 4; marking and
            // per-extension icons use only this range.
            for (int i = selectableStart; i < entries.size(); ++i)
                if (isSelectable((String) entries.elementAt(i))) {
                    selectableStart = i;
                    break;
                }
            selectableEnd = entries.size();
            for (int i = selectableStart; i < entries.size(); ++i)
                if (!isSelectable((String) entries.elementAt(i))) {
                    selectableEnd = i;
                    break;
                }

            marked = new boolean[entries.size()];

            // per-entry icons
            if (hasLabelImages) {
                itemImages = null;
                itemImages = new Image[entries.size()];
                for (int i = selectableStart; i < selectableEnd; ++i) {
                    LabelIcon ret = (LabelIcon) labelTable.get(PathUtil
                            .getExtension((String) entries.elementAt(i)));
                    Image img = null;
                    if (ret == null || (img = ret.icon) == null)
                        continue;
                    itemImages[i] = img;
                }
            }
        }

        noneMarked = true;
        selectMode = 0;
        // A new listing leaves marking mode, restores the two mark commands to their slots, and
        // enables them only when the range holds at least one entry.
        if (multiSelect) {
            commands[commands.length - 1] = markAllCommand;
            commands[commands.length - 2] = markCommand;
            commandEnabled[commands.length - 1] = commandEnabled[commands.length - 2] = (selectableStart < selectableEnd);
        }

        loading = false;
        repaint();
    }

    private void reload() {
        (new LoadThread(this)).start();
    }

    final void showError() {
        showingError = true;
        repaint();
    }

    /**
     * Fits a name into the row, leaving room for the icon column, doubled in marking mode to make
     * room for the tick.
     */
    private String truncateName(String name) {
        final String ellipses = "...";
        String tmp = name;

        int dotsLength = itemFont.stringWidth(ellipses);
        int fitarea = ((selectMode == 1) ? width - ((folderIcon.getWidth() + 2) << 1)
                : width - (folderIcon.getWidth() + 2));
        int width;

        if ((width = itemFont.stringWidth(name)) > fitarea) {
            // The ellipsis width is added, so the excess counts the space the "..." will take.
            width += dotsLength;

            int length = 1;
            int excess = width - fitarea;
            int currentChar = tmp.length() - 1;

            // Grows a suffix until it is wider than the excess, e.g. 8 px characters and a 30 px
            // excess stop at 4 characters, since 32 px is the first width above 30.
            while (currentChar > 0
                    && itemFont.substringWidth(tmp, currentChar, length) <= excess) {
                ++length;
                --currentChar;
            }

            // cut at the extension if it is at least as long as the excess
            int lastDot;
            // When the name has a dot after its first character and the part from the dot is at
            // least as long as the cut, the whole extension is dropped instead; otherwise the cut
            // characters are removed, and "..." is appended either way.
            if ((lastDot = tmp.lastIndexOf('.')) > 0) {
                if (tmp.length() - lastDot >= length) {
                    tmp = tmp.substring(0, lastDot);
                } else {
                    tmp = tmp.substring(0, tmp.length() - length);
                }
            } else {
                tmp = tmp.substring(0, tmp.length() - length);
            }
            tmp = tmp.concat(ellipses);
        }
        return tmp;
    }

    private boolean isSelectable(String entryName) {
        // A filter, when set, fully decides selectability; without one, folders follow
        // dirsSelectable and files follow filesSelectable.
        if (entryName.equals(parentEntry)) {
            // we prohibit selection of parent entries
            return false;
        } else if (filter != null) {
            return filter.isNewEntry(entryName);
        } else {
            if (entryName.endsWith("/")) {
                return dirsSelectable;
            } else if (extensions == null || filesSelectable) {
                return filesSelectable;
            } else {
                boolean found = false;

                String ext;
                for (int i = 0; i < extensions.length; ++i) {
                    ext = extensions[i];
                    if (entryName.toLowerCase().endsWith(ext)
                            || entryName.toUpperCase().endsWith(ext)) {
                        found = true;
                        break;
                    }
                }
                return found;
            }
        }
    }

    private boolean isSliding() {
        return animState == 1 || animState == 2;
    }

    /**
     * In single mode the item is the focused entry, or the current folder for select-current when
     * folderCommands is the installed array; with an empty listing items[0] stays null.
     */
    private void executeCommand(Command command) {
        String[] items = null;
        switch (selectMode) {
        case 0:
            items = new String[1];
            if (entries.size() > 0)
                items[0] = "file://".concat(currentPath).concat(
                        (String) entries.elementAt(focusIndex));
            if (commands == folderCommands && command == selectCurrentCommand)
                items[0] = "file://".concat(currentPath);
            break;
        case 1:
            // In marking mode items holds the marked entries of the range in list order, or stays
            // null when none are marked.
            if (entries.size() > 0) {
                Vector select = new Vector();
                for (int i = selectableStart; i < selectableEnd; ++i)
                    if (marked[i])
                        select.addElement("file://".concat(currentPath).concat(
                                (String) entries.elementAt(i)));

                if (select.size() != 0) {
                    items = new String[select.size()];
                    select.copyInto(items);
                }
                select = null;
            }
            break;
        }
        (new CommandThread(this, this, command, items)).start();

        // After the command thread is started, the browser leaves marking mode and is set to
        // reload on its next showing.
        resetState();
    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        // Only full-screen mode is set again; width and height are final, so the layout keeps its
        // first size.
        setFullScreenMode(true);
    }

    protected final void showNotify() {
        // A listener must be set before showing; the folder is loaded on the first showing and
        // after each resetState.
        if (listener == null)
            throw new IllegalStateException("Cannot run whithout file structure");

        if (needsReload)
            initialize();
    }

    /**
     * Clears the error screen, leaves marking mode, and sets needsReload so the next showNotify
     * reloads the folder.
     */
    private void resetState() {
        showingError = false;
        needsReload = true;
        if (selectMode == 1)
            toggleSelectMode(false);
    }

    /**
     * Static accessors giving the helper thread classes read access to private state.
     */
    static String getPath(FileBrowser ui) {
        return ui.currentPath;
    }

    static FileListener getListener(FileBrowser ui) {
        return ui.listener;
    }

    static PowerGrasp getProgram(FileBrowser ui) {
        return ui.program;
    }

    static boolean checkSliding(FileBrowser ui) {
        return ui.isSliding();
    }

    static int getSlideState(FileBrowser ui) {
        return ui.animState;
    }

    static int getSlideY(FileBrowser ui) {
        return ui.slideY;
    }

    static int getSlideX(FileBrowser ui) {
        return ui.slideX;
    }
}
