package ZalteTra.colorcorrector;

/**
 * One pixel as lightness and chromaticities b, r (0..1).
 *
 */
public class LBRpixel {

	private final double l;
	private final double b;
	private final double r;

	public LBRpixel(double l, double b, double r) {
		this.l = l;
		this.b = b;
		this.r = r;
	}

	public double getL() {
		return l;
	}

	public double getB() {
		return b;
	}

	public double getR() {
		return r;
	}
}
