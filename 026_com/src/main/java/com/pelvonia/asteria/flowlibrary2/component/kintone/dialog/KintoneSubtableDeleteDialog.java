/*
 * Configures a subtable-delete dialog whose layout depends on the mode held in the shared
 * KintoneData. A two-entry combo sets the mode to "all" or "key" and then calls replaceMainPanel,
 * so createMainPanel runs again and reads the new mode. In "key" mode a field panel is added on
 * the east and the dialog widens to 900x600; otherwise only the app list and subtable list are
 * shown at 700x600. hasFieldList and abstractSetDefaultValues read the same mode, so the field
 * list exists and is initialised only in "key" mode.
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

public class KintoneSubtableDeleteDialog extends KintoneDialogBase {

	public KintoneSubtableDeleteDialog(
			Frame parent,
			KintoneData data,
			String connectionName,
			ConnectionEntry[] connections,
			ConnectionProvider provider) throws IOException {
		super(parent, "KintoneSubtableDelete", data, connectionName, connections, provider);
	}

	@Override
	protected JPanel createMainPanel() throws IOException {
		// The mode is read once here, so the panel reflects the mode at the time of the call; a
		// later change shows up only when the panel is built again.
		String mode = getData().getMode();
		JScrollPane appPanel = createAppListPanel();
		JScrollPane tablePanel = createSubtableListPanel();
		tablePanel.setPreferredSize(new Dimension(200, 300));
		// Wrapping the existing border in a compound border adds 3 pixels of space on the left and
		// right without dropping the scroll pane's own border.
		tablePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 3, 0, 3), tablePanel.getBorder()));
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(appPanel, BorderLayout.WEST);
		mainPanel.add(tablePanel, BorderLayout.CENTER);
		if (mode.equals("key")) {
			JScrollPane fieldPanel = createFieldsPanel();
			fieldPanel.setPreferredSize(new Dimension(400, 300));
			mainPanel.add(fieldPanel, BorderLayout.EAST);
			this.setPreferredSize(new Dimension(900, 600));
		} else {
			mainPanel.setPreferredSize(new Dimension(700, 600));
			this.setPreferredSize(new Dimension(700, 600));
		}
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

		modeComboBox.addItem(getResource(491));
		modeComboBox.addItem(getResource(492));
		modeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JComboBox<String> comboBox = (JComboBox<String>) e.getSource();
				String selected = (String) comboBox.getSelectedItem();
				KintoneData data = getData();
				if (getResource(491).equals(selected)) {
					data.setMode("all");
				} else if (getResource(492).equals(selected)) {
					data.setMode("key");
				}
				// Runs after the mode is stored so that the rebuilt panel sees it; without this
				// call, switching to "key" would leave the layout without its field panel.
				replaceMainPanel();
			}
		});
		return modeComboBox;
	}

	@Override
	protected int getModeLabelResourceCode() {
		return 490;
	}

	@Override
	protected boolean checkable(int index, int subIndex, FieldType type) {
		return true;
	}

	@Override
	protected void abstractSelectApp(String app) {
		// The previous app's subtable fields are cleared before the new subtable list is shown, so
		// no fields from another app stay listed.
		clearSubtableFieldList();
		showSubtableList(app);

	}

	@Override
	protected void abstractSetDefaultValues() {

		String mode = getData().getMode();
		JComboBox<String> modeComboBox = getModeComboBox();

		// The mode must be non-null; initFields runs only for "key", matching hasFieldList, so in
		// "all" mode no fields are loaded.
		if (mode.equals("all")) {
			modeComboBox.setSelectedItem(getResource(491));
		} else if (mode.equals("key")) {
			modeComboBox.setSelectedItem(getResource(492));
			initFields();
		}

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
		return false;
	}

	@Override
	protected boolean hasCategory() {
		return true;
	}

	@Override
	protected boolean hasFieldList() {
		// True only when the stored mode is exactly "key", which keeps the field list in step with
		// the panel built in createMainPanel.
		return getData().getMode().equals("key");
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
