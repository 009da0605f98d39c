/*
 * Given a mapping context, finds its enclosing flow context and its parent component. It selects
 * only that component in the flow's frame, then makes the flow context current.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * ローカルフロー編集画面から、定義元のコンポーネントが表示されるフロー編集画面を開くためのアクションです。
 * 
 */
public class ReturnFlowAction extends AbstractAction {
	private FlowMappingContext _context;
	
	/**
	 * 新しい ReturnFlowAction オブジェクトを生成します。
	 * 
	 * @param fc ローカルフロー編集画面のコンテキスト
	 */
	public ReturnFlowAction(FlowMappingContext fc) {
		_context = fc;
		putValue(Action.NAME, UI.POPUPMENU_RETURN_FLOW);
	}
	
	public void actionPerformed(ActionEvent e) {
		Application app = Application.getInstance();
		FlowContext fc = ContextUtil.getFlowContext(_context);
		Component mapper = _context.getParentComponent();
		
		// The assert is checked only when assertions are enabled; otherwise a null value fails on
		// the next line with NullPointerException.
		assert(fc != null && mapper != null);
		fc.getFrameContent().getSelection().selectSingleObject(mapper);
		app.setCurrentContext(fc);
	}
}
