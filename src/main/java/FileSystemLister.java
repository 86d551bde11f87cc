/*
 * Singleton that lists directory entries through the JSR-75 file API. For "/" it returns the file
 * system roots; for any other path it opens a read-only connection and lists that directory.
 * Checked exceptions leave list unchecked through the generic rethrow helper.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileSystemLister implements FileListener {
	
	private static final FileSystemLister instance = new FileSystemLister();
	
	private FileSystemLister() {}
	
	public static FileSystemLister getInstance() {
		return instance;
	}
	
	public final Enumeration list(String path) {
		Enumeration entries = null;
		FileConnection connection = null;
		
		try {
			// The root path is served from the registry, so no connection is opened for it.
			if (path.equals("/")) {
				entries = FileSystemRegistry.listRoots();
			} else {
				connection = (FileConnection) Connector.open("file://" + path, Connector.READ);
				entries = connection.list();				
			}
		} catch (Throwable e) {
			throw rethrow(e);
		} finally {
			// A failure to close is only printed, and the entries already obtained are still
			// returned.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return entries;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
