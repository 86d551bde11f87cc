/*
 * Static helpers that work on full file URLs: recursive delete, clearing a directory's contents,
 * and creating missing parent directories. Each helper closes every connection it opens in a
 * finally block, and checked exceptions escape unchecked through the generic rethrow helper.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil {

	/**
	 * A directory is emptied first, because a directory cannot be deleted while it still holds
	 * entries.
	 */
	public static void delete(String path) throws IOException {
		try {
			FileConnection connection = null;
			
			try {
				connection = (FileConnection) Connector.open(path);
				if (connection.isDirectory()) {
					deleteContents(path);
				}
				connection.delete();
			} finally {
				if (connection != null) {
					connection.close();
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Entry names are appended straight to path, so path must end with '/'; JSR-75 lists
	 * subdirectory names with a trailing '/', so the recursion keeps this form.
	 */
	public static void deleteContents(String path) {
		try {
			FileConnection connection = null;
			
			try {
				connection = (FileConnection) Connector.open(path);
				Enumeration entries = connection.list();
				while (entries.hasMoreElements()) {
					FileConnection entryConnection = null;
					try {
						entryConnection = (FileConnection) Connector.open(path + (String) entries.nextElement());
						if (entryConnection.isDirectory()) {
							deleteContents(entryConnection.getURL());
						}
						entryConnection.delete();
					} finally {
						if (entryConnection != null) {
							entryConnection.close();
						}
					}
				}
			} finally {
				if (connection != null) {
					connection.close();
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public static void mkdirs(String path) {
		String parentPath = null;
		
		if (path.endsWith("/")) {
			parentPath = path;
		} else {
			parentPath = path.substring(0, path.lastIndexOf('/') + 1);
		}
		
		try {
			FileConnection connection = null;
			
			try {
				connection = (FileConnection) Connector.open(parentPath);
				if (!connection.exists()) {
					// stop at the file system root
					if (parentPath.length() > 11) {
						mkdirs(parentPath.substring(0, parentPath.lastIndexOf('/', parentPath.length() - 2) + 1));
					}
					
					// The ancestors are created before this directory, so each mkdir has an
					// existing parent.
					connection.mkdir();
				}
			} finally {
				if (connection != null) {
					connection.close();
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
