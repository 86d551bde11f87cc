/*
 * Builds archives through the program's own screens from a fixed source tree, then checks them
 * with the system zip, unzip and tar tools and java.util.zip. settings changes the level and code
 * choice through SettingsForm; make drives Создать архив, Добавить and Сохранить and returns the
 * file written; assertHoldsTheSources compares extracted files with regenerated data, which works
 * because Phone.text and Phone.random give the same bytes for the same size. The tests cover zip
 * and jar at several levels, tar with over-long paths, adding twice to existing archives, new
 * folders inside archives and a blank name.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

/** Создать архив, Добавить, Сохранить: zip, jar and tar */
public class CreateTest {
    /**
     * Every new archive and its unpacked copy goes under made/ on the card.
     */
    static final File out = new File(Phone.card, "made");

    @BeforeClass
    public static void start() {
        Phone.write("src/one.txt", Phone.text(50000));
        Phone.write("src/two.bin", Phone.random(20000));
        Phone.write("src/folder/top.txt", Phone.text(700));
        Phone.write("src/folder/sub/deep.txt", Phone.text(40000));
        // This path is longer than a tar header's 100-character name, and createsTar checks it
        // still comes back.
        Phone.write("src/folder/" + Phone.longFolders + "/long.txt", Phone.text(10));
        out.mkdirs();
        Phone.start();
    }

    static void settings(int level, boolean staticCodes) {
        // Main-menu item 2 is the settings form: item 0 is the level gauge, item 2 the choice
        // whose index 0 stands for static codes.
        Phone.menu(2);
        SettingsForm form = Phone.await(SettingsForm.class);
        ((Gauge) form.get(0)).setValue(level);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(staticCodes ? 0 : 1, true);
        Phone.command(SettingsForm.saveCommand);
    }

    /** Создать архив, two files and a folder with a subfolder, Сохранить into made/ */
    static File make(String name, int format) {
        Phone.create(name, format);
        Phone.add("c/src/", "one.txt", "two.bin", "folder/");
        Phone.save("c/made/");
        // -7 leaves the contents for the main menu, so the next make or menu call starts there.
        Phone.key(-7);
        // The file name is the given name plus the format's extension from archiveExtensions.
        return new File(out, name + PowerGrasp.archiveExtensions[format]);
    }

    static void assertHoldsTheSources(File folder) {
        assertArrayEquals(Phone.text(50000), Phone.read(new File(folder, "one.txt")));
        assertArrayEquals(Phone.random(20000), Phone.read(new File(folder, "two.bin")));
        assertArrayEquals(Phone.text(700), Phone.read(new File(folder, "folder/top.txt")));
        assertArrayEquals(Phone.text(40000), Phone.read(new File(folder, "folder/sub/deep.txt")));
    }

    @Test
    public void createsZipAndJarAtEachSetting() throws Exception {
        long[] textSizes = new long[10];
        // Each pair is a level and whether static codes are chosen; only level 6 also makes format
        // 1, as the loop bound shows.
        int[][] cases = {{0, 0}, {6, 0}, {9, 1}, {1, 1}};
        for (int[] c : cases) {
            settings(c[0], c[1] == 1);
            for (int format = 0; format < (c[0] == 6 ? 2 : 1); format++) {
                // Names carry the level, so each case writes its own file; at level 6 the two
                // formats differ only in extension.
                File archive = make("level" + c[0], format);
                // unzip -t tests every entry, and Phone.run throws on a nonzero exit.
                Phone.run(out, "unzip", "-t", archive.getName());
                File unpacked = new File(out, archive.getName() + "-x");
                Phone.run(out, "unzip", "-o", "-d", unpacked.getName(), archive.getName());
                assertHoldsTheSources(unpacked);
                try (ZipFile zip = new ZipFile(archive)) {
                    assertArrayEquals(Phone.text(40000), zip.getInputStream(zip.getEntry("folder/sub/deep.txt")).readAllBytes());
                    // one.txt's compressed size is kept per level; level 6 writes it twice and is
                    // not compared.
                    textSizes[c[0]] = zip.getEntry("one.txt").getCompressedSize();
                }
            }
        }
        // Level 9 must pack at least as well as level 1, and level 1 better than level 0.
        assertTrue(textSizes[9] <= textSizes[1]);
        assertTrue(textSizes[1] < textSizes[0]);
    }

    @Test
    public void createsTar() {
        // Format 2 is tar, checked with the system tar tool.
        File tar = make("gnu", 2);
        File unpacked = new File(out, "gnu-x");
        unpacked.mkdirs();
        assertTrue(Phone.run(out, "tar", "-tf", tar.getName()).contains("folder/sub/deep.txt"));
        Phone.run(unpacked, "tar", "-xf", tar.getPath());
        assertHoldsTheSources(unpacked);
        // The file under the long folder path must come back whole too.
        assertArrayEquals(Phone.text(10), Phone.read(new File(unpacked, "folder/" + Phone.longFolders + "/long.txt")));
    }

    /** Добавить to archives made outside and by the program, twice in a row */
    @Test
    public void addsToArchives() {
        Phone.write("add/old.txt", Phone.text(300));
        File add = new File(Phone.card, "add");
        // One zip and one tar made by system tools, and below, one zip made by the program and
        // moved in beside them.
        Phone.run(add, "zip", "outside.zip", "old.txt");
        Phone.run(add, "tar", "-cf", "outside.tar", "old.txt");
        File own = make("own", 0);
        own.renameTo(new File(add, "own.zip"));
        for (String name : new String[] {"outside.zip", "outside.tar", "own.zip"}) {
            Phone.openArchive("c/add/" + name);
            Phone.add("c/src/", "two.bin");
            // null skips the folder picker: an archive that was opened is saved where it lies.
            Phone.save(null);
            // A second add and save to the same open archive, so saving twice in a row is covered.
            Phone.add("c/src/folder/", "top.txt");
            Phone.save(null);
            Phone.key(-7);
            String listing = name.endsWith(".tar") ? Phone.run(add, "tar", "-tvf", name) : Phone.run(add, "unzip", "-l", name);
            assertTrue(listing, listing.contains("two.bin") && listing.contains("top.txt"));
            FileBrowser contents = Phone.openArchive("c/add/" + name);
            Phone.await(() -> Phone.entries(contents).containsAll(Arrays.asList("two.bin", "top.txt")));
            Phone.key(-7);
        }
        Phone.run(add, "unzip", "-t", "own.zip");
        Phone.run(add, "unzip", "-o", "-d", "own-x", "own.zip");
        assertHoldsTheSources(new File(add, "own-x"));
        // top.txt was added from inside folder/, so it sits at the archive's top level.
        assertArrayEquals(Phone.text(700), Phone.read(new File(add, "own-x/top.txt")));
    }

    /** Новая папка in the contents, then a file added into it */
    @Test
    public void newFolderInTheContents() {
        for (int format : new int[] {0, 2}) {
            Phone.create("folders", format);
            Phone.menuCommand("Новая папка");
            Phone.form(FolderNameForm.okCommand, "inner", -1);
            Phone.choose("inner/");
            Phone.add("c/src/", "one.txt");
            Phone.save("c/made/");
            Phone.key(-7);
            String name = "folders" + PowerGrasp.archiveExtensions[format];
            String listing = format == 0 ? Phone.run(out, "unzip", "-l", name) : Phone.run(out, "tar", "-tf", name);
            // Both the folder record inner/ on its own line and the file under it must be listed.
            assertTrue(listing, listing.contains("inner/\n") && listing.contains("inner/one.txt"));
        }
    }

    @Test
    public void emptyNameIsIgnored() throws Exception {
        Phone.menu(1);
        ArchiveNameForm form = Phone.await(ArchiveNameForm.class);
        // A blank name with format 0: after 300 ms the same form must still be shown.
        Phone.form(ArchiveNameForm.okCommand, "  ", 0);
        Thread.sleep(300);
        assertSame(form, Phone.screen());
        Phone.command((javax.microedition.lcdui.Command) Phone.field(form, "cancelCommand"));
        Phone.await(IconMenu.class);
    }
}
