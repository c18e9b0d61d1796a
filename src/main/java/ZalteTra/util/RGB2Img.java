package ZalteTra.util;

import ij.ImageStack;
import ij.process.ColorProcessor;

/**
 * Turns channel images back into a colour image.
 *
 */
public class RGB2Img {

	/**
	 * @param stack three float slices R, G, B in 0..1
	 * @return the colour image, values out of 0..1 clipped
	 */
	public static ColorProcessor stack2color(ImageStack stack) {
		ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
		int n = cp.getPixelCount();
		byte[][] c = new byte[3][n];
		for (int ch = 0; ch < 3; ch++) {
			float[] px = (float[]) stack.getPixels(ch + 1);
			for (int i = 0; i < n; i++) {
				c[ch][i] = (byte) Math.round(Math.min(1, Math.max(0, px[i])) * 255);
			}
		}
		cp.setRGB(c[0], c[1], c[2]);
		return cp;
	}
}
