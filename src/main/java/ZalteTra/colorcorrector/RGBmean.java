package ZalteTra.colorcorrector;

/**
 * Mean colour of packed RGB pixels, R, G, B in 0..1.
 *
 */
public class RGBmean {

	private final double[] sum = new double[3];
	private int n = 0;

	public void add(int rgb) {
		sum[0] += ((rgb >> 16) & 0xff) / 255.0;
		sum[1] += ((rgb >> 8) & 0xff) / 255.0;
		sum[2] += (rgb & 0xff) / 255.0;
		n++;
	}

	public double[] getMean() {
		return new double[] {sum[0] / n, sum[1] / n, sum[2] / n};
	}
}
