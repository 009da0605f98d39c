/*
 * Settings dialog for deleting kintone records in one of three modes held in KintoneData: all, key
 * or query. The mode combo box writes the chosen mode into the data and rebuilds the main panel.
 * The panel layout, the field list and search availability, and the handling of an app selection
 * all branch on that mode string, so it must be non-null before any of them run.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowlibrary2.component.kintone.adapter.KintoneData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KintoneDeleteDialog extends KintoneDialogBase {

    public KintoneDeleteDialog(
			Frame owner,
			KintoneData data,
			String connectionName,
			ConnectionEntry[] entries,
			ConnectionProvider connectionProvider
			) throws IOException {

		super(owner, "KintoneRecord(Delete)", data, connectionName, entries, connectionProvider);
	}

	@Override
	protected JPanel createMainPanel() throws IOException {

		JPanel mainPanel = null;

    	// A fresh Query is built from the data each time the panel is rebuilt after a mode change.
    	_query = new KintoneDialogBase.Query(getData());

    	JScrollPane appListPanel = createAppListPanel();
		mainPanel = new JPanel(new BorderLayout());
		String mode = getData().getMode();

		// In all mode only the app list is shown, so no fields are chosen.
		if (mode.equals("all")) {
			mainPanel.add(appListPanel, BorderLayout.CENTER);
	    	mainPanel.setPreferredSize(new Dimension(600, 600));
	    	setPreferredSize(new Dimension(600, 600));
		} else {

			JScrollPane fieldListPanel = createFieldsPanel();
			fieldListPanel.setPreferredSize(new Dimension(400, 300));

	    	// アプリ一覧と項目一覧
	    	mainPanel.add(appListPanel, BorderLayout.WEST);
	    	mainPanel.add(fieldListPanel, BorderLayout.CENTER);

	    	// Key mode adds a field list beside the app list; query mode also adds search items on
	    	// the right and the query text and buttons at the bottom, which makes the dialog
	    	// larger.
	    	if (mode.equals("key")) {
		    	mainPanel.setPreferredSize(new Dimension(700, 600));
		    	setPreferredSize(new Dimension(700, 600));
	    	} else if (mode.equals("query")) {

	    		// 検索項目
	    		JPanel rightPanel = new JPanel(new BorderLayout());
	    		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
	    		JPanel searchItemsPanel = createSearchItems();
	    		searchItemsPanel.setPreferredSize(new Dimension(300,300));
	    		rightPanel.add(searchItemsPanel, BorderLayout.CENTER);
	    		mainPanel.add(rightPanel, BorderLayout.EAST);
		    	mainPanel.setPreferredSize(new Dimension(900, 600));

		    	// 検索SQL
		    	JPanel southPanel = new JPanel(new BorderLayout());
		    	southPanel.setBorder(BorderFactory.createEmptyBorder(10, 3, 0, 3));
		    	JPanel queryPanel = createQueryPanel();
		    	JPanel queryButtonPanel = createQueryButtonPanel();
		    	southPanel.add(queryButtonPanel, BorderLayout.CENTER);
		    	southPanel.add(queryPanel, BorderLayout.WEST);
		    	mainPanel.add(southPanel, BorderLayout.SOUTH);
		    	setPreferredSize(new Dimension(900, 800));
	    	}
		}

    	return mainPanel;
	}

	@Override
	protected boolean hasMode() {
		return true;
	}

	@Override
	protected JComboBox<String> createModeComboBox() {

		JComboBox<String> comboBox = new JComboBox<String>();
		comboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		comboBox.setPreferredSize(new Dimension(100, 18));
		comboBox.setMaximumSize(new Dimension(100, 18));

		// Item order is key, query, all. The listener maps labels back by resource text, not by
		// index.
		comboBox.addItem(getResource(462));
		comboBox.addItem(getResource(463));
		comboBox.addItem(getResource(461));

		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				JComboBox<String> comboBox = (JComboBox<String>)actionEvent.getSource();
				String selectedItem = (String)comboBox.getSelectedItem();
				KintoneData data = getData();
				// A label that matches none of the three leaves the mode unchanged, but the panel
				// is still rebuilt.
				if (getResource(461).equals(selectedItem)) {
					data.setMode("all");
				} else if (getResource(462).equals(selectedItem)) {
					data.setMode("key");
				} else if (getResource(463).equals(selectedItem)) {
					data.setMode("query");
				}
		    	// Rebuilding is what swaps in the layout chosen by createMainPanel for the new
		    	// mode.
		    	replaceMainPanel();
			}
		});

		return comboBox;
	}

	@Override
	protected int getModeLabelResourceCode() {
		// Resource code for the mode label; the item labels use 461 to 463.
		return 460;
	}

	@Override
	protected boolean checkable(int row, int column, FieldType fieldType) {
		// Every cell is checkable here; the mode decides elsewhere whether fields can be selected
		// at all.
		return true;
	}

	@Override
	protected void abstractSelectApp(String appName) {
		// Only query mode keeps a query that depends on the app, so it is cleared on a new
		// selection; the field list is filled for key and query modes.
		if (getData().getMode().equals("query")) {
			// アプリを選択時に、クエリ指定を消す。
			clearQuery();
		}
		if (!getData().getMode().equals("all")) {
			// kintonフィールド一覧の作成
			showFields(appName);
		}
	}

	@Override
	protected void abstractSetDefaultValues() {
		String mode = getData().getMode();
		JComboBox<String> modeComboBox = getModeComboBox();
		// Syncs the combo box to the stored mode, then restores the field checks for key mode or
		// the query rows for query mode; all mode restores nothing beyond the combo.
		if (mode.equals("all")) {
			modeComboBox.setSelectedItem(getResource(461));
		} else if (mode.equals("key")) {
			modeComboBox.setSelectedItem(getResource(462));
			// フィールドの選択状態の更新
			initFields();
		} else if (mode.equals("query")) {
			modeComboBox.setSelectedItem(getResource(463));
			// クエリ項目に対するフィールドの選択状態の更新
			initQueryField();
		}
	}

	@Override
	protected boolean hasKeyColumn() {
		return false;
	}

	@Override
	protected boolean canSelectField() {
		// Field checks only matter in key mode, and searching only in query mode.
		return getData().getMode().equals("key");
	}

	@Override
	protected boolean canSearch() {
		return getData().getMode().equals("query");
	}

	@Override
	protected boolean hasQueryOption() {
		return false;
	}

	@Override
	protected boolean canDisplayField(FieldType type, boolean isSubtableField) {
		// Subtable fields, record id, revision and subtable columns are hidden; any type not named
		// in the switch falls through to being shown.
		if (isSubtableField) return false;
		switch (type) {
		case __ID__:
		case __REVISION__:
			return false;
		case SUBTABLE:
			return false;
		}
		return true;
	}

	@Override
	protected boolean hasCategory() {
		return true;
	}

	@Override
	protected void updateQueryFields(List<String> fields) {
		setQueryFields(fields);
	}

	@Override
	protected boolean hasFieldList() {
		// Matches the layout: all mode has no field list panel.
		return !getData().getMode().equals("all");
	}

	@Override
	protected boolean isSubtable() {
		return false;
	}

	@Override
	protected boolean isGet() {
		return false;
	}

}
