final class CompressThread extends Thread {
    private final boolean gzipRequested;
    private final PowerGrasp sourceOwner;
    private final PowerGrasp targetPath;

    private final PowerGrasp owner;

    CompressThread(PowerGrasp owner, boolean gzipRequested, PowerGrasp sourceOwner, PowerGrasp targetPath) {
        this.owner = owner;
        this.gzipRequested = gzipRequested;
        this.sourceOwner = sourceOwner;
        this.targetPath = targetPath;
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
                owner.setProgressScreen((ProgressCanvas) null);
                owner.setProgressScreen(new ProgressCanvas("Сжатие в " +
                        new StringBuffer().append(ArchiveWriter.tempPath.substring(
                        ArchiveWriter.tempPath.lastIndexOf('/') + 1)).append(".gz").toString(),
                        owner.getDisplay(), sourceOwner));
                if (!owner.paused)
                    owner.getDisplay().setCurrent(owner.getProgressScreen());

                ArchiveWriter.compress(new StringBuffer().append(ArchiveWriter.tempPath).append(".gz").toString(), targetPath);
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
