/*
 * Base class for loading, saving, compiling and searching projects, with storage, compilation and
 * search left to subclasses. Four static options, read and written through UserProfile, are shared
 * by every instance. saveProject and compileAndSave stamp the project's last-modified time when
 * its context reports a change and then hand over to doSaveProject or doCompileAndSave. Managed
 * binders are cast to Project, each gets a ProjectContext, and names are checked against the
 * project name rule as well as the inherited one.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * プロジェクトの読み込み、保存などの管理を行います.
 */
abstract public class ProjectManager extends BinderManager {

    //----------------------------------------------------------------------
    // プロファイル
    //----------------------------------------------------------------------
    /** 保存時コンパイルオプション */
    private static boolean _bCompileOnSave  = true;
    /** 実行時保存オプション */
    private static boolean _bSaveOnExecute = true;
    /** トリガ実行時保存オプション */
    private static boolean _bSaveOnTrigger = true;
    /** 実行時すべてのプロジェクトを保存するオプション */
    private static boolean _bSaveAllOnExecute = false;

    /** 保存時にコンパイルするかを取得します. */
    public static boolean isCompileOnSave() {
        // All four options are static, so a change through setupProfile applies to every manager
        // at once; the initial values hold until a profile is applied.
        return _bCompileOnSave;
    }

    /** 実行時に保存するかを取得します. */
    public static boolean isSaveOnExecute() {
        return _bSaveOnExecute;
    }        
    /** トリガ実行時に保存するかを取得します. */
    public static boolean isSaveOnTrigger() {
        return _bSaveOnTrigger;
    }
    /** 実行時に全てのプロジェクトを保存するかを取得します. */
    public static boolean isSaveAllOnExecute() {
        return _bSaveAllOnExecute;
    }

    /** プロファイルを収集します. */
    public static void collectProfile(UserProfile profile) {
        // The keys written here are the ones setupProfile reads, so collecting and then applying a
        // profile keeps the values.
        profile.set("Project.compileOnSave",   _bCompileOnSave);
        profile.set("Project.saveOnExecute",   _bSaveOnExecute);
        profile.set("Project.saveOnTrigger",   _bSaveOnTrigger);
        profile.set("Project.saveAllOnExecute",_bSaveAllOnExecute);
    }
    
    /** プロファイル設定を行います. */
    public static void setupProfile(UserProfile profile) {
        // Each current value is passed as the default, so a profile missing a key leaves that
        // option unchanged.
        _bCompileOnSave   = profile.getBoolean(
            "Project.compileOnSave",    _bCompileOnSave);
        _bSaveOnExecute   = profile.getBoolean(
            "Project.saveOnExecute",    _bSaveOnExecute);
        _bSaveOnTrigger   = profile.getBoolean(
            "Project.saveOnTrigger",    _bSaveOnTrigger);
        _bSaveAllOnExecute   = profile.getBoolean(
            "Project.saveAllOnExecute", _bSaveAllOnExecute);
    }

    /**
     * コンストラクタです.
     * 
     * @param root ProjectManagerを保持する一番上のコンテキスト
     */
    public ProjectManager(RootContext root) {
        super(root,"Project");
    }
    
    /** プロジェクトコンテキストを生成します */
    protected BinderContext createContext(Binder binder) {
        // The binder is cast to Project, so a binder of any other type fails here with
        // ClassCastException.
        return new ProjectContext(getRootContext(),(Project)binder);
    }
    
    /**
     * 管理しているプロジェクトを取得します.
     * 
     * @return プロジェクト(<code>Project</code>)
     */
    public Iterator getActiveProjects() {
        // Elements come from the inherited manager's binders.
        return getBinders();
    }
    
    public Project getActiveProject(String name) {
        // Looks the name up among managed binders and casts the result to Project.
        return (Project)super.getBinder(name);
    }
    
    /**
     * プロジェクトを管理対象に追加します.
     * 
     * @param project プロジェクト
     */
    public void addProject(Project project) {
        add(project);
    }
    
    /**
     * プロジェクトを管理対象から削除します.
     * 
     * @param project プロジェクト
     */
    public void removeProject(Project project) {
        remove(project);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // 抽象メソッド
    ////////////////////////////////////////////////////////////////////////////////
    /** コンパイルサポートしている場合はtrueを返します. */
    abstract public boolean isCompileSupport();

    /** プロジェクトのファイルパスを取得します. */
    abstract public String getProjectFilePath(String name);
    
    /**
     * プロジェクトをロードします.
     * 
     * @param  name プロジェクト名
     * @return プロジェクト
     * @exception IOException 入出力例外の場合にスローされます.
     * @exception ParseException パース例外の場合にスローされます.
     */
    abstract public Project loadProject(String name)
            throws IOException,ParseException;
    
    /**
     * プロジェクトを削除します.
     * 
     * @param name プロジェクト名
     * @exception IOException 入出力例外の場合にスローされます.
     */
    abstract public void deleteProject(String name) throws IOException;
    
    /**
     * プロジェクトをコンパイルします.
     * 
     * @param project 作成/更新するプロジェクト(Projectの階層構造)
     * @param handler コンパイルハンドラ
     * @exception IOException 入出力例外の場合にスローされます.
     */
    abstract public void compileProject(Project project,CompileResultHandler handler)
            throws IOException;

    /** コンパイル時のプロジェクト情報をサポートするプロバイダを取得します. */
    abstract public ProjectListProvider getProjectListProvider();

    //----------------------------------------------------------------------
    // 保存処理の実装
    //----------------------------------------------------------------------
    abstract protected void doSaveProject(Project project) throws IOException;
    /**
     * Subclass hook behind compileAndSave; like doSaveProject it receives the project after its
     * last-modified time has been updated.
     */
    abstract protected void doCompileAndSave(Project project,CompileResultHandler handler)
            throws IOException;
    
    /**
     * プロジェクトを保存します.
     * 
     * @param  project 作成/更新するプロジェクト(Projectの階層構造)
     * @exception IOException 入出力例外の場合にスローされます.
     */
    public void saveProject(Project project) throws IOException {
        // プロジェクトが変更されている場合、変更日時を更新する
        ProjectContext context = project.getContext();
        // The timestamp changes only when the context reports a change, including the external
        // variable flag, and it is set before doSaveProject, so the subclass already sees the new
        // time.
        if (context.isModified()) {
            project.setLastModified(System.currentTimeMillis());
        }
        doSaveProject(project);
    }
    
    /**
     * プロジェクトを保存(コンパイル)します.
     * 
     * @param  project 作成/更新するプロジェクト(Projectの階層構造)
     * @param  h コンパイルハンドラ
     * @exception IOException 入出力例外の場合にスローされます.
     */
    public void compileAndSave(Project project,CompileResultHandler h)
        throws IOException
    {
        // プロジェクトが変更されている場合、変更日時を更新する
        ProjectContext context = project.getContext();
        if (context.isModified()) {
            project.setLastModified(System.currentTimeMillis());
        }
        // Same stamping as saveProject; the subclass then compiles and saves in one step.
        doCompileAndSave(project,h);
    }

    //----------------------------------------------------------------------
    // 検索インタフェース
    //----------------------------------------------------------------------
    /**
     * 指定した構成要素のプロパティを検索します.
     * 
     * @param  propertyName プロパティ名
     * @param  option 検索オプション
     * @return 検索結果のリスト
     * @exception IOException 入出力例外の場合にスローされます.
     */
    abstract public List searchProperty(String propertyName, SearchOptionEx option)
            throws IOException;
    
    /**
     * 指定したフローをサブフローとして使用しているフローを検索します.
     * 
     * @param  projectName プロジェクト名
     * @param  flowName    フロー名
     * @param  option 検索オプション
     * @return 検索結果のリスト
     * @exception IOException 入出力例外の場合にスローされます.
     */
    abstract public List searchSubFlow(
        String projectName,String flowName, SearchOptionEx option)
            throws IOException;
    
    /**
     * 指定した外部定義関数を参照しているフローを検索します.
     * 
     * @param  exVar 外部定義関数(<code>ExternalVariables</code>)
     * @param  field 外部変数(<code>Variable</code>)
     * @param  option 検索オプション
     * @return 検索結果のリスト
     * @exception IOException 入出力例外の場合にスローされます.
     */
    abstract public List searchExternalVariables(
        ExternalVariables exVar, Variable field, SearchOptionEx option)
            throws IOException;
    
    /**
     * 指定した共通関数をサブファンクションとして使用しているフローを検索します.
     *
     * @param  projName プロジェクト名
     * @param  funcpath ファンクションパス(共通関数ノード型)
     * @param  option 検索オプション
     * @return 検索結果のリスト
     * @exception IOException 入出力例外の場合にスローされます.
     */
    abstract public List searchSubFunction(
        String projName, String funcpath, SearchOptionEx option)
            throws IOException;

    //----------------------------------------------------------------------
    // アスペクト指向検索
    //----------------------------------------------------------------------
    /**
     * アスペクトプロパティの検索を行います。
     * デフォルト実装では<code>null</code>を返します。
     * 
     * @param formatid フォーマットID
     * @param option 検索オプション
     * @param includes 検索対象に含める情報
     * @return 検索結果のリスト
     * @exception IOException 入出力例外の場合にスローされます.
     */
    public List searchAspectOrientated(String[] formatid,
        SearchOptionEx option, Map<String, String> includes) throws IOException
    {
        // Default returns null rather than an empty list, so callers have to check for null unless
        // a subclass overrides this.
        return null;
    }
    
    //----------------------------------------------------------------------
    // 共通オーバーライド
    //----------------------------------------------------------------------
    /**
     * プロジェクト名を検証します.
     */
    protected void checkBinderName(String name) throws PropertyChangeVetoException {
        super.checkBinderName(name);
        // After the inherited check, names refused by Project.isValidProjectName are vetoed with a
        // message BuilderInfo builds from the project label and the name.
        if (!Project.isValidProjectName(name)) {
            BuilderInfo info = BuilderInfo.getInstance();
            String msg = info.getFormatString(
                2000,UI.LABEL_PROJECT,name);
            throw new PropertyChangeVetoException(msg);
        }
    }
    
    public Document serialize(Binder b) {
        // A new ProjectSerializer is made for each call; passing a binder that is not a Project
        // fails at the cast.
        ProjectSerializer ser = new ProjectSerializer();
        return ser.serialize((Project)b);
    }
}
