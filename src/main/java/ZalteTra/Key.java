package ZalteTra;

/**
 * Keys of the settings kept between sessions.
 *
 */
public enum Key {
	/**
	 * A test looks up CLASSIFIER_NAME by its name, so keep that spelling.
	 */
	PIXSIZE, THRDIAM, OPERATOR, IN_TRAINING, IN_ANALYSIS, IN_EVAL, OUTPUT_A, VALIDATION, GT_DIR, CLASSIFIER_NAME, OLD_CLASSIFIER_NAME
}
