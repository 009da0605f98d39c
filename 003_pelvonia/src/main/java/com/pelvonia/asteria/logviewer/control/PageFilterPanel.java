/*
 * Builds a side panel that filters the current LogPane's page by category, thread and string
 * conditions, and chooses whether matches are only shown, emphasized or left unfiltered. The
 * category and thread combos are refilled from the items of the displayed page whenever the pane
 * or the page changes, with the pane's current filter values selected. Every widget feeds
 * doFilter, which applies a new or an existing SearchInfo to the pane and then reselects the rows
 * that were selected before, matched by log line number. _bLogPaneChanging mutes doFilter while
 * the widgets are being refilled.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogPage;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogTable;
import com.pelvonia.asteria.logviewer.table.LogTableModel;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.util.GuiUtil;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * 頁フィルタパネル
 *
 */
public class PageFilterPanel extends AbstractPanel
{
	/**
	 * カテゴリ
	 */
	private JComboBox _cmbCategory = new JComboBox();
	/**
	 * スレッド
	 */
	private JComboBox _cmbThread = new JComboBox();
	/**
	 * 文字列条件
	 */
	private SearchStringPanel _pnlStr = new SearchStringPanel();
	/**
	 * 表示モード
	 */
	private JRadioButton _rbFilterDisplay  = new JRadioButton(Resource.getString("Filter.display"), true);
	private JRadioButton _rbFilterEmphasis = new JRadioButton(Resource.getString("Filter.emphasis"));
	private JRadioButton _rbFilterNone     = new JRadioButton(Resource.getString("Filter.none"));

	/**
	 * LogPaneが切替中のフラグ
	 */
	private boolean _bLogPaneChanging = false;

	/**
	 * 標準コンストラクター。
	 */
	public PageFilterPanel()
	{
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
		setBackground(Color.white);

		JPanel pnlCategory = new JPanel();
		pnlCategory.setLayout(new JideBoxLayout(pnlCategory, JideBoxLayout.Y_AXIS));
		pnlCategory.setBackground(Color.white);
		pnlCategory.setBorder(new TitledBorder(Resource.getString("SearchField.category")));
		GuiUtil.adjustPreferredSize(_cmbCategory);
		pnlCategory.add(_cmbCategory, JideBoxLayout.FIX);

		JPanel pnlThread = new JPanel();
		pnlThread.setLayout(new JideBoxLayout(pnlThread, JideBoxLayout.Y_AXIS));
		pnlThread.setBackground(Color.white);
		pnlThread.setBorder(new TitledBorder(Resource.getString("SearchField.thread")));
		GuiUtil.adjustPreferredSize(_cmbThread);
		pnlThread.add(_cmbThread, JideBoxLayout.FIX);

		// 表示モード
		JPanel pnlFilter = new JPanel();
		pnlFilter.setLayout(new JideBoxLayout(pnlFilter, JideBoxLayout.Y_AXIS));
		pnlFilter.setBackground(Color.white);
		_rbFilterDisplay.setBackground(Color.white);
		_rbFilterEmphasis.setBackground(Color.white);
		_rbFilterNone.setBackground(Color.white);

		ButtonGroup bg = new ButtonGroup();
		bg.add(_rbFilterDisplay);
		bg.add(_rbFilterEmphasis);
		bg.add(_rbFilterNone);

		pnlFilter.add(_rbFilterDisplay, JideBoxLayout.FIX);
		pnlFilter.add(_rbFilterEmphasis, JideBoxLayout.FIX);
		pnlFilter.add(_rbFilterNone, JideBoxLayout.FIX);

		ActionListener filterAction = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doFilter(e);
			}
		};

		// Filling and selecting the combos in calcEnabled can fire these listeners too, which
		// fireLogPaneChanged and fireLogPageChanged mute with _bLogPaneChanging.
		_cmbCategory.addActionListener(filterAction);
		_cmbThread.addActionListener(filterAction);
		_pnlStr.addActionListener(filterAction);
		_rbFilterDisplay.addActionListener(filterAction);
		_rbFilterEmphasis.addActionListener(filterAction);
		_rbFilterNone.addActionListener(filterAction);

		add(pnlCategory, JideBoxLayout.FIX);
		add(pnlThread, JideBoxLayout.FIX);
		add(_pnlStr, JideBoxLayout.FIX);
		add(pnlFilter, JideBoxLayout.FIX);

		calcEnabled();
	}

	/**
	 * 表示中の情報に基づきコンポーネントの活性・不活性制御を行う。
	 */
	private void calcEnabled()
	{
		LogPane log = getCurrentLog();

		// The combos are emptied first so that entries from an earlier page never linger; with no
		// pane or no page they stay empty.
		_cmbCategory.removeAllItems();
		_cmbThread.removeAllItems();

		// With no pane, the display radio button is selected. FILTER_NONE and FILTER_EMPHASIS map
		// to their own buttons, and any other mode keeps this default.
		JRadioButton rb = _rbFilterDisplay;
		SearchInfo si = null;

		if (log != null)
		{
			LogPage page = log.getLogPage();
			si = log.getFilterInfo();

			if (page != null)
			{
				// カテゴリ／スレッド コンボボックス設定
				setupComboBox(page, si);
			}

			if (log.getFilterMode() == LogPane.FILTER_NONE)
			{
				rb = _rbFilterNone;
			}
			else if (log.getFilterMode() == LogPane.FILTER_EMPHASIS)
			{
				rb = _rbFilterEmphasis;
			}
		}

		// Selecting again here also shows a value that setupComboBox appended but did not select.
		if (si != null)
		{
			_cmbCategory.setSelectedItem(si.getCategory());
			_cmbThread.setSelectedItem(si.getThread());
		}

		// 文字列条件設定
		_pnlStr.assign(si);

		// フィルタモード
		rb.setSelected(true);
	}

	/**
	 * ログカテゴリ・スレッドコンボ設定
	 *
	 * @param page 頁内容
	 * @param si 検索条件
	 */
	private void setupComboBox(LogPage page, SearchInfo si)
	{
		// A TreeSet drops duplicates and sorts its values, so a page with categories b, a and a
		// fills the combo with a blank entry, then a, then b.
		TreeSet setCat    = new TreeSet();
		TreeSet setThread = new TreeSet();

		for (int i = 0; i < page.size(); i++)
		{
			LogItem item = page.getItem(i);
			setCat.add(item.getCategory());
			setThread.add(item.getThreadName());
		}

		String selectCategory = null;
		String selectThread   = null;

		if (si != null)
		{
			selectCategory = si.getCategory();
			selectThread   = si.getThread();
		}

		// Category
		_cmbCategory.addItem("");
		Iterator it = setCat.iterator();
		while (it.hasNext())
		{
			String category = (String) it.next();
			_cmbCategory.addItem(category);
			// Once matched, the wanted value is cleared so that it is not appended a second time
			// after the loop.
			if (selectCategory != null && category.equals(selectCategory))
			{
				_cmbCategory.setSelectedItem(category);
				selectCategory = null;
			}
		}
		// A filter value that is missing from this page is appended at the end so it stays
		// selectable; for example, a filter on c over a page with a and b gives blank, a, b, c.
		// Nothing is appended if StringUtil.isEmpty reports the value empty.
		if (! StringUtil.isEmpty(selectCategory))
		{
			_cmbCategory.addItem(selectCategory);
		}

		// Thread
		_cmbThread.addItem("");
		it = setThread.iterator();
		while (it.hasNext())
		{
			String thread = (String) it.next();
			_cmbThread.addItem(thread);
			if (selectThread != null && thread.equals(selectThread))
			{
				_cmbThread.setSelectedItem(thread);
				selectThread = null;
			}
		}
		// Threads follow the same rule as categories.
		if (! StringUtil.isEmpty(selectThread))
		{
			_cmbThread.addItem(selectThread);
		}
	}

	/**
	 * ログ選択変更イベント捕捉
	 */
	protected void fireLogPaneChanged()
	{
		// Mutes doFilter while calcEnabled refills the widgets for the newly current pane; the
		// finally block clears the flag even if refilling throws.
		_bLogPaneChanging = true;
		try
		{
			calcEnabled();
		}
		finally
		{
			_bLogPaneChanging = false;
		}
	}

	/**
	 * ログ表示変更イベント捕捉（頁変更時）
	 */
	protected void fireLogPageChanged()
	{
		// A page change gets the same handling, because a new page can bring a different set of
		// categories and threads.
		_bLogPaneChanging = true;
		try
		{
			calcEnabled();
		}
		finally
		{
			_bLogPaneChanging = false;
		}
	}

	/**
	 * フィルタ実行イベント
	 *
	 * @param e アクションイベント
	 */
	private void doFilter(ActionEvent e)
	{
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

		LogTable      table = log.getTable();
		LogTableModel model = log.getTableModel();

		// 選択行番号一覧を記録しておく
		int[] rows = table.getSelectedRows();
		long[] lines = new long[rows.length];
		if (rows.length > 0)
		{
			int selectedRowCount = rows.length;
			for (int i = 0; i < selectedRowCount; i++)
			{
				lines[i] = model.getLogItem(rows[i]).getLineNumber();
			}
		}

		// フィルターモード取得
		int mode = LogPane.FILTER_NONE;

		// If neither the display nor the emphasis button is selected, the mode stays FILTER_NONE.
		if (_rbFilterDisplay.isSelected())
		{
			mode = LogPane.FILTER_DISPLAY;
		}
		else if (_rbFilterEmphasis.isSelected())
		{
			mode = LogPane.FILTER_EMPHASIS;
		}

		// 検索条件取得
		SearchInfo si = null;
		// A mode radio button only changes how the existing filter is applied, so the pane's own
		// SearchInfo is reused. A combo or string change instead builds a new SearchInfo from the
		// widgets.
		if (e.getSource() instanceof JRadioButton)
		{
			// フィルタリング未設定
			si = log.getFilterInfo();
		}
		else
		{
			// フィルタリング設定変更
			si = new SearchInfo();
			si.setCategory((String) _cmbCategory.getSelectedItem());
			si.setThread((String) _cmbThread.getSelectedItem());
			// 文字列条件
			_pnlStr.assignTo(si);

			// フィルタ構築
			si.buildLogFilter();
		}

		// フィルタ設定
		log.setFilterInfo(si, mode);

		// 選択行復元
		model = log.getTableModel();
		// The model is read again after setFilterInfo so that the row lookup below sees rows under
		// the new filter.
		Vector list = new Vector();

		int lineCount = lines.length;
		for (int i = 0; i < lineCount; i++)
		{
			int n = model.getRowCount();

			for (int j = 0; j < n; j++)
			{
				if (lines[i] == model.getLogItem(j).getLineNumber())
				{
					list.add(new Integer(j));
				}
			}
		}

		// If no selected line survived the filter, neither the scroll position nor the selection
		// is restored.
		if (list.size() <= 0)
		{
			return;
		}

		// 表示位置を復元
		Rectangle cellRect = table.getCellRect((Integer) list.get(0), 0, false);
		// Scrolls to the row holding the first recorded line that is still present.
		table.scrollRectToVisible(cellRect);

		// 選択復元
		int selectedCount = list.size();
		for (int i = 0; i < selectedCount; i++)
		{
			// Each call adds a one-row interval to the current selection, so rows that are not
			// next to each other can all end up selected.
			table.addRowSelectionInterval(
				((Integer) list.get(i)).intValue(),
				((Integer) list.get(i)).intValue());
		}
		table.repaint();
	}
}
