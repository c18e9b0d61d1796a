package ZalteTra.colorcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;

import java.util.ArrayList;
import java.util.List;

/**
 * The pixels of an image as LBRpixels, in pixel order.
 *
 */
public class LBRlist {

	private final List<LBRpixel> list;

	public LBRlist(ImagePlus img, boolean inventBlue) {
		this(new LBR(img.getProcessor(), inventBlue, false), inventBlue);
	}

	// the blue component of the LBR image is already settled
	public LBRlist(LBR lbr, boolean inventBlue) {
		float[] l = lbr.getL(), b = lbr.getB(), r = lbr.getR();
		list = new ArrayList<LBRpixel>(l.length);
		for (int i = 0; i < l.length; i++) {
			list.add(new LBRpixel(l[i], b[i], r[i]));
		}
	}

	public List<LBRpixel> getLBRList() {
		return list;
	}
}
