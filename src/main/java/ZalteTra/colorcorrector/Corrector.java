package ZalteTra.colorcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;

import java.util.Arrays;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * The colour correction methods of ColorCorrector.CorrectionMethod. Each takes the
 * R, G, B channels ([3][w*h], 0..1) and the reciprocal g of the background colour
 * (or the background colour itself) and returns the corrected channels.
 *
 */
public class Corrector {

	private static double[][] toArray(ImagePlus img) {
		return new LBR(img.getProcessor(), false, false).getRGBarray();
	}

	private static double[] clip(double[] ch, double lo, double hi) {
		for (int i = 0; i < ch.length; i++) {
			ch[i] = Math.min(hi, Math.max(lo, ch[i]));
		}
		return ch;
	}

	private static double[][] clip(double[][] rgb) {
		for (double[] ch : rgb) {
			clip(ch, 0, 1);
		}
		return rgb;
	}

	public double[][] corrNorm(ImagePlus img, double[] g) {
		return corrNorm(toArray(img), g);
	}

	/** Plain normalisation: each channel multiplied by its g. */
	public double[][] corrNorm(double[][] rgb, double[] g) {
		double[][] out = new double[3][];
		for (int ch = 0; ch < 3; ch++) {
			double gc = g[ch];
			out[ch] = DoubleStream.of(rgb[ch]).map(x -> x * gc).toArray();
		}
		return out;
	}

	public double[][] corrIgnoreOutliers(ImagePlus img, double[] g, double outliers) {
		return corrIgnoreOutliers(toArray(img), g, outliers);
	}

	/**
	 * Normalisation; values out of mean +- 3*sqrt(6)*std of each channel (both leaving out
	 * the given fraction of the lowest and of the highest values) are clipped to that interval
	 * and all to 0..1.
	 */
	public double[][] corrIgnoreOutliers(double[][] rgb, double[] g, double outliers) {
		double[][] out = corrNorm(rgb, g);
		for (double[] ch : out) {
			double[] sorted = ch.clone();
			Arrays.sort(sorted);
			int from = (int) (outliers * sorted.length), len = sorted.length - 2 * from;
			double mean = new Mean().evaluate(sorted, from, len);
			double k = 3 * Math.sqrt(6) * new StandardDeviation().evaluate(sorted, from, len);
			clip(ch, Math.max(0, mean - k), Math.min(1, mean + k));
		}
		return out;
	}

	public double[][] corrHueOnly(ImagePlus img, double[] g) {
		return corrHueOnly(toArray(img), g);
	}

	/** Normalisation of the colour only: each pixel keeps its lightness (R+G+B)/3. */
	public double[][] corrHueOnly(double[][] rgb, double[] g) {
		double[][] out = corrNorm(rgb, g);
		for (int i = 0; i < out[0].length; i++) {
			double l = out[0][i] + out[1][i] + out[2][i];
			double f = l > 0 ? (rgb[0][i] + rgb[1][i] + rgb[2][i]) / l : 0;
			for (int ch = 0; ch < 3; ch++) {
				out[ch][i] *= f;
			}
		}
		return out;
	}

	public double[][] corrHueOnlyClip(ImagePlus img, double[] g) {
		return corrHueOnlyClip(toArray(img), g);
	}

	public double[][] corrHueOnlyClip(double[][] rgb, double[] g) {
		return clip(corrHueOnly(rgb, g));
	}

	public double[][] corrClip(ImagePlus img, double[] g) {
		return corrClip(toArray(img), g);
	}

	public double[][] corrClip(double[][] rgb, double[] g) {
		return clip(corrNorm(rgb, g));
	}

	public double[][] corrPiecewise(ImagePlus img, RGBpixel bg) {
		return corrPiecewise(toArray(img), bg);
	}

	/**
	 * Normalisation by the background colour, t = x / bg, piecewise linear: t &lt;= 1 is scaled
	 * by k, the higher tail t &gt; 1 by k/2, with k chosen so that the highest value becomes 1.
	 */
	public double[][] corrPiecewise(double[][] rgb, RGBpixel bg) {
		double[][] out = corrNorm(rgb, DoubleStream.of(bg.getPix()).map(e -> 1.0 / e).toArray());
		double max = Arrays.stream(out).flatMapToDouble(ch -> DoubleStream.of(ch)).max().orElse(1);
		double k = max > 1 ? 2 / (max + 1) : 1;
		for (double[] ch : out) {
			for (int i = 0; i < ch.length; i++) {
				ch[i] = ch[i] <= 1 ? k * ch[i] : k + k / 2 * (ch[i] - 1);
			}
		}
		return out;
	}
}
