/*
 * Drives PowerGrasp in the emulator through the Phone helpers, using keys, menu picks and
 * commands, then waits for the screen or state each step should reach. It covers moving through
 * the icon menu and exiting, settings that survive a restart, and the about screen with its site
 * link.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start: the main menu, Настройки and О программе */
public class StartTest {
    @Test
    public void menuMovesOpensAndExits() {
        PowerGrasp midlet = Phone.start();
        IconMenu menu = Phone.await(IconMenu.class);
        Phone.await(() -> "Открыть архив".equals(menu.titleText));
        Phone.key(-4);
        Phone.key(-2);
        // The two keys move the selection to index 3, whose title is О программе; the next two
        // bring it back to 0.
        assertEquals(3, menu.selectedIndex);
        Phone.await(() -> "О программе".equals(menu.titleText));
        Phone.key(-1);
        Phone.key(-3);
        assertEquals(0, menu.selectedIndex);
        Phone.menu(2);
        Phone.await(SettingsForm.class);
        Phone.command(PowerGrasp.backCommand);
        Phone.key(-7);
        // Key -7 closes the app from the menu, so the test ends once MIDletBridge no longer
        // reports this MIDlet as current.
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Сохранить keeps the level and the codes in the record store, for the next start; Назад keeps the old ones */
    @Test
    public void settingsSurviveTheNextStart() {
        Phone.start();
        Phone.menu(2);
        SettingsForm form = Phone.await(SettingsForm.class);
        Gauge level = (Gauge) form.get(0);
        level.setValue(3);
        // A value set from code does not notify the form's listener, so the callback is called by
        // hand to refresh the label.
        form.itemStateChanged(level);
        assertEquals("Степень сжатия: 3", level.getLabel());
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        Phone.command(SettingsForm.saveCommand);
        Phone.menu(2);
        // These edits are left with Назад, so the asserts after the restart show they were never
        // stored.
        level.setValue(8);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        Phone.command(PowerGrasp.backCommand);
        Phone.key(-7);

        // Without this reset the static fields would still hold level 3 and the first choice, and
        // the asserts could pass without reading the record store.
        SettingsForm.currentLevel = 6; // a new phone: the classes are loaded anew
        SettingsForm.staticMode = false;
        Phone.start();
        Phone.menu(2);
        SettingsForm again = Phone.await(SettingsForm.class);
        assertEquals(3, ((Gauge) again.get(0)).getValue());
        assertEquals("Степень сжатия: 3", again.get(0).getLabel());
        assertTrue(((ChoiceGroup) again.get(2)).isSelected(0));
    }

    @Test
    public void aboutShowsVersionAndHandsOnTheSite() throws Exception {
        // The JAD sits two folders above the card; started with --propertiesjad, its
        // MIDlet-Version becomes the 1.0 in the about label.
        File jad = new File(Phone.card.getParentFile().getParentFile(), "PowerGrasp.jad");
        java.nio.file.Files.write(jad.toPath(), "MIDlet-Version: 1.0\n".getBytes());
        Phone.start("--propertiesjad", jad.getPath());
        Phone.menu(3);
        Form about = Phone.await(Form.class);
        assertEquals("PowerGrasp 1.0\n", ((StringItem) about.get(0)).getLabel());
        assertTrue(((StringItem) about.get(0)).getText().contains("Webmoney"));
        assertTrue(about.get(1) instanceof TextField);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The site request is seen in what the emulator prints, so System.out is swapped for a
        // buffer and restored in finally for the tests that follow.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.command((Command) Phone.field(Phone.midlet, "siteCommand"));
            Phone.await(() -> printed.toString().contains("http://www.archiver-site.example/ru/powergrasp/"));
        } finally {
            System.setOut(out);
        }
        Phone.command(PowerGrasp.backCommand);
        Phone.await(IconMenu.class);
    }
}
