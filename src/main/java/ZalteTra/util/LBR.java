package ZalteTra.util;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * A colour image held as lightness L = (R+G+B)/3 and chromaticities
 * r = R/(R+G+B), b = B/(R+G+B); R, G, B in 0..1.
 *
 */
public class LBR {

	private final int width;
	private final int height;
	private final float[] l;
	private final float[] b;
	private final float[] r;

	/**
	 * @param rgb colour image
	 * @param inventBlue take the blue component from the green one when the image has none (old grey images)
	 * @param normalize stretch the lightness to the maximum of 1
	 */
	public LBR(ImageProcessor rgb, boolean inventBlue, boolean normalize) {
		width = rgb.getWidth();
		height = rgb.getHeight();
		int n = width * height;
		byte[][] c = new byte[3][n];
		((ColorProcessor) rgb).getRGB(c[0], c[1], c[2]);
		boolean noBlue = inventBlue;
		for (int i = 0; i < n && noBlue; i++) {
			noBlue = c[2][i] == 0;
		}
		l = new float[n];
		b = new float[n];
		r = new float[n];
		float max = 0;
		for (int i = 0; i < n; i++) {
			float red = (c[0][i] & 0xff) / 255f, green = (c[1][i] & 0xff) / 255f;
			float blue = noBlue ? green : (c[2][i] & 0xff) / 255f;
			float sum = red + green + blue;
			l[i] = sum / 3;
			r[i] = sum > 0 ? red / sum : 1 / 3f;
			b[i] = sum > 0 ? blue / sum : 1 / 3f;
			max = Math.max(max, l[i]);
		}
		for (int i = 0; i < n && normalize && max > 0; i++) {
			l[i] /= max;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	// lightness, changed in place by the background correction
	public float[] getL() {
		return l;
	}

	public float[] getB() {
		return b;
	}

	public float[] getR() {
		return r;
	}

	/**
	 * @return [3][w*h] R, G, B in 0..1
	 */
	public double[][] getRGBarray() {
		double[][] rgb = new double[3][l.length];
		for (int i = 0; i < l.length; i++) {
			rgb[0][i] = 3 * l[i] * r[i];
			rgb[1][i] = 3 * l[i] * (1 - r[i] - b[i]);
			rgb[2][i] = 3 * l[i] * b[i];
		}
		return rgb;
	}
}
