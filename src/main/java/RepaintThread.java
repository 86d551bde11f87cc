/**
 * Background thread that repaints the canvas every 10 ms while FileBrowser.checkSliding stays
 * true. In state 1 it repaints from two pixels above the slide's y to the bottom; in state 2 it
 * repaints only x+1 columns. Once sliding ends, it repaints the whole canvas.
 */
final class RepaintThread extends Thread {

	private final FileBrowser canvas;
	
	private int width;
	private int height;
	
	public RepaintThread(FileBrowser fb, int w, int h) {
		canvas = fb;
		width = w;
		height = h;
	}
	
	public final void run() {
		while (FileBrowser.checkSliding(canvas)) {
			try {

				switch (FileBrowser.getSlideState(canvas)) {
				case 1:
					int y = FileBrowser.getSlideY(canvas);

					y -= 2;

					canvas.repaint(0, y, width, height - y);
					break;

				case 2:
					int x = FileBrowser.getSlideX(canvas);
					int slideY = FileBrowser.getSlideY(canvas);

					canvas.repaint(0, slideY, x + 1, height - slideY);

					break;
				}

				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		canvas.repaint();
	}
	
}
