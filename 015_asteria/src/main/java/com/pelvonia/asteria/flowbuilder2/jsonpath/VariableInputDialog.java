/*
 * Shows a modal table where the user gives a type and a value to each variable named in a JsonPath
 * expression, and reports whether they confirmed. Callers get the single shared dialog through
 * getDialog, which reloads the rows from the passed variable names and clears the approval flag.
 * Afterwards they read isApproved and getVariableDefinition. The rows live in one static
 * VariableDefinition. The table model reads it and writes back into it, so values entered earlier
 * stay for variables that are still named. The run button approves only when every variable has a
 * value.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.TypeEditor;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableCellEditor;
import com.pelvonia.asteria.flowbuilder2.variable.VariableCellRenderer;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.jsonpath.JsonPathUtil;
import com.pelvonia.asteria.value.Value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class VariableInputDialog extends JDialog {

	/**
	 * The one dialog created by the first getDialog call; later calls reuse it.
	 */
	private static VariableInputDialog _instance = null;
	private static final int NAME_INDEX = 0;
	private static final int TYPE_INDEX = 1;
	private static final int VALUE_INDEX = 2;
	private static final int TABLE_COLUMN = 3;
	/**
	 * 변수명
	 */
	private static final String NAME_LABEL = UI.VARIABLE_NAME;
	/**
	 * 변수 타입
	 */
	private static final String TYPE_LABEL = UI.FIELD_TYPE;
	/**
	 * 변수 값
	 */
	private static final String VALUE_LABEL = UI.LABEL_VALUE;

	private static final String PLEASE_INPUT_VARIABLE_VALUE = "PLEASE_INPUT_VARIABLE_VALUE";

	/**
	 * Limits both the variable definition and the type column editor to the same set of types.
	 */
	private static final FieldType[] ACCEPT_TYPES = new FieldType[]{FieldType.STRING,
			FieldType.INTEGER,
			FieldType.DOUBLE,
			FieldType.DECIMAL,
			FieldType.BOOLEAN,
			FieldType.DATETIME,
			FieldType.BINARY};
	/**
	 * Static, so the variables and their entered values persist between openings; the table model
	 * reads its rows directly from here.
	 */
	private static VariableDefinition _variableDefinition = new VariableDefinition(ACCEPT_TYPES);
	private AbstractTableModel _model;
	private JTable _table;
	private Component _component;
	private JLabel _topLabel;
	/**
	 * True only after the run button found every variable filled in. Closing by the window button
	 * leaves it false.
	 */
	private boolean _isApproved = false;

	/**
	 * The owner only takes effect on the first call, because the JDialog owner is fixed at
	 * construction; later owners are used just for positioning.
	 */
	public static VariableInputDialog getDialog(JDialog owner
			, List<JsonPathUtil.VariableName> variables
			, Component component) {
		if (_instance == null) {
			_instance = new VariableInputDialog(owner, variables, component);
		}

		_instance.setComponent(component);
		_instance.setLocationRelativeTo(owner);
		_instance.updateTable(variables);
		_instance._isApproved = false;
		return _instance;
	}

	private VariableInputDialog(JDialog owner
			, List<JsonPathUtil.VariableName> variables
			, Component component) {
		// Modal, so setVisible(true) blocks the caller until the dialog is hidden by the run
		// button or the close button.
		super(owner, true);

		init(variables, component);
	}

	private void init(List<JsonPathUtil.VariableName> variables
			, Component component) {
		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(mainPanel);
		// Hiding rather than disposing keeps the singleton reusable.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		_topLabel = new JLabel();
		_topLabel.setHorizontalAlignment(SwingConstants.LEFT);
		mainPanel.add(_topLabel, BorderLayout.NORTH);

		_model = new JsonVariableTableModel();
		_table = new JsonVariableTable();
		_table.setModel(_model);
		JScrollPane scrollPane = new JScrollPane(_table);
		mainPanel.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton(UI.LABEL_EXEC);
		okButton.addActionListener(e -> onRunButtonClicked());
		buttonPanel.add(okButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Must run after _topLabel is created, because setComponent writes its text.
		setComponent(component);

		setPreferredSize(new Dimension(500, 400));
		pack();
	}

	private void setComponent(Component component) {
		// Skips the resource lookups when the same component is passed again, as getDialog does
		// right after construction.
		if (_component == component) {
			return;
		}

		_component = component;
		setTitle(getResource("VARIABLE_INPUT_DIALOG"));
		_topLabel.setText(getResource(PLEASE_INPUT_VARIABLE_VALUE));
	}

	String getResource(String key) {
		// Resolves texts through the current component's metadata, so _component must be set
		// before any lookup.
		return _component.getMetaData().getResource(key);
	}

	/**
	 * Syncs the stored variables with the given names while keeping existing entries. For example,
	 * stored {a, b} and new names [b, c] leave b with its earlier type and value, drop a, and add
	 * c.
	 */
	private void updateTable(List<JsonPathUtil.VariableName> variables) {
		Set<String> variableNameSet = variables.stream()
				.map(variable -> variable.toString())
				.collect(Collectors.toSet());

		// 기존에 가지고 있는 변수목록에서 전달받은 변수 목록에 포함되지 않는 변수 삭제
		List<Field> removeList = new ArrayList<>();
		for (Field field : _variableDefinition.getFieldList()) {
			if (!variableNameSet.contains(field.getName())) {
				removeList.add(field);
			}
		}
		// Removal is deferred to a separate list so the field list is not modified while being
		// iterated.
		removeList.forEach(field -> _variableDefinition.remove(field));

		// 전달받은 변수가 기존 가지고있는 변수목록에 포함되지 않으면 추가
		for (JsonPathUtil.VariableName var : variables) {
			String variableName = var.toString();
			if (!_variableDefinition.containsName(variableName)) {
				// New variables start as STRING with no default value, so the run button rejects
				// them until the user fills them in.
				_variableDefinition.add(new Variable(variableName, FieldType.STRING));
			}
		}
	}

	private void onRunButtonClicked() {
		// Commits a value still being typed into setValueAt first; otherwise it would be missing
		// from the check below.
		if (_table.isEditing()) {
			_table.getCellEditor().stopCellEditing();
		}

		// 변수 중 defaultValue가 지정되지 않은 변수가 있을 경우 예외처리
		boolean hasEmptyValue = _variableDefinition.getFieldList().stream()
				.map(Variable.class::cast)
				.anyMatch(field -> field.getDefaultValue() == null);

		// An empty variable list has no missing values and is approved at once.
		if (hasEmptyValue) {
			MessageDialog.showMessage(getResource(PLEASE_INPUT_VARIABLE_VALUE));
		}
		else {
			_isApproved = true;
			setVisible(false);
		}
	}

	public boolean isApproved() {
		return _isApproved;
	}

	public VariableDefinition getVariableDefinition() {
		return _variableDefinition;
	}

	class JsonVariableTable extends JTable {
		
		private static final VariableCellEditor VARIABLE_EDITOR = new VariableCellEditor();
		private static final VariableCellRenderer VARIABLE_RENDERER = new VariableCellRenderer();
		private static final TypeEditor TYPE_EDITOR = new TypeEditor(VariableInputDialog.ACCEPT_TYPES);
		private static final TableCellRenderer TYPE_RENDERER = new DefaultTableCellRenderer();

		@Override
		public boolean isCellEditable(int row, int column) {
			// The name column comes from the JsonPath expression and stays read-only.
			return column != NAME_INDEX;
		}

		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			if (column == NAME_INDEX) {
				return super.getCellEditor(row, column);
			}
			else if (column == TYPE_INDEX) {
				// The type editor offers only ACCEPT_TYPES.
				return TYPE_EDITOR;
			}
			else if (column == VALUE_INDEX) {
				// The value editor and renderer receive the whole Variable from getValueAt, not a
				// bare value, so they can use its type.
				return VARIABLE_EDITOR;
			}
			throw new IllegalStateException();
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			if (column == NAME_INDEX) {
				return super.getCellRenderer(row, column);
			}
			else if (column == TYPE_INDEX) {
				return TYPE_RENDERER;
			}
			else if (column == VALUE_INDEX) {
				return VARIABLE_RENDERER;
			}
			throw new IllegalStateException();
		}

	}

	class JsonVariableTableModel extends DefaultTableModel {

		@Override
		public int getColumnCount() {
			return TABLE_COLUMN;
		}

		@Override
		public String getColumnName(int column) {
			if (column == NAME_INDEX) {
				return NAME_LABEL;
			}
			else if (column == TYPE_INDEX) {
				return TYPE_LABEL;
			}
			else if (column == VALUE_INDEX) {
				return VALUE_LABEL;
			}
			throw new IllegalStateException();
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Rows map one-to-one onto the definition's field order, bypassing DefaultTableModel's
			// own data storage.
			Variable variable = (Variable)_variableDefinition.getField(row);
			if (column == NAME_INDEX) {
				return variable.getName();
			}
			else if (column == TYPE_INDEX) {
				return variable.getType();
			}
			else if (column == VALUE_INDEX) {
				// Returns the Variable itself, which VARIABLE_EDITOR and VARIABLE_RENDERER work
				// on.
				return variable;
			}
			throw new IllegalStateException();
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			Variable variable = (Variable)_variableDefinition.getField(row);
			if (column == TYPE_INDEX) {
				variable.setType((FieldType)aValue);
				// Changing the type repaints the value cell in the same row, whose editing and
				// display depend on the type.
				this.fireTableCellUpdated(row, VALUE_INDEX);
			}
			else if (column == VALUE_INDEX) {
				variable.setDefaultValue((Value) aValue);
			}
			else {
				throw new IllegalStateException();
			}
		}

		@Override
		public int getRowCount() {
			return _variableDefinition.size();
		}

	}
}
