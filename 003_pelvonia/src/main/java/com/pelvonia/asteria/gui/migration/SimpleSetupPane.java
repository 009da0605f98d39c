/*
 * Simple-mode setup pane that takes the most recently modified candidate directory from the
 * MigrationTool and shows which one was found. It lists the items to be migrated, with a single
 * checkbox for clearing the source directory. prepareSetting passes the base flags to the tool and
 * then replaces the tool's old-directory list with that one directory.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

class SimpleSetupPane extends PrepareSetupPane {

	public SimpleSetupPane(Font textfont, MigrationTool tool) {
		super(textfont, tool);
	}

	@Override
	protected JComponent createSourceView(Font textfont) {
		
		JLabel lbl = null;
		Map.Entry<String, File> src = findOldDir();
		// No candidate gives a not-found message, the key ".asteria" gets its own message, and any
		// other key is shown in front of the other-version text.
		if (src == null) {
			lbl = new JLabel(Resource.getString("Migration.OLDVERSIONDIRNOTFOUND"),
				IconConstants.getImageIcon("delete.png"),
				SwingConstants.LEFT
				);
		} else {
			if (".asteria".equals(src.getKey().toString())) {
				lbl = new JLabel(Resource.getString("Migration.OLDDIR"),
					IconConstants.getImageIcon("migratedata.png"),
					SwingConstants.LEFT
					);
			} else {
				lbl = new JLabel(src.getKey().toString() + Resource.getString("Migration.OTHERVERSION"),
					IconConstants.getImageIcon("migratedata.png"),
					SwingConstants.LEFT
					);
			}
		}
		lbl.setFont(textfont);
		return lbl;
	}
	
	/** 旧データ定義のフォルダを取得します。
	 *  最終更新日時が最も新しいフォルダが選ばれます。
	 *  @return 検索したフォルダの情報（見つからない場合は、null）
	 */
	protected Map.Entry<String, File> findOldDir() {

		Iterator<Map.Entry<String, File>> itr = _tool.getMigrationTargetDirs();
		Map.Entry<String, File> src = null;
		// Keeps the first entry unless a later one is strictly newer, so ties go to the earlier
		// entry. For times 1000, 2000 and 2000 the second entry wins, and an empty iterator yields
		// null.
		while( itr.hasNext() ) {
			Map.Entry<String, File> ent = itr.next();
			if( src == null ) {
				src = ent;
			} else {
				// より新しく更新されたフォルダを採用する
				File f = src.getValue();
				File c = ent.getValue();
				if( f.lastModified() < c.lastModified() ) {
					src = ent;
				}
			}
		}
		return src;
	}
	
	/** {@inheritDoc}
	 */
	@Override
	protected JComponent createOptionalView(Font textfont) {

		JPanel panel = new JPanel();
		panel.setFont(textfont);
		panel.setOpaque(false);
		
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		
		int margin = 8;
		// Height starts at one margin and each row adds its height plus a margin. Five 20-pixel
		// rows give 8 + 5 × 28 = 148, while the rows end at 140, leaving 8 pixels spare below.
		Dimension size = new Dimension(0, margin);
		Icon icon = IconConstants.getImageIcon("migratedata.png");
		JComponent[] cmps = new JComponent[5];
		cmps[0] = new JLabel(Resource.getString("Migration.SERVERCONNECTION.MSG"), icon, JLabel.LEFT);
		cmps[1] = new JLabel(Resource.getString("Migration.LAYOUT.MSG"), icon, JLabel.LEFT);
		cmps[2] = new JLabel(Resource.getString("Migration.WORKDIR.MSG"), icon, JLabel.LEFT);
		cmps[3] = new JLabel(Resource.getString("Migration.BACKUPDIR.MSG"), icon, JLabel.LEFT);
		JCheckBox chk = new JCheckBox(Resource.getString("Migration.CLEARSOURCEDIR"));
		// The checkbox must stay at index 4 of the panel for getCheckBox to find it.
		cmps[4] = chk;

		chk.setOpaque(false);
		chk.setSelected(true); // デフォルトでクリアする
		chk.setActionCommand(ACTION_CLEAR_SOURCE);
		
		int len = cmps.length;
		for( int i = 0; i < len; i++ ) {
			cmps[i].setFont(textfont);
			Dimension d = cmps[i].getPreferredSize();
			size.height += d.height + margin;
			size.width = Math.max(size.width, d.width);
			
			panel.add(cmps[i]);
			layout.putConstraint(SpringLayout.WEST, cmps[i], 0, SpringLayout.WEST, panel);
			if( i == 0 ) {
				layout.putConstraint(SpringLayout.NORTH, cmps[i], margin, SpringLayout.NORTH, panel);
			} else {
				layout.putConstraint(SpringLayout.NORTH, cmps[i], margin, SpringLayout.SOUTH, cmps[i-1]);
			}
		}
		panel.setPreferredSize(size);
		
		return panel;
	}

	/** チェックボックスのJComponentを取得します。
	 */
	protected JCheckBox getCheckBox() {
		
		// Index 3 is the options view added by the PrepareSetupPane constructor.
		JPanel panel = (JPanel)getComponent(3);
		return (JCheckBox)panel.getComponent(4);
	}
	
	@Override
	protected void addOptionalActionListener(ActionListener listener) {
		getCheckBox().addActionListener(listener);
	}
	
	/** 移行元ディレクトリをクリアするかどうかを取得します。
	 */
	@Override
	public boolean isClearSourceDir() {
		return getCheckBox().isSelected();
	}
	
	@Override
	public void prepareSetting() {
		
		super.prepareSetting();
		// Scans again instead of reusing the label's result, and the tool is cleared first so that
		// it holds at most this one directory.
		Map.Entry<String, File> ent = findOldDir();
		_tool.clearOldDirs();
		if( ent != null ) {
			_tool.addOldDir(ent);
		}
	}
}
