/*
 * Builds the search form: an editable combo for the search string with its history, a range combo,
 * three target checkboxes and six option checkboxes, all placed with SpringLayout. init(Context)
 * refills the range list depending on whether the context has a flow, a function or neither, and
 * keeps the previous choice if it is still offered. getSearchRange turns the shown range text into
 * a number from 1 to 7, and the range combo's listener uses that number to enable or disable power
 * search. getSearchOption copies the checkbox state into a new SearchOptionEx. updateComboItems
 * moves the current string to the top of the history.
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

public class SearchPanel extends JPanel
{
    //範囲の表示文字列を範囲番号に変換（未選択なら -1）
    private static int strToSearchRange(String str)
    {
        // An empty selection, for example while init has cleared the combo, maps to -1, which the
        // power-search listener treats as a disabled range.
        if (str == null || str.length() == 0) return -1;

        if (UI.RANGE_FLOW.equals(str))          return 1;
        if (UI.RANGE_PROJECT.equals(str))       return 2;
        if (UI.RANGE_ALL_PROJECT.equals(str))   return 3;
        if (UI.RANGE_FUNCTION.equals(str))      return 4;
        if (UI.RANGE_FUNCLIB.equals(str))       return 5;
        if (UI.RANGE_ALL_FUNCLIB.equals(str))   return 6;
        if (UI.RANGE_ALL_BOTH.equals(str))      return 7;
        // Any other text throws, so the range combo must only ever hold the seven UI range
        // strings.
        throw new IllegalStateException();
    }

    private int _xfpVersion;

    private JComboBox _cmbString;
    private JComboBox _cmbRange;
    private JCheckBox _chkRegexp;
    private JCheckBox _chkDescription;
    private JCheckBox _chkCaseSensitive;
    private JCheckBox _chkLogicalOp;
    private JCheckBox _chkDotAll;
    private JCheckBox _chkPowerSearch;

    private JCheckBox _chkComponent;
    private JCheckBox _chkFunction;
    private JCheckBox _chkVariables;

    public SearchPanel(int xfpVersion)
    {
        super(new SpringLayout());

        _xfpVersion = xfpVersion;

        JLabel  lblString = new JLabel(UI.SEARCH_STRING);
        _cmbString = new JComboBox();
        _cmbString.setEditable(true);

        JLabel lblRange = new JLabel(UI.SEARCH_RANGE);
        _cmbRange = new JComboBox();

        JLabel lblTarget = new JLabel(UI.SEARCH_TARGET);
        _chkComponent = new JCheckBox(UI.LABEL_COMPONENT);
        // All three targets start checked, so by default the target mask built in getSearchOption
        // is 1|2|4 = 7.
        _chkComponent.setSelected(true);
        _chkFunction = new JCheckBox(UI.LABEL_FUNCTION);
        _chkFunction.setSelected(true);
        _chkVariables = new JCheckBox(UI.LABEL_VARIABLES);
        _chkVariables.setSelected(true);

        _chkRegexp = new JCheckBox(UI.OPTION_REGEXP);
        _chkDescription = new JCheckBox(UI.OPTION_DESCRIPTION);
        _chkCaseSensitive = new JCheckBox(UI.OPTION_CASESENSITIVE);
        _chkLogicalOp = new JCheckBox(UI.OPTION_LOGICALOP);
        _chkDotAll = new JCheckBox(UI.OPTION_DOTALL);
        _chkPowerSearch = new JCheckBox(UI.OPTION_POWERSEARCH);

        // Fixed preferred widths (80 for labels, 100 for checkboxes) keep the columns lined up
        // whatever the label text.
        lblString.setPreferredSize(new Dimension(80,20));
        lblRange.setPreferredSize(new Dimension(80,20));
        lblTarget.setPreferredSize(new Dimension(80,20));

        _chkComponent.setPreferredSize(new Dimension(100,20));
        _chkFunction.setPreferredSize(new Dimension(100,20));
        _chkVariables.setPreferredSize(new Dimension(100,20));

        _chkRegexp.setPreferredSize(new Dimension(100,20));
        _chkDescription.setPreferredSize(new Dimension(100,20));
        _chkCaseSensitive.setPreferredSize(new Dimension(100,20));
        _chkLogicalOp.setPreferredSize(new Dimension(100,20));
        _chkDotAll.setPreferredSize(new Dimension(100,20));
        _chkPowerSearch.setPreferredSize(new Dimension(100,20));

        SpringLayout layout = (SpringLayout)getLayout();

        // Rows run top to bottom: string, range, targets, then three rows of options in two
        // columns, each row 10 px below the one above.
        layout.putConstraint(SpringLayout.NORTH, lblString, 10, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.WEST, lblString, 10, SpringLayout.WEST, this);

        layout.putConstraint(SpringLayout.NORTH, _cmbString, 10, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.WEST, _cmbString, 10, SpringLayout.EAST, lblString);
        layout.putConstraint(SpringLayout.EAST, _cmbString, -10, SpringLayout.EAST, this);

        layout.putConstraint(SpringLayout.NORTH, lblRange, 10, SpringLayout.SOUTH, lblString);
        layout.putConstraint(SpringLayout.WEST, lblRange, 10, SpringLayout.WEST, this);

        layout.putConstraint(SpringLayout.NORTH, _cmbRange, 0, SpringLayout.NORTH, lblRange);
        layout.putConstraint(SpringLayout.WEST, _cmbRange, 10, SpringLayout.EAST, lblRange);
        layout.putConstraint(SpringLayout.EAST, _cmbRange, -10, SpringLayout.EAST, this);

        layout.putConstraint(SpringLayout.NORTH, lblTarget, 10, SpringLayout.SOUTH, lblRange);
        layout.putConstraint(SpringLayout.WEST, lblTarget, 10, SpringLayout.WEST, this);

        layout.putConstraint(SpringLayout.NORTH, _chkComponent, 0, SpringLayout.NORTH, lblTarget);
        layout.putConstraint(SpringLayout.WEST, _chkComponent, 10, SpringLayout.EAST, lblTarget);
        layout.putConstraint(SpringLayout.NORTH, _chkFunction, 0, SpringLayout.NORTH, lblTarget);
        layout.putConstraint(SpringLayout.WEST, _chkFunction, 10, SpringLayout.EAST, _chkComponent);
        layout.putConstraint(SpringLayout.NORTH, _chkVariables, 0, SpringLayout.NORTH, lblTarget);
        layout.putConstraint(SpringLayout.WEST, _chkVariables, 10, SpringLayout.EAST, _chkFunction);

        layout.putConstraint(SpringLayout.NORTH, _chkRegexp, 10, SpringLayout.SOUTH, lblTarget);
        // The left option column starts 20 px from the panel's edge, and the right column starts
        // 10 px right of the horizontal centre.
        layout.putConstraint(SpringLayout.WEST, _chkRegexp, 20, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.NORTH, _chkDescription, 10, SpringLayout.SOUTH, lblTarget);
        layout.putConstraint(SpringLayout.WEST, _chkDescription, 10, SpringLayout.HORIZONTAL_CENTER, this);

        layout.putConstraint(SpringLayout.NORTH, _chkCaseSensitive, 10, SpringLayout.SOUTH, _chkRegexp);
        layout.putConstraint(SpringLayout.WEST, _chkCaseSensitive, 20, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.NORTH, _chkLogicalOp, 10, SpringLayout.SOUTH, _chkRegexp);
        layout.putConstraint(SpringLayout.WEST, _chkLogicalOp, 10, SpringLayout.HORIZONTAL_CENTER, this);

        layout.putConstraint(SpringLayout.NORTH, _chkDotAll, 10, SpringLayout.SOUTH, _chkCaseSensitive);
        layout.putConstraint(SpringLayout.WEST, _chkDotAll, 20, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.NORTH, _chkPowerSearch, 10, SpringLayout.SOUTH, _chkCaseSensitive);
        layout.putConstraint(SpringLayout.WEST, _chkPowerSearch, 10, SpringLayout.HORIZONTAL_CENTER, this);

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

        // This fires on every selection change, including those caused by removeAllItems and
        // addItem in init, so power search follows whatever range init leaves selected.
        _cmbRange.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                //フロー・プロジェクト・関数・関数ライブラリの範囲でのみパワーサーチを有効にする
                int n = getSearchRange();
                // Example: a flow context leaves "flow" (1) selected, so power search is enabled;
                // choosing the all-projects range (3) gives false and disables it.
                boolean b = (n == 1
                        || n == 2
                        || n == 4
                        || n == 5);
                _chkPowerSearch.setEnabled(b);
            }
        });
    }

    /**
     * Sets every component's preferred width to the widest among them and keeps each one's own
     * height; for example, widths 80 and 100 both become 100.
     */
    private static void arrangePreferredWidth(JComponent[] cs)
    {
        int mw = 0;
        for (int i=0; i<cs.length; i++)
        {
            int w = cs[i].getPreferredSize().width;
            if (w > mw) mw = w;
        }
        for (int i=0; i<cs.length; i++)
        {
            JComponent c = cs[i];
            int h = c.getPreferredSize().height;
            c.setPreferredSize(new Dimension(mw, h));
        }
    }

    public String getSearchString()
    {
        // This returns the editor's current item, which can be null when nothing has been typed or
        // picked; the dialog checks for that before enabling OK.
        return (String)_cmbString.getSelectedItem();
    }

    public int getSearchRange()
    {
        String s = (String)_cmbRange.getSelectedItem();
        return strToSearchRange(s);
    }

    public boolean isFlowSelected()
    {
        return _cmbRange.isEnabled();
    }

    public void init(Context c)
    {
        // The old selection is saved before the items are cleared, so it can be restored if the
        // new list still contains it.
        String sel = (String)_cmbRange.getSelectedItem();

        _cmbRange.removeAllItems();

        boolean bAll = false;
        // A flow context takes precedence: if both a flow and a function context are present, only
        // the flow ranges are offered.
        if (ContextUtil.getFlowContext(c) != null)
        {
            _cmbRange.addItem(UI.RANGE_FLOW);
            _cmbRange.addItem(UI.RANGE_PROJECT);
        }
        else if (ContextUtil.getFunctionContext(c) != null)
        {
            _cmbRange.addItem(UI.RANGE_FUNCTION);
            _cmbRange.addItem(UI.RANGE_FUNCLIB);
        }
        else
        {
            bAll = true;
        }
        // The three "all" ranges are always offered, in every context.
        _cmbRange.addItem(UI.RANGE_ALL_PROJECT);
        _cmbRange.addItem(UI.RANGE_ALL_FUNCLIB);
        _cmbRange.addItem(UI.RANGE_ALL_BOTH);

        boolean bSet = false;
        // Matching is by string equality against the new items; for example, a previous "function"
        // selection is dropped when init is now called with a flow context.
        if (sel != null)
        {
            for (int i=0; i<_cmbRange.getItemCount(); i++)
            {
                String s = (String)_cmbRange.getItemAt(i);
                if (sel.equals(s))
                {
                    _cmbRange.setSelectedItem(sel);
                    bSet = true;
                    break;
                }
            }
        }
        // With no restored choice, the default combo model keeps the first item it added selected,
        // which is the flow or function range when such a context exists; with neither, the
        // broadest range (7) is chosen instead.
        if (!bSet && bAll)
        {
            _cmbRange.setSelectedItem(UI.RANGE_ALL_BOTH);
        }
    }

    public SearchOptionEx getSearchOption()
    {
        // A new option object is built on each call, so later checkbox changes do not affect one
        // that has already been returned.
        SearchOptionEx ret = new SearchOptionEx(_xfpVersion);
        ret.setUseRegexp(_chkRegexp.isSelected());
        ret.setSearchDescription(_chkDescription.isSelected());
        ret.setUseLogicalOp(_chkLogicalOp.isSelected());
        ret.setCaseSensitive(_chkCaseSensitive.isSelected());
        ret.setDotAll(_chkDotAll.isSelected());
        // A checked but disabled power-search box counts as off; for example, checked with range 3
        // gives false.
        ret.setPowerSearch(_chkPowerSearch.isEnabled() && _chkPowerSearch.isSelected());
        //検索対象のビットフラグ（1:コンポーネント, 2:関数, 4:変数）
        int target = 0;
        // Example: with component and variables checked and function unchecked, target = 1|4 = 5.
        if (_chkComponent.isSelected()) target |= 1;
        if (_chkFunction.isSelected()) target |= 2;
        if (_chkVariables.isSelected()) target |= 4;
        ret.setSearchTarget(target);
        return ret;
    }
    
    public void setStringItems(String[] items)
    {
        setComboItems(_cmbString, items);
    }

    public String[] getStringItems()
    {
        return getComboItems(_cmbString);
    }

    /**
     * A null array leaves the combo as it is; otherwise the combo is rebuilt with a blank first
     * entry followed by the items in order.
     */
    private static void setComboItems(JComboBox combo, String[] items)
    {
        if (items == null) return;

        combo.removeAllItems();
        combo.addItem("");
        for (int i=0; i<items.length; i++)
        {
            combo.addItem(items[i]);
        }
    }

    /**
     * Empty entries are skipped, so the leading blank added by setComboItems and updateComboItem
     * is never part of the returned history.
     */
    private static String[] getComboItems(JComboBox combo)
    {
        List list = new ArrayList();
        for (int i=0; i<combo.getItemCount(); i++)
        {
            String s = (String)combo.getItemAt(i);
            if (s.length() > 0)
            {
                list.add(s);
            }
        }
        String[] ret = new String[list.size()];
        return (String[])list.toArray(ret);
    }

    /**
     * The dialog's OK handler calls this before hiding, so an accepted search string becomes part
     * of the history.
     */
    public void updateComboItems()
    {
        updateComboItem(_cmbString);
    }

    //入力した文字列をコンボボックスアイテムに追加
    private static void updateComboItem(JComboBox combo)
    {
        //コンボボックスの内容をいったん全部取得
        String[] items = getComboItems(combo);
        //今の入力欄の文字列を取得
        String s = (String)combo.getSelectedItem();
        //コンボボックスをクリア
        combo.removeAllItems();
        //一番上は空白文字列にしておく
        combo.addItem("");
        //入力欄の文字列があれば追加
        if (s != null && s.length() > 0)
        {
            combo.addItem(s);
        }
        //もとの文字列を追加（重複するものを除いて）
        for (int i=0; i<items.length; i++)
        {
            // Example: history [a, b] with "b" typed gives the items "", b, a, so the string just
            // used moves to the front without being duplicated.
            if (!items[i].equals(s))
            {
                combo.addItem(items[i]);
            }
        }
        //選択文字列を再設定しておく（アイテムを全部クリアすると選択状態が外れるため）
        combo.setSelectedItem(s);
    }

    /**
     * Package-private so that SearchDialog can attach its listener to the editor of this combo.
     */
    JComboBox getSearchStringComboBox()
    {
        return _cmbString;
    }
}
