/*
 * Drives ExportDialog through its buttons as a user would, then reads back what an export would
 * use. That means the flag bits, the settings object, the file extension from buildExportOptions,
 * and the single or separate movie choice. Each case opens a fresh dialog, clicks Reset, shows the
 * advanced options so every button is visible, sets its choices and presses OK. The tests need a
 * display and are skipped when headless.
 */
package squarebox.catdv.$0;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import squarebox.catdv.$1.Clip;
import squarebox.catdv.$3.$2.ExportManager.ExportOptions;

/** The export dialog's choices as the export sees them: flags, settings and file extension. */
class ExportDialogTest {

	/** The visible button with this text (both cards have some of the same labels). */
	static AbstractButton button(Container c, String text) {
		// Searches the component tree depth-first, and the first visible match wins.
		for (Component k : c.getComponents()) {
			// Skipping a hidden component also skips everything inside it, which keeps the search
			// out of the inactive card.
			if (!k.isVisible())
				continue;
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			// Buttons are Containers too, but they were already matched above; this step descends
			// into panels and the like.
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	static ExportDialog open(Vector clips) {
		ExportDialog d = new ExportDialog(null, clips);
		// Reset comes first, so each case starts from the dialog's reset state rather than
		// whatever choices it opened with.
		button(d, "Reset").doClick();
		AbstractButton adv = button(d, "Advanced options");
		// doClick toggles the box, so it is clicked only when off. A second click would hide the
		// advanced buttons, and button would then return null for them.
		if (!adv.isSelected())
			adv.doClick();
		return d;
	}

	static void ok(ExportDialog d) {
		button(d, "OK").doClick();
		assertFalse(d.isCancelled());
	}

	@Test
	void flagsForEachMode() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ExportDialog d = open(new Vector());
		ok(d);
		// With the reset defaults no flag is set, the extension is .mov and there are no export
		// settings.
		assertEquals(0, d.getFlags());
		assertEquals(".mov", d.buildExportOptions().getExtension());
		assertNull(d.getExportSettings());

		d = open(new Vector());
		button(d, "Use preview if original unavailable").doClick();
		button(d, "Selection within clip (in2/out2)").doClick();
		button(d, "Add timecode track").doClick();
		button(d, "Change aspect ratio to square pixels").doClick();
		ok(d);
		// The four options together give 0x66 (102). The check fixes only their OR, not which bit
		// belongs to which button.
		assertEquals(0x4 | 0x2 | 0x20 | 0x40, d.getFlags());

		d = open(new Vector());
		button(d, "Export low-resolution preview movies (no recompression)").doClick();
		button(d, "Add date & time text track").doClick();
		ok(d);
		assertEquals(0x8 | 0x10, d.getFlags());
		// Preview export carries no settings; recompress, below, has settings but adds no flag.
		assertNull(d.getExportSettings());

		d = open(new Vector());
		button(d, "Recompress (convert original movies to new settings)").doClick();
		ok(d);
		assertEquals(0, d.getFlags());
		assertNotNull(d.getExportSettings());

		// Cancel is found and works without Reset or the advanced view.
		d = new ExportDialog(null, new Vector());
		button(d, "Cancel").doClick();
		assertTrue(d.isCancelled());
	}

	@Test
	void extensionFollowsExporterUnlessExactNames() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Vector clips = new Vector();
		clips.add(new Clip("a", null, null, null, null, null, null, null, Clip.MOVIE, null, null, null, null, false, null, (short) 0, null, null, null, null, null));
		clips.add(new Clip("b", null, null, null, null, null, null, null, Clip.MOVIE, null, null, null, null, false, null, (short) 0, null, null, null, null, null));

		ExportDialog d = open(clips);
		button(d, "Recompress (convert original movies to new settings)").doClick();
		button(d, "Separate movie for each clip").doClick();
		JComboBox combo = (JComboBox) findCombo(d);
		// The items are numeric codes; the one equal to the value named in the comment is chosen,
		// and if none matches the selection stays as it was.
		for (int i = 0; i < combo.getItemCount(); i++)
			if (((Number) combo.getItemAt(i)).intValue() == 0x6D706734) // 'mpg4'
				combo.setSelectedIndex(i);
		ok(d);
		ExportOptions o = d.buildExportOptions();
		// The extension follows the chosen code, and a separate movie for each clip makes
		// isSingleMovie false.
		assertEquals(".mp4", o.getExtension());
		assertFalse(d.isSingleMovie());

		d = open(clips);
		button(d, "Exact clip names").doClick();
		ok(d);
		// With exact clip names the options carry no extension at all.
		assertNull(d.buildExportOptions().getExtension());

		d = open(clips);
		button(d, "Single movie combining all clips").doClick();
		ok(d);
		assertTrue(d.isSingleMovie());
	}

	static Component findCombo(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JComboBox)
				return k;
			// A subtree holding a combo is searched twice, once to test and once to return the
			// result, which is the same component both times.
			if (k instanceof Container && findCombo((Container) k) != null)
				return findCombo((Container) k);
		}
		return null;
	}
}
