/*
 * Builds archives with the system zip and tar, the JDK jar tool and java.util.zip, then opens them
 * through the program's screens, browses their folders and extracts marked entries into folders
 * picked in saveDirList, comparing every written file with regenerated data. Further cases cover a
 * zip without folder records, a UTF-8 entry name, a file that is no zip, a tar with a damaged
 * header checksum and an entry that climbs out of the target folder. The program starts once for
 * the class, so each case ends back on the main menu.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.spi.ToolProvider;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Открыть архив and Извлечь: zip, jar and tar made by other programs */
public class ExtractTest {
    static final File tree = new File(Phone.card, "tree");

    @BeforeClass
    public static void archives() throws Exception {
        // A tree with a 70000-byte file at the top, nested docs/sub folders and a path longer than
        // a tar header's name.
        Phone.write("tree/top.txt", Phone.text(70000));
        Phone.write("tree/docs/readme.txt", Phone.text(3000));
        Phone.write("tree/docs/sub/data.bin", Phone.random(5000));
        Phone.write("tree/docs/sub/" + Phone.longFolders + "/f.txt", Phone.text(10));
        Phone.run(tree, "zip", "-r", "../info.zip", "top.txt", "docs");
        // --format=ustar makes tar write POSIX ustar headers, so the long path must be read from
        // that format.
        Phone.run(tree, "tar", "--format=ustar", "-cf", "../gnu.tar", "top.txt", "docs");
        // The JDK's jar tool runs in-process; each -C switches to tree/ before naming a path, so
        // entry names are relative to it.
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", new File(Phone.card, "tool.jar").getPath(),
                "-C", tree.getPath(), "top.txt", "-C", tree.getPath(), "docs");
        // java.util.zip writes entry names in UTF-8; the Cyrillic name must come back unchanged at
        // the end of opensAndBrowses.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Phone.card, "utf8.zip")))) {
            zip.putNextEntry(new ZipEntry("Привет.txt"));
            zip.write(Phone.text(100));
        }
        Phone.start();
    }

    @Test
    public void opensAndBrowses() {
        for (String archive : new String[] {"info.zip", "tool.jar", "gnu.tar"}) {
            FileBrowser contents = Phone.openArchive("c/" + archive);
            // The top level shows docs/ and top.txt; entering docs/ shows .., sub/ and readme.txt.
            Phone.await(() -> Phone.entries(contents).containsAll(Arrays.asList("docs/", "top.txt")));
            Phone.choose("docs/");
            Phone.await(() -> Phone.entries(contents).containsAll(Arrays.asList("..", "sub/", "readme.txt")));
            Phone.choose("..");
            Phone.await(() -> Phone.entries(contents).contains("top.txt"));
            Phone.key(-7);
            Phone.await(IconMenu.class);
        }
        FileBrowser contents = Phone.openArchive("c/utf8.zip");
        // Exactly one entry, its Cyrillic name decoded as it was written.
        Phone.await(() -> Phone.entries(contents).equals(new Vector<>(Arrays.asList("Привет.txt"))));
        Phone.key(-7);
    }

    /** Mark a file and a folder inside docs/, extract them into out/: named relative to docs/; a file already in out/sub/ stays */
    @Test
    public void extractsMarkedFilesAndFolders() {
        for (String archive : new String[] {"info.zip", "tool.jar", "gnu.tar"}) {
            File out = new File(Phone.card, "out-" + archive);
            // A file already in the target's sub/, to show that extraction adds to an existing
            // folder and keeps what is there.
            Phone.write("out-" + archive + "/sub/mine.txt", Phone.text(20));
            Phone.openArchive("c/" + archive);
            Phone.choose("docs/");
            // Inside docs/, mark sub/ and readme.txt and run Извлечь, which opens saveDirList.
            Phone.mark("Извлечь", "sub/", "readme.txt");
            Phone.walk("saveDirList", "c/out-" + archive + "/");
            Phone.menuCommand("Выбрать текущую");
            Phone.contents();
            // Paths are relative to docs/: readme.txt lands at the top of out, and sub/ keeps its
            // files and subfolders.
            assertArrayEquals(Phone.text(3000), Phone.read(new File(out, "readme.txt")));
            assertArrayEquals(Phone.random(5000), Phone.read(new File(out, "sub/data.bin")));
            assertArrayEquals(Phone.text(10), Phone.read(new File(out, "sub/" + Phone.longFolders + "/f.txt")));
            assertArrayEquals(Phone.text(20), Phone.read(new File(out, "sub/mine.txt")));

            // a single file by fire
            Phone.choose("..");
            // Firing on one unmarked file opens the folder picker straight away.
            Phone.choose("top.txt");
            Phone.walk("saveDirList", "c/out-" + archive + "/");
            Phone.menuCommand("Выбрать текущую");
            Phone.contents();
            assertArrayEquals(Phone.text(70000), Phone.read(new File(out, "top.txt")));
            Phone.key(-7);
            Phone.await(IconMenu.class);
        }
    }

    /** A zip with no folder records (zip -D): sub/, named only in its files' paths, extracted from inside proj/ */
    @Test
    public void extractsAFolderTheZipHasNoRecordFor() {
        Phone.write("nodirs/aaa/x.txt", Phone.text(15));
        Phone.write("nodirs/proj/a.txt", Phone.text(7));
        Phone.write("nodirs/proj/sub/rand.bin", Phone.random(5000));
        Phone.write("nodirs/proj/sub/seq.txt", Phone.text(9000));
        // -D keeps zip from writing folder records, so sub/ exists only as the prefix of its
        // files' names.
        Phone.run(new File(Phone.card, "nodirs"), "zip", "-rD", "../nodirs.zip", "aaa", "proj");
        // Removed first so the listing checks below see only this run's output.
        Phone.run(Phone.card, "rm", "-rf", "out-nodirs");
        File out = new File(Phone.card, "out-nodirs");
        out.mkdirs();
        Phone.openArchive("c/nodirs.zip");
        Phone.choose("proj/");
        Phone.mark("Извлечь", "sub/");
        Phone.walk("saveDirList", "c/out-nodirs/");
        Phone.menuCommand("Выбрать текущую");
        Phone.contents();
        Phone.settle();
        // Only sub was made: aaa/ and proj/a.txt were left out, and proj/ itself is not part of
        // the written paths.
        assertArrayEquals(new String[] {"sub"}, out.list());
        String[] files = new File(out, "sub").list();
        // list() gives no fixed order, so the names are sorted first.
        Arrays.sort(files);
        assertArrayEquals(new String[] {"rand.bin", "seq.txt"}, files);
        assertArrayEquals(Phone.random(5000), Phone.read(new File(out, "sub/rand.bin")));
        assertArrayEquals(Phone.text(9000), Phone.read(new File(out, "sub/seq.txt")));
        Phone.key(-7);
        Phone.await(IconMenu.class);
    }

    /** A file that is no zip, a tar with a wrong header checksum, a zip entry named "../" */
    @Test
    public void refusesBrokenArchivesAndEntriesOutsideTheFolder() throws Exception {
        Phone.write("broken/no.zip", Phone.text(1000));
        Phone.run(tree, "tar", "-cf", "../broken/sum.tar", "top.txt");
        byte[] tar = Phone.read(new File(Phone.card, "broken/sum.tar"));
        // Byte 148 starts the tar header's checksum field; overwriting it makes the stored sum
        // disagree with the header.
        tar[148] = '7';
        Phone.write("broken/sum.tar", tar);
        for (String archive : new String[] {"no.zip", "sum.tar"}) {
            Phone.menu(0);
            Phone.walk("formatList", "c/broken/");
            Phone.choose(archive);
            // Each broken file must bring up an error alert; once it is dismissed the main menu
            // returns.
            Phone.dismiss();
            Phone.await(IconMenu.class);
        }

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Phone.card, "broken/up.zip")))) {
            // An entry whose path leaves the folder; the contents show it under ../.
            zip.putNextEntry(new ZipEntry("../up.txt"));
            zip.write(Phone.text(100));
        }
        new File(Phone.card, "broken/out").mkdirs();
        Phone.openArchive("c/broken/up.zip");
        Phone.mark("Извлечь", "../");
        Phone.walk("saveDirList", "c/broken/out/");
        Phone.menuCommand("Выбрать текущую");
        // Extracting it must end in an error alert, and nothing may be written to broken/, the
        // parent of out/.
        Phone.dismiss();
        assertFalse(new File(Phone.card, "broken/up.txt").exists());
    }
}
