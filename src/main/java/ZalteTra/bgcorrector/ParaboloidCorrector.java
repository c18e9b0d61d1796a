package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

/**
 * Flattens the lightness by the rolling-paraboloid background of ImageJ: the lightness
 * is divided by its background, which turns the background lightness to 1. The radius
 * is taken on the 0..255 scale of 8-bit images.
 *
 */
public class ParaboloidCorrector implements BGCorrector {

	private final double radius;
	private final boolean lightBackground;
	private final boolean presmoothing;

	public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmoothing) {
		this.radius = radius;
		this.lightBackground = lightBackground;
		this.presmoothing = presmoothing;
	}

	@Override
	public LBR correct(LBR lbr) {
		float[] l = lbr.getL();
		float[] bg = new float[l.length];
		for (int i = 0; i < l.length; i++) {
			bg[i] = 255 * l[i];
		}
		new BackgroundSubtracter().rollingBallBackground(new FloatProcessor(lbr.getWidth(), lbr.getHeight(), bg),
				radius, true, lightBackground, true, presmoothing, true);
		for (int i = 0; i < l.length; i++) {
			l[i] = bg[i] > 0 ? 255 * l[i] / bg[i] : 0;
		}
		return lbr;
	}
}
