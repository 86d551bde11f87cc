/**
 * Opens an archive on a background thread: a .gz file is first decompressed to the same path
 * without that suffix, then .zip or .jar paths open as ZipArchive and .tar as TarArchive. The
 * contents screen is then bound to the archive, titled with the original file name, set to the
 * root and shown; failures go to showErrorFor.
 */
final class FileOpenThread extends Thread {
    private final String path;
    private final PowerGrasp owner;

    FileOpenThread(PowerGrasp owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    public final void run() {
        try {
            String newPath = path;

            if (newPath.endsWith(".gz")) {
                    // For /a/b.tar.gz the data is written to /a/b.tar, which is the path opened
                    // below.
                    newPath = newPath.substring(0, newPath.length() - ".gz".length());

                    ArchiveWriter.decompress(path, newPath);
            }

            if (newPath.endsWith(".zip") || newPath.endsWith(".jar")) {
                owner.setArchive(ZipArchive.openArchive(newPath));
            } else if (newPath.endsWith(".tar")) {
                owner.setArchive(TarArchive.openArchive(newPath));
            }

            owner.getArchiveContents().setListener(owner.getArchive());
            owner.getArchiveContents().setTitle(path.substring(path.lastIndexOf('/') + 1));
            owner.getArchiveContents().setPath("/");

            // Command -1 is enabled only when the root lists at least one entry.
            if (owner.getArchive().list("/").hasMoreElements())
                owner.getArchiveContents().setCommandEnabled(-1, true);

            owner.refreshContents();
            PowerGrasp.setPaused(2);

            owner.getDisplay().setCurrent(owner.getArchiveContents());
        } catch (Exception exception) {
            owner.showErrorFor(exception);
        }
    }
}
