import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** PowerGrasp in MicroEmulator's headless phone, worked through its keys and commands as a user would */
class Phone {
    static final File card = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    static PowerGrasp midlet;

    /** Two folders, whose paths in an archive are longer than the 100 characters of a tar header's name */
    static final String longFolders = "l".repeat(60) + "/" + "m".repeat(50);

    /** Start the program, as the phone does */
    static PowerGrasp start(String... options) {
        card.mkdirs();
        new File(card.getParentFile(), "e").mkdirs();
        // --rms file keeps the record store on disk, so settings outlive a restart.
        // --appclassloader system loads the program with the tests' class loader, so the cast
        // below and the static fields the tests set act on the same classes.
        List<String> arguments = new ArrayList<>(Arrays.asList("--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system"));
        arguments.addAll(Arrays.asList(options));
        arguments.add("PowerGrasp");
        Headless.main(arguments.toArray(new String[0]));
        midlet = (PowerGrasp) MIDletBridge.getCurrentMIDlet();
        // start returns only once the main menu shows.
        await(() -> screen() instanceof IconMenu);
        return midlet;
    }

    static Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(Callable<Boolean> condition) {
        try {
            // This polls every 20 ms for up to 20 seconds. The timeout message adds the
            // FileBrowser's path and load state.
            for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + screen() + (screen() instanceof FileBrowser ? " " + field(screen(), "currentPath") + " " + field(screen(), "entries") + " loading=" + field(screen(), "loading") + " reload=" + field(screen(), "needsReload") : ""));
            }
        } catch (Exception e) {
            // Only exceptions from the condition or the sleep are wrapped. The AssertionError of a
            // timeout passes through unchanged.
            throw new RuntimeException(e);
        }
    }

    /** Wait for a screen of the given class */
    static <T> T await(Class<T> type) {
        await(() -> type.isInstance(screen()));
        return type.cast(screen());
    }

    /** Wait for the error alert and dismiss it, as its soft key does */
    static void dismiss() {
        Alert alert = await(Alert.class);
        assertEquals(AlertType.ERROR, alert.getType());
        // This goes through the display, as the alert's own key would, rather than calling the
        // program.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    /** Press a key on the canvas shown, as the phone does: its events thread handles it; back once it has */
    static void key(int code) {
        // Keys go only to the program's canvases, the lists and the main menu.
        await(() -> screen() instanceof FileBrowser || screen() instanceof IconMenu);
        Display display = Display.getDisplay(midlet);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the key event already queued, so the latch counts down once the
        // key has been handled.
        display.callSerially(handled::countDown);
        // Выйти ends the program, and its events with it
        await(() -> handled.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** A command of the form shown */
    static void command(Command command) {
        // This runs on the test thread, not on the phone's events thread.
        midlet.commandAction(command, screen());
    }

    /** Open an item of the main menu with the arrows and fire */
    static void menu(int index) {
        // -3 lowers the selected index by one and -4 raises it by one.
        IconMenu menu = await(IconMenu.class);
        while (menu.selectedIndex > index) key(-3);
        while (menu.selectedIndex < index) key(-4);
        key(-5);
    }

    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The names a list shows once it has loaded (as a user waits for it) */
    static Vector entries(FileBrowser list) {
        // It also waits for every LoadThread to end. The returned Vector is the list's own, not a
        // snapshot.
        await(() -> screen() == list && !(Boolean) field(list, "loading") && !(Boolean) field(list, "needsReload")
                && Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof LoadThread));
        return (Vector) field(list, "entries");
    }

    /** Move the focus to a name of the list shown */
    static FileBrowser focus(String name) {
        FileBrowser list = await(FileBrowser.class);
        await(() -> entries(list).contains(name));
        while (!entries(list).elementAt((Integer) field(list, "focusIndex")).equals(name)) key(-2);
        return list;
    }

    /** Fire on a name: enter a folder or choose a file */
    static void choose(String name) {
        focus(name);
        key(-5);
    }

    /** One of the program's lists (formatList, filePickList, saveDirList), once it shows */
    static FileBrowser list(String name) {
        FileBrowser list = (FileBrowser) field(midlet, name);
        await(() -> screen() == list);
        return list;
    }

    /** Walk the list from the roots down a path such as "c/dir/" */
    static void walk(String list, String path) {
        while (!field(list(list), "currentPath").equals("/")) choose("..");
        // The path must end with "/". For "c/dir/", the first step gives "c/" with next 2 and the
        // second "dir/" with next 6. A last part without "/" would give next 0 and restart the
        // walk.
        for (int i = 0, next; i < path.length(); i = next) {
            next = path.indexOf('/', i) + 1;
            choose(path.substring(i, next));
        }
    }

    /** Open the list's menu (left soft key) and run the command with the label */
    static void menuCommand(String label) {
        FileBrowser list = await(FileBrowser.class);
        key(-6);
        await(() -> (Integer) field(list, "animState") == -2);
        Command[] commands = (Command[]) field(list, "commands");
        while (!commands[(Integer) field(list, "menuIndex")].getLabel().equals(label)) key(-2);
        key(-5);
    }

    /** Открыть архив: walk the card to the archive, choose it and wait for its contents */
    static FileBrowser openArchive(String path) {
        menu(0);
        // "c/add/own.zip" walks to "c/add/" and then chooses own.zip.
        walk("formatList", path.substring(0, path.lastIndexOf('/') + 1));
        choose(path.substring(path.lastIndexOf('/') + 1));
        return contents();
    }

    /** The contents view, once it shows */
    static FileBrowser contents() {
        FileBrowser contents = (FileBrowser) field(midlet, "archiveContents");
        await(() -> screen() == contents);
        return contents;
    }

    /** Wait until the program's threads are done, as a user waits for the screen to settle */
    static void settle() {
        // Work is still under way while any of these threads is alive.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof CommandThread
                || thread instanceof CompressThread || thread instanceof PumpThread || thread instanceof FileOpenThread
                || thread instanceof TempDeleteThread || thread instanceof LoadThread));
    }

    /** Type into the form shown: the text field first, then the choice, then its command */
    static void form(Command command, String text, int choice) {
        Form form = await(Form.class);
        ((TextField) form.get(0)).setString(text);
        // A negative choice leaves the choice group as it is.
        if (choice >= 0) ((ChoiceGroup) form.get(1)).setSelectedIndex(choice, true);
        command(command);
    }

    /** Создать архив with a name and a format (an index of PowerGrasp.archiveExtensions) */
    static FileBrowser create(String name, int format) {
        menu(1);
        form(ArchiveNameForm.okCommand, name, format);
        return contents();
    }

    /** Добавить the names in a folder of the card */
    static void add(String folder, String... names) {
        menuCommand("Добавить");
        walk("filePickList", folder);
        // Готово ends the picking and adds the marked names.
        mark("Готово", names);
        contents();
    }

    /** Сохранить, into a folder of the card for a new archive */
    static void save(String folder) {
        menuCommand("Сохранить");
        // Pass null for an archive already on the card, which is saved where it is. A new archive
        // needs a folder picked.
        if (folder != null) {
            walk("saveDirList", folder);
            menuCommand("Выбрать текущую");
        }
        // Other tools read the file next, so the writing threads must finish first.
        settle();
    }

    /** Run a program in a folder; its output */
    static String run(File folder, String... command) {
        try {
            // Error output is merged so a failing command's message reaches the assertion. Reading
            // all output before waitFor keeps a full pipe from blocking the process.
            Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
            if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + ": " + output);
            return output;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A file on the card with the given bytes */
    static File write(String path, byte[] data) {
        try {
            File file = new File(card, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Text that packs well, or random bytes that don't */
    static byte[] text(int size) {
        StringBuilder text = new StringBuilder();
        // Lines differ only in a number, i * 7919 % 1000 (919, 838, 757 and on), so the text packs
        // well. The same size always gives the same bytes, so tests build expected data again
        // instead of keeping it.
        for (int i = 0; text.length() < size; i++) text.append("line ").append(i * 7919 % 1000).append(" of the sample text\n");
        return text.substring(0, size).getBytes();
    }

    static byte[] random(int size) {
        byte[] data = new byte[size];
        // The generator is seeded by the size, so random(5000) gives the same bytes on every call.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Mark the names (Отметить) and run the action command */
    static void mark(String action, String... names) {
        // Отметить starts marking, and firing on each name marks it.
        menuCommand("Отметить");
        for (String name : names) choose(name);
        menuCommand(action);
    }
}
