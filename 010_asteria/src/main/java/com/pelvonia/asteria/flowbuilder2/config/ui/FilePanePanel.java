/*
 * The file pane settings tab: an include pattern, an exclude pattern and a filter-enabled check
 * box, stored under FilePane.* keys. setupProfile defaults both patterns to empty and the filter
 * to enabled. collectProfile writes the text exactly as typed.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FilePanePanel extends ConfigPanel {
	
	private JTextField _txtIncludes;
	private JTextField _txtExcludes;
	private JCheckBox _chkFilterEnabled;
	
	public FilePanePanel() {
		super(UI.LABEL_FILEPANE);
		
		// With no layout manager, nothing sizes or places the children. Each one is therefore
		// given its preferred size and then placed by hand at a fixed x of 10.
		setLayout(null);
		
		JLabel lblIncludes = new JLabel(UI.LABEL_FILEPANE_INCLUDE_PATTERN);
		_txtIncludes = new JTextField(40);
		
		JLabel lblExcludes = new JLabel(UI.LABEL_FILEPANE_EXCLUDE_PATTERN);
		_txtExcludes = new JTextField(40);
		
		_chkFilterEnabled = new JCheckBox(UI.LABEL_ENABLE_FILEFILTER);
		
		add(lblIncludes);
		add(_txtIncludes);
		add(lblExcludes);
		add(_txtExcludes);
		add(_chkFilterEnabled);

		
		lblIncludes.setSize(lblIncludes.getPreferredSize());
		_txtIncludes.setSize(_txtIncludes.getPreferredSize());
		lblExcludes.setSize(lblExcludes.getPreferredSize());
		_txtExcludes.setSize(_txtExcludes.getPreferredSize());
		_chkFilterEnabled.setSize(_chkFilterEnabled.getPreferredSize());
		
		lblIncludes.setLocation(10, 10);
		// Each component goes below the one before it, 5 pixels under its own label and 20 pixels
		// between groups. For example, a label at y 10 with height 16 puts its field at y 31.
		_txtIncludes.setLocation(10, lblIncludes.getY() + lblIncludes.getHeight() + 5);
		lblExcludes.setLocation(10, _txtIncludes.getY() + _txtIncludes.getHeight() + 20);
		_txtExcludes.setLocation(10, lblExcludes.getY() + lblExcludes.getHeight() + 5);
		_chkFilterEnabled.setLocation(10, _txtExcludes.getY() + _txtExcludes.getHeight() + 20);
	}
	
	public void setupProfile(UserProfile profile) {
		_txtIncludes.setText(profile.getString("FilePane.includes", ""));
		_txtExcludes.setText(profile.getString("FilePane.excludes", ""));
		
		_chkFilterEnabled.setSelected(profile.getBoolean("FilePane.filterEnabled", true));
	}
	
	public void collectProfile(UserProfile profile) {
		profile.set("FilePane.includes", _txtIncludes.getText());
		profile.set("FilePane.excludes", _txtExcludes.getText());
		
		profile.set("FilePane.filterEnabled", _chkFilterEnabled.isSelected());
	}
}
