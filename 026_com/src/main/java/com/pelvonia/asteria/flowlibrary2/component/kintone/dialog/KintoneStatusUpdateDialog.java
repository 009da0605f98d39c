package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowlibrary2.component.kintone.adapter.KintoneData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog for Kintone record status update(Execute).
 */
public class KintoneStatusUpdateDialog extends KintoneDialogBase {
	/**
	 * Constructor
	 * @param parent parent window
	 * @param data component data
	 * @param connectionName connection name
	 * @param connectionList list of connections
	 * @param connectionProvider
	 * @throws IOException 
	 */
	public KintoneStatusUpdateDialog(Frame parent,
			KintoneData data,
			String connectionName,
			ConnectionEntry[] connectionList,
			ConnectionProvider connectionProvider) throws IOException {
		super(parent,
				"KintoneRecord(Delete)",
				data,
				connectionName,
				connectionList,
				connectionProvider);
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#createMainPanel()
	 */
	@Override
	protected JPanel createMainPanel() throws IOException {
		// Status update has no mode, fields or query, so only the app list is shown. It uses the
		// same 600 by 600 size as record delete in "all" mode.
		final JScrollPane appListBasePanel = createAppListPanel();
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(appListBasePanel, BorderLayout.CENTER);
		mainPanel.setPreferredSize(new Dimension(600, 600));
		this.setPreferredSize(new Dimension(600, 600));
		return mainPanel;
	}
	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#hasMode()
	 */
	protected boolean hasMode() {
		return false;
	}
	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#createModeComboBox()
	 */
	protected JComboBox<String> createModeComboBox() {
		// No mode combo exists here. This null, and the label code 0 below, go with hasMode()
		// returning false.
		return null;
	}
	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#getModeLabelResourceCode()
	 */
	protected int getModeLabelResourceCode() {
		return 0;
	}
	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#checkable(int, int, com.cybozu.kintone.database.FieldType)
	 */
	protected boolean checkable(int rowIndex, int columnIndex, FieldType fieldType) {
		// Returns true for every cell, although canDisplayField below lists no field at all.
		return true;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#abstractSelectApp(java.lang.String)
	 */
	protected void abstractSelectApp(String appName) {
		// Do nothing.
	}
	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#abstractSetDefaultValues()
	 */
	protected void abstractSetDefaultValues() {
		// Do nothing.
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#hasKeyColumn()
	 */
	@Override
	protected boolean hasKeyColumn() {
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#canSelectField()
	 */
	@Override
	protected boolean canSelectField() {
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#canSearch()
	 */
	@Override
	protected boolean canSearch() {
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#hasQueryOption()
	 */
	@Override
	protected boolean hasQueryOption() {
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#canDisplayField(com.cybozu.kintone.database.FieldType, boolean)
	 */
	@Override
	protected boolean canDisplayField(FieldType fieldType, boolean isSubtableField) {
		// Every field type is hidden, and hasFieldList() is false, so this dialog shows no field
		// table.
		return false;
	}
	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#hasCategory()
	 */
	@Override
	protected boolean hasCategory() {
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#updateQueryFields(java.util.List)
	 */
	@Override
	protected void updateQueryFields(List<String> queryFields) {
		// Do nothing.
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#hasFieldList()
	 */
	@Override
	protected boolean hasFieldList() {
		// Must agree with createMainPanel, which never creates a fields panel here.
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#isSubtable()
	 */
	@Override
	protected boolean isSubtable() {
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase#isGet()
	 */
	@Override
	protected boolean isGet() {
		return false;
	}
}
