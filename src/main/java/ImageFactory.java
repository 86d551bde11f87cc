/*
 * Builds a width-by-height RGB image in one color whose alpha fades from opaque at the left of
 * each row. Alpha drops with every pixel, or with every other pixel when the width exceeds 180.
 */
import javax.microedition.lcdui.Image;

public final class ImageFactory {
	
	private ImageFactory() {}
	
	public static Image createImage(int color, int width, int height) {
		int widthFactor = 1;
		
		if (width > 180) {
			widthFactor = 2;
		}

		int[] data = new int[width * height];
		int alpha = 255;

		for (int i = 0; i < data.length; i++) {
			if (i % width == 0) {
				alpha = 255;
			}

			// The color is ORed under the alpha byte, so its top byte should be zero.
			data[i] = (alpha << 24) | color;
			if (i % widthFactor == 0) {
				alpha--;
			}
		}
		
		return Image.createRGBImage(data, width, height, true);
	}
	
}
