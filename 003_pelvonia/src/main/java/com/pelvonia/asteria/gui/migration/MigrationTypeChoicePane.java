/*
 * Builds a panel with a description label above two grouped radio buttons for choosing simple or
 * custom migration, with simple selected by default. Callers read the choice through
 * isSimpleMigration and listen for changes through addMigrationTypeActionListener. Both methods
 * find the buttons by their position among this component's children.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;

class MigrationTypeChoicePane extends JComponent {

	public MigrationTypeChoicePane(Font textfont) {
		
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		JLabel description = new JLabel(MigrationPane.toHtmlString(
			Resource.getString("Migration.STARTINGDESCRIPTION")
			));
		description.setFont(textfont);
		add(description);
		
		ButtonGroup group = new ButtonGroup();
		JRadioButton simple = new JRadioButton(
			Resource.getString("Migration.SIMPLE")
			);
		JRadioButton custom = new JRadioButton(
			Resource.getString("Migration.CUSTOM")
			);
			
		// Preselecting simple means isSimpleMigration returns true before the user touches
		// anything.
		simple.setSelected(true);
		simple.setFont(textfont);
		custom.setFont(textfont);
		simple.setOpaque(false);
		custom.setOpaque(false);
		
		// Distinct action commands let one shared listener tell which button fired.
		simple.setActionCommand("simple");
		custom.setActionCommand("custom");
		
		group.add(simple);
		group.add(custom);
		// The add order fixes the child indices as description 0, simple 1 and custom 2, and the
		// index lookups below depend on it.
		add(simple);
		add(custom);
		
		layout.putConstraint(SpringLayout.WEST, description, 4, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, description, 32, SpringLayout.NORTH, this);
		
		layout.putConstraint(SpringLayout.WEST, simple, 12, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, custom, 12, SpringLayout.WEST, this);
		
		layout.putConstraint(SpringLayout.NORTH, simple, 12, SpringLayout.SOUTH, description);
		layout.putConstraint(SpringLayout.NORTH, custom, 12, SpringLayout.SOUTH, simple);
	}
	
	/** ラジオボタン変更時のイベントリスナを追加します。
	 *  @param listener アクションリスナ
	 */
	public void addMigrationTypeActionListener(ActionListener listener) {
		
		JRadioButton radio = (JRadioButton)getComponent(1);
		radio.addActionListener(listener);
		
		radio = (JRadioButton)getComponent(2);
		radio.addActionListener(listener);
	}
	
	/** ラジオボタンの状態を調べます。
	 *  @return 簡易モードならtrue、それ以外はfalse
	 */
	public boolean isSimpleMigration() {
		// Only the simple button is checked, since the ButtonGroup keeps one of the pair selected,
		// so false means custom is chosen.
		JRadioButton radio = (JRadioButton)getComponent(1);
		return radio.isSelected();
	}
}
