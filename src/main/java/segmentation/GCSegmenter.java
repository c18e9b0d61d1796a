package segmentation;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import weka.classifiers.AbstractClassifier;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Classifies each pixel of a normalized image on the features of InstanceMaker.
 *
 */
public class GCSegmenter {

	private final AbstractClassifier classifier;
	private final int width;
	private final int height;

	public GCSegmenter(AbstractClassifier classifier, int width, int height) {
		this.classifier = classifier;
		this.width = width;
		this.height = height;
	}

	/**
	 * @param normalized 3-slice float image (R, G, B)
	 * @return 8-bit image titled like the input, each pixel 255 minus the standard GT level of its class
	 * @throws Exception when the classifier fails
	 */
	public ImagePlus getSegmentationOfFloatStack(ImagePlus normalized) throws Exception {
		ImageStack stack = normalized.getStack();
		float[][] rgb = {(float[]) stack.getPixels(1), (float[]) stack.getPixels(2), (float[]) stack.getPixels(3)};
		Instances set = InstanceMaker.header(1);
		Instance pixel = new DenseInstance(set.numAttributes());
		pixel.setDataset(set);
		// segmentations carry the standard levels whatever GT was read, as Validator reads them
		Parameters.resetGTLevels();
		ByteProcessor bp = new ByteProcessor(width, height);
		for (int i = 0; i < width * height; i++) {
			for (int ch = 0; ch < 3; ch++) {
				pixel.setValue(ch, rgb[ch][i]);
			}
			String label = set.classAttribute().value((int) classifier.classifyInstance(pixel));
			bp.set(i, 255 - Parameters.gtMap.get(Parameters.GT.valueOf(label)));
		}
		return new ImagePlus(normalized.getTitle(), bp);
	}
}
