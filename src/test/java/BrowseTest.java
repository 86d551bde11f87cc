/*
 * Drives the running program through the phone's keys and commands to check its file lists: which
 * card entries Открыть архив offers and in what order, entering and leaving folders, making a
 * folder or cancelling in the save-folder picker, and the error shown when a listing is refused.
 * Other tests call the sorting, prefix-sum, name-cleaning and extension helpers directly. The
 * program starts once for the whole class, so every test must end on the IconMenu and put back any
 * listener it swaps in.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The card's lists: Открыть архив and the folder picker */
public class BrowseTest {
    @BeforeClass
    public static void start() {
        // Nine 10-byte files under browse/: five archive names in mixed case, a single .gz, two
        // plain names and one file inside dir/, so the listing has a folder, archives and other
        // files to order.
        for (String name : new String[] {"b.ZIP", "a.zip", "x.tar.gz", "y.TAR", "m.jar", "notes.txt", "readme", "a.gz", "dir/inner.txt"})
            Phone.write("browse/" + name, Phone.text(10));
        Phone.start();
    }

    @Test
    public void listsArchivesAndChoosesOnlyThem() throws Exception {
        // Main-menu item 0 opens the archive list, formatList.
        Phone.menu(0);
        FileBrowser list = Phone.list("formatList");
        Phone.walk("formatList", "");
        // At the top level only the roots show, c/ and the e/ folder that Phone.start makes beside
        // the card.
        assertEquals(Arrays.asList("c/", "e/"), Phone.entries(list));
        Phone.walk("formatList", "c/browse/");
        Vector names = Phone.entries(list);
        // Row 0 is .., then the folder, then the five archives in rows 2 to 6, checked as a set
        // since their group order is not tested here.
        assertEquals(Arrays.asList("..", "dir/"), names.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("a.zip", "b.ZIP", "x.tar.gz", "y.TAR", "m.jar")), new HashSet<>(names.subList(2, 7)));
        // Archives of the same extension sort by name: a.zip comes directly before b.ZIP.
        assertTrue(names.indexOf("a.zip") + 1 == names.indexOf("b.ZIP"));
        // a.gz is not grouped with the archives although x.tar.gz is; it falls in with the other
        // names after them.
        assertEquals(Arrays.asList("a.gz", "notes.txt", "readme"), names.subList(7, 10));

        // Firing on a file that is not an archive must leave the list on screen; 300 ms gives any
        // reaction time to show.
        Phone.choose("notes.txt");
        Thread.sleep(300);
        assertSame(list, Phone.screen());
        Phone.choose("dir/");
        Phone.await(() -> Phone.entries(list).equals(Arrays.asList("..", "inner.txt")));
        Phone.choose("..");
        Phone.await(() -> Phone.entries(list).contains("dir/"));
        // -7 leaves the list; waiting for the main menu makes the next test start from there.
        Phone.key(-7);
        Phone.await(IconMenu.class);
    }

    /** Новая папка in the folder picker makes the folder; Cancel makes none */
    @Test
    public void folderPickerMakesFolders() {
        // Creating an archive and adding a file gives a contents view whose Сохранить opens
        // saveDirList.
        Phone.create("picker", 0);
        Phone.add("c/browse/", "notes.txt");
        Phone.menuCommand("Сохранить");
        // pick/ must hold nothing else, so on a rerun the old made folder is deleted and the count
        // at the end stays exact.
        new File(Phone.card, "pick/made").delete();
        new File(Phone.card, "pick").mkdirs();
        Phone.walk("saveDirList", "c/pick/");
        Phone.menuCommand("Новая папка");
        // The name is padded with spaces, yet the folder must show as made/, so the spaces are
        // dropped.
        Phone.form(FolderNameForm.okCommand, " made ", -1);
        Phone.await(() -> Phone.entries(Phone.list("saveDirList")).contains("made/"));
        assertTrue(new File(Phone.card, "pick/made").isDirectory());

        Phone.menuCommand("Новая папка");
        Phone.await(FolderNameForm.class);
        // The form's private cancelCommand, read by reflection, must return to saveDirList without
        // making a folder.
        Phone.command((Command) Phone.field(Phone.screen(), "cancelCommand"));
        Phone.list("saveDirList");
        Phone.settle();
        // Only made is in pick/, so the cancelled form created nothing.
        assertEquals(1, new File(Phone.card, "pick").list().length);
        // Back twice: first to the contents, then to the main menu.
        Phone.key(-7);
        Phone.contents();
        Phone.key(-7);
        Phone.await(IconMenu.class);
    }

    @Test
    public void sorterGroupsByExtension() {
        Vector files = new Vector(Arrays.asList("b.ZIP", "readme", "c.tar", "a.zip", "Z.txt", "a.TAR"));
        // Names with the given extensions come first, grouped in the array's order whatever their
        // case; the result counts each group, two zip and two tar.
        int[] counts = Sorter.sort(files, new String[] {"zip", "tar"}, true);
        assertEquals(Arrays.asList("a.zip", "b.ZIP", "a.TAR", "c.tar", "Z.txt", "readme"), files);
        assertArrayEquals(new int[] {2, 2}, counts);
        // Each count becomes the start value plus the running total: 1+2=3, then 3+2=5.
        PrefixSum.accumulate(counts, 1);
        assertArrayEquals(new int[] {3, 5}, counts);

        Vector plain = new Vector(Arrays.asList("b", "a.txt", "C"));
        // No name has a listed extension, so both counts are 0 and the rest keep char order,
        // uppercase C before a.txt.
        assertArrayEquals(new int[] {0, 0}, Sorter.sort(plain, new String[] {"zip", "tar"}, true));
        assertEquals(Arrays.asList("C", "a.txt", "b"), plain);
    }

    @Test
    public void cleanNameDropsWhatNamesCantHold() {
        // Blank input trims to empty; the characters between a and the space are removed and the
        // ends trimmed, the inner space kept.
        assertEquals("", FolderNameForm.cleanName("   "));
        assertEquals("a b.c", FolderNameForm.cleanName(" a\\/:*?\"<>| b.c "));
    }

    /** A listing refused by the phone shows the permission message; a key goes back */
    @Test
    public void refusedListingShowsPermissionMessage() {
        Phone.menu(0);
        FileBrowser list = Phone.list("formatList");
        // A listener that always throws SecurityException must make the list set showingError
        // instead of listing.
        list.setListener(path -> { throw new SecurityException(); });
        Phone.await(() -> (Boolean) Phone.field(list, "showingError"));
        Phone.key(-7);
        Phone.await(IconMenu.class);
        // formatList belongs to the one running program, so the file-system listener must be
        // restored for later tests.
        list.setListener(FileSystemLister.getInstance());
    }

    @Test
    public void extensionOfASingleGzOrTgz() {
        // A plain .gz gives gz; with true the extension comes back with its dot; a tar.gz keeps
        // both parts.
        assertEquals("gz", PathUtil.getExtension("a.gz"));
        assertEquals(".tgz", PathUtil.getExtension("b.x.tgz", true));
        assertEquals("tar.gz", PathUtil.getExtension("a.tar.gz"));
    }

    /** A long name is cut at its long extension, whole before it; a name whose only dot comes first is cut too */
    @Test
    public void longNamesAreCutWhole() {
        String cut = "notes.an_extension_far_too_long_for_any_row", dotted = ".a_name_with_its_only_dot_first_too_long_for_a_row";
        Phone.write("long/" + cut, Phone.text(10));
        Phone.write("long/" + dotted, Phone.text(10));
        // The system zip tool packs both files into long.zip at the card's top.
        Phone.run(new File(Phone.card, "long"), "zip", "../long.zip", cut, dotted);
        FileBrowser contents = Phone.openArchive("c/long.zip");
        Phone.await(() -> Phone.entries(contents).size() == 2);
        // labels runs parallel to entries, so an entry's index finds the label shown for it.
        Vector labels = (Vector) Phone.field(contents, "labels");
        // The name before the long extension stays whole and the extension is replaced by ...
        assertEquals("notes...", labels.elementAt(Phone.entries(contents).indexOf(cut)));
        String label = (String) labels.elementAt(Phone.entries(contents).indexOf(dotted));
        assertTrue(label, label.startsWith(".a_name") && label.endsWith("..."));
        Phone.key(-7);
        Phone.await(IconMenu.class);
    }
}
