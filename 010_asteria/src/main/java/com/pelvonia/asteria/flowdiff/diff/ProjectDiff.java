/*
 * Compares two Project objects, the first as source and the second as target, using the comparison
 * logic inherited from BinderDiff. Each pair of child holders is treated as a pair of flows and
 * wrapped in a FlowDiff, and the child label and icon used for display are project-specific.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.Icon;

/**
 * FlowBuilderのProjectに関する差分情報を保持するクラスです。
 * 
 */
public class ProjectDiff extends BinderDiff {

	/**
	 * コンストラクタです。
	 * 
	 * @param p1	第一引数：比較元
	 * @param p2	第二引数：比較先
	 */
	public ProjectDiff(Project p1, Project p2) {
		super(p1, p2);
	}
	
	/**
	 * 第一引数のProjectオブジェクトを返します。
	 * 
	 * @return	第一引数のProjectオブジェクト
	 */
	public Project getProject1() {
		// The cast holds because the constructor accepts only Project objects; a null first
		// project stays null.
		return (Project)(getPropertyEditable1());
	}
	
	/**
	 * 第二引数のProjectオブジェクトを返します。
	 * 
	 * @return	第二引数のProjectオブジェクト
	 */
	public Project getProject2() {
		return (Project)(getPropertyEditable2());
	}
	
	
	/*
	 * (overridden)
	 * @see com.pelvonia.asteria.flowdiff.diff.BinderDiff#createBaseHolderDiff(com.pelvonia.asteria.flowbuilder2.base.BaseHolder, com.pelvonia.asteria.flowbuilder2.base.BaseHolder)
	 */
	protected BaseHolderDiff createBaseHolderDiff(BaseHolder h1, BaseHolder h2) {
		// Both holders must be Flow instances; anything else fails with a ClassCastException.
		return new FlowDiff((Flow)h1, (Flow)h2);
	}
	
	
	/*
	 * (overridden)
	 * @see com.pelvonia.asteria.flowdiff.diff.BinderDiff#getChildLabel()
	 */
	public String getChildLabel() {
		return UI.FLOW_NAME;
	}

	/*
	 * (overridden)
	 * @see com.pelvonia.asteria.flowdiff.diff.BinderDiff#getIcon()
	 */
	public Icon getIcon() {
		return IconConstants.getImageIcon("newproject.png");
	}
}
