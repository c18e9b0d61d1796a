package ZalteTra;

/**
 * What the dialog runs; the names also name its cards.
 *
 */
public enum RunningMode {
	/**
	 * DialogTraining and Processor are both built with one of these modes.
	 */
	ANALYSIS, TRAINING, VALIDATION
}
