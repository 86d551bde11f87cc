/*
 * Holds tar header fields for one entry, defaulting to mode 0644, regular-file type '0' and group
 * nogroup.
 */
import java.util.Date;

public final class TarEntry extends ArchiveEntry {
    String mode = "0000644";
    int size;
    Date modTime;
    int checksum;
    char typeFlag = '0';
    String linkName;
    String userName;
    String groupName = "nogroup";

    TarEntry() {
    }

    public TarEntry(String fileName, String fileType, String owner) {
        super(fileName, fileType);
        // Truncates the owner name to at most 32 characters, e.g. a 40-character owner keeps its
        // first 32.
        userName = owner.substring(0, Math.min(32, owner.length()));
    }
}
