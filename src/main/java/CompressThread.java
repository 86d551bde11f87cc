/**
 * Saves the owner's archive on a background thread, first disabling command 2 of the contents
 * screen and, for a ZIP archive, copying SettingsForm's current level and mode into ZipArchive's
 * static fields before the save. When gzip output is requested it builds a progress screen titled
 * with the temp file's name plus .gz, shows it unless the owner is paused, and compresses the temp
 * file to that path. It ends with an alert while paused, otherwise the return screen; any
 * exception goes to showErrorFor.
 */
final class CompressThread extends Thread {
    private final boolean gzipRequested;
    private final PowerGrasp midlet;
    private final PowerGrasp listener;

    private final PowerGrasp owner;

    CompressThread(PowerGrasp owner, boolean gzipRequested, PowerGrasp midlet, PowerGrasp listener) {
        this.owner = owner;
        this.gzipRequested = gzipRequested;
        this.midlet = midlet;
        this.listener = listener;
    }

    public final void run() {
        try {
            owner.getArchiveContents().setCommandEnabled(2, false);
            if (owner.getArchive() instanceof ZipArchive) {
                ZipArchive.compressionLevel = SettingsForm.currentLevel;
                ZipArchive.fastCompression = SettingsForm.staticMode;
            }

            owner.getArchive().save();

            if (gzipRequested) {
                owner.setProgressScreen(null);
                owner.setProgressScreen(new ProgressCanvas("Сжатие в " +
                        ArchiveWriter.tempPath.substring(
                        ArchiveWriter.tempPath.lastIndexOf('/') + 1) + ".gz",
                        owner.getDisplay(), midlet));
                if (!owner.paused)
                    owner.getDisplay().setCurrent(owner.getProgressScreen());

                ArchiveWriter.compress(ArchiveWriter.tempPath + ".gz", listener);
            }

            if (owner.paused) {
                owner.playAlert();
            } else {
                owner.showReturnScreen();
            }
        } catch (Exception exception) {
            owner.showErrorFor(exception);
        }
    }
}
