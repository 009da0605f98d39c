/*
 * Abstract base for migration setup panes, stacking a source-directory heading and view, an
 * information heading and options view, and a hidden red error label. Subclasses supply both
 * views. Migration choices are exposed as flag getters, each true here unless overridden, and
 * prepareSetting copies them into the shared MigrationTool. isValidSetting accepts every setting
 * in this class.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

abstract class PrepareSetupPane extends JComponent {

	/**
	 * Action command strings for option controls, which let a shared listener identify the control
	 * that fired.
	 */
	public static final String ACTION_CLEAR_SOURCE = "clear.source.dir";
	public static final String ACTION_SERVER_CONNECTION_MIGRATE = "server.migrate";
	public static final String ACTION_LAYOUT_MIGRATE = "layout.migrate";
	public static final String ACTION_WORK_MIGRATE = "work.migrate";
	public static final String ACTION_BACKUP_MIGRATE = "backup.migrate";
	
	/**
	 * Stays null unless a subclass assigns it.
	 */
	protected File _sourceDir = null;
	protected MigrationTool _tool;
	
	public PrepareSetupPane(Font textfont, MigrationTool tool) {
		
		// Assigned before the create calls below, because subclass view builders such as
		// SimpleSetupPane's read _tool while this constructor runs.
		_tool = tool;
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		JLabel old = new JLabel(Resource.getString("Migration.OLDVERSIONDIR"));
		// These abstract builders run during super construction, so an override cannot rely on its
		// own class's field initializers having run yet.
		JComponent src = createSourceView(textfont);
		
		JLabel inf = new JLabel(Resource.getString("Migration.INFORMATION"));
		JComponent opt = createOptionalView(textfont);
		
		JLabel error = new JLabel(Resource.getString("Migration.ILLEGALSETTING"));
		
		old.setFont(textfont);
		opt.setFont(textfont);
		
		error.setFont(textfont);
		error.setForeground(Color.RED);
		error.setVisible(false);
		
		// The add order sets child indices 0 to 4, and SimpleSetupPane.getCheckBox reaches the
		// options view as index 3.
		add(old);
		add(src);
		add(inf);
		add(opt);
		add(error);
		
		layout.putConstraint(SpringLayout.WEST, old, 4, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, src, 16, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, inf, 4, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, opt, 16, SpringLayout.WEST, this);
		// Negative east offsets keep each row 4 pixels inside the right edge; the error label is
		// right-aligned only, with no west constraint.
		layout.putConstraint(SpringLayout.EAST, old, -4, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.EAST, src, -4, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.EAST, inf, -4, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.EAST, opt, -4, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.EAST, error, -4, SpringLayout.EAST, this);
		
		layout.putConstraint(SpringLayout.NORTH, old, 12, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.NORTH, src, 8, SpringLayout.SOUTH, old);
		layout.putConstraint(SpringLayout.NORTH, inf, 24, SpringLayout.SOUTH, src);
		layout.putConstraint(SpringLayout.NORTH, opt, 8, SpringLayout.SOUTH, inf);
		layout.putConstraint(SpringLayout.NORTH, error, 8, SpringLayout.SOUTH, opt);
	}
	
	/** 移行元ディレクトリを取得します。
	 */
	public File getSourceDir() {
		return _sourceDir;
	}
	
	/** 移行元ディレクトリをクリアするかどうかを取得します。
	 *  @return クリアする場合はtrue、それ以外はfalse
	 *  @see #getSourceDir()
	 */
	public abstract boolean isClearSourceDir();
	
	/** サーバ接続情報を移行するかどうかを取得します。
	 *  @return 移行する場合はtrue、それ以外はfalse
	 */
	public boolean isServerConnectionMigrate() {
		return true;
	}
	
	/** レイアウト情報を移行するかどうかを取得します。
	 *  @return 移行する場合はtrue、移行しない場合はfalse
	 */
	public boolean isLayoutMigrate() {
		return true;
	}
	
	/** 作業ディレクトリを移行するかどうかを取得します。
	 *  @return 移行する場合はtrue、移行しない場合はfalse
	 */
	public boolean isWorkDirMigrate() {
		return true;
	}
	
	public boolean isBackupDirMigrate() {
		return true;
	}
	
	/** 画面のチェックボックスにリスナを登録します。
	 */
	protected abstract void addOptionalActionListener(ActionListener listener);
	
	/** ソースディレクトリの表示部分を作成します。
	 */
	protected abstract JComponent createSourceView(Font textfont);
	
	/** その他のオプションパネルを作成します。
	 */
	protected abstract JComponent createOptionalView(Font textfont);
	
	/** 各項目のパラメータが正しいかどうかを判定します。
	 */
	public boolean isValidSetting() {
		return true;
	}
	
	/** このペインでの設定を移行ツールに反映します。
	 */
	public void prepareSetting() {
		// Each flag is read through its overridable getter, so subclass overrides decide what the
		// tool receives.
		_tool.setServerConnectionMigrate(isServerConnectionMigrate());
		_tool.setLayoutMigrate(isLayoutMigrate());
		_tool.setClearSourceDir(isClearSourceDir());
		_tool.setWorkDirMigrate(isWorkDirMigrate());
		_tool.setBackupDirMigrate(isBackupDirMigrate());
	}
}
