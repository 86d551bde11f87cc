/*
 * Checks the program's JSR 211 content handling in three tests that run in name order, since the
 * system property and the Registry's static state carry from one to the next. Without
 * microedition.chapi.version no server registers; with it, invoking a zip or tar.gz URL opens its
 * contents; with the registry cleared and .zip taken by another handler, the program still starts.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Another application asks PowerGrasp to open an archive (JSR 211) */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentHandlerTest {
    @Test
    public void a_withoutTheApiNothingRegisters() {
        Phone.start();
        try {
            // No server is found under PowerGrasp, so the lookup throws.
            Registry.getServer("PowerGrasp");
            fail("registered without the Content Handler API");
        } catch (ContentHandlerException expected) {
        }
    }

    @Test
    public void b_requestOpensTheArchive() throws Exception {
        Phone.write("ch/src/note.txt", Phone.text(500));
        Phone.run(new File(Phone.card, "ch/src"), "zip", "../asked.zip", "note.txt");
        Phone.run(new File(Phone.card, "ch/src"), "tar", "-czf", "../asked.tar.gz", "note.txt");
        // With this property set before start, the lookup below finds the program's server.
        System.setProperty("microedition.chapi.version", "1.0");
        Phone.start();
        Registry.getServer("PowerGrasp");
        for (String name : new String[] {"asked.zip", "asked.tar.gz"}) {
            // Another registry invokes the file URL; the contents view must show, titled with the
            // archive's file name.
            Registry.getRegistry("Caller").invoke(new Invocation("file:///c/ch/" + name));
            FileBrowser contents = Phone.contents();
            assertEquals(name, contents.getTitle());
            Phone.await(() -> Phone.entries(contents).equals(Arrays.asList("note.txt")));
            Phone.key(-7);
            Phone.settle();
        }
    }

    /** A registration the phone refuses leaves the program without the handler, not without its menu */
    @Test
    public void c_refusedRegistrationStillStarts() throws Exception {
        // The Registry's static servers table is cleared by reflection, removing the previous
        // test's server.
        Field servers = Registry.class.getDeclaredField("servers");
        servers.setAccessible(true);
        ((Hashtable<?, ?>) servers.get(null)).clear();
        Registry.getRegistry("Power").register("Power", null, new String[] {".zip"}, null, null, null, null);
        System.setProperty("microedition.chapi.version", "1.0");
        // start only returns after the main menu shows, here from a new program instance.
        assertNotSame(Phone.midlet, Phone.start());
    }
}
