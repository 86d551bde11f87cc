import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Puts files from the card into an archive, and packs and unpacks the tar of a tar.gz
 */
public final class ArchiveWriter {
    /** The unpacked tar of a tar.gz, deleted when it is no longer needed */
    static String tempPath;

    private ArchiveWriter() {
    }

    /** Add the files (URLs in sourceFolder) and all that the folders among them hold, under archiveFolder */
    static void addFiles(ArchiveBase archive, String archiveFolder, String[] files, String sourceFolder)
            throws IOException {
        int base = ("file:///" + sourceFolder).length();
        for (int i = 0; i < files.length; i++) {
            String name = archiveFolder + files[i].substring(base);
            if (archive instanceof TarArchive)
                archive.addEntry(new TarEntry(name, files[i], System.getProperty("microedition.platform")));
            else
                archive.addEntry(new FileStat(name, files[i]));

            // A folder's own entry is added before what it holds. The recursion keeps the same
            // sourceFolder, so nested names stay relative to it.
            if (files[i].endsWith("/")) {
                Vector contents = new Vector();
                new DirectoryLister(files[i], contents).run();
                String[] urls = new String[contents.size()];
                contents.copyInto(urls);
                addFiles(archive, archiveFolder, urls, sourceFolder);
            }
        }
    }

    /** Unpack the gzip file gzFile into tarFile, which becomes the temporary file */
    static void decompress(String gzFile, String tarFile) {
        try {
            FileConnection source = (FileConnection) Connector.open(gzFile, Connector.READ);
            BufferedInput in = new BufferedInput(source.openInputStream());

            // header (RFC 1952): magic, deflate method, flags, time, extra flags, system
            if (in.read() != 0x1f || in.read() != 0x8b || in.read() != 8)
                throw new DataFormatException("Not a gzip file");
            int flags = in.read();
            // Skips the 4-byte time, the extra flags byte and the system byte.
            in.skip(6);
            if ((flags & 4) != 0) in.skip(Inflater.readUnsignedInt16(in)); // extra field
            // The name ends with a zero byte. "> 0" also stops at end of stream (-1), so a cut-off
            // header cannot loop forever.
            if ((flags & 8) != 0) while (in.read() > 0); // file name
            if ((flags & 16) != 0) while (in.read() > 0); // comment
            if ((flags & 2) != 0) in.skip(2); // header CRC

            FileConnection target = (FileConnection) Connector.open(tarFile, Connector.READ_WRITE);
            if (target.exists()) target.delete();
            target.create();
            // Set as soon as the file exists, so the path is recorded even if inflating fails
            // afterwards.
            tempPath = tarFile;
            BufferedOutput out = new BufferedOutput(target.openOutputStream());
            Inflater.inflate(in, out, false);

            out.close();
            target.close();
            in.close();
            source.close();
        } catch (Throwable t) {
            throw ArchiveWriter.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Pack the temporary tar into the gzip file gzFile */
    static void compress(String gzFile, PowerGrasp listener) {
        try {
            FileConnection source = (FileConnection) Connector.open(tempPath, Connector.READ);
            // Taken before compressing. It sets the progress total and, modulo 2^32, is the gzip
            // ISIZE field.
            long size = source.fileSize();
            listener.setProgress(size);
            BufferedInput in = new BufferedInput(source.openInputStream());

            FileConnection target = (FileConnection) Connector.open(gzFile, Connector.READ_WRITE);
            if (target.exists()) target.delete();
            target.create();
            BufferedOutput out = new BufferedOutput(target.openOutputStream());

            // header: magic, deflate method, no flags, no time, no extra flags, unknown system
            byte[] header = { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 255 };
            out.write(header);
            // Mode 1 gives fixed Huffman codes and mode 2 gives dynamic ones.
            long crc = Compressor.compress(in, out, SettingsForm.staticMode ? 1 : 2,
                    SettingsForm.currentLevel, listener);

            // trailer: CRC-32 and size, least significant byte first
            for (int shift = 0; shift < 32; shift += 8) out.write((int) (crc >>> shift) & 0xFF);
            for (int shift = 0; shift < 32; shift += 8) out.write((int) (size >>> shift) & 0xFF);

            out.close();
            target.close();
            in.close();
            source.close();
        } catch (Throwable t) {
            throw ArchiveWriter.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Rethrow any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
