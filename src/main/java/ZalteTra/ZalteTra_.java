package ZalteTra;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/**
 * The class ImageJ calls from Plugins &gt; ZalteTra (see plugins.config).
 *
 */
public class ZalteTra_ implements PlugIn {

	@Override
	public void run(String arg) {
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
	}
}
