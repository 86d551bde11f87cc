import java.util.Hashtable;

/**
 * An entry of an archive and a node of its tree
 */
public class ArchiveEntry {
	/** Name inside the archive */
	String path;

	/** File on the card the entry is packed from */
	String sourcePath;

	/** Entries of a folder */
	Hashtable children;

	/** Where the entry's local header starts */
	long offset;

	ArchiveEntry() {
	}

	public ArchiveEntry(String path, String sourcePath) {
		this.path = path;
		this.sourcePath = sourcePath;
		if (path.endsWith("/")) {
			children = new Hashtable();
		}
	}
}
