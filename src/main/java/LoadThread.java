/*
 * Lists the browser's path through its listener on a separate thread and passes the result to
 * setEntries.
 */
import java.io.IOException;

final class LoadThread extends Thread {
	private final FileBrowser browser;
	
	LoadThread(FileBrowser browser) {
		this.browser = browser;
	}
	
	public final void run() {
		try {
			// Load the file list
			browser.setEntries(FileBrowser.getListener(browser).list(FileBrowser.getPath(browser)));
		} catch (IOException e) {
			FileBrowser.getProgram(browser).showErrorFor(e);
		} catch (SecurityException e) {
			// A denied access is reported by the browser itself, not the program.
			browser.showError();
		}
	}
}
