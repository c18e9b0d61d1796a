package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner of a decimal number.
 *
 */
public class DoubleSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	private final double min;
	private final double max;

	public DoubleSpinner(double init, double min, double max, double step) {
		super(new SpinnerNumberModel(init, min, max, step));
		this.min = min;
		this.max = max;
	}

	public double get() {
		return ((Number) getValue()).doubleValue();
	}

	// a value out of the limits is not taken, as by the arrows and the editor
	public void set(double value) {
		if (value >= min && value <= max)
			setValue(value);
	}
}
