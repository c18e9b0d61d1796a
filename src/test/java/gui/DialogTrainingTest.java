/*
 * Drives the ZalteTra dialog on the Swing event thread: switching modes and checking which
 * labelled cards show, choosing folders and classifier files through the real file chooser and
 * overwrite prompt, capturing the About text, restoring settings in a freshly loaded Parameters
 * class, and starting training on bad GT setups. The helpers find components by label text; the
 * file-chooser helpers need the field click to come first, and the dialogs are closed after each
 * test.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import gui.components.DoubleSpinner;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import inputprocessor.TestImages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.collections4.BidiMap;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dialog opened from Plugins &gt; ZalteTra.
 */
public class DialogTrainingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	private static boolean shows(Container dialog, String text) {
		JLabel label = Gui.find(dialog, JLabel.class, l -> text.equals(l.getText()));
		// Labels on a card not in front still exist, so only isShowing tells whether the current
		// mode shows them.
		return label != null && label.isShowing();
	}

	// clicks the path field below the title
	private static void click(Window dialog, String title) {
		PathSelectionPane pane = Gui.find(dialog, PathSelectionPane.class, p -> shows(p, title));
		JTextField field = Gui.find(pane, JTextField.class, f -> true);
		// invokeLater returns at once, so the test thread is free to wait for the chooser that the
		// click opens.
		SwingUtilities.invokeLater(() -> field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
	}

	// answers the file chooser, null cancels it
	private static void choose(File file) throws Exception {
		JFileChooser chooser = Gui.await(JFileChooser.class, c -> true);
		Gui.edt(() -> {
			if (file == null)
				chooser.cancelSelection();
			else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		Gui.edt(() -> {});
	}

	private static void answer(int option) throws Exception {
		// Only the overwrite prompt is answered; setValue on the pane closes it with that option.
		JOptionPane pane = Gui.await(JOptionPane.class, p -> StrDefs.WARN_OWRITE_CLASSIFIER.equals(p.getMessage()));
		Gui.edt(() -> pane.setValue(option));
		Gui.edt(() -> {});
	}

	@Test
	public void modesChangeTitlesAndCards() throws Exception {
		// Neither classifier file exists, so the read check in Evaluation is expected to report
		// SEL_EXISTING.
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(tmp.getRoot(), "none.model").getPath());
		Parameters.setPath(Key.OLD_CLASSIFIER_NAME, new File(tmp.getRoot(), "old.model").getPath());
		Window dialog = Gui.open();
		assertTrue(shows(dialog, StrDefs.INPUT_FOLDER_A) && shows(dialog, StrDefs.CLASSIFIER_READ));
		assertTrue(shows(dialog, StrDefs.HELP_CONTOURS) && shows(dialog, "Pixel size:"));

		Gui.click(dialog, StrDefs.TRAINING);
		assertTrue(shows(dialog, StrDefs.INPUT_FOLDER_TV) && shows(dialog, StrDefs.CLASSIFIER_WRITE));
		assertFalse(shows(dialog, "Pixel size:") || shows(dialog, StrDefs.OUTPUT_FOLDER_A));

		Gui.click(dialog, StrDefs.EVALUATION);
		assertTrue(shows(dialog, StrDefs.OUTPUT_FOLDER_V) && shows(dialog, StrDefs.CLASSIFIER_READ));
		assertEquals(StrDefs.SEL_EXISTING, IJ.getErrorMessage());
	}

	@Test
	public void defaultModeSelectsItsCard() throws Exception {
		// The dialog is built directly in Training mode rather than through Gui.open; its window
		// is then reached through the Run button.
		Gui.edt(() -> new DialogTraining(new Parameters(), RunningMode.TRAINING));
		Window dialog = SwingUtilities.getWindowAncestor(Gui.await(JButton.class, b -> "Run".equals(b.getText())));
		assertTrue(Gui.find(dialog, JRadioButton.class, b -> StrDefs.TRAINING.equals(b.getText())).isSelected());
		assertTrue(shows(dialog, StrDefs.INPUT_FOLDER_TV) && shows(dialog, StrDefs.CLASSIFIER_WRITE));
	}

	@Test
	public void aboutShowsTheCredits() throws Exception {
		Window dialog = Gui.open();
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// About is expected to print its text; System.out is restored in finally so a failing
		// click cannot leave the capture in place.
		System.setOut(new PrintStream(shown, true));
		try {
			Gui.click(dialog, "About");
		} finally {
			System.setOut(out);
		}
		assertTrue(shown.toString().contains(StrDefs.ABOUT));
	}

	@Test
	public void chosenFolderFillsTheFieldAndIsStored() throws Exception {
		Window dialog = Gui.open();
		click(dialog, StrDefs.OUTPUT_FOLDER_A);
		choose(tmp.getRoot());
		Component field = Gui.find(dialog, JTextField.class, f -> tmp.getRoot().getPath().equals(f.getText()));
		assertTrue(field != null);
		assertEquals(tmp.getRoot().getPath(), Parameters.storage.getDir(Key.OUTPUT_A));
	}

	@Test
	public void classifierChooserChecksTheFile() throws Exception {
		File existing = tmp.newFile("islets.model");
		Window dialog = Gui.open();
		Gui.click(dialog, StrDefs.TRAINING);
		click(dialog, StrDefs.CLASSIFIER_WRITE);
		// A folder is refused with WARN_FOLDER_SEL; the next choose comes with no new click, so a
		// chooser is expected to be open again after each refused file.
		choose(tmp.getRoot());
		assertEquals(StrDefs.WARN_FOLDER_SEL, IJ.getErrorMessage());
		choose(existing);
		// Training writes the classifier, so the existing file takes the overwrite branch of
		// ClassifierFile.checkFile, and NO leaves classifierConfirmed false.
		answer(JOptionPane.NO_OPTION);
		assertFalse(Parameters.classifierConfirmed);
		choose(existing);
		answer(JOptionPane.YES_OPTION);
		assertTrue(Parameters.classifierConfirmed);
		assertTrue(Gui.find(dialog, JTextField.class, f -> existing.getPath().equals(f.getText())) != null);

		Gui.click(dialog, StrDefs.ANALYSIS);
		click(dialog, StrDefs.CLASSIFIER_READ);
		// Analysis reads the classifier, so a missing file gets SEL_EXISTING; cancelling
		// afterwards must leave the path confirmed in Training.
		choose(new File(tmp.getRoot(), "missing.model"));
		assertEquals(StrDefs.SEL_EXISTING, IJ.getErrorMessage());
		choose(null);
		assertEquals(existing.getPath(), Parameters.getPath(Key.CLASSIFIER_NAME));
	}

	@Test
	public void settingsAreBackAfterARestart() throws Exception {
		Window dialog = Gui.open();
		DoubleSpinner pixSize = Gui.find(dialog, DoubleSpinner.class, s -> true);
		Gui.edt(() -> pixSize.set(1.25));
		Parameters.setPath(Key.IN_ANALYSIS, tmp.getRoot().getPath());
		Parameters.setPattern(Key.IN_ANALYSIS, "islet");
		Parameters.setPath(Key.CLASSIFIER_NAME, "islets.model");
		Parameters.storage.putString(Key.OPERATOR, "Carol");

		URL[] jars = {Parameters.class.getProtectionDomain().getCodeSource().getLocation(),
				BidiMap.class.getProtectionDomain().getCodeSource().getLocation(),
				ImagePlus.class.getProtectionDomain().getCodeSource().getLocation()};
		// With the platform loader as parent, Parameters and its dependencies load afresh, so
		// their static state is rebuilt from what was stored, as after a restart.
		try (URLClassLoader restarted = new URLClassLoader(jars, ClassLoader.getPlatformClassLoader())) {
			Class<?> parameters = restarted.loadClass(Parameters.class.getName());
			@SuppressWarnings({"unchecked", "rawtypes"})
			Object key = Enum.valueOf((Class) restarted.loadClass(Key.class.getName()), "CLASSIFIER_NAME");
			Method getPath = parameters.getMethod("getPath", key.getClass());
			assertEquals("islets.model", getPath.invoke(null, key));
			// The spinner's 1.25 is expected to come back as the float field dXpixNorm.
			assertEquals(1.25f, parameters.getField("dXpixNorm").get(null));
			assertEquals("Carol", parameters.getField("operator").get(null));
		}
	}

	@Test
	public void typedValueOutOfTheSpinnerLimitsIsNotStored() throws Exception {
		Window dialog = Gui.open();
		DoubleSpinner pixSize = Gui.find(dialog, DoubleSpinner.class, s -> true);
		double stored = Parameters.storage.getDouble(Key.PIXSIZE);
		JTextField field = ((JSpinner.DefaultEditor) pixSize.getEditor()).getTextField();
		Gui.edt(() -> {
			field.setText("12");
			// The listeners are called directly, so the editor handles a focus loss without real
			// focus changes; 12 lies out of the spinner limits.
			for (FocusListener l : field.getFocusListeners()) {
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
		});
		assertEquals(stored, Parameters.storage.getDouble(Key.PIXSIZE), 0);
		assertTrue(pixSize.get() < 10);
	}

	// Run in Training on the temporary folder, which holds the images and their GT
	private Window runTraining(String gtPattern) throws Exception {
		Parameters.setPath(Key.IN_TRAINING, tmp.getRoot().getPath());
		// The empty input pattern together with the GT pattern lets images and GT share the
		// temporary folder.
		Parameters.setPattern(Key.IN_TRAINING, "");
		Parameters.setPattern(Key.GT_DIR, gtPattern);
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(tmp.getRoot(), "new.model").getPath());
		Window dialog = Gui.open();
		Gui.click(dialog, StrDefs.TRAINING);
		Gui.click(dialog, "Run");
		return dialog;
	}

	@Test
	public void gtPatternMatchingNoFileIsTold() throws Exception {
		TestImages.write(tmp.getRoot(), "t1.tif", new int[][] {{120, 120, 30}}, "t1gt.png");
		TestImages.write(tmp.getRoot(), "t2.tif", new int[][] {{120, 120, 30}}, "t2gt.png");
		// No file matches "mask", so no GT name is left; ImgReaderWorker.match then sets
		// INCORRECT_LABEL_COUNT and returns no slice, and Run must be enabled again.
		Window dialog = runTraining("mask");
		assertEquals(StrDefs.INCORRECT_LABEL_COUNT, IJ.getErrorMessage());
		assertTrue(Gui.find(dialog, JButton.class, b -> "Run".equals(b.getText())).isEnabled());
	}

	@Test
	public void trainingInOneFolderNeedsAGtPattern() throws Exception {
		// An empty GT pattern with images and GT in one folder is expected to stop with
		// SAME_DIR_ERROR before any image window opens.
		runTraining("");
		assertEquals(StrDefs.SAME_DIR_ERROR, IJ.getErrorMessage());
		assertEquals(0, WindowManager.getImageCount());
	}
}
