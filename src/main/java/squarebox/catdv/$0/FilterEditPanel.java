/*
 * A Swing panel that edits a find-filter made of three separate tests (a text field test, a time
 * field test and a pick-list test) plus an invert flag. The constructor sorts the registered
 * fields into three combos by kind, lays out the widgets in a grid and listens to all six combos.
 * setup and clear load a filter into the widgets through refreshFromFilter. getFilter writes the
 * widget state back into that same filter object. Each combo action may fill a default time text
 * or reload pick values, then calls updateEnabledState, which enables only the controls whose
 * field and operator need a value.
 */
package squarebox.catdv.$0;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import squarebox.$0.ChoiceBox;
import squarebox.$0.TimeValue;
import squarebox.$0.Value;
import squarebox.$0.Values;
import squarebox.catdv.Compat;
import squarebox.catdv.Errors;
import squarebox.catdv.$1.ClipSource;
import squarebox.catdv.$1.FieldDef;
import squarebox.catdv.$1.FieldRegistry;
import squarebox.catdv.$1.FieldSet;
import squarebox.catdv.$1.FieldValues;
import squarebox.catdv.$1.FilterSpec;
import squarebox.catdv.$1.FindFilter;

public class FilterEditPanel extends FilterPanelBase implements ActionListener {
	private JComboBox textFieldCombo;
	private JTextField textValueField;
	private JCheckBox ignoreCaseBox;
	private JComboBox pickFieldCombo;
	private JComboBox timeFieldCombo;
	private JComboBox textOperatorCombo;
	private JComboBox timeOperatorCombo;
	private JComboBox pickOperatorCombo;
	private JList pickValuesList;
	private JCheckBox invertBox;
	private JTextField timeValueField;
	
	private ClipSource clipSource;
	/**
	 * The filter being edited. setup keeps the caller's FindFilter rather than a copy, so
	 * getFilter changes that object in place; a null is replaced by a new FindFilter when needed.
	 */
	private FindFilter filter;
	private FieldSet ownerContext;
	
	/**
	 * A sentinel entry in the text field combo, compared by identity (==) in getFilter and
	 * updateEnabledState, so the combo must hold this exact constant.
	 */
	private static final String ANYWHERE = "<Anywhere>";
	
	/**
	 * The position of each label is the operator int stored in the filter, and updateEnabledState
	 * hard-codes the blank-test positions (text 6/7, time 3/4, pick 2/3), so reordering these
	 * arrays breaks both.
	 */
	private String[] textOperators;
	private String[] timeOperators;
	private String[] pickOperators;
	
	public FilterEditPanel() {
		setLayout(new GridBagLayout());
		// The regex operator exists only when regex is supported, and it sits last so that the
		// indices of the other eight operators never shift.
		textOperators = new String[Compat.supportsRegex() ? 9 : 8];
		textOperators[0] = "contains";
		textOperators[1] = "does not contain";
		textOperators[2] = "equals";
		textOperators[3] = "does not equal";
		textOperators[4] = "starts with";
		textOperators[5] = "ends with";
		textOperators[6] = "is blank";
		textOperators[7] = "is not blank";
		if (Compat.supportsRegex())
			textOperators[8] = "matches regex";
		timeOperators = new String[5];
		timeOperators[0] = "equals";
		timeOperators[1] = "is less than";
		timeOperators[2] = "is greater than";
		timeOperators[3] = "is blank";
		timeOperators[4] = "is not blank";
		
		pickOperators = new String[4];
		pickOperators[0] = "is one of";
		pickOperators[1] = "is not one of";
		pickOperators[2] = "is blank";
		pickOperators[3] = "is not blank";
		
		FieldDef[] fields = FieldRegistry.allFields();
		Vector fieldsForText = new Vector();
		Vector listFields = new Vector();
		Vector timeFields = new Vector();
		// Each field list starts with a blank " " entry that is not a FieldDef, so picking it
		// leaves that test unset.
		fieldsForText.addElement(" ");
		fieldsForText.addElement(ANYWHERE);
		timeFields.addElement(" ");
		listFields.addElement(" ");
		// Kind 1 goes to the text combo, kind 4 to the pick combo and kinds 2 or 3 to the time
		// combo; fields of any other kind appear in none of them.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getKind() == 1)
				fieldsForText.addElement(fields[i]);
			if (fields[i].getKind() == 4)
				listFields.addElement(fields[i]);
			if (fields[i].getKind() == 3 || fields[i].getKind() == 2)
				timeFields.addElement(fields[i]);
		}
		
		textFieldCombo = new ChoiceBox(fieldsForText);
		pickFieldCombo = new ChoiceBox(listFields);
		timeFieldCombo = new ChoiceBox(timeFields);
		// Setting the row count to the entry count lets each drop-down show every field without
		// scrolling.
		textFieldCombo.setMaximumRowCount(fieldsForText.size());
		pickFieldCombo.setMaximumRowCount(listFields.size());
		timeFieldCombo.setMaximumRowCount(timeFields.size());
		textOperatorCombo = new ChoiceBox(textOperators);
		timeOperatorCombo = new ChoiceBox(timeOperators);
		pickOperatorCombo = new ChoiceBox(pickOperators);
		ignoreCaseBox = new JCheckBox();

		textValueField = new JTextField(12);
		timeValueField = new JTextField(12);
		invertBox = new JCheckBox("Find clips that DON'T match");
		pickValuesList = new JList();
		pickValuesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane pickValuesScroller = new JScrollPane(pickValuesList);
		// A one-character prototype fixes the cell size without measuring the data; with three
		// visible rows it sets the scroller's preferred height.
		pickValuesList.setPrototypeCellValue("X");
		pickValuesList.setVisibleRowCount(3);
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0;						// Don't expand
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		add(new JLabel("Text fields:"), gridBagConstraints);
		gridBagConstraints.gridx++;
		add(textFieldCombo, gridBagConstraints);
		gridBagConstraints.gridx++;
		add(textOperatorCombo, gridBagConstraints);
		gridBagConstraints.gridx++;
		add(textValueField, gridBagConstraints);
		gridBagConstraints.gridx++;
		add(new JLabel("Ignore case?"), gridBagConstraints);
		gridBagConstraints.gridx++;
		add(ignoreCaseBox, gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		add(new JLabel("Time fields:"), gridBagConstraints);
		gridBagConstraints.gridx++;
		add(timeFieldCombo, gridBagConstraints);
		gridBagConstraints.gridx++;
		add(timeOperatorCombo, gridBagConstraints);
		gridBagConstraints.gridx++;
		// The time value field is not stretched and keeps its 12-column width; the fill is
		// restored just after.
		gridBagConstraints.fill = GridBagConstraints.NONE;
		add(timeValueField, gridBagConstraints);
		gridBagConstraints.gridx++;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		// Only the pick-list row takes weighty 1.0, so any extra vertical space goes there.
		gridBagConstraints.weighty = 1.0;
		
		add(new JLabel("Pick lists:"), gridBagConstraints);
		gridBagConstraints.gridx++;
		add(pickFieldCombo, gridBagConstraints);
		gridBagConstraints.gridx++;
		add(pickOperatorCombo, gridBagConstraints);
		gridBagConstraints.gridx++;
		// The value list spans three columns and two rows, so it reaches down beside the invert
		// row below.
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.gridheight = 2;
		add(pickValuesScroller, gridBagConstraints);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(new JLabel("Invert test:"), gridBagConstraints); 
		gridBagConstraints.gridx++;
		gridBagConstraints.gridwidth = 2;
		add(invertBox, gridBagConstraints);

		// Typing in the text fields is not listened to; enabling depends only on the combos, and
		// each combo change reaches actionPerformed.
		timeFieldCombo.addActionListener(this);
		pickFieldCombo.addActionListener(this);
		textFieldCombo.addActionListener(this);
		textOperatorCombo.addActionListener(this);
		timeOperatorCombo.addActionListener(this);
		pickOperatorCombo.addActionListener(this);
		
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}
	
	public void clear() {
		filter = null;
		refreshFromFilter();
	}

	public void setup(FieldSet ownerContext, FilterSpec filter, ClipSource context) {
		this.ownerContext = ownerContext;
		clipSource = context;
		this.filter = filter instanceof FindFilter ? (FindFilter)filter : null;
		refreshFromFilter(); 
	}

	private void refreshFromFilter() {
		if (filter == null)
			filter = new FindFilter();
		invertBox.setSelected(filter.isInverted());
		FieldDef field;
		Object[] values;
		int[] indices;
		field = filter.getPickField();
		pickFieldCombo.setSelectedItem(field);
		// With no pick field the value list is empty, so no stored selection can match.
		values = field == null ? new Object[0] : FieldValues.valuesOf(field, ownerContext, null);
		pickValuesList.setListData(values);
		
		Object[] selectedValues = filter.getPickValues();
		indices = new int[selectedValues.length];
		// Each search starts where the previous match was found and wraps round, so values stored
		// in list order match in one pass. With values [A,B,C] and stored [B,C], B matches at 1;
		// the search for C starts at 1, steps to 2 and matches, giving indices [1,2].
		int valuesSearchStart = 0;
		int found = 0, matched = 0;
		for (found = 0; found < selectedValues.length; found++) {
			int i;
			// With an empty values list this loop never runs, so the modulo by zero is never
			// reached and each selected value counts as not found.
			for (i = 0; i < values.length; i++) {
				if (Values.same(values[valuesSearchStart], selectedValues[found])) {
					indices[matched++] = valuesSearchStart;
					break;
				}
				valuesSearchStart = (valuesSearchStart + 1) % values.length;
			}
			// A value missing from the list is passed over; later values are still searched.
		}
		
		// Missing values are reported, but loading still continues.
		if (matched < selectedValues.length) {
			System.out.println("Couldn't find all filter values");
			Errors.dumpStack();
		}
		// The index array is trimmed to the matched count; otherwise its unused zero slots would
		// also select row 0.
		pickValuesList.setSelectedIndices(java.util.Arrays.copyOf(indices, matched));
		// The stored operator is used directly as a combo index, so it must lie within that
		// combo's range.
		pickOperatorCombo.setSelectedIndex(filter.getPickOperator());
		
		field = filter.getTextField();
		// A filter with no text field shows ANYWHERE, not the blank entry.
		textFieldCombo.setSelectedItem(filter.isAnywhere() || field == null ? ANYWHERE : field);
		textValueField.setText(filter.getTextValue());
		textOperatorCombo.setSelectedIndex(filter.getTextOperator());
		ignoreCaseBox.setSelected(filter.isIgnoreCase());
		
		field = filter.getTimeField();
		timeFieldCombo.setSelectedItem(field);
		// The text is set after the field is selected, so the filter's stored value replaces any
		// default written by the time combo's listener.
		timeValueField.setText(filter.getTimeValue());
		timeOperatorCombo.setSelectedIndex(filter.getTimeOperator());
		// This runs last so enabling reflects the loaded operators. When the pick operator is a
		// blank test, this call also empties the list and drops the selection just restored.
		updateEnabledState();
	}
	
	public boolean usesFullWidth() {
		return false;
	}
	
	/**
	 * Copies every widget into the filter, then normalizes it. It returns null when the normalized
	 * filter is empty, yet the panel keeps that filter object for later edits.
	 */
	public FilterSpec getFilter() {
		if (filter == null)
			filter = new FindFilter();
		Object val;
		val = textFieldCombo.getSelectedItem();
		filter.setTextField(val instanceof FieldDef ? (FieldDef)val : null);
		filter.setTextValue(textValueField.getText());
		filter.setTextOperator(textOperatorCombo.getSelectedIndex());
		filter.setIgnoreCase(ignoreCaseBox.isSelected());
		// True only when the ANYWHERE sentinel itself is selected; the blank entry gives false,
		// and in both cases the text field is null.
		filter.setAnywhere(val == ANYWHERE);
		val = pickFieldCombo.getSelectedItem();
		filter.setPickField(val instanceof FieldDef ? (FieldDef)val : null);
		filter.setPickValues(pickValuesList.getSelectedValues());
		filter.setPickOperator(pickOperatorCombo.getSelectedIndex());
		val = timeFieldCombo.getSelectedItem();
		filter.setTimeField(val instanceof FieldDef ? (FieldDef)val : null);
		filter.setTimeOperator(timeOperatorCombo.getSelectedIndex());
		filter.setTimeValue(timeValueField.getText());
		filter.setInverted(invertBox.isSelected());
		filter.normalize();
		if (filter.isEmpty())
			return null;
		else
			return filter;
	}

	/**
	 * An operator combo is enabled only once its field is chosen. A value control is enabled only
	 * when the operator is not a blank test, which takes no value. A non-opaque field lets the
	 * background show through, so a disabled field looks inactive.
	 */
	private void updateEnabledState() {
		int textOperator = textOperatorCombo.getSelectedIndex();
		boolean haveTextField = textFieldCombo.getSelectedItem() instanceof FieldDef
			|| textFieldCombo.getSelectedItem() == ANYWHERE;
		textOperatorCombo.setEnabled(haveTextField);
		boolean enabled = haveTextField && textOperator != 6 && textOperator != 7;
		textValueField.setEnabled(enabled);
		ignoreCaseBox.setEnabled(enabled);
		textValueField.setOpaque(enabled);
		
		int timeOperator = timeOperatorCombo.getSelectedIndex();
		boolean haveTimeField = timeFieldCombo.getSelectedItem() instanceof FieldDef;
		timeOperatorCombo.setEnabled(haveTimeField);
		enabled = haveTimeField && timeOperator != 3 && timeOperator != 4;
		timeValueField.setEnabled(enabled);
		timeValueField.setOpaque(enabled);

		int pickOperator = pickOperatorCombo.getSelectedIndex();
		boolean havePickField = pickFieldCombo.getSelectedItem() instanceof FieldDef;
		pickOperatorCombo.setEnabled(havePickField);
		enabled = havePickField && pickOperator != 2 && pickOperator != 3;
		pickValuesList.setEnabled(enabled);
		pickValuesList.setOpaque(enabled);
		// refreshPickValues returns at once while the list is disabled, so it must follow
		// setEnabled above; it reloads the values only when the list is empty.
		if (enabled) {
			if (pickValuesList.getModel().getSize() == 0)
				refreshPickValues();
		} else {
			pickValuesList.setListData(new Object[0]);
		}
	}
	
	/**
	 * The enabled state is updated even when a refresh throws, after the error has been shown.
	 */
	public void actionPerformed(ActionEvent e) {

		try {
			if (e.getSource() == timeFieldCombo) {
				fillDefaultTimeValue();
			}
			if (e.getSource() == pickFieldCombo) {
				// User has selected a new pick list. Populate the pick list values.
				refreshPickValues();
			}
		} catch (Exception ex) {
			Errors.show(this, "Edit filter", ex);
		}
		updateEnabledState();
	}

	/**
	 * Takes the field's value from the current clip source. If there is no source, or the lookup
	 * throws a RuntimeException, it falls back to a zero TimeValue in the clip's timecode format
	 * (or the default format) for kind 2, and to an empty Value for other kinds.
	 */
	private void fillDefaultTimeValue() {
		if (!(timeFieldCombo.getSelectedItem() instanceof FieldDef))
			return;
		FieldDef field = (FieldDef)timeFieldCombo.getSelectedItem();
		Object value = null;

		try {
			value = clipSource == null ? null : field.getValue(clipSource);
		} catch (RuntimeException ex) {
			value = null;
		}
		if (value == null) {
			if (field.getKind() == 2) {
				short kind = clipSource == null ? TimeValue.DEFAULT_TYPE : clipSource.getClip().tcFormat();
				value = new TimeValue(0, kind);
			} else
				value = Value.empty();
		}
		
		String asText = value instanceof Value ? ((Value)value).asText() : value.toString();
		timeValueField.setText(asText);
	}
	
	/**
	 * Replaces the list with the field's values for the owner context and clears any selection,
	 * because old indices would point at different values.
	 */
	private void refreshPickValues() {
		if (!(pickFieldCombo.getSelectedItem() instanceof FieldDef) || !pickValuesList.isEnabled())
			return;
		FieldDef field = (FieldDef)pickFieldCombo.getSelectedItem();
		pickValuesList.setListData(FieldValues.valuesOf(field, ownerContext, null));
		pickValuesList.clearSelection();
	}

	public void addTextActionListener(ActionListener listener) {
		// A JTextField fires its action on Enter, so the listener runs when the user presses Enter
		// in the text value.
		textValueField.addActionListener(listener);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#requestFocus()
	 */
	public void requestFocus() {
		// The text is selected first, so typing replaces the existing value.
		textValueField.selectAll();
		textValueField.requestFocus();
	}

}
