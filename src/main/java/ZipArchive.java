import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ZipArchive extends ArchiveBase {
    /** Offset of the central directory in archive */
    private long centralOffset;

    /** Size of the central directory in archive */
    private int centralLength;

    /** Compression level */
    public static int compressionLevel = 6;

    /** Use static Huffman codes instead of dynamic ones */
    public static boolean fastCompression = false;

    /** Constructor */
    public ZipArchive() {
    }

	/** Make a new archive with loaded entries */
	private ZipArchive(Vector entries) {
		super (entries);
	}

    /** Open a non-empty archive and create entries based on it */
    public static ZipArchive openArchive(String url) {
        FileConnection connection = null;
        BufferedInput stream = null;
	    Vector entries = new Vector(); // Place for FileStat instances
		
	    try {
		    connection = (FileConnection) Connector.open(url, Connector.READ);
		    stream = new BufferedInput(connection.openInputStream());

		    long signature;
		    // Records are read in file order until the end record returns. At end of stream read()
		    // gives -1, so the signature becomes 0xFFFFFFFF and lands in default.
		    for (;;) {
		        signature = readUnsignedInt(stream);

	            // All signatures are below 0x80000000, so the int cast keeps them intact.
	            switch ((int) signature) {
	            // Archive trailer
	            case 0x06054b50:
	                ZipArchive archive = new ZipArchive(entries);
			    
	                // Store the archive path for later reference
	                archive.path = url;

	                int commentLength;
			    
	                // Disk information
	                stream.skip(8); // [2][2][2][2]

		            // Central directory size
			        archive.centralLength = (int) readUnsignedInt(stream);

	                // Central directory offset
			        archive.centralOffset = readUnsignedInt(stream);

			        // Comment length
                    byte[] comment;
                    // The archive comment is read past and thrown away.
                    if ((commentLength = readUnsignedShort(stream)) != 0) {
                        comment = new byte[commentLength];
                        stream.read(comment);
                    }

                    // Close with connection
                    stream.close();
                    connection.close();

                    return archive;
    		    case 0x02014b50: // Central header
	                FileStat stat = new FileStat();
		    
		    		// Version made by
	            	stat.versionMadeBy = readUnsignedShort(stream); // [2]

	            	// Version needed to extract
	        	    stat.versionNeeded = readUnsignedShort(stream); // [2]

		        	// Flags
				    int  flags = readUnsignedShort(stream); // [2]
			    	// Bit 11 of the flags marks the name as UTF-8. Other names go through
			    	// FileNameCodec.
			    	boolean utf8 = (flags & 0x800) != 0;

					// Compression method
	        		stat.method = readUnsignedShort(stream); // [2]

		        	// Skip last modification time and date
			    	stream.skip(4); // [4]
					
					// CRC-32
		        	stat.crc = readUnsignedInt(stream); // [4]

					// Compressed size
	    	        stat.compressedSize = readUnsignedInt(stream); // [4]

	            	//Size of the file before deflation
			    	stat.size = readUnsignedInt(stream); // [4]
                    
	            	//Actual file name length
		        	final int nameLength = readUnsignedShort(stream); // [2]

					//Extra field length
			        final int extraLength = readUnsignedShort(stream); // [2]

	            	//Comment length
					commentLength = readUnsignedShort(stream); // [2]

		        	//Skip 8 bytes
        	    	stream.skip(8); // [2][2][4]

			    	//Offset
                    stat.offset = readUnsignedInt(stream); // [4]

    				// Filename string
	            	byte[] name = new byte[nameLength];
		        	stream.read(name);
			    	stat.path = utf8 ? new String(name, "UTF8") : FileNameCodec.decode(name); // [...]

		            // A name ending in "/" is a folder, so it gets a table for children.
		            if (stat.path.endsWith("/")) {
                        stat.children = new Hashtable();
                    }
                
            		// Skip over extra field string and comment string
		            stream.skip(extraLength + commentLength);

                    entries.addElement(stat);
		            break;
	    	    case 0x04034b50: // File header
                    // Extract version
                    stream.skip(2); // [2]

		            // Flags
				    flags = readUnsignedShort(stream); // [2]
			    	
					// Bit 3 means the sizes follow the data in a data descriptor, so the
					// compressed size read below cannot be used to skip.
					boolean hasDescriptor = (flags & 0x8) != 0;
				    utf8 = (flags & 0x800) != 0;

                    // Skip compression method, modification time and date, CRC-32
			    	stream.skip(10); // [2][2][2][4]

	                // Compressed size
				    long compressed = readUnsignedInt(stream); // [4]
                 
                    // Skip uncompressed size
					stream.skip(4); // [4]

	                //Actual file name length
		        	int fileNameLength = readUnsignedShort(stream); // [2]

				    //Extra field length
			        int fileExtraLength = readUnsignedShort(stream);  // [2]
    
	                // Filename string
	            	name = new byte[fileNameLength];
		        	stream.read(name);

			    	String filename = utf8 ? new String(name, "UTF8") : 
                                             FileNameCodec.decode(name);

		            boolean isFile = !filename.endsWith("/");
            		// Skip over extra field string
                    stream.skip(fileExtraLength);
                    
                    if (hasDescriptor) { // Read a stream to find the data descriptor
                        // a folder's data may be deflated too (the jar tool writes it so)
                        Inflater.inflate(stream, new NullOutputStream(), false);

                        // Data descriptor may start with its own signature
                        if (readUnsignedInt(stream) == 0x08074b50L) { 
                            stream.skip(12);
                        } else {
			                stream.skip(8);
                        }
                    } else {
                        // Compressed data
        		    	stream.skip(compressed);
                    }
		        	break;
                case 0x05054b50: // Digital signature
                    // Skip its data
                    stream.skip(readUnsignedShort(stream));
                    break;
                default:
                    throw new NamedProcessingException("Given file is either corrupt or not " +
                   	                                   "a zip archive");
	            }
	        }
		} catch (Throwable t) {
            // A broken archive leaves no file open
            try {
                // Both are closed before the failure is rethrown unchanged.
                if (stream != null) stream.close();
                if (connection != null) connection.close();
            } catch (IOException ignore) {
            }
             throw ZipArchive.<RuntimeException>sneakyThrow(t);
		}
    }

    /** Extract the entry with the given name into the target directory, stripping the given prefix from its path */
    public final void extract(String entryName, String path, String prefix)
    {
        FileConnection connection = null;
        BufferedInput stream = null;
        FileConnection file = null;
 
        try {
            FileStat entry = (FileStat) getEntry(entryName);
            String filename = entry.path;
            int method = 0;
            long compressed = 0;

            // A folder that the zip has no record for is made as a folder record is, without reading one
            if (entry.offset >= 0) {
                connection = (FileConnection) Connector.open(this.path, Connector.READ);
                stream = new BufferedInput(connection.openInputStream());

                // The local header sits at the offset stored in the central directory.
                stream.skip(entry.offset);

                // Local block signature
                int signature = (int) readUnsignedInt(stream);

                //  File header signature
                if (signature != 0x04034b50) throw new NamedProcessingException();

                // Extract version
                readUnsignedShort(stream); // [2]

                // Flags
                int flags = readUnsignedShort(stream); // [2]
                boolean utf8 = (flags & 0x800) != 0;

                // Compression method: only stored (0) and deflated (8) are supported
                if ((method = readUnsignedShort(stream)) != 0 && method != 8) { // [2]
                    throw new UnsupportedCompressionException("Found compression method is unsupported");
                }

                // Skip modification time and date
                stream.skip(4); // [2][2]

                // CRC-32
                readUnsignedInt(stream); // [4]

                // Compressed size
                compressed = readUnsignedInt(stream); // [4]

                // Uncompressed size
                readUnsignedInt(stream); // [4]

                //Actual file name length
                final int nameLength = readUnsignedShort(stream); // [2]

                //Extra field length
                final int extraLength = readUnsignedShort(stream);  // [2]

                // Filename string
                byte[] name = new byte[nameLength];
                stream.read(name);

                // The name from the local header replaces the central directory name.
                filename = utf8 ? new String(name, "UTF8") : FileNameCodec.decode(name);

                // Skip over extra field string
                stream.skip(extraLength);
            }

            // The entry must stay inside the target directory
            if (!isContained(filename.substring(prefix.length()))) {
                throw new NamedProcessingException("Entry path leaves the target directory");
            }

            // Create the output directory
            FileUtil.mkdirs(path + filename.substring(prefix.length()));
            
            // Open a connection
	    	file = (FileConnection) Connector.open(path + filename.substring(prefix.length()), Connector.READ_WRITE);
            
            // If it's a directory, ...
            if (filename.endsWith("/")) {
                // A directory that is there already keeps what it holds
			    if (!file.exists()) {
                    file.mkdir();
			    }
            } else {
			    if (file.exists()) {
				    // An old file is removed first, so none of its bytes are left past the new
				    // end.
				    file.delete();
                }
			    file.create();

		        // Create output stream
				BufferedOutput output = new BufferedOutput(file.openOutputStream());
				switch (method) {
				    case 0:
					    // Process the store block data
					    for (int i = 0; i < compressed; i++) {
						    // Stored data is copied byte by byte, exactly compressed bytes.
						    output.write(stream.read());
	    				}
		    			break;
			    	case 8:
				    	// Process the deflate block data using streams
    					Inflater.inflate(stream, output, false);
	    				System.gc();
		    			break;
				}
				
				output.close();
	    	}

            file.close();
            // stream and connection are opened together, so one check covers both.
            if (stream != null) {
                stream.close();
                connection.close();
            }

            // Report about extracted file
            if (this.progressListener != null) {
                progressListener.onEntryEvent(entryName, 0);
            }
        } catch (Throwable t) {
            // A failed entry leaves no file open
            try {
                if (file != null) file.close();
                if (stream != null) stream.close();
                if (connection != null) connection.close();
            } catch (IOException ignore) {
            }
            throw ZipArchive.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Compress all saved entries and save archive on the card */
    public final void save() {
        try {
        // If no path set
        if (path == null) {
            throw new NoArchiveException();
        }

        if (entries.isEmpty()) {
            return;
        }

	    byte[] buffer = null;

	    FileConnection connection = (FileConnection)
            Connector.open(path, Connector.READ_WRITE);

        // If the archive already has a central directory, keep it
	    if (centralLength != 0) {
            BufferedInput stream = new BufferedInput(connection.openInputStream());

            stream.skip(centralOffset);
            
            buffer = new byte[centralLength];
            stream.read(buffer);

            stream.close();
	    } else {
            // With no central directory the archive file is created again, empty.
            if (connection.exists()) {
                connection.delete();
            }

            connection.create();
        }

	    EntryQueue central = new EntryQueue();
        // Writing starts at centralOffset, and offset tracks the absolute position in the archive
        // from there.
        BufferedOutput output = new BufferedOutput(connection.openOutputStream(centralOffset), 1024 * 256); // 256 kb
        long offset = centralOffset;

        String tmpURL = System.getProperty("fileconn.dir.private");
        // Without a private folder, the temporary file goes next to the archive.
        if (tmpURL == null) tmpURL = path.substring(0, path.lastIndexOf('/') + 1);
        tmpURL = tmpURL + "powergrasp.tmp";

		while (!entries.isEmpty()) {
		    FileStat header = (FileStat) entries.poll();

	        if (header.path.endsWith("/")) {
                // 0x14 is version 2.0, the version that covers deflate and folders.
                header.versionMadeBy = 0x14;
                header.versionNeeded = 0x14;

                if (progressListener != null) {
                    progressListener.onEntryEvent(header.path, 1);
                }
            } else {
                header.versionMadeBy = 0x14;
                header.versionNeeded = 0x14;
            	header.method = 8;
            		    
		        if (progressListener != null) {
                    progressListener.onEntryEvent(header.path, 1);
                }

                System.gc();

                // Open a stream and read data from file
    		    FileConnection sourceConn = (FileConnection)
    		        Connector.open(header.sourcePath, Connector.READ);
                header.size = sourceConn.fileSize();

                // Report initial progress
                if (progressListener != null) {
                    progressListener.setProgress(header.size);
                }
                
		        BufferedInput in = new BufferedInput(sourceConn.openInputStream());
                FileConnection conn = (FileConnection) Connector.open(tmpURL);
                if (conn.exists()) {
                    conn.delete();
                }

                conn.create();
		        BufferedOutput out2 = new BufferedOutput(conn.openOutputStream());

                // Compress entry contents into the temporary file
		        header.crc = Compressor.compress(in, out2, fastCompression ? 1 : 2, compressionLevel, progressListener);

                // Close streams and dispose connections
                out2.close();
		        in.close();
                sourceConn.close();
                
                // Get compressed file size
                header.compressedSize = conn.fileSize();
                conn.close();
 
                System.gc();
            }
            
            // Save current offset
            header.offset = offset;

            // Write common header
            writeUnsignedInt(0x04034b50L, output);
            writeUnsignedShort(header.versionNeeded, output); // [2]
			// Flags 0 means no data descriptor and non-UTF-8 names, which matches
			// FileNameCodec.encode.
			writeUnsignedShort(0, output); // [2] Bit flag
    	    writeUnsignedShort(header.method, output); // [2] Compression method
	        writeUnsignedInt(0L, output); // [2] and [2]
            writeUnsignedInt(header.crc, output); // [4] - CRC-32
            writeUnsignedInt(header.compressedSize, output); // [4] - Compressed size
            writeUnsignedInt(header.size, output); // [4] - Actual file size

		    // Name
        	byte[] name = FileNameCodec.encode(header.path);
            writeUnsignedShort(name.length, output); // [2]

		    // No extra field
	    	writeUnsignedShort(0, output); // [2]

			// [...]
            output.write(name);

	        // If this entry has data, copy it from the temporary file
            if (header.compressedSize != 0L) {
                FileConnection conn = (FileConnection) Connector.open(tmpURL);
                BufferedInput in = new BufferedInput(conn.openInputStream());
                byte[] buf = new byte[1024 * 256]; // 256 kb
                int read;
				while ((read = in.read(buf)) > 0) {
					output.write(buf, 0, read);
				}
                System.gc();
												
              	in.close();
                conn.delete(); // Freeing free space
                conn.close();
    		}

            // Step to the next record
            offset += 0x1e + name.length + header.compressedSize;
            System.gc();

            // Mark file as processed and report about it
            central.addElement(header);

            // Report final progress
            if (progressListener != null) {
                progressListener.onEntryEvent(header.path, 2);
            }
        }

        // entryCount adds the new entries to those already counted.
        entryCount += central.size();

        // Save the new central directory offset
        centralOffset = offset;

    	// Write old central directory entries if there are any
        if (buffer != null) {
            // The kept old entries go first, so the central directory starts at the new
            // centralOffset.
            output.write(buffer);
            offset += buffer.length;
            System.gc();
        }

		// Process the central directory
    	while (!central.isEmpty()) {
			FileStat header = (FileStat) central.poll();
	    		    
        	// Signature
    		writeUnsignedInt(0x02014b50L,
			    output); // [4]
            
    		// Version made by
	    	writeUnsignedShort(header.versionMadeBy, output); // [2]
            
    	    // Version needed
    		writeUnsignedShort(header.versionNeeded, output); // [2]

	        // Flags
            writeUnsignedShort(0, output); // [2] Bit flag

		    // Compression method
			writeUnsignedShort(header.method, output); // [2]

            // Last mod. File date/time
        	writeUnsignedInt(0L, output); // [2] and [2] (unused)

            // CRC-32
			writeUnsignedInt(header.crc, output); // [4]

		    // Compressed size
            writeUnsignedInt(header.compressedSize, output); // [4]

		    // Uncompressed size
    		writeUnsignedInt(header.size, output); // [4] - Actual file size

		    // Name
        	byte[] name = FileNameCodec.encode(header.path);
            writeUnsignedShort(name.length, output); // [2]

		    // No extra field
	    	writeUnsignedShort(0, output); // [2]

            // No file comment
    		writeUnsignedShort(0, output); // [2]

			// Disk number where file starts
			writeUnsignedShort(0, output); // [2]

			// Internal file attributes
			writeUnsignedShort(0, output); // [2]

			// External file attributes
	        writeUnsignedInt(0L, output); // [4]

			// Offset of local header
            writeUnsignedInt(header.offset, output); // [4]

			// [...]
            output.write(name);

            // Step to the next record
            offset += 0x2e + name.length;
    	}
        // The length covers both the old entries and the new ones.
        centralLength = (int) (offset - centralOffset);

        // Archive trailer signature
        writeUnsignedInt(0x06054b50L, output); // [4]

		// Disk info
	    writeUnsignedShort(0, output); // [2]
        writeUnsignedShort(0, output); // [2]

        // Number of archive entries
    	writeUnsignedShort(entryCount, output); // [2] and [2]
	    // The first field counts entries on this disk and the second counts the total; only the
	    // low 16 bits of entryCount are kept.
	    writeUnsignedShort(entryCount, output); // [...]

		// Size of central directory
	    writeUnsignedInt(offset - centralOffset, output); // [4]

	    // Offset of start of central directory
        writeUnsignedInt(centralOffset, output); // [4]

		// No comment field
	    writeUnsignedShort(0, output); // [2]

        // Close output stream and I/O resources
        output.close();
	    connection.close();

        // Report final success status
        if (progressListener != null) {
            progressListener.onEntryEvent(path, 3);
        }
        } catch (Throwable t) {
            throw ZipArchive.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Check that a relative entry path has no parent directory segments */
    private static boolean isContained(String name) {
        // Backslashes count as separators too, so "a\..\b" is rejected like "a/../b".
        String normalized = name.replace('\\', '/');
        int start = 0;
        // Uses <= so a final segment after the last "/" is checked too. "a..b/c" passes, "x/.."
        // does not, and an empty name passes.
        while (start <= normalized.length()) {
            int end = normalized.indexOf('/', start);
            if (end == -1) {
                end = normalized.length();
            }
            if (normalized.substring(start, end).equals("..")) {
                return false;
            }
            start = end + 1;
        }
        return true;
    }

    /** Read 32-bit unsigned integer in intel byte order */
    private static long readUnsignedInt(InputStream in) throws IOException {
		// Low byte first. Example: bytes 50 4B 03 04 give 0x04034B50.
		return ((long) (in.read() & 0x000000FF) |
		        ((long) (in.read() & 0x000000FF) << 8)  |
	      	    ((long) (in.read() & 0x000000FF) << 16) |
			    ((long) (in.read() & 0x000000FF) << 24)) & 0x00000000FFFFFFFFL;
    }

    /** Read 16-bit unsigned short in intel byte order */
    private static int readUnsignedShort(InputStream in) throws IOException {
		// Low byte first. Example: bytes 34 12 give 0x1234.
		return (in.read() & 0x000000FF) |
		    (in.read() << 8);
    }

    /** Write 32-bit unsigned integer in intel byte order */
    private static void writeUnsignedInt(long value, OutputStream out) {
		try {
			// Only the low 32 bits of value are written, lowest byte first.
			out.write((int) value & 0x000000FF);
			out.write((int) (value >>> 8) & 0x000000FF);
			out.write((int) (value >>> 16) & 0x000000FF);
			out.write((int) (value >>> 24) & 0x000000FF);
		} catch (Throwable t) {
			throw ZipArchive.<RuntimeException>sneakyThrow(t);
		}
    }

	/** Write 16-bit unsigned short in intel byte order */
    private static void writeUnsignedShort(int value, OutputStream out) {
		try {
			out.write(value & 0x0000FF);
			out.write((value >>> 8) & 0x0000FF);
		} catch (Throwable t) {
		    throw ZipArchive.<RuntimeException>sneakyThrow(t);
		}
    }

    /** Rethrow any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Type erasure makes this cast unchecked, so any throwable leaves methods that declare
        // none. The return type lets callers write throw.
        throw (T) t;
    }
}
