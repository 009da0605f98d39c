/*
 * Defines a key-selection wizard page. setup reads which earlier page supplies the candidate
 * fields and whether primary keys start checked, and createPage hands this item's
 * field-to-selection map to a KeyWizardPage. The page fills that same map, so getValue returns the
 * user's current key choices.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.util.StringUtil;
import com.jidesoft.wizard.AbstractWizardPage;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * キー選択ページ定義
 * 
 */
public class KeyPageItem extends PageItem {

    /** フィールド名と選択状態のマップ */
    private Map<String, Boolean> _keyMap = new HashMap<>();
    private int _targetPageNumber = -1;
    private boolean _checkDefault = true;

    /**
     * @ja フィールド名と選択状態のマップを取得します。
     */
    @Override
    public Object getValue() {
        return this._keyMap;
    }


    /**
     * @ja キー選択ページを作成して返します。
     */
    @Override
    public AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast) {
        // The map is handed over by reference, which is what lets getValue see the page's changes.
        return new KeyWizardPage(this.getTitle(), this.getDescription(), bFirst, bLast, _keyMap, _targetPageNumber,
                _checkDefault);
    }

    @Override
    public void setup(Element el) {

        super.setup(el);
        try {
            // A missing or non-numeric targetPageNumber makes parseInt throw, and the default -1,
            // meaning the last page, is kept.
            _targetPageNumber = Integer.parseInt(el.getAttribute("targetPageNumber"));
        } catch (NumberFormatException e) {
            // 数値でない場合は既定値のまま
        }
        String strCheckDefault = el.getAttribute("checkDefault");
        // Only a non-empty checkDefault overrides the default true; any value other than "true" in
        // any case turns the option off.
        if (!StringUtil.isEmpty(strCheckDefault)) {
            _checkDefault = Boolean.valueOf(strCheckDefault);
        }
    }
}
