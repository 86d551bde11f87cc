/*
 * Asks for a folder name in a form whose OK and Cancel commands go to the listener passed in.
 * Reading the name back drops forbidden characters and edge spaces.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FolderNameForm extends Form {
    private static final String forbiddenChars = "\\/:*?\"<>|";
    private TextField nameField =
        new TextField("Имя папки", null, 128, 0);
    /**
     * Static and package-visible, so a listener can compare the command it gets with this to tell
     * OK from Cancel.
     */
    static Command okCommand =
        new Command("OK", Command.OK, 1);
    private static Command cancelCommand =
        new Command("Cancel", Command.CANCEL, 2);

    public FolderNameForm(String title, CommandListener listener) {
        super(title);
        append(nameField);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(listener);
    }
    public final String getFolderName() {
        return cleanName(nameField.getString());
    }
    // убрать символы, недопустимые в имени файла, и пробелы по краям
    static String cleanName(String name) {
        StringBuffer clean = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            if (forbiddenChars.indexOf(name.charAt(i)) == -1)
                clean.append(name.charAt(i));
        }
        // Trimming comes after removal, so " a:b " gives "ab". Text of only spaces or forbidden
        // characters gives an empty string.
        return clean.toString().trim();
    }
}
