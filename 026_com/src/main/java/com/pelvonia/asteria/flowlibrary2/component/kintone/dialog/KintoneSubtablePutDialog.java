/*
 * Configures a subtable-write dialog whose main panel places the app list, the subtable list and a
 * field panel side by side at 900x600. A three-entry mode combo writes "add", "replace" or
 * "update" into the shared KintoneData when the user picks an entry. abstractSetDefaultValues does
 * the reverse, selecting the entry for the stored mode before calling initFields. Picking an app
 * clears the previous subtable fields and lists the new app's subtables. The field panel carries a
 * key column, and searching and query options are off.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowlibrary2.component.kintone.adapter.KintoneData;

import java.awt.BorderLayout;
import java.awt.Component;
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

public class KintoneSubtablePutDialog extends KintoneDialogBase {

	public KintoneSubtablePutDialog(
			Frame parent,
			KintoneData data,
			String connectionName,
			ConnectionEntry[] connections,
			ConnectionProvider provider) throws IOException {
		super(parent, "KintoneSubtablePut", data, connectionName, connections, provider);
	}

	@Override
	protected JPanel createMainPanel() throws IOException {
		JScrollPane appPanel = createAppListPanel();
		JScrollPane tablePanel = createSubtableListPanel();
		// The subtable list gets a 200x300 preferred size and the field panel 400x300; under
		// BorderLayout the centre subtable list takes any width left over beyond the west and east
		// panels.
		tablePanel.setPreferredSize(new Dimension(200, 300));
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
	protected boolean hasMode() {
		return true;
	}

	@Override
	protected JComboBox<String> createModeComboBox() {
		JComboBox<String> modeComboBox = new JComboBox<String>();
		modeComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		modeComboBox.setPreferredSize(new Dimension(100, 18));
		modeComboBox.setMaximumSize(new Dimension(100, 18));

		modeComboBox.addItem(getResource(481));
		modeComboBox.addItem(getResource(482));
		modeComboBox.addItem(getResource(483));

		modeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Entries are told apart by their resource text; unlike the subtable-delete combo,
				// this listener does not rebuild the panel, because the layout here does not
				// depend on the mode.
				JComboBox<String> comboBox = (JComboBox<String>) e.getSource();
				String selected = (String) comboBox.getSelectedItem();
				KintoneData data = getData();
				if (getResource(481).equals(selected)) {
					data.setMode("add");
				} else if (getResource(482).equals(selected)) {
					data.setMode("replace");
				} else if (getResource(483).equals(selected)) {
					data.setMode("update");
				}
			}
		});
		return modeComboBox;
	}

	@Override
	protected int getModeLabelResourceCode() {
		return 480;
	}

	@Override
	protected boolean checkable(int index, int subIndex, FieldType type) {
		return true;
	}

	@Override
	protected void abstractSelectApp(String app) {
		clearSubtableFieldList();
		showSubtableList(app);
	}

	@Override
	protected void abstractSetDefaultValues() {

		// A null mode throws on equals; an unrecognised mode leaves the selection as it is, and
		// initFields runs in every case.
		String mode = getData().getMode();
		JComboBox<String> modeComboBox = getModeComboBox();

		if (mode.equals("add")) {
			modeComboBox.setSelectedItem(getResource(481));
		} else if (mode.equals("replace")) {
			modeComboBox.setSelectedItem(getResource(482));
		} else if (mode.equals("update")) {
			modeComboBox.setSelectedItem(getResource(483));
		}

		initFields();
	}

	@Override
	protected boolean hasKeyColumn() {
		return true;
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
		// Always false for any type, inside a subtable or not, while checkable above accepts every
		// index, sub-index and type.
		return false;
	}

	@Override
	protected boolean hasCategory() {
		return true;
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
	protected void updateQueryFields(List<String> fieldList) {
		// Nothing
	}

	@Override
	protected boolean isGet() {
		return false;
	}

}
