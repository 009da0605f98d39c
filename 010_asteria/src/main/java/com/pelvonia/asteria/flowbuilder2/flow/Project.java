/*
 * Keeps a project as a binder whose children are flows, and tracks which external variable files
 * each flow refers to. Flows go in and out through insertFlow and removeFlow, which first update a
 * reference map keyed by the getTargetPath form of each file path and then add or drop the child
 * node. Each map entry holds one ExternalVariables object and the list of flows referring to it;
 * an entry leaves the map when its last flow is removed, and getExternalVariables() lists only
 * entries with at least one flow. Both constructors pass whatever META holds at that moment, so
 * setDefaultMetaData has to come first for projects to get it. A modified flag for external
 * variables is held here for ProjectContext to read and clear.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesUtil;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

/**
 * プロジェクトのデータ構造を表します.
 */
public class Project extends Binder {
    /**
     * デフォルトのメタデータです.
     */
    private static BinderMetaData META;
    
    /**
     * デフォルトのメタデータを設定します.
     * 
     * @param meta メタデータ
     */
    public static void setDefaultMetaData(BinderMetaData meta) {
        // Static, so one value is shared by every Project constructed afterwards.
        META = meta;
    }
    
    /**
     * デフォルトのメタデータを取得します.
     * 
     * @return メタデータ
     */
    public static BinderMetaData getDefaultMetaData() {
        return META;
    }

    /**
     * プロジェクトのプロパティカテゴリです.
     */
    private static final String[] CATEGORY_NAMES = {"Project Properties"};

    /**
     * 指定した名前がプロジェクト名として有効なものか判定します.
     * 
     * @param name プロジェクト名
     * @return プロジェクト名が適切な場合、<code>true</code>
     */
    public static boolean isValidProjectName(String name) {
        // ProjectManager.checkBinderName vetoes any project name that fails this test.
        return BaseUtil.isValidName(name);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // メンバ変数
    ////////////////////////////////////////////////////////////////////////////////
    /** プロジェクトのロード補助です. */
    private ProjectLoadHelper    _loadHelper = null;
    /** プロジェクトの外部定義関数情報です.マップのキーはファイルパスです. */
    private Map _exVarMap = null;
    /** この保存時に、外部定義関数情報が変更されたか? */
    private boolean _bExvarModified = false;
    /** 元の名前を保持します。 */
    private String _originalName = null;
    
    public Project(String name,String filepath) {
        // A fresh UUID string becomes the id, so each newly created project gets its own id.
        super(META, name, filepath, new UUID().toString());
    }
    
    Project(String name,String filepath,String id) {
        // Package-private variant that keeps a given id instead of generating one.
        super(META, name, filepath, id);
    }
    
    public String[] getCategoryNames() {
        return CATEGORY_NAMES;
    }
    
    public PropertyHolder getPropertyHolder(String name) {
        // Only the single entry of CATEGORY_NAMES maps to this project's properties; any other
        // name yields null.
        return (name.equals(CATEGORY_NAMES[0])) ?this :null;
    }
    
    void setOriginalName(String name) {
        _originalName = name;
    }
    
    public String getOriginalName() {
        return _originalName;
    }
    
    /**
     * Takes the current project name and each flow's current name as their original names.
     */
    public void resetOriginalName() {
        // プロジェクトの名前を設定する
        _originalName = getName();
        
        // 全フローのオリジナル名も再設定する
        for (int i = 0; i < getFlowCount(); ++i) {
            Flow flow = getFlow(i);
            flow.setOriginalName(flow.getName());
        }
    }
    
    /**
     * 新しいフロー名を自動的に生成します.
     * 
     * @return フロー名
     */
    public String generateFlowName() {
        // Tries Flow1, Flow2 and so on and returns the first name not taken, so a gap is reused:
        // with Flow1 and Flow3 present the result is Flow2.
        int idx = 1;
        String name = FLOW_PREFIX + idx;
        while (getFlow(name) != null) {
            ++idx;
            name = FLOW_PREFIX + idx;
        }
        return name;
    }
    
    public static final String FLOW_PREFIX = "Flow";
    
    protected String getIdPrefix() {
        // Returns the same prefix that generateFlowName uses.
        return FLOW_PREFIX;
    }
    
    public Flow createFlow(String flowname) {
        // The new flow gets the next id and is initialised, but it is not yet a child; the caller
        // still has to pass it to addFlow or insertFlow.
        Flow ret = new Flow(this,getNextId(),flowname);
        ret.init();
        return ret;
    }
    
    
    public int getFlowCount() {
        return getChildCount();
    }
    
    public Flow getFlow(int idx) {
        return (Flow)getChild(idx);
    }
    
    public Flow getFlow(String name) {
        return (Flow)getChild(name);
    }
    
    public boolean existsFlow(String name) {
        return (getFlow(name) != null);
    }
    
    public ProjectContext getContext() {
        return (ProjectContext)getBinderContext();
    }
    
    public UndoableEdit addFlow(Flow flow) {
        // Appending is insertion at the current child count.
        return insertFlow(flow,getChildCount());
    }
    
    public UndoableEdit insertFlow(Flow flow,int idx) {
        // プロジェクト情報をセット
        flow.setOwnerProject(this);
        // フローの外部定義関数ファイルの存在を取得し、プロジェクトに登録する
        List list = ExternalVariablesUtil.getExternalVariables(flow);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                ExternalVariables ev = (ExternalVariables)list.get(i);
                // bFire is false here, so adding a flow registers its references and listeners
                // without firing the reference-added event on the flow.
                addExternalVariablesRef(ev,flow,false);
            }
        }
        // 子ノードとして追加する.
        return insertChild(flow,idx);
    }
    
    
    public UndoableEdit removeFlow(Flow flow) {
        // フローの外部定義関数ファイルの存在を取得し、プロジェクトから削除する
        List list = ExternalVariablesUtil.getExternalVariables(flow);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                ExternalVariables ev = (ExternalVariables)list.get(i);
                // The path is passed through getTargetPath to match the key used when the
                // reference was added; each removal fires the reference-removed event on the flow
                // before the child is dropped.
                removeExternalVariablesRef(getTargetPath(ev.getFilePath()),flow);
            }
        }
        return removeChild(flow);
    }
    
    public UndoableEdit removeFlow(int idx) {
        // Looks the flow up by position and reuses the object-based removal, so references are
        // cleaned up the same way.
        Flow flow = getFlow(idx);
        return removeFlow(flow);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // ロード補助
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * このプロジェクトをロードした際に使用した<code>ProjectLoadHelper</code>
     * を取得します.
     * 
     * @return ロード補助
     */
    public ProjectLoadHelper getLoadHelper() {
        return _loadHelper;
    }
    
    /**
     * ロード補助を設定します.
     * 
     * @param helper ロード補助
     */
    public void setLoadHelper(ProjectLoadHelper helper) {
        _loadHelper = helper;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // 外部定義関数
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * プロジェクトで使用している指定した外部定義関数ファイルを取得します.
     * 
     * @param  filepath ファイルパス
     * @return <code>ExternalVariables</code>
     */
    public ExternalVariables getExternalVariables(String filepath) {
        // The map is created lazily; until the first reference is added, every lookup returns
        // null.
        if (_exVarMap == null) {
            return null;
        }
        
        // Keys are the getTargetPath form of each file path, so the filepath passed here matches
        // only if it is already in that form.
        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);
        return (info != null) ?info.getVariables() :null;
    }
    
    /**
     * 指定した外部定義関数ファイルの参照情報をプロジェクトに追加します.
     * 実際の参照情報(フロー)は、<code>addExternalVariablesRef</code>を
     * 用いて関連付けます.
     * 
     * @param ev 外部定義関数
     */
    public void addExternalVariables(ExternalVariables ev) {
        if (_exVarMap == null) {
            _exVarMap = new HashMap();
        }
        // Stores a new entry with an empty flow list, replacing any entry already under that path
        // together with its flow list; such an entry stays out of getExternalVariables() until a
        // flow refers to it.
        _exVarMap.put(getTargetPath(ev.getFilePath()),new ExternalVariablesInfo(ev));
    }
    
    /**
     * 指定したパスの外部定義関数に、フローの参照情報を追加します.
     * この際、必要なら外部定義関数をプロジェクトに参照情報ごと追加します.
     * 
     * @param  ev   外部定義関数
     * @param  flow 参照フロー
     * @return <code>ExternalVariables</code>
     */
    public ExternalVariables addExternalVariablesRef(ExternalVariables ev,Flow flow) {
        // Convenience form that always fires the reference-added event.
        return addExternalVariablesRef(ev, flow, true);
    }

    /**
     * 指定したパスの外部定義関数に、フローの参照情報を追加します.
     * この際、必要なら外部定義関数をプロジェクトに参照情報ごと追加します.
     * 
     * @param  ev    外部定義関数
     * @param  flow  参照フロー
     * @param  bFire イベントを発火する場合は<code>true</code>
     * @return <code>ExternalVariables</code>
     */
    public ExternalVariables addExternalVariablesRef(
        ExternalVariables ev, Flow flow, boolean bFire)
    {
        if (_exVarMap == null) {
            _exVarMap = new HashMap();
        }
        
        String filepath = getTargetPath(ev.getFilePath());
        // An existing entry for the path is reused; the given ev is stored only when no entry
        // exists yet.
        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);
        
        // 外部定義関数情報追加
        if (info == null) {
            info = new ExternalVariablesInfo(ev);
            _exVarMap.put(filepath,info);
        }
        // 参照情報追加
        if ((flow != null) && !info.containsFlow(flow)) {
            info.addFlow(flow);
            ev.getVariables().addFieldDefinitionListener(flow);
            // 外部変数イベント(参照追加)を発火する
            if (bFire) {
                flow.fireExternalVariablesEvent(
                    info.getVariables(), 201);
            }
        }
        // Returns the stored object, which can be a different instance from ev when an entry
        // already existed.
        return info.getVariables();
    }

    /**
     * 指定したパスの外部定義関数から、フローの参照情報を削除します.
     * 参照するフローがなくなった場合は、外部定義関数をプロジェクトから削除します.
     * 
     * @param filepath ファイルパス
     * @param flow     参照フロー
     */
    public void removeExternalVariablesRef(String filepath,Flow flow) {
        if (_exVarMap == null) {
            return;
        }
        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);
        // A flow that does not refer to this path is ignored, and no event fires for it.
        if (info != null && info.containsFlow(flow)) {
            info.removeFlow(flow);
            info.getVariables().getVariables().removeFieldDefinitionListener(flow);
            // Once the last referring flow is gone the entry leaves the map, and
            // getExternalVariables(String) then returns null for that path.
            if (info.getFlowCount() == 0) {
                _exVarMap.remove(filepath);
            }
            // 外部変数イベント(参照削除)を発火する
            flow.fireExternalVariablesEvent(info.getVariables(),
                    202);
        }
    }
    
    /**
     * 指定したファイルパスをもつ外部定義関数が、指定したフローから
     * 参照されているかを取得します.
     * 
     * @param  filepath ファイルパス
     * @param  flow     フロー
     * @return 指定したフローから参照されている場合は<code>true</code>
     */
    public boolean isExternalVariablesReferenced(String filepath,Flow flow) {
        if (_exVarMap == null) {
            return false;
        }
        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);
        if (info == null) {
            return false;
        } else {
            return info.containsFlow(flow);
        }
    }
    
    /**
     * 指定した外部定義関数が、プロジェクトから参照されているかを取得します.
     * 
     * @param  exVar 外部定義関数
     * @return 参照されている場合は<code>true</code>
     */
    public boolean isExternalVariablesReferenced(ExternalVariables exVar) {
        if (_exVarMap == null) {
            return false;
        }
        // Compares by identity, not equality, and also counts entries that have no referring flow.
        for (Iterator it = _exVarMap.values().iterator(); it.hasNext(); ) {
            ExternalVariablesInfo info = (ExternalVariablesInfo)it.next();
            if (info.getVariables() == exVar) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * プロジェクトにマッピングされている外部定義関数情報を取得します.
     * 
     * @return 外部定義関数情報(<code>ExternalVariables</code>のリスト)
     */
    public Iterator getExternalVariables() {
        if (_exVarMap == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        // マップのサイズ指定は多めとする
        List list = new ArrayList(_exVarMap.size());
        for (Iterator it = _exVarMap.values().iterator(); it.hasNext(); ) {
            ExternalVariablesInfo info = (ExternalVariablesInfo)it.next();
            // Entries without a referring flow are left out, so a file registered only through
            // addExternalVariables is not listed; the returned iterator walks a separate list
            // built here.
            if (info.getFlowCount() > 0) {
                list.add(info.getVariables());
            }
        }
        return list.iterator();
    }
    
    /**
     * 外部定義関数の情報#<p>
     *   外部定義関数に関連する参照情報(フロー)を保持します.
     *   1つの外部定義関数ファイルに対し、複数のフローが参照できます.
     *   このクラスは、外部定義関数とフローの参照状態を保持します。
     * </p>
     */
    private static class ExternalVariablesInfo {
        /** 外部定義関数の情報を保持します. */
        private ExternalVariables _variables;
        /** このテーブルに関連付けられたフローのリストです. */
        private List              _flowList = new ArrayList();
        
        /**
         * コンストラクタです.
         * 
         * @param exVar 外部定義関数
         */
        public ExternalVariablesInfo(ExternalVariables exVar) {
            _variables = exVar;
        }
        
        /**
         * 外部定義関数を取得します.
         * 
         * @return 外部定義関数
         */
        public ExternalVariables getVariables() {
            return _variables;
        }
        
        /**
         * このテーブルに関連性をもつフローを追加します.
         * 
         * @param flow フロー
         */
        public void addFlow(Flow flow) {
            // No duplicate check here; addExternalVariablesRef calls containsFlow first.
            _flowList.add(flow);
        }
        
        /**
         * このテーブルに関連性をもつフローを削除します.
         * 
         * @param flow フロー
         */
        public void removeFlow(Flow flow) {
            // Removes one occurrence, which is enough because addExternalVariablesRef never adds
            // the same flow twice.
            _flowList.remove(flow);
        }
        
        /**
         * 外部定義関数が指定したフローから参照されているか否かを取得します.
         * 
         * @param  flow フロー
         * @return 外部定義関数が指定したフローから参照されている場合は<code>true</code>
         */
        public boolean containsFlow(Flow flow) {
            return _flowList.contains(flow);
        }
        
        /**
         * 関連性のあるフローの数を取得します.
         * 
         * @return 関連性のあるフローの数
         */
        public int getFlowCount() {
            return _flowList.size();
        }
    }
    
    /**
     * 子ノード(フロー)の名前を検証します.
     */
    protected void checkChildName(String name) throws PropertyChangeVetoException {
        // Runs the binder's own name check first, then rejects names that Flow.isValidFlowName
        // refuses, with a message formatted by BuilderInfo from the flow label and the name.
        super.checkChildName(name);
        if (!Flow.isValidFlowName(name)) {
            BuilderInfo info = BuilderInfo.getInstance();
            String msg = info.getFormatString(2000,
                UI.LABEL_FLOW, name);
            throw new PropertyChangeVetoException(msg);
        }
    }
    
    /** 外部定義関数が変更されたか? */
    boolean isExvarModified() {
        // Read by ProjectContext.isModified and cleared by ProjectContext.resetModified.
        return _bExvarModified;
    }
    
    /** 外部定義関数の変更フラグを設定します. */
    void setExvarModified(boolean b) {
        _bExvarModified = b;
    }
}
