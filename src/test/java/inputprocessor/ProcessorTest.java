/*
 * Calls Processor directly, without the dialog, to check how input images are paired with their GT
 * and which files are read. read() stores the input and GT folders and patterns in the static
 * Parameters, then builds a Processor. It asks for the GT first and passes the GT's slice labels
 * to getImg. getImg returns null when the files cannot be paired, and IJ's last error message
 * names the reason. Windows opened by each test are closed after it.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import gui.Gui;

import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading the images and their GT through Processor, as DialogTraining does.
 */
public class ProcessorTest {

	/**
	 * A fresh folder for each test, so only that test's files are listed.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One islet of radius 30 px at the centre of the 240 × 240 image.
	 */
	private static final int[][] ISLET = {{120, 120, 30}};

	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	// as DialogTraining.getGTandImg
	private static ImagePlus[] read(RunningMode mode, Key key, File dir, String gtPattern) {
		// GT files sit in the same folder as the images. The empty input pattern is contained in
		// every name.
		Parameters.setPath(key, dir.getPath());
		Parameters.setPattern(key, "");
		Parameters.setPath(Key.GT_DIR, dir.getPath());
		Parameters.setPattern(Key.GT_DIR, gtPattern);
		Processor processor = new Processor(new Parameters(), mode);
		ImagePlus gt = processor.getGT();
		// getImg needs the GT's labels, so getGT must be called first. The result is {gt, img}.
		return new ImagePlus[] {gt, processor.getImg(gt.getStack().getSliceLabels())};
	}

	private static String[] labels(ImagePlus img) {
		// The stack's label array can be longer than the number of slices, so it is cut to the
		// stack size.
		return Arrays.copyOf(img.getStack().getSliceLabels(), img.getStackSize());
	}

	@Test
	public void pairsByNameAndResizesForTraining() throws Exception {
		File dir = tmp.getRoot();
		TestImages.write(dir, "x.tif", ISLET, "xgt.png");
		TestImages.write(dir, "y.tif", ISLET, "ygt.png");
		// z.tif has no GT, so it is expected to be left out of training.
		TestImages.write(dir, "z.tif", ISLET, null);
		Parameters.resizeOnRead = true;
		ImagePlus[] read = read(RunningMode.TRAINING, Key.IN_TRAINING, dir, "gt");
		// Reset so later tests read images at full size.
		Parameters.resizeOnRead = false;

		assertArrayEquals(new String[] {"x.tif", "y.tif"}, labels(read[1]));
		// With resizing, the 240-pixel-wide inputs are expected at 60 pixels.
		assertEquals(60, read[1].getWidth());
		assertEquals(60, read[0].getWidth());
		int[] histogram = read[0].getProcessor().getHistogram();
		// 3600 = 60 × 60, so every resized GT pixel must still be 0 or 255, with no blended
		// values.
		assertEquals(3600, histogram[0] + histogram[255]);
	}

	@Test
	public void trainsOnTheImageAlreadyShown() throws Exception {
		File dir = tmp.getRoot();
		TestImages.write(dir, "x.tif", ISLET, "xgt.png");
		// Leaves the images shown. A second Processor with the same settings must still produce
		// training instances.
		read(RunningMode.TRAINING, Key.IN_TRAINING, dir, "gt");
		Processor processor = new Processor(new Parameters(), RunningMode.TRAINING);
		processor.getImg(processor.getGT().getStack().getSliceLabels());
		assertTrue(processor.datasetForTraining().numInstances() > 0);
	}

	@Test
	public void pairsByOrderWhenCountsMatch() throws Exception {
		File dir = tmp.getRoot();
		TestImages.write(dir, "p.tif", ISLET, "mask1.png");
		TestImages.write(dir, "q.tif", ISLET, "mask2.png");
		ImagePlus[] read = read(RunningMode.VALIDATION, Key.IN_EVAL, dir, "mask");
		assertArrayEquals(new String[] {"mask1.png", "mask2.png"}, labels(read[0]));
		assertArrayEquals(new String[] {"p.tif", "q.tif"}, labels(read[1]));
	}

	@Test
	public void refusesUnpairedFiles() throws Exception {
		// Two images and two GT files, but wgt.png matches neither x.tif nor y.tif.
		File dir = tmp.newFolder("names");
		TestImages.write(dir, "x.tif", ISLET, "xgt.png");
		TestImages.write(dir, "y.tif", ISLET, "wgt.png");
		assertNull(read(RunningMode.VALIDATION, Key.IN_EVAL, dir, "gt")[1]);
		assertEquals(StrDefs.INCORRECT_LABEL_COUNT, ij.IJ.getErrorMessage());

		dir = tmp.newFolder("counts");
		// A new folder so the first case's files do not count: here there are two images and one
		// mask.
		TestImages.write(dir, "p.tif", ISLET, "mask1.png");
		TestImages.write(dir, "q.tif", ISLET, null);
		assertNull(read(RunningMode.VALIDATION, Key.IN_EVAL, dir, "mask")[1]);
		assertEquals(StrDefs.FILES_NOT_MATCH, ij.IJ.getErrorMessage());
	}

	@Test
	public void analysisLeavesOutGtAndEarlierResults() throws Exception {
		File dir = tmp.getRoot();
		TestImages.write(dir, "a.tif", ISLET, "agt.png");
		TestImages.write(dir, "b.tif", ISLET, null);
		// Earlier outputs with the output and validation suffixes sit in the input folder.
		for (String result : new String[] {"a.tif_seg.png", "a.tif_val.png"}) {
			Files.copy(new File(dir, "a.tif").toPath(), new File(dir, result).toPath());
		}
		Parameters.setPath(Key.IN_ANALYSIS, dir.getPath());
		// "A" is expected to pick the a-files despite the case difference. The GT, _seg and _val
		// files also contain it and must still be left out.
		Parameters.setPattern(Key.IN_ANALYSIS, "A");
		Parameters.setPattern(Key.GT_DIR, "gt");
		Parameters.setPath(Key.OUTPUT_A, dir.getPath());
		Parameters.setPattern(Key.OUTPUT_A, "_seg");
		Parameters.setPath(Key.VALIDATION, dir.getPath());
		Parameters.setPattern(Key.VALIDATION, "_val");

		ImagePlus img = new Processor(new Parameters(), RunningMode.ANALYSIS).getImg();
		assertArrayEquals(new String[] {"a.tif"}, labels(img));
		// The stack is titled after the folder it was read from.
		assertEquals(dir.getName(), img.getTitle());
	}
}
