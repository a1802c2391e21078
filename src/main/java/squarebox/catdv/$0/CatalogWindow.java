/*
 * Swing frame that shows one Catalog's clips in a JList backed by a ClipListModel and rendered
 * through the current View, with File, Edit, Clip and View menus bound to the methods below. The
 * catalog, its list model and this window's listener registration always change together in
 * setCatalog and are torn down together in closeWindow. Long jobs (open, import, previews, export)
 * start on a new thread through inBackground and run under withProgress, and anything that touches
 * Swing or adds clips is sent back to the event thread through onEdt. Dirty-state events retitle
 * the window, and dragging within the list reorders clips through MoveHandler and moveClips.
 */
package squarebox.catdv.$0;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import squarebox.catdv.ProgressWindow;
import squarebox.catdv.Dialogs;
import squarebox.catdv.Prefs;
import squarebox.catdv.$1.ClipListModel;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.CatalogListener;
import squarebox.catdv.$1.CatalogEvent;
import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$1.CatalogIO;
import squarebox.catdv.$1.Column;
import squarebox.catdv.$1.View;
import squarebox.catdv.$1.ViewRegistry;
import squarebox.catdv.$3.$2.MovieFileImporter;

/*
	The catalog window: the clips of one catalog through the current view, and the menus that
	reach the program's jobs. Actions that would prompt for a file have a form taking the file.
 */

public class CatalogWindow extends JFrame implements ViewHost, CatalogListener {
	/**
	 * Replaced only through setCatalog, which also swaps listModel and moves this window's
	 * listener registration.
	 */
	private Catalog catalog;
	/**
	 * The model the JList shows for catalog. It is closed before its catalog is replaced or the
	 * window closes.
	 */
	private ClipListModel listModel;
	private JList list = new JList();
	private JScrollPane scroller = new JScrollPane(list);
	/**
	 * The view last passed to showView. It may be null when no views are registered, and
	 * setCatalog reapplies it to a new model.
	 */
	private View view;
	/**
	 * Rebuilt by fillViewMenu each time the menu is selected, so it lists the views registered at
	 * that moment.
	 */
	private JMenu viewMenu;

	public CatalogWindow(Catalog catalog) {
		list.setDragEnabled(true);
		// INSERT mode makes drop locations fall between rows, and MoveHandler passes that
		// insertion row to moveClips.
		list.setDropMode(DropMode.INSERT);
		list.setTransferHandler(new MoveHandler());
		// A double-click opens the details of the first selected clip, the same as Clip > Details.
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					details();
			}
		});
		getContentPane().add(scroller, BorderLayout.CENTER);
		setJMenuBar(createMenus());
		// The window listener below handles closing, so a dirty catalog can refuse it through
		// close().
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Ui.persist runs before close(), even if the user then cancels.
				squarebox.catdv.Ui.persist();
				// Prefs are flushed only when close() succeeded, meaning the user did not cancel
				// and any save that was asked for left the catalog clean.
				if (close())
					Prefs.flush();
			}
		});
		// Must come before showView, because a thumbnail renderer is built from listModel. Since
		// view is still null here, setCatalog does not render yet.
		setCatalog(catalog);
		// Uses the view named in Prefs, else the first registered view, else null, which gives a
		// plain list with no columns.
		showView(findView(Prefs.getWindowView()));
		setSize(820, 600);
	}

	private JMenuBar createMenus() {
		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu("File");
		item(m, "New", KeyEvent.VK_N, new ActionListener() { public void actionPerformed(ActionEvent e) { newCatalog(); } });
		item(m, "Open...", KeyEvent.VK_O, new ActionListener() { public void actionPerformed(ActionEvent e) { open(); } });
		item(m, "Save", KeyEvent.VK_S, new ActionListener() { public void actionPerformed(ActionEvent e) { save(); } });
		item(m, "Save As...", 0, new ActionListener() { public void actionPerformed(ActionEvent e) { saveAs(); } });
		m.addSeparator();
		item(m, "Import Movies...", KeyEvent.VK_I, new ActionListener() { public void actionPerformed(ActionEvent e) { importMovies(); } });
		item(m, "Catalog Info", 0, new ActionListener() { public void actionPerformed(ActionEvent e) { catalogInfo().setVisible(true); } });
		m.addSeparator();
		item(m, "Quit", KeyEvent.VK_Q, new ActionListener() { public void actionPerformed(ActionEvent e) { quit(); } });
		mb.add(m);
		m = new JMenu("Edit");
		item(m, "Cut", KeyEvent.VK_X, new ActionListener() { public void actionPerformed(ActionEvent e) { cut(); } });
		item(m, "Copy", KeyEvent.VK_C, new ActionListener() { public void actionPerformed(ActionEvent e) { copy(); } });
		item(m, "Paste", KeyEvent.VK_V, new ActionListener() { public void actionPerformed(ActionEvent e) { paste(); } });
		item(m, "Delete", 0, new ActionListener() { public void actionPerformed(ActionEvent e) { delete(); } });
		mb.add(m);
		m = new JMenu("Clip");
		item(m, "Details", KeyEvent.VK_D, new ActionListener() { public void actionPerformed(ActionEvent e) { details(); } });
		item(m, "Find...", KeyEvent.VK_F, new ActionListener() { public void actionPerformed(ActionEvent e) { find(); } });
		item(m, "Group by...", KeyEvent.VK_G, new ActionListener() { public void actionPerformed(ActionEvent e) { groupBy(); } });
		item(m, "Build Previews", 0, new ActionListener() { public void actionPerformed(ActionEvent e) { buildPreviews(); } });
		item(m, "Export Movies...", KeyEvent.VK_E, new ActionListener() { public void actionPerformed(ActionEvent e) { exportMovies(); } });
		mb.add(m);
		viewMenu = new JMenu("View");
		viewMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) { fillViewMenu(); }
			public void menuDeselected(MenuEvent e) { }
			public void menuCanceled(MenuEvent e) { }
		});
		// Filled now as well, so the menu has items before its first selection event.
		fillViewMenu();
		mb.add(viewMenu);
		return mb;
	}

	/**
	 * Adds an item that calls l. A nonzero key becomes an accelerator with the platform's menu
	 * shortcut modifier, and key 0 leaves the item without one.
	 */
	private void item(JMenu m, String label, int key, ActionListener l) {
		JMenuItem mi = new JMenuItem(label);
		if (key != 0)
			mi.setAccelerator(KeyStroke.getKeyStroke(key, getToolkit().getMenuShortcutKeyMaskEx()));
		mi.addActionListener(l);
		m.add(mi);
	}

	// the stored views, then Customise Views
	private void fillViewMenu() {
		// Cleared first because this runs on every menu selection and would otherwise append a
		// duplicate set of items.
		viewMenu.removeAll();
		// The group keeps a single radio item checked; only an item whose view equals the current
		// view starts checked.
		ButtonGroup group = new ButtonGroup();
		ListModel views = ViewRegistry.getViewModel();
		for (int i=0; i<views.getSize(); i++) {
			// final so each item's listener captures the view for its own row.
			final View v = (View) views.getElementAt(i);
			JRadioButtonMenuItem mi = new JRadioButtonMenuItem(v.getName(), v.equals(view));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showView(v);
				}
			});
			group.add(mi);
			viewMenu.add(mi);
		}
		viewMenu.addSeparator();
		item(viewMenu, "Customise Views...", 0, new ActionListener() { public void actionPerformed(ActionEvent e) { customiseViews(); } });
	}

	// the stored view of that name, else the first
	private View findView(String name) {
		ListModel views = ViewRegistry.getViewModel();
		for (int i=0; i<views.getSize(); i++) {
			// A null name never matches, which refreshViews relies on to fall back to the first
			// view.
			if (((View) views.getElementAt(i)).getName().equals(name))
				return (View) views.getElementAt(i);
		}
		return views.getSize() > 0 ? (View) views.getElementAt(0) : null;
	}

	// ---------- the catalog

	public Catalog getCatalog() {
		return catalog;
	}

	public ClipListModel getListModel() {
		return listModel;
	}

	public Vector getSelectedClips() {
		// A copy of the selection in list order, empty when nothing is selected, so later list
		// changes do not alter what callers hold.
		return new Vector(list.getSelectedValuesList());
	}

	void setCatalog(Catalog c) {
		// Skipped on the constructor's first call, when catalog is still null. Otherwise the old
		// model is closed, this window stops listening, and then the old catalog is closed, in
		// that order.
		if (catalog != null) {
			listModel.close();
			catalog.removeListener(this);
			catalog.close();
		}
		catalog = c;
		listModel = new ClipListModel(c);
		c.addListener(this);
		list.setModel(listModel);
		// view is null during construction, so the first render happens in the constructor's own
		// showView call.
		if (view != null)
			showView(view);
		updateTitle();
	}

	// an untitled, clean, empty catalog can be replaced by an opened one
	private boolean isUnused() {
		return catalog.getFile() == null && !catalog.isDirty() && catalog.clipCount() == 0;
	}

	private void updateTitle() {
		// A dirty catalog named Tapes is titled "Tapes *"; a clean one shows just its name.
		setTitle(catalog.getName() + (catalog.isDirty() ? " *" : ""));
	}

	// list changed: the list model follows the catalog
	public void listChanged(CatalogEvent ce) {
	}

	// clip changed
	public void clipChanged(CatalogEvent ce) {
	}

	// dirty state changed
	public void dirtyChanged(CatalogEvent ce) {
		// Catalog events can come from job threads, so the title update is routed through onEdt.
		onEdt(new Runnable() {
			public void run() {
				updateTitle();
			}
		});
	}

	private static void onEdt(Runnable r) {
		// The direct run matters because invokeAndWait throws when called on the event thread
		// itself.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				// Blocks the calling job thread until r has finished on the event thread.
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				// Any failure, including one thrown by r, is rethrown unchecked with the caught
				// exception's text as its message.
				throw new RuntimeException(e.toString());
			}
		}
	}

	// runs a job away from the event thread, so its progress window paints
	private static void inBackground(Runnable r) {
		// Each call starts its own thread, so jobs started close together run at the same time.
		new Thread(r, "catalog job").start();
	}

	// a job that reports to a progress window
	interface Job { void run(ProgressWindow progress) throws Exception; }

	// runs the job under a progress window titled title; the error it threw, or null
	private Exception withProgress(String title, Job job) {
		// The progress window is created, shown and disposed on whatever thread calls this; the
		// job itself runs on that same thread, blocking until it ends.
		ProgressWindow progress = new ProgressWindow(this, title);
		progress.setVisible(true);
		try {
			job.run(progress);
			return null;
		} catch (Exception e) {
			// The trace is printed here, so callers only need to report the returned exception.
			e.printStackTrace();
			return e;
		} finally {
			// Disposed whether the job finished or threw.
			progress.dispose();
		}
	}

	private File chooseFile(boolean save) {
		// Preselects the catalog's current file when it has one. The method returns null when the
		// user cancels.
		JFileChooser fc = new JFileChooser();
		if (catalog.getFile() != null)
			fc.setSelectedFile(catalog.getFile());
		int r = save ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		return r == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	// ---------- File menu

	public void newCatalog() {
		// Each new catalog gets its own window, and this one is left as it is.
		new CatalogWindow(new Catalog()).setVisible(true);
	}

	public void open() {
		// The chooser runs on the event thread. Only the loading moves to a background thread, so
		// its progress window can paint.
		final File f = chooseFile(false);
		if (f != null)
			inBackground(new Runnable() {
				public void run() {
					openCatalog(f);
				}
			});
	}

	/**
	 * Opens the catalog file here when this window's catalog is unused, else in a new window.
	 */
	public void openCatalog(final File file) {
		// A one-slot array lets the anonymous Job hand the loaded catalog back out.
		final Catalog[] c = new Catalog[1];
		Exception error = withProgress("Open Catalog", new Job() {
			public void run(ProgressWindow progress) throws Exception {
				// Progress starts at 0 of 1 for the single file.
				progress.setItem(file.getName(), 0, 1);
				c[0] = CatalogIO.open(file, progress);
				for (int i=0; i<c[0].clipCount(); i++) // previews are checked once on open
					squarebox.catdv.$3.$2.PreviewManager.findPreviews(c[0].clipAt(i), c[0].clipAt(i).getIn(), c[0].clipAt(i).getOut(), false);
			}
		});
		// On failure only the error is shown, and this window keeps its current catalog.
		if (error != null) {
			Dialogs.error("Open catalog", "Cannot open " + file + ":\n" + error);
			return;
		}
		// Runs on the event thread because it changes Swing state. isUnused is checked there,
		// after loading, so the choice reflects this window as it is at that moment.
		onEdt(new Runnable() {
			public void run() {
				if (isUnused())
					setCatalog(c[0]);
				else
					new CatalogWindow(c[0]).setVisible(true);
			}
		});
	}

	public void save() {
		// A catalog that was never saved has no file yet and goes through the Save As chooser.
		if (catalog.getFile() == null) {
			saveAs();
			return;
		}
		try {
			catalog.save(false);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Dialogs.error("Save catalog", "Cannot save " + catalog.getName() + ":\n" + e);
		}
	}

	public void saveAs() {
		File f = chooseFile(true);
		if (f != null)
			saveAs(f);
	}

	public void saveAs(File file) {
		try {
			// Failures from setFile are reported, and the window stays open either way.
			catalog.setFile(file);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Dialogs.error("Save catalog", "Cannot save " + file + ":\n" + e);
		}
		// Runs even after a failure, so the title matches whatever name and dirty state the
		// catalog now has.
		updateTitle();
	}

	public void importMovies() {
		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(true);
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// Captured for the background thread; the chooser itself is not touched again.
		final File[] files = fc.getSelectedFiles();
		inBackground(new Runnable() {
			public void run() {
				importMovies(files);
			}
		});
	}

	/**
	 * Imports movie and still files; each gives its clips to the catalog.
	 */
	public void importMovies(final File[] files) {
		// Failures are collected one line per file, so the loop carries on past them and they are
		// shown together at the end.
		final StringBuffer errors = new StringBuffer();
		withProgress("Import Movies", new Job() {
			public void run(ProgressWindow progress) {
				for (int i=0; i<files.length; i++) {
					// Progress counts whole files: item i of files.length.
					progress.setItem(files[i].getName(), i, files.length);
					MovieFileImporter importer = null;
					try {
						importer = new MovieFileImporter(files[i], true, progress, null, (short) 0, 0);
						// Clips are built on the job thread but added on the event thread. onEdt
						// waits for that add to finish before the next file starts.
						final Vector clips = importer.buildClips(catalog);
						onEdt(new Runnable() {
							public void run() {
								catalog.addClips(clips);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						errors.append(files[i].getName()).append(": ").append(e).append("\n");
					} finally {
						// Every importer that was created is released, whether building its clips
						// succeeded or not.
						if (importer != null)
							importer.release();
					}
				}
			}
		});
		// The job catches its errors per file, so withProgress's return value is not used here.
		if (errors.length() > 0)
			Dialogs.error("Import Movies", "Some files could not be imported:\n" + errors);
	}

	public InfoDialog catalogInfo() {
		// A new dialog on every call; the caller decides when to show it.
		return new InfoDialog(this);
	}

	/** Catalog information and diagnostics, and the catalog comment to edit. */
	public static class InfoDialog extends JDialog {
		CatalogWindow owner;
		JTextArea info = new JTextArea(), comment = new JTextArea(4, 40);

		InfoDialog(CatalogWindow owner) {
			// false makes the dialog non-modal, so the catalog window stays usable while it is
			// open.
			super(owner, "Catalog Info - " + owner.catalog.getName(), false);
			this.owner = owner;
			// Read-only text: the catalog's info followed by Catalog.describe's output.
			info.setText(owner.catalog.getInfo() + "\n" + Catalog.describe(owner.catalog));
			info.setEditable(false);
			// The background matches the dialog so the read-only text reads like a label.
			info.setBackground(getBackground());
			// Preloaded with the stored comment. Edits reach the catalog only through ok().
			comment.setText(owner.catalog.getComment());
			comment.setLineWrap(true);
			JPanel p = new JPanel(new BorderLayout(4, 4));
			p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			p.add(info, BorderLayout.NORTH);
			p.add(new JLabel("Comment:"), BorderLayout.WEST);
			p.add(new JScrollPane(comment), BorderLayout.CENTER);
			JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
			ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ok(); } });
			cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { dispose(); } });
			JPanel b = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			// Cancel is added first, so in the right-aligned row OK ends up rightmost.
			b.add(cancel);
			b.add(ok);
			p.add(b, BorderLayout.SOUTH);
			getContentPane().add(p);
			pack();
			setLocationRelativeTo(owner);
		}

		void ok() {
			// Only OK writes the comment back; Cancel and closing the dialog both discard the
			// edits.
			owner.catalog.setComment(comment.getText());
			dispose();
		}
	}

	/** Asks to save a dirty catalog, then closes the window; false if the user cancelled. */
	public boolean close() {
		if (catalog.isDirty()) {
			int r = JOptionPane.showConfirmDialog(this, "Save changes to " + catalog.getName() + "?",
				"Close catalog", JOptionPane.YES_NO_CANCEL_OPTION);
			// Dismissing the prompt without choosing counts as Cancel.
			if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION)
				return false;
			if (r == JOptionPane.YES_OPTION) {
				// save() may open Save As, be cancelled or fail. If the catalog is still dirty
				// afterwards, the save did not happen and the window stays open.
				save();
				if (catalog.isDirty())
					return false;
			}
		}
		// A No answer reaches here too and closes without saving.
		closeWindow();
		return true;
	}

	// closes without asking
	void closeWindow() {
		// Same teardown order as in setCatalog, followed by disposing the frame.
		listModel.close();
		catalog.removeListener(this);
		catalog.close();
		dispose();
	}

	public void quit() {
		// State is persisted once, before any window is asked to close.
		squarebox.catdv.Ui.persist();
		Frame[] frames = Frame.getFrames();
		for (int i=0; i<frames.length; i++) {
			// Frame.getFrames also returns frames that were already disposed, so isDisplayable
			// skips those. The first window whose user cancels stops the quit, leaving it and any
			// later windows open, while earlier ones have already closed.
			if (frames[i] instanceof CatalogWindow && frames[i].isDisplayable() && !((CatalogWindow) frames[i]).close())
				return;
		}
		// Reached only after every live catalog window agreed to close.
		Prefs.flush();
	}

	// remembers the view shown, for the next start
	public void saveState() {
		// A missing or unnamed view leaves the stored name unchanged.
		if (view != null && view.getName().length() > 0)
			Prefs.setWindowView(view.getName());
	}

	// ---------- Edit menu

	public void cut() {
		Vector v = getSelectedClips();
		if (v.isEmpty())
			return;
		// The clips go to the clipboard before they are removed, so a later paste can bring them
		// back.
		Dialogs.setClipboard(v);
		catalog.removeClips(v);
	}

	public void copy() {
		Vector v = getSelectedClips();
		if (!v.isEmpty())
			Dialogs.setClipboard(v);
	}

	public void paste() {
		Vector v = Dialogs.getClipboard();
		// A null clipboard means nothing to paste. Pasted clips always go at the end, at index
		// clipCount.
		if (v != null)
			catalog.pasteClips(v, catalog.clipCount());
	}

	public void delete() {
		Vector v = getSelectedClips();
		if (!v.isEmpty())
			catalog.removeClips(v);
	}

	// moves the clips before the clip at this row of the list (or to the end), keeping them selected
	public void moveClips(Vector clips, int row) {
		// The drop position is a list row, so catalogIndex turns it into a catalog position before
		// the move.
		catalog.moveClips(clips, listModel.catalogIndex(row));
		// The moved clips are reselected at their new rows. Clips the list does not show (index
		// below 0) are skipped.
		list.clearSelection();
		for (int i=0; i<clips.size(); i++) {
			int ix = listModel.indexOf((BaseClip) clips.elementAt(i));
			if (ix >= 0)
				list.addSelectionInterval(ix, ix);
		}
	}

	/** Dragging selected clips within the list moves them. */
	class MoveHandler extends TransferHandler {
		/**
		 * Set when a drag starts and cleared when it ends. canImport requires it, so only drags
		 * that started in this list can drop.
		 */
		private Vector dragged;

		public int getSourceActions(JComponent c) {
			// Only moving is offered, never copying.
			return MOVE;
		}

		protected Transferable createTransferable(JComponent c) {
			dragged = getSelectedClips();
			// The transferable is only a label such as "3 clips". The clips themselves travel in
			// the dragged field, so a drop outside the list gets just that text.
			return new StringSelection(dragged.size() + " clips");
		}

		public boolean canImport(TransferSupport s) {
			// Refuses clipboard pastes (not a drop) and drags that did not start in this list.
			return s.isDrop() && dragged != null;
		}

		public boolean importData(TransferSupport s) {
			if (!canImport(s))
				return false;
			// importData runs before exportDone, so dragged is still set here. getIndex is the
			// insertion row given by INSERT mode.
			moveClips(dragged, ((JList.DropLocation) s.getDropLocation()).getIndex());
			return true;
		}

		protected void exportDone(JComponent c, Transferable t, int action) {
			// Runs after every drag, whether it was dropped or cancelled.
			dragged = null;
		}
	}

	// ---------- Clip menu

	public void details() {
		Vector v = getSelectedClips();
		if (!v.isEmpty())
			new ClipDetailsDialog(this, (BaseClip) v.elementAt(0)).setVisible(true);
	}

	public void find() {
		// the list's filter edited in a dialog; OK shows only the clips it passes
		final Vector sel = getSelectedClips();
		FilterEditPanel panel = new FilterEditPanel();
		// The FieldSet gives the panel this window's catalog. The ClipSource, present only when a
		// clip is selected, gives the first selected clip.
		panel.setup(new squarebox.catdv.$1.FieldSet() {
			public Catalog getCatalog() { return CatalogWindow.this.getCatalog(); }
		}, getListModel().getFilter(), sel.isEmpty() ? null : new squarebox.catdv.$1.ClipSource() {
			public BaseClip getClip() { return (BaseClip) sel.elementAt(0); }
		});
		final JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// Pressing Enter in the panel's text sets the pane's value to OK, which closes the dialog
		// as if OK had been clicked.
		panel.addTextActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { pane.setValue(JOptionPane.OK_OPTION); }
		});
		// The dialog from createDialog is modal, so this call blocks until it closes.
		pane.createDialog(this, "Find Clips").setVisible(true);
		// The value is an Integer only for a button choice, and null or something else when the
		// dialog was closed, so only an explicit OK applies the new filter.
		if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
			getListModel().setFilter(panel.getFilter());
	}

	public void groupBy() {
		new GroupDialog(this).setVisible(true);
	}

	public void buildPreviews() {
		final Vector clips = getSelectedClips();
		// An empty selection does nothing. The selection is captured before the thread starts, so
		// later selection changes do not affect the job.
		if (!clips.isEmpty())
			inBackground(new Runnable() {
				public void run() {
					buildPreviews(clips);
				}
			});
	}

	/** Builds the missing preview movies of the clips in the preview directory. */
	public void buildPreviews(final Vector clips) {
		Exception error = withProgress("Build Previews", new Job() {
			public void run(ProgressWindow progress) throws Exception {
				// The first clip that throws ends the loop, and the clips after it are not
				// processed.
				for (int i=0; i<clips.size(); i++)
					squarebox.catdv.$3.$2.PreviewManager.createPreviews((BaseClip) clips.elementAt(i), progress);
			}
		});
		if (error != null)
			Dialogs.error("Build Previews", error.getMessage() != null ? error.getMessage() : error.toString());
	}

	/**
	 * Asks for the export options, then for a movie file (one movie) or a folder (a movie per
	 * clip), and exports the selected clips there.
	 */
	public void exportMovies() {
		final Vector clips = new Vector();
		Vector v = getSelectedClips();
		// Only Clip instances are exported and other selected items are dropped; if none remain,
		// nothing happens.
		for (int i=0; i<v.size(); i++)
			if (v.elementAt(i) instanceof squarebox.catdv.$1.Clip)
				clips.addElement(v.elementAt(i));
		if (clips.isEmpty())
			return;
		ExportDialog d = new ExportDialog(this, clips);
		// Packed before centering, so setLocationRelativeTo uses the dialog's real size.
		d.pack();
		d.setLocationRelativeTo(this);
		d.setVisible(true);
		if (d.isCancelled())
			return;
		final squarebox.catdv.$3.$2.ExportManager.ExportOptions opts = d.buildExportOptions();
		// A single clip always goes to one file, even when the dialog asked for separate movies.
		boolean one = d.isSingleMovie() || clips.size() == 1;
		JFileChooser fc = new JFileChooser();
		if (one) {
			String ext = opts.getExtension();
			// Suggests the first clip's name with the options' extension text appended directly,
			// or nothing appended when the options give no extension.
			fc.setSelectedFile(new File(((BaseClip) clips.elementAt(0)).getName() + (ext == null ? "" : ext)));
		} else
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showDialog(this, "Export") != JFileChooser.APPROVE_OPTION)
			return;
		final File dest = fc.getSelectedFile();
		inBackground(new Runnable() {
			public void run() {
				// !one becomes the separate flag: true means dest is a folder that gets one movie
				// per clip.
				exportMovies(clips, opts, dest, !one);
			}
		});
	}

	/** Exports the clips into the movie file dest, or, when separate, into the folder dest, a movie per clip. */
	public void exportMovies(final Vector clips, final squarebox.catdv.$3.$2.ExportManager.ExportOptions opts, final File dest,
			final boolean separate) {
		Exception error = withProgress("Export Movies", new Job() {
			public void run(ProgressWindow progress) throws Exception {
				squarebox.catdv.$3.$2.ExportManager.export(clips, opts, dest, separate, progress);
			}
		});
		if (error != null)
			Dialogs.error("Export Movies", "Cannot export to " + dest + ":\n" + error);
	}

	// ---------- View menu

	public void customiseViews() {
		CustomiseViewsDialog d = new CustomiseViewsDialog(this);
		// Packed before centering, so the dialog is placed by its real size.
		d.pack();
		d.setLocationRelativeTo(this);
		d.setVisible(true);
	}

	/**
	 * List views show the columns as text; the thumbnail view types draw cells with CellRenderer.
	 */
	public void showView(View v) {
		view = v;
		// Type 0, or no view at all, gets the column-row renderer. Any other type gets
		// CellRenderer in a wrapping grid.
		if (v == null || v.getType() == 0) {
			ListRow row = new ListRow(v);
			list.setCellRenderer(row);
			list.setLayoutOrientation(JList.VERTICAL);
			// Eight visible rows in list layout. The -1 below lets HORIZONTAL_WRAP fit as many
			// cells per row as the width allows.
			list.setVisibleRowCount(8);
			// The header row of column labels sits above the list. It is removed for the grid,
			// which has no columns.
			scroller.setColumnHeaderView(row.header());
		} else {
			list.setCellRenderer(new CellRenderer(listModel, v));
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.setVisibleRowCount(-1);
			scroller.setColumnHeaderView(null);
		}
	}

	public void refreshViews() {
		// Re-renders the current view if it is still registered, since its columns or size may
		// have changed. Otherwise it falls back to the first view through findView(null).
		ListModel views = ViewRegistry.getViewModel();
		for (int i=0; i<views.getSize(); i++) {
			if (views.getElementAt(i).equals(view)) {
				showView(view);
				return;
			}
		}
		showView(findView(null));
	}

	/** A list view row: each column's text (or icon) in its width. */
	static class ListRow extends JPanel implements ListCellRenderer {
		/**
		 * Empty when view is null, so no cells are built and cell() never reads the null view.
		 */
		private Column[] columns;
		/**
		 * One label per column, reused for every row the renderer paints.
		 */
		private JLabel[] labels;
		private View view;

		ListRow(View view) {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			this.view = view;
			columns = view == null ? new Column[0] : view.getColumns();
			labels = new JLabel[columns.length];
			// wide spacing (size 1) gives taller rows
			int pad = (view != null && view.getSize() == 1) ? 5 : 1;
			// The pad value gives 5-pixel top and bottom borders for wide spacing and 1 otherwise.
			for (int i=0; i<columns.length; i++) {
				labels[i] = cell(i, pad);
				add(labels[i]);
			}
		}

		private JLabel cell(int i, int pad) {
			JLabel l = new JLabel();
			l.setBorder(BorderFactory.createEmptyBorder(pad, 4, pad, 4));
			java.awt.FontMetrics fm = l.getFontMetrics(l.getFont());
			// a stored width, else the column's length in characters
			int w = view.widthOf(columns[i]);
			// The fallback is the column's default for the width of 'n', at least 15, plus 8 for
			// the 4-pixel left and right borders; a default of 60 gives 68.
			if (w <= 0)
				w = Math.max(columns[i].defaultWidth(fm.charWidth('n')), 15) + 8;
			// The height is the font height, at least 16, plus the top and bottom pad. A 15-pixel
			// font with pad 5 gives 16+10 = 26.
			l.setPreferredSize(new Dimension(w, Math.max(fm.getHeight(), 16) + 2 * pad));
			return l;
		}

		JComponent header() {
			// Header cells use the same widths with pad 2, so labels line up over the row columns.
			JPanel h = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			for (int i=0; i<columns.length; i++) {
				JLabel l = cell(i, 2);
				l.setText(columns[i].getLabel());
				h.add(l);
			}
			return h;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
			// One panel serves every row, so each call resets the text, icon and colour of every
			// label.
			BaseClip clip = (BaseClip) value;
			for (int i=0; i<columns.length; i++) {
				try {
					// Kind-5 columns show the Icon from valueFor and no text. All other columns
					// show textFor's text with the icon cleared.
					if (columns[i].getKind() == 5) {
						labels[i].setText(null);
						labels[i].setIcon((Icon) columns[i].valueFor(clip));
					} else {
						labels[i].setIcon(null);
						labels[i].setText(columns[i].textFor(clip));
					}
				} catch (RuntimeException e) {
					// A failing column shows "* ERROR *" instead of stopping the whole list from
					// painting.
					labels[i].setText("* ERROR *");
				}
				labels[i].setForeground(selected ? list.getSelectionForeground() : list.getForeground());
			}
			// Selected rows use the list's selection colour. Unselected even rows use the list
			// background and odd rows a fixed light tint.
			setBackground(selected ? list.getSelectionBackground() : (index % 2 == 0 ? list.getBackground() : new Color(242, 242, 246)));
			return this;
		}
	}
}
