/*
 * Builds a Swing search-condition form and turns its current state into search settings. The
 * constructor creates the string and range combo boxes and the target and option check boxes,
 * evens out widths in two groups and stacks them in rows with SpringLayout. init must fill the
 * range combo from an editing context before a range can be read, and a listener on that combo
 * enables power search only for flow, project, function and function-library ranges.
 * getSearchOption packs the check boxes and the version number into a SearchOptionEx. The
 * remaining methods keep the string combo as a history list headed by an empty entry once
 * setStringItems or updateComboItems has run.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.Component;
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

/************************************************************
 * 検索パネル
 ************************************************************/
public class SearchPanel extends JPanel
{
    /*****************************
     * フィールド変数
     *****************************/
    /** XFPバージョン番号 */
    private int _xfpVersion = 0;

   /** 検索文字列入力コンボボックス */
    private JComboBox _cmbString = null;
   /** 検索範囲コンボボックス */
    private JComboBox _cmbRange = null;

    /** 正規表現チェックボックス */
    private JCheckBox _chkRegexp = null;
    /** 説明文チェックボックス */
    private JCheckBox _chkDescription = null;
    /** 大文字小文字を区別チェックボックス */
    private JCheckBox _chkCaseSensitive = null;
    /** 論理演算チェックボックス */
    private JCheckBox _chkLogicalOp = null;
    /** .(dot)を全ての文字に一致チェックボックス */
    private JCheckBox _chkDotAll = null;
    /** パワーサーチチェックボックス */
    private JCheckBox _chkPowerSearch = null;

    /** コンポーネント名チェックボックス */
    private JCheckBox _chkComponent = null;
    /** ファンクション名チェックボックス */
    private JCheckBox _chkFunction = null;
    /** 変数チェックボックス */
    private JCheckBox _chkVariables = null;


    /*****************************
     * コンストラクタ
     *****************************/

    public SearchPanel(int xfpVersion)
    {
        // SpringLayout is required because the constructor later casts getLayout() to SpringLayout
        // to add constraints.
        super(new SpringLayout());

        // Kept only to pass into each SearchOptionEx that getSearchOption creates.
        _xfpVersion = xfpVersion;

        // 「文字列」ラベル
        JLabel lblString = new JLabel(UI.SEARCH_STRING);
        // 「文字列」コンボボックス
        _cmbString = new JComboBox();
        // Editable so the user can type a new search string, which becomes the selected item that
        // getSearchString and updateComboItems read.
        _cmbString.setEditable(true);

        // 「検索範囲」ラベル
        JLabel lblRange = new JLabel(UI.SEARCH_RANGE);
        // 「検索範囲」コンボボックス
        _cmbRange = new JComboBox();

        // 「検索対象」ラベル
        JLabel lblTarget = new JLabel(UI.SEARCH_TARGET);
        // 「コンポーネント名」チェックボックス
        _chkComponent = new JCheckBox(UI.LABEL_COMPONENT);
        // All three targets start ticked, so a fresh panel gives target bits 7 in getSearchOption.
        _chkComponent.setSelected(true);
        // 「ファンクション名」チェックボックス
        _chkFunction = new JCheckBox(UI.LABEL_FUNCTION);
        _chkFunction.setSelected(true);
        // 「変数」チェックボックス
        _chkVariables = new JCheckBox(UI.LABEL_VARIABLES);
        _chkVariables.setSelected(true);

        // Gives the three row labels one common width so the controls to their right start at the
        // same x position in each row.
        arrangePreferredWidth(new JComponent[]
                        {lblString, lblRange, lblTarget});

        // 「正規表現」チェックボックス
        _chkRegexp = new JCheckBox(UI.OPTION_REGEXP);
        // 「説明文」チェックボックス
        _chkDescription = new JCheckBox(UI.OPTION_DESCRIPTION);
        // 「大文字小文字を区別」チェックボックス
        _chkCaseSensitive = new JCheckBox(UI.OPTION_CASESENSITIVE);
        // 「論理演算」チェックボックス
        _chkLogicalOp = new JCheckBox(UI.OPTION_LOGICALOP);
        // 「.(dot)を全ての文字に一致」チェックボックス
        _chkDotAll = new JCheckBox(UI.OPTION_DOTALL);
        // 「パワーサーチ」チェックボックス
        _chkPowerSearch = new JCheckBox(UI.OPTION_POWERSEARCH);

        // The six option boxes sit two per row below, so one common width lines them up in two
        // columns.
        arrangePreferredWidth(new JComponent[]
                {_chkRegexp, _chkDescription, _chkCaseSensitive, _chkLogicalOp,
                        _chkDotAll, _chkPowerSearch});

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

        // Each makeLine call lays out one row and passes a component of the row above, so the rows
        // stack in this order: string, range, targets, then three option rows of two boxes each.
        SpringLayout layout = (SpringLayout)getLayout();
        SpringLayoutUtil.makeLine(layout, this, this, this,
                        new Component[]{lblString, _cmbString}, 10, 10, 10);
        SpringLayoutUtil.makeLine(layout, this, this, _cmbString,
                        new Component[]{lblRange, _cmbRange}, 10, 10, 10);
        SpringLayoutUtil.makeLine(layout, this, this, _cmbRange,
                        new Component[]{lblTarget, _chkComponent, _chkFunction,
                        _chkVariables}, 10, 10, 10);
        SpringLayoutUtil.makeLine(layout, this, this, _chkComponent,
                        new Component[]{_chkRegexp, _chkDescription}, 10, 10, 10);
        SpringLayoutUtil.makeLine(layout, this, this, _chkRegexp,
                        new Component[]{_chkCaseSensitive, _chkLogicalOp}, 10, 10, 10);
        SpringLayoutUtil.makeLine(layout, this, this, _chkCaseSensitive,
                        new Component[]{_chkDotAll, _chkPowerSearch}, 10, 10, 10);

        // The panel's right edge sits 10 pixels past the variables box and its bottom 10 pixels
        // below the dot-all box, so the targets row and the last option row set the panel's
        // extent.
        layout.putConstraint(SpringLayout.EAST, this, 10, SpringLayout.EAST, _chkVariables);
        layout.putConstraint(SpringLayout.SOUTH, this, 10, SpringLayout.SOUTH, _chkDotAll);

        // The string combo is stretched from 10 pixels right of its label to 10 pixels left of the
        // panel edge, so it grows with the panel width.
        layout.putConstraint(SpringLayout.EAST, _cmbString, -10, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.WEST, _cmbString, 10, SpringLayout.EAST, lblString);

        // The listener fires on both deselect and select events, including those caused by init
        // refilling the combo, and rereads the current range each time, so a cleared selection
        // gives -1 and disables power search.
        _cmbRange.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e)
            {
                // Codes from strToSearchRange: 1 flow, 2 project, 4 function and 5 function
                // library enable the box, while 3, 6 and 7 (the all-wide ranges) and -1 disable
                // it.
                int n = getSearchRange();
                // フロー、プロジェクト、ファンクション、ファンクションライブラリの場合のみ有効
                boolean b = (n == 1) ||
                                        (n == 2) ||
                                        (n == 4) ||
                                        (n == 5);
                _chkPowerSearch.setEnabled(b);
            }
        });
    }

    /**
     * コンポーネントの最大サイズに合わせてグループ内のコンポーネントの
     * サイズを調整します。
     */
    private static void arrangePreferredWidth(JComponent[] cs)
    {
        // Example: preferred widths 40, 60 and 50 give mw 60, and all three become 60 wide while
        // keeping their own heights; an empty array changes nothing.
        int mw = 0; // 最大の幅

        for (int i = 0; i < cs.length; i++) {
            int w = cs[i].getPreferredSize().width;
            if (w > mw) {
                mw = w;
            }
        }

        for (int i = 0; i < cs.length; i++) {
            JComponent c = cs[i];
            int h = c.getPreferredSize().height;
            c.setPreferredSize(new Dimension(mw, h));
        }
    }


    /*****************************
     * メソッド
     *****************************/

    /**
     * 入力された検索文字列を取得します。
     *
     * @return 検索文字列
     */
    public String getSearchString()
    {
        // Returns the combo's selected item, which for this editable box may be text that is not
        // in the list, or null when nothing is selected.
        return (String)_cmbString.getSelectedItem();
    }

    /**
     * 選択された検索範囲を取得します。
     *
     * @return 検索範囲
     */
    public int getSearchRange()
    {
        // The selection is null before init has filled the combo, and that maps to -1.
        String s = (String)_cmbRange.getSelectedItem();
        return strToSearchRange(s);
    }

    /**
     * 文字列を検索範囲に変換します。
     */
    private static int strToSearchRange(String str)
    {
        // null or empty means no range is chosen and yields -1, and the codes 1 to 7 follow the
        // order of the range constants below. Any other text throws IllegalStateException, so the
        // combo must hold only the range strings that init adds.
        if ((str == null) || (str.length() == 0)) {
            return -1;
        }
        else if (UI.RANGE_FLOW.equals(str)) {
            return 1;
        }
        else if (UI.RANGE_PROJECT.equals(str)) {
            return 2;
        }
        else if (UI.RANGE_ALL_PROJECT.equals(str)) {
            return 3;
        }
        else if (UI.RANGE_FUNCTION.equals(str)) {
            return 4;
        }
        else if (UI.RANGE_FUNCLIB.equals(str)) {
            return 5;
        }
        else if (UI.RANGE_ALL_FUNCLIB.equals(str)) {
            return 6;
        }
        else if (UI.RANGE_ALL_BOTH.equals(str)) {
            return 7;
        }
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * 現在のフローが検索の対象かどうかを返します。
     *
     * @return 現在のフローが検索の対象の場合はtrue
     */
    public boolean isFlowSelected()
    {
        // True only for code 1, the current-flow range.
        return (getSearchRange() == 1);
    }

    /**
     * 編集コンテキストから検索範囲コンボボックスを初期化します。
     *
     * @param c 編集コンテキスト
     */
    public void init(Context c)
    {
        // The previous selection is read before clearing so that it can be restored if the new
        // context offers it too.
        String sel = (String)_cmbRange.getSelectedItem();
        _cmbRange.removeAllItems();

        boolean bAll = false;

        // A flow context offers flow and project ranges, a function context offers function and
        // library ranges, and with neither only the three all-wide ranges appear; the all-wide
        // entries are appended in every case.
        if (ContextUtil.getFlowContext(c) != null) {
            _cmbRange.addItem(UI.RANGE_FLOW);
            _cmbRange.addItem(UI.RANGE_PROJECT);
        }
        else if (ContextUtil.getFunctionContext(c) != null) {
            _cmbRange.addItem(UI.RANGE_FUNCTION);
            _cmbRange.addItem(UI.RANGE_FUNCLIB);
        }
        else {
            bAll = true;
        }

        _cmbRange.addItem(UI.RANGE_ALL_PROJECT);
        _cmbRange.addItem(UI.RANGE_ALL_FUNCLIB);
        _cmbRange.addItem(UI.RANGE_ALL_BOTH);

        // Example: with the project range selected and the context switched to a function, the new
        // list lacks it, bSet stays false and the combo keeps whatever its model chose while
        // filling.
        boolean bSet = false;
        if (sel != null) {
            for (int i = 0; i < _cmbRange.getItemCount(); i++) {
                String s = (String)_cmbRange.getItemAt(i);
                if (sel.equals(s)) {
                    _cmbRange.setSelectedItem(sel);
                    bSet = true;
                    break;
                }
            }
        }

        // Without a flow or function context the list starts with the all-projects entry, so the
        // all-both range is selected explicitly unless the old selection was restored.
        if (!bSet && bAll) {
            _cmbRange.setSelectedItem(UI.RANGE_ALL_BOTH);
        }

        // Clearing the fixed preferred size first lets GuiUtil.adjustPreferredSize start from the
        // size Swing derives for the new item texts.
        _cmbRange.setPreferredSize(null);
        GuiUtil.adjustPreferredSize(_cmbRange);
    }

    /**
     * 現在の検索オプションを取得します。
     *
     * @return 検索オプションオブジェクト
     */
    public SearchOptionEx getSearchOption()
    {
        SearchOptionEx ret = new SearchOptionEx(_xfpVersion);

        ret.setUseRegexp(_chkRegexp.isSelected());
        ret.setSearchDescription(_chkDescription.isSelected());
        ret.setUseLogicalOp(_chkLogicalOp.isSelected());
        ret.setCaseSensitive(_chkCaseSensitive.isSelected());
        ret.setDotAll(_chkDotAll.isSelected());
        // Power search counts only if the box is both ticked and enabled, so a box left ticked
        // under a range such as all projects is ignored.
        ret.setPowerSearch(_chkPowerSearch.isEnabled() &&
                        _chkPowerSearch.isSelected());

        // Targets are bit flags: component 1, function 2, variables 4; for example, component and
        // variables ticked give 1 | 4 = 5, and none ticked gives 0.
        int target = 0;

        if (_chkComponent.isSelected()) {
            target |= 1;
        }
        if (_chkFunction.isSelected()) {
            target |= 2;
        }
        if (_chkVariables.isSelected()) {
            target |= 4;
        }

        ret.setSearchTarget(target);

        return ret;
    }

    /**
     * 文字列リストを設定します。「文字列」コンボボックスの項目に設定されます。
     *
     * @param items 文字列の配列
     */
    public void setStringItems(String[] items)
    {
        // A null array leaves the list unchanged.
        setComboItems(_cmbString, items);
    }

    /**
     * 文字列リストを取得します。「文字列」コンボボックスの項目となります。
     *
     * @return 文字列の配列
     */
    public String[] getStringItems()
    {
        // Returns the history without the empty placeholder entry.
        return getComboItems(_cmbString);
    }

    /**
     * 文字列配列からコンボボックスの項目を格納します。
     *
     * @param combo コンボボックス
     * @param items 項目の文字列配列
     */
    private static void setComboItems(JComboBox combo, String[] items)
    {
        // null means no change at all, not an empty list.
        if (items == null) {
            return;
        }

        combo.removeAllItems();
        // The empty entry at the top is the blank choice, and getComboItems drops it again, so a
        // set-then-get round trip returns the same strings.
        combo.addItem("");

        for (int i = 0; i < items.length; i++) {
            combo.addItem(items[i]);
        }
    }

    /**
     * コンボボックスの項目リストを文字列配列に変換します。
     *
     * @param combo コンボボックス
     *
     * @return 項目文字列配列
     */
    private static String[] getComboItems(JComboBox combo)
    {
        // Items are cast to String, so the combo must hold only strings; empty strings are skipped
        // wherever they stand.
        List list = new ArrayList();

        for (int i = 0; i < combo.getItemCount(); i++) {
            String s = (String)combo.getItemAt(i);
            if (s.length() > 0) {
                list.add(s);
            }
        }

        String[] ret = new String[list.size()];
        return (String[])list.toArray(ret);
    }

    /**
     * コンボボックスを最新の状態にします。
     */
    public void updateComboItems()
    {
        updateComboItem(_cmbString);
    }

    /**
     * コンボボックスを最新の状態にします。
     * 選択中の項目をリストの先頭に表示します。
     * 選択中の項目と重複する項目は削除します。
     *
     * @param combo コンボボックス
     */
    private static void updateComboItem(JComboBox combo)
    {
        // Both the history and the selection are read before removeAllItems, which would discard
        // them.
        String[] items = getComboItems(combo);
        String s = (String)combo.getSelectedItem();

        combo.removeAllItems();
        combo.addItem("");

        // The current string moves to the top under the empty entry, even if it was just typed and
        // was not yet in the list.
        if ((s != null) && (s.length() > 0)) {
            combo.addItem(s);
        }

        // Example: history a, b with b selected becomes "", b, a; the duplicate b is skipped here.
        for (int i = 0; i < items.length; i++) {
            if (!items[i].equals(s)) {
                combo.addItem(items[i]);
            }
        }

        // Restores the selection that clearing the list dropped, so the typed or chosen string
        // stays shown.
        combo.setSelectedItem(s);
    }

    /**
     * 「文字列」コンボボックスを返します。
     *
     * @return 「文字列」コンボボックス
     */
    JComboBox getSearchStringComboBox()
    {
        // Package-private so other classes of this package can reach the string combo directly.
        return _cmbString;
    }
}
