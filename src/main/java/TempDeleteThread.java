/*
 * Deletes the temporary archive file on a background thread, clearing the stored path only after
 * the delete succeeds; IO errors go to the owner.
 */
import java.io.IOException;

final class TempDeleteThread extends Thread {
    private final PowerGrasp owner;

    TempDeleteThread(PowerGrasp owner) {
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
