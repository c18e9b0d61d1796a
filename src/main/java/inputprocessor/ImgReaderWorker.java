package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingWorker;

/**
 * ImgReaderWorker
 * 
 * Background task that fills an image with the stack of the input images (slice labels
 * are the file names) and shows it. Given the GT file names, only the images that go
 * with them are kept, in GT order.
 *
 */
public class ImgReaderWorker extends SwingWorker<ImageStack, Void> {

	private final boolean resize;
	private final ImagePlus img;
	private final ImagePlus input;
	private final String[] gtNames;
	private String error;
	private boolean filled = false;

	public ImgReaderWorker(boolean resize, ImageReader reader, ImagePlus img, ImagePlus input) {
		this(resize, reader, img, input, null);
	}

	/**
	 * @param resize scale the images by 1/Parameters.xSSampling, 1/Parameters.ySSampling
	 * @param reader the reader the input comes from
	 * @param img image to fill
	 * @param input the images read
	 * @param gtNames file names of the GT, or null
	 */
	public ImgReaderWorker(boolean resize, ImageReader reader, ImagePlus img, ImagePlus input, String[] gtNames) {
		this.resize = resize;
		this.img = img;
		this.input = input;
		this.gtNames = gtNames;
	}

	private static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name).toLowerCase();
	}

	/**
	 * Slices of the input that go with the GT files, in GT order: image1.tif with image1gt.tif
	 * for the GT pattern "gt", else by order when the counts match.
	 */
	private List<Integer> match(ImageStack in) {
		String gtPattern = Parameters.getPattern(Key.GT_DIR).toLowerCase();
		List<String> gts = Arrays.stream(gtNames).filter(x -> Objects.nonNull(x)).collect(Collectors.toList());
		List<String> names = IntStream.rangeClosed(1, in.getSize()).mapToObj(i -> baseName(in.getSliceLabel(i)))
				.collect(Collectors.toList());
		List<Integer> slices = new ArrayList<Integer>();
		if (gts.isEmpty())
			error = StrDefs.INCORRECT_LABEL_COUNT;
		for (String gt : gts) {
			int idx = names.indexOf(baseName(gt).replace(gtPattern, ""));
			if (idx >= 0)
				slices.add(idx + 1);
		}
		if (slices.size() == gts.size())
			return slices;
		if (slices.isEmpty() && gts.size() == in.getSize())
			return IntStream.rangeClosed(1, in.getSize()).boxed().collect(Collectors.toList());
		error = slices.isEmpty() ? StrDefs.FILES_NOT_MATCH : StrDefs.INCORRECT_LABEL_COUNT;
		return new ArrayList<Integer>();
	}

	@Override
	protected ImageStack doInBackground() throws Exception {
		ImageStack in = input.getStack();
		List<Integer> slices = gtNames == null
				? IntStream.rangeClosed(1, in.getSize()).boxed().collect(Collectors.toList())
				: match(in);
		int width = resize ? in.getWidth() / Parameters.xSSampling : in.getWidth();
		int height = resize ? in.getHeight() / Parameters.ySSampling : in.getHeight();
		ImageStack out = new ImageStack(width, height);
		for (int idx : slices) {
			out.addSlice(in.getSliceLabel(idx), in.getProcessor(idx).resize(width, height));
		}
		return out;
	}

	// Processor calls it as soon as the images are read, before Swing does
	@Override
	public synchronized void done() {
		if (filled)
			return;
		filled = true;
		try {
			ImageStack stack = get();
			if (error != null)
				IJ.error(error);
			if (stack.getSize() > 0) {
				img.setStack(stack);
				img.show();
			}
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}
}
