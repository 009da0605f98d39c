/*
 * Supplies the diff list in merge mode. For a FlowMergeDiff, its rows come from the diff's section
 * list, while any other diff uses the parent class's rows. The section list is kept in a field,
 * and the section queries and the moved-object check read it. These methods therefore need
 * getChildDiffList to have run for a FlowMergeDiff first, because until then _sectionList is null.
 */
package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowMergeDiff;
import com.pelvonia.asteria.flowdiff.merge.ComponentMergeDiffInfo;
import com.pelvonia.asteria.flowdiff.merge.SectionList;

import java.util.List;

public class MergeDiffListModel extends BaseHolderDiffListModel {
	
	private static final long serialVersionUID = -7347726206571095295L;

	/**
	 * Set together with _componentList and _diff, and only replaced when a different diff instance
	 * arrives.
	 */
	private SectionList _sectionList;

	private List<BaseObjectDiff> _componentList;
	
	private BaseHolderDiff _diff;
	
	protected List<BaseObjectDiff> getChildDiffList(BaseHolderDiff diff) {
		if(diff instanceof FlowMergeDiff) {
			//HolderDiff 가 같지 않으면만 '_sectionList '을 리셋시켜야 한다.    일단 JAVA ...equals 하지 않아.  
			if(_diff != diff ) {
				_diff = diff;
				
				FlowMergeDiff flowDiff = (FlowMergeDiff)diff;
				_sectionList = flowDiff.getSectionList();
				_componentList = _sectionList.getComponentList();
			}
			
			// For the same diff instance, the list built on the first call is returned as is.
			return _componentList;
		} else {
			return super.getChildDiffList(diff);
		}
	}

	
	protected ComponentMergeDiffInfo.DiffSection.Status getSectionStatus(
			BaseObjectDiff selectedObject) {
		return _sectionList.getSectionStatus(selectedObject);
	}
	
	protected boolean isSectionMoved(BaseObjectDiff selectedObject) {
		return _sectionList.isSectionMoved(selectedObject);
	}
	
	protected boolean isLeftVersionUsed(BaseObjectDiff selectedObject) {
		return _sectionList.leftVersionUsed(selectedObject);	
	}

	@Override
	protected boolean isObjectMoved(BaseObjectDiff obj) {
		return isSectionMoved(obj);
	}

}
