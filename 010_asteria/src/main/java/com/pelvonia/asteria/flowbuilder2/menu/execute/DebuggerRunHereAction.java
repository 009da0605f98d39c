/*
 * Resumes a suspended debugger so that it stops again at the one selected component. The action is
 * enabled only when the debugger reports status 2 (suspended) and exactly one object is selected
 * in the current flow context. switchContext moves the selection listener from the old context's
 * selection to the new one, and both it and selectionChanged recompute the enabled state through
 * calcEnabled. If the selected component is not already a break point, actionPerformed sets one
 * and registers an Observer before resuming; on the next suspension the Observer clears that break
 * point and removes itself.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerEvent;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerListener;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class DebuggerRunHereAction extends AbstractDebuggerAction implements ApplicationListener, SelectionListener {
	
	/**
	 * Set and cleared together by switchContext; actionPerformed and calcEnabled treat either
	 * being null as "no target".
	 */
	private FlowContext _currentContext = null;
	private Selection _selection = null;
	
	public DebuggerRunHereAction() {
		int mnemonic = KeyEvent.VK_H;
		putValue(NAME, UI.DEBUGGER_RUNUP_HERE + "(" + (char)mnemonic + ")");
		putValue(SHORT_DESCRIPTION, UI.DEBUGGER_RUNUP_HERE);
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("debughere.png"));
		setEnabled(false);
	}

	/**
	 * Repeats the tests in calcEnabled, because the action can fire after the debugger or
	 * selection has changed; the single selected object is taken to be a Component.
	 */
	public void actionPerformed(ActionEvent e) {
		Debugger d = getDebugger();
		// 2 = suspended
		if (d == null || d.getStatus() != 2) return;
		if (_currentContext == null || _selection == null) return;
		if (_selection.getObjectCount() != 1) return;
		Component c = (Component)_selection.getObject(0);
		// A component that is already a break point is left as it is and gets no Observer, so that
		// break point stays in place after the resume.
		if (!c.isBreakPoint()) {
			d.setBreakPoint(_currentContext.getFlow(), c, true);
			// Registered before resume so that the Observer sees the next suspension.
			d.addDebuggerListener(new Observer(_currentContext.getFlow(), c));
		}
		d.resume();
	}

	public void stateChanged(ApplicationEvent e) {
		// empty
	}

	/**
	 * Detaches from the previous selection first so that no listener stays on a context that is no
	 * longer current. A new value that is not a FlowContext leaves both fields null, which
	 * disables the action.
	 */
	public void switchContext(ApplicationEvent e) {
		// 選択中オブジェクトのリスナを生成
		if (_selection != null) {
			_selection.removeSelectionListener(this);
		}
		_selection = null;
		_currentContext = null;
		if (e.getNewValue() instanceof FlowContext) {
			_currentContext = (FlowContext)e.getNewValue();
			_selection = _currentContext.getFrameContent().getSelection();
			_selection.addSelectionListener(this);
		}
		
		calcEnabled();
	}

	public void selectionChanged(SelectionEvent e) {
		calcEnabled();
	}

	public void calcEnabled() {
		boolean b = false;
		Debugger d = getDebugger();
		if (d != null && d.getStatus() == 2
			&& _selection != null && _currentContext != null
			&& _selection.getObjectCount() == 1) {
			b = true;
		}
		setEnabled(b);
	}
	
	/**
	 * One-shot listener that undoes the break point set by actionPerformed once the debugger
	 * suspends again, wherever it stops.
	 */
	private static class Observer implements DebuggerListener {
		
		private Flow _flow;
		private Component _component;
		
		public Observer(Flow f, Component c) {
			_flow = f;
			_component = c;
		}

		public void runningStateChanged(DebuggerEvent e) {
			// empty
		}

		/**
		 * 停止時、一時的にブレークポイントを設定していた場合、設定を戻す。
		 */
		public void debuggerStateChanged(DebuggerEvent e) {
			Debugger d = e.getDebugger();
			// Other status changes keep the listener registered. When status 2 arrives, the break
			// point is cleared if the component reports none, and the listener always removes
			// itself so it runs only once.
			if (d.getStatus() == 2) {
				if (!_component.isBreakPoint()) {
					d.setBreakPoint(_flow, _component, false);
				}
				d.removeDebuggerListener(this);
			}
		}
		
	}

}
