package com.pelvonia.swing.tree;

/**
 * @desc
		tooltip을 제공하는 TreeNode가 가져야할 interface
 */

public interface TooltipProvider {
	/**
	 * A null return shows no tooltip for the node.
	 */
	public String getTooltip();
}
