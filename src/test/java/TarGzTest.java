/*
 * Checks tar.gz handling against archives made by the system tar, zip and gzip, with one set of
 * fixtures and one started MIDlet shared by every test. Opening or creating a tar.gz leaves an
 * uncompressed tar beside it, and the tests check that closing the archive or destroyApp removes
 * it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** tar.gz: open, create, add, and the temporary tar */
public class TarGzTest {
    static final File gz = new File(Phone.card, "gz");

    @BeforeClass
    public static void start() {
        // The asserts call the same helpers again, so extracted bytes are compared with exactly
        // these contents.
        Phone.write("gz/src/a.txt", Phone.text(30000));
        Phone.write("gz/src/dir/b.bin", Phone.random(9000));
        Phone.run(new File(gz, "src"), "tar", "-czf", "../gnu.tar.gz", "a.txt", "dir");
        Phone.run(new File(gz, "src"), "zip", "-r", "../plain.zip", "a.txt");
        Phone.start();
    }

    @Test
    public void opensExtractsAndDeletesTheTemporaryTar() {
        new File(gz, "out").mkdirs();
        FileBrowser contents = Phone.openArchive("c/gz/gnu.tar.gz");
        Phone.await(() -> Phone.entries(contents).containsAll(Arrays.asList("a.txt", "dir/")));
        // While the archive is open its uncompressed tar lies beside it; it must be gone once the
        // archive is closed below.
        assertTrue(new File(gz, "gnu.tar").exists());
        Phone.mark("Извлечь", "a.txt", "dir/");
        Phone.walk("saveDirList", "c/gz/out/");
        Phone.menuCommand("Выбрать текущую");
        Phone.contents();
        assertArrayEquals(Phone.text(30000), Phone.read(new File(gz, "out/a.txt")));
        assertArrayEquals(Phone.random(9000), Phone.read(new File(gz, "out/dir/b.bin")));
        Phone.key(-7);
        Phone.settle();
        assertFalse(new File(gz, "gnu.tar").exists());

        // A plain zip is opened and closed too, checking that the same key returns to the icon
        // menu.
        Phone.openArchive("c/gz/plain.zip");
        Phone.key(-7);
        Phone.settle();
        Phone.await(IconMenu.class);
    }

    /** Create a tar.gz; the phone's destroyApp at exit deletes the temporary tar */
    @Test
    public void createsTarGzAndLeavesNoTemporaryTarAtExit() throws Exception {
        Phone.create("made", 3);
        Phone.add("c/gz/src/", "a.txt", "dir/");
        Phone.save("c/gz/");
        Phone.await(IconMenu.class);
        // gzip -t checks the compressed stream before tar unpacks it, so a broken stream fails
        // here rather than as a missing file.
        Phone.run(gz, "gzip", "-t", "made.tar.gz");
        File unpacked = new File(gz, "made-x");
        unpacked.mkdirs();
        Phone.run(unpacked, "tar", "-xzf", "../made.tar.gz");
        assertArrayEquals(Phone.text(30000), Phone.read(new File(unpacked, "a.txt")));
        assertArrayEquals(Phone.random(9000), Phone.read(new File(unpacked, "dir/b.bin")));

        assertTrue(new File(gz, "made.tar").exists());
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        assertFalse(new File(gz, "made.tar").exists());
        // destroyApp ended the MIDlet that @BeforeClass started, so it is restarted for whichever
        // test runs next.
        Phone.start();
    }

    @Test
    public void addsToTarGz() {
        Phone.run(new File(gz, "src"), "tar", "-czf", "../add.tar.gz", "a.txt");
        Phone.openArchive("c/gz/add.tar.gz");
        Phone.add("c/gz/src/dir/", "b.bin");
        Phone.save(null);
        Phone.await(IconMenu.class);
        String listing = Phone.run(gz, "tar", "-tzf", "add.tar.gz");
        // The listing is the assertion message, so a failure shows what the archive held.
        assertTrue(listing, listing.contains("a.txt") && listing.contains("b.bin"));
    }

    @Test
    public void refusesTarGzThatIsNoGzip() {
        Phone.write("gz/no.tar.gz", Phone.text(2000));
        Phone.menu(0);
        Phone.walk("formatList", "c/gz/");
        Phone.choose("no.tar.gz");
        // A text file named .tar.gz is refused with a message that must be dismissed before the
        // menu returns.
        Phone.dismiss();
        Phone.await(IconMenu.class);
    }
}
