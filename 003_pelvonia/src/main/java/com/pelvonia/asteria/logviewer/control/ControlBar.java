/*
 * Builds a toolbar for paging through the current LogPane, choosing the sort direction, picking a
 * log level filter and jumping by page number or by time. Each button is an Action whose handler
 * fetches the current pane from getCurrentLog and does nothing when it is null. calcEnabled copies
 * the pane's page position, sort order and filter back into the widgets, and raises
 * _bLogPaneChanging meanwhile so the combo's listener ignores the selections it makes. The page
 * and time buttons open modal dialogs placed just under the pressed button, and they act on the
 * pane only after OK.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.util.LogLevel;
import com.pelvonia.gui.util.GuiUtil;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ControlBar extends AbstractCommandBar
{
	/**
	 * 移動/コマンド種別
	 */
	private static final int NAVI_FIRST  = 1;
	private static final int NAVI_PREV   = 2;
	private static final int NAVI_NEXT   = 3;
	private static final int NAVI_LAST   = 4;
	private static final int NAVI_NEWEST = 5;

	/**
	 * コマンドボタン
	 */
	private Action _btnFirst  = createButtonFirst();
	/**
	 * These initializers run before the constructor body, so every Action exists when the
	 * constructor adds it to the bar. Each starts enabled until calcEnabled, at the end of the
	 * constructor, sets its real state.
	 */
	private Action _btnPrev   = createButtonPrev();
	private Action _btnNext   = createButtonNext();
	private Action _btnLast   = createButtonLast();
	private Action _btnPage   = createButtonPage();
	private Action _btnNewest = createButtonNewest();
	private Action _btnTime   = createButtonTime();

	/**
	 * ソートボタン
	 */
	private JRadioButton _rbAsc  = new JRadioButton(Resource.getString("Sort.asc"));
	/**
	 * Descending is selected at first; calcEnabled later selects whichever button matches the
	 * pane's isAscending.
	 */
	private JRadioButton _rbDesc = new JRadioButton(Resource.getString("Sort.desc"), true);
	/**
	 * ログレベル
	 */
	private JComboBox _cmbLogLevel = new JComboBox(LogLevel.ARRAY);

	/**
	 * ［先頭頁］ボタンを生成する。
	 *
	 * @return 先頭頁ボタン
	 */
	private Action createButtonFirst()
	{
		// The anonymous class's initializer block stores the label and icon once, at creation,
		// under the standard Action keys that the button built for it reads.
		Action action = new AbstractAction()
		{
			{
				putValue(NAME, Resource.getString("Control.First"));
				putValue(SMALL_ICON, IconConstants.getImageIcon("move_left2.png"));
			}

			public void actionPerformed(ActionEvent e)
			{
				doNavigateAction(NAVI_FIRST);
			}
		};

		return action;
	}
	/**
	 * ［前頁］ボタンを生成する。
	 *
	 * @return 前頁ボタン
	 */
	private Action createButtonPrev()
	{
		Action action = new AbstractAction()
		{
			{
				putValue(NAME, Resource.getString("Control.Prev"));
				putValue(SMALL_ICON, IconConstants.getImageIcon("move_left.png"));
			}

			public void actionPerformed(ActionEvent e)
			{
				doNavigateAction(NAVI_PREV);
			}
		};

		return action;
	}
	/**
	 * ［次頁］ボタンを生成する。
	 *
	 * @return 次頁ボタン
	 */
	private Action createButtonNext()
	{
		Action action = new AbstractAction()
		{
			{
				putValue(NAME, Resource.getString("Control.Next"));
				putValue(SMALL_ICON, IconConstants.getImageIcon("move_right.png"));
			}

			public void actionPerformed(ActionEvent e)
			{
				doNavigateAction(NAVI_NEXT);
			}
		};

		return action;
	}
	/**
	 * ［末尾頁］ボタンを生成する。
	 *
	 * @return 末尾頁ボタン
	 */
	private Action createButtonLast()
	{
		Action action = new AbstractAction()
		{
			{
				putValue(NAME, Resource.getString("Control.Last"));
				putValue(SMALL_ICON, IconConstants.getImageIcon("move_right2.png"));
			}

			public void actionPerformed(ActionEvent e)
			{
				doNavigateAction(NAVI_LAST);
			}
		};

		return action;
	}
	/**
	 * ［n/n］ボタンを生成する。
	 *
	 * @return ［n/n］ボタン
	 */
	private Action createButtonPage()
	{
		Action action = new AbstractAction()
		{
			{
				// This is a placeholder label; calcEnabled replaces it with current/total, for
				// example 3/7, whenever a pane is current.
				putValue(NAME, "0/0");
			}

			public void actionPerformed(ActionEvent e)
			{
				doPageAction(e);
			}
		};

		return action;
	}

	/**
	 * Builds the time-jump Action. Its label uses the same resource string that doTimeAction later
	 * uses as the TimeSelectDialog title.
	 */
	private Action createButtonTime()
	{
		Action action = new AbstractAction()
		{
			{
				putValue(NAME, Resource.getString("Control.timeExec"));
			}

			public void actionPerformed(ActionEvent e)
			{
				doTimeAction(e);
			}
		};

		return action;
	}

	/**
	 * ［最新版］ボタンを生成する。
	 *
	 * @return 最新版ボタン
	 */
	private Action createButtonNewest()
	{
		Action action = new AbstractAction()
		{
			{
				putValue(NAME, Resource.getString("Control.newest"));
				// ACCELERATOR_KEY is used by a JMenuItem built from this Action, not by the
				// toolbar button. getNewestAction hands out this same instance, so the enabled
				// state set in calcEnabled also applies wherever it is reused.
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("F5"));
			}

			public void actionPerformed(ActionEvent e)
			{
				doNavigateAction(NAVI_NEWEST);
			}
		};

		return action;
	}

	public Action getNewestAction()
	{
		return _btnNewest;
	}

	/**
	 * ページ移動が行われているかどうか
	 */
	private boolean _bMoving = false;
	/**
	 * LogPaneが切替中のフラグ
	 */
	private boolean _bLogPaneChanging = false;

	/**
	 * 標準コンストラクター。
	 */
	public ControlBar()
	{
		super(Resource.getString("Control.Title"));

		// [First|Prev|Next|Last] << ->> <<- ->> [1/99]
		add(_btnFirst);
		add(_btnPrev);
		add(_btnNext);
		add(_btnLast);
		add(_btnPage);
		add(_btnNewest);

		// The group makes the two sort buttons mutually exclusive; both share one listener, and
		// doSortAction tells them apart by event source.
		ButtonGroup bg = new ButtonGroup();
		bg.add(_rbAsc);
		bg.add(_rbDesc);

		ActionListener sortAction = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doSortAction(e);
			}
		};

		_rbAsc.addActionListener(sortAction);
		_rbDesc.addActionListener(sortAction);
		_rbAsc.setOpaque(false);
		_rbDesc.setOpaque(false);

		add(_rbAsc);
		add(_rbDesc);

		ActionListener filterLogLevelAction = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doLogLevelAction(e);
			}
		};
		// JComboBox.setSelectedItem also fires this listener, which is why doLogLevelAction checks
		// _bLogPaneChanging before acting.
		_cmbLogLevel.addActionListener(filterLogLevelAction);

		GuiUtil.adjustPreferredSize(_cmbLogLevel);

		JPanel pnlLogLevel = new JPanel();
		pnlLogLevel.add(_cmbLogLevel);
		pnlLogLevel.setOpaque(false);

		add(pnlLogLevel);

		add(_btnTime);

		// Sets the initial state. With no current pane, every button and sort choice is disabled
		// and the page label reads 0/0, but the log level combo stays enabled.
		calcEnabled();
	}

	/**
	 * 現在表示中の情報に基づきボタン制御を実施する。
	 */
	protected void calcEnabled()
	{
		// Set before the combo is touched so that doLogLevelAction ignores the ActionEvent that
		// setSelectedItem fires. The finally block clears it even if a pane call throws.
		_bLogPaneChanging = true;

		try
		{
			LogPane log = getCurrentLog();
			if (log == null)
			{
				_btnFirst.setEnabled(false);
				_btnPrev.setEnabled(false);
				_btnNext.setEnabled(false);
				_btnLast.setEnabled(false);
				_btnPage.putValue(Action.NAME, "0/0");
				_btnPage.setEnabled(false);
				_btnNewest.setEnabled(false);
				_rbAsc.setEnabled(false);
				_rbDesc.setEnabled(false);
				_btnTime.setEnabled(false);
			}
			else
			{
				// ページ情報
				int n   = log.getCurrentPage();
				int cnt = log.getPageCount();
				// ボタン状態設定
				_btnFirst.setEnabled(n != 1);
				// Prev needs a page before n, and Next and Last need one after it. For example,
				// page 3 of 7 enables all four moves, page 7 of 7 disables Next and Last, and page
				// 1 of 1 disables all four.
				_btnPrev.setEnabled(n > 1);
				_btnNext.setEnabled(n < cnt);
				_btnLast.setEnabled(n < cnt);
				_btnPage.putValue(Action.NAME, n + "/" + cnt);
				_btnPage.setEnabled(true);
				_btnNewest.setEnabled(true);
				_rbAsc.setEnabled(true);
				_rbDesc.setEnabled(true);

				// ソート方向
				JRadioButton rb = log.isAscending() ? _rbAsc : _rbDesc;
				// JRadioButton.setSelected does not fire ActionListeners, so this does not call
				// back into doSortAction.
				rb.setSelected(true);
				// 時間指定
				_btnTime.setEnabled(true);
				// ログレベル
				SearchInfo si = null;
				if (log != null)
				{
					log.getLogPage();
					si = log.getFilterInfo();
				}
				// A pane without filter info shows LogLevel.ALL.
				_cmbLogLevel.setSelectedItem(si == null ? LogLevel.ALL : si.getLogLevel());
			}

			// コンボボックス
			SearchInfo si = null;
			// This also runs when no pane is current, which resets the combo to LogLevel.ALL.
			if (log != null)
			{
				log.getLogPage();
				si = log.getFilterInfo();
			}
			_cmbLogLevel.setSelectedItem(si == null ? LogLevel.ALL : si.getLogLevel());
		}
		finally
		{
			_bLogPaneChanging = false;
		}
	}

	/**
	 * ［ソート］ボタン実行
	 *
	 * @param e アクション
	 */
	private void doSortAction(ActionEvent e)
	{
		LogPane log = getCurrentLog();
		if (log == null) { return; }

		// Only _rbAsc counts as ascending; any other source, including _rbDesc, sets descending.
		boolean bAsc = (e.getSource() == _rbAsc);

		log.setAscending(bAsc);
	}

	/**
	 * ［←｜←｜→｜→|］ボタン実行
	 *
	 * @param navi 移動種別
	 */
	private void doNavigateAction(int navi)
	{
		LogPane log = getCurrentLog();
		if (log == null) { return; }

		// NAVI_NEWEST passes false to loadNewestPage, and unknown codes reach the default and
		// change nothing.
		switch (navi)
		{
		case NAVI_FIRST :
			log.loadFirstPage();
			break;
		case NAVI_PREV :
			log.loadPrevPage();
			break;
		case NAVI_NEXT :
			log.loadNextPage();
			break;
		case NAVI_LAST :
			log.loadLastPage();
			break;
		case NAVI_NEWEST :
			log.loadNewestPage(false);
			break;
		default :
			break;
		}
	}

	/**
	 * ［n/n］ボタン実行
	 *
	 * @param e アクション
	 */
	private void doPageAction(ActionEvent e)
	{
		LogPane log = getCurrentLog();
		if (log == null) { return; }

		// With one page or none there is nothing to choose, so no dialog opens.
		if (log.getPageCount() <= 1) { return; }

		int n = 0;

		// The cast requires this bar's window ancestor to be a JFrame.
		PageSelectDialog dlg = new PageSelectDialog(
			(JFrame) SwingUtilities.getWindowAncestor(this),
			log.getPageCount(),
			log.getCurrentPage());

		try
		{
			// トグルボタンの直下に表示
			// コンポーネント座標取得
			Component c = (Component) e.getSource();
			// Adding the height moves the point to the button's bottom edge. Converting from this
			// bar's coordinates treats that location as relative to the bar, so the dialog opens
			// just under the button.
			Point p = c.getLocation();
			p.y += c.getHeight();
			// スクリーン座標に変換
			SwingUtilities.convertPointToScreen(p, this);
			// ダイアログ表示
			dlg.setLocation(p);
			// The dialog is modal, so this call blocks until OK, Cancel, Escape or the close box
			// hides it.
			dlg.setVisible(true);
			// 入力値取得
			if (! dlg.isOK())
			{
				return;
			}

			n = dlg.getNumber();
		}
		finally
		{
			// dispose runs on every path, including the early return on cancel, while
			// loadByPageNumber below is reached only after OK.
			dlg.dispose();
		}

		// 移動
		log.loadByPageNumber(n);
	}

	/**
	 * ［時間□指定実行］ボタン実行
	 *
	 * @param e アクション
	 */
	private void doTimeAction(ActionEvent e)
	{
		LogPane log = getCurrentLog();
		if (log == null) { return; }

		// ダイアログ生成
		Frame frame = (Frame) SwingUtilities.getWindowAncestor(log.getComponent());
		// Unlike doPageAction, this takes the parent frame from the pane's component and also
		// hands the pane itself to the dialog.
		TimeSelectDialog dlg = new TimeSelectDialog(
			frame, Resource.getString("Control.timeExec"), log);

		try
		{
			// トグルボタンの直下に表示
			// コンポーネント座標取得
			Component c = (Component) e.getSource();
			// Here the location is converted from the button's own parent, so the dialog again
			// lands just below the button's bottom edge.
			Point p = c.getLocation();
			p.y += c.getHeight();
			// スクリーン座標に変換
			SwingUtilities.convertPointToScreen(p, c.getParent());
			// ダイアログ表示
			dlg.setLocation(p);
			// The call returns once the modal dialog is hidden, and the pane is reloaded by date
			// only after OK.
			dlg.setVisible(true);
			// 入力値取得
			if (dlg.isOK())
			{
				// 再読み込み
				log.loadByDate(dlg.getSelectedDateStr());
			}
		}
		finally
		{
			dlg.dispose();
		}
	}

	private void doLogLevelAction(ActionEvent e)
	{
		// The flag is true while calcEnabled writes the pane's level into the combo; acting then
		// would send that same filter straight back to the pane through setFilterInfo.
		if (_bLogPaneChanging)
		{
			// 表示更新中の場合無視
			return;
		}

		LogPane log = getCurrentLog();
		if (log == null)
		{
			return;
		}

		// A level chosen in the combo is always applied in FILTER_DISPLAY mode, whatever mode the
		// pane had.
		int mode = LogPane.FILTER_DISPLAY;

		// This is a newly created panel, not one shown on this bar, so the string conditions
		// copied into the filter are those of a freshly built SearchStringPanel.
		SearchStringPanel _pnlStr = new SearchStringPanel();

		// A new SearchInfo is built rather than the pane's getFilterInfo being edited, so only the
		// level and the string conditions below are set on it.
		SearchInfo si = new SearchInfo();
		si.setLogLevel((LogLevel) _cmbLogLevel.getSelectedItem());

		// 検索文字列
		_pnlStr.assignTo(si);

		// フィルタ構築
		si.buildLogFilter();

		log.setFilterInfo(si, mode);
	}
}
