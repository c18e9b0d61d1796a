/*
 * Replacement of the outside library genex.lib (not served by any registry),
 * written from the calls ZalteTra makes: reads the image files of a folder with ImageJ.
 */
package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lists the image files (tif, tiff, jpg, jpeg, png) of data.getPath() whose names contain
 * data.getPattern() (when set) and none of the excluded patterns, sorted by name.
 */
public class FileImgReader implements ImageReader {

	private static final FileFilter IMAGES = new FileNameExtensionFilter("Images", "tif", "tiff", "jpg", "jpeg", "png");

	private final List<File> files = new ArrayList<File>();
	private final boolean rgb;

	/**
	 * @param data folder and pattern of the files
	 * @param filter further filter of the files, null for none
	 * @param patternEx patterns that leave a file out
	 * @param rgb convert the images to RGB, else keep their type
	 */
	public FileImgReader(DataAccess data, FileFilter filter, List<String> patternEx, boolean rgb) {
		this.rgb = rgb;
		File[] list = new File(data.getPath()).listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File f : list) {
			String name = f.getName().toLowerCase();
			if (f.isFile() && IMAGES.accept(f) && (filter == null || filter.accept(f))
					&& name.contains(data.getPattern().toLowerCase())
					&& patternEx.stream().noneMatch(p -> name.contains(p)))
				files.add(f);
		}
	}

	@Override
	public int getNImages() {
		return files.size();
	}

	@Override
	public ImagePlus getImage() {
		ImageStack stack = new ImageStack();
		for (File f : files) {
			ImagePlus imp = IJ.openImage(f.getPath());
			if (imp != null)
				stack.addSlice(f.getName(), rgb ? imp.getProcessor().convertToRGB() : imp.getProcessor());
		}
		return stack.size() == 0 ? null : new ImagePlus(files.get(0).getParentFile().getName(), stack);
	}
}
