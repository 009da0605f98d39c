/*
 * Keeps one shared set of debugger actions, keyed by string names, and points them at whichever
 * Debugger is current. The constructor fills the action map and registers an internal listener
 * that makes each action recompute its enabled state when a debugger's state changes.
 * switchContext picks the debugger of the new context's home node, but keeps the current one while
 * its status is nonzero. setCurrentDebugger moves every registered listener from the old debugger
 * to the new one and hands the new debugger to each action, so listeners registered here are
 * attached to a debugger only during such a switch.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerEvent;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.execute.AbstractDebuggerAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.BreakPointAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerGetAllStreamAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerResumeAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerRunHereAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerStepInAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerStepOutAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerStepOverAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerStopAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerSuspendAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * 実行モード中のアクションを管理します。
 */
public class DebuggerManager implements ApplicationListener {

    /** 実行オブジェクト。 **/
    private Debugger _current = null;
    /** アクションのマップ。 **/
    private Map _actionMap = new HashMap();
    /** デバッガリスナのリスト。 **/
    private EventListenerList _listenerList = new EventListenerList();

    /**
     * コンストラクタ。
     */
    public DebuggerManager() {
        // These keys are the names that getAction callers use, such as the toolbar built in
        // DebuggerPane.
        _actionMap.put("Debugger.Suspend", new DebuggerSuspendAction());
        _actionMap.put("Debugger.Resume", new DebuggerResumeAction());
        _actionMap.put("Debugger.Stop", new DebuggerStopAction());
        _actionMap.put("Debugger.StepIn", new DebuggerStepInAction());
        _actionMap.put("Debugger.StepOut", new DebuggerStepOutAction());
        _actionMap.put("Debugger.StepOver", new DebuggerStepOverAction());
        _actionMap.put("Debugger.BreakPoint", new BreakPointAction());

        // RunHere and GetAllStream are in the same map, so they also receive setDebugger and
        // calcEnabled calls.
        _actionMap.put("Debugger.RunHere", new DebuggerRunHereAction());
        _actionMap.put("Debugger.GetAllStream", new DebuggerGetAllStreamAction());

        // デバッガリスナの追加
        addDebuggerListener(new DebuggerListener() {
            // Running-state changes are ignored here; only debugger state changes affect whether
            // actions are enabled.
            public void runningStateChanged(DebuggerEvent e) {}
            public void debuggerStateChanged(DebuggerEvent e) {
                // Every map value is cast to AbstractDebuggerAction, here and in
                // setCurrentDebugger, so only that type may be stored in the map.
                Iterator it = _actionMap.values().iterator();
                while (it.hasNext()) {
                    AbstractDebuggerAction a = (AbstractDebuggerAction) it.next();
                    a.calcEnabled();
                }
            }
        });
    }

    /**
     * アプリケーション状態変更時処理。
     * @param e アプリケーションイベント
     */
    public void stateChanged(ApplicationEvent e) {
        // 何もしない
    }

    /**
     * コンテキスト切替時処理。
     * @param e アプリケーションイベント
     */
    public void switchContext(ApplicationEvent e) {
        // A debugger whose status is nonzero stays current across context switches; status 0 is
        // the only value that lets a switch through.
        if (_current != null &&
            _current.getStatus() != 0) return;

        // If the new context has no home node, null becomes current, which detaches all listeners
        // and gives every action a null debugger.
        HomeNode home = ContextUtil.getHomeNode((Context) e.getNewValue());
        Debugger d = (home != null) ? home.getDebugger() : null;
        setCurrentDebugger(d);
    }

    /**
     * 実行オブジェクトを取得します。
     * @return 実行オブジェクト
     */
    public Debugger getCurrentDebugger() {
        return _current;
    }

    /**
     * 現在の実行オブジェクトを設定します。
     * @param d 実行オブジェクト
     */
    public void setCurrentDebugger(Debugger d) {
        // Identity check: setting the same debugger again does nothing, so listeners are never
        // added to it twice.
        if (_current != d) {
            // One snapshot of the listeners is used both to detach them from the old debugger and
            // to attach them to the new one.
            DebuggerListener[] ls =
                _listenerList.getListeners(DebuggerListener.class);

            if (_current != null) {
                // 実行オブジェクトのリスナの削除
                for (int i = 0; i < ls.length; i++) {
                    // Listeners are removed before _current is reassigned, because _current still
                    // refers to the old debugger here.
                    _current.removeDebuggerListener(ls[i]);
                }
            }

            _current = d;

            Iterator it = _actionMap.values().iterator();
            while (it.hasNext()) {
                AbstractDebuggerAction a = (AbstractDebuggerAction) it.next();
                // Actions receive the new debugger even when it is null.
                a.setDebugger(d);
            }

            if (_current != null) {
                // 実行オブジェクトのリスナの登録
                for (int i = 0; i < ls.length; i++) {
                    _current.addDebuggerListener(ls[i]);
                }
            }
        }
    }

    /**
     * アクションマップを取得します。
     * @return アクションマップ
     */
    public Map getActionMap() {
        // Returns a shallow copy, so callers can add or remove keys without changing the manager's
        // map, although the action objects themselves are shared.
        return new HashMap(_actionMap);
    }

    /**
     * デバッガリスナの追加
     *
     * @param l デバッガリスナ
     */
    public void addDebuggerListener(DebuggerListener l) {
        // A listener added here is not attached to the current debugger until setCurrentDebugger
        // switches to a different one.
        _listenerList.add(DebuggerListener.class, l);
    }

    public void removeDebuggerListener(DebuggerListener l) {
        _listenerList.remove(DebuggerListener.class, l);
    }

    /**
     * アクションを取得します。
     * @param key キー
     * @return アクション
     */
    public Action getAction(String key) {
        // Returns null for a key that is not in the map.
        return (Action) _actionMap.get(key);
    }
}
