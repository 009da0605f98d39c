/*
 * Property editor that edits several Description objects at once. It delegates to a
 * MultiplePropertyHolder built over the list in the single "Properties" category, with the "Text"
 * property excluded. Every category name maps to that one holder.
 */
package com.pelvonia.gui.description;

import com.pelvonia.gui.property.MultiplePropertyHolder;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;

import java.util.ArrayList;
import java.util.List;

/**
 *     {@link DescriptionEditable} クラスとよく似ています。
 *     以下の点でだけ異なります：
 *     
 *     -# 複数の Description オブジェクトを処理対象にすることができる。
 *     -# Text プロパティは編集対象外となる。
 *     
 */
public class DescriptionMultiSelection extends AbstractPropertyEditable {
	final private List _list;
	final private PropertyHolder _holder;
	
	private final static String[] CATEGORY_NAMES =
		{ "Properties" };
	
	public DescriptionMultiSelection(List list) {
		_list = list;
		
		List ignoreNames = new ArrayList();
		ignoreNames.add("Text");
		this._holder = new MultiplePropertyHolder(list, CATEGORY_NAMES[0], ignoreNames);
	}
	
	public String getName() {
		return "Description MultiSelection";
	}

	public String[] getCategoryNames() {
		return CATEGORY_NAMES;
	}

	public PropertyHolder getPropertyHolder(String catName) {
		return _holder;
	}

	public String getDisplayCategoryName(String catName) {
		return "";
	}
}
