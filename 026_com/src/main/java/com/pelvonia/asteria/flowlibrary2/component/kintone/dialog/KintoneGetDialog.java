/*
 * Settings dialog for getting kintone records. It always shows the app list, the field list,
 * search items, and the query text with its buttons. Selecting an app clears the query, reloads
 * fields and refreshes the sort key, in that order. Defaults restore the checked fields first,
 * then feed them to the query fields before the query rows are initialised. Unlike the delete
 * dialog it has no mode combo box and no category.
 */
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

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class KintoneGetDialog extends KintoneDialogBase {

	public KintoneGetDialog(
			Frame owner,
			KintoneData data,
			String connectionName,
			ConnectionEntry[] entries,
			ConnectionProvider connectionProvider
			) throws IOException {

		super(owner, "KintoneRecord(Get)", data, connectionName, entries, connectionProvider);
	}

	@Override
	protected JPanel createMainPanel() throws IOException {

		JPanel mainPanel = null;

    	// The query state is rebuilt from the data whenever the main panel is created.
    	_query = new KintoneDialogBase.Query(getData());
    	JScrollPane appListPanel = createAppListPanel();
    	JPanel rightPanel = new JPanel(new BorderLayout());
    	rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    	JScrollPane fieldListPanel = createFieldsPanel();
    	fieldListPanel.setPreferredSize(new Dimension(400, 300));

    	JPanel searchItemsPanel = createSearchItems();
    	rightPanel.add(searchItemsPanel, BorderLayout.CENTER);

    	JPanel southPanel = new JPanel(new BorderLayout());
    	southPanel.setBorder(BorderFactory.createEmptyBorder(10, 3, 0, 3));
    	JPanel queryPanel = createQueryPanel();
    	JPanel queryButtonPanel = createQueryButtonPanel();
    	southPanel.add(queryButtonPanel, BorderLayout.CENTER);
    	southPanel.add(queryPanel, BorderLayout.WEST);

		mainPanel = new JPanel(new BorderLayout());
    	mainPanel.add(appListPanel, BorderLayout.WEST);
    	mainPanel.add(fieldListPanel, BorderLayout.CENTER);
    	mainPanel.add(rightPanel, BorderLayout.EAST);
    	mainPanel.setPreferredSize(new Dimension(900, 600));
    	mainPanel.add(southPanel, BorderLayout.SOUTH);
    	// The dialog is taller than the main panel to leave room for the query area placed south
    	// of it.
    	setPreferredSize(new Dimension(900, 800));

    	return mainPanel;
	}

	@Override
	protected boolean checkable(int row, int column, FieldType fieldType) {
		// Column 0 is always checkable. In column 2, the where-clause column, attachment and
		// subtable fields are refused; every other column and type is allowed.
		if (column == 0) return true;
		switch (column) {
		case 2:
			// where句の列
			switch (fieldType) {
			// 添付ファイルと下テーブルは選択不可
			case FILE:
			case SUBTABLE:
				return false;
			default:
				return true;
			}
		default:
			break;
		}
		return true;
	}

	@Override
	protected void abstractSelectApp(String appName) {
		// アプリを選択時に、クエリ指定を消す。
		clearQuery();
		// kintonフィールド一覧を更新
		showFields(appName);
		// 並び順の更新
		updateSortKey();
	}

	@Override
	protected void abstractSetDefaultValues() {
		// フィールドの選択状態の更新
		List<String> fields = initFields();
		// クエリ項目に対するフィールドの選択状態の更新
		setQueryFields(fields);
		// クエリ項目行の初期化
		initQueryField();
	}

	@Override
	protected boolean hasKeyColumn() {
		return false;
	}

	@Override
	protected boolean canSelectField() {
		return true;
	}

	@Override
	protected boolean canSearch() {
		return true;
	}

	@Override
	protected boolean hasQueryOption() {
		return true;
	}

	@Override
	protected boolean canDisplayField(FieldType type, boolean isSubtableField) {
		// Only fields inside subtables are hidden; all top-level types, including subtable and
		// file, are listed.
		if (isSubtableField) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected boolean hasCategory() {
		return false;
	}

	@Override
	protected void updateQueryFields(List<String> fields) {
		setQueryFields(fields);
	}

	@Override
	protected boolean hasMode() {
		// With no mode, the combo box factory returns null and the label code is 0.
		return false;
	}

	@Override
	protected JComboBox<String> createModeComboBox() {
		return null;
	}

	@Override
	protected int getModeLabelResourceCode() {
		return 0;
	}

	@Override
	protected boolean hasFieldList() {
		return true;
	}

	@Override
	protected boolean isSubtable() {
		return false;
	}

	@Override
	protected boolean isGet() {
		return true;
	}

}
