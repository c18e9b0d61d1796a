package inputprocessor;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.File;
import java.util.Random;

/**
 * Draws microscope-like images: a pale yellow background lit unevenly, with crimson islets.
 */
public class TestImages {

	/**
	 * @param islets {x, y, radius} of each islet, {x, y, radius, 127} of an exocrine patch
	 * @param gtName name of the GT file to write beside it (0 background, 255 islets, 127 exocrine), or null
	 */
	public static void write(File dir, String name, int[][] islets, String gtName) {
		int w = 240, h = 240;
		ColorProcessor cp = new ColorProcessor(w, h);
		ByteProcessor gt = new ByteProcessor(w, h);
		// The seed comes from the name, so the same name always draws the same noise.
		Random rnd = new Random(name.hashCode());
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int level = 0;
				for (int[] i : islets) {
					// Where shapes overlap, a later entry overwrites an earlier one.
					if ((x - i[0]) * (x - i[0]) + (y - i[1]) * (y - i[1]) <= i[2] * i[2])
						level = i.length > 3 ? i[3] : 255;
				}
				int[] c = level == 255 ? new int[] {150, 60, 70} : level > 0 ? new int[] {120, 150, 190} : new int[] {240, 228, 170};
				// The light falls from 1 at x = 0 to 1 - 0.15 * 239 / 240 ≈ 0.85 at the right
				// edge.
				double light = 1 - 0.15 * x / w;
				int rgb = 0;
				for (int ch = 0; ch < 3; ch++) {
					// Noise of 0 to 4 is added to each channel, and the value is capped at 255.
					rgb = rgb << 8 | (int) Math.min(255, c[ch] * light + rnd.nextInt(5));
				}
				cp.set(x, y, rgb);
				gt.set(x, y, level);
			}
		}
		// The image is saved as an RGB TIFF, and the GT as an 8-bit PNG with levels 0, 127 and
		// 255.
		IJ.saveAsTiff(new ImagePlus(name, cp), new File(dir, name).getPath());
		if (gtName != null)
			new FileSaver(new ImagePlus(gtName, gt)).saveAsPng(new File(dir, gtName).getPath());
	}
}
