package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A row of buttons: the mode radio buttons, or the Run and About buttons.
 *
 */
public class ButtonGrp extends JPanel {
	private static final long serialVersionUID = 1L;

	public ButtonGrp() {
		super(new MigLayout("ins 0"));
	}

	// the main button takes the width left by the second one
	public void vSetup(JButton main, JButton second) {
		add(main, "growx, push");
		add(second);
	}
}
