import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for all archive types
 */
public abstract class ArchiveBase implements FileListener {
	/** Number of entries in the archive */
	protected int entryCount;

    /** Archive path */
    protected String path;

	/** Queue of entries marked for adding or processing */
	public EntryQueue entries = new EntryQueue();
	
	/** Root of the archive tree */
	private ArchiveEntry root = new ArchiveEntry("/", null);

	/** The application main class */
	protected PowerGrasp progressListener;

    /** Constructor */
    protected ArchiveBase() {
    }

	/** Make a new Archive instance with loaded list of headers */
	protected ArchiveBase(Vector entries) {
		// Insert entries into the root structure
		Enumeration elements = entries.elements();

		while (elements.hasMoreElements()) {
			entryCount++;
			insertEntry((ArchiveEntry) elements.nextElement());
		}
	}

	/** Return a substring between the two adjacent slashes of subpathName, using number as a count from path-relative root directory */
	private static String getSegment(String subpathName, int number) {
		if (number < 1) {
			throw new IllegalArgumentException("Level cannot be less than 1");
		}

		// Get the wanted string representation for easy access
		String name = subpathName.toString();
		
		// If there is not a separator as the header path beginning, append
		if (!name.startsWith("/")) {
			name = "/" + name;
		}

		// Find substring range
		int start = 0, stop = 0, count = 0;
		while (count < number) {
			// If there are more separators
			int pos;
			if ((pos = name.indexOf("/", start + 1)) != -1) {
				stop = start;
				start = pos;
			} else {
				// If the number was greater than path order
				if (count != number - 1) {
					return "";
				}

				// Save stop and start index to avoid error out of string range
				stop = start;
				start = (start < name.length()) ? name.length() - 1 : name.length();
				break;
			}
		
			// And iterate again
			count++;
		}

		return name.substring(stop + 1, start + 1);
	}

	/** Insert a record into the root processing structure by its path */
	private void insertEntry(ArchiveEntry entryHeader) {
		ArchiveEntry parent = root;

		StringBuffer subpathName = new StringBuffer();

		// Iterate through the path
		for (int i = 1;; i++) {
			String name = getSegment(entryHeader.path, i);

			// Append
			subpathName.append(name);
			
			// Test for final
			if (name.equals("")) {
				break;
			}
		
			try {
				// If it's a file, insert the stub and return
				if (!name.endsWith("/")) {
					parent.children.put(name, entryHeader);

					// And stop looking around
					return;
				}

				// Try to find a stub for new header in archive structure
				if (parent.children.containsKey(name)) {
					// And iterate again
					parent = (ArchiveEntry) parent.children.get(name);
				} else {
					ArchiveEntry common = null;

					if (subpathName.toString().equals(entryHeader.path)) {
						common = entryHeader;
					} else if (entryHeader instanceof FileStat) {
						common = new FileStat(subpathName.toString(), null);
					} else if (entryHeader instanceof TarEntry) {
						common = new TarEntry(subpathName.toString(), null, System.getProperty("microedition.platform"));
					}					

					// Save the new header into parent map
					parent.children.put(name, common);

					// And iterate for its submaps
					parent = common;
				}
			} catch (NullPointerException e) {
				System.out.println("Subpath: " + name);
				System.out.println("Header: " + entryHeader);
				throw new BadArgumentException();
			}
		}
	}
	
	/** Return an enumeration of paths stored in root archive structure with prefix subpath */
	public final Enumeration list(String subpathName) {
		ArchiveEntry parent = root;

		for (int i = 1;; i++) {
			String name = getSegment(subpathName, i);

			// Return an enumeration of current header children
			if (name.equals("")) {
				return parent.children.keys();
			}
			
			// Step into the matching child
			if (parent.children.containsKey(name)) {
				parent = (ArchiveEntry) parent.children.get(name);
			} else {
				throw new BadArgumentException();
			}
		}
	}

	/** Return a children table with the specified path if this path exists */
	private Hashtable findDirectory(String name) {
		ArchiveEntry parent = root;

		for (int i = 1;; i++) {
			// Return the header with children
			String subpath = getSegment(name, i);
			if (subpath.equals("")) {
				return parent.children;
			}

			// If there is the corresponding child
			if (parent.children.containsKey(subpath)) {
				parent = (ArchiveEntry) parent.children.get(subpath);
			} else {
				return null;
			}
		}
	}

    /** Return the entry corresponding to the specified path */
    public final ArchiveEntry getEntry(String subpathName) {
        ArchiveEntry parent = root;

        // Iterate first children until reach the final leaf
        for (int i = 1;; i++) {
            // Get path string on this level
            String name = getSegment(subpathName, i);

            // Break if the end reached
            if (name.equals("")) {
                break;
            } else if (!name.endsWith("/")) {
                // Or, return the file header located at the current level
                return (ArchiveEntry) parent.children.get(name);
            } else {
                // Else, step to next map and search further
                if (parent.children.containsKey(name)) {
                    parent = (ArchiveEntry) parent.children.get(name);
                } else {
                    throw new BadArgumentException();
                }
            }
        }

        return parent;
    }

    /** Add given entry to archive if it doesn't exists */
    public final void addEntry(ArchiveEntry entry) {
        // Should we save this header within the filesystem structure
        boolean contained = false;
        String name = entry.path;

        if (name.endsWith("/")) {
            contained = findDirectory(name) != null;
        } else {
            // The actual directory path of the supplied file
            String directory = name.substring(0, name.lastIndexOf('/') + 1);
    
            // Process the directory map
            Hashtable existing = findDirectory(directory);
            
            // Test for the file existence
			if (existing != null) {
				contained = existing.containsKey(name.substring(directory.length()));
			} else {
				contained = false;
			}
        }

		// If it's not there, write it for later opening
        if (!contained) {
			// Store the header with stats if any
	       	insertEntry(entry);

            // Add the header for later compression
            entries.addElement(entry);
		}
    }
	
    /** Compress all saved entries and save archive on the card */
    public abstract void save();

    /** Extract the entry with the given name into the target directory, stripping the given prefix from its path */
    public abstract void extract(String entryName, String path, String prefix);

    /** Return the full path exactly how saved */
    public final String getPath() {
		return path;
    }
	
    /** Set the archive path */
    public final void setPath(String path) {
		this.path = path;
    }
	
	/** Set the progress listener */
	public final void setProgressListener(PowerGrasp progressListener) {
		this.progressListener = progressListener;
	}
}
