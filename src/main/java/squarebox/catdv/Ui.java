/*
 * Small dialog, theme and window-state helpers. Messages go through Dialogs.show, so the headless
 * rule lives in one place.
 */
package squarebox.catdv;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Small UI helpers. Messages go to standard error when the JVM is headless.
 */
public class Ui {
	/** True when the look and feel draws light panels. */
	public static boolean isLightTheme() {
		Color c = UIManager.getColor("Panel.background");
		if (c == null)
			return true;
		// Weights red, green and blue as 3, 5 and 2 tenths. A background of 238,238,238 gives 238,
		// which is light, while 60,63,65 gives 62, which is dark.
		return (c.getRed() * 3 + c.getGreen() * 5 + c.getBlue() * 2) / 10 >= 160;
	}

	public static void showInfo(String title, String msg) {
		Dialogs.show(null, title, msg, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showError(Component parent, String title, Exception ex) {
		ex.printStackTrace();
		// Falls back to toString when there is no message, so the dialog still names the
		// exception.
		Dialogs.show(parent, title, ex.getMessage() != null ? ex.getMessage() : ex.toString(), JOptionPane.ERROR_MESSAGE);
	}

	/** Asks the user; true means go ahead. Headless, the answer is yes. */
	public static boolean confirm(String title, String msg) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(title + ": " + msg + " (yes)");
			return true;
		}
		// Cancel and closing the dialog both return false.
		return JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/** Records the open windows' state (the view each shows) in Prefs, for the next flush. */
	public static void persist() {
		Frame[] frames = Frame.getFrames();
		for (int i=0; i<frames.length; i++) {
			// Only displayable catalog windows save their state; disposed frames that getFrames
			// still lists are skipped.
			if (frames[i] instanceof squarebox.catdv.$0.CatalogWindow && frames[i].isDisplayable())
				((squarebox.catdv.$0.CatalogWindow) frames[i]).saveState();
		}
	}

	/** An action listener with a name, for logs. */
	public static abstract class NamedActionAdapter implements ActionListener {
		private String name;

		public NamedActionAdapter(String name) {
			this.name = name;
		}

		/**
		 * Returns the name, so logging the listener prints it.
		 */
		public String toString() {
			return name;
		}
	}
}
