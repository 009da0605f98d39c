/*
 * Modal Swing dialog that edits one kintone query condition on a single field, either by picking
 * an operator and a value (optionally wrapped in double quotes) or by typing the whole condition
 * as free text. The constructor parses an existing condition string of the form "field operator
 * value" through getComparison and getString to preselect the operator and value. The field type
 * decides which operators are offered and which function values are suggested. Listeners on the
 * radio buttons, operator box, value box and quote checkbox keep _editType in step and refresh the
 * preview through updateResult and getValue. Once the dialog hides, the caller reads isModified
 * and getSearchItem.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.subdialog;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.DialogUtil;
import com.pelvonia.asteria.flowlibrary2.component.kintone.resource.KintoneResource;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * kintone 検索条件編集ダイアログクラス。
 */
public class SearchItemEditDialog extends JDialog {
	private static final long serialVersionUID = 4312447087499673774L;
	/**
	 * Values held by _editType. The caller passes one in, and getSearchItem hands it back in slot
	 * 3; any value other than these first two opens the free-text panel.
	 */
	private static final long EDIT_TYPE_HIKAKU = 0;
	private static final long EDIT_TYPE_HIKAKU_WITH_QUOTES = 1;
	private static final long EDIT_TYPE_INPUT = 2;
	/** 変更有無 */
	private boolean _modified = false;
	/** 比較タイプ設定パネル */
	private JPanel comparisonPanel = new JPanel();
	/** テキスト入力設定パネル */
	private JPanel inputPanel = new JPanel(new BorderLayout());
	/** 条件式前の結合式 */
	private String _relation = null;
	/** フィールド名 */
	private String _fieldName = null;
	/** 編集タイプ */
	private long _editType = EDIT_TYPE_HIKAKU;
	/** 比較値 */
	private JComboBox<String> _valueBox = null;
	/** プレビュー */
	private JTextField _resultText = null;
	/** テキスト入力 */
	private JTextField _inputText = null;
	/** 比較条件 */
	private JComboBox<String> _comparisonBox = null;
	/** 「～」文字列で囲む */
	private JCheckBox _useQuotes = null;

	/**
	 * Shared resource singleton that looks up localized labels and titles by numeric code.
	 */
	private static final KintoneResource _resource = KintoneResource.getInstance();
	protected static String getResource(int code) {
		return _resource.getMessage(code);
	}

	/**
	 * コンストラクタ。
	 * 
	 * @param fieldName フィールド名
	 * @param fieldType フィールドタイプ
	 * @param editType 編集タイプ
	 * @param value 値
	 * @param relation 結合式
	 */
	public SearchItemEditDialog(String fieldName, String fieldType, long editType, String value, String relation) {
		this._relation = relation;
		this._fieldName = fieldName;
		this._editType = editType;
		// Because the dialog is modal, setVisible(true) blocks the caller until one of the buttons
		// or the close handler hides it. The title-bar close is routed through the window listener
		// added below.
		this.setModal(true);
		this.setResizable(false);
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setTitle(getResource(360));

		// 閉じるボタン
		JButton saveButton = new JButton(getResource(110), null);
		JButton cancelButton = new JButton(getResource(111), null);

		// Save sets _modified to true and Cancel sets it to false, so after the blocking show
		// returns the caller can tell which button ended the dialog.
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_modified = true;
				setVisible(false);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_modified = false;
				setVisible(false);
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(saveButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(cancelButton);

		// 編集スタイル
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));
		JRadioButton editTypeHikaku = new JRadioButton(getResource(361));
		// Each radio listener acts only when its button becomes selected: it swaps the centre
		// panel, resets _editType and refreshes the preview.
		editTypeHikaku.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JRadioButton) e.getSource()).isSelected()) {
					useHikaku();
					updateResult();
				}
			}
		});
		JRadioButton editTypeInput = new JRadioButton(getResource(362));
		editTypeInput.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JRadioButton) e.getSource()).isSelected()) {
					useInput();
					updateResult();
				}
			}
		});
		// The button group makes the two edit modes mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(editTypeHikaku);
		group.add(editTypeInput);
		selectPanel.add(DialogUtil.createBox(editTypeHikaku, editTypeInput, true));

		// 比較条件
		comparisonPanel.setLayout(new BoxLayout(comparisonPanel, BoxLayout.Y_AXIS));
		comparisonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		JLabel fieldNameLabel = new JLabel(fieldName);
		this._comparisonBox = new JComboBox<String>();
		this._comparisonBox.setPreferredSize(new Dimension(64, 18));
		this._comparisonBox.setMinimumSize(new Dimension(64, 18));
		FieldType type = FieldType.getEnum(fieldType);
		// The operators must be added to _comparisonBox before getComparison runs, because
		// getComparison falls back to the box's first item.
		String[] operators = getFieldOperator(type);
		for (String operator : operators) {
			_comparisonBox.addItem(operator);
		}
		String selectedComparison;
		// A value that does not have the form "field operator value" makes the substring parsing
		// throw. Retrying with an empty value then selects the first operator of the field type.
		try {
			selectedComparison = getComparison(fieldName, value);
		} catch (IndexOutOfBoundsException e) {
			selectedComparison = getComparison(fieldName, "");
		}
		// The box is not editable, so an operator missing from the type's list leaves the current
		// selection (the first item) in place.
		_comparisonBox.setSelectedItem(selectedComparison);
		// The in and not in operators wrap the value in parentheses, so the quote option is
		// cleared and disabled for them. _editType is reset by hand because setSelected does not
		// fire the checkbox's action listener.
		_comparisonBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent paramActionEvent) {
				if (isInOrNotIn((String) _comparisonBox.getSelectedItem())) {
					_useQuotes.setSelected(false);
					_editType = EDIT_TYPE_HIKAKU;
					_useQuotes.setEnabled(false);
				} else {
					_useQuotes.setEnabled(true);
				}
				updateResult();
			}
		});

		// 比較値
		_valueBox = new JComboBox<String>();
		_valueBox.setEditable(true);
		_valueBox.setPreferredSize(new Dimension(186, 18));
		_valueBox.setMinimumSize(new Dimension(186, 18));
		String[] methodOperators = getFieldMethodOperator(type);
		for (String operator : methodOperators) {
			_valueBox.addItem(operator);
		}
		String nowValue;
		try {
			// getString strips quotes according to _editType, which is why _editType is assigned
			// at the top of the constructor before this call.
			nowValue = getString(fieldName, value);
		} catch (IndexOutOfBoundsException e) {
			nowValue = getString(fieldName, "");
		}
		// A parsed value that is already a suggestion, such as TODAY() for a DATE field, is simply
		// selected. Any other value is appended as an extra item so that it shows as the
		// selection.
		if (Arrays.asList(methodOperators).contains(nowValue)) {
			_valueBox.setSelectedItem(nowValue);
		} else {
			_valueBox.addItem(nowValue);
			_valueBox.setSelectedItem(nowValue);
		}
		_valueBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent paramActionEvent) {
				updateResult();
			}
		});

		Component[] comps = { _comparisonBox, _valueBox };
		comparisonPanel.add(DialogUtil.createBoxs(fieldNameLabel, comps, true));

		this._useQuotes = new JCheckBox(getResource(363));
		this._useQuotes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent paramActionEvent) {
				if (_useQuotes.isSelected()) {
					_editType = EDIT_TYPE_HIKAKU_WITH_QUOTES;
				} else {
					_editType = EDIT_TYPE_HIKAKU;
				}
				updateResult();
			}
		});
		// Sets the initial quote state from the parsed operator and the incoming edit type,
		// following the same rule that the operator listener applies later.
		if (isInOrNotIn(selectedComparison)) {
			this._useQuotes.setEnabled(false);
		}
		if (_editType == EDIT_TYPE_HIKAKU_WITH_QUOTES && !isInOrNotIn(selectedComparison)) {
			this._useQuotes.setSelected(true);
		}
		comparisonPanel.add(DialogUtil.createBox(this._useQuotes, null, true));

		// Read-only-style preview of the condition built by getValue.
		this._resultText = new JTextField("");
		this._resultText.setPreferredSize(new Dimension(300, 20));
		this._resultText.setMinimumSize(new Dimension(300, 20));
		comparisonPanel.add(DialogUtil.createBox(this._resultText, null, false));

		// 適用済の式
		this._inputText = new JTextField(value);
		this._inputText.setPreferredSize(new Dimension(300, 20));
		this._inputText.setMinimumSize(new Dimension(300, 20));

		inputPanel.add(_inputText, BorderLayout.CENTER);
		inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));

		this.setLayout(new BorderLayout());
		this.add(selectPanel, BorderLayout.NORTH);
		this.add(buttonPanel, BorderLayout.SOUTH);

		// The incoming edit type chooses the initial centre panel. The preview is filled only in
		// comparison mode, so in input mode it stays empty until the user switches modes.
		if (editType == EDIT_TYPE_HIKAKU || editType == EDIT_TYPE_HIKAKU_WITH_QUOTES) {
			editTypeHikaku.setSelected(true);
			editTypeInput.setSelected(false);
			updateResult();
			this.add(comparisonPanel, BorderLayout.CENTER);
		} else {
			editTypeHikaku.setSelected(false);
			editTypeInput.setSelected(true);
			this.add(inputPanel, BorderLayout.CENTER);
		}

		// Closing the window hides the dialog without touching _modified, so it keeps its last
		// value.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setEnabled(true);
				setVisible(false);
			}
		});
		this.pack();
	}

	/**
	 * 比較演算子が in / not in か判定
	 * 
	 * @param comparison 比較演算子
	 * @return in / not in の場合 true
	 */
	private boolean isInOrNotIn(String comparison) {
		// Exact, case-sensitive match against the two set operators.
		return comparison.equals("in") || comparison.equals("not in");
	}

	/**
	 * 利用できるオペレータ一覧
	 */
	private String[] defaultOperator = { "=", "!=" };
	/**
	 * Operator sets, chosen per field type by getFieldOperator; the first entry of each becomes
	 * the default selection.
	 */
	private String[] recordOperator = { "=", "!=", ">", "<", ">=", "<=" };
	private String[] loginUserOperator = { "in", "not in" };
	private String[] multiLineOperator = { "like", "not like" };
	private String[] singleLineOperator = { "=", "!=", "in", "not in", "like", "not like" };
	private String[] numberOperator = { "=", "!=", ">", "<", ">=", "<=", "in", "not in" };
	private String[] statusOperator = { "=", "!=", "in", "not in" };

	/**
	 * フィールドタイプに応じたオペレータを取得
	 * 
	 * @param type フィールドタイプ
	 * @return オペレータ
	 */
	private String[] getFieldOperator(FieldType type) {
		// Several selection-style types (user, group, check box, drop-down and others) are limited
		// to in and not in. Types with no case here fall back to = and !=.
		switch (type) {
		case RECORD_NUMBER:
			return recordOperator;
		case CREATOR:
			return loginUserOperator;
		case CREATED_TIME:
			return recordOperator;
		case MODIFIER:
			return loginUserOperator;
		case UPDATED_TIME:
			return recordOperator;
		case CHECK_BOX:
			return loginUserOperator;
		case DATE:
			return recordOperator;
		case DATETIME:
			return recordOperator;
		case FILE:
			return multiLineOperator;
		case DROP_DOWN:
			return loginUserOperator;
		case MULTI_LINE_TEXT:
			return multiLineOperator;
		case MULTI_SELECT:
			return loginUserOperator;
		case NUMBER:
			return numberOperator;
		case RADIO_BUTTON:
			return loginUserOperator;
		case RICH_TEXT:
			return multiLineOperator;
		case SINGLE_LINE_TEXT:
			return singleLineOperator;
		case STATUS:
			return statusOperator;
		case TIME:
			return recordOperator;
		case USER_SELECT:
			return loginUserOperator;
		case ORGANIZATION_SELECT:
			return loginUserOperator;
		case GROUP_SELECT:
			return loginUserOperator;
		case SUBTABLE:
			return loginUserOperator;
		default:
			return defaultOperator;
		}
	}

	/**
	 * オペレータ一覧
	 */
	private String[] loginUserMethodOperator = { "LOGINUSER()" };
	/**
	 * Function values offered as suggestions in the value box.
	 */
	private String[] organizationMethodOperator = { "PRIMARY_ORGANIZATION()" };
	private String[] datetimeMethodOperator = { "NOW()", "TODAY()", "THIS_MONTH()", "LAST_MONTH()", "THIS_YEAR()" };
	private String[] dateMethodOperator = { "TODAY()", "THIS_MONTH()", "LAST_MONTH()", "THIS_YEAR()" };

	/**
	 * フィールドタイプに応じたオペレータを取得
	 * 
	 * @param type フィールドタイプ
	 * @return オペレータ
	 */
	private String[] getFieldMethodOperator(FieldType type) {
		// An empty array leaves the value box with only the parsed current value.
		switch (type) {
		case CHECK_BOX:
			return new String[] { };
		case CREATED_TIME:
			return datetimeMethodOperator;
		case CREATOR:
			return loginUserMethodOperator;
		case DATE:
			return dateMethodOperator;
		case DATETIME:
			return datetimeMethodOperator;
		case DROP_DOWN:
			return new String[] { };
		case FILE:
			return new String[] { };
		case GROUP_SELECT:
			return new String[] { };
		case MODIFIER:
			return loginUserMethodOperator;
		case MULTI_LINE_TEXT:
			return new String[] { };
		case MULTI_SELECT:
			return new String[] { };
		case NUMBER:
			return new String[] { };
		case ORGANIZATION_SELECT:
			return organizationMethodOperator;
		case RADIO_BUTTON:
			return new String[] { };
		case RECORD_NUMBER:
			return new String[] { };
		case RICH_TEXT:
			return new String[] { };
		case SINGLE_LINE_TEXT:
			return new String[] { };
		case STATUS:
			return new String[] { };
		case SUBTABLE:
			return new String[] { };
		case TIME:
			return new String[] { };
		case UPDATED_TIME:
			return datetimeMethodOperator;
		case USER_SELECT:
			return loginUserMethodOperator;
		default:
			return new String[] { };
		}
	}

	/**
	 * クエリの値の比較演算子を取得する。
	 * 
	 * @param fieldName 項目名
	 * @param value クエリの値
	 * @return 比較演算子
	 */
	public String getComparison(String fieldName, String value) {
		// When either argument is empty, the first operator in the box is returned.
		if (StringUtil.isEmpty(fieldName) || StringUtil.isEmpty(value)) {
			return this._comparisonBox.getItemAt(0);
		}
		// Skips the field name and the space after it, then takes the text up to the next space.
		// For example, field "Price" with value "Price >= 100" gives ">= 100" and then ">=". A
		// value with no space after the operator throws, which the constructor catches.
		String comparisonAndValue = value.substring(fieldName.length() + 1);
		String comparison = comparisonAndValue.substring(0, comparisonAndValue.indexOf(" "));
		// Two-word operators are rebuilt. For "Status not in (A)", the first token is "not"; the
		// next word is read from index 4 to the space at index 6, giving "in", so the result is
		// "not in".
		if (comparison.equals("not")) {
			int nextIndex = comparison.length() + 1;
			comparison = comparison + " " + comparisonAndValue.substring(nextIndex,
					comparisonAndValue.indexOf(" ", nextIndex));
		}
		return comparison;
	}

	/**
	 * 比較値を取得する。
	 * 
	 * @param fieldName 項目名
	 * @param value クエリの値
	 * @return 比較値
	 */
	public String getString(String fieldName, String value) {
		if (StringUtil.isEmpty(fieldName) || StringUtil.isEmpty(value)) {
			return "";
		}
		String comparison = getComparison(fieldName, value);
		// Skips the field name, the operator and the two separating spaces. For example, "Status
		// in (\"A\")" leaves "(\"A\")".
		String strValue = value.substring(fieldName.length() + 1 + comparison.length() + 1);
		if (isInOrNotIn(comparison)) {
			// For set operators, the surrounding parentheses are dropped, so "(\"A\")" becomes
			// "\"A\"". The quote step below then strips the first and last characters when the
			// edit type is the quoted one.
			strValue = strValue.substring(1, strValue.length() - 1);
		}
		if (_editType == EDIT_TYPE_HIKAKU_WITH_QUOTES) {
			return strValue.substring(1, strValue.length() - 1);
		}
		return strValue;
	}

	/**
	 * 比較タイプ設定を指定する。
	 */
	public void useHikaku() {
		// Swaps the comparison panel back in; pack resizes the dialog to the new content. The edit
		// type is restored from the checkbox so that quoting survives a trip through input mode.
		this.remove(this.inputPanel);
		this.add(this.comparisonPanel, BorderLayout.CENTER);
		this.repaint();
		this.pack();
		if (this._useQuotes.isSelected()) {
			this._editType = EDIT_TYPE_HIKAKU_WITH_QUOTES;
		} else {
			this._editType = EDIT_TYPE_HIKAKU;
		}
	}

	/**
	 * テキスト入力を指定する。
	 */
	public void useInput() {
		// Shows the free-text panel and marks the condition as raw input.
		this.remove(this.comparisonPanel);
		this.add(this.inputPanel, BorderLayout.CENTER);
		this.repaint();
		this.pack();
		this._editType = EDIT_TYPE_INPUT;
	}

	/**
	 * 変更有無を取得する。
	 * 
	 * @return 変更有無
	 */
	public boolean isModified() {
		return this._modified;
	}

	/**
	 * プレビュー値を更新する。
	 */
	private void updateResult() {
		// Refreshes the preview from the current selections.
		this._resultText.setText(getValue());
	}

	/**
	 * クエリの値を作成します。
	 * 
	 * @return クエリの値
	 */
	private String getValue() {
		// In input mode the typed text is returned exactly as entered, without any field name or
		// operator added.
		if (this._editType == EDIT_TYPE_INPUT) {
			return this._inputText.getText();
		}
		String value = (String) _valueBox.getSelectedItem();
		String comparison = (String) _comparisonBox.getSelectedItem();
		// Quotes are applied before parentheses. For example, field Name, operator like, value abc
		// with quoting on gives Name like "abc", while Status in with value A gives Status in (A).
		// This step also switches _editType to the quoted type.
		if (_useQuotes.isSelected()) {
			value = "\"" + value + "\"";
			this._editType = EDIT_TYPE_HIKAKU_WITH_QUOTES;
		}
		if (isInOrNotIn(comparison)) {
			value = "(" + value + ")";
		}
		return _fieldName + " " + this._comparisonBox.getSelectedItem() + " " + value;
	}

	/**
	 * 検索条件を取得する。
	 * 
	 * @return 更新値
	 */
	public Object[] getSearchItem() {
		// The slot order matters: getValue runs before _editType is read, so slot 3 reflects any
		// quote change made while building the condition. The long edit type is boxed to a Long in
		// the array.
		Object[] objs = new Object[4];
		objs[0] = _relation;
		objs[1] = getValue();
		objs[2] = this._fieldName;
		objs[3] = this._editType;
		return objs;
	}
}
