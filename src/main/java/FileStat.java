/**
 * Holds the zip record fields of one entry besides its name and path.
 */
public final class FileStat extends ArchiveEntry {
	
	int versionMadeBy;
	int versionNeeded;
	int method;
	long crc;
	long compressedSize;
	long size;

	public FileStat(String name, String path) {
		super(name, path);
		offset = -1; // no record in the zip yet
	}

	FileStat() {
	}

}
