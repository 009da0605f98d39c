/*
 * Acts as the top of the context hierarchy and the root node of the flow tree. It has no parent
 * context, frame content or undo manager, always reports itself unmodified, and gives the tree
 * model as its tree parent. It owns one binder manager for projects and one for function
 * libraries; subclasses build them through factory methods, and they are created only when first
 * requested. Listeners are kept in one shared list, attached to the managers that exist, copied
 * onto a manager when it is created and detached from it when it is released, so a listener
 * outlives a release and re-creation of a manager.
 */
package com.pelvonia.asteria.flowbuilder2.context;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.dnd.DragGestureEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.EventListenerList;

/**
 * ルート・コンテキスト．
 */
public abstract class RootContext implements Context, FlowTreeNode {

    /**
     * {@link com.pelvonia.asteria.flowbuilder2.binder.Binder} から
     * BinderNode を作成するファクトリ・メソッド．<br>
     *
     * @param binder {@link com.pelvonia.asteria.flowbuilder2.binder.Binder}
     * @return BinderNode
     */
    protected static BinderNode createBinderNode(Binder binder) {
        String      name    = binder.getName();
        String      file    = binder.getFilePath();

             // Name and file path are taken before the type check, so the node gets the binder's
             // values as they are now. Only Project and FunctionLib binders are accepted; any
             // other binder type throws IllegalStateException.
             if(binder instanceof Project)    return new ProjectNode(name, file);
        else if(binder instanceof FunctionLib)return new FunctionLibNode(name, file);
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * 本コンテキストに対応したツリー・モデル．
     */
    private FlowTreeModel       _model = null;

    /**
     * BinderManagerListener のリスナ・リスト
     */
    protected EventListenerList _listenerList = new EventListenerList();

    /**
     * Null until getProjectManager first runs, and null again after releaseProjectManager, so code
     * inside this class reads it only behind a null check.
     */
    private ProjectManager      _pm;
    /**
     * Follows the same lazy life cycle as _pm, but for the function-library manager.
     */
    private FunctionLibManager  _flm;
    /**
     * Only subclasses can change this flag, through setReadOnly; isReadOnly reports it to the
     * tree.
     */
    private boolean             _bReadOnly     = false;


    // Override

    /**
     * {@inheritDoc}
     *
     * -- UndoManager は使用しない。
     */
    @Override
    public UndoManager getUndoManager() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * -- ルート・コンテキストなので常に _null_ を返す．
     */
    @Override
    public Context getParentContext() {
        return null;
    }


    /**
     * The root answers itself, so a walk up through parent contexts stops here.
     */
    @Override
    public RootContext getRootContext() {
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * -- ルート・コンテキストなので常に _null_ を返す．
     */
    @Override
    public FrameContent getFrameContent() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * -- ルート・コンテキストなので常に _false_ を返す．
     */
    @Override
    public boolean hasFrameContent() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * -- 常に _false_ を返す．
     *
     */
    @Override
    public boolean isModified() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * -- 何も行わない．
     */
    @Override
    public void resetModified() {
    }


    // FlowTreeNode Interface

    @Override
    public FlowTreeNode getRelatedNode() {
        return this;
    }

    /**
     * RootContext のツリー・モデルを取得．
     *
     * @return RootContext のツリー・モデル
     */
    public FlowTreeModel getTreeModel() {
        return _model;
    }
    /**
     * RootContext のツリー・モデルを設定．
     *
     * @param model RootContext のツリー・モデル
     */
    public void setTreeModel(FlowTreeModel model) {
        _model = model;
    }

    /**
     * The tree model stands above the root node, so this is null until setTreeModel has been
     * called.
     */
    @Override
    public FlowTreeNode getParent() {
        return _model;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return _bReadOnly;
    }

    protected void setReadOnly(boolean b) {
        _bReadOnly = b;
    }



    // Abstract

    /**
     * プロジェクト・マネージャを生成．
     */
    protected abstract ProjectManager     createProjectManager();
    /**
     * ファンクション・ライブラリ・マネージャを生成．
     */
    protected abstract FunctionLibManager createFunctionLibManager();

    /**
     * フロー・エクゼキュータを取得する．
     */
    public abstract FlowExecuter getFlowExecuter();
    /**
     * 接続プロバイダを取得する．
     */
    public abstract ConnectionProvider getConnectionProvider();



    // Binder

    /**
     * プロジェクト・マネージャを取得．<br>
     * 初回はインスタンスを生成する．
     *
     * @return プロジェクト・マネージャ
     */
    public ProjectManager getProjectManager() {

        // Created on first use. Listeners already in _listenerList are copied onto the new manager
        // here. addBinderManagerListener also attaches a listener added after this point to the
        // existing manager.
        if(_pm == null) {
            _pm = createProjectManager();
            initBinderManager(_pm);
        }
        return _pm;
    }

    /**
     * ファンクション・ライブラリ・マネージャを取得．<br>
     * 初回はインスタンスを生成する．
     *
     * @return ファンクション・ライブラリ・マネージャ
     */
    public FunctionLibManager getFunctionLibManager() {

        // Created the same way as the project manager, with any listeners already registered
        // copied onto it.
        if(_flm == null) {
            _flm = createFunctionLibManager();
            initBinderManager(_flm);
        }
        return _flm;
    }

    /**
     * Picks the manager by the binder's runtime type and creates it if needed; a binder of any
     * other type, or null, yields null.
     */
    public BinderManager getBinderManager(Binder b) {
             if(b instanceof Project)    return getProjectManager();
        else if(b instanceof FunctionLib)return getFunctionLibManager();
        return null;
    }

    /**
     * プロジェクト・マネージャを破棄．
     */
    protected void releaseProjectManager() {

        // Listeners are detached before the reference is dropped, so the old manager no longer
        // calls them; the next getProjectManager call builds a fresh manager.
        releaseBinderManager(_pm);
        _pm = null;
    }

    /**
     * ファンクション・ライブラリ・マネージャを破棄．
     */
    protected void releaseFunctionLibManager() {

        releaseBinderManager(_flm);
        _flm = null;
    }


    /**
     * This goes through the getters, so calling it creates both managers if they do not exist yet.
     * The project manager always comes first, and a manager is left out only if its factory method
     * returned null.
     */
    public Iterator getBinderManagers() {

        ArrayList   rval    = new ArrayList();

        if(getProjectManager() != null)
            rval.add(getProjectManager());

        if(getFunctionLibManager() != null)
            rval.add(getFunctionLibManager());

        return rval.iterator();
    }

    public abstract boolean isFileNameExists(String filename);

    public void addBinderManagerListener(BinderManagerListener l) {
        // The listener goes into the shared list so that managers created later also receive it,
        // and it is added to the managers that already exist. EventListenerList keeps duplicates,
        // so adding the same listener twice registers it twice.
        _listenerList.add(BinderManagerListener.class, l);
        if(_pm != null) _pm.addBinderManagerListener(l);
        if(_flm != null) _flm.addBinderManagerListener(l);
    }

    public void removeBinderManagerListener(BinderManagerListener l) {
        // Removal mirrors addition, so later managers will not pick the listener up and the live
        // managers stop calling it.
        _listenerList.remove(BinderManagerListener.class, l);
        if(_pm != null) _pm.removeBinderManagerListener(l);
        if(_flm != null) _flm.removeBinderManagerListener(l);
    }


    // private

    private void initBinderManager(BinderManager m) {

        // A null guard is needed because a subclass factory may return no manager. Every listener
        // in the shared list is then added to the new manager in registration order.
        if(m == null) return;

        BinderManagerListener[] ls = _listenerList.getListeners(BinderManagerListener.class);

        if(ls == null || ls.length == 0) return;

        for(int i = 0; i < ls.length; i++)
            m.addBinderManagerListener(ls[i]);
    }

    /**
     * Undoes initBinderManager by removing every listener in the shared list from the manager
     * being dropped. The shared list itself is left intact, so the listeners are still registered
     * for the next manager.
     */
    private void releaseBinderManager(BinderManager m) {

        if(m == null) return;

        BinderManagerListener[] ls = _listenerList.getListeners(BinderManagerListener.class);

        if(ls == null || ls.length == 0) return;

        for(int i = 0; i < ls.length; i++)
            m.removeBinderManagerListener(ls[i]);
    }


    @Override
    public void release() {

        // Both managers are dropped, but isReleased still returns false, and a later getter call
        // builds new managers.
        releaseProjectManager();
        releaseFunctionLibManager();
    }
    /**
     * {@inheritDoc}
     *
     * --- 常に _false_ を返す．
     */
    @Override
    public boolean isReleased() {
        return false;
    }


    /**
     * ファイル・ロックを行う．
     *
     * @param path ファイル・パス
     * @return true:成功
     * @throws IOException 入出力エラーが発生した場合
     */
    public abstract boolean lockFile(String path) throws IOException;
    /**
     * ファイル・ロックの解除を行う．
     *
     * @param path ファイル・パス
     * @return true:成功
     * @throws IOException 入出力エラーが発生した場合
     */
    public abstract boolean unlockFile(String path) throws IOException;

    /**
     * サーバーのライセンス情報を取得する．
     *
     * @return ライセンス情報
     */
    public abstract LicenseInfo getLicenseInfo();

    /**
     * ノードのドラッグを開始する．
     *
     * @param e            マウス・ドラッグ・イベント
     * @param n            対象ノード
     * @return             true:成功
     */
    public abstract boolean startDrag(DragGestureEvent e, FileNode n);
}
