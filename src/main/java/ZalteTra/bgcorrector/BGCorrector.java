package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

/**
 * Corrects the uneven illumination of an image.
 *
 */
public interface BGCorrector {

	LBR correct(LBR lbr);
}
