import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The application settings form.
 * It processes with saving and restoring to/from RecordStore
 */
public final class SettingsForm extends Form implements ItemStateListener {
	private RecordStore recordStore;
    private static String storeName = "Deflate settings store";
    
    private static int defaultLevel = 6;
    private static String labelPrefix = "Степень сжатия: ";
    private static final String[] modeNames = new String[] { "Статические", "Динамические" };
    private static final String helpText = "0: хранение без сжатия\n" +
										   "1 - 3: быстрое сжатие\n" +
										   "4 - 9: наилучшее сжатие\n" +
										   defaultLevel + ": значение по умолчанию";

    /** Default settings */
    private Gauge levelGauge = new Gauge(labelPrefix + defaultLevel, true, 9, defaultLevel);
    private ChoiceGroup modeChoice = new ChoiceGroup("Коды Хаффмана", Choice.EXCLUSIVE, modeNames, null);

	/** Command for saving settings to the record store */
	static final Command saveCommand = new Command("Сохранить", Command.OK, 1);

	/** Current compression level */
	static int currentLevel = defaultLevel;

	/** Huffman codes mode */
	static boolean staticMode = false;

	/** Class constructor */
	public SettingsForm(CommandListener listener) throws RecordStoreException {
		super("Приборная панель");

		// Set startup state
       	try {
			// Try to open the store without creating it
       		recordStore = RecordStore.openRecordStore(storeName, false);
			
			// Get the byte array and apply those settings
			byte[] settings = recordStore.getRecord(1);
			currentLevel = settings[0];
			staticMode = settings[1] == 0;

			// Stop working with recordstore
			recordStore.closeRecordStore();
       	} catch (RecordStoreNotFoundException rnfe) {
       		// Save the default settings
			saveSettings(currentLevel, staticMode);
       	} catch (RecordStoreException rse) {
       		throw SettingsForm.<RuntimeException>sneakyThrow(rse);
       	}
		refreshControls();

		// Append the default widgets and commands
		append(levelGauge);
		append(new StringItem("Описание\n", helpText));
		append(modeChoice);
		addCommand(saveCommand);
		addCommand(PowerGrasp.backCommand);
		
		// And listeners
		setCommandListener(listener);
		setItemStateListener(this);
	}
	
	/** Apply the settings changes */
	public final void applySettings() throws RecordStoreException {
		saveSettings(levelGauge.getValue(), modeChoice.isSelected(0));
	}
	
	/** Make the compression level clear on the form */
	public final void refreshControls() {
		levelGauge.setValue(currentLevel);
		levelGauge.setLabel(labelPrefix + currentLevel);
		modeChoice.setSelectedIndex(staticMode ? 0 : 1, true);
	}
	
	private void saveSettings(int level, boolean mode) {
		// Remember the new settings
		currentLevel = level;
		staticMode = mode;

		// Create the record
		byte[] settings = new byte[2];
		settings[0] = (byte) level; 
		settings[1] = (byte) (mode ? 0 : 1); 
		
		try {
			// Drop the old store
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException rnfe) {
			// Don't care about object absence
		} catch (RecordStoreException rse) {
			throw SettingsForm.<RuntimeException>sneakyThrow(rse);
		}

		try {
			// Create the store anew
			recordStore = RecordStore.openRecordStore(storeName, true);

			// Save the array into new store                               
			recordStore.addRecord(settings, 0, settings.length);

			// Stop working with recordstore
			recordStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			throw SettingsForm.<RuntimeException>sneakyThrow(rse);
		}
	}
	
	/** Callback method */
	public final void itemStateChanged(Item item) {
		if (item == levelGauge) {
			levelGauge.setLabel(labelPrefix + levelGauge.getValue());
		}
	}

	/** Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
