/*
 * Extends ContextBase with a Sender built from this context, so each context owns exactly one
 * sender, returned by getSender. The field is initialized after the ContextBase constructor
 * returns.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;

/**
 * アクションにより提供される、プラグイン機能にコールバックメソッドを提供するクラスです。
 */
public class Context extends ContextBase {

    /** プラグインからのデータ送信機能を提供するクラス **/
    private Sender _sender = new Sender(this);

    /**
     * Contextクラスのインスタンスを生成します。
     * @param c フロー編集の対象となる部品
     * @param event アンドゥ対象の操作
     * @param editable 編集可否フラグ
     */
    public Context(Component c, BaseObjectUndoableEvent event, boolean editable) {
        super(c, event, editable);
    }

    public Sender getSender() {
        return _sender;
    }

}
