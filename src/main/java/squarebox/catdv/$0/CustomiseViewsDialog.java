/*
 * Runs a modal dialog with four tabs: the list of stored views, a detail editor for one view's
 * name, type, size and columns, a table of user-defined columns, and the stored pick-list values
 * for a chosen column. Every switch to another view goes through showView, which first commits the
 * previous view through commitCurrent, isDirty and saveView, and then loads the new view into the
 * toggles, radio buttons and the two column list models. The fields viewName, viewType and
 * viewSize hold the values last loaded or saved, and isDirty compares the controls against them.
 * OK and window closing commit the view and save preferences, Cancel discards preferences, and
 * Apply commits the view and passes it to the owning frame.
 */
package squarebox.catdv.$0;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import squarebox.catdv.Prefs;
import squarebox.catdv.Ui;

/**
	Dialog for customising stored views, user-defined columns and pick lists.
*/
public class CustomiseViewsDialog extends JDialog
{
	
	/**
	 * Null when the owning frame is not a ViewHost; Apply is then disabled, useView previews
	 * nothing and refreshPickList passes no catalog.
	 */
	private ViewHost owner;
	
	private JTabbedPane tabs;
	private JPanel detailPanel;
	private JList viewList, availableList;
	/**
	 * Package-private so ColumnRenderer can tell when it is painting this list; the move buttons
	 * call its moveUp and moveDown.
	 */
	squarebox.$0.ViewList selectedList;
	private JTextField nameField;
	private JButton addFieldsButton = new IconButton("right.gif", "Add selected fields");
	private JButton removeFieldsButton = new IconButton("left.gif", "Remove selected fields");
	private JButton copyViewButton = new JButton("Copy view");
	private JButton newViewButton = new JButton("New view");
	private JButton editViewButton = new JButton("Edit view");
	private JButton deleteViewButton = new JButton("Delete view");
	private JButton restoreDefaultsButton = new JButton("Restore default views");
	private JButton okButton = new JButton("OK");
	private JButton cancelButton = new JButton("Cancel");
	private JButton applyButton = new JButton("Apply");
	private JButton moveUpButton = new IconButton("up.gif", "Rearrange order (move up)");
	private JButton moveDownButton = new IconButton("down.gif", "Rearrange order (move down)");
	
	private JButton addColumnButton = new JButton("Add");
	private JButton removeColumnButton = new JButton("Remove");
	private JToggleButton listViewToggle, thumbTextToggle, textBelowToggle, iconOnlyToggle;
	/**
	 * Selecting this hidden member of the type group deselects the four visible toggles, so
	 * getViewType returns -1 and isDirty and saveView do nothing.
	 */
	private JToggleButton noTypeToggle = new JRadioButton(""); // never visible
	private JRadioButton smallRadio = new JRadioButton("Small");
	private JRadioButton mediumRadio = new JRadioButton("Medium");
	private JRadioButton largeRadio = new JRadioButton("Large");
	private JRadioButton hugeRadio = new JRadioButton("Huge");
	/**
	 * The hidden counterpart for the size group: selecting it makes getViewSize return -1.
	 */
	private JRadioButton noSizeRadio = new JRadioButton(""); // not visible
	private JPanel sizePanel;
	private JPanel spacingPanel;
	private JRadioButton normalRadio = new JRadioButton("Normal");
	private JRadioButton wideSpacingRadio = new JRadioButton("Wide spacing");
	private JTextField hintField;
	
	private JTable columnTable;
	private squarebox.$0.PickListCombo pickListCombo;
	private JList pickValuesList;
	
	// Views already edited, so the warning about changing the view type is only shown once per view.
	private java.util.Hashtable changedViews = new java.util.Hashtable();
	// views are dirty if their name, type or size is different from the view values
	private int viewType, viewSize;
	private String viewName;
	/**
	 * The registry's view model; the constructor casts it to DefaultListModel to build viewList.
	 */
	private javax.swing.ListModel allViews;
	
	/**
	 * selectedColumns is the edited column order for currentView, and availableColumns holds the
	 * default columns that are not in it.
	 */
	private DefaultListModel availableColumns, selectedColumns;
	/**
	 * The view shown on the detail tab; type and size changes are written into it at once, while
	 * name and columns reach it only through saveView.
	 */
	private squarebox.catdv.$1.View currentView;
	/**
	 * Widths keyed by Column, set by importWidths; while non-null isDirty reports true, and it is
	 * cleared only after a successful save.
	 */
	private java.util.Hashtable importedWidths;
	private ColumnTableModel tableModel;
	
	public CustomiseViewsDialog(Frame owner)
	{
		super(owner, "Customise Views", true);
		this.owner = (owner instanceof ViewHost) ? (ViewHost) owner : null;
		setResizable(false);
		
		// The shared registry model, so views added, deleted or restored there appear in viewList.
		allViews = squarebox.catdv.$1.ViewRegistry.getViewModel();
		availableColumns = new DefaultListModel();
		selectedColumns = new DefaultListModel();
		hintField = new JTextField("");
		hintField.setEditable(false);
		hintField.setOpaque(false);

		viewList = new squarebox.$0.ViewList((DefaultListModel)allViews, true);
		viewList.setCellRenderer(new ViewRenderer());
		availableList = new ColumnList(availableColumns, false, hintField);
		availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		selectedList = new ColumnList(selectedColumns, true, hintField);
		selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// One renderer serves both column lists; it greys out entries only when painting
		// selectedList.
		ColumnRenderer cr = new ColumnRenderer(this);
		availableList.setCellRenderer(cr);
		selectedList.setCellRenderer(cr);

		nameField = new JTextField();
		Insets buttonMargin = new Insets(2, 4, 2, 4);
		ImageIcon icon;
		// Icons are loaded by name through the system class loader.
		icon = new ImageIcon(ClassLoader.getSystemResource("listView.gif"));
		listViewToggle = new JToggleButton("List view", icon);
		listViewToggle.setMargin(buttonMargin);
		icon = new ImageIcon(ClassLoader.getSystemResource("textBeside.gif"));
		thumbTextToggle = new JToggleButton("Thumbnail & text", icon);
		thumbTextToggle.setMargin(buttonMargin);
		icon = new ImageIcon(ClassLoader.getSystemResource("textBelow.gif"));
		textBelowToggle = new JToggleButton("Text below", icon);
		textBelowToggle.setMargin(buttonMargin);
		icon = new ImageIcon(ClassLoader.getSystemResource("iconOnly.gif"));
		iconOnlyToggle = new JToggleButton("Thumbnail only", icon);
		iconOnlyToggle.setMargin(buttonMargin);
		ActionListener typeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTypeChanged();
			}
		};
		listViewToggle.addActionListener(typeListener);
		thumbTextToggle.addActionListener(typeListener);
		textBelowToggle.addActionListener(typeListener);
		iconOnlyToggle.addActionListener(typeListener);
		// Both the size radios and the list-spacing radios end in onSizeChanged, because
		// getViewSize maps wide spacing to 1 and normal spacing to 0.
		ActionListener sizeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSizeChanged();
			}
		};
		smallRadio.addActionListener(sizeListener);
		mediumRadio.addActionListener(sizeListener);
		largeRadio.addActionListener(sizeListener);
		hugeRadio.addActionListener(sizeListener);
		normalRadio.addActionListener(sizeListener);
		wideSpacingRadio.addActionListener(sizeListener);

		ButtonGroup bg = new ButtonGroup();
		bg.add(listViewToggle);
		bg.add(thumbTextToggle);
		bg.add(textBelowToggle);
		bg.add(iconOnlyToggle);
		bg.add(noTypeToggle);
		// Size and spacing radios share one group, so selecting Normal also deselects a hidden
		// Medium, and exactly one of the six (or the hidden one) is selected.
		bg = new ButtonGroup();
		bg.add(smallRadio);
		bg.add(mediumRadio);
		bg.add(largeRadio);
		bg.add(hugeRadio);
		bg.add(normalRadio);
		bg.add(wideSpacingRadio);
		bg.add(noSizeRadio);
		// Set prototype & row values so all list boxes are the same size
		String longValue = "This is a fairly long name XXX";
		viewList.setPrototypeCellValue(longValue);
		viewList.setVisibleRowCount(8);
		availableList.setPrototypeCellValue(longValue);
		availableList.setVisibleRowCount(7);
		selectedList.setPrototypeCellValue(longValue);
		selectedList.setVisibleRowCount(7);
		
		javax.swing.JComponent comp;
		GridBagConstraints gbc;
		
		// First tab: the view list spans four rows beside the four view buttons, with Restore
		// centred across both columns below.
		Container c = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weighty = 0.0;
		gbc.weightx = 0.0;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridheight = 4;
		c.add(new JScrollPane(viewList), gbc);
		gbc.gridheight = 1;
		gbc.gridx++;
		c.add(editViewButton, gbc);
		gbc.gridy++;
		c.add(newViewButton, gbc);
		gbc.gridy++;
		c.add(copyViewButton, gbc);
		gbc.gridy++;
		c.add(deleteViewButton, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		c.add(restoreDefaultsButton, gbc);
		gbc.gridwidth = 1;

		// second tab panel
		detailPanel = new JPanel(new GridBagLayout());
		// The same constraints object is reused, so each value that matters for this panel is
		// reset here.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		gbc.gridx = 0;
		detailPanel.add(new JLabel("Name:"), gbc);
		gbc.gridx++;
		detailPanel.add(nameField, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.NONE;
		detailPanel.add(new JLabel("Type:"), gbc);
		comp = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		comp.add(listViewToggle);
		comp.add(iconOnlyToggle);
		comp.add(thumbTextToggle);
		comp.add(textBelowToggle);
		gbc.gridx++;
		gbc.gridwidth = 4;
		detailPanel.add(comp, gbc);
		gbc.gridwidth = 1;
		sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		sizePanel.add(smallRadio);
		sizePanel.add(mediumRadio);
		sizePanel.add(largeRadio);
		sizePanel.add(hugeRadio);
		spacingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		spacingPanel.add(normalRadio);
		spacingPanel.add(wideSpacingRadio);
		gbc.gridy++;
		gbc.gridx = 0;
		detailPanel.add(new JLabel("Size:"), gbc);
		gbc.gridx++;
		gbc.gridwidth = 4;
		detailPanel.add(sizePanel, gbc);
		// Both panels go in the same cell; showView and onTypeChanged keep only one visible,
		// spacing for list views and size for the thumbnail types.
		detailPanel.add(spacingPanel, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;
		gbc.insets.top = 2;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		detailPanel.add(new JLabel("Columns:"), gbc);

		// The column lists span two rows and take all extra space, so the add and remove buttons
		// stack in the narrow column between them.
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx++;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.BOTH;
		comp = new JScrollPane(availableList);
		comp.setMinimumSize(new Dimension(100, 100));
		detailPanel.add(comp, gbc);

		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.5;
		// gridwidth is 1 here, so this steps one column right: the available list sits in column
		// 1, the arrows in 2, the selected list in 3 and the move buttons in 4, with the hint
		// spanning columns 0 to 4 below.
		gbc.gridx += gbc.gridwidth;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.SOUTH;
		detailPanel.add(addFieldsButton, gbc);
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.NORTH;
		detailPanel.add(removeFieldsButton, gbc);

		gbc.gridy--;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx++;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.BOTH;
		comp = new JScrollPane(selectedList);
		comp.setMinimumSize(new Dimension(100, 100));
		detailPanel.add(comp, gbc);
		gbc.weighty = 0.0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx += gbc.gridwidth;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.SOUTH;
		detailPanel.add(moveUpButton, gbc);
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.NORTH;
		detailPanel.add(moveDownButton, gbc);
		
		gbc.gridy++;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		detailPanel.add(hintField, gbc);

		// user columns tab
		Color tColor;
		// Table background shade depends on the UI theme.
		if(Ui.isLightTheme())
		  tColor = new Color(224, 224, 224); 
		else
		  tColor = new Color(196, 196, 196); 
		tableModel = new ColumnTableModel();
		columnTable = new JTable(tableModel);
		columnTable.setPreferredScrollableViewportSize(new Dimension(370, 126));
        columnTable.setBackground(tColor);
		TableColumnModel tableColumns = columnTable.getColumnModel();
		// 70 + 230 + 70 matches the 370-pixel viewport width set above.
		tableColumns.getColumn(0).setPreferredWidth(70);
		tableColumns.getColumn(1).setPreferredWidth(230);
		tableColumns.getColumn(2).setPreferredWidth(70);
		addColumnButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addColumnRow();
			}
		});
		addColumnButton.setToolTipText("Create an extra user defined column");
		removeColumnButton.setToolTipText("Remove last user defined column from list");
		removeColumnButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelectedColumnsRow();
			}
		});

		Container userColumnsPanel = new JPanel(new GridBagLayout());
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.SOUTH;
		userColumnsPanel.add(new JLabel("Customise names of user defined columns, and whether used for grouping:"), gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridheight = 2;
		gbc.anchor = GridBagConstraints.NORTH;
		userColumnsPanel.add(new JScrollPane(columnTable), gbc);
		gbc.gridheight = 1;
		// The add and remove buttons are only placed when user columns are enabled, and they are
		// enabled only when preferences may be edited.
		if(Prefs.isUserColumnsEnabled())
		{
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.SOUTH;
			userColumnsPanel.add(addColumnButton, gbc);
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.NORTH;
			userColumnsPanel.add(removeColumnButton, gbc);
			addColumnButton.setEnabled(Prefs.canEdit());
			removeColumnButton.setEnabled(Prefs.canEdit());
		}

		Container pickListsPanel = new JPanel(new GridBagLayout());
		pickListCombo = new squarebox.$0.PickListCombo(squarebox.catdv.$1.PickListStore.getCatalogFields());
		pickListCombo.setDisplayWidth(22);
		// With no column selected, the values list stays empty until the user picks one.
		pickListCombo.setSelectedItem(null);
		pickValuesList = new JList();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		pickListsPanel.add(new JLabel("Column:"), gbc);
		gbc.gridx++;
		pickListsPanel.add(pickListCombo, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		pickListsPanel.add(new JLabel("Values:"), gbc);
		gbc.gridx++;
		pickListsPanel.add(new JScrollPane(pickValuesList), gbc);
		gbc.gridx++;
		JButton clearButton = new JButton("Clear");
		pickListsPanel.add(clearButton, gbc);
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearPickList();
			}
		});
		pickListCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshPickList();
			}
		});
		
		// Combine all the tab panels...
		tabs = new JTabbedPane();
		tabs.add("All Views", c);
		tabs.add("View Detail", detailPanel);
		tabs.add("User Columns", userColumnsPanel);
		tabs.add("Pick Lists", pickListsPanel);
		// Each return to the first tab selects and reveals the last row of the user columns table.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(tabs.getSelectedIndex() == 0)
					selectLastRow();
			}
		});
		
		// ... and finally add those, and the OK/Cancel buttons, to the dialog.
		Container buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(applyButton);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(BorderLayout.CENTER, tabs);
		getContentPane().add(BorderLayout.SOUTH, buttonPanel);

		// Apply previews in the owning window, so it needs a ViewHost owner.
		applyButton.setEnabled(this.owner != null);

		// Now set tooltips for everything
		okButton.setToolTipText("Save view definitions and user defined columns");
		applyButton.setToolTipText("Preview view definition in current window without saving");
		cancelButton.setToolTipText("Close dialog without saving");
		copyViewButton.setToolTipText("Edit a copy of the selected view");
		editViewButton.setToolTipText("Edit the selected view definition");
		newViewButton.setToolTipText("Create a new view definition");
		deleteViewButton.setToolTipText("Delete the selected view definition");
		addFieldsButton.setToolTipText("Add column(s) to view");
		removeFieldsButton.setToolTipText("Remove column(s) from view");
		moveUpButton.setToolTipText("Arrange order of columns (move selected up)");
		moveDownButton.setToolTipText("Arrange order of columns (move selected down)");
		
		// Add listeners
		MouseAdapter listener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(e.getClickCount() == 1) {
					showView((squarebox.catdv.$1.View) viewList.getSelectedValue());
				}
			}
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2)
					useView();
			}
		};
		viewList.addMouseListener(listener);
		// Acts only on events flagged as still adjusting, such as those during a mouse drag;
		// single presses are handled by the mouse listener.
		viewList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting())
					onViewSelected();
			}
		});
		// Handles both a button press and a double click in a column list
		abstract class ClickActionListener extends MouseAdapter implements ActionListener
		{
		}
		// The same object handles the arrow button and a double click in the available list.
		ClickActionListener addListener = new ClickActionListener() {
			public void actionPerformed(ActionEvent e) {
				addSelectedFields();
			}
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2)
					addSelectedFields();
			}
		};
		addFieldsButton.addActionListener(addListener);
		availableList.addMouseListener(addListener);
		ClickActionListener removeListener = new ClickActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeColumns();
			}
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2)
					removeColumns();
			}
		};
		removeFieldsButton.addActionListener(removeListener);
		selectedList.addMouseListener(removeListener);
		// updateHint repaints the selected list so the renderer recomputes which columns are
		// greyed out at their new positions.
		moveUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedList.moveUp();
				updateHint();
			}
		});
		moveDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedList.moveDown();
				updateHint();
			}
		});
		// Loads the selected view before switching to the detail tab.
		editViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onViewSelected();
				showDetailTab();
			}
		});
		newViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onNewView();
			}
		});
		deleteViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedViews();
			}
		});
		copyViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyCurrentView();
			}
		});
		restoreDefaultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreDefaults();
			}
		});
		// Closing the window behaves like OK and saves.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(true);
			}
		});
		// Apply commits the edited view and previews it without closing the dialog.
		applyButton.addActionListener(new squarebox.catdv.Ui.NamedActionAdapter("ApplyView") {
			public void actionPerformed(ActionEvent e) {
				useView();
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(true);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(false);
			}
		});
	}
	
	/**
	 * Switches the detail tab to view v, committing any edits of the previous view first; null
	 * clears every control.
	 */
	public void showView(squarebox.catdv.$1.View v)
	{
		// Reselecting the shown view must not commit or reload, which would overwrite controls the
		// user is still editing.
		if(currentView == v)
			return;
		// Must run before the fields are overwritten, because isDirty compares the controls with
		// viewName, viewType and viewSize of the view being left.
		commitCurrent();
		// If someone else selected this view, make sure the view list selects it too.
		for(int i=0; i<allViews.getSize(); i++)
		{
			// Matches by equals, then uses the list's own instance so edits go to the object the
			// registry holds, and selects it when the call did not come from the list.
			if(allViews.getElementAt(i).equals(v))
			{
				v = (squarebox.catdv.$1.View) allViews.getElementAt(i);
				if(!viewList.isSelectedIndex(i))
				{
					viewList.setSelectedIndex(i);
					viewList.ensureIndexIsVisible(i);
				}
				break;
			}
		}
		currentView = v;
		// With no view, the hidden toggle and radio make getViewType and getViewSize return -1.
		if(v == null)
		{
			hintField.setText("");
			availableColumns.clear();
			selectedColumns.clear();
			nameField.setText("");
			noTypeToggle.setSelected(true);
			noSizeRadio.setSelected(true);
			return;
		}
		viewName = v.getName();
		nameField.setText(viewName);
		viewType = v.getType();
		switch(viewType)
		{
			case 0: // list view
				listViewToggle.setSelected(true);
				break;
			case 1: // thumbnail only
				iconOnlyToggle.setSelected(true);
				break;
			case 2: // thumbnail & text
				thumbTextToggle.setSelected(true);
				break;
			case 3: // text below
				textBelowToggle.setSelected(true);
				break;
			default:
				noTypeToggle.setSelected(true);
				break;
		}
		
		// For list views size 1 means wide spacing and any value without its own case means
		// normal; for thumbnail types 1 to 4 are Small to Huge, e.g. size 3 selects Large, and
		// other values select the hidden radio.
		boolean b = (viewType == 0);
		spacingPanel.setVisible(b);
		sizePanel.setVisible(!b);
		viewSize = v.getSize();
		switch(viewSize)
		{
		case 1:
			if(b)
				wideSpacingRadio.setSelected(true);
			else
				smallRadio.setSelected(true);
			break;
		case 2:
			mediumRadio.setSelected(true);
			break;
		case 3:
			largeRadio.setSelected(true);
			break;
		case 4:
			hugeRadio.setSelected(true);
			break;
		default:
			if(b)
				normalRadio.setSelected(true);
			else
				noSizeRadio.setSelected(true);
			break;
		}
		fillColumns(currentView.getColumns());
		updateHint();
	}

	/**
	 * Removes the table's selected row, then reselects the last row.
	 */
	final void removeSelectedColumnsRow()
	{
		tableModel.removeSelectedRow();
		removeColumnButton.setEnabled(Prefs.canEdit());
		selectLastRow();
	}

	/**
	 * Removing is allowed only when more than three rows exist, e.g. after adding a fourth row the
	 * count is 4 and Remove is enabled when preferences may be edited.
	 */
	final void addColumnRow()
	{
		tableModel.addRow();
		removeColumnButton.setEnabled((tableModel.getRowCount() > 3) && Prefs.canEdit());
		selectLastRow();
	}

	private void selectLastRow()
	{
		// Selects the last row of the table and scrolls it into view.
		int i = columnTable.getRowCount() - 1;
		columnTable.getSelectionModel().setSelectionInterval(i, i);
		Rectangle visible = columnTable.getCellRect(i, 0, false);
		if(visible != null)
			columnTable.scrollRectToVisible(visible);
	}

	/**
	 * Fills selectedColumns in the given order and availableColumns with the default columns not
	 * among them, in default order; e.g. defaults A, B, C, D with view columns C, A give selected
	 * C, A and available B, D.
	 */
	private void fillColumns(squarebox.catdv.$1.Column[] columns)
	{
		selectedColumns.clear();
		for(int i=0; i<columns.length; i++)
			selectedColumns.addElement(columns[i]);
		columns = squarebox.catdv.$1.ColumnRegistry.getDefaultColumns();
		availableColumns.clear();
		for(int i=0; i<columns.length; i++)
			if(!selectedColumns.contains(columns[i]))
				availableColumns.addElement(columns[i]);
	}
	
	/**
	 * Compares a table's displayed column order and widths with currentView's columns for groupBy,
	 * and on confirmation loads that order into the selected list and keeps the widths for
	 * saveView.
	 */
	public void importWidths(javax.swing.table.TableColumnModel tcm, double multiplier, squarebox.catdv.$1.Column groupBy)
	{
		java.util.Hashtable newWidths = new java.util.Hashtable();
		int cCount = tcm.getColumnCount();
		squarebox.catdv.$1.Column[] newColumns = new squarebox.catdv.$1.Column[cCount];
		squarebox.catdv.$1.Column[] oldColumns = currentView.columnsFor(groupBy);
		javax.swing.table.TableColumn tc;
		boolean orderChanged = false, widthChanged = false;
		for(int i=0; i<cCount; i++)
		{
			tc = tcm.getColumn(i);
			// The model index maps each displayed column back to the view column it shows, so
			// newColumns is in display order.
			newColumns[i] = oldColumns[tc.getModelIndex()];
			newWidths.put(newColumns[i], new Integer(tc.getWidth()));
			// Order counts as changed when any position differs by identity from the view's column
			// at the same index.
			if((i >= oldColumns.length) || (newColumns[i] != oldColumns[i]))
			{
				orderChanged = true;
			}
			// The expected width falls back to the column's default scaled by multiplier and is at
			// least 15; e.g. a stored width of 0 and a default of 10 give 15, so a table column 15
			// wide counts as unchanged.
			int w = currentView.widthOf(newColumns[i]);
			if(w <= 0)
				w = newColumns[i].defaultWidth(multiplier);
			if(w < 15)
				w = 15;
			if(tc.getWidth() != w)
			{
				System.out.println(newColumns[i].getLabel() + " view=" + w + " table=" + tc.getWidth() + " len=" + newColumns[i].getLength());
				widthChanged = true;
			}
		}
		if(!widthChanged && !orderChanged)
			return;
		String msg;
		// Names what differs, e.g. order and width changes together give "widths and order".
		msg = orderChanged ? (widthChanged?"widths and order":"order") : "widths";
		msg = "Import column " + msg + " from current window into view '" + currentView.getName() + "' ?";
		// A different length between the grouped and plain column arrays means the table includes
		// the grouping column, which will not be in the imported order.
		if((groupBy != null) && (currentView.getColumns().length != oldColumns.length))
			msg += "\n(This will also have the effect of removing grouping column '" + groupBy.getLabel() + "' from the view.)";
		// 0 is JOptionPane.YES_OPTION; on No nothing changes.
		if(JOptionPane.showConfirmDialog(this, msg, "Define view", JOptionPane.YES_NO_OPTION) == 0)
		{
			fillColumns(newColumns);
			importedWidths = newWidths;
		}
	}
	
	/**
	 * Writes the chosen type straight into currentView so the hint and renderer reflect it before
	 * saving.
	 */
	final void onTypeChanged()
	{
		if(currentView == null)
			return;
		// Warn only once per view about changing its type.
		if(!changedViews.contains(currentView))
		{
			changedViews.put(currentView, currentView);
			Ui.showInfo("Changing view type", "If you plan to change the type you may want to edit a copy instead,\nor at least rename the view to avoid confusion.");
		}
		currentView.setType(getViewType());
		// Switching to a list view selects Normal spacing; switching from a list view to a
		// thumbnail type selects Medium, while moving between thumbnail types keeps the size.
		if(currentView.getType() == 0)
		{
			spacingPanel.setVisible(true);
			sizePanel.setVisible(false);
			normalRadio.setSelected(true);
		}
		else
		{
			if(spacingPanel.isVisible())
				mediumRadio.setSelected(true);
			spacingPanel.setVisible(false);
			sizePanel.setVisible(true);
		}
		updateHint();
	}

	/**
	 * Writes the size straight into currentView so the hint and the greyed-out columns follow it.
	 */
	final void onSizeChanged()
	{
		if(currentView != null)
			currentView.setSize(getViewSize());
		updateHint();
	}
	
	private void updateHint()
	{
		// Repaints so ColumnRenderer recomputes greyed-out columns against the view's current
		// capacity.
		selectedList.repaint();
		hintField.setText(currentView.isThumbnail() ?
			("The current type & size of view can show: a thumbnail with up to " + currentView.getTextFieldCount() + " text fields and two small icons") :
			("List views use a table and can show any number of text or icon columns"));
	}
	
	/**
	 * True when the controls, imported widths or the column order differ from what the view last
	 * held; false with no view or no type selected.
	 */
	private boolean isDirty()
	{
		if((currentView == null) || (getViewType() < 0))
			return false;
		// Compared with the fields rather than the view, because onTypeChanged and onSizeChanged
		// have already written their values into currentView.
		if(getViewType() != viewType)
			return true;
		if(getViewSize() != viewSize)
			return true;
		if(!getViewName().equals(viewName))
			return true;
		if(importedWidths != null)
			return true;
		squarebox.catdv.$1.Column[] oldColumns = currentView.getColumns();
		squarebox.catdv.$1.Column[] newColumns = getColumns();
		if(oldColumns.length != newColumns.length)
			return true;
		// Columns compare by identity and position, so swapping two columns alone makes the view
		// dirty.
		for(int i=0; i<oldColumns.length; i++)
			if(oldColumns[i] != newColumns[i])
				return true;
		return false;
	}
	
	// Saves the View settings in the GUI to the 'currentView' View object.
	private void saveView()
	{
		if(getViewType() < 0)
			return;
		System.out.println("saveView " + currentView + " <- " + getViewName());
		String oldName = currentView.getName();
		currentView.setName(getViewName());
		currentView.setSize(getViewSize());
		currentView.setType(getViewType());
		currentView.setCustom(true);
		currentView.setColumns(getColumns());
		if(importedWidths != null)
			currentView.setColumnWidths(importedWidths);
		try {
			squarebox.catdv.$1.ViewRegistry.saveView(currentView);
			importedWidths = null;
		} catch (Exception ex) {
			currentView.setName(oldName);
			Ui.showError(this, "Failed to save", ex);
		}
		// Updated whether or not the save worked, so the next dirty check compares with the name
		// the view now holds.
		viewName = currentView.getName();
	}

	/**
	 * Saves the edited view if it is dirty, then resets the view's name from viewName, which also
	 * undoes the empty name useView sets before a preview.
	 */
	final void commitCurrent()
	{
		if(isDirty())
			saveView();
		if(currentView != null)
			currentView.setName(viewName);
	}
	
	final void onViewSelected()
	{
		squarebox.catdv.$1.View v = (squarebox.catdv.$1.View) viewList.getSelectedValue();
		// Nothing is selected, so the shown view stays.
		if(v == null)
			return;
		showView(v);
	}

	final void showDetailTab()
	{
		tabs.setSelectedComponent(detailPanel);
	}
	
	final void onNewView()
	{
		// The view created from null is marked in changedViews so no type-change warning is shown
		// for it.
		showView(squarebox.catdv.$1.ViewRegistry.newView(null));
		showDetailTab();
		changedViews.put(currentView, currentView);
	}

	final void deleteSelectedViews()
	{
		Object[] selections = viewList.getSelectedValues();
		if((selections == null) || (selections.length == 0))
			return;
		try {
			// An exception stops the loop, so views after the failing one are not deleted.
			for(int i=0; i<selections.length; i++)
				squarebox.catdv.$1.ViewRegistry.deleteView((squarebox.catdv.$1.View) selections[i]);
		} catch (Exception ex) {
			Ui.showError(this, "Failed to delete view", ex);
		}
		// Select no view
		showView(null);
	}

	final void copyCurrentView()
	{
		// The registry builds a view from the current one; it is marked in changedViews so
		// changing its type gives no warning.
		showView(squarebox.catdv.$1.ViewRegistry.newView(currentView));
		showDetailTab();
		changedViews.put(currentView, currentView);
	}
	
	final void restoreDefaults()
	{
		if(JOptionPane.showConfirmDialog(this, "Are you sure you want to restore all the predefined views\nback to their original definitions?", "Restore defaults", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		// Cleared first so the next showView has nothing to commit over the restored definitions.
		currentView = null;
		squarebox.catdv.$1.ViewRegistry.restoreDefaults();
	}
	
	/**
	 * Commits the edited view, then gives it to the owner with an empty name; commitCurrent
	 * restores the name on the next switch, apply or close.
	 */
	final void useView()
	{
		commitCurrent();
		if(owner != null) {
			currentView.setName("");
			owner.showView(currentView);
		}
	}

	final void refreshPickList()
	{
		squarebox.catdv.$1.Column col = (squarebox.catdv.$1.Column) pickListCombo.getSelectedItem();
		if(col == null) {
			pickValuesList.setListData(new Object[0]);
			return;
		}
		// Values come from the pick-list store for this column, including those of the owner's
		// catalog when there is an owner.
		Object[] values = squarebox.catdv.$1.PickListStore.getValues(col, owner == null ? null : owner.getCatalog(), null);
		pickValuesList.setListData(values);
	}
	
	final void clearPickList()
	{
		squarebox.catdv.$1.Column col = (squarebox.catdv.$1.Column) pickListCombo.getSelectedItem();
		if(col == null)
			return;
		// With values selected only those are removed; with none, the user must confirm clearing
		// them all.
		Object[] selections = pickValuesList.getSelectedValues();
		if(selections.length > 0)
			squarebox.catdv.$1.PickListStore.removeValues(col, selections);
		else if(Ui.confirm("Confirmation", "Are you sure you want to clear ALL the saved picklist values for '" +
					col + "'?\n(Note: the list will still show values from the current catalog.)"))
			squarebox.catdv.$1.PickListStore.clearValues(col);
		refreshPickList();
	}

	private void close(boolean save)
	{
		// Cancel saves no edit of the current view; its stored name is put back all the same.
		if(save)
			commitCurrent();
		else if(currentView != null)
			currentView.setName(viewName);
		try {
			if(save)
			{
				if(isDirty())
					saveView();
				// If an open cell edit cannot be stopped, the dialog stays open and nothing
				// further is saved.
				if(columnTable.isEditing() && !columnTable.getCellEditor().stopCellEditing())
					return;
				// The user columns table, UI state and preferences are saved in that order, then
				// the owner's views are refreshed.
				tableModel.save();
				Ui.persist();
				Prefs.flush();
				if(owner != null)
					owner.refreshViews();
			}
			else
			{
				// Cancel discards preference changes. Views already saved through commitCurrent
				// (on Apply or on switching views) stay saved.
				Prefs.discard();
			}
		} catch (Exception ex) {
			// On any failure the error is shown and the dialog still closes.
			Ui.showError(this, "Failed to save preferences", ex);
		}
		dispose();
	}
	
	private String getViewName()
	{
		// Trimmed, so names differing only in surrounding spaces are not treated as changed.
		return nameField.getText().trim();
	}

	/**
	 * Maps the selected radio to a size: Small and Wide spacing give 1, Medium 2, Large 3, Huge 4,
	 * Normal 0, and the hidden radio -1.
	 */
	private int getViewSize()
	{
		if(smallRadio.isSelected() || wideSpacingRadio.isSelected())
			return 1;
		if(mediumRadio.isSelected())
			return 2;
		if(largeRadio.isSelected())
			return 3;
		if(hugeRadio.isSelected())
			return 4;
		if(normalRadio.isSelected())
			return 0;
		return -1;
	}
	
	/**
	 * Maps the selected toggle to the view type codes used by showView; the hidden toggle gives
	 * -1.
	 */
	private short getViewType()
	{
		if(listViewToggle.isSelected())
			return 0;
		if(thumbTextToggle.isSelected())
			return 2;
		if(textBelowToggle.isSelected())
			return 3;
		if(iconOnlyToggle.isSelected())
			return 1;
		return -1;
	}
	
	private squarebox.catdv.$1.Column[] getColumns()
	{
		// A fresh array in displayed order, compared and saved by isDirty and saveView.
		squarebox.catdv.$1.Column[] arr = new squarebox.catdv.$1.Column[selectedColumns.size()];
		selectedColumns.copyInto(arr);
		return arr;
	}
	
	/**
	 * Moves the selected available columns to the end of the selected list and selects them there;
	 * e.g. with 5 columns already selected and indices 1 and 3 chosen, they land at 5 and 6, and
	 * oldSelectedSize is 5 + 2 - 1 = 6.
	 */
	final void addSelectedFields()
	{
		int[] index = availableList.getSelectedIndices();
		if(index.length == 0)
			return;
		int oldSize = selectedColumns.size();
		int oldSelectedSize = oldSize + index.length - 1;
		for(int i=0; i<index.length; i++)
			selectedColumns.addElement(availableColumns.getElementAt(index[i]));
		// Removed from the highest index down so earlier indices stay valid.
		for(int i=index.length-1; i>=0; i--)
			availableColumns.removeElementAt(index[i]);
		selectedList.setSelectionInterval(oldSize, oldSelectedSize);
		selectedList.ensureIndexIsVisible(oldSelectedSize);
		availableList.clearSelection();
	}

	/**
	 * Moves the selected columns back to the available list, rebuilt in default order, and selects
	 * them at their new positions.
	 */
	final void removeColumns()
	{
		int[] index = selectedList.getSelectedIndices();
		if(index.length == 0)
			return;
		Vector toBeDeleted = new Vector();
		int newI = 0;
		// Removed from the highest index down so the remaining indices stay valid.
		for(int i=index.length-1; i>=0; i--)
		{
			toBeDeleted.addElement(selectedColumns.getElementAt(index[i]));
			selectedColumns.removeElementAt(index[i]);
		}
		selectedList.clearSelection();
		// Simplest approach is to add deleted columns back to the available
		// list, being careful to keep them in the default column order.
		squarebox.catdv.$1.Column[] colAry = squarebox.catdv.$1.ColumnRegistry.getDefaultColumns();
		availableColumns.clear();
		for(int i=0; i<colAry.length; i++)
		{
			if(selectedColumns.contains(colAry[i]))
				continue;
			// Reuses the index array to record where each removed column lands; newI never exceeds
			// its length because only removed columns are counted. Only columns from the default
			// list are added back.
			if(toBeDeleted.contains(colAry[i]))
				index[newI++] = availableColumns.size();
			availableColumns.addElement(colAry[i]);
		}
		// Trimmed to the entries written; e.g. defaults A, B, C, D with selected D, B and B
		// removed rebuild available as A, B, C and select index 1.
		availableList.setSelectedIndices(java.util.Arrays.copyOf(index, newI));
		availableList.ensureIndexIsVisible(availableList.getMinSelectionIndex());
	}
	
	// Greys out columns beyond what the current view can show, and marks icon columns.
	static class ColumnRenderer extends DefaultListCellRenderer
	{
		private final CustomiseViewsDialog outer;
		
		/**
		 * Columns of kind 5 are treated as icon columns, shown with an "[ICON]" suffix in both
		 * lists.
		 */
		public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			boolean grey = (value instanceof squarebox.catdv.$1.Column) && (((squarebox.catdv.$1.Column)value).getKind() == 5);
			if((list == outer.selectedList) && (outer.currentView != null))
			{
				int textWidth = outer.currentView.getTextFieldCount();
				int iconWidth = outer.currentView.getIconCount();
				// Counts this row and every row above it against the view's text and icon
				// capacity; e.g. with room for 2 text fields, the third text column leaves the
				// count at -1 and is greyed out.
				for(int i=0; i<=index; i++)
				{
					if(((squarebox.catdv.$1.Column)outer.selectedColumns.elementAt(i)).getKind() == 5)
						--iconWidth;
					else
						--textWidth;
				}
				if(grey ? (iconWidth < 0) : (textWidth < 0))
					setForeground(Color.lightGray);
				else if(!isSelected)
					setForeground(Color.black);
			}
			if(grey)
				setText(value + " [ICON]");
			return this;
		}

		ColumnRenderer(CustomiseViewsDialog outer)
		{
			this.outer = outer;
		}
	}
}
