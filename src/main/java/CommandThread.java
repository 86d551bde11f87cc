/*
 * Runs one command on a separate thread by handing the screen it came from, the command and the
 * selected names to the program that FileBrowser.getProgram returns for the browser.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class CommandThread extends Thread {
	private final Displayable displayable;
	private final Command command;
	private final String[] selection;
	
	private final FileBrowser browser;
	
	CommandThread(FileBrowser browser, Displayable displayable, Command command, String[] selection) {
		this.browser = browser;
		this.displayable = displayable;
		this.command = command;
		this.selection = selection;
	}

	public final void run() {
		// Process command with the browser's program
		FileBrowser.getProgram(browser).handleSelection(displayable, command, selection);
	}
}
