import java.io.IOException;

final class ExtractThread extends Thread {
    private final PowerGrasp owner;

    ExtractThread(PowerGrasp owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            FileUtil.delete(ArchiveWriter.tempPath);
            ArchiveWriter.tempPath = null;
        } catch (IOException exception) {
            owner.showErrorFor(exception);
        }
    }
}
