package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import genex.lib.imagereader.FileImgReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * GTReader
 * 
 * Background task that reads the GT files of the GT folder matching the GT pattern
 * into an 8-bit stack, slice labels are the file names.
 *
 */
public class GTReader extends SwingWorker<ImagePlus, Void> {

	private final boolean resize;
	private boolean colorGT = false;

	/**
	 * @param params parameters
	 * @param resize scale the GT like the images, without interpolation
	 */
	public GTReader(Parameters params, boolean resize) {
		this.resize = resize;
	}

	@Override
	protected ImagePlus doInBackground() throws Exception {
		ImagePlus in = new FileImgReader(Parameters.getData(Key.GT_DIR), null, new ArrayList<String>(), false).getImage();
		// no GT file: a blank image without slice labels, so that no image goes with it
		if (in == null)
			return new ImagePlus("", new ByteProcessor(1, 1));
		colorGT = in.getBitDepth() == 24;
		ImageStack stack = in.getStack();
		int width = resize ? in.getWidth() / Parameters.xSSampling : in.getWidth();
		int height = resize ? in.getHeight() / Parameters.ySSampling : in.getHeight();
		ImageStack out = new ImageStack(width, height);
		for (int idx = 1; idx <= stack.getSize(); idx++) {
			ImageProcessor ip = stack.getProcessor(idx).convertToByte(false);
			ip.setInterpolationMethod(ImageProcessor.NONE);
			out.addSlice(stack.getSliceLabel(idx), ip.resize(width, height));
		}
		return new ImagePlus(in.getTitle(), out);
	}

	/**
	 * Waits for the GT stack.
	 * @return the GT stack
	 */
	public ImagePlus getGT() {
		try {
			ImagePlus gt = get();
			if (colorGT)
				IJ.error(StrDefs.WARNING, StrDefs.RGB_GT_WARN);
			return gt;
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			if (!(e instanceof CancellationException))
				e.printStackTrace();
		}
	}
}
