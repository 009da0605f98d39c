/*
 * Dialog for trying a JSON path against sample JSON. JSON is typed or loaded from a file on the
 * left, the path is entered at the bottom, and Exec evaluates it through the JsonPathSender of a
 * JsonPathContext built for the component, showing the result on the right. When the path contains
 * variables, a VariableInputDialog collects their values first. OK copies the path into the text
 * field passed to setTextField, so that method must be called before OK is pressed. Labels are
 * read from the component's metadata resources.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.jsonpath.plugin.JsonPathContext;
import com.pelvonia.asteria.flowbuilder2.jsonpath.plugin.JsonPathSender;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.gui.dialog.CustomableMessageDialog;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.util.jsonpath.JsonPathUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class JsonPathTestDialog extends JDialog {

    private static final long serialVersionUID = 105853191440648584L;
    /**
     * Selected for typed JSON. Any manual edit of the JSON text switches the radio group back to
     * this button.
     */
    private JRadioButton _directInputButton;
    private JTextArea _jsonTextArea;
    private JTextArea _resultTextArea;
    private JTextField _jsonPathTextField;
    /**
     * True while a file's contents are being put into the text area, so the document listener does
     * not treat the load as a manual edit.
     */
    private boolean isLoading = false;
    /**
     * Supplies the resource strings, the evaluation context and the variable input for tests.
     */
    private Component _component;
    /**
     * Receives the path on OK. It stays null until setTextField is called.
     */
    private JTextField _parentJsonField;

    public JsonPathTestDialog(Frame owner, Component component) {
        super(owner, true);
        init(component);
    }

    public JsonPathTestDialog(JDialog owner, Component component) {
        super(owner, true);
        init(component);
    }

    public void setJson(String json) {
        // Null keeps whatever JSON text is already shown.
        if (json == null) {
            return;
        }
        _jsonTextArea.setText(json);
    }

    public void setComponent(Component component) {
        _component = component;
    }

    public void setTextField(JTextField parentField) {
        _parentJsonField = parentField;
        // Also copies the parent's current text into the path field, so the dialog opens showing
        // the existing path.
        _jsonPathTextField.setText(parentField.getText());
    }

    void init(Component component) {
        // Set first because getResource, used for the title and labels below, reads this
        // component's metadata.
        _component = component;
        setTitle(getResource("JSON_PATH_TEST_DIALOG"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(800, 600);

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(mainPanel);

        JSplitPane centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        centerPane.setDividerSize(3);
        centerPane.setBorder(null);

        centerPane.setLeftComponent(createLeftPanel());
        centerPane.setRightComponent(createRightPanel());
        // A proportional divider location has no effect until the split pane is shown, so it is
        // applied on componentShown. A value of 0.6 gives the JSON panel 60% of the width.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                centerPane.setDividerLocation(0.6);
            }
        });

        JPanel bottomPanel = new JPanel(new BorderLayout(5, 5));

        JPanel pathPanel = new JPanel(new BorderLayout(5, 5));
        pathPanel.add(new JLabel(getResource("JSONPATH")), BorderLayout.WEST);

        _jsonPathTextField = new JTextField();
        pathPanel.add(_jsonPathTextField, BorderLayout.CENTER);

        bottomPanel.add(pathPanel, BorderLayout.NORTH);

        JPanel buttonBox = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton testButton = new JButton(UI.LABEL_EXEC);
        testButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onTestButtonClicked();
            }
        });

        JButton applyButton = new JButton(UI.OK);
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOKButtonClicked();
            }
        });

        JButton closeButton = new JButton(UI.CANCEL);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        buttonBox.add(testButton);
        buttonBox.add(applyButton);
        buttonBox.add(closeButton);
        bottomPanel.add(buttonBox, BorderLayout.SOUTH);

        mainPanel.add(centerPane, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        add(mainPanel);
    }

    private JPanel createLeftPanel() {
        JPanel jsonPanel = new JPanel(new BorderLayout(5, 5));
        jsonPanel.setBorder(BorderFactory.createTitledBorder("JSON"));

        _directInputButton = new JRadioButton(getResource("DIRECT_INPUT"));
        // Direct input starts selected. The shared ButtonGroup keeps only one of the two buttons
        // on at a time.
        _directInputButton.setSelected(true);
        JRadioButton fileInputButton = new JRadioButton(getResource("FILE_INPUT"));
        // Choosing file input opens the file chooser straight away; there is no separate load
        // button.
        fileInputButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadFileButtonClicked();
            }
        });

        ButtonGroup group = new ButtonGroup();
        group.add(_directInputButton);
        group.add(fileInputButton);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(_directInputButton);
        buttonPanel.add(fileInputButton);
        jsonPanel.add(buttonPanel, BorderLayout.NORTH);

        _jsonTextArea = new JTextArea();
        // Plain-text edits arrive as insert and remove events, so those two drive onJsonChanged.
        _jsonTextArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                onJsonChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                onJsonChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // jsonTextArea 수정시 항상 호출되는건 아니다.
            }
        });
        JScrollPane jsonScrollPane = new JScrollPane(_jsonTextArea);
        jsonPanel.add(jsonScrollPane, BorderLayout.CENTER);

        return jsonPanel;
    }

    private JPanel createRightPanel() {
        JPanel resultPanel = new JPanel(new BorderLayout(5, 5));
        resultPanel.setBorder(BorderFactory.createTitledBorder(UI.LABEL_TEST_RESULT));

        _resultTextArea = new JTextArea(15, 15);
        _resultTextArea.setEditable(false);
        JScrollPane resultScrollPane = new JScrollPane(_resultTextArea);
        resultPanel.add(resultScrollPane, BorderLayout.CENTER);
        return resultPanel;
    }

    private void onJsonChanged() {
        // Typing while file input is selected flips the radio group to direct input. Text set
        // during a file load is skipped through isLoading.
        if (!_directInputButton.isSelected() && !isLoading) {
            _directInputButton.setSelected(true);
        }
    }

    private void onLoadFileButtonClicked() {
        // The chooser is a shared instance. The JSON filter is added and made current each time
        // the chooser opens.
        JFileChooser chooser = FileChooserUtil.getInstance();
        FileFilter filter = new FileFilterImpl(UI.FILE_DESCRIPTION_JSON, "json");
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);

        // On cancel, direct input is reselected so the radio buttons match the unchanged text.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            _directInputButton.setSelected(true);
            return;
        }
        // The chosen directory is kept for the next use of the shared chooser.
        FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());

        try {
            isLoading = true;
            _jsonTextArea.setText(Files.readString(chooser.getSelectedFile().toPath()));
        } catch (Exception ex) {
            MessageDialog.showError(ex);
            return;
        } finally {
            // Reset in finally, so a failed read does not leave the listener muted. On failure the
            // error is shown and the text stays unchanged.
            isLoading = false;
        }
    }

    private void onTestButtonClicked() {
        String json = _jsonTextArea.getText();
        String jsonPath = _jsonPathTextField.getText();

        // Variable names are extracted from the path. If there are none, evaluation gets a null
        // VariableDefinition.
        List<JsonPathUtil.VariableName> variables = JsonPathUtil.getVariables(jsonPath);
        VariableDefinition variableDefinition = null;
        // json path에서 변수를 사용한 경우
        if (!variables.isEmpty()) {
            VariableInputDialog dialog = VariableInputDialog.getDialog(this, variables, _component);
            dialog.setVisible(true);
            variableDefinition = dialog.getVariableDefinition();

            // Cancelling the variable input ends the test before evaluation, leaving the previous
            // result in place.
            if (!dialog.isApproved())
                return;
        }

        // A new context is built for each test from the current component.
        JsonPathContext context = new JsonPathContext(_component);
        JsonPathSender sender = context.getSender();

        JsonPathSender.JsonPathResult result;
        try {
            result = sender.evaluate(json, jsonPath, variableDefinition);
        } catch (IOException e) {
            // An IOException from evaluation is shown with its message, and the previous result
            // stays in the result area.
            CustomableMessageDialog.ErrorDetailPanel errorDetailPanel = new CustomableMessageDialog.ErrorDetailPanel(getResource("EVALUATE_ERROR"),
                    e.getMessage());
            CustomableMessageDialog.showError(errorDetailPanel);
            return;
        }

        // The tooltip holds the path reported with the result, next to the result text.
        _resultTextArea.setToolTipText(result.jsonPath());
        _resultTextArea.setText(result.result());
    }

    private void onOKButtonClicked() {
        // Needs setTextField to have been called, since _parentJsonField is used here without a
        // null check.
        _parentJsonField.setText(_jsonPathTextField.getText());
        close();
    }

    private void close() {
        // Hides the dialog without disposing it. DISPOSE_ON_CLOSE applies only to the window's own
        // close control.
        setVisible(false);
    }

    private String getResource(String key) {
        return _component.getMetaData().getResource(key);
    }

}
