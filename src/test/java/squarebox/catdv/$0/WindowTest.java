/*
 * Drives CatalogWindow through the same methods its menus call, on catalogs built from clip names
 * or imported from the media files under src/test/resources. Results are read from three places:
 * the window's list model (shown clips), its title (file name, with a star when unsaved) and the
 * catalog beneath. Each test writes files to a fresh temporary folder. Every catalog window still
 * open is closed after each test, so no window carries over.
 */
package squarebox.catdv.$0;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.AttributeListImpl;

import squarebox.catdv.Dialogs;
import squarebox.catdv.Main;
import squarebox.catdv.Prefs;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$1.Clip;
import squarebox.catdv.$1.View;
import squarebox.catdv.$1.ViewRegistry;

/** The catalog window's jobs, driven through its actions as the menus call them. */
class WindowTest {
	/**
	 * A relative path, so the tests must run from the project root.
	 */
	static final File MEDIA = new File("src/test/resources/media");
	@TempDir Path tmp;

	@AfterEach
	void closeAll() {
		// closeWindow is called only on catalog windows that are still displayable.
		for (Frame f : Frame.getFrames())
			if (f instanceof CatalogWindow && f.isDisplayable())
				((CatalogWindow) f).closeWindow();
	}

	CatalogWindow window(String... names) {
		Catalog c = new Catalog();
		for (String n : names) {
			// Each clip is built from an attribute list holding just its NAME.
			AttributeListImpl a = new AttributeListImpl();
			a.addAttribute("NAME", "CDATA", n);
			c.addClip(new Clip(a));
		}
		return new CatalogWindow(c);
	}

	static String names(CatalogWindow w) {
		// Names come from the list model, so hidden clips are left out.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < w.getListModel().getSize(); i++)
			sb.append(i > 0 ? "," : "").append((((BaseClip) w.getListModel().getElementAt(i))).getName());
		return sb.toString();
	}

	static JList list(CatalogWindow w) {
		// The clip JList is the view of the scroll pane that is the content pane's first
		// component.
		return (JList) ((JScrollPane) w.getContentPane().getComponent(0)).getViewport().getView();
	}

	@Test
	void startOpensTheCatalogNamedOnTheCommandLine() throws Exception {
		File f = tmp.resolve("start").toFile();
		window("a", "b").saveAs(f);
		// Main.main with a path opens that catalog in a visible window, and the loop finds it by
		// its file.
		Main.main(new String[] { f.getPath() });
		CatalogWindow found = null;
		for (Frame fr : Frame.getFrames())
			if (fr instanceof CatalogWindow && fr.isVisible() && f.equals(((CatalogWindow) fr).getCatalog().getFile()))
				found = (CatalogWindow) fr;
		assertEquals("a,b", names(found));
		// The title is the file name.
		assertEquals("start", found.getTitle());
	}

	@Test
	void importSaveAsAndReopen() throws Exception {
		CatalogWindow w = window();
		w.importMovies(new File[] { new File(MEDIA, "clip.mov"), new File(MEDIA, "still.jpg") });
		assertEquals("clip,still", names(w));
		// Importing makes the untitled catalog dirty, shown by the star.
		assertEquals("untitled *", w.getTitle());
		File f = tmp.resolve("cat").toFile();
		w.saveAs(f);
		assertEquals("cat", w.getTitle());

		CatalogWindow w2 = window();
		w2.openCatalog(f);
		assertEquals(f, w2.getCatalog().getFile());
		assertEquals("clip,still", names(w2));
		// Reopened clips still have a poster and a media format read from the saved file.
		assertNotNull(w2.getListModel().clipAt(0).getPoster());
		assertEquals("QT Movie", w2.getListModel().clipAt(0).getMedia().getFormatSummary(null).substring(0, 8));

		assertEquals("cat", w2.getTitle());
		w2.getCatalog().setComment("changed");
		assertEquals("cat *", w2.getTitle());
		w2.save();
		assertEquals("cat", w2.getTitle());
		// Saving an already saved catalog leaves Backup of cat beside it.
		assertTrue(new File(tmp.toFile(), "Backup of cat").exists());

		// the close box of the last window remembers its view in the preferences file
		w.closeWindow();
		// Clears the stored window view and writes that out, so a view read back below can only
		// come from closing w2.
		Prefs.setWindowView(null);
		Prefs.flush();
		// With w already closed, w2 is the last window, and it is closed through its close box.
		w2.dispatchEvent(new WindowEvent(w2, WindowEvent.WINDOW_CLOSING));
		// The view is checked after a discard, so it must have been written when w2 closed.
		Prefs.discard();
		assertNotNull(Prefs.getWindowView());
	}

	@Test
	void cutCopyPasteBetweenWindowsDeleteAndMove() {
		CatalogWindow a = window("a1", "a2", "a3"), b = window("b1");
		list(a).setSelectedIndices(new int[] { 0, 2 });
		a.copy();
		b.paste();
		// Pasted clips are appended after b1, and they are copies, not the same objects.
		assertEquals("b1,a1,a3", names(b));
		assertNotSame(a.getListModel().clipAt(0), b.getListModel().clipAt(1));

		list(b).setSelectedIndex(0);
		b.cut();
		a.paste();
		// Cut removes b1 from b, and pasting into a appends it.
		assertEquals("a1,a3", names(b));
		assertEquals("a1,a2,a3,b1", names(a));

		list(a).setSelectedIndices(new int[] { 0, 1 });
		// Moving a1 and a2 to 4, the end, puts them after a3 and b1, and both stay selected.
		a.moveClips(a.getSelectedClips(), 4);
		assertEquals("a3,b1,a1,a2", names(a));
		assertEquals(2, a.getSelectedClips().size());
		// Delete removes the two selected clips from the list and the catalog alike.
		a.delete();
		assertEquals("a3,b1", names(a));
		assertEquals("a3,b1", a.getCatalog().clipAt(0).getName() + "," + a.getCatalog().clipAt(1).getName());
	}

	@Test
	void pastedClipsKeepTheirThumbnailsAfterTheSourceWindowClosed() {
		CatalogWindow a = window(), b = window();
		a.importMovies(new File[] { new File(MEDIA, "clip.mov") });
		list(a).setSelectedIndex(0);
		a.copy();
		// The source window is closed before pasting, so the thumbnails must have travelled with
		// the copied clips.
		a.closeWindow();
		b.paste();
		assertNotNull(b.getListModel().clipAt(0).getPoster());
	}

	@Test
	void hiddenClipsAreLeftOutAndMovesLandBetweenTheShownOnes() {
		CatalogWindow w = window("a", "h", "b", "c");
		((Clip) w.getCatalog().clipAt(1)).setHidden(true);
		assertEquals("a,b,c", names(w));
		Vector v = new Vector();
		v.add(w.getCatalog().clipAt(3));
		// Position 1 is before b in the shown list. In the catalog c lands right before b, after
		// the hidden h, giving a,h,c,b.
		w.moveClips(v, 1);
		assertEquals("a,c,b", names(w));
		assertEquals("h", w.getCatalog().clipAt(1).getName());
		assertEquals("c", w.getCatalog().clipAt(2).getName());
	}

	@Test
	void catalogInfoShowsInfoAndDescribeAndEditsTheComment() {
		CatalogWindow w = window("a", "b");
		CatalogWindow.InfoDialog d = w.catalogInfo();
		// A catalog never saved says so first, and the info includes the clip and view counts.
		assertTrue(d.info.getText().startsWith("Never saved."));
		assertTrue(d.info.getText().contains("Number of clips: 2"));
		assertTrue(d.info.getText().contains("Views: 2"));
		d.comment.setText("shot in May");
		// ok copies the comment field into the catalog.
		d.ok();
		assertEquals("shot in May", w.getCatalog().getComment());
	}

	@Test
	void everyViewDrawsTheClips() {
		CatalogWindow w = window();
		w.importMovies(new File[] { new File(MEDIA, "clip.mov"), new File(MEDIA, "audio.m4a") });
		ListModel views = ViewRegistry.getViewModel();
		// There are at least four predefined views.
		assertTrue(views.getSize() >= 4);
		for (int i = 0; i < views.getSize(); i++) {
			View v = (View) views.getElementAt(i);
			w.showView(v);
			// Views of type 0 use some other renderer; every other type uses CellRenderer.
			assertEquals(v.getType() != 0, list(w).getCellRenderer() instanceof CellRenderer, v.getName());
			for (int row = 0; row < 2; row++) {
				// The first two rows are rendered at their preferred size, row 0 selected, into an
				// offscreen image. BufferedImage rejects a zero width or height, so an empty
				// preferred size fails here.
				java.awt.Component c = list(w).getCellRenderer().getListCellRendererComponent(list(w),
					w.getListModel().getElementAt(row), row, row == 0, false);
				c.setSize(c.getPreferredSize());
				c.paint(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
			}
		}
	}

	@Test
	void detailsShowEveryColumnForTheSelectedClip() {
		CatalogWindow w = window();
		w.importMovies(new File[] { new File(MEDIA, "clip.mov") });
		list(w).setSelectedIndex(0);
		// Compares the open count before and after, since other dialogs may already be counted.
		int open = ClipDetailsDialog.getOpenCount();
		w.details();
		ClipDetailsDialog d = null;
		// The dialog is found among the window's visible owned windows.
		for (java.awt.Window x : w.getOwnedWindows())
			if (x instanceof ClipDetailsDialog && x.isVisible())
				d = (ClipDetailsDialog) x;
		assertEquals(open + 1, ClipDetailsDialog.getOpenCount());
		javax.swing.JTable t = (javax.swing.JTable) ((JScrollPane) d.getContentPane().getComponent(0)).getViewport().getView();
		StringBuffer sb = new StringBuffer();
		// Each row becomes a name=value line, so a row can be found with indexOf.
		for (int r = 0; r < t.getRowCount(); r++)
			sb.append(t.getValueAt(r, 0)).append('=').append(t.getValueAt(r, 1)).append('\n');
		assertTrue(sb.indexOf("Name=clip\n") >= 0, sb.toString());
		assertTrue(sb.indexOf("Video=") >= 0 && sb.indexOf("320x240") > 0, sb.toString());
		d.dispose();
	}
}
