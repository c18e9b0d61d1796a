package ZalteTra.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A folder (or file) with the pattern its files are selected by.
 *
 */
public class DataAccess {

	private String path = "";
	private String oldPath = "";
	private String pattern = "";
	private FileFilter filter;

	public DataAccess(String path, String pattern) {
		this.path = path;
		this.pattern = pattern;
	}

	public DataAccess(String file) {
		this(file, "");
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		oldPath = this.path;
		this.path = path;
	}

	// the path before the last setPath
	public String getOldPath() {
		return oldPath;
	}

	// image windows read from a folder bear its name
	public String getOldTitle() {
		return new File(oldPath).getName();
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public FileFilter getFilter() {
		return filter;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}
}
