package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * ImageNormalizerWorker
 * 
 * Background task that corrects the background and the colour of each image of a
 * stack, as AnalyzerWorker does before classification.
 *
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {

	private final ImagePlus img;

	public ImageNormalizerWorker(ImagePlus img) {
		this.img = img;
	}

	@Override
	protected List<ImagePlus> doInBackground() throws Exception {
		BGCorrector bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground,
				Parameters.bgPresmoothing);
		ColorCorrector colCorrector = new ColorCorrector();
		ImageStack stack = img.getStack();
		List<ImagePlus> result = new ArrayList<ImagePlus>();
		for (int idx = 1; idx <= stack.getSize() && !isCancelled(); idx++) {
			LBR lbr = bgCorrector.correct(new LBR(stack.getProcessor(idx), Parameters.inventBlue, false));
			result.add(new ImagePlus(stack.getSliceLabel(idx), colCorrector.normalize(lbr)));
		}
		return result;
	}

	/**
	 * Waits for the normalized images.
	 * @return one 3-slice float image (R, G, B) per input image
	 */
	public List<ImagePlus> getResult() {
		try {
			return get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}
}
