/*
 * Shows a modal Swing dialog that collects movie-export choices for one or more clips and turns
 * them into an ExportManager.ExportOptions. The dialog has two cards: a simple card with save,
 * flatten and recompress choices, and an advanced card with the full set of radios and checkboxes.
 * toggleAdvanced copies the chosen state between the two cards. The choices are kept in static
 * fields, so they carry over to the next dialog. onOk copies the advanced controls into those
 * fields, and the getters and buildExportOptions read them to build a flag word, the recompression
 * settings and the file extension. showExporterSettings runs a QuickTime exporter's own settings
 * dialog and stores what it returns as raw bytes.
 */
package squarebox.catdv.$0;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

import squarebox.catdv.ErrorDialog;
import squarebox.catdv.Prefs;
import squarebox.catdv.$1.Clip;
import squarebox.catdv.$3.$2.ExportDefaults;
import squarebox.catdv.$3.$2.ExportManager;
import squarebox.catdv.$3.$2.ExportManager.ExportOptions;

public class ExportDialog extends JDialog {
    // simple mode
    private JRadioButton simpleSaveRadio = new JRadioButton("Save normally (allow references)");

    private JRadioButton simpleFlattenRadio = new JRadioButton("Flatten (make self-contained)");

    private JRadioButton simpleRecompressRadio = new JRadioButton("Recompress (convert with new settings)");

    /**
     * Is in the simple type group but is never added to a panel. Selecting it clears the visible
     * simple radios when none of them matches the advanced state.
     */
    private JRadioButton noneRadio = new JRadioButton("none");

    private JCheckBox simpleAdvancedCheck = new JCheckBox("Advanced options");

    private JButton simpleSettingsButton = new JButton("Settings...");

    private JRadioButton lowResPreviewRadio = new JRadioButton("Export low-resolution preview movies (no recompression)");

    private JRadioButton fullResRadio = new JRadioButton("Export original 'full resolution' movies (no recompression)");

    private JRadioButton recompressOriginalRadio = new JRadioButton("Recompress (convert original movies to new settings)");

    private JRadioButton wholeClipRadio = new JRadioButton("Whole clip (in/out)");

    private JRadioButton selectionRadio = new JRadioButton("Selection within clip (in2/out2)");

    private JRadioButton advFlattenRadio = new JRadioButton("Flatten (make self-contained)");

    private JRadioButton advNormalRadio = new JRadioButton("Normal (allow references)");

    private JCheckBox usePreviewCheck = new JCheckBox("Use preview if original unavailable");

    private JCheckBox addDateTextCheck = new JCheckBox("Add date & time text track");

    private JCheckBox addTimecodeCheck = new JCheckBox("Add timecode track");

    private JRadioButton singleMovieRadio = new JRadioButton("Single movie combining all clips");

    private JRadioButton separateMovieRadio = new JRadioButton("Separate movie for each clip");

    private JButton advSettingsButton = new JButton("Settings...");

    private JCheckBox advancedOptionsCheck = new JCheckBox("Advanced options");

    /**
     * Each item in the model is cast to Number by refreshControls and selectedExporterId, so
     * getAvailableExporters must supply numeric exporter ids.
     */
    private JComboBox exporterCombo = new JComboBox(ExportManager.getAvailableExporters());

    private JCheckBox squarePixelsCheck = new JCheckBox("Change aspect ratio to square pixels");

    private JCheckBox exactNamesCheck = new JCheckBox("Exact clip names");

    /**
     * Switches cardPanel between the "Advanced" and "Simple" cards. The card to show is chosen by
     * toggleAdvanced.
     */
    private CardLayout cardLayout = new CardLayout();

    private JPanel cardPanel = new JPanel(cardLayout);

    private JButton okButton = new JButton("OK");

    private JButton cancelButton = new JButton("Cancel");

    private JButton resetButton = new JButton("Reset");

    /**
     * Export modes stored in mode. getFlags and getExportSettings depend on which one is set.
     */
    public static final short MODE_FULL_RES = 0, MODE_PREVIEW = 1,
            MODE_RECOMPRESS = 2;

    /**
     * These static fields are shared by every ExportDialog. Values saved by onOk or reset stay
     * until the next dialog changes them, and the getters return them.
     */
    private static boolean cancelled, wholeClip, flatten, usePreview, singleMovie;

    private static short mode = MODE_FULL_RES;

    /**
     * Raw settings bytes from the exporter's dialog. They belong to exporterType and are cleared
     * whenever a different exporter id is chosen.
     */
    private static byte[] exportSettings;

    private static boolean advanced;

    /**
     * True when at most one clip was passed. refreshControls then forces the separate-movie choice
     * and disables the create-row controls.
     */
    private boolean singleClip;

    private static boolean addDateText;

    private static boolean addTimecode;

    private static boolean changeAspect = true;

    private static boolean exactNames = false;

    /**
     * Also the id returned by selectedExporterId when the combo is disabled or has no selection.
     */
    private static int exporterType = 1299148630; // 'MooV'

    private Clip clip;

    public ExportDialog(Frame parent, Vector clips) {
        super(parent, "Export Movie(s)", true); // modal
        setResizable(false);
        // An empty vector gives singleClip true and a null clip. In that case showExporterSettings
        // opens the exporter dialog with no movie and zero duration.
        this.singleClip = clips.size() <= 1;
        this.clip = clips.size() == 0 ? null : (Clip) clips.elementAt(0);
        // The order matters. Controls are laid out, then listeners are attached, then
        // refreshControls loads the stored state and calls toggleAdvanced to pick the visible
        // card.
        layoutComponents();
        addListeners();
        refreshControls();
    }

    private void layoutComponents() {
        // ----- simple panel -----
        // button groups
        ButtonGroup simpleTypeGroup = new ButtonGroup();
        // Each ButtonGroup allows only one selected radio. This is what the later
        // setSelected(true) calls rely on to switch choices.
        simpleTypeGroup.add(simpleSaveRadio);
        simpleTypeGroup.add(simpleFlattenRadio);
        simpleTypeGroup.add(simpleRecompressRadio);
        simpleTypeGroup.add(noneRadio);

        // ----- advanced panel -----

        // button groups
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(fullResRadio);
        modeGroup.add(lowResPreviewRadio);
        modeGroup.add(recompressOriginalRadio);

        ButtonGroup flattenGroup = new ButtonGroup();
        flattenGroup.add(advFlattenRadio);
        flattenGroup.add(advNormalRadio);

        ButtonGroup moveAmountGroup = new ButtonGroup();
        moveAmountGroup.add(singleMovieRadio);
        moveAmountGroup.add(separateMovieRadio);

        ButtonGroup whichClipGroup = new ButtonGroup();
        whichClipGroup.add(wholeClipRadio);
        whichClipGroup.add(selectionRadio);

        // One GridBagConstraints is reused for every cell. Its gridx, gridy, gridwidth and insets
        // carry over from one add to the next, so each row must reset the values it needs.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;

        Insets labelInsets = new Insets(2, 8, 2, 14);
        Insets marginInsets = new Insets(2, 2, 2, 2);

        gbc.insets = marginInsets;

        JPanel advPanel = new JPanel(new GridBagLayout());
        // ----- create row (single or separate movies)
        gbc.gridy = 0;
        gbc.gridx = 0;
        // Labels use wider left and right insets. The insets are set back to the margin straight
        // after each label.
        gbc.insets = labelInsets;
        advPanel.add(new JLabel("Create:"), gbc);
        gbc.insets = marginInsets;
        gbc.gridx++;
        gbc.gridwidth = 2;
        advPanel.add(singleMovieRadio, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        advPanel.add(separateMovieRadio, gbc);
        gbc.gridx += gbc.gridwidth;
        advPanel.add(exactNamesCheck, gbc);

        // ----- type row (normal / flatten)
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets = labelInsets;
        advPanel.add(new JLabel("Type:"), gbc);
        gbc.insets = marginInsets;
        gbc.gridx++;
        gbc.gridwidth = 2;
        advPanel.add(fullResRadio, gbc);
        gbc.gridx += gbc.gridwidth;
        // Starts at column 3 because gridwidth is still 2 from fullResRadio. On the next row
        // advFlattenRadio takes the same columns, and lowResPreviewRadio fills columns 1 and 2
        // beside it.
        advPanel.add(advNormalRadio, gbc);
        gbc.gridy++;
        advPanel.add(advFlattenRadio, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        advPanel.add(lowResPreviewRadio, gbc);
        gbc.gridy++;
        gbc.gridwidth = 2;
        advPanel.add(recompressOriginalRadio, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        advPanel.add(exporterCombo, gbc);
        gbc.gridx++;
        advPanel.add(advSettingsButton, gbc);

        // ----- option row (use preview, date text, timecode)
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets = labelInsets;
        advPanel.add(new JLabel("Options:"), gbc);
        gbc.insets = marginInsets;
        gbc.gridx++;
        // gridwidth is 1 here, carried over from the exporter-combo cells on the row above.
        advPanel.add(advancedOptionsCheck, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        advPanel.add(usePreviewCheck, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        advPanel.add(addDateTextCheck, gbc);
        gbc.gridx++;
        advPanel.add(addTimecodeCheck, gbc);
        gbc.gridwidth = 1;

        // ---- clip range row
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets = labelInsets;
        advPanel.add(new JLabel("Using:"), gbc);
        gbc.insets = marginInsets;
        gbc.gridx++;
        advPanel.add(wholeClipRadio, gbc);
        gbc.gridx++;
        advPanel.add(selectionRadio, gbc);
        gbc.gridx++;
        gbc.gridwidth = 2;
        advPanel.add(squarePixelsCheck, gbc);
        gbc.gridwidth = 1;

        // ----- layout simple panel -----
        JPanel simplePanel = new JPanel(new GridBagLayout());

        // ---- type row
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = labelInsets;
        simplePanel.add(new JLabel("Type:"), gbc);
        gbc.insets = marginInsets;
        gbc.gridx++;
        simplePanel.add(simpleSaveRadio, gbc);
        gbc.gridy++;
        simplePanel.add(simpleFlattenRadio, gbc);
        gbc.gridy++;
        simplePanel.add(simpleRecompressRadio, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        simplePanel.add(simpleSettingsButton, gbc);
        gbc.weightx = 0;

        // ----- option row (advanced)
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets = labelInsets;
        simplePanel.add(new JLabel("Options:"), gbc);
        gbc.insets = marginInsets;
        gbc.gridx++;
        simplePanel.add(simpleAdvancedCheck, gbc);

        // The advanced card is added first, so CardLayout shows it until toggleAdvanced switches
        // cards during construction.
        cardPanel.add("Advanced", advPanel);
        cardPanel.add("Simple", simplePanel);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(resetButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add("Center", cardPanel);
        getContentPane().add("South", buttonPanel);
        getRootPane().setDefaultButton(okButton);

        // Focus is requested on a later event-queue turn, after the constructor has returned,
        // instead of while the dialog is still being built.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                okButton.requestFocus();
            }
        });
    }

    /**
     * Puts the saved options back to their defaults and redraws the controls. flatten,
     * singleMovie, advanced and exportSettings keep their current values.
     */
    private void reset() {
        wholeClip = !Prefs.autoSelectionOn();
        usePreview = Prefs.defaultUsePreview();
        changeAspect = true;
        addDateText = false;
        addTimecode = false;
        exactNames = false;
        mode = MODE_FULL_RES;
        exporterType = 1299148630; // 'MooV'
        refreshControls();
    }

    /**
     * Copies the static state into the controls. setSelected fires no ActionEvents, so this method
     * calls toggleAdvanced itself to recompute the enabled states and pick the card.
     */
    private void refreshControls() {
        fullResRadio.setSelected(mode == MODE_FULL_RES);
        lowResPreviewRadio.setSelected(mode == MODE_PREVIEW);
        recompressOriginalRadio.setSelected(mode == MODE_RECOMPRESS);
        singleMovieRadio.setSelected(singleMovie);
        separateMovieRadio.setSelected(!singleMovie);
        wholeClipRadio.setSelected(wholeClip);
        selectionRadio.setSelected(!wholeClip);
        squarePixelsCheck.setSelected(changeAspect);
        exactNamesCheck.setSelected(exactNames);
        // With one clip the separate-movie radio is forced on, whatever singleMovie holds, and the
        // create-row controls are locked.
        if (singleClip) {
            separateMovieRadio.setSelected(true);
            separateMovieRadio.setEnabled(false);
            singleMovieRadio.setEnabled(false);
            exactNamesCheck.setEnabled(false);
        }
        advNormalRadio.setSelected(!flatten);
        advFlattenRadio.setSelected(flatten);
        usePreviewCheck.setSelected(usePreview);
        addDateTextCheck.setSelected(addDateText);
        addTimecodeCheck.setSelected(addTimecode);

        ListModel model = exporterCombo.getModel();
        // Selects the combo entry whose numeric id equals exporterType. If no entry matches, the
        // combo's current selection is kept.
        for (int i = 0; i < model.getSize(); i++) {
            if (((Number) model.getElementAt(i)).intValue() == exporterType)
                exporterCombo.setSelectedIndex(i);
        }
        advancedOptionsCheck.setSelected(advanced);
        // Setting advanced to true forces toggleAdvanced into its first branch. That branch reads
        // advancedOptionsCheck, which was just set from the old value, and fills the simple card
        // from the advanced controls.
        advanced = true;
        toggleAdvanced();
    }

    /**
     * Enables or disables the advanced controls for the selected mode. The exporter combo and its
     * settings button are enabled only in recompress mode, and the flatten choice is disabled in
     * that mode.
     */
    private void updateEnabledState() {
        if (fullResRadio.isSelected()) {
            advFlattenRadio.setEnabled(true);
            advNormalRadio.setEnabled(true);

            usePreviewCheck.setEnabled(true);
            exporterCombo.setEnabled(false);
            advSettingsButton.setEnabled(false);

        } else if (recompressOriginalRadio.isSelected()) {
            advFlattenRadio.setEnabled(false);
            advNormalRadio.setEnabled(false);
            usePreviewCheck.setEnabled(true);
            exporterCombo.setEnabled(true);
            advSettingsButton.setEnabled(true);
        } else {
            advFlattenRadio.setEnabled(true);
            advNormalRadio.setEnabled(true);

            // In preview mode the use-preview box is forced on and locked.
            usePreviewCheck.setEnabled(false);
            usePreviewCheck.setSelected(true);

            exporterCombo.setEnabled(false);
            advSettingsButton.setEnabled(false);
        }
        // Exact names can be set only when separate movies are chosen and that radio is enabled. A
        // single clip therefore always leaves it disabled.
        exactNamesCheck
                .setEnabled(separateMovieRadio.isEnabled() && separateMovieRadio
                        .isSelected());
    }

    /**
     * The simple settings button is usable only while simple recompress is chosen.
     */
    private void updateSettingsButton() {
        simpleSettingsButton.setEnabled(simpleRecompressRadio.isSelected());
    }

    private void addListeners() {
        ActionListener buttonListener1 = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateSettingsButton();
            }
        };
        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateEnabledState();
            }
        };
        ActionListener settingsListener = new SettingsListener(this, "Settings");
        ActionListener advancedListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                toggleAdvanced();
            }
        };

        // Every advanced radio that affects the enabled state shares the same listener, so any
        // click re-runs updateEnabledState.
        fullResRadio.addActionListener(buttonListener);
        recompressOriginalRadio.addActionListener(buttonListener);
        lowResPreviewRadio.addActionListener(buttonListener);
        advFlattenRadio.addActionListener(buttonListener);
        advNormalRadio.addActionListener(buttonListener);
        singleMovieRadio.addActionListener(buttonListener);
        separateMovieRadio.addActionListener(buttonListener);

        simpleSaveRadio.addActionListener(buttonListener1);
        simpleFlattenRadio.addActionListener(buttonListener1);
        simpleRecompressRadio.addActionListener(buttonListener1);
        advSettingsButton.addActionListener(settingsListener);
        simpleSettingsButton.addActionListener(settingsListener);

        advancedOptionsCheck.addActionListener(advancedListener);
        simpleAdvancedCheck.addActionListener(advancedListener);

        addWindowListener(new WindowCloseListener(this));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onOk();
            }
        });
        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                reset();
            }
        });
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                close(true);
            }
        };
        cancelButton.addActionListener(cancelListener);
    }

    private void toggleAdvanced() {
        // Here advanced still holds the card that was showing. The new value comes from the
        // checkbox on that card, and the controls are then synced in the matching direction.
        if (advanced) {
            advanced = advancedOptionsCheck.isSelected();
            // Clicking setSelected(false) on a ButtonGroup member does not deselect it. Selecting
            // the hidden none radio first clears the group, so only a matching choice is shown.
            // Preview mode matches no simple radio and shows none selected.
            noneRadio.setSelected(true);
            simpleSaveRadio
                    .setSelected(fullResRadio.isSelected()
                            && advNormalRadio.isSelected());
            simpleFlattenRadio.setSelected(fullResRadio.isSelected()
                    && advFlattenRadio.isSelected());
            simpleRecompressRadio.setSelected(recompressOriginalRadio
                    .isSelected());
            simpleSettingsButton.setEnabled(advSettingsButton.isEnabled());
        } else {
            // Simple to advanced: each simple choice sets the advanced radios it stands for.
            // Simple recompress changes only the mode and leaves the flatten radios as they were.
            advanced = simpleAdvancedCheck.isSelected();
            // copy the chosen simple option over to the advanced controls
            if (simpleSaveRadio.isSelected()) {
                fullResRadio.setSelected(true);
                advNormalRadio.setSelected(true);
                advFlattenRadio.setSelected(false);
            }
            if (simpleFlattenRadio.isSelected()) {
                fullResRadio.setSelected(true);
                advNormalRadio.setSelected(false);
                advFlattenRadio.setSelected(true);
            }

            if (simpleRecompressRadio.isSelected()) {
                recompressOriginalRadio.setSelected(true);
            }
        }
        // Both advanced checkboxes are set to the same value, so the two cards stay in agreement.
        advancedOptionsCheck.setSelected(advanced);
        simpleAdvancedCheck.setSelected(advanced);
        updateEnabledState();
        updateSettingsButton();
        cardLayout.show(cardPanel, advanced ? "Advanced" : "Simple");
    }

    /**
     * Called with true by the cancel button and with false by onOk. The result goes into the
     * shared static cancelled flag, which isCancelled returns.
     */
    final void close(boolean cancelled) {
        clip = null;
        this.cancelled = cancelled;
        dispose();
    }

    private void onOk() {
        // The values saved below are read from the advanced controls only, so a simple-card choice
        // has to be copied over to them first.
        if (!advanced) {
            // make sure we have fully translated simple to advanced controls
            toggleAdvanced();
        }
        wholeClip = wholeClipRadio.isSelected();
        singleMovie = singleMovieRadio.isSelected();
        flatten = advFlattenRadio.isSelected();
        usePreview = usePreviewCheck.isSelected();
        addDateText = addDateTextCheck.isSelected();
        addTimecode = addTimecodeCheck.isSelected();
        changeAspect = squarePixelsCheck.isSelected();
        exactNames = exactNamesCheck.isSelected();
        // Stored settings belong to one exporter type, so they are dropped when the type changes.
        if (selectedExporterId() != exporterType)
            exportSettings = null;
        exporterType = selectedExporterId();
        // The mode comes from the radio group. Recompress is checked first, then preview, and full
        // resolution is the fallback.
        if (recompressOriginalRadio.isSelected())
            mode = MODE_RECOMPRESS;
        else if (lowResPreviewRadio.isSelected())
            mode = MODE_PREVIEW;
        else
            mode = MODE_FULL_RES;
        close(false);
    }

    public int selectedExporterId() {
        // Returns the default id 1299148630 whenever the combo is disabled, i.e. outside
        // recompress mode per updateEnabledState, or has no selection.
        Number item = exporterCombo.isEnabled() ? (Number) exporterCombo
                .getSelectedItem() : null;
        return item == null ? 1299148630 : item.intValue(); // 'MooV'
    }

    /**
     * Opens the selected exporter's own settings dialog. Stored settings are loaded into it first,
     * and whatever the user confirms is read back into exportSettings. If the user cancels, the
     * stored bytes are left as they were.
     */
    final void showExporterSettings() throws Exception {
        int type = selectedExporterId();
        if (type != exporterType)
            exportSettings = null;
        exporterType = type;
        // Built-in default settings are loaded only for the default exporter id. Any other
        // exporter with no stored settings starts from its own defaults.
        if (exportSettings == null && exporterType == 1299148630) // 'MooV'
            exportSettings = ExportDefaults.getDefaultExportSettings();
        MovieExporter exporter = ExportManager
                .getAvailableExporter(new Integer(exporterType));
        // 0x20: exporter has its own settings dialog
        if ((exporter.getInfo().getFlags() & 0x20) == 0) {
            ErrorDialog.showException();
            return;
        }
        if (exportSettings != null)
            exporter.setExportSettingsFromAtomContainer(AtomContainer
                    .fromQTHandle(new QTHandle(exportSettings)));
        // The first clip's movie, if there is one, is passed to the exporter dialog along with its
        // full duration as the range.
        Movie movie = clip == null ? null : ExportManager.getMovieCacheAutoIO(clip, 4);
        boolean didCancel = exporter.doUserDialog(movie, null, 0,
                movie == null ? 0 : movie.getDuration());
        if (didCancel)
            return;

        QTHandleRef settings = (QTHandleRef) exporter
                .getExportSettingsFromAtomContainer();
        // The bytes are kept in a static field and outlive this dialog, so they can be reused on
        // the next export with the same exporter id.
        exportSettings = settings.getBytes();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isWholeClip() {
        return wholeClip;
    }

    public boolean isSingleMovie() {
        return singleMovie;
    }

    public boolean isFlatten() {
        return flatten;
    }

    public boolean isUsePreview() {
        return usePreview;
    }

    public boolean isAddDateText() {
        return addDateText;
    }

    public boolean isChangeAspect() {
        return changeAspect;
    }

    public short getMode() {
        return mode;
    }

    /**
     * Returns settings only in recompress mode. With nothing stored it falls back to the built-in
     * defaults, and every other mode gets null.
     */
    public byte[] getExportSettings() {
        return mode == MODE_RECOMPRESS ? (exportSettings != null ? exportSettings
                : ExportDefaults.getDefaultExportSettings())
                : null;
    }

    /**
     * Builds a bit mask from the saved options. Example: preview mode, selection range and
     * timecode give 0x8 | 0x2 | 0x20 = 0x2A. Full resolution with use-preview, whole clip and no
     * aspect change gives 0x4 | 0x40 = 0x44.
     */
    public int getFlags() {
        int flags = 0;
        // In preview mode the use-preview bit is never set, because of the else-if.
        if (mode == MODE_PREVIEW)
            flags |= 0x8; // export preview movies
        else if (usePreview)
            flags |= 0x4; // use preview if original unavailable
        // The whole-clip branch adds no bit. Only the selection case sets 0x2.
        if (wholeClip)
            flags |= 0x0; // whole clip
        else
            flags |= 0x2; // selection within clip
        if (addDateText)
            flags |= 0x10;
        if (addTimecode)
            flags |= 0x20;
        if (!changeAspect)
            flags |= 0x40;
        return flags;
    }

    /**
     * Packs the flags, settings, exporter id, flatten choice and file extension into
     * ExportOptions. With exact names turned on, the extension passed is null.
     */
    public ExportOptions buildExportOptions() {
        int exporterSubtype = selectedExporterId();
        String extension = ".mov";
        try {
            MovieExporter exporter = ExportManager
                    .getAvailableExporter(new Integer(selectedExporterId()));
            // The exporter reports its extension as a four-character OSType. It is turned into
            // text and trimmed so that padding whitespace does not end up in the file name.
            String extensionOSType = QTUtils.fromOSType(exporter
                    .getExportFileNameExtension());
            extension = "." + extensionOSType.trim();
        } catch (Exception e) {
            e.printStackTrace();
            // just use .mov
        }
        if (exactNames)
            extension = null;

        ExportOptions options = new ExportOptions(getFlags(),
                getExportSettings(), new Integer(exporterSubtype),
                isFlatten(), extension);

        return options;
    }

}
