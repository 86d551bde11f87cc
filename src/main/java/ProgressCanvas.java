/*
 * Full-screen progress screen drawn below the parent's title: a processed/total file counter, the
 * current file name, and a processed/total byte count in KiB. advanceFile and setCurrentFile
 * repaint and then call serviceRepaints, so each update shows before the caller goes on. The byte
 * counters are package-visible so other code can update them, and -1 marks an unknown total.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ProgressCanvas extends TitleCanvas {
    /**
     * -1 means no file count was given, which makes paint draw only the byte line.
     */
    private int totalFiles = -1;
    private int processedFiles;
    private String currentFile;

    long processedBytes = 0;
    long totalBytes = -1;

    public ProgressCanvas(String text, Display display, PowerGrasp powerGrasp, int totalFiles) {
        super(text, display, powerGrasp);
        this.totalFiles = totalFiles;
        setFullScreenMode(true);
        // Read after entering full-screen mode so the cached size covers the whole screen.
        width = getWidth();
        height = getHeight();
    }

    public ProgressCanvas(String text, Display display, PowerGrasp powerGrasp) {
        super(text, display, powerGrasp);
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public final void advanceFile() {
        // Caps the counter at totalFiles; with the -1 default it never increments.
        if (processedFiles < totalFiles)
            processedFiles++;

        repaint();
        serviceRepaints();
    }

    public final void setCurrentFile(String currentFile) {
        this.currentFile = currentFile;
        // A new file restarts the byte counters, and -1 hides its byte line until a total is set.
        processedBytes = 0;
        totalBytes = -1;
        repaint();
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        super.paint(g);

        if (totalFiles != -1) {
            g.setFont(titleFont);
            g.drawString("Файлов обраб.: "
                         + processedFiles + "/"
                         + totalFiles,
                         5, titleFont.getHeight() * 2, 0);

            if (currentFile != null) {
                g.drawString("Текущий файл: ", 5, titleFont.getHeight() * 4, 0);

                g.setFont(textFont);
                g.drawString(currentFile, 5, titleFont.getHeight() * 5, 0);
            }

            if (totalBytes != -1) {
                g.setFont(textFont);

                // Integer division shows whole KiB only, e.g. 1536 bytes shows as 1.
                g.drawString("Обработано: "
                             + processedBytes / 1024 + "/"
                             + totalBytes / 1024 + " KiB",
                             5, titleFont.getHeight() * 6, 0);
            }
        } else {
            g.setFont(textFont);

            g.drawString("Обработано: "
                         + processedBytes / 1024 + "/"
                         + totalBytes / 1024 + " KiB",
                         5, titleFont.getHeight() * 2, 0);
        }
        g.setFont(titleFont);
    }
}
