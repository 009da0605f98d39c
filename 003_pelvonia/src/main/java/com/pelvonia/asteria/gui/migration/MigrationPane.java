/*
 * Builds the window of a step-by-step migration wizard: a stage list on the left, a card-based
 * content area on the right and a button bar at the bottom, laid out with SpringLayout over a
 * background image. The outer pane keeps the current stage and passes every stage change to each
 * child that implements WizardPane. Buttons and window closing lead to doCancel, doBack and
 * doNext, which choose the next stage. The content pane writes user options into the shared
 * MigrationTool, starts migration on entering STAGE_THIRD, and reports its end through
 * setMigrationState, which moves on to the finish stage. Children are found by their add order,
 * and startMigration must be called to show the first stage.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.foundation.Location;
import com.pelvonia.asteria.gui.foundation.LocationEntry;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * マイグレーションツールのウィンドウ部分。
 */
public class MigrationPane extends JComponent implements ActionListener, WizardPane, WindowListener, MigrationDialog.MigrationStateProvider {
	/**
	 * Stage codes are compared as ordered numbers: any value from STAGE_SECOND to
	 * STAGE_SECOND_CUSTOM counts as the second step, and doBack and doCancel test against
	 * STAGE_THIRD with < and >=, so new codes must keep this order.
	 */
	public static final int STAGE_FIRST = 10;
	public static final int STAGE_SECOND = 20;
	public static final int STAGE_SECOND_CUSTOM = 21;
	public static final int STAGE_THIRD = 30;
	public static final int STAGE_FINISH = 100;
	
	// 背景用画像
	private BufferedImage _backgroundImage = null;
	// 現在のステージ
	private int _selectedStage = -1;
	
	// マイグレーション状態
	private int _migrationState = 0;
	
	/**
	 * Foreground colour of the stage labels in StagePane.
	 */
	protected Color _textColor = new Color(40, 40, 40);
	/**
	 * Set in the constructor before the child panes are built, because StagePane, ControlPane and
	 * the content cards read it while they are being constructed.
	 */
	protected Font _textFont = null;
	// マイグレーションツール
	protected MigrationTool _tool;
	
	/**
	 * Wraps installDir in a new MigrationTool, which every child pane then shares.
	 */
	public MigrationPane(File installDir) {
		this(new MigrationTool(installDir));
	}
	public MigrationPane(MigrationTool tool) {
		_tool = tool;
		
		try {
			// On IOException the trace is printed and _backgroundImage stays null, so
			// paintComponent then draws no image.
			this._backgroundImage = ImageIO.read(getClass().getResource("back.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// テキストフォントの設定
		int fontSize = 12;
		// When no font is available yet (null), a 12-point font is taken from MigrationDialog
		// instead.
		Font f = getFont();
		if (f == null) {
			f = MigrationDialog.getFont(fontSize);
		}
		this._textFont = f;
		
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		// The add order below fixes child indices 0 (stage), 1 (content) and 2 (control), which
		// getComponent(1) and getComponent(2) depend on elsewhere in this class.
		StagePane stage = new StagePane();
		ContentPane content = new ContentPane();
		ControlPane ctrl = new ControlPane();
		ctrl.setActionListener(this);

		add(stage);
		add(content);
		add(ctrl);
		
		// The bottom strip is the button height plus 8 px, e.g. 25 + 8 = 33; the stage and content
		// panes stop that far above the bottom edge.
		int controlHeight = ctrl.getButtonHeight() + 8;
		// The stage column starts 140 px down and spans x = 2 to 200.
		layout.putConstraint(SpringLayout.NORTH, stage, 140, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.EAST, stage, 200, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, stage, 2, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.SOUTH, stage, -controlHeight, SpringLayout.SOUTH, this);
		// 右にあるパネルのサイズ調節
		layout.putConstraint(SpringLayout.NORTH, content, 4, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, content, 0, SpringLayout.EAST, stage);
		layout.putConstraint(SpringLayout.EAST, content, -4, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.SOUTH, content, -controlHeight, SpringLayout.SOUTH, this);
		
		// The control bar runs from 2 px below the stage pane to 2 px above the bottom, so its
		// height is controlHeight - 4, e.g. 33 - 4 = 29.
		layout.putConstraint(SpringLayout.NORTH, ctrl, 2, SpringLayout.SOUTH, stage);
		layout.putConstraint(SpringLayout.SOUTH, ctrl, -2, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, ctrl, 1, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, ctrl, -1, SpringLayout.EAST, this);
	}

	/**
	 * Only CRLF pairs become <br/>; a lone \n or \r is left as is, and a null msg throws
	 * NullPointerException.
	 */
	public static String toHtmlString(String msg) {
		return "<html>" + msg.replace("\r\n", "<br/>") + "</html>";
	}
	
	// 背景のペイント
	public void paintComponent(Graphics g) {
		// The whole image is scaled into the smaller of the two sizes, e.g. a 640x480 image in a
		// 500x600 pane is squeezed into 500x480 rather than cropped.
		if(this._backgroundImage != null) {
			int w = Math.min(getWidth(), this._backgroundImage.getWidth());
			int h = Math.min(getHeight(), this._backgroundImage.getHeight());
			
			g.drawImage(this._backgroundImage, 0, 0, w, h, null);
		}
		super.paintComponent(g);
	}

	/**
	 * The commands match those set in ControlPane; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		if("cancel".equals(cmd)) { // 中止ボタンが押された
			doCancel();
		} else if("back".equals(cmd)) { // 戻るボタンが押された
			doBack();
		} else if("next".equals(cmd)) { // 次へ・完了ボタンが押された
			doNext();
		}
	}
	/**
	 * Closing the window goes through the same confirmation as the cancel button.
	 */
	public void windowClosing(WindowEvent e) {
		doCancel();
	}
	public void windowActivated(WindowEvent e) {
	}
	public void windowClosed(WindowEvent e) {
	}
	public void windowDeactivated(WindowEvent e) {
	}
	public void windowIconified(WindowEvent e) {
	}
	public void windowDeiconified(WindowEvent e) {
	}
	public void windowOpened(WindowEvent e) {
	}

	// ステージの設定
	public void setStage(int stage) {
		// The early return means re-selecting the shown stage does not re-run prepareSetting or
		// restart migration in the children.
		if(this._selectedStage == stage) {
			// 同じステージなのでそのまま終わる
			return;
		}
		
		// Children are told in add order (stage, content, control), and _selectedStage changes
		// only after all of them, so it still holds the old stage while they react.
		Component[] children = getComponents();
		int len = children.length;
		for(int i=0; i<len; i++) {
			if(children[i] instanceof WizardPane) {
				WizardPane wp = (WizardPane)children[i];
				wp.setStage(stage);
			}
		}
		// ステージの変更
		this._selectedStage = stage;
	}
	/**
	 * Because _selectedStage starts at -1, this first call always gets past the same-stage check.
	 */
	public void startMigration() {
		setStage(MigrationPane.STAGE_FIRST);
	}
	/**
	 * Values set here: 0 initially, 1 after a confirmed cancel, 2 on success, -1 on failure.
	 */
	public int getMigrationState() {
		return this._migrationState;
	}
	/**
	 * Resolved again for the default locale on every call.
	 */
	public LocationEntry getLocationEntry() {
		return Location.getLocation().getResolvedEntry(Locale.getDefault());
	}
	/**
	 * Only an end state (2 or -1) reached while STAGE_THIRD is shown moves the wizard on. The next
	 * button is re-enabled first, because ControlPane.setStage disabled it for STAGE_THIRD and
	 * does not enable it again for STAGE_FINISH.
	 */
	protected void setMigrationState(int state) {
		this._migrationState = state;
		if((state == 2 || state == -1) && this._selectedStage == MigrationPane.STAGE_THIRD) {
			// マイグレーション完了・失敗→ステージ自動更新
			ControlPane cp = (ControlPane)getComponent(2);
			cp.setButton(2, true, true);
			doNext();
		}
	}
	
	/* 以下非公開メソッド */
	protected void doCancel() {
		// On the finish screen this closes without asking and leaves _migrationState unchanged.
		if(this._selectedStage == STAGE_FINISH) {
			// 完了画面では中止せずにそのまま閉じる
			doClose();
			return;
		}
		// Any answer other than YES, including closing the dialog, leaves the wizard where it is.
		int opt = confirmDialog(Resource.getString("Migration.CANCELCONFIRM"), Resource.getString("Migration.TITLE"), JOptionPane.YES_NO_OPTION);
		if(opt == JOptionPane.YES_OPTION) {
			// Stage three takes this branch, because closing the window calls doCancel even
			// when the cancel button is disabled.
			if(this._selectedStage >= STAGE_THIRD) {
				// マイグレーション途中なので止める
				ContentPane p = (ContentPane)getComponent(1);
				// This stops the migrating card and then calls clearUserDir on the tool.
				p.cancelled();
			} else {
				// マイグレーションを中断したことを通知するため、インコンプリートファイルを作成する
				this._tool.createIncompleteFile();
			}
			// State 1 is stored in both branches before the dialog is hidden.
			this._migrationState = 1;
			doClose();
		}
	}
	protected void doClose() {
		// The window ancestor is cast to MigrationDialog and only hidden, not disposed.
		MigrationDialog dlg = (MigrationDialog)SwingUtilities.getWindowAncestor(this);
		dlg.setVisible(false);
	}
	protected int confirmDialog(String msg, String title, int optionType) {
		MigrationDialog dlg = (MigrationDialog)SwingUtilities.getWindowAncestor(this);
		return JOptionPane.showConfirmDialog(dlg, msg, title, optionType);
	}
	protected void doBack() {
		// Back only goes from either second-stage variant to STAGE_FIRST; any other stage ignores
		// it.
		if(this._selectedStage < STAGE_THIRD) {
			int stg = this._selectedStage;
			if(MigrationPane.STAGE_SECOND <= stg && stg <= MigrationPane.STAGE_SECOND_CUSTOM) {
				// 簡便な設定/カスタマイズな設定
				setStage(MigrationPane.STAGE_FIRST);
			}
		}
	}
	/**
	 * FIRST goes to SECOND or SECOND_CUSTOM, a valid second stage goes to THIRD, THIRD goes to
	 * FINISH, and FINISH closes; -1 and unknown stages do nothing.
	 */
	protected void doNext() {
		if(this._selectedStage == STAGE_FINISH) {
			// 完了
			doClose();
		} else {
			int stg = this._selectedStage;
			if(stg == MigrationPane.STAGE_FIRST) {
				// 簡便な設定/カスタマイズな設定
				if(this._tool.isSimpleMigration()) {
					setStage(MigrationPane.STAGE_SECOND);
				} else {
					setStage(MigrationPane.STAGE_SECOND_CUSTOM);
				}
			} else if(MigrationPane.STAGE_SECOND <= stg && stg <= MigrationPane.STAGE_SECOND_CUSTOM) {
				// 実行入力画面→マイグレーションを実行
				ContentPane p = (ContentPane)getComponent(1);
				// If validation fails, the user stays on the current setup page.
				if(p.isValidSetting(stg)) {
					// 設定にエラーがなければマイグレーションを実行
					setStage(MigrationPane.STAGE_THIRD);
				}
			} else if(stg == MigrationPane.STAGE_THIRD) {
				// マイグレーション中→マイグレーション完了画面
				setStage(MigrationPane.STAGE_FINISH);
			}
		}
	}
	
	// 下部のコントロール用パネル
	class ControlPane extends JComponent implements WizardPane {
		/**
		 * Buttons are added as cancel, back, next, and indices 0, 1 and 2 refer to them in this
		 * class and in setMigrationState.
		 */
		public ControlPane() {
			SpringLayout layout = new SpringLayout();
			setLayout(layout);
			
			JButton cancel = new JButton(Resource.getString("Common.CANCEL"));
			JButton back = new JButton(Resource.getString("Common.BACK"));
			JButton next = new JButton(Resource.getString("Common.NEXT"));

			this.add(cancel);
			this.add(back);
			this.add(next);
			
			cancel.setFont(MigrationPane.this._textFont);
			back.setFont(MigrationPane.this._textFont);
			next.setFont(MigrationPane.this._textFont);

			cancel.setActionCommand("cancel");
			back.setActionCommand("back");
			next.setActionCommand("next");
			
			// 各ボタンの大きさの調節
			Dimension size = cancel.getPreferredSize();
			// All three buttons take the cancel button's preferred height and at least 120 px
			// width, e.g. a preferred size of 85x25 gives 120x25 for each.
			int w = size.width;
			int h = size.height;
			w = Math.max(120, w);
			size = new Dimension(w, h);
			cancel.setSize(size);
			cancel.setPreferredSize(size);
			back.setSize(size);
			back.setPreferredSize(size);
			next.setSize(size);
			next.setPreferredSize(size);

			// Cancel is 12 px from the left, next 12 px from the right, and back 12 px left of
			// next; there is no vertical constraint, so the buttons sit at the top of the bar.
			layout.putConstraint(SpringLayout.WEST, cancel, 12, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.EAST, next, -12, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.EAST, back, -12, SpringLayout.WEST, next);
		}
		public int getButtonHeight() {
			// Read by the outer constructor to size the bottom strip before layout.
			return getComponent(0).getPreferredSize().height;
		}
		public void setActionListener(ActionListener listener) {
			Component[] children = getComponents();
			for(int i=0; i<children.length; i++) {
				// Every child is cast to JButton, so this pane must contain only buttons.
				JButton btn = (JButton)children[i];
				btn.addActionListener(listener);
			}
		}
		public void setStage(int stage) {
			JButton cancel;
			JButton back;
			JButton next;
			
			String nextlbl;

			cancel = (JButton)getComponent(0);
			back = (JButton)getComponent(1);
			next = (JButton)getComponent(2);
			
			// ラベルの変更
			nextlbl = Resource.getString("Common.NEXT");
			// The label is RUN on either second stage, CLOSE on finish, and NEXT otherwise.
			if(MigrationPane.STAGE_SECOND <= stage && stage <= MigrationPane.STAGE_SECOND_CUSTOM) {
				// マイグレーション実行ボタンの表示
				nextlbl = Resource.getString("Common.RUN");
			} else if(stage == MigrationPane.STAGE_FINISH) {
				// 完了ボタンの表示
				nextlbl = Resource.getString("Common.CLOSE");
			}
			next.setText(nextlbl);
			
			// 中止ボタンをいったん有効化
			cancel.setEnabled(true);
			
			// Only cancel is re-enabled on each call; once STAGE_THIRD disables back and next,
			// they stay disabled until setButton turns them on again.
			if(stage == MigrationPane.STAGE_FIRST) {
				back.setVisible(false);
				next.setVisible(true);
			} else if(MigrationPane.STAGE_SECOND <= stage && stage <= MigrationPane.STAGE_SECOND_CUSTOM) {
				back.setVisible(true);
				next.setVisible(true);
			} else if(MigrationPane.STAGE_THIRD == stage) {
				// While migrating, no button is usable, but closing the window still reaches
				// doCancel.
				cancel.setEnabled(false);
				back.setVisible(true);
				next.setVisible(true);
				back.setEnabled(false);
				next.setEnabled(false);
			} else if(MigrationPane.STAGE_FINISH == stage) {
				cancel.setEnabled(false);
				back.setVisible(false);
				next.setVisible(true);
			}
		}
		public void setButton(int idx, boolean visible, boolean enabled) {
			JButton btn = (JButton)getComponent(idx);
			btn.setEnabled(enabled);
			btn.setVisible(visible);
		}
	}

	// メインパネル
	class ContentPane extends JComponent implements WizardPane, ActionListener, ListSelectionListener, MigrationTool.MigrationListener {
		/**
		 * Card names, each paired with one card in the constructor.
		 */
		private final String _first = "first";
		private final String _second = "second";
		private final String _second_custom = "second_custom";
		private final String _third = "third";
		private final String _finish = "finish";

		/**
		 * White at alpha 150 of 255, a see-through layer over the background image.
		 */
		protected Color _paint = new Color(255, 255, 255, 150);
		
		// コンストラクタ
		public ContentPane() {
			setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			CardLayout layout = new CardLayout();
			setLayout(layout);
			
			// Cards are added as choice, simple, custom, migrate and finish, and indices 0 to 4
			// refer to them in setStage, isValidSetting and cancelled.
			MigrationTypeChoicePane choice = new MigrationTypeChoicePane(MigrationPane.this._textFont);
			SimpleSetupPane simple = new SimpleSetupPane(MigrationPane.this._textFont, MigrationPane.this._tool);
			CustomSetupPane custom = new CustomSetupPane(MigrationPane.this._textFont, MigrationPane.this._tool);
			MigratingPane migrate = new MigratingPane(MigrationPane.this._textFont, MigrationPane.this._tool);
			FinishedPane finish = new FinishedPane(MigrationPane.this._textFont);
			
			this.add(choice, _first);
			this.add(simple, _second);
			this.add(custom, _second_custom);
			this.add(migrate, _third);
			this.add(finish, _finish);
			
			// This pane hears every card's option events and writes them to the shared tool, and
			// it receives migration progress from the migrating card.
			choice.addMigrationTypeActionListener(this);
			simple.addOptionalActionListener(this);
			custom.addOptionalActionListener(this);
			custom.addListSelectionListener(this);
			migrate.setMigrationListener(this);
		}
		
		public void setStage(int stage) {
			String showPane = null;
			PrepareSetupPane pane = null;
			
			if(stage == MigrationPane.STAGE_FIRST) {
				showPane = this._first;
				// Entering stage one copies the choice pane's current selection into the tool, so
				// doNext sees it even if no "simple" or "custom" action ever fired.
				MigrationTypeChoicePane mp = (MigrationTypeChoicePane)getComponent(0);
				MigrationPane.this._tool.setSimpleMigration(mp.isSimpleMigration());
			} else if(stage == MigrationPane.STAGE_SECOND) {
				showPane = this._second;
				pane = (PrepareSetupPane)getComponent(1);
			} else if(stage == MigrationPane.STAGE_SECOND_CUSTOM) {
				showPane = this._second_custom;
				pane = (PrepareSetupPane)getComponent(2);
			} else if(stage == MigrationPane.STAGE_THIRD) {
				showPane = this._third;
			} else if(stage == MigrationPane.STAGE_FINISH) {
				showPane = this._finish;
			}
			
			// prepareSetting runs before the card is shown, and again each time a second stage is
			// entered.
			if(pane != null) {
				// 事前情報表示にページが表示された
				pane.prepareSetting();
			}
			if(showPane != null) {
				((CardLayout)getLayout()).show(this, showPane);
			}
			
			// Migration starts only after the migrating card has been shown.
			if(stage == MigrationPane.STAGE_THIRD) {
				// マイグレーション開始
				MigratingPane mp = (MigratingPane)getComponent(3);
				mp.migrate();
			}
		}
		
		public void paintComponent(Graphics g) {
			// 下敷きのペイントだけ
			Graphics2D g2 = (Graphics2D)g;
			// The previous paint is restored so that later painting is not tinted.
			Paint original = g2.getPaint();
			g2.setPaint(this._paint);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setPaint(original);
			
			super.paintComponent(g);
		}
		
		// アクションが発生したときに呼ばれる
		public void actionPerformed(ActionEvent event) {
			String cmd = event.getActionCommand();
			Object s = event.getSource();
			AbstractButton btn = null;
			// A source that is not a button leaves btn null, so the check-box options are skipped
			// but "simple" and "custom" still apply.
			if(s instanceof AbstractButton) {
				btn = (AbstractButton)s;
			}
			
			if("simple".equals(cmd)) {
				// 簡便な設定(Migration Type)
				MigrationPane.this._tool.setSimpleMigration(true);
			} else if("custom".equals(cmd)) {
				// カスタマイズな設定(Migration Type)
				MigrationPane.this._tool.setSimpleMigration(false);
			} else if("clear.source.dir".equals(cmd)) {
				// 移行元データの削除オプション
				if(btn != null) {
					// Each option takes the button's selected state as its new boolean.
					MigrationPane.this._tool.setClearSourceDir(btn.isSelected());
				}
			} else if("server.migrate".equals(cmd)) {
				// カスタマイズな設定→サーバ定義のマイグレーションオプション
				if(btn != null) {
					MigrationPane.this._tool.setServerConnectionMigrate(btn.isSelected());
				}
			} else if("layout.migrate".equals(cmd)) {
				// カスタマイズな設定→レイアウト設定のマイグレーションオプション
				if(btn != null) {
					MigrationPane.this._tool.setLayoutMigrate(btn.isSelected());
				}
			} else if("work.migrate".equals(cmd)) {
				// カスタマイズな設定→ワークフォルダのマイグレーションオプション
				if(btn != null) {
					MigrationPane.this._tool.setWorkDirMigrate(btn.isSelected());
				}
			} else if("backup.migrate".equals(cmd)) {
				// カスタマイズな設定→バックアップフォルダのマイグレーションオプション
				if(btn != null) {
					MigrationPane.this._tool.setBackupDirMigrate(btn.isSelected());
				}
			}
		}

		// リストのイベント
		public void valueChanged(ListSelectionEvent event) {
			// Events sent while the selection is still changing are ignored; only the final one is
			// handled.
			if(!event.getValueIsAdjusting()) {
				JList src = (JList)event.getSource();
				int idx = src.getSelectedIndex();
				// Old directories are cleared on each event, so the tool holds at most one entry
				// from this list; with no selection (-1) it holds none, and the options are left
				// as they were.
				MigrationPane.this._tool.clearOldDirs();
				boolean migration = false;
				if(idx != -1) {
					Map.Entry ent = (Map.Entry)src.getModel().getElementAt(idx);
					// Each element must be a Map.Entry; the entry whose key is
					// "__non_migration_dir__" is not added and turns the options off.
					migration = !"__non_migration_dir__".equals(ent.getKey().toString());
					if(migration) {
						MigrationPane.this._tool.addOldDir(ent);
					}
					// CustomSetupPaneのオプションの有効/無効を切り替え
					CustomSetupPane csp = (CustomSetupPane)SwingUtilities.getAncestorOfClass(CustomSetupPane.class, src);
					csp.setOptionEnabled(migration);
				}
			}
		}
		
		// マイグレーションの状態が変化したときのイベント
		public void stateChanged(MigrationEvent event) {
			// Only events at 100 percent count: state -1 is stored as failure (-1), and any other
			// state as success (2).
			if(event.getPercent() == 100) {
				if(event.getState() == -1) {
					// マイグレーション失敗
					MigrationPane.this.setMigrationState(-1);
				} else {
					// マイグレーション完了
					MigrationPane.this.setMigrationState(2);
				}
			}
		}
		public void handleMessage(MigrationEvent event) {
		}
		
		// 情報の設定が正しいものだったかを調べる
		public boolean isValidSetting(int stage) {
			// Only the two setup stages are checked; every other stage passes.
			if(stage == MigrationPane.STAGE_SECOND) {
				PrepareSetupPane p = (PrepareSetupPane)getComponent(1);
				return p.isValidSetting();
			}
			if(stage == MigrationPane.STAGE_SECOND_CUSTOM) {
				PrepareSetupPane p = (PrepareSetupPane)getComponent(2);
				return p.isValidSetting();
			}
			return true;
		}
		// マイグレーション中にキャンセルされたときのイベント
		public void cancelled() {
			// マイグレーションを中止する
			MigratingPane mp = (MigratingPane)getComponent(3);
			// The migrating card is cancelled before the tool's clearUserDir runs.
			mp.cancel();
			
			MigrationPane.this._tool.clearUserDir();
		}
	}
	
	// マイグレーションの経過を表示するペイン
	class StagePane extends JComponent implements WizardPane {
		private Icon _done = null;
		private Icon _unend = null;
		private Font _stageFont = null;
		private Font _selectedStageFont = null;
		/**
		 * Both stage fonts are 16 points in the family of _textFont, plain for the other stages
		 * and bold for the current one.
		 */
		private final int _fontSize = 16;
		
		public StagePane() {
			this._done = IconConstants.getImageIcon("stage_done.png");
			this._unend = IconConstants.getImageIcon("stage_unend.png");
			
			this._stageFont = new Font(MigrationPane.this._textFont.getFamily(), Font.PLAIN, _fontSize);
			this._selectedStageFont = new Font(MigrationPane.this._textFont.getFamily(), Font.BOLD, _fontSize);
			
			// Every label starts with the done icon and only the first is bold, until setStage is
			// called.
			JLabel first = new JLabel(Resource.getString("Migration.FIRSTSTAGE"), this._done, JLabel.LEFT);
			JLabel second = new JLabel(Resource.getString("Migration.SECONDSTAGE"), this._done, JLabel.LEFT);
			JLabel third = new JLabel(Resource.getString("Migration.THIRDSTAGE"), this._done, JLabel.LEFT);
			JLabel finish = new JLabel(Resource.getString("Migration.FINISHSTAGE"), this._done, JLabel.LEFT);
			
			// 現在選択されているページ
			first.setFont(this._selectedStageFont);
			second.setFont(this._stageFont);
			third.setFont(this._stageFont);
			finish.setFont(this._stageFont);
			
			first.setForeground(MigrationPane.this._textColor);
			second.setForeground(MigrationPane.this._textColor);
			third.setForeground(MigrationPane.this._textColor);
			finish.setForeground(MigrationPane.this._textColor);
			
			this.add(first);
			this.add(second);
			this.add(third);
			this.add(finish);
			
			SpringLayout layout = new SpringLayout();
			setLayout(layout);

			// ラベルに対する配置・大きさの調節
			int margin = 12;
			// Labels form a column 12 px from the left edge and 12 px from the top, with 12 px
			// gaps.
			layout.putConstraint(SpringLayout.WEST, first, margin, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.WEST, second, margin, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.WEST, third, margin, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.WEST, finish, margin, SpringLayout.WEST, this);

			margin = 12;
			layout.putConstraint(SpringLayout.NORTH, first, margin, SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.NORTH, second, margin, SpringLayout.SOUTH, first);
			layout.putConstraint(SpringLayout.NORTH, third, margin, SpringLayout.SOUTH, second);
			layout.putConstraint(SpringLayout.NORTH, finish, margin, SpringLayout.SOUTH, third);
		}
		
		// どのステージを選択状態にするかの変化
		public void setStage(int stage) {
			// FIRST maps to 0, either second stage to 1, THIRD to 2 and FINISH to 3; an unknown
			// stage stays -1, so no label is bold and all show the unend icon.
			int selected = -1;
			if(stage == MigrationPane.STAGE_FIRST) {
				selected = 0;
			} else if(MigrationPane.STAGE_SECOND <= stage && stage <= MigrationPane.STAGE_SECOND_CUSTOM) {
				selected = 1;
			} else if(MigrationPane.STAGE_THIRD == stage) {
				selected = 2;
			} else if(MigrationPane.STAGE_FINISH == stage) {
				selected = 3;
			}
			
			Component[] children = getComponents();
			int len = children.length;
			for(int i=0; i<len; i++) {
				JLabel lbl = (JLabel)children[i];
				// Labels up to and including the current one get the done icon; e.g. STAGE_THIRD
				// marks the first three done, makes the third bold, and leaves finish unend.
				lbl.setIcon(i <= selected ? this._done : this._unend);
				lbl.setFont(selected == i ? this._selectedStageFont : this._stageFont);
			}
		}
	}
}
