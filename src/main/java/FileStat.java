public final class FileStat extends ArchiveEntry {
	
	int size;
	int mode;
	int uid;
	long modified;
	long accessed;
	long created;

	public FileStat(String name, String path) {
		super(name, path);
		offset = -1; // no record in the zip yet
	}

	FileStat() {
	}

}
