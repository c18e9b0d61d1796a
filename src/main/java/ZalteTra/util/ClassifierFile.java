package ZalteTra.util;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Checks a classifier file chosen for writing (training) or reading.
 *
 */
public class ClassifierFile {

	/**
	 * @param file the chosen file
	 * @return its path, or "" when it is refused
	 */
	public static String checkFile(File file) {
		if (file.isDirectory()) {
			IJ.error(StrDefs.WARNING, StrDefs.WARN_FOLDER_SEL);
			return "";
		}
		if (Parameters.classifierOwriteCheck) {
			Parameters.classifierConfirmed = !file.exists() || JOptionPane.showConfirmDialog(null,
					StrDefs.WARN_OWRITE_CLASSIFIER, StrDefs.CONFIRMATION, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			return Parameters.classifierConfirmed ? file.getPath() : "";
		}
		if (!file.exists()) {
			IJ.error(StrDefs.WARNING, StrDefs.SEL_EXISTING);
			return "";
		}
		return file.getPath();
	}
}
