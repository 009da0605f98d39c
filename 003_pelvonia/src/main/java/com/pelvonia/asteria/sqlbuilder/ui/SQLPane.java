/*
 * Provides an editable SQL text area next to option checkboxes and buttons that regenerate or test
 * a SELECT built from a shared SQLBuilder. Each option checkbox writes its state into the
 * builder's option object and, while sync is on, calls applySQL, which renders the statement
 * through SelectStatement and SQLContext, optionally formats it, and writes it into the text area
 * through setSQL. Typing in the text area turns sync off, but setSQL raises _bSetting around its
 * own write so that generated text is not taken as a user edit. selectTest keeps only the builder
 * parameters that the current text references, asks for their values when any remain, runs the
 * query through the TableProvider and shows the rows. fireEvent lets other code request a
 * regeneration, which happens only while sync is on.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLContext;
import com.pelvonia.asteria.sqlbuilder.model.SelectStatement;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.sqlbuilder.util.SelectFormatter;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.util.TextHandler;
import com.pelvonia.swing.JNumberField;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * SQL 문 수동에디터 패널
 */
public class SQLPane extends JPanel {
	
	private JCheckBox _chkSyncSQL;
	private JCheckBox _chkOmitDefaultSchema;
	private JCheckBox _chkUseAlias;
	private JCheckBox _chkQuoteName;
	private JCheckBox _chkIndentSQL;
	private JButton _btnApplySQL;
	private JButton _btnTest;
	private JNumberField _numMax;
	private JTextArea _txtSQL;
	private SQLBuilder _builder;
	private TableProvider _provider;
	/**
	 * True only while setSQL is replacing the text, so the document listener can tell generated
	 * text from user typing.
	 */
	private boolean _bSetting = false;
	
	public SQLPane(final SQLBuilder builder, TableProvider provider) {
		super(new BorderLayout());
		_builder = builder;
		_provider = provider;
		_txtSQL = new JTextArea();
		_txtSQL.setLineWrap(true);
		_txtSQL.setWrapStyleWord(true);
		_txtSQL.setFont(new Font("Monospaced", Font.PLAIN, 12));
		
		JPanel pnlOption = new JPanel();
		pnlOption.setLayout(new JideBoxLayout(pnlOption, JideBoxLayout.Y_AXIS));
		_chkSyncSQL = new JCheckBox(Resource.getString("SQLPane.SYNC_SQL"), _builder.getOption().isSyncSQL());
		// Turning sync on regenerates the SQL at once; turning it off keeps the current text. The
		// document listener also unchecks this box, which runs this listener and stores false in
		// the builder option.
		_chkSyncSQL.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_builder.getOption().setSyncSQL(_chkSyncSQL.isSelected());
				if (isSyncSQL()) {
					applySQL();
				}
			}
		});
		_chkOmitDefaultSchema = new JCheckBox(Resource.getString("SQLPane.OMIT_DEFAULT_SCHEMA"), _builder.getOption().isOmitDefaultSchema());
		_chkOmitDefaultSchema.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_builder.getOption().setOmitDefaultSchema(_chkOmitDefaultSchema.isSelected());
				if (isSyncSQL()) {
					applySQL();
				}
			}
		});
		_chkUseAlias = new JCheckBox(Resource.getString("SQLPane.USE_ALIAS"), _builder.getOption().isUseTableAlias());
		_chkUseAlias.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_builder.getOption().setUseTableAlias(_chkUseAlias.isSelected());
				if (isSyncSQL()) {
					applySQL();
				}
			}
		});
		_chkQuoteName = new JCheckBox(Resource.getString("SQLPane.QUOTE_NAME"), _builder.getOption().isQuoteName());
		_chkQuoteName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_builder.getOption().setQuoteName(_chkQuoteName.isSelected());
				if (isSyncSQL()) {
					applySQL();
				}
			}
		});
		_chkIndentSQL = new JCheckBox(Resource.getString("SQLPane.INDENT_SQL"), _builder.getOption().isIndentSQL());
		_chkIndentSQL.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_builder.getOption().setIndentSQL(_chkIndentSQL.isSelected());
				if (isSyncSQL()) {
					applySQL();
				}
			}
		});
		_btnApplySQL = new JButton(Resource.getString("SQLPane.APPLY_SQL"));
		_btnApplySQL.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applySQL();
			}
		});
		_btnTest = new JButton(Resource.getString("SQLPane.SELECT_TEST"));
		_btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTest();
			}
		});
		// Starts from the builder's stored maximum; the field takes at most 3 digits and no sign
		// or decimal point, so the row limit stays within 0 to 999.
		_numMax = new JNumberField(new Integer(_builder.getOption().getSelectMaxCount()), 3);
		_numMax.setMaxLength(3);
		_numMax.setAllowNegative(false);
		_numMax.setAllowDouble(false);
		JPanel pnlMax = createTempPanel(new JLabel(Resource.getString("SQLPane.SELECT_MAX")));
		pnlMax.add(_numMax);
		
		pnlOption.add(_chkSyncSQL, "fix");
		pnlOption.add(_chkOmitDefaultSchema, "fix");
		pnlOption.add(_chkUseAlias, "fix");
		pnlOption.add(_chkQuoteName, "fix");
		pnlOption.add(_chkIndentSQL, "fix");
		pnlOption.add(createTempPanel(_btnApplySQL), "fix");
		pnlOption.add(createTempPanel(_btnTest), "fix");
		pnlOption.add(pnlMax, "fix");
		JScrollPane scrollSQL = new JScrollPane(_txtSQL);
		scrollSQL.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		add(pnlOption, BorderLayout.EAST);
		add(scrollSQL);
		// Any user edit unchecks sync, so later model changes no longer overwrite hand-written
		// SQL; edits made by setSQL are skipped through the _bSetting flag.
		_txtSQL.getDocument().addDocumentListener(new TextHandler() {
			public void textChanged(String s) {
				if (_bSetting) {
					return;
				}
				_chkSyncSQL.setSelected(false);
			}
		});
	}
	private JPanel createTempPanel(Component c) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(c);
		return panel;
	}
	protected void selectTest() {
		// The cast requires this pane to sit inside a JDialog; that dialog becomes the owner of
		// both the parameter dialog and the result dialog.
		JDialog owner = (JDialog)SwingUtilities.getWindowAncestor(this);
		VariableList params = null;
		Map sqlTypeMap = null;
		Table paramTable = _builder.getParams();
		// Parameters are cloned before filtering so that removing columns leaves the builder's own
		// table unchanged. For example, with parameters A and B and SQL containing only "?A?", B
		// is dropped and only A is asked for.
		if (paramTable.getColumnCount() > 0) {
			paramTable = (Table)paramTable.clone();
			String sqlText = getSQL();
			for (int i = 0; i < paramTable.getColumnCount(); i++) {
				Column col = paramTable.getColumn(i);
				String name = col.getName();
				if (sqlText.indexOf("?" + name + "?") == -1 && sqlText.indexOf("$" + name + "$") == -1) {
					paramTable.removeColumn(col);
					// Removing a column shifts the later ones left, so the index steps back to
					// re-check the column now at i.
					i--;
				}
			}
		}
		// True only when some parameter is still referenced; otherwise an empty VariableList is
		// passed and sqlTypeMap stays null.
		if (paramTable.getColumnCount() > 0) {
			TestParamDialog dlg = new TestParamDialog(owner, paramTable);
			try {
				dlg.setVisible(true);
				// Cancelling the parameter dialog ends the test without running any query; the
				// finally block still disposes the dialog.
				if (!dlg.isOK()) {
					return;
				}
				params = dlg.getParams();
				sqlTypeMap = dlg.getSQLTypeMap();
			} finally {
				dlg.dispose();
			}
		} else {
			params = new VariableList();
		}
		List list = null;
		try {
			// The text is read again here and the row limit is narrowed from long to int; the last
			// two arguments are passed through to the provider unchanged.
			list = _provider.selectTest(getSQL(), params, (int)_numMax.longValue(), true, sqlTypeMap);
		} catch (SQLException e) {
			MessageDialog.showError(e);
			return;
		}
		// The result list goes to SelectTestModel, which takes the first element, when present, as
		// the header row.
		SelectTestDialog dlg = new SelectTestDialog(owner, getSQL(), list);
		try {
			dlg.setVisible(true);
		} finally {
			dlg.dispose();
		}
	}
	public boolean isIndentSQL() {
		return _chkIndentSQL.isSelected();
	}
	public void setIndentSQL(boolean b) {
		_chkIndentSQL.setSelected(b);
	}
	public boolean isSyncSQL() {
		return _chkSyncSQL.isSelected();
	}
	public void setSyncSQL(boolean b) {
		_chkSyncSQL.setSelected(b);
	}
	/**
	 * A null statement becomes empty text; formatting runs only on a non-null result and only
	 * while the indent checkbox is checked.
	 */
	protected void applySQL() {
		String sql = new SelectStatement().getSQL(new SQLContext(_builder));
		if (sql == null) {
			sql = "";
		} else if (isIndentSQL()) {
			sql = new SelectFormatter().format(sql);
		}
		setSQL(sql);
	}
	public String getSQL() {
		return _txtSQL.getText();
	}
	/**
	 * Null becomes empty text, and the flag is set around setText so the document listener does
	 * not uncheck sync.
	 */
	public void setSQL(String sql) {
		if (sql == null) {
			sql = "";
		}
		_bSetting = true;
		_txtSQL.setText(sql);
		_bSetting = false;
	}
	/**
	 * Lets callers push model changes into the text; nothing happens while sync is off, so
	 * hand-written SQL is kept.
	 */
	public void fireEvent() {
		if (isSyncSQL()) {
			applySQL();
		}
	}
}
