/*
 * Gathers a new archive's name and format for the create-archive flow. The name field takes up to
 * 128 characters, and the exclusive choice lists PowerGrasp.archiveExtensions, so the selected
 * index picks an extension from that same array.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ArchiveNameForm extends Form {
    private TextField nameField =
        new TextField("Имя архива", null, 128, 0);
    private ChoiceGroup formatChoice =
        new ChoiceGroup("Формат", ChoiceGroup.EXCLUSIVE,
                PowerGrasp.archiveExtensions, null);
    /**
     * Static, so the listener can recognise OK by identity whichever form instance fires it.
     */
    static Command okCommand =
        new Command("OK", Command.OK, 1);
    private static Command cancelCommand =
        new Command("Cancel", Command.CANCEL, 2);
    
    public ArchiveNameForm(CommandListener midlet) {
        super("Введите имя");
        append(nameField);
        append(formatChoice);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(midlet);
    }
    public final String getName() {
        // The typed text is returned through FolderNameForm.cleanName, and the caller ignores OK
        // when the result is empty.
        return FolderNameForm.cleanName(nameField.getString());
    }
    public final int getFormatIndex() {
        return formatChoice.getSelectedIndex();
    }
    
}
