/*
 * Drives the plugin's dialog end to end on drawn images: each test stores its folders, patterns
 * and numbers in the static Parameters, opens the dialog, clicks a mode and Run, then checks the
 * files, windows and error messages left behind. trained() runs Training through the dialog once
 * per class run and keeps the model file, the contour count and the cancel outcome in static
 * fields. The other tests reuse that model. Parameters stay set from one test to the next, so each
 * test sets every key it depends on.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import gui.Gui;

import ij.IJ;
import ij.WindowManager;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.trees.RandomForest;

/**
 * Training, Analysis and Validation run from the dialog on drawn images.
 */
public class JobsTest {

	/**
	 * Shared by the whole class, so the model written by trained() stays on disk for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	// d = 60, 120 and 180 µm at 2 µm a pixel
	private static final int[][] ISLETS = {{50, 50, 15}, {150, 70, 30}, {110, 170, 45}};

	/**
	 * Filled by trained() and read by trainingSavesTheClassifier.
	 */
	private static File classifier;
	private static int contours;
	private static boolean cancelled;

	/**
	 * Trains at most once: a non-null classifier ends the work. The first Run is stopped through
	 * the cancel button to check that nothing is saved. The second Run is let through, and
	 * USE_DATA accepts the training data. A re-enabled Run button marks the end of training.
	 */
	private static synchronized File trained() throws Exception {
		if (classifier == null) {
			File dir = tmp.newFolder("train");
			TestImages.write(dir, "a.tif", ISLETS, "agt.png");
			// The fourth value 127 makes the last circle an exocrine patch, so b holds two islets
			// and one patch.
			TestImages.write(dir, "b.tif", new int[][] {{80, 150, 35}, {180, 60, 25}, {185, 180, 30, 127}}, "bgt.png");
			File file = new File(tmp.getRoot(), "islets.model.gz");
			Parameters.setPath(Key.IN_TRAINING, dir.getPath());
			// An empty pattern is contained in every name, so it does not narrow the listing. The
			// GT pattern "gt" selects agt.png and bgt.png.
			Parameters.setPattern(Key.IN_TRAINING, "");
			Parameters.setPattern(Key.GT_DIR, "gt");
			Parameters.setPath(Key.CLASSIFIER_NAME, file.getPath());
			Window dialog = Gui.open();
			Gui.click(dialog, StrDefs.TRAINING);
			Gui.click(dialog, "Run");
			Gui.edt(Gui.await(JButton.class, b -> StrDefs.CANCEL_SEL.equals(b.getText()))::doClick);
			// True only if Run is enabled again and no model file exists after the cancel.
			cancelled = Gui.find(dialog, JButton.class, b -> "Run".equals(b.getText())).isEnabled() && !file.exists();
			Gui.click(dialog, "Run");
			// The stack is titled after its folder. Its overlay is counted before USE_DATA is
			// clicked.
			contours = WindowManager.getImage(dir.getName()).getOverlay().size();
			Gui.edt(Gui.await(JButton.class, b -> StrDefs.USE_DATA.equals(b.getText()))::doClick);
			Gui.await(JButton.class, b -> "Run".equals(b.getText()) && b.isEnabled());
			// Set last, so a non-null value means the whole sequence finished.
			classifier = file;
		}
		return classifier;
	}

	@After
	public void close() throws Exception {
		// Gui.await searches every showing window, so a dialog left open would be found by the
		// next test.
		Gui.closeAll();
	}

	@Test
	public void trainingSavesTheClassifier() throws Exception {
		// The model is a gzip-compressed Java serialization whose first object must be a
		// RandomForest.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(trained())))) {
			assertTrue(in.readObject() instanceof RandomForest);
		}
		// 3 regions in a.tif plus 3 in b.tif give 6 contours.
		assertEquals(6, contours);
		assertTrue(cancelled);
	}

	@Test
	public void analysisCountsIsletsPerRange() throws Exception {
		Parameters.setPath(Key.CLASSIFIER_NAME, trained().getPath());
		File in = tmp.newFolder("analysis"), out = tmp.newFolder("out");
		TestImages.write(in, "c.tif", ISLETS, null);
		TestImages.write(in, "d.tif", new int[][] {{120, 120, 30}, {60, 190, 20, 127}}, null);
		Parameters.setPath(Key.IN_ANALYSIS, in.getPath());
		Parameters.setPattern(Key.IN_ANALYSIS, "");
		Parameters.setPath(Key.OUTPUT_A, out.getPath());
		// The suffix is appended to the full file name, giving c.tif_seg.png.
		Parameters.setPattern(Key.OUTPUT_A, "_seg");
		Parameters.dXpixNorm = 2;
		Parameters.thrDiam = 20;
		Window dialog = Gui.open();
		Gui.click(dialog, StrDefs.ANALYSIS);
		Gui.click(dialog, "Run");

		assertTrue(new File(out, "c.tif_seg.png").exists() && new File(out, "d.tif_seg.png").exists());
		List<String> rows = Files.readAllLines(new File(out, StrDefs.RICORDI_CSV).toPath());
		// A header plus one row for each of the two images.
		assertEquals(3, rows.size());
		List<String> header = Arrays.asList(rows.get(0).split(","));
		String[] c = rows.get(1).split(",");
		assertEquals("c.tif", c[0]);
		assertEquals("3", c[header.indexOf("Islet number")]);
		// The last 15 columns are the size ranges. The 60, 120 and 180 µm islets put one count
		// each at positions 1, 2 and 3.
		int[] expected = {0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < 15; i++) {
			// The range's header is the assertion message, so a failure names the range.
			assertEquals(header.get(header.size() - 15 + i), "" + expected[i], c[header.size() - 15 + i]);
		}
		// the second image: an islet of 120 µm and an exocrine patch of 80 µm
		String[] d = rows.get(2).split(",");
		// Both drawn regions of d are expected in the count, with one of them in the 50-100 range.
		assertEquals("2", d[header.indexOf("Islet number")]);
		assertEquals("1", d[header.indexOf("50-100")]);
		for (String[] row : new String[][] {c, d}) {
			double prolate = Double.parseDouble(row[header.indexOf("Volume (Prolate) [IE]")]);
			// Drawn circles have equal axes, so the prolate and sphere volumes must agree within
			// 5% of the prolate value.
			assertEquals(Double.parseDouble(row[header.indexOf("Volume (Sphere) [IE]")]), prolate, 0.05 * prolate);
		}
		// 3 contours in c.tif plus 2 in d.tif.
		assertEquals(5, WindowManager.getImage(in.getName()).getOverlay().size());
		Gui.await(JFrame.class, f -> "Histogram".equals(f.getTitle()));
		// The empty task waits until earlier EDT events have run, so a second Histogram frame
		// would already be showing when windows are counted.
		Gui.edt(() -> {});
		assertEquals(1, Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JFrame && "Histogram".equals(((JFrame) w).getTitle())).count());
	}

	@Test
	public void analysisWarnings() throws Exception {
		File in = tmp.newFolder("warn");
		TestImages.write(in, "f.tif", ISLETS, null);
		Parameters.setPath(Key.IN_ANALYSIS, in.getPath());
		Parameters.setPattern(Key.IN_ANALYSIS, "");
		Parameters.setPath(Key.OUTPUT_A, tmp.newFolder("wout").getPath());
		Parameters.dXpixNorm = 2;
		// A threshold of 500 is expected to leave no islet in f.tif.
		Parameters.thrDiam = 500;
		Parameters.setPath(Key.CLASSIFIER_NAME, trained().getPath());
		Window dialog = Gui.open();
		Gui.click(dialog, StrDefs.ANALYSIS);
		Gui.click(dialog, "Run");
		assertEquals("No islets found, check threshold", IJ.getErrorMessage());

		// A model file that is never written. The same dialog runs again, so the classifier path
		// is expected to be read at each Run.
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(in, "none.model").getPath());
		Gui.click(dialog, "Run");
		assertEquals("Classifier not found", IJ.getErrorMessage());
	}

	@Test
	public void validationComparesWithGT() throws Exception {
		Parameters.setPath(Key.CLASSIFIER_NAME, trained().getPath());
		File in = tmp.newFolder("eval"), out = tmp.newFolder("vout");
		TestImages.write(in, "e.tif", ISLETS, "egt.png");
		Parameters.setPath(Key.IN_EVAL, in.getPath());
		Parameters.setPattern(Key.IN_EVAL, "");
		Parameters.setPattern(Key.GT_DIR, "gt");
		Parameters.setPath(Key.OUTPUT_A, out.getPath());
		Window dialog = Gui.open();
		Gui.click(dialog, StrDefs.EVALUATION);
		Gui.click(dialog, "Run");

		List<String> rows = Files.readAllLines(new File(out, "validation.csv").toPath());
		assertEquals(2, rows.size());
		String[] e = rows.get(1).split(",");
		assertEquals("e.tif", e[0]);
		assertTrue(rows.get(1), Double.parseDouble(e[6]) > 0.8 && Double.parseDouble(e[7]) > 0.95);
		// The validation image appears after the CSV, so the test polls for it for up to 100 × 50
		// ms = 5 s.
		for (int i = 0; i < 100 && !new File(out, "e.tif_val.png").exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(new File(out, "e.tif_val.png").exists());
		// The image left current is expected to be RGB.
		assertEquals(24, WindowManager.getCurrentImage().getBitDepth());
	}
}
