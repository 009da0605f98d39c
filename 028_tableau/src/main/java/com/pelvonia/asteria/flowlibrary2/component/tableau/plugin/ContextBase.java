package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.gui.property.Property;

import java.awt.Cursor;

import javax.swing.JDialog;
import javax.swing.undo.UndoableEdit;

/**
 * Holds the component, undo event and edit flag given at construction. The parent dialog is set
 * later through setParentDialog.
 */
public class ContextBase {

    /** Dialogを表示しているウィンドウ **/
    private JDialog _parentDialog;
    /** フロー編集の対象となる部品 */
    private Component _component;
    /** アンドゥ対象 */
    private BaseObjectUndoableEvent _undoEvent;
    private boolean _editable;
    private Cursor _waitCursor = new Cursor(Cursor.WAIT_CURSOR);

    /**
     * Contextクラスのインスタンスを生成します。
     * @param c フロー編集の対象となる部品
     * @param event アンドゥ対象の操作
     * @param editable 編集可否フラグ
     */
    public ContextBase(Component c, BaseObjectUndoableEvent event, boolean editable) {
        _component = c;
        _undoEvent = event;
        _editable = editable;
    }

    /**
     * 編集可能なオプションダイアログか否かを返します。
     * @return 編集可能な場合はtrue,そうでらない場合はfalse
     */
    public boolean isEditable() {
        return _editable;
    }

    /**
     * Undo可能な変更があった場合に登録します。
     * @param undo Undo可能な変更内容
     */
    public void addUndoableEdit(UndoableEdit undo) {
        // Needs the undo event passed to the constructor to be non-null.
        _undoEvent.addUndo(undo);
    }

    /**
     * フロー上での部品を取得します。
     * @return フロー上での部品
     */
    public Component getComponent() {
        return _component;
    }

    /**
     * 部品のオブジェクト名を返します。
     * @return 部品のオブジェクト名
     */
    public String getComponentName() {
        return _component.getObjectName();
    }

    /**
     * 指定された名前のプロパティ値を取得します。
     *
     * @param key プロパティ名
     * @return プロパティの値
     */
    public String getProperty(String key) {
        // Passes a null default, so a missing or empty value comes back as null, never as "".
        return getProperty(key, null);
    }

    /**
     * 指定された名前のプロパティ値を取得します。
     * プロパティが存在しない場合または値が無い場合は、指定された既定値を返します。
     *
     * @param key プロパティ名
     * @param defaultValue 既定値
     * @return プロパティの値
     */
    public String getProperty(String key, String defaultValue) {
        // A missing property and an empty value both give the default. For example, value "" with
        // default "x" returns "x".
        Property p = _component.getProperty(key);
        if (p == null) {
            return defaultValue;
        }
        String s = p.getValueAsString();
        return (s == null || s.length() == 0) ? defaultValue : s;
    }

    /**
     * Returns the raw Property, which is null when absent, unlike getProperty, which returns the
     * default instead.
     */
    public Property getComponentProperty(String key) {
        return _component.getProperty(key);
    }

    /**
     * Dialogを表示しているウィンドウを取得します。
     * @return Dialogを表示しているウィンドウを取得します。
     */
    public JDialog getParentDialog() {
        return _parentDialog;
    }

    /**
     * Dialogを表示しているウィンドウをセットします。
     * @param d ダイアログを表示しているコンポーネント
     */
    public void setParentDialog(JDialog d) {
        _parentDialog = d;
    }

    /**
     * 多言語対応の文字列を取得します。
     * @param id リソース定義のID
     * @return 文字列
     */
    public String getString(String id) {
        return _component.getMetaData().getResource(id);
    }

    /**
     * 多言語対応の文字列を取得します。
     * @param id リソース定義のID
     * @return 文字列
     */
    public String getString(int id) {
        // Resource keys are decimal strings, for example 12 becomes "12".
        return _component.getMetaData().getResource(Integer.toString(id, 10));
    }

    /**
     * リソースIDを数値から文字列に変換します。
     * @param id リソースID
     * @return 文字列に変換した数値
     */
    public String getId(int id) {
        return Integer.toString(id, 10);
    }

    /**
     * エラーメッセージを表示します。
     * エラーメッセージはモーダルダイアログで表示されます。
     * @param s エラーメッセージ
     */
    public void showErrorMessage(String s) {
        MessageDialog.showError(s);
    }

    /**
     * 例外発生時にエラーメッセージを表示します。
     * エラーメッセージはモーダルダイアログで表示されます。
     * @param e 例外
     */
    public void showErrorMessage(Exception e) {
        MessageDialog.showError(e);
    }

    /**
     * 確認メッセージを表示します。
     * 確認メッセージはモーダルダイアログで表示されます。
     * @param msg 確認メッセージ
     * @return ユーザの選択肢
     * @see javax.swing.JOptionPane
     */
    public int showConfirm(String msg) {
        return MessageDialog.showConfirm(msg, 2);
    }

    /**
     * setParentDialog must have been called first. Without a parent dialog this throws
     * NullPointerException.
     */
    public void changeCursor(boolean wait) {
        _parentDialog.setCursor(wait ? _waitCursor : Cursor.getDefaultCursor());
    }
}
