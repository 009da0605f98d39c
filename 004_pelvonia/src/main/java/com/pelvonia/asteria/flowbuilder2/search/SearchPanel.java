/*
 * Builds the control panel of a search dialog and turns its state into engine search options. An
 * editable combo holds the search string history, a second combo holds the search ranges, and two
 * groups of checkboxes hold the targets and the matching options, all placed with SpringLayout.
 * init(Context) must run before a range can be read, because the range combo starts empty and
 * getSearchRange then returns -1. The range combo's listener enables power search only for some
 * ranges, and getSearchOption packs every control into one SearchOptionEx. setStringItems,
 * updateComboItems and getStringItems keep the history with a blank first entry that is never
 * returned.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * 検索ダイアログの制御パネル
 */
public class SearchPanel extends JPanel {

	/**
	 * エンジンのバージョン。
	 * {@link SearchOptionEx}の生成時に渡す。
	 */
	private int _xfpVersion;
	
	/**
	 * 検索文字列コンボボックス
	 */
	private JComboBox _cmbString;
	/**
	 * 検索範囲コンボボックス
	 */
	private JComboBox _cmbRange;
	/**
	 * 正規表現チェックボックス
	 */
	private JCheckBox _chkRegexp;
	/**
	 * 詳細も検索チェックボックス
	 */
	private JCheckBox _chkDescription;
	/**
	 * 大文字小文字も区別チェックボックス
	 */
	private JCheckBox _chkCaseSensitive;
	/**
	 * 論理演算子でも結合チェックボックス
	 */
	private JCheckBox _chkLogicalOp;
	/**
	 * 改行文字にもマッチチェックボックス
	 */
	private JCheckBox _chkDotAll;
	/**
	 * パワーサーチチェックボックス
	 */
	private JCheckBox _chkPowerSearch;
	/**
	 * コンポーネントチェックボックス
	 */
	private JCheckBox _chkComponent;
	/**
	 * 関数チェックボックス
	 */
	private JCheckBox _chkFunction;
	/**
	 * 変数チェックボックス
	 */
	private JCheckBox _chkVariables;
	
	/**
	 * Maps a range label to its code from 1 to 7, with null or empty giving -1, which happens
	 * while the range combo has no selection.
	 */
	private static int strToSearchRange(String str) {
		if ( str == null || str.length() == 0 ) {
			return -1;
		} else if ( UI.RANGE_FLOW.equals(str) ) {
			return 1;
		} else if ( UI.RANGE_PROJECT.equals(str) ) {
			return 2;
		} else if ( UI.RANGE_ALL_PROJECT.equals(str) ) {
			return 3;
		} else if ( UI.RANGE_FUNCTION.equals(str) ) {
			return 4;
		} else if ( UI.RANGE_FUNCLIB.equals(str) ) {
			return 5;
		} else if ( UI.RANGE_ALL_FUNCLIB.equals(str) ) {
			return 6;
		} else if ( UI.RANGE_ALL_BOTH.equals(str) ) {
			return 7;
		} else {
			// Any label outside the seven UI.RANGE_ constants lands here, so a new label added in
			// init without a branch here makes getSearchRange and the range listener throw.
			throw new IllegalStateException();
		}
	}
	
	/**
	 * コンストラクタ。
	 * @param xfpVersion XFPバージョン
	 */
	public SearchPanel(int xfpVersion) {
		// The SpringLayout is passed to the super constructor so that the cast of getLayout()
		// further down holds.
		super(new SpringLayout());
		
		_xfpVersion = xfpVersion;
		
		JLabel lblString 		= new JLabel(UI.SEARCH_STRING);
		_cmbString 				= new JComboBox();
		// Editable so a string that is not yet in the history can be typed in.
		_cmbString.setEditable(true);
		
		JLabel lblRange 		= new JLabel(UI.SEARCH_RANGE);
		_cmbRange 				= new JComboBox();
		
		JLabel lblTarget 		= new JLabel(UI.SEARCH_TARGET);
		_chkComponent 			= new JCheckBox(UI.LABEL_COMPONENT);
		// All three targets start selected, so getSearchOption reports target 7 until the user
		// clears one.
		_chkComponent.setSelected(true);
		_chkFunction			= new JCheckBox(UI.LABEL_FUNCTION);
		_chkFunction.setSelected(true);
		_chkVariables			= new JCheckBox(UI.LABEL_VARIABLES);
		_chkVariables.setSelected(true);
		
		_chkRegexp 				= new JCheckBox(UI.OPTION_REGEXP);
		_chkDescription 		= new JCheckBox(UI.OPTION_DESCRIPTION);
		_chkCaseSensitive		= new JCheckBox(UI.OPTION_CASESENSITIVE);
		_chkLogicalOp 			= new JCheckBox(UI.OPTION_LOGICALOP);
		_chkDotAll			 	= new JCheckBox(UI.OPTION_DOTALL);
		_chkPowerSearch 		= new JCheckBox(UI.OPTION_POWERSEARCH);
		
		// Labels get 80x20 and checkboxes 100x20; SpringLayout uses these sizes on every edge the
		// constraints below leave free.
		lblString		.setPreferredSize(new Dimension(80, 20));
		lblRange		.setPreferredSize(new Dimension(80, 20));
		lblTarget		.setPreferredSize(new Dimension(80, 20));
		_chkComponent	.setPreferredSize(new Dimension(100, 20));
		_chkFunction	.setPreferredSize(new Dimension(100, 20));
		_chkVariables	.setPreferredSize(new Dimension(100, 20));
		_chkRegexp		.setPreferredSize(new Dimension(100, 20));
		_chkDescription	.setPreferredSize(new Dimension(100, 20));
		_chkCaseSensitive.setPreferredSize(new Dimension(100, 20));
		_chkLogicalOp	.setPreferredSize(new Dimension(100, 20));
		_chkDotAll		.setPreferredSize(new Dimension(100, 20));
		_chkPowerSearch	.setPreferredSize(new Dimension(100, 20));

		SpringLayout layout = (SpringLayout) getLayout();
		// The labels form a column 10 px from the left, each combo stretches from 10 px right of
		// its label to 10 px before the panel's right edge, and each row sits 10 px below the one
		// above.
		layout.putConstraint(SpringLayout.NORTH, 		lblString, 				10, SpringLayout.NORTH,	this);
		layout.putConstraint(SpringLayout.WEST, 		lblString, 				10, SpringLayout.WEST,	this);
		layout.putConstraint(SpringLayout.NORTH, 		_cmbString, 			10, SpringLayout.NORTH,	this);
		layout.putConstraint(SpringLayout.WEST, 		_cmbString, 			10, SpringLayout.EAST,	lblString);
		layout.putConstraint(SpringLayout.EAST, 		_cmbString, 			-10, SpringLayout.EAST,	this);
		layout.putConstraint(SpringLayout.NORTH, 		lblRange, 				10, SpringLayout.SOUTH,	lblString);
		layout.putConstraint(SpringLayout.WEST, 		lblRange, 				10, SpringLayout.WEST,	this);
		layout.putConstraint(SpringLayout.NORTH, 		_cmbRange, 				0, SpringLayout.NORTH,	lblRange);
		layout.putConstraint(SpringLayout.WEST, 		_cmbRange, 				10, SpringLayout.EAST,	lblRange);
		layout.putConstraint(SpringLayout.EAST, 		_cmbRange, 				-10, SpringLayout.EAST,	this);
		layout.putConstraint(SpringLayout.NORTH, 		lblTarget, 				10, SpringLayout.SOUTH,	lblRange);
		layout.putConstraint(SpringLayout.WEST, 		lblTarget, 				10, SpringLayout.WEST,	this);
		layout.putConstraint(SpringLayout.NORTH, 		_chkComponent, 			0,	SpringLayout.NORTH,	lblTarget);
		layout.putConstraint(SpringLayout.WEST, 		_chkComponent, 			10, SpringLayout.EAST,	lblTarget);
		layout.putConstraint(SpringLayout.NORTH, 		_chkFunction, 			0,	SpringLayout.NORTH,	lblTarget);
		layout.putConstraint(SpringLayout.WEST, 		_chkFunction, 			10, SpringLayout.EAST,	_chkComponent);
		layout.putConstraint(SpringLayout.NORTH, 		_chkVariables, 			0,	SpringLayout.NORTH,	lblTarget);
		layout.putConstraint(SpringLayout.WEST, 		_chkVariables, 			10, SpringLayout.EAST,	_chkFunction);
		layout.putConstraint(SpringLayout.NORTH, 		_chkRegexp, 			10, SpringLayout.SOUTH,	lblTarget);
		layout.putConstraint(SpringLayout.WEST, 		_chkRegexp, 			20, SpringLayout.WEST,	this);
		// The options fill two columns split at the horizontal centre: the left one runs from 20
		// px to centre plus 10, the right one starts at centre plus 10.
		layout.putConstraint(SpringLayout.EAST, 		_chkRegexp, 				10, SpringLayout.HORIZONTAL_CENTER, this);
		layout.putConstraint(SpringLayout.NORTH, 		_chkDescription, 		10, SpringLayout.SOUTH,	lblTarget);
		layout.putConstraint(SpringLayout.WEST, 		_chkDescription, 		10, SpringLayout.HORIZONTAL_CENTER, this);
		layout.putConstraint(SpringLayout.EAST, 		_chkDescription, 		20, SpringLayout.EAST,	this);
		layout.putConstraint(SpringLayout.NORTH, 		_chkCaseSensitive, 		10, SpringLayout.SOUTH,	_chkRegexp);
		layout.putConstraint(SpringLayout.WEST, 		_chkCaseSensitive, 		20, SpringLayout.WEST,	this);
		layout.putConstraint(SpringLayout.EAST, 		_chkCaseSensitive,		10, SpringLayout.HORIZONTAL_CENTER, this);
		layout.putConstraint(SpringLayout.NORTH, 		_chkLogicalOp, 			10, SpringLayout.SOUTH,	_chkRegexp);
		layout.putConstraint(SpringLayout.WEST, 		_chkLogicalOp, 			10, SpringLayout.HORIZONTAL_CENTER, this);
		layout.putConstraint(SpringLayout.EAST, 		_chkLogicalOp,			20, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.NORTH, 		_chkDotAll, 			10, SpringLayout.SOUTH,	_chkCaseSensitive);
		layout.putConstraint(SpringLayout.WEST, 		_chkDotAll, 			20, SpringLayout.WEST,	this);
		layout.putConstraint(SpringLayout.EAST, 		_chkDotAll,				10, SpringLayout.HORIZONTAL_CENTER, this);
		layout.putConstraint(SpringLayout.NORTH, 		_chkPowerSearch, 		10, SpringLayout.SOUTH,	_chkCaseSensitive);
		layout.putConstraint(SpringLayout.WEST, 		_chkPowerSearch, 		10, SpringLayout.HORIZONTAL_CENTER, this);
		layout.putConstraint(SpringLayout.EAST, 		_chkPowerSearch,		20, SpringLayout.EAST, this);
		
		add(lblString);
		add(_cmbString);
		add(lblRange);
		add(_cmbRange);
		add(lblTarget);
		add(_chkComponent);
		add(_chkFunction);
		add(_chkVariables);
		add(_chkRegexp);
		add(_chkDescription);
		add(_chkCaseSensitive);
		add(_chkLogicalOp);
		add(_chkDotAll);
		add(_chkPowerSearch);
		
		// The listener also runs while init clears and refills the combo; when the selection is
		// cleared, the range is -1 and power search is disabled until an item is selected again.
		_cmbRange.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// パワーサーチはフロー・プロジェクト・関数・関数ライブラリの範囲でのみ有効
				int n = getSearchRange();
				// For example, RANGE_FLOW gives 1 and enables power search, while RANGE_ALL_BOTH
				// gives 7 and disables it.
				boolean b = n == 1 ||
					n == 2 ||
					n == 4 ||
					n == 5;
				SearchPanel.this._chkPowerSearch.setEnabled(b);
			}
		});
	}
	
	/**
	 * Gives every component the widest preferred width among them while keeping its own height;
	 * widths 80 and 100 both become 100, and an empty array does nothing.
	 */
	private static void arrangePreferredWidth(JComponent[] cs) {
		int mw = 0;
		for ( int i = 0; i < cs.length; i++ ) {
			int w = cs[i].getPreferredSize().width;
			if ( w > mw ) {
				mw = w;
			}
		}
		for ( int i = 0; i < cs.length; i++ ) {
			JComponent c = cs[i];
			int h = c.getPreferredSize().height;
			c.setPreferredSize(new Dimension(mw, h));
		}
	}
	
	/**
	 * 検索文字列を取得する。
	 * @return 検索文字列
	 */
	public String getSearchString() {
		// Returns the chosen or entered history value, or null while nothing is selected.
		return (String) _cmbString.getSelectedItem();
	}
	
	/**
	 * 検索範囲を取得する。
	 * @return 検索範囲
	 */
	public int getSearchRange() {
		// Before init, or while init is refilling the combo, the selection is null and this
		// returns -1.
		String s = (String) _cmbRange.getSelectedItem();
		return strToSearchRange(s);
	}
	
	/**
	 * 検索範囲コンボボックスが有効な場合にtrueを返す。
	 * @return 検索範囲コンボボックスが有効な場合にtrue
	 */
	public boolean isFlowSelected() {
		// Reports only the range combo's enabled state, which this class leaves at the Swing
		// default.
		return _cmbRange.isEnabled();
	}
	
	/**
	 * 検索範囲コンボボックスを初期化する。
	 * @param c コンテキスト
	 */
	public void init(Context c) {
		// The old selection is kept so it can be restored if the new item list still contains it.
		String sel = (String) _cmbRange.getSelectedItem();
		_cmbRange.removeAllItems();
		boolean bAll = false;
		// A flow context wins over a function context; with neither, only the three all-scope
		// ranges are listed.
		if ( ContextUtil.getFlowContext(c) != null ) {
			_cmbRange.addItem(UI.RANGE_FLOW);
			_cmbRange.addItem(UI.RANGE_PROJECT);
		} else if ( ContextUtil.getFunctionContext(c) != null ) {
			_cmbRange.addItem(UI.RANGE_FUNCTION);
			_cmbRange.addItem(UI.RANGE_FUNCLIB);
		} else {
			bAll = true;
		}
		// The three all-scope ranges are listed in every case, after any context-specific ones.
		_cmbRange.addItem(UI.RANGE_ALL_PROJECT);
		_cmbRange.addItem(UI.RANGE_ALL_FUNCLIB);
		_cmbRange.addItem(UI.RANGE_ALL_BOTH);

		// If the old label is missing, for example RANGE_PROJECT after switching to a function
		// context, the combo keeps the first item added, here RANGE_FUNCTION.
		boolean bSet = false;
		if ( sel != null ) {
			for ( int i = 0; i < _cmbRange.getItemCount(); i++ ) {
				String s = (String) _cmbRange.getItemAt(i);
				if ( sel.equals(s) ) {
					_cmbRange.setSelectedItem(sel);
					bSet = true;
					break;
				}
			}
		}
		
		// Only with no context does the default move to RANGE_ALL_BOTH instead of the first item,
		// RANGE_ALL_PROJECT.
		if ( ! bSet && bAll ) {
			_cmbRange.setSelectedItem(UI.RANGE_ALL_BOTH);
		}
	}
	
	/**
	 * 現在のオプションを返す。
	 * @return 現在のオプション
	 */
	public SearchOptionEx getSearchOption() {
		// A new option object is built on each call from the version stored at construction.
		SearchOptionEx ret = new SearchOptionEx(_xfpVersion);
		ret.setUseRegexp(_chkRegexp.isSelected());
		ret.setSearchDescription(_chkDescription.isSelected());
		ret.setUseLogicalOp(_chkLogicalOp.isSelected());
		ret.setCaseSensitive(_chkCaseSensitive.isSelected());
		ret.setDotAll(_chkDotAll.isSelected());
		// A checked but disabled power search box counts as off, so a range where the listener
		// disabled the box never requests power search.
		ret.setPowerSearch(_chkPowerSearch.isEnabled() && _chkPowerSearch.isSelected());
		// Targets form a bit mask: component 1, function 2, variables 4; component plus variables
		// gives 5, and nothing selected gives 0.
		int target = 0;
		if ( _chkComponent.isSelected() ) {
			target |= 1;
		}
		if ( _chkFunction.isSelected() ) {
			target |= 2;
		}
		if ( _chkVariables.isSelected() ) {
			target |= 4;
		}
		ret.setSearchTarget(target);
		return ret;
	}
	
	/**
	 * 検索文字列コンボボックスの検索条件を設定する。
	 * @param items 検索文字列コンボボックスの検索条件
	 */
	public void setStringItems(String[] items) {
		setComboItems(_cmbString, items);
	}
	
	/**
	 * 検索文字列コンボボックスの検索条件を取得する。
	 * @return 検索文字列コンボボックスの検索条件
	 */
	public String[] getStringItems() {
		return getComboItems(_cmbString);
	}
	
	private static void setComboItems(JComboBox combo, String[] items) {
		// Null leaves the current items untouched, while an empty array leaves only the blank
		// entry.
		if ( items == null ) {
			return;
		}
		combo.removeAllItems();
		// The blank first entry gives the combo an empty choice; getComboItems drops it when
		// reading the history back.
		combo.addItem("");
		for ( int i = 0; i < items.length; i++ ) {
			combo.addItem(items[i]);
		}
	}
	
	private static String[] getComboItems(JComboBox combo) {
		List list = new ArrayList();
		for ( int i = 0; i < combo.getItemCount(); i++ ) {
			String s = (String) combo.getItemAt(i);
			// Only non-empty strings are kept, which removes the blank entry and any empty item.
			if ( s.length() > 0 ) {
				list.add(s);
			}
		}
		String[] ret = new String[list.size()];
		ret = (String[]) list.toArray(ret);
		return ret;
	}

	/**
	 * 検索文字列コンボボックスで選択中の文字列を履歴の先頭に移す。
	 */
	public void updateComboItems() {
		updateComboItem(_cmbString);
	}
	
	private static void updateComboItem(JComboBox combo) {
		// The history is read before the combo is cleared, since clearing loses both the items and
		// the selection.
		String[] items = getComboItems(combo);
		String s = (String) combo.getSelectedItem();
		combo.removeAllItems();
		combo.addItem("");
		// The selected string goes right after the blank entry and its older copy is skipped
		// below; with items "", "a", "b" and "b" selected, the result is "", "b", "a".
		if ( s != null && s.length() > 0 ) {
			combo.addItem(s);
		}
		for ( int i = 0; i < items.length; i++ ) {
			if ( ! items[i].equals(s) ) {
				combo.addItem(items[i]);
			}
		}
		// Selecting s again keeps the string in the editor; a null or empty s adds no history
		// entry.
		combo.setSelectedItem(s);
	}
	
	/**
	 * 検索条件コンボボックスを返します。
	 * @return 検索条件コンボボックス
	 */
	JComboBox getSearchStringComboBox() {
		// Package-private, so only code in the same package can reach the history combo directly.
		return _cmbString;
	}
}
