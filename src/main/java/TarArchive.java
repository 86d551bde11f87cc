/*
 * Reads and writes tar archives in the USTAR layout through file connections. openArchive walks
 * the 512-byte header blocks, checks each header's checksum and records where each entry starts,
 * along with the end offset where new entries go. extract seeks to one entry's data and copies it
 * to a file, or makes a folder. save appends queued entries at that end and writes a zero block
 * after them. The header readers and writers add to the static counters blockOffset and checksum,
 * which are reset per header, so header passes must not overlap across instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class TarArchive extends ArchiveBase {
	
	private static int blockOffset; // bytes read or written for the current entry
	private static int checksum; // current header checksum
	private boolean newArchive = false; // whether the archive file has to be created anew
	private long endOffset = -1; // where the end-of-archive block starts, if known

	public TarArchive() {
		super();
		// Only a new archive sets this, so its first save deletes any file already at path and
		// creates it empty.
		this.newArchive = true;
	}
	
	/**
	 * Wraps the entries openArchive parsed; newArchive stays false, so save appends to the
	 * existing file.
	 */
	private TarArchive(Vector entries) {
		super(entries);
	}

	public static TarArchive openArchive(String url) {
		FileConnection archiveConn = null;
		DataInputStream headers = null;
		int offset = 0;
		TarEntry entry;
		Vector entries = new Vector();
		
		try {
			archiveConn = (FileConnection) Connector.open(url, Connector.READ);
			headers = archiveConn.openDataInputStream();
			
			try {
				for (; ; ) {
					// Both counters restart per entry: blockOffset then measures this header plus
					// its data, and checksum sums only this header.
					blockOffset = 0;
					checksum = 0;

					entry = new TarEntry();

					entry.offset = offset;

					// name
					entry.path = readCString(headers, 100);
					// A name field that starts with a zero byte is taken as the end-of-archive
					// block.
					if (entry.path == null) {
						break; // we're at end of archive
					}

					if (entry.path.endsWith("/")) {
						entry.children = new Hashtable();
					}

					// mode
					entry.mode = readString(headers, 8, false);

					// owner's numeric ID
					skipField(headers, 8);

					// group's numeric ID
					skipField(headers, 8);

					// size
					entry.size = Integer.parseInt(readString(headers, 12, false), 8);

					// last modification time
					entry.modTime = new Date(Long.parseLong(readString(headers, 12, false), 8) * 1000l);

					// checksum
					entry.checksum = Integer.parseInt(readString(headers, 8, true), 8);

					// typeflag
					byte typeFlag = headers.readByte();
					++blockOffset;
					checksum += typeFlag;
					entry.typeFlag = (char) typeFlag;

					// name of linked file
					entry.linkName = readCString(headers, 100);

					// UStar indicator "ustar" then NUL
					boolean valid = readString(headers, 6, false).equals("ustar");
					if (!valid) {
						throw new TarException("Magic string of the file doesn't match USTAR");
					}

					System.out.println("valid TAR indicator");
					
					// UStar version "00" 
					for (int i = 0; i < 2; ++i) {
						checksum += headers.readUnsignedByte();
						++blockOffset;
					}

					// user name of owner
					entry.userName = readCString(headers, 32);

					// group name of owner
					entry.groupName = readCString(headers, 32);

					// device major number
					skipField(headers, 8);

					// device minor number
					skipField(headers, 8);

					// file name prefix
					String prefix = readCString(headers, 155);
					if (prefix == null) {
						System.out.println("no prefix");
					} else {
						// The prefix field holds the leading folders of a long path; the slash
						// between them is not stored, so it is put back here.
						entry.path = prefix + '/' + entry.path;
						System.out.println(entry.path + " - complete name");
					}

					// fill the unused area
					int unused = 512 - blockOffset;
					for (int i = 0; i < unused; ++i) {
						readTerminator(headers, false);
					}

					// Both sides count the checksum field as eight spaces, as readString does for
					// it.
					if (checksum != entry.checksum) {
						throw new TarException("Stored checksum doesn't match real checksum");
					} else {
						System.out.println("Checksum test - OK");
					}

					headers.skipBytes(entry.size);
					blockOffset += entry.size;
					// Data fills whole 512-byte blocks; e.g. size 700 skips 700 then 324, so
					// blockOffset ends at 512 + 1024 = 1536.
					if (entry.size % 512 != 0) {
						int padding = 512 - entry.size % 512;
						headers.skipBytes(padding);
						blockOffset += padding;
					}

					entries.addElement(entry);

					System.gc();

					// offset becomes the start of the next header, and in the end the start of the
					// end-of-archive block.
					offset += blockOffset;
				}
			} catch (EOFException e) {
				// ignore
			}

			// An EOFException anywhere in the loop ends the listing, and the entry being read is
			// not added.
			headers.close();
			archiveConn.close();
		} catch (Throwable e) {
			// a broken archive leaves no file open
			try {
				if (headers != null) headers.close();
				if (archiveConn != null) archiveConn.close();
			} catch (IOException ignore) {
			}
			throw rethrow(e);
		}
		
		TarArchive archive = new TarArchive(entries);
		archive.path = url;
		archive.endOffset = offset;
		return archive;
	}
	
	/**
	 * Reads a length-byte field as length-1 text bytes plus a terminator that must be NUL or
	 * space; the last text byte is dropped if it is a space or NUL, and the result is trimmed.
	 * E.g. "00000001750" then NUL gives "00000001750", which parses as octal 1000.
	 */
	private static String readString(DataInputStream is, int length, boolean asSpaces) throws TarException, IOException {
		StringBuffer sb = new StringBuffer(length - 2);
		
		for (int i = 0; i < length - 1; ++i) {
			int uchar = is.readUnsignedByte();
			if (!asSpaces) {
				checksum += uchar;
			}
			char schar = (char) uchar;
			
			// skip space and null after string
			if (i == length - 2) {
				if (schar != ' ' && schar != '\0') {
					sb.append(schar);
				}
			} else {
				sb.append(schar);
			}
			
			++blockOffset;
		}
		
		readTerminator(is, asSpaces);
		
		if (asSpaces) {
			// These 7 spaces plus the one readTerminator adds count the 8-byte checksum field as 8
			// * 32 = 256.
			checksum += (length - 1) * ' ';
		}
		
		return sb.toString().trim();
	}

	/**
	 * Reads text up to a NUL inside a maxLength-byte field, then skips the rest of the field, so
	 * the stream always ends at the field's end; null means the field starts with NUL.
	 */
	private static String readCString(DataInputStream is, int maxLength) throws IOException {
		int uchar = is.readUnsignedByte();
		++blockOffset;
		checksum += uchar;
		char ch = (char) uchar;
		if (ch == '\0') {
			blockOffset += maxLength - 1;
			is.skipBytes(maxLength - 1);
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(ch);
		
		// With no NUL, the loop stops after maxLength bytes, the full field.
		for (int i = 0; i < maxLength - 1; ++i) {
			uchar = is.readUnsignedByte();
			++blockOffset;
			checksum += uchar;
			ch = (char) uchar;
			if (ch == '\0') {
				// By now i + 2 bytes are read; e.g. maxLength 100 and a NUL at i = 4 means 6 read
				// and 94 skipped.
				is.skipBytes(maxLength - i - 2);
				blockOffset += maxLength - i - 2;
				break;
			} else {
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * The first length-1 bytes are summed without any check; only the terminator is checked.
	 */
	private static void skipField(DataInputStream is, int length) throws TarException, IOException {
		for (int i = 0; i < length - 1; ++i) {
			checksum += is.readUnsignedByte();
		}
		blockOffset += length - 1;
		readTerminator(is, false);
	}
	
	private static void readTerminator(DataInputStream is, boolean asSpaces) throws TarException, IOException {
		int uchar = is.readUnsignedByte();
		if (asSpaces) {
			checksum += ' ';
		} else {
			checksum += uchar;
		}
		
		char schar = (char) uchar;
		if (schar != '\0' && schar != ' ') {
			throw new TarException("Invalid header data");
		}
		
		++blockOffset;
	}
	
	/**
	 * Opens the archive anew on each call, skips past the entry's header, and writes entry.size
	 * bytes to destination plus the entry path with prefix cut off. A folder entry makes a folder
	 * instead. prefix must be no longer than the entry path.
	 */
	public final void extract(String entryName, String destination, String prefix) {
		InputStream archiveIs = null;
		OutputStream fileOs = null;
		FileConnection archiveConn = null;
		FileConnection fileConn = null;
		
		try {
			archiveConn = (FileConnection) Connector.open(path, Connector.READ);
			archiveIs = archiveConn.openInputStream();

			TarEntry entry = (TarEntry) getEntry(entryName);
			
			// skip preceding entries and the header block of this entry; one skip may stop short
			for (long left = entry.offset + 512L, skipped; left > 0; left -= skipped) {
				if ((skipped = archiveIs.skip(left)) <= 0) throw new EOFException();
			}
			
			String relativeName = entry.path.substring(prefix.length());
			// A '..' segment between either kind of slash is refused with TarException before
			// anything is created.
			if (hasParentSegment(relativeName)) {
				throw new TarException("Entry name leaves the destination folder");
			}
			
			String fileName = destination + relativeName;
			
			FileUtil.mkdirs(fileName);
			
			if (entry.path.endsWith("/")) {
				FileConnection folderConnection = null;
				try {
					folderConnection = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
					// a folder that is there already keeps what it holds
					if (!folderConnection.exists()) {
						folderConnection.mkdir();
					}
				} finally {
					if (folderConnection != null) {
						folderConnection.close();
					}
				}
			} else {
				// An existing file is deleted and created anew, so none of its old bytes remain.
				fileConn = (FileConnection) Connector.open(fileName);
				
				if (fileConn.exists()) {
					fileConn.delete();
				}
				
				fileConn.create();
				
				fileOs = fileConn.openOutputStream();
				
				int i = entry.size;
				
				while (i > 0) {
					// Copies at most 256 KiB per pass, in a buffer sized to what remains.
					int chunkSize = Math.min(i, 262144);
					byte[] fileBuffer = new byte[chunkSize];
					
					int bytesRead = archiveIs.read(fileBuffer);
					i -= bytesRead;
					fileOs.write(fileBuffer, 0, bytesRead);
					
					System.gc();
				}
				
				fileOs.close();
				
				fileConn.close();
				
				System.gc();
			}
			
			archiveIs.close();
			archiveConn.close();
			
			if (progressListener != null) {
				// Reported only after every stream for the entry is closed.
				progressListener.onEntryEvent(entryName, 0);
			}
		} catch (Throwable e) {
			// a failed entry leaves no file open
			try {
				if (fileOs != null) fileOs.close();
				if (fileConn != null) fileConn.close();
				if (archiveIs != null) archiveIs.close();
				if (archiveConn != null) archiveConn.close();
			} catch (IOException ignore) {
			}
			throw rethrow(e);
		}
	}

	/**
	 * Splits at '/' or '\\', with the end of the string as a last separator; e.g. "a/../b" has
	 * ".." from index 2 to 4, while "..." or "a..b" do not match, since the segment must be
	 * exactly two dots.
	 */
	private static boolean hasParentSegment(String name) {
		int start = 0;
		int length = name.length();
		for (int i = 0; i <= length; ++i) {
			if (i == length || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (i - start == 2 && name.charAt(start) == '.' && name.charAt(start + 1) == '.') {
					return true;
				}
				start = i + 1;
			}
		}
		return false;
	}

	/**
	 * Appends every queued entry to the file at path and empties the queue. Each entry is a
	 * 512-byte header and then its data padded to a whole block, and one zero block follows the
	 * last entry. With no path it throws NoArchiveException; with nothing queued the file is not
	 * touched.
	 */
	public final void save() {
		
		if (path == null) {
			throw new NoArchiveException();
		}

		if (entries.isEmpty()) {
			return;
		}
		
		DataOutputStream tarStream = null;
		InputStream fileStream = null;
		FileConnection archiveConn = null;
		FileConnection fileConn = null;
		
		try {
			archiveConn = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			
			if (newArchive) {
				if (archiveConn.exists()) {
					archiveConn.delete();
				}
				archiveConn.create();
			}	
			
			// appending overwrites the end-of-archive block of an existing archive
			long position = endOffset >= 0 ? endOffset : Math.max(0L, archiveConn.fileSize() - 512L);
			tarStream = new DataOutputStream(new BufferedOutput(archiveConn.openOutputStream(position), 262144));

			while (!entries.isEmpty()) {
				
				TarEntry entry = (TarEntry) entries.poll();
				// Recorded so that a later extract can find this header.
				entry.offset = position;
				if (progressListener != null) {
					progressListener.onEntryEvent(entry.path, 1);
				}

				String fileName = entry.sourcePath;
				// a folder made inside the archive has no source: its stats come from the archive's folder
				if (fileName == null) fileName = path.substring(0, path.lastIndexOf('/') + 1);

				fileConn = (FileConnection) Connector.open(fileName, Connector.READ);

				// Only a file source sets the size and the progress total; a folder keeps the size
				// it has.
				if (!fileConn.isDirectory()) {
					entry.size = (int) fileConn.fileSize();
					
					if (progressListener != null) {
						progressListener.setProgress(entry.size);
					}
				}

				entry.modTime = new Date(fileConn.lastModified());

				System.out.println("Adding file " + entry.path);

				// header
				int checksum = 0;
				
				checksum += checksumOf(entry.path);
				checksum += checksumOf(entry.mode);
				checksum += checksumOf("0000000");
				checksum += checksumOf("0000000");
				checksum += octalChecksum(entry.size);
				checksum += octalChecksum((int) (entry.modTime.getTime() / 1000l));
				checksum += 8 * ' ';
				checksum += (byte) entry.typeFlag;
				checksum += checksumOf(entry.linkName);
				checksum += checksumOf("ustar") + checksumOf("00");
				checksum += checksumOf(entry.userName);
				checksum += checksumOf(entry.groupName);
				entry.checksum = checksum;
				
				blockOffset = 0;

				String filePrefix = null;
				String name = entry.path;

				// a long path is split at a slash, which the header does not store;
				// with no slash to split at, the whole path is too large for the name field
				int slash = entry.path.indexOf('/', entry.path.length() - 101);
				// A 150-character path searches from index 49; a slash at 60 leaves an
				// 89-character name. indexOf treats a negative start as 0. A prefix over 155
				// characters makes writeString throw.
				if (entry.path.length() > 100 && slash > 0 && slash < entry.path.length() - 1) {
					filePrefix = entry.path.substring(0, slash);
					name = entry.path.substring(slash + 1);
					// Prefix and name hold every character of path but the split slash, so its
					// value comes off the sum.
					entry.checksum -= '/';
				}

				writeString(tarStream, name, 100); // name
				writeString(tarStream, entry.mode, 8); // mode
				writeString(tarStream, "0000000", 8); // uid
				writeString(tarStream, "0000000", 8); // gid
				writeOctal(tarStream, entry.size, 12); // size
				writeOctal(tarStream, (int) (entry.modTime.getTime() / 1000l), 12); // last modified
				// Written as 7 octal digits and a NUL, in the 8 bytes that the reader counts as
				// spaces.
				writeOctal(tarStream, entry.checksum, 8); // checksum
				tarStream.writeByte((byte) entry.typeFlag);
				++blockOffset; // type flag
				writeString(tarStream, entry.linkName, 100); // linked file name
				writeString(tarStream, "ustar", "ustar".length() + 1); // ustar mark
				writeString(tarStream, "00", 2); // ustar version
				writeString(tarStream, entry.userName, 32); // user
				writeString(tarStream, entry.groupName, 32); // group
				writeString(tarStream, null, 8); // devmajor
				writeString(tarStream, null, 8); // devminor
				writeString(tarStream, filePrefix, 155); // file prefix

				// fill the padding block
				while (blockOffset < 512) {
					// Runs 12 times: the fields above fill 500 of the 512 header bytes.
					tarStream.writeByte(0);
					++blockOffset;
				}

				// add file data
				if (!fileConn.isDirectory()) {
					fileStream = fileConn.openInputStream();
					
					byte[] data = new byte[262144];
					
					int bytesRead;
					while ((bytesRead = fileStream.read(data)) > 0) {
						tarStream.write(data, 0, bytesRead);
						
						if (progressListener != null) {
							progressListener.advanceProgress(bytesRead);
						}
					}
					
					System.gc();
					
					fileStream.close();
				}

				fileConn.close();

				if (entry.size % 512 != 0) {
					// add padding
					int padding = 512 - entry.size % 512;
					while (padding > 0) {
						tarStream.writeByte(0);
						--padding;
					}
				}
				// Header plus data rounded up to whole blocks; e.g. size 700 adds 512 + 1024 =
				// 1536, and an empty file adds 512.
				position += 512 + (entry.size + 511) / 512 * 512;

				tarStream.flush();
				
				System.gc();
				
				if (progressListener != null) {
					progressListener.onEntryEvent(entry.path, 2);
				}
			}

			// Points at the zero block written next, which a later save overwrites.
			endOffset = position;
			writeEndOfArchive(tarStream);
			
			tarStream.close();
			archiveConn.close();
			
			// Later saves append rather than recreate the file.
			newArchive = false;
			
			if (progressListener != null) {
				progressListener.onEntryEvent(path, 3);
			}
		} catch (Throwable e) {
			// a failed save leaves no file open
			try {
				if (fileStream != null) fileStream.close();
				if (fileConn != null) fileConn.close();
				if (tarStream != null) tarStream.close();
				if (archiveConn != null) archiveConn.close();
			} catch (IOException ignore) {
			}
			throw rethrow(e);
		}
	}

	private static void writeEndOfArchive(DataOutputStream tarStream) throws IOException {
		// end of archive - one block of zero octets
		for (int i = 0; i < 512; ++i) {
			tarStream.writeByte(0);
		}
	}

	/**
	 * Writes the low 8 bits of each char, then zeros up to length, adding length to blockOffset in
	 * all. null gives a field of zeros, and a value exactly length long gets no NUL.
	 */
	private static void writeString(DataOutputStream tarStream, String value, int length) throws IOException {
		int charWritten = 0;

		if (value != null) {
			if (value.length() > length) {
				throw new IllegalArgumentException("Value is larger than the field size");
			}

			char[] bytes = value.toCharArray();

			for (int i = 0; i < bytes.length; ++i) {
				tarStream.writeByte((byte) bytes[i]);
				++charWritten;
				++blockOffset;
			}
		}

		for (int i = charWritten; i < length; ++i) {
			tarStream.writeByte(0);
		}

		blockOffset += length - charWritten;
		tarStream.flush();
	}

	private static void writeOctal(DataOutputStream tarStream, int value, int length) throws IOException {
		String stringValue = toOctalString(value, length);

		writeString(tarStream, stringValue, length);
	}
	
	/**
	 * Each char is cast to a signed byte before summing; null adds 0, like a zero-filled field.
	 */
	private static int checksumOf(String s) {
		if (s == null) return 0;
		int checksum = 0;
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			byte b = (byte) chars[i];
			checksum += b;
		}
		return checksum;
	}
	
	/**
	 * Sums the digits writeOctal writes for a 12-byte field; its trailing NUL adds nothing.
	 */
	private static int octalChecksum(int i) {
		String octal = toOctalString(i, 12);
		return checksumOf(octal);
	}

	/**
	 * Pads with '0' to length-1 digits, which leaves room for the NUL writeString adds; e.g. 1000
	 * with length 12 gives "00000001750". A longer value is not cut.
	 */
	private static String toOctalString(int value, int length) {
		String stringValue = Integer.toString(value, 8);
		int padding = length - 1 - stringValue.length();
		if (padding > 0) {
			char[] chars = new char[padding];
			for (int i = 0; i < chars.length; ++i) {
				chars[i] = '0';
			}

			stringValue = (new String(chars) + stringValue);
		}
		return stringValue;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
