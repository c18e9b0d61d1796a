package segmentation;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * InstanceMaker
 * 
 * Background task that makes the training set: per pixel the normalized R, G, B and
 * the class read from the GT level of the pixel.
 *
 */
public class InstanceMaker extends SwingWorker<Instances, Void> {

	private final List<ImagePlus> normalized;
	private final ImagePlus gt;

	/**
	 * @param normalized one 3-slice float image (R, G, B) per image
	 * @param gt the GT stack, one slice per image
	 */
	public InstanceMaker(List<ImagePlus> normalized, ImagePlus gt) {
		this.normalized = normalized;
		this.gt = gt;
	}

	/** The features of a pixel, R, G, B, and its class, named after Parameters.GT. */
	static Instances header(int capacity) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for (String channel : new String[] {"R", "G", "B"}) {
			attributes.add(new Attribute(channel));
		}
		List<String> classes = Arrays.stream(Parameters.GT.values()).map(x -> x.name()).collect(Collectors.toList());
		attributes.add(new Attribute("class", classes));
		Instances set = new Instances("ZalteTra", attributes, capacity);
		set.setClassIndex(attributes.size() - 1);
		return set;
	}

	@Override
	protected Instances doInBackground() throws Exception {
		Instances set = header(0);
		ImageStack gtStack = gt.getStack();
		for (int idx = 0; idx < normalized.size() && !isCancelled(); idx++) {
			ImageStack stack = normalized.get(idx).getStack();
			float[][] rgb = {(float[]) stack.getPixels(1), (float[]) stack.getPixels(2), (float[]) stack.getPixels(3)};
			ImageProcessor ipGT = gtStack.getProcessor(idx + 1);
			for (int i = 0; i < ipGT.getPixelCount(); i++) {
				Parameters.GT label = Parameters.gtMap.getKey(ipGT.get(i));
				if (label != null)
					set.add(new DenseInstance(1, new double[] {rgb[0][i], rgb[1][i], rgb[2][i], label.toInt()}));
			}
		}
		return set;
	}

	/**
	 * Waits for the training set.
	 * @return the training set
	 */
	public Instances getInstances() {
		try {
			return get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}
}
