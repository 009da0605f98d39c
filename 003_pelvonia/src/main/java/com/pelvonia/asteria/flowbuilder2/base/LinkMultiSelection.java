package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.gui.property.MultiplePropertyHolder;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.ArrayList;
import java.util.List;

/**
 * 여러 개의 Link에 대해 'Multi Selection' 되었을 때에
 * Properties Pane에 표시되도록 하기 위한 클래스
 */
public class LinkMultiSelection extends AbstractPropertyEditable{

	private List _list;
	private PropertyHolder _holder;

	/**
	 * 생성자
	 * @param list
	 */
	public LinkMultiSelection(List list){
		_list = list;

		// Name is excluded because each link has its own name; only the other properties are
		// edited together.
		List ignoreNames = new ArrayList();
		ignoreNames.add("Name");
		_holder = new MultiplePropertyHolder(list, Link.CATEGORY_SYSTEM, ignoreNames);
	}

	public String getName() {
		return "Link MultiSelection";
	}

	/**
	 * 편집 가능한 여부.
	 * - 선택된 링크 중 하나라도 읽기 전용이면 읽기 전용이다.
	 * @see com.pelvonia.gui.property.inspector.AbstractPropertyEditable#isReadOnly()
	 */
	public boolean isReadOnly() {
		// True if the selection itself or any one selected link is read-only. An empty list yields
		// false unless the superclass says otherwise.
		if(super.isReadOnly()){
			return true;
		}
		int len = _list.size();
		for (int i = 0; i < len; i++) {
			// Every element of the list must be a PropertyEditable.
			PropertyEditable pe = (PropertyEditable)_list.get(i);
			if(pe.isReadOnly()){
				return true;
			}
		}
		return false;
	}
	
	
	public String[] getCategoryNames() {
		String[] ret = { Link.CATEGORY_SYSTEM };
		return ret;
	}

	public PropertyHolder getPropertyHolder(String category) {
		return _holder;
	}

	public String getDisplayCategoryName(String name) {
		return "";
	}

}
