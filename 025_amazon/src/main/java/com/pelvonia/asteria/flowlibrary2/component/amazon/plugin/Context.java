/*
 * Shared state for one plugin dialog, holding several things that actions and models read. It
 * keeps the flow component whose properties and localized resources are read, its undo sink, and
 * the Sender that talks to the services. It also keeps the parent dialog used for cursor changes
 * and as dialog owner, plus connection settings, search prefixes and regions. The service type is
 * fixed in the constructor from the component's object name. The parent dialog, connection name,
 * access properties and prefixes have protected setters, so package or subclass code fills them in
 * after construction. changeCursor needs setParentDialog to have been called first.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.gui.property.Property;

import java.awt.Cursor;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.undo.UndoableEdit;

/**
 * 環境設定やプロパティ参照に用いるコンテキストクラス
 */
public class Context {
    private JDialog _parentDialog;
    private Component _component;
    private BaseObjectUndoableEvent _undoEvent;
    private boolean _editable;
    private Sender _sender;
    private String _connectionName = null;
    private String _accessInformationProperties = null;
    /** サービス識別情報 */
    private int _serviceType;
    //--------------------------------------
    private Map<String, String> _regions = Collections.emptyMap();
    //--------------------------------------
    private String _bucketPrefix = null;
    private String _queuePrefix = null;
    //--------------------------------------
    private Cursor _waitCursor;
    //-------------------------------------------------
    /**
     * コンストラクタ。
     * @param c コンポーネント
     * @param event アンドゥ用リスナ
     * @param editable コンポーネントが編集可能であり、運用中で無いかどうか
     */
    //-------------------------------------------------
    public Context(Component c, BaseObjectUndoableEvent event, boolean editable) {
        // Created once and reused by every changeCursor call.
        _waitCursor = new Cursor(Cursor.WAIT_CURSOR);
        _component = c;
        // The Sender receives this Context before _undoEvent, _editable and _serviceType are
        // assigned.
        _sender = new Sender(this);
        _undoEvent = event;
        _editable = editable;
        // The service type is chosen by substring, checked in this order: S3 gives 140, else SQS
        // gives 141, else SimpleDB gives 142. A name containing both S3 and SQS gives 140. With
        // none of them, _serviceType stays 0, which never equals a loaded service id, so the setup
        // action in ContentsListAdapter stays disabled.
        String cname = c.getObjectName();
        if (cname.indexOf("S3") != -1) {
            _serviceType = 140;
        } else if (cname.indexOf("SQS") != -1) {
            _serviceType = 141;
        } else if (cname.indexOf("SimpleDB") != -1) {
            _serviceType = 142;
        }
    }
    //-------------------------------------------------
    /**
     * 編集可能かどうか
     * @return 編集可能ならtrue
     */
    //-------------------------------------------------
    public boolean isEditable() {
        return _editable;
    }
    //-------------------------------------------------
    /**
     * アンドゥクラスの登録
     * @param undo アンドゥ指定クラス
     */
    //-------------------------------------------------
    public void addUndoableEdit(UndoableEdit undo) {
        // Passes the edit to the undo event supplied at construction.
        _undoEvent.addUndo(undo);
    }
    //-------------------------------------------------
    /**
     * コンポーネントを取得
     * @return コンポーネント
     */
    //-------------------------------------------------
    public Component getComponent() { return _component; }
    //-------------------------------------------------
    /**
     * コンポーネント名称
     * @return 名称
     */
    //-------------------------------------------------
    public String getComponentName() {
        return _component.getObjectName();
    }
    //-------------------------------------------------
    /**
     * コンポーネントのサービス種別
     * @return サービス種別
     */
    //-------------------------------------------------
    public int getComponentServiceType() {
        return _serviceType;
    }
    //-------------------------------------------------
    /**
     * プロパティの値取得
     * @param key プロパティキー
     * @see #getProperty(String, String)
     */
    //-------------------------------------------------
    public String getProperty(String key) {
        return getProperty(key, null);
    }
    //-------------------------------------------------
    /**
     * プロパティの取得
     * @param key プロパティキー
     * @param defaultValue プロパティ未設定時の値
     * @return プロパティの値
     */
    //-------------------------------------------------
    public String getProperty(String key, String defaultValue) {
        // Returns defaultValue for a missing property and also for one whose string value is null
        // or empty, so callers cannot tell these cases apart. For example, getProperty(key) on an
        // empty value gives null.
        Property p = _component.getProperty(key);
        if (p == null) {
            return defaultValue;
        }
        String s = p.getValueAsString();
        if (s == null || s.length() == 0) {
            return defaultValue;
        }
        return s;
    }
    //-------------------------------------------------
    /**
     * コンポーネントのプロパティを取得
     * @param key プロパティキー
     * @return プロパティ
     */
    //-------------------------------------------------
    public Property getComponentProperty(String key) {
        return _component.getProperty(key);
    }
    //-------------------------------------------------
    /**
     * 親ダイアログを取得
     * @return ダイアログ
     */
    //-------------------------------------------------
    public JDialog getParentDialog() {
        return _parentDialog;
    }
    //-------------------------------------------------
    /**
     * 親ダイアログの設定
     * @param d ダイアログ
     */
    //-------------------------------------------------
    protected void setParentDialog(JDialog d) {
        _parentDialog = d;
    }
    //-------------------------------------------------
    /**
     * 接続名を返す
     * @return　接続名
     */
    //-------------------------------------------------
    public String getConnectionName() {
        return _connectionName;
    }
    //-------------------------------------------------
    /**
     * 接続名を設定
     * @param con 接続名
     */
    //-------------------------------------------------
    protected void setConnectionName(String con) {
        _connectionName = con;
    }
    //-------------------------------------------------
    /**
     * 接続のプロパティ配列
     */
    //-------------------------------------------------
    public String getAccessInformationProperties() {
        return _accessInformationProperties;
    }
    
    protected void setAccessInformationProperties(String props) {
        _accessInformationProperties = props;
    }
    //-------------------------------------------------
    /**
     * リソースID付のリソース取得
     * @param id リソースID
     * @return リソース文字列
     */
    //-------------------------------------------------
    public String getString(String id) {
        // Looks the id up in the component's metadata resources.
        return _component.getMetaData().getResource(id);
    }

    //-------------------------------------------------
    /**
     * リソースID(数値指定)付のリソース取得
     * @param id リソースID
     * @return リソース文字列
     */
    //-------------------------------------------------
    public String getString(int id) {
        // Numeric ids are converted to decimal text, so getString(150) and getString("150") find
        // the same resource. Callers also pass service ids here to get a service name.
        return _component.getMetaData().getResource(Integer.toString(id, 10));
    }

    //-------------------------------------------------
    /**
     * リソースＩＤ( 数値指定 )を文字列で取得
     * @param id リソースID
     * @return リソースID( 文字列 )
     */
    //-------------------------------------------------
    public String getId(int id) {
        return Integer.toString(id, 10);
    }

    //-------------------------------------------------
    /**
     * 通信クラスを取得
     * @return 通信クラス
     */
    //-------------------------------------------------
    public Sender getSender() { return _sender; }
    //-------------------------------------------------
    /**
     * エラーダイアログ表示処理( String指定 )
     * @param s エラー文字列
     */
    //-------------------------------------------------
    public void showErrorMessage(String s) {
        MessageDialog.showError(s);
    }
    //-------------------------------------------------
    /**
     * エラーダイアログ表示処理( 例外指定 )
     * @param e 例外
     */
    //-------------------------------------------------
    public void showErrorMessage(Exception e) {
        MessageDialog.showError(e);
    }
    //-------------------------------------------------
    /**
     * 確認ダイアログを表示
     * @param msg 文字列
     * @return 選択ボタン種別( 0:YES,  1:NO, 2:CANCEL を取得 )
     */
    //-------------------------------------------------
    public int showConfirm(String msg) {
        // Callers treat a return of 0 as yes and any other value as declining.
        return MessageDialog.showConfirm(msg, 2);
    }
    //-------------------------------------------------
    /**
     * s3バケット名検索の接頭辞( 設定されていれば nullでない )
     */
    //-------------------------------------------------
    public String getBucketPrefix() { return _bucketPrefix; }
    protected void setBucketPrefix(String b) { _bucketPrefix = b; }
    //-------------------------------------------------
    /**
     * SQSキー名検索の接頭辞( 設定されていれば nullでない )
     */
    //-------------------------------------------------
    public String getQueuePrefix() { return _queuePrefix; }
    protected void setQueuePrefix(String b) { _queuePrefix = b; }
    
    /**
     * Returns the bucket prefix for 140 and the queue prefix for 141. Any other id, including 142,
     * gets null.
     */
    public String getServiceSearchPrefix(int id) {
        if (id == 140) {
            return _bucketPrefix;
        } else if (id == 141) {
            return _queuePrefix;
        }
        return null;
    }
    //-------------------------------------------------
    /**
     * ダイアログのカーソル変更
     * @param wait 待機カーソルに変更
     */
    //-------------------------------------------------
    public void changeCursor(boolean wait) {
        // The parent dialog must already be set, since it is dereferenced here with no check.
        _parentDialog.setCursor(wait? _waitCursor:Cursor.getDefaultCursor());
    }

    public void setRegions(Map<String, String> regions) {
        // The map is stored as given. CreateAction treats its first entry in iteration order as
        // the default region.
        _regions = regions;
    }

    public Set<Map.Entry<String, String>> getRegions() {
        // Entries map key to value, and CreateAction shows them as value:key pairs.
        return _regions.entrySet();
    }
}
