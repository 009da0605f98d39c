package com.pelvonia.swing.tree;

import javax.swing.Icon;

/**
 * @desc tree node 노드의 아이콘을 표시한다.
 */

public interface NodeIconProvider {
	/**
	 * @desc leaf node 일때 출력됨
	 */
	Icon getLeafIcon();
	
	/**
	 * @desc	
	 		nodeCollapse시 가능하다면
	 */
	Icon getClosedIcon();
	
	
	/**
	 * @desc
	 		nodeExpand시 가능하다면
	 */
	Icon getOpenIcon();
}
