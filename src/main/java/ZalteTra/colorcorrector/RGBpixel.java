package ZalteTra.colorcorrector;

/**
 * One colour R, G, B on the scale of LBR.getRGBarray().
 *
 */
public class RGBpixel {

	private final double[] pix;

	public RGBpixel(LBRpixel p) {
		this(3 * p.getL() * p.getR(), 3 * p.getL() * (1 - p.getR() - p.getB()), 3 * p.getL() * p.getB());
	}

	public RGBpixel(double r, double g, double b) {
		pix = new double[] {r, g, b};
	}

	public double[] getPix() {
		return pix;
	}
}
