/**
 * Background thread that drains the owner's pending-entry queue, extracting each entry into path
 * using the contents' relative path. The first exception ends the loop, and the owner reports it.
 */
final class PumpThread extends Thread {
    private final String path;
    private final PowerGrasp owner;

    PumpThread(PowerGrasp owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    public final void run() {
        try {
            while (!owner.getPendingEntries().isEmpty()) {
                owner.getArchive().extract((String) owner.getPendingEntries().poll(),
                        path, owner.getArchiveContents().getRelativePath());
            }

        } catch (Exception exception) {
            owner.showErrorFor(exception);
        }
    }
}
