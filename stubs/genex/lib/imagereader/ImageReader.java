/*
 * Replacement of the outside library genex.lib (not served by any registry),
 * written from the calls ZalteTra makes: a source of input images.
 */
package genex.lib.imagereader;

import ij.ImagePlus;

public interface ImageReader {

	/** Number of images the reader lists. */
	int getNImages();

	/** All listed images in one stack, each slice labelled with its file name; null when there is none. */
	ImagePlus getImage();
}
