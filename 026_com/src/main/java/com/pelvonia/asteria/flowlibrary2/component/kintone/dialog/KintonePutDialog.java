/*
 * Configures a record-write dialog on top of KintoneDialogBase by answering its override hooks.
 * The main panel pairs the app list with a field panel. A three-entry mode combo writes "insert",
 * "update" or "upsert" into the shared KintoneData when the user picks an entry.
 * abstractSetDefaultValues works the other way, selecting the entry that matches the stored mode
 * before calling initFields. Subtable fields and the __ID__ and __REVISION__ types are kept out of
 * the field list, and searching and query options are switched off.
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

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KintonePutDialog extends KintoneDialogBase {

	public KintonePutDialog(
			Frame parent,
			KintoneData data,
			String connectionName,
			ConnectionEntry[] connections,
			ConnectionProvider provider)
			throws IOException {
		super(parent, "KintoneRecord(Put)", data, connectionName, connections, provider);
	}

	@Override
	protected JPanel createMainPanel() throws IOException {
		JScrollPane appPanel = createAppListPanel();
		JScrollPane itemPanel = createFieldsPanel();
		// The field panel and the dialog share a 700x600 preferred size, so the field panel fills
		// the BorderLayout centre and the app list keeps only its own preferred width on the west.
		itemPanel.setPreferredSize(new Dimension(700, 600));

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(appPanel, BorderLayout.WEST);
		mainPanel.add(itemPanel, BorderLayout.CENTER);
		this.setPreferredSize(new Dimension(700, 600));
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

		modeComboBox.addItem(getResource(471));
		modeComboBox.addItem(getResource(472));
		modeComboBox.addItem(getResource(473));

		modeComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Entries are matched by their displayed resource text, so the three strings must
				// differ; a selection matching none of them leaves the stored mode as it was.
				JComboBox<String> comboBox = (JComboBox<String>) e.getSource();
				String selected = (String) comboBox.getSelectedItem();
				KintoneData data = getData();
				if (getResource(471).equals(selected)) {
					data.setMode("insert");
				} else if (getResource(472).equals(selected)) {
					data.setMode("update");
				} else if (getResource(473).equals(selected)) {
					data.setMode("upsert");
				}
			}
		});
		return modeComboBox;
	}

	@Override
	protected int getModeLabelResourceCode() {
		return 470;
	}

	@Override
	protected boolean checkable(int index, int subIndex, FieldType type) {
		return true;
	}

	@Override
	protected void abstractSelectApp(String app) {
		showFields(app);
	}

	@Override
	protected void abstractSetDefaultValues() {

		// The stored mode must not be null, since equals is called on it; any value other than the
		// three known ones leaves the combo selection unchanged, and initFields still runs.
		String mode = getData().getMode();
		JComboBox<String> modeComboBox = getModeComboBox();

		if (mode.equals("insert")) {
			modeComboBox.setSelectedItem(getResource(471));
		} else if (mode.equals("update")) {
			modeComboBox.setSelectedItem(getResource(472));
		} else if (mode.equals("upsert")) {
			modeComboBox.setSelectedItem(getResource(473));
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
		// Fields inside a subtable are never offered, and of the top-level types only __ID__ and
		// __REVISION__ are hidden; for example a top-level __ID__ field gives false, any other
		// top-level type gives true.
		if (isInSubtable) {
			return false;
		}
		switch (type) {
		case __ID__:
		case __REVISION__:
			return false;
		default:
			return true;
		}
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
		return false;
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
