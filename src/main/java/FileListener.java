import java.io.IOException;
import java.util.Enumeration;

/**
 * Source of the names a FileBrowser lists: the card or an archive
 */
public interface FileListener {
	/** Return the names in the folder with the given path, folders ending with '/' */
	Enumeration list(String path) throws IOException;
}
