/*
 * Modal dialog for trying a JSONPath expression against sample JSON and handing the expression
 * back to a caller's text field. The JSON is either typed into the left area or read from a chosen
 * file. Run collects values for any variables in the path through a VariableInputDialog, evaluates
 * the path with the JsonPathSender of a JsonPathContext built on the component, and shows the
 * result on the right. init must run first because it creates the text widgets every other method
 * uses. setTextField must be called before Apply, which writes into that field. Apply and Cancel
 * only hide the dialog.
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
import com.pelvonia.gui.util.CopyPasteCutPopupMenu;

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

	private JRadioButton _directInputButton;

	private JTextArea _jsonTextArea;
	private JTextArea _resultTextArea;
	private JTextField _jsonPathTextField;
	/**
	 * True only while a file's contents are being put into the JSON area, so onJsonChanged can
	 * tell that edit from typing and leave the file-input button selected.
	 */
	private boolean isLoading = false;

	/**
	 * Source of localized strings for getResource; it is also passed to the variable dialog and to
	 * JsonPathContext. A null component fails at the first getResource call in init.
	 */
	private Component _component;
	/**
	 * Field that Apply writes the expression into; it stays null until setTextField is called.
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

	/**
	 * A null argument is ignored and the current text stays. Other text replaces the area, and the
	 * document listener then reselects direct input.
	 */
	public void setJson(String json) {
		if(json == null) {
			return;
		}
		_jsonTextArea.setText(json);
	}

	public void setComponent(Component component) {
		_component = component;
	}

	/**
	 * The field's current text becomes the starting expression, and the field is kept for Apply to
	 * write back to.
	 */
	public void setTextField(JTextField parentField) {
		_parentJsonField = parentField;
		_jsonPathTextField.setText(parentField.getText());
	}

	void init(Component component) {
		// Assigned before any getResource call below, since every localized label depends on it.
		_component = component;
		setTitle(getResource("JSON_PATH_TEST_DIALOG"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(800, 600);

		JPanel mainPanel = new JPanel(new BorderLayout(10,10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		getContentPane().add(mainPanel);

		JSplitPane centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		centerPane.setDividerSize(3);
		centerPane.setBorder(null);
		centerPane.setLeftComponent(createLeftPanel());
		centerPane.setRightComponent(createRightPanel());

		// A proportional divider location has no effect until the split pane has a real size, so
		// it is set once the dialog is shown. The value 0.6 gives the JSON side 60% of the width.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				centerPane.setDividerLocation(0.6);
			}
		});

		JPanel bottomPanel = new JPanel(new BorderLayout(5,5));
		JPanel pathPanel = new JPanel(new BorderLayout(5,5));
		pathPanel.add(new JLabel(getResource("JSONPATH")), BorderLayout.WEST);
		_jsonPathTextField = new JTextField();
		_jsonPathTextField.setComponentPopupMenu(new CopyPasteCutPopupMenu(_jsonPathTextField));
		pathPanel.add(_jsonPathTextField, BorderLayout.CENTER);
		bottomPanel.add(pathPanel, BorderLayout.NORTH);

		JPanel buttonBox = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton testButton = new JButton(UI.RUN);
		testButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onTestButtonClicked();
			}
		});
		JButton applyButton = new JButton(UI.APPLY);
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
		JPanel jsonPanel = new JPanel(new BorderLayout(5,5));
		jsonPanel.setBorder(BorderFactory.createTitledBorder("JSON"));

		_directInputButton = new JRadioButton(getResource("DIRECT_INPUT"));
		_directInputButton.setSelected(true);
		JRadioButton fileInputButton = new JRadioButton(getResource("FILE_INPUT"));
		// Selecting the file option opens the file chooser straight away; nothing else reads which
		// radio button is selected.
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
		_jsonTextArea.setComponentPopupMenu(new CopyPasteCutPopupMenu(_jsonTextArea));
		// Any insertion or removal counts as an edit. changedUpdate is left empty because it
		// reports attribute changes, not text changes.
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
			}
		});
		JScrollPane jsonScrollPane = new JScrollPane(_jsonTextArea);
		jsonPanel.add(jsonScrollPane, BorderLayout.CENTER);
		return jsonPanel;
	}

	private JPanel createRightPanel() {
		JPanel resultPanel = new JPanel(new BorderLayout(5,5));
		resultPanel.setBorder(BorderFactory.createTitledBorder(UI.LABEL_TEST_RESULT));
		_resultTextArea = new JTextArea(15,15);
		_resultTextArea.setEditable(false);
		_resultTextArea.setComponentPopupMenu(new CopyPasteCutPopupMenu(_resultTextArea));
		JScrollPane resultScrollPane = new JScrollPane(_resultTextArea);
		resultPanel.add(resultScrollPane, BorderLayout.CENTER);
		return resultPanel;
	}

	/**
	 * Switches back to direct input when the text changes while file input is selected, unless the
	 * change comes from loading a file.
	 */
	private void onJsonChanged() {
		if( !_directInputButton.isSelected() && !isLoading ) {
			_directInputButton.setSelected(true);
		}
	}

	private void onLoadFileButtonClicked() {
		final JFileChooser chooser = FileChooserUtil.getInstance();
		final FileFilter filter = new FileFilterImpl(UI.FILE_DESCRIPTION_JSON, "json");
		// The filter is added to the shared chooser on every call, and it is also made the active
		// filter.
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);

		// On cancel, direct input is reselected so the buttons don't show file input when no file
		// was loaded.
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			_directInputButton.setSelected(true); // safety return
			return;
		}
		// Stores the folder so the next chooser opens in it.
		FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());

		try {
			isLoading = true;
			// setText fires both a remove and an insert event, and isLoading keeps both from
			// switching the button back. Files.readString decodes the file as UTF-8.
			_jsonTextArea.setText(Files.readString(chooser.getSelectedFile().toPath()));
		} catch(Exception ex) {
			MessageDialog.showError(ex);
		} finally {
			// Reset in finally, so after a failed read, typing still switches back to direct
			// input.
			isLoading = false;
		}
	}

	private void onTestButtonClicked() {
		final String json = _jsonTextArea.getText();
		final String jsonPath = _jsonPathTextField.getText();

		// 우선 변수가 있는지 체크
		final List<JsonPathUtil.VariableName> variables = JsonPathUtil.getVariables(jsonPath);
		// Stays null when the path has no variables; it is passed to evaluate as it is.
		VariableDefinition variableDefinition = null;
		if( !variables.isEmpty() ){
			// 변수가 있으면 입력창 띄워서 데이터 수집
			final VariableInputDialog dialog = VariableInputDialog.getDialog(this, variables, _component);
			dialog.setVisible(true);
			variableDefinition = dialog.getVariableDefinition();
			if( !dialog.isApproved() ) return; // 취소가 눌린 케이스이므로 리턴
		}

		// Context / Sender 구성
		final JsonPathContext context = new JsonPathContext(_component);
		final JsonPathSender sender = context.getSender();
		JsonPathSender.JsonPathResult result;
		// Only IOException is caught here and shown in an error panel, and the result area then
		// keeps its previous text.
		try {
			result = sender.evaluate(json, jsonPath, variableDefinition);// 평가
		}catch(IOException e) {
			CustomableMessageDialog.ErrorDetailPanel errorDetailPanel = new CustomableMessageDialog.ErrorDetailPanel(getResource("EVALUATE_ERROR"), e.getMessage());
			CustomableMessageDialog.showError(errorDetailPanel); // 에러 창 띄우고 리턴
			return;
		}
		// The tooltip shows the path string returned with the result, and the area shows the
		// result text.
		_resultTextArea.setToolTipText(result.jsonPath());
		_resultTextArea.setText(result.result());
	}

	private void onOKButtonClicked() {
		// Writes the typed expression whether or not it was run. This needs setTextField to have
		// been called first.
		_parentJsonField.setText(_jsonPathTextField.getText()); // 입력 필드에 JSONPATH 값을 세팅한 후 창을 닫음
		close();
	}

	private void close() {
		setVisible(false);
	}

	private String getResource(String key) {
		return _component.getMetaData().getResource(key);
	}
}
