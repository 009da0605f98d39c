/*
 * Builds a Swing dialog for editing a validation spec held as a DOM document: a stream type, a
 * table of conditions joined by all-AND, all-OR or a custom expression, and, for XML streams, an
 * optional DTD or XSD entity check. The constructor first converts any incoming document to
 * version "2" through the validator for its stream type. initComponents then builds the panels,
 * and syncUI loads the document into them. Every widget change funnels into syncButtons,
 * syncValidation and syncOKButton, which derive enabled states from the current selections. OK and
 * export rebuild a document from the widgets through getCurrentValidationDocument, and getResult
 * and getValidationDocument expose the outcome once the dialog is disposed.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import com.pelvonia.asteria.usutils.Resources;
import com.pelvonia.asteria.usutils.swing.AutoExtensionFileChooser;
import com.pelvonia.asteria.usutils.swing.DefaultDialog;
import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.validator.Validator;
import com.pelvonia.asteria.validator.conditions.ConditionSet;
import com.pelvonia.asteria.validator.conditions.DocumentCondition;
import com.pelvonia.asteria.validator.conditions.ValidationData;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;

public class ValidatorBuilderDialogImpl extends DefaultDialog {
    
	/**
	 * Holds the document being edited: the converted input at first, then one loaded by
	 * importFile, then the rebuilt document once OK succeeds.
	 */
	private Document validationDocument;
    
    /**
     * Selected in the stream combo only when syncUI cannot read a condition set from
     * validationDocument.
     */
    private StreamType defaultStreamType;
    
    private Resources resources;
    
    /**
     * Stays false unless OK produced a document, so callers can tell OK from cancel or closing the
     * window.
     */
    private boolean result;

    // Top panel components
    private JComboBox streamTypeComboBox;
    private JButton addButton;
    private JButton deleteButton;
    private JButton importButton;
    private JButton exportButton;

    // Middle panel components
    private ConditionTable conditionTable;

    // Bottom panel components
    // Validation panel components
    private JRadioButton noValidationButton;
    private JRadioButton dtdValidationButton;
    private JRadioButton xsdValidationButton;
    private JLabel entityLabel;
    private JTextField entitySpec;
    private JCheckBox negativeValidationCheckbox;
    // Condition panel components
    private JRadioButton allAndButton;
    private JRadioButton allOrButton;
    private JRadioButton customButton;
    private JLabel specLabel;
    private JTextField conditionSpec;

    // Button panel components
    private JButton okButton;
    private JButton cancelButton;
    
   
    /**
     * When true, the CSV and FIXED stream types are left out of the combo.
     */
    private boolean isSpinnaker;
    
    private static final int BUTTON_SPACING_X = 5;
    private static final int BUTTON_SPACING_Y = 10;
    private static final int DIALOG_BORDER_X = 10;
    private static final int DIALOG_BORDER_Y = 10;
    /**
     * Width in columns passed to JTextField; the field's maximum size is then pinned to the
     * preferred size that results.
     */
    private static final int ENTITY_SPEC_FIELD_WIDTH = 15;
    private static final int CONDITION_SPEC_FIELD_WIDTH = 20;
    
  
    
    public ValidatorBuilderDialogImpl(Frame owner, String title, boolean modal, Document validationDocument, StreamType defaultStreamType, boolean isSpinnaker, Resources resources) {
        super(owner, title, modal);
        // This field must be set before convertValidationData and initComponents run, because both
        // read it.
        this.validationDocument = validationDocument;
        this.defaultStreamType = defaultStreamType;
        this.isSpinnaker = isSpinnaker;
        this.resources = resources;
        // These are class-level calls, made before initComponents puts StreamType items into the
        // combo.
        StreamType.setResources(this.resources);
        Constraint.setResources(this.resources);
        this.result = false;
        setMaximumDialogSize(new Dimension(1024, 768));
        
        // Must run before initComponents, whose final syncUI loads whatever document this leaves
        // in the field.
        convertValidationData();
        
        initComponents();
    }
    
    /**
     * Replaces validationDocument with the same spec upgraded to version "2". It reads the stream
     * type tag, maps it to a StreamType, instantiates that type's validator class reflectively and
     * lets the validator do the conversion. Any exception, including an unknown tag or a class
     * without a usable no-arg constructor, leaves the document exactly as it was passed in. A null
     * document is skipped, so the dialog starts from defaults.
     */
    private void convertValidationData() {
        if (this.validationDocument != null) {
            try {
                ValidationData vd = new ValidationData(this.validationDocument);
                StreamType st = StreamType.fromFileTag(vd.getStreamType());
                Validator validator = (Validator)st.getValidatorClass().newInstance();
                validator.setValidationSpec(this.validationDocument);
                validator.convertToVersion("2");
                this.validationDocument = validator.getValidationData().getValidationDocument();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Shared by all six radio buttons in both groups; any radio click re-derives the enabled
     * states through syncButtons.
     */
    private class RadioButtonActionListener implements ActionListener {
        /*
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            notifyRadioButtonClicked((JRadioButton) e.getSource());
        }
    }
    
    /**
     * Attached only to buttons made by makeButton(String), which are OK and Cancel in
     * initComponents.
     */
    private class ButtonActionListener implements ActionListener {
        /*
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            notifyButtonClicked((JButton) e.getSource());
        }
    }
    
    /**
     * Label text, mnemonic and listener all come from one resource tag. Left alignment lines the
     * radios up inside their Y-axis BoxLayout panels.
     */
    private JRadioButton makeRadioButton(String resourceTag) {
        JRadioButton button = new JRadioButton(resources.getMnemonicString(resourceTag));
        button.addActionListener(new RadioButtonActionListener());
        button.setMnemonic(resources.getMnemonicChar(resourceTag));
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        return button;
    }
    
    /**
     * Unlike the radio factory, this also takes an icon from the same resource tag.
     */
    private JButton makeButton(String resourceTag) {
        JButton button = new JButton(resources.getMnemonicString(resourceTag), resources.getIcon(resourceTag));
        button.addActionListener(new ButtonActionListener());
        button.setMnemonic(resources.getMnemonicChar(resourceTag));
        return button;
    }
    
    /**
     * The action must carry an Integer under MNEMONIC_KEY; a missing value makes intValue fail.
     * Clicks run the action itself, because no ButtonActionListener is attached here.
     */
    private JButton makeButton(Action action) {
        JButton button = new JButton(action);
        button.setMnemonic(((Integer) action.getValue(Action.MNEMONIC_KEY)).intValue());
        return button;
    }
    
    private void initComponents() {
        setTitle(resources.getString("DIALOG_TITLE"));
        
        // Top panel components
        this.conditionTable = new ConditionTable(this.resources, this, null, DIALOG_BORDER_X, DIALOG_BORDER_Y);

        this.streamTypeComboBox = new JComboBox();
        this.streamTypeComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        // CSV and fixed stream types are not offered for spinnaker
        if (!this.isSpinnaker) {
            this.streamTypeComboBox.addItem(StreamType.CSV);
            this.streamTypeComboBox.addItem(StreamType.FIXED);
        }
        this.streamTypeComboBox.addItem(StreamType.PARAMETER_LIST);        
        this.streamTypeComboBox.addItem(StreamType.RECORD);
        this.streamTypeComboBox.addItem(StreamType.XML);
        // Pinning the maximum to the preferred size stops the X-axis BoxLayout from stretching the
        // combo across the top panel.
        this.streamTypeComboBox.setMaximumSize(this.streamTypeComboBox.getPreferredSize());
        // The listener is added after the items, so filling the combo fires no events. Later
        // changes tell the table the new type and then re-derive validation and OK states, in that
        // order, because syncOKButton reads states that syncValidation sets.
        this.streamTypeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                StreamType streamType = (StreamType) ValidatorBuilderDialogImpl.this.streamTypeComboBox.getSelectedItem();
                ValidatorBuilderDialogImpl.this.conditionTable.setStreamType(streamType);
                syncValidation();
                syncOKButton();
                }
        });
        JLabel comboLabel = new JLabel(resources.getMnemonicString("SELECT_STREAM_TYPE_LABEL"));
        comboLabel.setDisplayedMnemonic(resources.getMnemonicChar("SELECT_STREAM_TYPE_LABEL"));
        comboLabel.setLabelFor(this.streamTypeComboBox);
        comboLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        this.addButton = makeButton(this.conditionTable.getAddAction());
        this.deleteButton = makeButton(this.conditionTable.getDeleteAction());
        this.importButton = makeButton(this.conditionTable.getImportAction());
        this.exportButton = makeButton(this.conditionTable.getExportAction());
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.setBorder(BorderFactory.createEmptyBorder(DIALOG_BORDER_X , DIALOG_BORDER_Y, 0, DIALOG_BORDER_X ));
        topPanel.add(comboLabel);
        topPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        topPanel.add(this.streamTypeComboBox);
        // The glue pushes the four table buttons to the right edge, with the label and combo kept
        // on the left.
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(this.addButton);
        topPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        topPanel.add(this.deleteButton);
        topPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        topPanel.add(this.importButton);
        topPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        topPanel.add(this.exportButton);
        
        // Bottom panel components
        // Validation panel components
        this.noValidationButton = makeRadioButton("NO_VALIDATION_BUTTON");
        this.dtdValidationButton = makeRadioButton("DTD_VALIDATION_BUTTON");
        this.xsdValidationButton = makeRadioButton("XSD_VALIDATION_BUTTON");
        
        JPanel validationPanel = new JPanel();
        validationPanel.setLayout(new BoxLayout(validationPanel, BoxLayout.Y_AXIS));
        validationPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEtchedBorder(),
                        BorderFactory.createEmptyBorder(0, DIALOG_BORDER_X , DIALOG_BORDER_Y, DIALOG_BORDER_X)
                ),
                " " + resources.getString("VALIDATION_FRAME") + " "
        ));
        validationPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        validationPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        validationPanel.add(this.noValidationButton);
        validationPanel.add(this.dtdValidationButton);
        validationPanel.add(this.xsdValidationButton);
        this.entityLabel = new JLabel(resources.getMnemonicString("ENTITY_LABEL"));
        this.entityLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.entitySpec = new JTextField(ENTITY_SPEC_FIELD_WIDTH);
        this.entitySpec.setMaximumSize(this.entitySpec.getPreferredSize());
        this.entitySpec.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Typing in the entity field can switch OK between enabled and disabled, because an
        // enabled entity field requires non-empty text.
        this.entitySpec.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                syncOKButton();
            }

            public void removeUpdate(DocumentEvent e) {
                syncOKButton();
            }

            public void changedUpdate(DocumentEvent e) {
                syncOKButton();
            }
        });
        this.negativeValidationCheckbox = new JCheckBox(resources.getMnemonicString("NEGATIVE_VALIDATION_CHECKBOX"));
        this.negativeValidationCheckbox.setMnemonic(resources.getMnemonicChar("NEGATIVE_VALIDATION_CHECKBOX"));
        this.negativeValidationCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel entityPanel = new JPanel();
        entityPanel.setLayout(new BoxLayout(entityPanel, BoxLayout.X_AXIS));
        entityPanel.setBorder(BorderFactory.createEmptyBorder(0, DIALOG_BORDER_X , 0, DIALOG_BORDER_X));
        entityPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Indents the entity row by 3 * 10 = 30 pixels so it sits under the radio buttons it
        // depends on.
        entityPanel.add(Box.createRigidArea(new Dimension(3 * DIALOG_BORDER_X, 0)));
        entityPanel.add(this.entityLabel);
        entityPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        entityPanel.add(this.entitySpec);
        validationPanel.add(entityPanel);
        validationPanel.add(this.negativeValidationCheckbox);


        // Condition panel components
        this.allAndButton = makeRadioButton("ALL_AND_BUTTON");
        this.allOrButton = makeRadioButton("ALL_OR_BUTTON");
        this.customButton = makeRadioButton("CUSTOM_BUTTON");

        JPanel conditionPanel = new JPanel();
        conditionPanel.setLayout(new BoxLayout(conditionPanel, BoxLayout.Y_AXIS));
        conditionPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEtchedBorder(),
                        BorderFactory.createEmptyBorder(0, DIALOG_BORDER_X , DIALOG_BORDER_Y, DIALOG_BORDER_X)
                ),
                " " + resources.getString("COMPOSITE_CONDITION_FRAME") + " "
        ));
        conditionPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        conditionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        conditionPanel.add(this.allAndButton);
        conditionPanel.add(this.allOrButton);
        conditionPanel.add(this.customButton);
        this.specLabel = new JLabel(resources.getMnemonicString("CUSTOM_CONDITION_LABEL"));
        this.specLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.conditionSpec = new JTextField(CONDITION_SPEC_FIELD_WIDTH);
        this.conditionSpec.setMaximumSize(this.conditionSpec.getPreferredSize());
        this.conditionSpec.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Keeps OK in step with the custom expression text, which must be non-empty while the
        // custom radio is chosen.
        this.conditionSpec.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                syncOKButton();
            }

            public void removeUpdate(DocumentEvent e) {
                syncOKButton();
            }

            public void changedUpdate(DocumentEvent e) {
                syncOKButton();
            }
        });
        JPanel customPanel = new JPanel();
        customPanel.setLayout(new BoxLayout(customPanel, BoxLayout.X_AXIS));
        customPanel.setBorder(BorderFactory.createEmptyBorder(0, DIALOG_BORDER_X , 0, DIALOG_BORDER_X));
        customPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Uses the same 30-pixel indent as the entity row, placing the custom text field under the
        // radio buttons.
        customPanel.add(Box.createRigidArea(new Dimension(3 * DIALOG_BORDER_X, 0)));
        customPanel.add(this.specLabel);
        customPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        customPanel.add(this.conditionSpec);
        conditionPanel.add(customPanel);
        
        // Bottom panel components
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(DIALOG_BORDER_Y, BUTTON_SPACING_X , DIALOG_BORDER_Y, BUTTON_SPACING_X ));
        bottomPanel.add(validationPanel);
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(conditionPanel);
        
        // Makes AND, OR and custom mutually exclusive; a second group does the same for the three
        // validation choices.
        ButtonGroup conditionButtonGroup = new ButtonGroup();
        conditionButtonGroup.add(allAndButton);
        conditionButtonGroup.add(allOrButton);
        conditionButtonGroup.add(customButton);
        
        ButtonGroup validationButtonGroup = new ButtonGroup();
        validationButtonGroup.add(noValidationButton);
        validationButtonGroup.add(dtdValidationButton);
        validationButtonGroup.add(xsdValidationButton);
        
        this.okButton = makeButton("OK_BUTTON");
        this.cancelButton = makeButton("CANCEL_BUTTON");
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(DIALOG_BORDER_Y, BUTTON_SPACING_X , DIALOG_BORDER_Y, BUTTON_SPACING_X ));
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(this.okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        buttonPanel.add(this.cancelButton);
        
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(topPanel);
        getContentPane().add(this.conditionTable);
        getContentPane().add(bottomPanel);
        getContentPane().add(buttonPanel);
        
        // Runs only after every component exists, because it selects radios, sets texts and reads
        // the OK button. pack follows so sizes account for the loaded values.
        syncUI();
        
        pack();
    }
    
    /**
     * The button argument is not used; every radio click re-derives all states the same way.
     */
    private void notifyRadioButtonClicked(JRadioButton button) {
        syncButtons();
    }
 
    /**
     * Initializes all components to match this object's validation document.
     * If initialization fails, resets the components to default values.
     * 
     * @return If successful, return true, if initialization failed return false.
     */
    private boolean syncUI() {
        // A document without a readable condition set, or a null document, makes the constructor
        // or the condition lookup throw. The exception is swallowed, info stays null, and the
        // defaults branch runs.
        ValidationData validationData = null;
        ConditionRecordManager.ConditionInfo info = null;
        boolean ret = false;
        try {
            validationData = new ValidationData(this.validationDocument);
            if (validationData != null) {
                info = ConditionRecordManager.getConditionRecordsFromConditionSet(validationData.getConditionSet());
            }
        } catch (Exception e) {
        }
        
        // A loaded spec is always shown through the custom radio, with the condition string as its
        // text, even when it was saved as all-AND or all-OR.
        if (info != null) {
            this.conditionTable.setConditions(info.conditionRecords);
            this.conditionSpec.setText(info.conditionString);
            this.customButton.setSelected(true);
            // Setting the combo fires its listener, so the table's stream type and the validation
            // states follow the loaded file's stream type tag.
            this.streamTypeComboBox.setSelectedItem(StreamType.fromFileTag(validationData.getStreamType()));
            DocumentCondition dc = validationData.getDocumentCondition();
            if (dc != null) {
                // XSD wins when both entities are present. For example, a condition with an XSD
                // entity selects the XSD radio and fills the entity field with that entity. With
                // neither present, the "none" radio is selected and the entity text is left
                // unchanged.
                if (dc.getXSDEntity() != null) {
                    this.xsdValidationButton.setSelected(true);
                    this.entitySpec.setText(dc.getXSDEntity());
                } else if (dc.getDTDEntity() != null) {
                    this.dtdValidationButton.setSelected(true);
                    this.entitySpec.setText(dc.getDTDEntity());
                } else {
                    this.noValidationButton.setSelected(true);
                }
                this.negativeValidationCheckbox.setSelected(dc.isNot());
            } else {
                this.noValidationButton.setSelected(true);
                this.negativeValidationCheckbox.setSelected(false);
            }
            ret = true;
        } else {
            // Defaults are an empty table, all-AND joining, no validation and the caller's default
            // stream type. The method still returns false, so importFile can report the failure.
            this.conditionTable.setConditions(null);
            this.allAndButton.setSelected(true);
            this.noValidationButton.setSelected(true);
            this.negativeValidationCheckbox.setSelected(false);
            this.streamTypeComboBox.setSelectedItem(this.defaultStreamType);
        }
        // Radio selection made by setSelected fires no action events, so the derived enabled
        // states are applied explicitly here.
        syncButtons();
        return ret;
    }
    
    // Validates components and makes 'OK' button active or deactive
    // based on state of components
    private void syncOKButton() {
        // OK needs one of two things. While the entity field is enabled (an XML stream with DTD or
        // XSD chosen), it needs only non-empty entity text. Otherwise it needs at least one table
        // condition and, if custom is chosen, non-empty expression text. For example, an XML
        // stream with DTD chosen and an empty entity field keeps OK disabled whatever the table
        // holds.
        boolean customChosen = this.customButton.isSelected();
        String conditionText = this.conditionSpec.getText();
        int conditionLen = (conditionText != null) ? conditionText.length() : 0;

        // Relies on syncValidation having already run, because the entity label's enabled state
        // stands for "DTD or XSD validation is active".
        boolean validationChosen = this.entityLabel.isEnabled();
        String entityText = this.entitySpec.getText();
        int entityLen = (entityText != null) ? entityText.length() : 0;
        
        boolean okEnabled = false;

        // Condition validation
        if (validationChosen) {
            okEnabled = entityLen > 0;
        } else {
            okEnabled = ((this.conditionTable.getConditions()) != null &&
                        (this.conditionTable.getConditions().size() > 0)) &&
                        ((!customChosen) || (conditionLen > 0));
        }
        // okButton is assigned late in initComponents, so the null check keeps this method usable
        // from any callback that reaches it before then.
        if (this.okButton != null) {
            this.okButton.setEnabled(okEnabled);
        }
        if (this.conditionTable != null) {
            // Export follows the same rule as OK, so a spec that OK would refuse cannot be
            // exported either.
            this.conditionTable.enableExportAction(okEnabled);
        }
    }

    // Enables/disables 'validation' components based on the currently
    // selected stream type
    private void syncValidation() {
        // Validation choices apply only to XML. For a CSV stream, all three radios and the entity
        // controls are disabled even if DTD remains selected.
        boolean validationEnabled = (this.streamTypeComboBox.getSelectedItem() == StreamType.XML);
        this.noValidationButton.setEnabled(validationEnabled);
        this.dtdValidationButton.setEnabled(validationEnabled);
        this.xsdValidationButton.setEnabled(validationEnabled);
        // The entity field and negative checkbox need both an XML stream and a DTD or XSD choice;
        // choosing "none" disables them.
        boolean entityEnabled = validationEnabled & (this.dtdValidationButton.isSelected() || this.xsdValidationButton.isSelected());
        this.entityLabel.setEnabled(entityEnabled);
        this.entitySpec.setEnabled(entityEnabled);
        this.negativeValidationCheckbox.setEnabled(entityEnabled);
    }

    /**
     * Order matters here: syncValidation must update the entity label before syncOKButton reads
     * it.
     */
    private void syncButtons() {
        boolean customEnabled = this.customButton.isSelected();
        this.conditionSpec.setEnabled(customEnabled);
        this.specLabel.setEnabled(customEnabled);
        syncValidation();
        syncOKButton();
    }
    
    // Constructs a Document based on the settings of all the UI components
    // If there is an error, displays a message and returns null
    private Document getCurrentValidationDocument() {
        // First builds an expression string and then parses it against the table's records.
        // All-AND or all-OR join the record ids in table order, so ids 1, 2 and 3 under all-AND
        // become "1 & 2 & 3". An empty table yields an empty string and no condition set.
        StringBuffer buf = new StringBuffer();
        List conditionRecords = this.conditionTable.getConditions();
        
        if (this.allAndButton.isSelected() || this.allOrButton.isSelected()) {
            Iterator iter = conditionRecords.iterator();
            while (iter.hasNext()) {
                // The separator is written before each id except the first, so the string never
                // starts or ends with an operator.
                if (buf.length() > 0) {
                    if (this.allAndButton.isSelected()) {
                        buf.append(" & ");
                    } else {
                        buf.append(" | ");
                    }
                }
                ConditionRecord thisRecord = (ConditionRecord)iter.next();
                buf.append(thisRecord.getId());
            }
        } else {
            // The custom text is passed to the parser unchanged; the parser resolves the
            // references in it against conditionRecords.
            buf.append(this.conditionSpec.getText());
        }
        
        ConditionSet condition = null;
        if (buf.length() > 0) {
            ConditionParser.ConditionParserResult parserResult = null;
            try {
                parserResult = ConditionParser.parse(buf.toString(), conditionRecords);
                condition = parserResult.conditionSet;
            } 
            catch (InvalidConditionValueException e) {
                Object[] args = { new Integer(e.getConditionNumber()) };
                String msg = MessageFormat.format(resources.getString("INVALID_CONDITION_VALUE_SPECIFICATION"), args);
                JOptionPane.showMessageDialog(this,
                    msg,
                    resources.getString("ERROR"),
                    JOptionPane.ERROR_MESSAGE);
                return null;
            } 
            catch (ConditionParserException e) {
                JOptionPane.showMessageDialog(this,
                    resources.getString("INVALID_CONDITION_SPECIFICATION"),
                    resources.getString("ERROR"),
                    JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        
        // A disabled radio counts as not chosen, so a DTD or XSD choice left selected under a
        // non-XML stream is dropped and dc stays null.
        DocumentCondition dc = null;
        boolean isNegativeValidation = this.negativeValidationCheckbox.isSelected();
        if (this.xsdValidationButton.isEnabled() && this.xsdValidationButton.isSelected()) {
            // XSD goes in the second constructor slot and DTD in the first, matching the argument
            // order used for each case here.
            dc = new DocumentCondition(null, this.entitySpec.getText(), isNegativeValidation);
        } else if (this.dtdValidationButton.isEnabled() && this.dtdValidationButton.isSelected()) {
            dc = new DocumentCondition(this.entitySpec.getText(), null, isNegativeValidation);
        } 
        
        // The stream type is stored by its file tag, the same form that StreamType.fromFileTag
        // reads back in syncUI and convertValidationData.
        ValidationData validationData = new ValidationData(condition, dc, ((StreamType)this.streamTypeComboBox.getSelectedItem()).getFileTag());
        return validationData.getValidationDocument();
    }
    
    private void notifyButtonClicked(JButton button) {
        // Ends editing in the table before any action below reads or changes its rows.
        this.conditionTable.notifyStopEditing();

        if (button == this.okButton) {
            // A null document means a parse error was already shown, so the dialog stays open and
            // result stays false.
            Document doc = getCurrentValidationDocument();
            if (doc != null) {
                this.validationDocument = doc;
                this.result = true;
                dispose();
            }
        } else if (button == this.cancelButton) {
            dispose();
        } else if (button == this.addButton) {
            this.conditionTable.addItem();
        } else if (button == this.deleteButton) {
            this.conditionTable.deleteItem();
        }
    }

    /**
     * Package-private hooks that re-check OK after the table's row count changes; ConditionTable
     * was given this dialog in its constructor.
     */
    void notifyConditionAdded() {
        syncOKButton();
    }
    
    void notifyConditionDeleted() {
        syncOKButton();
    }
    
    public boolean getResult() {
        return this.result;
    }

    /**
     * After OK this is the rebuilt document; after cancel it is the converted input, or the last
     * imported file.
     */
    public Document getValidationDocument() {
        return this.validationDocument;
    }

    /**
     * Reads the live combo, so it can differ from the stream type stored in getValidationDocument
     * after a cancel.
     */
    public StreamType getStreamType() {
        return (StreamType)this.streamTypeComboBox.getSelectedItem();
    }
    
    /**
     * Only files matching the VDX extension filter are offered. The loaded document replaces
     * validationDocument before syncUI runs, so a file without a readable condition set still
     * becomes the current document while the widgets fall back to defaults.
     */
    void importFile() {
        AutoExtensionFileChooser chooser = new AutoExtensionFileChooser();
        chooser.setFileSelectionMode(AutoExtensionFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(
        	new AutoExtensionFileChooser.SimpleExtensionFileFilter(
                resources.getString("VDX_EXTENSION"), resources.getString("VDX_DESCRIPTION")));

        chooser.setDialogTitle(resources.getString("IMPORT_FILE_CHOOSER_TITLE"));
        chooser.setApproveButtonText(resources.getMnemonicString("IMPORT_APPROVE_BUTTON_TEXT"));
        chooser.setApproveButtonMnemonic(resources.getMnemonicChar("IMPORT_APPROVE_BUTTON_TEXT"));

        int option = chooser.showOpenDialog(this);
        boolean failed = false;
        if (option == AutoExtensionFileChooser.APPROVE_OPTION) {
            try {
                this.validationDocument = XmlUtility.readXmlFromFile(chooser.getSelectedFile().getAbsolutePath(), "utf-8", true);
                // syncUI returns false when it had to fall back to defaults, and that case is
                // reported the same way as a read error.
                failed = !syncUI();
            } catch (Exception e) {
                failed = true;
            }
            if (failed) {
                JOptionPane.showMessageDialog(this,
                    resources.getString("CANT_IMPORT_MESSAGE"),
                    resources.getString("ERROR"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    void exportFile() {
        // The document is built before the chooser opens, so an invalid condition expression shows
        // its error and no file dialog appears.
        Document doc = getCurrentValidationDocument();
        if (doc != null) {
            AutoExtensionFileChooser chooser = new AutoExtensionFileChooser();
            chooser.setFileSelectionMode(AutoExtensionFileChooser.FILES_ONLY);
            chooser.addChoosableFileFilter(
                    new AutoExtensionFileChooser.SimpleExtensionFileFilter(
                        resources.getString("VDX_EXTENSION"), resources.getString("VDX_DESCRIPTION")));

            chooser.setDialogTitle(resources.getString("EXPORT_FILE_CHOOSER_TITLE"));
            chooser.setApproveButtonText(resources.getMnemonicString("EXPORT_APPROVE_BUTTON_TEXT"));
            chooser.setApproveButtonMnemonic(resources.getMnemonicChar("EXPORT_APPROVE_BUTTON_TEXT"));

            int option = chooser.showOpenDialog(this);
            if (option == AutoExtensionFileChooser.APPROVE_OPTION) {
                boolean proceed = true;
                // An existing file is overwritten only after an explicit Yes; No or closing the
                // confirm box cancels the write.
                if (chooser.getSelectedFile().exists()) {
                    Object[] args = { chooser.getSelectedFile().getName() };
                    String msg = MessageFormat.format(resources.getString("CONFIRM_OVERWRITE_MESSAGE"), args);
                    option = JOptionPane.showConfirmDialog(this,
                        msg,
                        resources.getString("CONFIRM_OVERWRITE_TITLE"),
                        JOptionPane.YES_NO_OPTION);
                    if (option != JOptionPane.YES_OPTION) {
                        proceed = false;
                    }
                }
                
                if (proceed) {
                    try {
                        // The text is encoded as UTF-8 bytes to match the encoding named in the
                        // XML declaration argument.
                        String str = XmlUtility.writeXmlToString(doc.getDocumentElement(), "utf-8", true, false, 80);
                        FileUtil.writeFile(chooser.getSelectedFile(), str.getBytes("utf-8"));
                    } catch (IOException e) {
                        JOptionPane.showMessageDialog(this,
                            resources.getString("CANT_EXPORT_MESSAGE"),
                            resources.getString("ERROR"),
                            JOptionPane.ERROR_MESSAGE);
                        
                     } 
                }
            }
        }
    }
    
    /**
     * Standalone harness. The optional args[0] is a spec file to edit, and the optional args[1] is
     * a file to receive the result. The accepted spec is always printed to standard output.
     */
    public static void main(String[] args) {
        try {
            Document validationDocument = (args.length > 0) ? XmlUtility.readXmlFromFile(args[0], "utf-8", true) : null;
            Resources resources = new Resources(ValidatorBuilderDialogImpl.class.getPackage().getName() + "/resources");
            ValidatorBuilderDialogImpl dlg = new ValidatorBuilderDialogImpl(null, null, true, validationDocument, StreamType.FIXED, true, resources);
            // The dialog is created modal, so show blocks until OK or Cancel disposes it.
            dlg.show();
            if (dlg.getResult()) {
            	String str = XmlUtility.writeXmlToString(dlg.getValidationDocument().getDocumentElement(), "utf-8", true, false, 80);
                System.out.println(str);
                if (args.length > 1) {
                    FileWriter writer = new FileWriter(args[1]);
                    writer.write(str);
                    writer.close();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the process ends even after an error, since a Swing dialog
            // would otherwise keep the event thread alive.
            System.exit(0);
        }
    }
}
