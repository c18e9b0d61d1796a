package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import ZalteTra.ZalteTra_;

import ij.WindowManager;

/**
 * Finds and drives the windows of the plugin as a user would.
 */
public class Gui {

	/**
	 * The search is depth first, testing the root before its children in component order. It
	 * returns the first match, or null when none matches.
	 */
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents()) {
				T found = find(c, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits for a showing window that holds a component of the type passing the test. */
	public static <T extends Component> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
		// 400 rounds of 50 ms allow about 20 s before the test fails.
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				// Hidden windows are skipped, because Window.getWindows also lists disposed ones.
				T found = w.isShowing() ? find(w, type, test) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Opens the dialog as Plugins &gt; ZalteTra does. */
	public static Window open() throws Exception {
		// The plugin is started on the event thread, as a menu command would be.
		edt(() -> new ZalteTra_().run(""));
		// The dialog counts as ready once its Run button is enabled.
		return SwingUtilities.getWindowAncestor(await(JButton.class, b -> "Run".equals(b.getText()) && b.isEnabled()));
	}

	public static void click(Window w, String text) throws Exception {
		AbstractButton b = find(w, AbstractButton.class, x -> text.equals(x.getText()));
		edt(b::doClick);
	}

	public static void closeAll() throws Exception {
		edt(() -> {
			// ImageJ image windows are closed first, then every remaining Swing window is
			// disposed.
			WindowManager.closeAllWindows();
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}
}
