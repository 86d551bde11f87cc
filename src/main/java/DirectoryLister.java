/*
 * On run, lists one folder through a file connection and appends a full url for each child to a
 * Vector the caller supplies. Callers then read the filled Vector.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DirectoryLister extends Thread {
	
	private final String url;
	private final Vector entries;
	
	public DirectoryLister(String url, Vector entries) {
		this.url = url;
		this.entries = entries;
	}

	public final void run() {
		FileConnection conn = null;
		try {
			conn = (FileConnection) Connector.open(url, Connector.READ);
			try {
				Enumeration dirEnum = conn.list();

				while (dirEnum.hasMoreElements()) {
					String fileName = (String) dirEnum.nextElement();
					// list() gives names relative to the folder, and folder names end in '/', so
					// url plus the name is a url that can be opened again.
					entries.addElement(url + fileName);
				}
			} finally {
				conn.close();
			}
		} catch (IOException e) {
			// An IOException from open, list or close leaves run() unchanged, even though run()
			// declares none.
			throw rethrow(e);
		}
	}

	// rethrows checked exceptions without declaring them: ArchiveWriter calls run() itself and passes them on
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
