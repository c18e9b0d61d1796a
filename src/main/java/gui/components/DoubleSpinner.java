package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner of a decimal number.
 *
 */
public class DoubleSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	public DoubleSpinner(double init, double min, double max, double step) {
		super(new SpinnerNumberModel(init, min, max, step));
	}

	public double get() {
		return ((Number) getValue()).doubleValue();
	}

	public void set(double value) {
		setValue(value);
	}
}
