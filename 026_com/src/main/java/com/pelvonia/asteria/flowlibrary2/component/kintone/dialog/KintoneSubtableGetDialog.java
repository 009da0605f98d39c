/*
 * Configures a subtable-read dialog with no mode selection. The main panel always shows the app
 * list, the subtable list and a field panel side by side at 900x600, and abstractSetDefaultValues
 * only calls initFields. The dialog reports itself as a get, with no category and no key column,
 * and searching and query options are off.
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

public class KintoneSubtableGetDialog extends KintoneDialogBase {

	public KintoneSubtableGetDialog(
			Frame parent,
			KintoneData data,
			String connectionName,
			ConnectionEntry[] connections,
			ConnectionProvider provider) throws IOException {
		super(parent, "KintoneSubtableGet", data, connectionName, connections, provider);
	}

	@Override
	protected JPanel createMainPanel() throws IOException {
		JScrollPane appPanel = createAppListPanel();
		JScrollPane tablePanel = createSubtableListPanel();
		tablePanel.setPreferredSize(new Dimension(200, 300));
		// The compound border puts 3 pixels of empty space left and right of the subtable list
		// while keeping the scroll pane's existing border.
		tablePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 3, 0, 3), tablePanel.getBorder()));
		JScrollPane fieldPanel = createFieldsPanel();
		fieldPanel.setPreferredSize(new Dimension(400, 300));
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(appPanel, BorderLayout.WEST);
		mainPanel.add(tablePanel, BorderLayout.CENTER);
		mainPanel.add(fieldPanel, BorderLayout.EAST);
		mainPanel.setPreferredSize(new Dimension(900, 600));
		this.setPreferredSize(new Dimension(900, 600));
		return mainPanel;
	}

	@Override
	protected boolean checkable(int index, int subIndex, FieldType type) {
		return true;
	}

	@Override
	protected void abstractSelectApp(String app) {
		// Choosing an app first clears the subtable fields of the previous app and then lists the
		// new app's subtables.
		clearSubtableFieldList();
		showSubtableList(app);
	}

	@Override
	protected void abstractSetDefaultValues() {
		initFields();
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
		return false;
	}

	@Override
	protected boolean hasQueryOption() {
		return false;
	}

	@Override
	protected boolean canDisplayField(FieldType type, boolean isInSubtable) {
		// No field passes this check, whatever its type and whether or not it sits in a subtable.
		return false;
	}

	@Override
	protected void updateQueryFields(List<String> fieldList) {
		// Nothing
	}

	@Override
	protected boolean hasMode() {
		return false;
	}

	@Override
	protected JComboBox<String> createModeComboBox() {
		// Returns null here and a label code of 0 below, in line with hasMode returning false.
		return null;
	}

	@Override
	protected int getModeLabelResourceCode() {
		return 0;
	}

	@Override
	protected boolean hasCategory() {
		return false;
	}

	@Override
	protected boolean hasFieldList() {
		return true;
	}

	@Override
	protected boolean isSubtable() {
		return true;
	}

	@Override
	protected boolean isGet() {
		return true;
	}

}
