/*
 * Builds the Swing editor pane for a component that copies query results into a Redshift table.
 * The left side holds a SQL builder panel, seeded from the component's stored builder and SQL
 * text. The right side holds a grid of table options, seeded from the component's properties. The
 * constructor must build the main pane before the bottom pane, because the main pane sets up the
 * provider and builder that the OK handler later reads. Pressing OK writes every field back to the
 * component as undoable edits, refreshes the SQL parameter list from the builder's parameters, and
 * hides the parent dialog; Close only hides it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.SQLPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceConstants;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLOption;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.ui.MainPanel;
import com.pelvonia.asteria.sqlbuilder.ui.TableListPane;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.undo.UndoableEdit;

/**
 * Acts as its own button listener; the OK and Close buttons route through actionPerformed by their
 * numeric action command.
 */
public class RedshiftCopyTablePane extends JComponent implements
	ActionListener, TreeSelectionListener, AmazonWebServiceConstants {
	/**
	 * コンテキスト
	 **/
	private Context _context = null;

	// GUI関連
	private JTextField _tableField = null;
	private JComboBox<String> _distStyleField = null;
	private JTextField _distKeyField = null;
	private JTextField _sortKeyField = null;
	private JCheckBox _tempField = null;
	private JCheckBox _existDeleteField = null;
	private JCheckBox _existErrorField = null;

	/**
	 * Table source built from the current connection provider and the component's "Connection"
	 * property; it also supplies the builder's Oracle flag and default schema.
	 */
	private TableProvider _provider;
	private TableListPane _list;
	private TableInfoPane _tableInfo;
	/**
	 * Builder shown in _mainPanel; on OK, this same instance is stored into the "SQLBuilder"
	 * property and its parameters feed the SQL parameter list.
	 */
	private SQLBuilder _builder;
	private MainPanel _mainPanel;

	public RedshiftCopyTablePane(Context context) throws IOException {
		_context = context;
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(createMainPane(), BorderLayout.CENTER);
		setPreferredSize(new Dimension(1050, 650));
		add(createBottomPane(), BorderLayout.SOUTH);
	}

	private Component createMainPane() throws IOException {
		// SQLBuilder
		Application app = Application.getInstance();
		RootContext rc = app.getCurrentRootContext();
		// With no current root context the provider is still created, but with a null connection
		// provider.
		ConnectionProvider cp = (rc == null ? null : rc.getConnectionProvider());
		_provider = TableProviderByConnection.createProvider(
			cp, _context.getComponent(), "Connection"
		);
		com.pelvonia.asteria.flowbuilder2.component.Component c = _context.getComponent();
		c.getProperty("SQL");
		Property builderProp = c.getProperty("SQLBuilder");
		SQLBuilder builder = null;
		// A missing stored builder gets a fresh one with the default option and SQL syncing turned
		// on; otherwise the panel edits a clone of the stored builder, and OK writes that clone
		// back.
		if (builderProp.getValue() == null) {
			SQLOption option = SQLPropertyEditor.getDefaultSQLOption();
			option.setSyncSQL(true);
			builder = new SQLBuilder(option);
		} else {
			builder = (SQLBuilder) (
				(SQLBuilder) builderProp.getValue()
			).clone();
		}
		// The Oracle flag and default schema come from the provider each time the pane opens,
		// overriding whatever the stored option held.
		builder.getOption().setOracle(_provider.isOracle());
		builder.setDefaultSchema(_provider.getSchemaName());
		_builder = builder;
		_mainPanel = new MainPanel(_provider, _builder);
		_mainPanel.setPreferredSize(new Dimension(550, 525));
		// The SQL text is pushed into the panel only after the panel is built around the builder,
		// so the stored SQL text is what the editor shows.
		String sql = _context.getProperty("SQL");
		_mainPanel.setSQL(sql);
		Font titleFont = new Font("SansSerif", Font.PLAIN, 12);
		JScrollPane sqlPane = new JScrollPane(_mainPanel);

		sqlPane.setBorder(
			new TitledBorder(
				new EtchedBorder(), _context.getString(123),
				TitledBorder.LEADING, TitledBorder.TOP, titleFont
			)
		);

		JPanel tablePane = createTablePane();

		JSplitPane treeAndTablePane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		tablePane.setBorder(
			new TitledBorder(
				new EtchedBorder(), _context.getString(125),
				TitledBorder.LEADING, TitledBorder.TOP, titleFont
			)
		);
		treeAndTablePane.setLeftComponent(sqlPane);
		treeAndTablePane.setRightComponent(tablePane);
		// With a preferred width of 1050, the divider at 650 gives the SQL side most of the room,
		// and a resize weight of 1.0 sends all extra width to the SQL side as well.
		treeAndTablePane.setDividerLocation(650);
		treeAndTablePane.setResizeWeight(1.0);
		return treeAndTablePane;
	}

	private JPanel createTablePane() throws IOException {
		// ------/ 全体のレイアウトを設定 /-------------------
		JPanel editPanel = new JPanel();
		editPanel.setLayout(new BorderLayout());
		SpringLayout layout = new SpringLayout();
		JPanel pnlValues = new JPanel(layout);
		// ------/ テーブル名 /-------------------
		pnlValues.add(new JLabel(_context.getString(143))); // ラベル
		_tableField = new JTextField();
		_tableField.setEditable(true);
		_tableField.setText(_context.getProperty("TableName")); // tablefield
		pnlValues.add(_tableField);
		// ------/ 分散スタイル /-------------------
		pnlValues.add(new JLabel(_context.getString(146)));
		_distStyleField = new JComboBox<String>();
		// The list is editable, so a value other than ALL, EVEN or KEY can be typed in, and
		// getSelectedItem later returns that typed text.
		_distStyleField.setEditable(true);
		_distStyleField.addItem("ALL");
		_distStyleField.addItem("EVEN");
		_distStyleField.addItem("KEY");
		// Because the list is editable, a stored value that is not one of the three items is still
		// shown as the selection rather than ignored.
		_distStyleField.setSelectedItem(_context.getProperty("DistStyle"));
		pnlValues.add(_distStyleField);
		// ------/ 分散キー /-------------------
		pnlValues.add(new JLabel(_context.getString(147)));
		_distKeyField = new JTextField();
		_distKeyField.setEditable(true);
		_distKeyField.setText(_context.getProperty("DistKey"));
		pnlValues.add(_distKeyField);
		// ------/ ソートキー /-------------------
		pnlValues.add(new JLabel(_context.getString(148)));
		_sortKeyField = new JTextField();
		_sortKeyField.setEditable(true);
		_sortKeyField.setText(_context.getProperty("SortKey"));
		pnlValues.add(_sortKeyField);
		// ------/ テンポラリテーブルか /-------------------
		pnlValues.add(new JLabel(_context.getString(145)));
		_tempField = new JCheckBox();
		// Boolean.valueOf(String) gives true only for "true" in any letter case, so a missing or
		// malformed property leaves the box unchecked.
		_tempField.setSelected(
			Boolean.valueOf(
				_context.getProperty("IsTempTable")
			).booleanValue()
		);
		pnlValues.add(_tempField);
		// ------/ 同じものがあれば削除するか /-------------------
		pnlValues.add(new JLabel(_context.getString(149)));
		_existDeleteField = new JCheckBox();
		_existDeleteField.setSelected(
			Boolean.valueOf(
				_context.getProperty("DropExistTable")
			).booleanValue()
		);
		pnlValues.add(_existDeleteField);
		// ------/ すでに同じものがあるときエラーとするか /-------------------
		pnlValues.add(new JLabel(_context.getString(140)));
		_existErrorField = new JCheckBox();
		_existErrorField.setSelected(
			Boolean.valueOf(
				_context.getProperty("IsExistTableError")
			).booleanValue()
		);
		pnlValues.add(_existErrorField);
		// The grid has 7 rows of 2 columns, one row for each label and field pair added above;
		// adding or removing a pair means changing the row count here, or the layout will not line
		// up.
		SpringLayoutUtil.makeCompactGrid(layout, pnlValues, 7, 2, 15, 5, 15, 5);
		// Placing the grid at NORTH keeps it at its preferred height at the top instead of
		// stretching it over the whole panel.
		editPanel.add(pnlValues, BorderLayout.NORTH);
		return editPanel;
	}

	public void setup(String tableName, String[] selectedFields) {
		if (tableName == null || tableName.length() == 0) return;
		Table table = _provider.getTable(tableName);
		if (table == null) return;

		_tableInfo.setTable(table);
		if (selectedFields == null) return;
		List<String> list = Arrays.asList(selectedFields);
		for (int i = 0; i < table.getColumnCount(); i++) {
			Column c = table.getColumn(i);
			boolean b = (list.indexOf(c.getName()) != -1);
			_tableInfo.setColumnSelected(c.getName(), b);
		}
	}

	private JComponent createBottomPane() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));

		JButton ok = new JButton(_context.getString(111));
		// The action command must parse as an integer equal to 111 for actionPerformed to treat
		// this button as OK.
		ok.setActionCommand(_context.getId(111));
		ok.addActionListener(this);
		ok.setEnabled(true);

		JButton close = new JButton(_context.getString(112));
		close.setActionCommand(_context.getId(112));
		close.addActionListener(this);

		panel.add(ok);
		panel.add(close);
		return panel;
	}

	public void actionPerformed(ActionEvent event) {
		int cmd = -1;
		try {
			// Any action command that is not an integer is logged and ignored, and integers other
			// than 111 and 112 fall through without effect.
			cmd = Integer.parseInt(event.getActionCommand());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		if (cmd == 111)
			doSetupComponent(event);
		else if (cmd == 112)
			doClose();
	}

	// ////////////////////////////////////////////////////
	// 以下イベント・ハンドラ
	// ////////////////////////////////////////////////////
	protected void doClose() {
		_context.getParentDialog().setVisible(false);
	}

	protected void doSetupComponent(ActionEvent event) {
		// All field values are read before the editability check, but they are only used if that
		// check passes.
		String tableName = _tableField.getText();
		String sql = _mainPanel.getSQL();
		String distStyle = (String) _distStyleField.getSelectedItem();
		String distKey = _distKeyField.getText();
		String sortKey = _sortKeyField.getText();
		boolean isTempTable = _tempField.isSelected();
		boolean isDropTable = _existDeleteField.isSelected();
		boolean isExistErrorTable = _existErrorField.isSelected();

		String cname = _context.getComponentName();
		// Without a component name, or when editing is not allowed, nothing is written and the
		// dialog stays open, since the hide at the end is never reached.
		if (cname == null || !_context.isEditable())
			return;

		try {
			// カーソルをビジー状態へ
			_context.changeCursor(true);
			// SQLパラメータを更新
			CategoryProperty sqlParameter =
				(CategoryProperty) _context.getComponent().getAdditionalProperty("SQLParameter");
			// The parameter list is only refreshed when the component actually has a
			// "SQLParameter" property.
			if (sqlParameter != null)
				_context.addUndoableEdit(tableToCategoryProperty(sqlParameter, _builder.getParams()));
			// 各種値をプロパティにセット
			_context.addUndoableEdit(
				_context.getComponentProperty("SQLBuilder").setValue(_builder, true)
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("TableName").setValue(tableName)
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("SQL").setValue(sql)
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("IsTempTable").setValue(Boolean.valueOf(isTempTable))
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("DropExistTable").setValue(Boolean.valueOf(isDropTable))
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("IsExistTableError").setValue(Boolean.valueOf(isExistErrorTable))
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("DistStyle").setValue(distStyle)
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("DistKey").setValue(distKey)
			);
			_context.addUndoableEdit(
				_context.getComponentProperty("SortKey").setValue(sortKey)
			);
		} catch (PropertyException e) {
			_context.showErrorMessage(e);
		} finally {
			// カーソルを戻す
			_context.changeCursor(false);
		}
		_context.getParentDialog().setVisible(false);
	}

	/**
	 * SQLビルダー内のテーブル情報をCategoryPropertyに入れる
	 */
	private UndoableEdit tableToCategoryProperty(CategoryProperty prop, Table table) {
		// Rebuilds the list as one item per builder parameter column, in column order. Each item
		// holds the column's name and a value type mapped from its SQL type, with the string type
		// used when no mapping exists. It also holds the SQL type name, and a default taken from
		// the column's value only when that value is non-null.
		List<CategoryItem> oldList = prop.getItemList();
		List<CategoryItem> newList = new ArrayList<CategoryItem>();
		for (int i = 0; i < table.getColumnCount(); i++) {
			Column c = table.getColumn(i);
			CategoryItem item = prop.createNewItem();
			item.setValue("Name", c.getName());
			Value.Type vt = ColumnInfo.sqlTypeToValueType(c.getType());
			if (vt == null)
				vt = Value.TYPE_STRING;
			item.setValue("Type", vt.toString());
			item.setValue("JavaType", ColumnInfo.sqlTypeToString(c.getType()));
			if (c.getValue() != null) {
				item.setValue("Default", c.getValue().strValue());
			}
			newList.add(item);
		}
		// When the rebuilt list equals the current one, null is returned so that no property
		// change is made; this depends on how CategoryItem defines equality.
		if (oldList.equals(newList)) return null;
		return prop.setItemList(newList);
	}

	public void valueChanged(TreeSelectionEvent e) {
		Table t = _list.getSelectedTable();
		if (t != null)
			_tableInfo.setTable(t);
	}

}
