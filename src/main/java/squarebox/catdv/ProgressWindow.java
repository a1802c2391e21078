/*
 * A non-modal dialog with two levels of progress. setItem drives the item label and the item bar,
 * which is hidden for a single item. report drives the message label and the main bar. Every
 * update goes through run, which applies it at once and repaints on the event thread, or queues it
 * from any other thread.
 */
package squarebox.catdv;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import squarebox.$0.ProgressMonitor;

/*
	The progress window: an outer level (item, index of count) and the inner progress reported
	through ProgressMonitor. It may be called from any thread.
 */

public class ProgressWindow extends JDialog implements ProgressMonitor {
	private JLabel itemLabel = new JLabel(" ");
	private JLabel messageLabel = new JLabel(" ");
	private JProgressBar itemBar = new JProgressBar();
	private JProgressBar bar = new JProgressBar();

	public ProgressWindow(Frame owner, String title) {
		super(owner, title, false);
		JPanel p = new JPanel(new GridLayout(4, 1, 4, 4));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		p.add(itemLabel);
		p.add(itemBar);
		p.add(messageLabel);
		p.add(bar);
		itemBar.setVisible(false);
		getContentPane().add(p, BorderLayout.CENTER);
		// The user cannot close the window, so its owner must hide or dispose of it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(420, 150);
		setLocationRelativeTo(owner);
	}

	// the outer level: item index (from 0) of count
	public void setItem(final String item, final int index, final int count) {
		run(new Runnable() {
			public void run() {
				// index counts from 0, so index 2 of 5 reads "item  (3 of 5)". A single item shows
				// only its name.
				itemLabel.setText(count > 1 ? item + "  (" + (index + 1) + " of " + count + ")" : item);
				itemBar.setVisible(count > 1);
				itemBar.setMaximum(count);
				itemBar.setValue(index);
			}
		});
	}

	public void report(final String message, final int done, final int total) {
		run(new Runnable() {
			public void run() {
				if (message != null)
					messageLabel.setText(message.length() == 0 ? " " : message);
				// A total of 0 or less makes the bar indeterminate and leaves its maximum and
				// value unchanged.
				bar.setIndeterminate(total <= 0);
				if (total > 0) {
					bar.setMaximum(total);
					bar.setValue(done);
				}
			}
		});
	}

	private void run(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			// The immediate repaint shows progress even while long work keeps the event thread
			// busy.
			getRootPane().paintImmediately(getRootPane().getBounds());
		} else
			SwingUtilities.invokeLater(r);
	}
}
