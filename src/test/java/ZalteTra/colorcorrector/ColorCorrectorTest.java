/*
 * Checks on a synthetic tinted image that every pairing of background-pixel method and correction
 * method turns the background grey while the central disc stays darker, through both the ImagePlus
 * and the LBR form of ColorCorrector.normalize. Also checks that a non-RGB image is refused and
 * that ParaboloidCorrector flattens a grey lightness ramp to 1.
 */
package ZalteTra.colorcorrector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.StrDefs;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector.BGPixMethod;
import ZalteTra.colorcorrector.ColorCorrector.CorrectionMethod;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.util.Random;
import java.util.stream.IntStream;

import org.junit.Test;

/**
 * Background and colour correction.
 */
public class ColorCorrectorTest {

	/**
	 * Pixel indices compared: the top-left corner, far outside the disc, and the centre x = y =
	 * 32, which tinted() shifts to offset 0, 0 inside the disc.
	 */
	private static final int BG = 0, OBJECT = 32 * 64 + 32;

	// pale yellow background, a darker brown disc in the middle, a little noise
	private static ColorProcessor tinted() {
		ColorProcessor cp = new ColorProcessor(64, 64);
		Random noise = new Random(1);
		for (int i = 0; i < 64 * 64; i++) {
			int x = i % 64 - 32, y = i / 64 - 32;
			// The disc is x² + y² < 64, radius 8 around the centre; the seeded noise takes 0 to 3
			// off all three channels alike, so every run sees the same pixels.
			cp.set(i, (x * x + y * y < 64 ? 0x786450 : 0xf0e1a0) - noise.nextInt(4) * 0x010101);
		}
		return cp;
	}

	private static void assertGreyAndDarker(String method, double[][] rgb) {
		assertEquals(method, rgb[0][BG], rgb[1][BG], 0.03);
		assertEquals(method, rgb[1][BG], rgb[2][BG], 0.03);
		// Summed over the three channels, background minus object must exceed 0.3 on the 0..1
		// scale.
		double l = IntStream.range(0, 3).mapToDouble(ch -> rgb[ch][BG] - rgb[ch][OBJECT]).sum();
		assertTrue(method, l > 0.3);
	}

	@Test
	public void normalizeTurnsTheBackgroundGrey() {
		for (BGPixMethod bg : BGPixMethod.values()) {
			for (CorrectionMethod correction : CorrectionMethod.values()) {
				ColorCorrector corrector = new ColorCorrector(0.1, 100, bg, correction, false);
				assertGreyAndDarker(bg + " " + correction, corrector.normalize(new ImagePlus("tinted", tinted())));

				ImageStack stack = corrector.normalize(new LBR(tinted(), false, false));
				// Pulls the three float slices back into [3][w*h] so the same assertion serves
				// both forms of normalize.
				double[][] rgb = IntStream.rangeClosed(1, 3)
						.mapToObj(ch -> IntStream.range(0, 64 * 64).mapToDouble(i -> stack.getProcessor(ch).getf(i)).toArray())
						.toArray(double[][]::new);
				assertGreyAndDarker("LBR " + bg + " " + correction, rgb);
			}
		}
	}

	@Test
	public void refusesImagesThatAreNotRGB() {
		try {
			new ColorCorrector().normalize(new ImagePlus("grey", new ByteProcessor(8, 8)));
			// Thrown outside the expected exception type, so it fails the test when the 8-bit
			// image gets through.
			throw new AssertionError("8-bit image accepted");
		} catch (IllegalArgumentException e) {
			assertEquals(StrDefs.NOT_RGB, e.getMessage());
		}
	}

	@Test
	public void paraboloidFlattensALightnessGradient() {
		ColorProcessor cp = new ColorProcessor(64, 64);
		for (int i = 0; i < 64 * 64; i++) {
			// v runs from 100 to 226 along each row; the LBR lightness is v/255, and the corrector
			// divides 255 times that by a background near v, so each value should land near 1.
			int v = 100 + 2 * (i % 64);
			cp.set(i, v << 16 | v << 8 | v);
		}
		float[] l = new ParaboloidCorrector(20, true, true).correct(new LBR(cp, false, false)).getL();
		for (float v : l) {
			assertEquals(1, v, 0.02);
		}
	}
}
