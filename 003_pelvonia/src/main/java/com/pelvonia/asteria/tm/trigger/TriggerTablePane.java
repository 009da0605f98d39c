/*
 * A Swing panel that shows either a table of the triggers under a tree node or the settings form
 * of one trigger, built from a common-settings panel, a type-specific panel, a status panel and
 * buttons. The integer `_mode` drives everything: `setMode` stores it, passes it to the type panel
 * and calls `calcButtonEnabled`, which enables Register/Undo and the pause, resume and delete
 * actions. In list mode the actions act on the selected table row; otherwise they act on
 * `_trigger`. All work goes through the `TriggerSettingController`. Call `initPopupMenu` before
 * any mode change, because `calcButtonEnabled` toggles menu items that only it creates.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.tm.gui.AutoRefreshAction;
import com.pelvonia.asteria.tm.gui.ProjectComponentSet;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ColumnConfigureAction;
import com.pelvonia.asteria.tm.table.ColumnSizeListener;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.table.RefreshableTableModel;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode;
import com.pelvonia.swing.menu.MenuUtil;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * 実行トリガーに関する情報のテーブルを表すパネル
 */
public class TriggerTablePane extends JPanel implements ListSelectionListener {
	/**
	 * Display modes. NONE is the empty pane, VIEW shows a stored trigger, NEW is a fresh untouched
	 * form, EDIT and NEW_EDIT are the forms after user input, and LIST is the table view.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_VIEW = 1;
	public static final int MODE_NEW = 2;
	public static final int MODE_EDIT = 3;
	public static final int MODE_NEW_EDIT = 4;
	public static final int MODE_LIST = 5;

	private CommonSettingPanel _pnlCommon;
	private StatusPanel _pnlStatus;
	private JPanel _pnlButtons;
	private Trigger _trigger;
	private TriggerSettingController _ctrl;
	/**
	 * Current mode; change it only through `setMode` so that buttons and the type panel stay in
	 * step.
	 */
	private int _mode = MODE_NONE;
	private TriggerTableModel _triggerTableModel = new TriggerTableModel();
	private JTable _table;
	/**
	 * Type whose panel is shown. In list view it is set only for a type node whose type has a
	 * panel, and null otherwise.
	 */
	private TriggerType _triggerType;
	private ItemDocumentListener _changeListener;
	/**
	 * Its title is rewritten by `setTableView` to name the listed type, or a generic list title.
	 */
	private TitledBorder _tableBorder = BorderFactory.createTitledBorder("");
	private JScrollPane _scrollPane;
	private JMenuItem _menuPause;
	private JMenuItem _menuResume;
	private JButton _btnCancel;
	private JButton _btnRegister;
	private JPopupMenu _popupMenu;

	private static final Icon PAUSE_TRIGGER_ICON = IconConstants
			.getImageIcon("disabletrigger.png");
	private static final Icon RESUME_TRIGGER_ICON = IconConstants
			.getImageIcon("enabletrigger.png");

	/**
	 * トリガーの停止機能を表すActionです。
	 */
	private Action _pauseTriggerAction = new AbstractAction(
			UI.LABEL_PAUSE_TRIGGER) {
		{
			putValue(MNEMONIC_KEY, new Integer('S'));
			putValue(SMALL_ICON, PAUSE_TRIGGER_ICON);
			putValue(SHORT_DESCRIPTION, UI.TOOLTIP_PAUSE_TRIGGER);
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_PAUSE_TRIGGER);
		}

		// The target is the selected row in list mode and the shown trigger otherwise, so the same
		// action serves the table, the form and the toolbar.
		public void actionPerformed(ActionEvent e) {
			Trigger trigger;
			if (_mode == MODE_LIST) {
				trigger = _triggerTableModel.getTrigger(_table
						.getSelectedRow());
			} else {
				trigger = _trigger;
			}

			if (trigger != null) {
				try {
					// A false return from the controller means the pause was refused; the status
					// panel is refreshed only on success.
					if (_ctrl.pauseTrigger(trigger)) {
						_pnlStatus.setTrigger(trigger);
					} else {
						MessageDialog.showError(UI.FAILED_TRIGGER_DISABLE);
					}
				} catch (IOException ex) {
					MessageDialog.showError(MessageUtil.extractMessage(ex));
				}
				// Re-evaluated even after a failure, so the visible pause/resume menu item matches
				// the trigger's current enabled flag.
				calcButtonEnabled();
			}
		}
	};

	/**
	 * トリガーの再開機能を表すActionです。
	 */
	private Action _resumeTriggerAction = new AbstractAction(
			UI.LABEL_RESUME_TRIGGER) {
		{
			putValue(MNEMONIC_KEY, new Integer('M'));
			putValue(SMALL_ICON, RESUME_TRIGGER_ICON);
			putValue(SHORT_DESCRIPTION, UI.TOOLTIP_RESUME_TRIGGER);
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_RESUME_TRIGGER);
		}

		// Same target selection as the pause action, but it calls `resumeTrigger` and reports its
		// own failure message.
		public void actionPerformed(ActionEvent e) {
			Trigger trigger;
			if (_mode == MODE_LIST) {
				trigger = _triggerTableModel.getTrigger(_table
						.getSelectedRow());
			} else {
				trigger = _trigger;
			}

			if (trigger != null) {
				try {
					if (_ctrl.resumeTrigger(trigger)) {
						_pnlStatus.setTrigger(trigger);
					} else {
						MessageDialog.showError(UI.FAILED_TRIGGER_ENABLE);
					}
				} catch (IOException ex) {
					MessageDialog.showError(MessageUtil.extractMessage(ex));
				}
				calcButtonEnabled();
			}
		}
	};

	/**
	 * トリガーの削除機能を表すActionです。
	 */
	private Action _deleteTriggerAction = new AbstractAction(
			UI.LABEL_DELETE_TRIGGER) {
		{
			putValue(MNEMONIC_KEY, new Integer('D'));
			putValue(SMALL_ICON, IconConstants.getImageIcon("delete.png"));
			putValue(SHORT_DESCRIPTION, UI.TOOLTIP_DELETE_TRIGGER);
			putValue(UI.ACTION_SHORTNAME, UI.LABEL_DELETE_TRIGGER);
		}

		// Deletion needs a target and a confirmation whose answer is 0; in edit mode the form is
		// first put back into view mode.
		public void actionPerformed(ActionEvent e) {
			Trigger trigger;
			if (_mode == MODE_LIST) {
				trigger = _triggerTableModel.getTrigger(_table
						.getSelectedRow());
			} else {
				trigger = _trigger;
			}
			if (trigger != null) {
				String msg = MessageUtil.getFormatString(
						UI.CONFIRM_DELETE_TRIGGER, trigger);

				if (MessageDialog.showConfirm(msg, 0) == 0) {
					try {
						// 編集中のトリガーを削除するときは
						// 必ずViewモードに戻す
						if (_mode == MODE_EDIT) {
							setMode(MODE_VIEW);
						}
						_ctrl.unregisterTrigger(trigger);
					} catch (IOException ex) {
						MessageDialog.showError(MessageUtil
								.extractMessage(ex));
					}
				}
			}
		}
	};

	/**
	 * TriggerTablePaneクラスのコンストラクタです。<br>
	 */
	public TriggerTablePane(Action exitAction) {
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

		_changeListener = new ItemDocumentListener();

		// The popup check runs on both press and release because platforms signal the popup
		// gesture on different events.
		MouseAdapter mouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}
		};

		_table = new JTable(_triggerTableModel);
		_table.addMouseListener(mouseListener);
		// Every selection change re-runs `calcButtonEnabled` through `valueChanged`, so the
		// actions follow the selected row.
		_table.getSelectionModel().addListSelectionListener(this);
		_table.getColumnModel().addColumnModelListener(
				new ColumnSizeListener(_table));
		_table.getTableHeader().addMouseListener(mouseListener);
		_scrollPane = new JScrollPane(_table);
		// The header and the scroll pane share the listener, so the menu also opens outside the
		// rows; `showPopup` then keeps the current selection.
		_scrollPane.addMouseListener(mouseListener);

		// コントロール
		_pnlCommon = new CommonSettingPanel();
		_pnlCommon.setup(this);

		_pnlStatus = new StatusPanel();

		_pnlButtons = new JPanel();
		_btnCancel = new JButton(UI.LABEL_UNDO);
		_btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Undo reloads the shown trigger's stored values into the fields and returns to
				// VIEW. With no trigger it returns to NEW, with defaults and a freshly generated
				// name.
				setTrigger(_trigger, null, null);
			}
		});
		_btnRegister = new JButton(UI.LABEL_REGISTER);
		_btnRegister.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				register();
			}
		});
		_pnlButtons.removeAll();
		_pnlButtons.add(Box.createHorizontalStrut(50));
		_pnlButtons.add(_btnRegister);
		_pnlButtons.add(_btnCancel);
		// Without an exit action only the spacer, Register and Undo buttons are shown.
		if (exitAction != null) {
			_pnlButtons.add(Box.createHorizontalStrut(50));
			_pnlButtons.add(new JButton(exitAction));
		}
		_pnlButtons.repaint();
	}

	/**
	 * テーブルのコンテキストメニューを初期化します。
	 * 
	 * @param autoRefreshAction
	 *            自動再描画の設定を開始するAction
	 */
	public void initPopupMenu(AutoRefreshAction autoRefreshAction) {
		// 実装されているトリガー種別をTriggerTypeおよびConfigurableColumnInfoとしてリストする
		List ccList = new ArrayList();
		// Each non-null trigger type is collected and copied into a `ConfigurableColumnInfo`
		// array, so the types have to implement that interface or `toArray` throws
		// `ArrayStoreException`.
		for (int i = 0; i < TriggerTypeManager.getTriggerTypeCount(); ++i) {
			TriggerType tt = TriggerTypeManager.getTriggerType(i);
			if (tt != null) {
				ccList.add(tt);
			}
		}

		ConfigurableColumnInfo[] ccArray = new ConfigurableColumnInfo[ccList
				.size()];
		ccList.toArray(ccArray);

		// メニュー内訳
		// 自動再描画
		// 自動再描画メニュー
		// ----
		// 実行トリガーの一時停止
		// 実行トリガーの再開
		// 実行トリガーの削除
		// ----
		// 列の設定...
		_popupMenu = new JPopupMenu();
		_popupMenu.add(new JMenuItem(autoRefreshAction));
		_popupMenu.add(autoRefreshAction.createAutoRefreshMenu());
		_popupMenu.addSeparator();
		_popupMenu.add(_menuPause = MenuUtil
				.createJMenuItem(_pauseTriggerAction));
		_popupMenu.add(_menuResume = MenuUtil
				.createJMenuItem(_resumeTriggerAction));
		_popupMenu.add(new JMenuItem(_deleteTriggerAction));
		_popupMenu.addSeparator();
		Action columnConfigureAction = new ColumnConfigureAction(_table,
				ccArray);
		_popupMenu.add(MenuUtil.createJMenuItem(columnConfigureAction));

		// Needed here because `_menuPause` and `_menuResume` exist only from this point, and their
		// visibility is set by this method.
		calcButtonEnabled();
	}

	/**
	 * These are the same Action instances used in the popup menu, so their enabled state is shared
	 * with any toolbar built from them.
	 */
	public Action[] getControlActions() {
		return new Action[] { _resumeTriggerAction, _pauseTriggerAction,
				_deleteTriggerAction };
	}

	/**
	 * 実行トリガーテーブルモデルのコントローラを設定します。<br>
	 * 
	 * @param ctrl
	 *            コントローラ
	 */
	public void setController(TriggerSettingController ctrl) {
		// Nothing is redone for the controller already set.
		if (_ctrl == ctrl) {
			return;
		}

		_ctrl = ctrl;
		_pnlCommon.setController(ctrl);
		_triggerTableModel.setController(ctrl);

		// パネルが実装されているすべての実行トリガーパネルにもコントローラを設定する
		for (int i = 0; i < TriggerTypeManager.getTriggerTypeCount(); ++i) {
			TriggerType tt = TriggerTypeManager.getTriggerType(i);
			if (tt != null && tt.getPanel() != null) {
				tt.getPanel().setController(ctrl);
			}
		}
	}

	/**
	 * [登録]ボタンの処理です。<br>
	 * 
	 * @return 登録に成功した場合true
	 */
	public boolean register() {
		// Register works only in the two editing modes; in any other mode it returns false and
		// changes nothing.
		final int mode = _mode;
		if (mode != MODE_EDIT && mode != MODE_NEW_EDIT) {
			return false;
		}

		// An existing trigger in EDIT is updated in place; NEW_EDIT, or EDIT with no trigger,
		// registers a new one.
		boolean bUpdate = (mode == MODE_EDIT && _trigger != null);

		if (_triggerType == null || _triggerType.getPanel() == null) {
			return false;
		}

		// 入力のチェック
		ProjectComponentSet pcs = _triggerType.getPanel().getMainFlowField();
		// Both project and flow must be chosen in the type panel's main flow field before anything
		// is created.
		if (pcs.getProjectName() == null || pcs.getFlowName() == null) {
			MessageDialog.showError(UI.NO_FLOW_SELECTED);
			return false;
		}

		try {
			Trigger t = _triggerType.getPanel().createTrigger();
			if (t == null) {
				return false;
			}
			t.setName(_pnlCommon.getTriggerName());
			t.setDescription(_pnlCommon.getDescription());
			t.setSessionLifetime(_pnlCommon.getSessionLifetime());
			t.setExecuteUserName(_pnlCommon.getExecuteUserName());
			t.setMode(_pnlCommon.getExecuteMode());

			// TriggerConfigパネル内はeditableでなくなる（編集はできない）
			setMode(MODE_VIEW);

			// The pane enters VIEW before the controller call; on an IO or trigger failure the
			// catch blocks restore the previous mode, so the user can fix the input.
			if (!bUpdate) {
				_ctrl.registerTrigger(t);
			} else {
				// `updateTrigger` returns the stored trigger, which replaces `t` so the form shows
				// what the controller kept.
				t = _ctrl.updateTrigger(_trigger, t);
			}
			setTrigger(t, null, null);
			return true;
		} catch (IOException ex) {
			setMode(mode);
			MessageDialog.showError(MessageUtil.extractMessage(ex));
		} catch (TriggerException ex) {
			setMode(mode);
			MessageDialog.showError(MessageUtil.extractMessage(ex));
		}
		return false;
	}

	/**
	 * 入力の変更を検知して編集モードへ移行させるリスナを返します。<br>
	 * 
	 * @return リスナ
	 */
	public ItemDocumentListener getItemDocumentListener() {
		return _changeListener;
	}

	/**
	 * すべての構成要素をクリアします。<br>
	 */
	public void cleanup() {
		// Children are removed from the last index down, so the indices not yet visited stay valid
		// during removal.
		for (int i = getComponentCount() - 1; i >= 0; --i) {
			Component c = getComponent(i);
			remove(c);
		}

		// The type panel gets its own cleanup with this pane before the type is dropped, so the
		// later `setMode(MODE_NONE)` is not passed to it.
		if (_triggerType != null) {
			AbstractTriggerPanel panel = _triggerType.getPanel();
			if (panel != null) {
				panel.cleanup(this);
			}
			_triggerType = null;
		}

		setMode(MODE_NONE);
		validate();
		repaint();
	}

	/**
	 * Setting the current mode again does nothing, so repeated listener events cost no repaint.
	 */
	private void setMode(int mode) {
		if (_mode != mode) {
			_mode = mode;
			calcButtonEnabled();

			if (_triggerType != null && _triggerType.getPanel() != null) {
				_triggerType.getPanel().setMode(mode);
			}
		}
	}

	/**
	 * [元に戻す]ボタン、[登録]ボタン、一時停止/再開アクション・メニュー、削除アクションの
	 * EnabledをcurrentModeやtriggerに応じて変化させます。
	 */
	private void calcButtonEnabled() {
		Trigger trigger;
		// Outside list mode, Register and Undo are enabled only in EDIT and NEW_EDIT; in list mode
		// both are always disabled.
		if (_mode != MODE_LIST) {
			trigger = _trigger;
			_btnCancel.setEnabled(_mode == MODE_NEW_EDIT || _mode == MODE_EDIT);
			_btnRegister
					.setEnabled(_mode == MODE_NEW_EDIT || _mode == MODE_EDIT);
		} else {
			trigger = _triggerTableModel.getTrigger(_table.getSelectedRow());
			_btnCancel.setEnabled(false);
			_btnRegister.setEnabled(false);
		}

		_deleteTriggerAction.setEnabled(trigger != null);
		// With no target, pause and resume are both disabled, and only the pause item stays
		// visible so the menu layout stays the same.
		if (trigger == null) {
			_pauseTriggerAction.setEnabled(false);
			_resumeTriggerAction.setEnabled(false);
			_menuPause.setVisible(true);
			_menuResume.setVisible(false);
		} else {
			// A trigger whose type is unknown to `TriggerTypeManager` cannot be paused or resumed,
			// though it can still be deleted.
			TriggerType tt = TriggerTypeManager.getTriggerType(trigger);
			if (tt != null) {
				// An enabled trigger offers only Pause and a paused one only Resume, so exactly
				// one of the two menu items is visible.
				boolean enabled = trigger.isEnabled();
				_pauseTriggerAction.setEnabled(enabled);
				_resumeTriggerAction.setEnabled(!enabled);
				_menuPause.setVisible(enabled);
				_menuResume.setVisible(!enabled);
			} else {
				_pauseTriggerAction.setEnabled(false);
				_resumeTriggerAction.setEnabled(false);
				_menuPause.setVisible(true);
				_menuResume.setVisible(false);
			}
		}
	}

	/**
	 * 指定したフローを対象とする新規の実行トリガーの設定画面を表示します。<br>
	 * 
	 * @param tt
	 *            実行トリガーの種別
	 * @param projectName
	 *            フローのプロジェクト名
	 * @param flowName
	 *            フロー名
	 */
	public void setTriggerView(TriggerType tt, String projectName,
			String flowName) {
		// A null trigger with both names given makes `setTrigger` open the form in NEW_EDIT, so
		// Register is enabled at once.
		setTriggerView(tt, null, projectName, flowName);
	}

	/**
	 * 指定した実行トリガーを閲覧モードで表示します。<br>
	 * 
	 * @param tt
	 *            実行トリガーの種別
	 * @param t
	 *            閲覧したい実行トリガー（編集モードに移行することも可能。）
	 */
	public void setTriggerView(TriggerType tt, Trigger t) {
		setTriggerView(tt, t, null, null);
	}

	private void setTriggerView(TriggerType tt, Trigger t,
			String projectName, String flowName) {
		// `cleanup` empties the pane first; the status and button panels are added only when the
		// type panel can be set up.
		cleanup();
		_triggerType = tt;
		AbstractTriggerPanel panel = tt.getPanel();
		if (panel != null && panel.canSetup()) {
			panel.setup(this);
			add(_pnlStatus, JideBoxLayout.FIX);
			add(_pnlButtons, JideBoxLayout.FIX);
		}
		// The trigger is loaded even without a type panel, so the common fields and status still
		// reflect it.
		setTrigger(t, projectName, flowName);
		validate();
		repaint();
	}

	/**
	 * 指定した実行トリガーツリーノードにあるトリガーたちをリスト形式で表示します。
	 * 
	 * @param triggerHolder
	 *            実行トリガーを保持するツリーノード
	 */
	public void setTableView(TriggerTreeNode.TriggerHolderNode triggerHolder) {
		// `cleanup` drops any form and type; `_triggerType` is set again only for a `TypeNode`
		// whose type has a panel.
		cleanup();
		_triggerType = null;
		RefreshableTableModel tableModel = (RefreshableTableModel) _table
				.getModel();
		// The border title is updated only while the table shows the trigger model.
		if (tableModel == _triggerTableModel) {
			if (triggerHolder instanceof TriggerTreeNode.TypeNode) {
				TriggerType tt = ((TriggerTreeNode.TypeNode) triggerHolder).getTriggerType();
				if (tt.getPanel() != null) {
					_triggerType = tt;
				}
			}
			if (_triggerType != null) {
				_tableBorder.setTitle(MessageUtil.getFormatString(
						UI.LABEL_XXX_TRIGGER_LIST, _triggerType));
			} else {
				_tableBorder.setTitle(MessageUtil
						.getFormatString(UI.LABEL_TRIGGER_LIST));
			}
		}
		_triggerTableModel.setParentNode(triggerHolder);
		add(_scrollPane, JideBoxLayout.VARY);
		add(_pnlButtons, JideBoxLayout.FIX);

		// LIST makes the actions follow the table selection instead of `_trigger`.
		setMode(MODE_LIST);
		validate();
		repaint();
	}

	/**
	 * 指定したフローをテーブルのリストで選択状態にします。<br>
	 * （プロジェクトのみ指定の場合は最初に一致したフローを選択状態にします。）
	 * 
	 * @param projectName
	 *            プロジェクト名
	 * @param flowName
	 *            フロー名
	 * @see TriggerTreeNode.TriggerHolderNode
	 * @see TriggerTreeNode.TypeNode
	 */
	public void selectTargetNode(String projectName, String flowName) {
		// This is a linear scan that selects the first matching row. A null `flowName` matches any
		// flow of the project, while `projectName` must be non-null since `equals` is called on
		// it.
		for (int i = 0; i < _triggerTableModel.getRowCount(); i++) {
			Trigger t = _triggerTableModel.getTrigger(i);
			Object o = t.getRelatedObject();
			if (o instanceof TriggerObject) {
				ProjectId pid = ((TriggerObject) o).getProjectId();
				if (pid != null && projectName.equals(pid.getName())) {
					if (flowName == null
							|| flowName
									.equals(((TriggerObject) o).getFlowName())) {
						_table.setRowSelectionInterval(i, i);
						return;
					}
				}
			}
		}
	}

	/**
	 * 引数に指定されたPrefixに連番を付けた実行トリガー名を生成します。<br>
	 * 既存の実行トリガーと重複しない最小の番号を採番します。
	 * 
	 * @param prefix
	 *            実行トリガー名の接頭辞
	 * @return 未使用の採番を含めて生成した新しい実行トリガー名
	 */
	private String generateTriggerName(String prefix) {
		// The counter is zero-padded to four digits: prefix "T" gives T0001, then T0012 for 12 and
		// T1000 for 1000, with no padding from 1000 on. The controller is asked for each
		// candidate, and the first unused name is returned.
		StringBuffer sb = new StringBuffer(prefix);
		for (int i = 1;; i++) {
			sb.setLength(prefix.length());
			if (i < 10) {
				sb.append("000");
			} else if (i < 100) {
				sb.append("00");
			} else if (i < 1000) {
				sb.append('0');
			}
			sb.append(String.valueOf(i));
			String name = sb.toString();
			if (_ctrl.getTrigger(name) == null) {
				return name;
			}
		}
	}

	/**
	 * このPaneにTriggerをセットします。
	 * 
	 * @param t
	 *            実行トリガー
	 */
	private void setTrigger(Trigger t, String projectName, String flowName) {
		_trigger = t;
		// A null trigger fills the form with defaults: a generated name when the type has a prefix
		// (else empty), an empty description and user, execute mode 1, and a lifetime of 30*60 =
		// 1800.
		if (t == null) {
			String prefix = _triggerType == null ? null : _triggerType.getNamePrefix();
			if (prefix == null) {
				_pnlCommon.setTriggerName("");
			} else {
				_pnlCommon.setTriggerName(generateTriggerName(prefix));
			}
			_pnlCommon.setDescription("");
			_pnlCommon.setExecuteUserName("");
			_pnlCommon.setExecuteMode(1);
			_pnlCommon.setSessionLifetime(30 * 60);
		} else {
			_pnlCommon.setTriggerName(t.getName());
			_pnlCommon.setDescription(t.getDescription());
			_pnlCommon.setExecuteUserName(t.getExecuteUserName());
			_pnlCommon.setExecuteMode(t.getMode());
			_pnlCommon.setSessionLifetime(t.getSessionLifetime());
		}

		_pnlStatus.setTrigger(t);
		if (_triggerType != null && _triggerType.getPanel() != null) {
			_triggerType.getPanel().setTrigger(t);
			// The flow is pre-filled only when both names are given, matching the NEW_EDIT choice
			// below.
			if (projectName != null && flowName != null) {
				ProjectComponentSet pcs = _triggerType.getPanel()
						.getMainFlowField();
				pcs.setFlow(projectName, flowName);
			}
		}

		// The mode follows the input. A trigger gives VIEW, no trigger with project and flow gives
		// NEW_EDIT, and no trigger otherwise gives NEW.
		int mode = MODE_VIEW;
		if (t == null) {
			if (projectName != null && flowName != null) {
				mode = MODE_NEW_EDIT;
			} else {
				mode = MODE_NEW;
			}
		}

		// Set last, so it overrides any promotion that `ItemDocumentListener` made while the
		// fields above were being filled.
		setMode(mode);
	}

	public Trigger getTrigger() {
		return _trigger;
	}

	public CommonSettingPanel getCommonSettingPanel() {
		return _pnlCommon;
	}

	public AbstractTriggerPanel getTriggerPanel() {
		if (_triggerType != null) {
			return _triggerType.getPanel();
		}
		return null;
	}

	public int getMode() {
		return _mode;
	}

	/**
	 * One listener serves check boxes, text documents, spinners and tables alike; every event, of
	 * any kind, just runs `checkMode`.
	 */
	public class ItemDocumentListener implements ItemListener,
			DocumentListener, ChangeListener, TableModelListener {
		public void itemStateChanged(ItemEvent e) {
			checkMode();
		}

		public void insertUpdate(DocumentEvent e) {
			checkMode();
		}

		public void removeUpdate(DocumentEvent e) {
			checkMode();
		}

		public void changedUpdate(DocumentEvent e) {
			checkMode();
		}

		public void stateChanged(ChangeEvent e) {
			checkMode();
		}

		public void tableChanged(TableModelEvent e) {
			checkMode();
		}

		/**
		 * The first user change turns NEW into NEW_EDIT and VIEW into EDIT. In the other modes the
		 * mode stays as it is.
		 */
		private void checkMode() {
			if (_mode == MODE_NEW) {
				setMode(MODE_NEW_EDIT);
			} else if (_mode == MODE_VIEW) {
				setMode(MODE_EDIT);
			}
		}
	}

	/**
	 * The row under the pointer is selected first, which fires `valueChanged`, so the menu items
	 * are updated before the menu appears. A point outside any row (-1) keeps the old selection.
	 */
	private void showPopup(MouseEvent e) {
		int row = _table.rowAtPoint(e.getPoint());
		if (row != -1) {
			_table.setRowSelectionInterval(row, row);
		}
		_popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	JTable getTable() {
		return _table;
	}

	public void refresh() {
		// コントローラが設定されていない場合何もしない
		if (_ctrl == null) {
			return;
		}

		RefreshableTableModel tableModel = (RefreshableTableModel) _table
				.getModel();
		// 選択行を見ておく
		int row = _table.getSelectedRow();
		// The selected object is captured before the refreshable check and the reload, because a
		// reload may reorder or replace rows.
		Object selObj = tableModel.getRowObject(row);

		// 再描画してはいけない状況ではないか？
		if (!tableModel.refreshable()) {
			return;
		}

		// 実行トリガーのテーブルモデルの場合のみ再描画する
		if (tableModel == _triggerTableModel) {
			tableModel.refresh();
		}

		// 再選択
		if (selObj != null) {
			// A `RequestInfo` row is matched again by its request id, and any other row by
			// `equals`; the first match is selected.
			for (int i = 0; i < tableModel.getRowCount(); ++i) {
				if (selObj instanceof RequestInfo) {
					String id = ((RequestInfo) selObj)
							.getRequestId();
					if (id != null
							&& tableModel.getRowObject(i) instanceof RequestInfo
							&& id.equals(((RequestInfo) tableModel.getRowObject(
									i)).getRequestId())) {
						_table.setRowSelectionInterval(i, i);
						return;
					}
				}
				if (selObj.equals(tableModel.getRowObject(i))) {
					_table.setRowSelectionInterval(i, i);
					return;
				}
			}
		}
	}

	/**
	 * Every selection change, including intermediate adjusting events, recomputes the enabled
	 * state of the buttons and actions.
	 */
	public void valueChanged(ListSelectionEvent e) {
		calcButtonEnabled();
	}
}
