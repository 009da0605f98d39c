package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.gui.property.MultiplePropertyHolder;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.List;

/**
 * 複数選択されたファンクションのプロパティを扱うクラスです。
 *
 */
public class FunctionMultiSelection extends AbstractPropertyEditable {
	/**
	 * 複数のFlowObjectを内部に保持しているList
	 */
	private List _list;
	/**
	 * 内部で使用しているgui/property/PropertyHolder
	 */
	private PropertyHolder _holder;

	/**
	 * 複数選択されたリストのプロパティを取得します。
	 * @param list プロパティリスト
	 */
	public FunctionMultiSelection(List list) {
		_list = list;
		// All selected objects appear under the single "Object" category, matching
		// getCategoryNames.
		_holder =  new MultiplePropertyHolder(list, "Object");
	}

	/**
	 * このオブジェクトの名前を返します。
	 * @return "Function MultiSelection"
	 */
	public String getName() {
		//#UC START# *40C3CDC101BC*
		return "Function MultiSelection";
		//#UC END# *40C3CDC101BC*
	}

	/**
	 * 選択されたいずれかが読み取り専用の場合trueを返します。
	 * @return 読み取り専用の場合true
	 */
	public boolean isReadOnly() {
		//#UC START# *4BE816500043*
		if (super.isReadOnly()) {
			return true;
		}
		// The selection is read-only if any one selected element is. Each element must be a
		// PropertyEditable, or the cast fails. An empty list is read-only only if super says so.
		int len = _list.size();
		for (int i=0;i<len;i++) {
			PropertyEditable pe = (PropertyEditable)_list.get(i);
			if (pe.isReadOnly()) return true;
		}
			
		return false;
		//#UC END# *4BE816500043*	
	}

	/**
	 * カテゴリ名一覧を取得します。
	 * @see com.pelvonia.gui.property.PropertyEditable#getCategoryNames()
	 */
	public String[] getCategoryNames() {
		//#UC START# *40C3CEC303A2*
		String[] ret = {"Object"};
		// A new array is returned on each call, so callers may change it without harm.
		return ret;
		//#UC END# *40C3CEC303A2*
	}

	/**
	 * Holderを取得します。
	 * @param name 名前
	 * @return PropertyHolder
	 * @see com.pelvonia.gui.property.PropertyEditable#getPropertyHolder(String)
	 */
	public PropertyHolder getPropertyHolder(String name) {
		//#UC START# *40C3CEFD00FB*
		return _holder;
		//#UC END# *40C3CEFD00FB*
	}

	/**
	 * @see com.pelvonia.gui.property.PropertyEditable#getDisplayCategoryName(String)
	 */
	public String getDisplayCategoryName(String name) {
		return "";	
	}
}
