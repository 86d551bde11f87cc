/*
 * Runs the archiver application: an icon main menu leads to opening, creating, settings and about
 * screens, and all screens report back to commandAction or, for file browsers, to handleSelection
 * and handleBack. One current archive and the archiveContents browser are shared by every flow:
 * opening replaces the archive through a background FileOpenThread, creating builds a ZipArchive
 * or TarArchive from the chosen extension, adding files goes through filePickList, and extraction
 * or saving both go through saveDirList, with needsSavePath telling the two apart. Extraction
 * first queues every chosen entry, expanding folders recursively, into pendingEntries, then a
 * PumpThread runs while onEntryEvent advances the progress screen; saving runs a CompressThread
 * whose progress arrives through setProgress and advanceProgress.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class PowerGrasp extends MIDlet implements CommandListener {
    private Display display = Display.getDisplay(this);

    private static Command exitCommand =
        new Command("Выйти", Command.EXIT, 0);
    private static Command siteCommand =
        new Command("На сайт", Command.SCREEN, 1);
    static Command backCommand =
        new Command("Назад", Command.BACK, 0);

    private static final String[] menuLabels = {
        "Открыть архив",
        "Создать архив",
        "Настройки",
        "О программе"
    };
    private static final String[] menuIcons = {
        "/res/open.png",
        "/res/new.png",
        "/res/set.png",
        "/res/about.png"
    };

    private IconMenu mainMenu;
    
    /**
     * Parallel to archiveMimeTypes by index; the same index chosen in ArchiveNameForm selects the
     * extension appended to the archive title.
     */
    static final String[] archiveExtensions = {
        ".zip",
        ".jar",
        ".tar",
        ".tar.gz"
    };
    static final String[] archiveMimeTypes = {
        "application/zip",
        "application/java-archive",
        "application/x-tar",
        "application/x-gzip"
    };
    
    private Command addCommand =
        new Command("Добавить", Command.SCREEN, 1);
    private Command extractCommand =
        new Command("Извлечь", Command.ITEM, 3);
    private Command saveCommand =
        new Command("Сохранить", Command.SCREEN, 3);
    
    /**
     * Commands shown on the archive contents browser: add files, new folder and save.
     */
    private Command[] selectCommands = { addCommand, FileBrowser.newFolderCommand, saveCommand };
    
    /**
     * Built in the constructor rather than here, because its labels need the icons loaded there.
     */
    private FileBrowser formatList;
    private FileBrowser filePickList = new FileBrowser("Выбор файлов",
            FileSystemLister.getInstance(), this, null,
            true, true, true);
    private FileBrowser saveDirList = new FileBrowser("Сохранить в",
            FileSystemLister.getInstance(), this, FileBrowser.folderCommands,
            true, false, false);
    /**
     * Has no file system lister; its listener is set to the current archive when one is created.
     */
    private FileBrowser archiveContents = new FileBrowser(null,
            null, this, selectCommands,
            true, true, true); 

    /**
     * The single archive every flow works on; openArchive clears it before a new one is loaded.
     */
    private ArchiveBase archive;
    /**
     * The browser that was showing when a folder name was requested, so the folder is made there
     * and that screen is shown again.
     */
    private FileBrowser previousList;
    /**
     * Entry names waiting to be extracted, in the order collectSelection queued them; cleared on
     * any back action.
     */
    private EntryQueue pendingEntries;
    
    private TitleCanvas scanScreen =
        new TitleCanvas("Сканирование архива", display, this);
    private ProgressCanvas progressScreen;
    private ProgressCanvas extractScreen;
    
    private Form aboutForm = 
        new Form("О программе");
    private StringItem aboutItem =
        new StringItem("PowerGrasp " + getAppProperty("MIDlet-Version") + "\n",
                "PowerGrasp - архиватор, который поддерживает zip, tar и tar.gz."
                 + " Программа рассчитана на телефоны Sony Ericsson с JP-7 и выше."
                 + " Работа с более ранними моделями и телефонами других производителей с доступом к файловой системе возможна,"
                 + " но не гарантируется.\n\n"
                 + "Автор программы - Ivan Petrov\n" +
                       "Спасибо Sony Ericsson Club (seclub.org) за участие в бета-тесте!\n\n" +
                       "Если программа понравилась, и хочется поддержать автора," + 
                       " пошлите денежку на кошелек Webmoney:\n\n");
    private TextField webmoneyField =
        new TextField(null, "Z000000000000\nR000000000000", 32, TextField.ANY);
 
    private SettingsForm settingsForm;
    
    /**
     * Decides what a folder chosen in saveDirList means: true saves the archive into it, false
     * extracts pendingEntries into it.
     */
    private boolean needsSavePath = false;
    /**
     * Set to the compression flag by startCompress; showReturnScreen sends the user to the main
     * menu when it is true, otherwise back to the archive contents.
     */
    private static boolean returnToMain = false;
    static boolean paused = false;
    
    public PowerGrasp() {
        // Every extension gets the same archive icon; if that image fails to load, icons stays
        // null and formatList is labelled without icons.
        Image[] icons = null;
        try {
            Image archiveIcon = Image.createImage("/res/archive.png");
            icons = new Image[archiveExtensions.length];
            for (int i = 0; i < icons.length; i++) {
                icons[i] = archiveIcon;
            }
            mainMenu = new IconMenu(display, menuLabels, menuIcons, "/res/highlight.png", this);
            mainMenu.addCommand(exitCommand);
            mainMenu.setCommandListener(this);
        }
        catch (IOException e) { e.printStackTrace(); }
        formatList = new FileBrowser(null,
                FileSystemLister.getInstance(), this, null,
                false, false, false);
        formatList.setLabels(archiveExtensions, icons);
        
        try {
            settingsForm = new SettingsForm(this);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        
        archiveContents.setActionCommand(extractCommand);
        // Back and the commands of type -1 stay disabled on a fresh contents screen;
        // handleSelection enables them once files have been added.
        archiveContents.setCommandEnabled(Command.BACK, false);
        archiveContents.setCommandEnabled(-1, false);
        archiveContents.setFilter(this);
        
        aboutForm.append(aboutItem);
        aboutForm.append(webmoneyField);
        aboutForm.addCommand(backCommand);
        aboutForm.addCommand(siteCommand);
        aboutForm.setCommandListener(this);
        
        // The invocation listener is created only when the content handler API reports a version.
        if (System.getProperty("microedition.chapi.version") != null) new InvocationListener(this);
        
        display.setCurrent(mainMenu);
    }
    public void startApp() {
        PowerGrasp.paused = false;
        // the phone drops a paint asked for while the constructor runs
        mainMenu.repaint();
    }
    
    public void pauseApp() {
        PowerGrasp.paused = true;
    }

    public void destroyApp(boolean uncond) {
        try {
            // Removes the intermediate file left by a gzip save, if one was recorded.
            if (ArchiveWriter.tempPath != null) FileUtil.delete(ArchiveWriter.tempPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Screens built once are matched by identity; name forms are created anew each time, so they
     * are matched by type.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == mainMenu) {
            if (command == exitCommand) {
                notifyDestroyed();
            }
            else if (command == List.SELECT_COMMAND) {
                // The index follows the order of menuLabels.
                switch (mainMenu.selectedIndex) {
                    case 0:
                        display.setCurrent(formatList);
                        break;
                    case 1:
                        display.setCurrent(new ArchiveNameForm(this));
                        break;
                    case 2:
                        // Controls are reloaded from the stored settings before showing, so edits
                        // left unsaved last time are not shown.
                        settingsForm.refreshControls();
                        display.setCurrent(settingsForm);
                        break;
                    case 3:
                        display.setCurrent(aboutForm);
                }
            }
        }
        else if (displayable == settingsForm) {
            if (command == SettingsForm.saveCommand) {
                try {
                    // On a store failure the alert leads back to the main menu and the compression
                    // settings are left as they were.
                    settingsForm.applySettings();
                } catch (RecordStoreException e) {
                    showError(e);
                    return;
                }
                // The saved values are copied into the zip writer's static settings, so they apply
                // to the next compression.
                ZipArchive.compressionLevel = SettingsForm.currentLevel;
                ZipArchive.fastCompression = SettingsForm.staticMode;
            }
            display.setCurrent(mainMenu);
        }
        else if (displayable instanceof ArchiveNameForm) {
            if (command == ArchiveNameForm.okCommand) {
                ArchiveNameForm nameForm = (ArchiveNameForm) displayable;
                String name = nameForm.getName();
                // An empty name leaves the form open.
                if (name.equals("")) return;
                String extension = PowerGrasp.archiveExtensions[nameForm.getFormatIndex()];
                // The title holds the full file name; saving later appends it to the chosen folder
                // and checks it for a .gz ending.
                archiveContents.setTitle(name + extension);
                // запросить правильный ArchiveBase
                if (extension.equals(".zip") || extension.equals(".jar"))
                    archive = new ZipArchive();
                else if (extension.equals(".tar") || extension.equals(".tar.gz"))
                    archive = new TarArchive(); 
                // Every entry in archiveExtensions matches one of the branches above, so archive
                // is a fresh object here.
                archiveContents.setListener(archive);
                // a new archive shows from its root, wherever the last one was left
                archiveContents.setPath("/");
                refreshArchive();
                display.setCurrent(archiveContents); 
            }
            else
                display.setCurrent(mainMenu);
        }
        else if (displayable instanceof FolderNameForm) {
            if (command == FolderNameForm.okCommand) {
                // A folder made inside the archive becomes an entry whose name ends in '/', placed
                // under the folder currently browsed; zip uses a FileStat, tar a TarEntry carrying
                // the platform name.
                if (previousList == archiveContents) {
                    if (archive instanceof ZipArchive) {
                        archive.addEntry(new FileStat(archiveContents.getRelativePath()
                                + ((FolderNameForm) displayable).getFolderName() + '/',
                                null));
                    }
                    else if (archive instanceof TarArchive) {
                        archive.addEntry(new TarEntry(
                                archiveContents.getRelativePath() +
                                ((FolderNameForm) displayable).getFolderName() + '/',
                                null, System.getProperty("microedition.platform")));
                    }
                }
                else {
                    try {
                        // Outside an archive the folder is created on the file system, only if it
                        // does not exist yet; the connection is closed even when mkdir fails.
                        FileConnection folder = (FileConnection) Connector.open(
                                "file:///" + previousList.getRelativePath()
                                + ((FolderNameForm) displayable).getFolderName() + '/');
                        try {
                            if(!folder.exists()) {
                                folder.mkdir();
                            }
                        } finally {
                            folder.close();
                        }
                    }
                    catch (IOException e) { showError(e, previousList); return; }
                }
            }
            // Cancel also returns to the remembered browser.
            display.setCurrent(previousList);
        }
        else if (displayable == aboutForm) {
            if (command == backCommand)
                display.setCurrent(mainMenu);
            else if (command == siteCommand) {
                try {
                    platformRequest("http://www.archiver-site.example/ru/powergrasp/");

                } catch (ConnectionNotFoundException cfe) {
                    showError(cfe);
                }
            }
        }
    }
    /**
     * Receives a browser's action together with the selected paths; the meaning of files depends
     * on which browser sent it.
     */
    public final void handleSelection(Displayable displayable, Command action, String[] files) {
        if (displayable == filePickList) {
            if (action == List.SELECT_COMMAND) {
                try {
                    // Chosen files are added under the archive folder currently shown, read from
                    // the folder filePickList is browsing.
                    ArchiveWriter.addFiles(archive, archiveContents.getRelativePath(), files, filePickList.getRelativePath());
                    archiveContents.setCommandEnabled(-1, true);
                    archiveContents.setCommandEnabled(Command.BACK, true);
                    display.setCurrent(archiveContents);
                }
                catch (IOException e) {
                    showError(e);
                }
            }
        }
        else if (displayable == saveDirList) { 
            if (action == FileBrowser.selectCurrentCommand || action == FileBrowser.selectFolderCommand) {
                // Selecting the current folder uses the browser's path as a file URL; selecting a
                // listed folder uses the first selected path as given.
                String path = action == FileBrowser.selectCurrentCommand ?
                        "file:///" + saveDirList.getRelativePath() :
                            files[0];
                if (needsSavePath) {
                    archive.setPath(path);
                    String archiveName = archiveContents.getTitle();
                    // For a .tar.gz title, the plain tar is written first under the name without
                    // .gz, for example backup.tar from backup.tar.gz, and that path is kept as the
                    // temporary file that gzip compression then reads.
                    if (archiveName.endsWith(".tar.gz")) {
                        // избавиться от .gz
                        archive.setPath(archive.getPath() +
                                archiveName.substring(0,
                                        archiveName.length() - ".gz".length()));
                        ArchiveWriter.tempPath = archive.getPath();
                        startCompress(true, this);
                    }
                    else {
                        archive.setPath(archive.getPath() + archiveName);
                        startCompress(false, this);
                    }
                }
                else {
                    // Extraction shows a progress screen sized by the number of queued entries,
                    // starting with the queue's first name, and hands the destination to a
                    // background PumpThread.
                    extractScreen = null;
                    extractScreen = new ProgressCanvas("Идет распаковка",
                            display, this, pendingEntries.size());
                    extractScreen.setCurrentFile((String) pendingEntries.peek());
                    display.setCurrent(extractScreen);
                    filePickList.setCommands(null);
                    new PumpThread(this, path).start();
                }
            }
            else if (action == FileBrowser.newFolderCommand) {
                // A new folder can be made inside the destination folder before choosing it.
                pickSaveFolder();
            }
        }
        else if (displayable == archiveContents) {
            if (action == addCommand) {
                display.setCurrent(filePickList);
            }
            else if (action == FileBrowser.newFolderCommand) {
                pickSaveFolder();
            }
            else if (action == extractCommand) {
                // The first eight characters of each selected path are dropped before the names
                // are queued for extraction.
                Vector selectedFiles = new Vector();
                for (int i = 0; i < files.length; i++)
                    selectedFiles.addElement(files[i].substring(8));
                collectSelection(selectedFiles);
                needsSavePath = false;
                display.setCurrent(saveDirList);
            }
            else if (action == saveCommand) {
                // An archive with no path yet asks for a folder first; otherwise it is written
                // again to its current path, gzip chosen by the title's .gz ending.
                if (archive.getPath() == null) {
                    needsSavePath = true;
                    display.setCurrent(saveDirList);
                }
                else startCompress(archiveContents.getTitle().endsWith(".gz"), this);
            }
        }
        else if (displayable == formatList) {
            if (action == List.SELECT_COMMAND) 
                openArchive(files[0]);
        }
    }
    
    /**
     * Called with a file path; clears the current archive and loads the new one in a
     * FileOpenThread while the scan screen is shown.
     */
    final void openArchive(String path) {
        archive = null;
        display.setCurrent(scanScreen);
        new FileOpenThread(this, path).start();
    }
    
    /**
     * pendingEntries is dropped on every back action, so no extraction queue survives leaving a
     * screen.
     */
    public final void handleBack(Displayable displayable) {
        pendingEntries = null;
        if (displayable == formatList || displayable == archiveContents) {
            // Leaving the contents of an archive that used a temporary file deletes that file in a
            // background thread.
            if (ArchiveWriter.tempPath != null && displayable == archiveContents) {
                new TempDeleteThread(this).start();
            }
            display.setCurrent(mainMenu);
        }
        else if (displayable == filePickList || displayable == saveDirList) display.setCurrent(archiveContents);
    }
    
    /**
     * Progress is counted in entries of the archive; the midlet parameter and this are both handed
     * to the CompressThread.
     */
    private void startCompress(boolean compression, PowerGrasp midlet) {
        returnToMain = compression;
        progressScreen = null;
        progressScreen = new ProgressCanvas("Идет запаковка",
                display, this, archive.entries.size());
        display.setCurrent(progressScreen);
        new CompressThread(this, compression, this, midlet).start();
    }
    
    /**
     * Queues every selected name; a name ending in '/' is a folder and is followed by its whole
     * subtree. Selecting docs/ holding a.txt and sub/b.txt queues docs/, docs/a.txt, docs/sub/,
     * docs/sub/b.txt.
     */
    private void collectSelection(Vector selectedFiles) {
        pendingEntries = null;
        pendingEntries = new EntryQueue();
        Enumeration files = selectedFiles.elements();
        while (files.hasMoreElements()) {
            String filename = (String) files.nextElement();
            pendingEntries.addElement(filename);
            if (filename.endsWith("/")) collectDirectory(filename);
        }
    }
    /**
     * The archive lists names relative to the folder, so each is prefixed with it; subfolders
     * recurse depth first, each folder queued before its contents.
     */
    private void collectDirectory(String directory) {
        Enumeration files = archive.list(directory);
        while (files.hasMoreElements()) {
            String filename = (String) files.nextElement();
            pendingEntries.addElement(directory + filename);
            if (filename.endsWith("/")) collectDirectory(directory + filename);
        }
    }
    private void pickSaveFolder() {
        // Assumes the current screen is a file browser, which holds because it is only called from
        // saveDirList or archiveContents actions.
        previousList = (FileBrowser) display.getCurrent();
        display.setCurrent(new FolderNameForm(
                "Введите название", this));
    }
    private void showError(Exception exception) {
        showError(exception, mainMenu);
    }
    /** The error's alert, then the screen next */
    private void showError(Exception exception, Displayable next) {
        exception.printStackTrace();
        System.err.println(exception.toString());
        Alert error = new Alert("Ошибка",
                exception.toString(), null, AlertType.ERROR);
        // The alert waits for the user, and the display then moves to next.
        error.setTimeout(Alert.FOREVER);
        display.setCurrent(error, next);
    }
    /**
     * Registers this MIDlet as the archive's progress listener, which routes entry events to
     * onEntryEvent.
     */
    private void refreshArchive() {
        archive.setProgressListener(this);
    }
    
    /**
     * Codes 1 and 2 come from compression and update progressScreen; code 0 comes from extraction
     * and updates extractScreen.
     */
    public final void onEntryEvent(String file, int what) {
        switch (what) {
            case 1:
                // запаковка: имя текущего файла
                progressScreen.setCurrentFile(file);
                break;
            case 2:
                // запаковка: переход к следующему файлу
                progressScreen.advanceFile();
                break;
            case 0:
                // распаковка: файл обработан
                if (pendingEntries.isEmpty()) display.setCurrent(archiveContents);
                else {
                    extractScreen.advanceFile();
                    extractScreen.setCurrentFile((String) pendingEntries.peek());
                }
                System.out.println("File processed: " + file);
                break;
        }
    }
    
    /**
     * Also clears the paused flag.
     */
    final void showReturnScreen() {
        if (PowerGrasp.returnToMain) display.setCurrent(mainMenu);
        else display.setCurrent(archiveContents);
        PowerGrasp.paused = false;
    }


    /**
     * Sets the total size before compression bytes are counted and forces an immediate repaint so
     * the total appears at once; advanceProgress only requests repaints. Both require
     * progressScreen to be set.
     */
    public final void setProgress(long totalBytes) {
        this.progressScreen.totalBytes = totalBytes;
        this.progressScreen.repaint();
        this.progressScreen.serviceRepaints();
    }
    public final void advanceProgress(int bytes) {
        this.progressScreen.processedBytes += bytes;
        this.progressScreen.repaint();
    }
    /**
     * True unless the current archive folder already holds an entry with this name that is also in
     * the archive's entry list. With the browser at docs/ and name a.txt, an existing docs/a.txt
     * entry gives false.
     */
    public final boolean isNewEntry(String name) {
        ArchiveBase archive = this.archive;
        Object entry = archive.getEntry(archiveContents.getRelativePath() + name);
        return !(entry != null && archive.entries.contains(entry));
    }
    
    /**
     * State 1 pauses and 2 resumes; any other value leaves the flag unchanged.
     */
    public static void setPaused(int state) {
        switch (state) {
        case 1 :
            PowerGrasp.paused = true;
            break;
        case 2 :
            PowerGrasp.paused = false;
            break;
        }
    }
    
    /**
     * Returns the archive just stored, so a caller can assign and use it in one expression.
     */
    final ArchiveBase setArchive(ArchiveBase archive) {
        return this.archive = archive;
    }
    final ArchiveBase getArchive() {
        return archive;
    }
    final FileBrowser getArchiveContents() {
        return archiveContents;
    }
    final void refreshContents() {
        refreshArchive();
    }
    final Display getDisplay() {
        return display;
    }
    final void showErrorFor(Exception exception) {
        showError(exception);
    }
    final EntryQueue getPendingEntries() {
        return pendingEntries;
    }
    final ProgressCanvas setProgressScreen(ProgressCanvas screen) {
        return progressScreen = screen;
    }
    final ProgressCanvas getProgressScreen() {
        return progressScreen;
    }
    /**
     * Playback errors are only printed; the paused flag is cleared whether or not the sound plays.
     */
    static void playAlert() {
        try {
            Manager.createPlayer("/res/alert.imy").start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (MediaException me) {
            me.printStackTrace();
        }
        PowerGrasp.paused = false;
    }
}
