/*
 * Compiles a project definition XML document into a Project: the compile overloads resolve the
 * owning user, run any FlowConverter the document needs, and then hand the root element to
 * processProject. processProject handles Property and External children as it meets them, but only
 * collects Flow children. Those flows are compiled one by one after the project log is set up.
 * Sub-flow and loop-parallel references gathered during flow compilation are checked last, against
 * this project or against projects found through the ProjectManager. _compilingProjects holds the
 * ids whose compilation is in progress, so that a project reached again through its own references
 * is reported instead of being compiled again.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.flowengine2.compile.FlowConverter;
import com.pelvonia.asteria.flowengine2.execute.OrderCheckHandler;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesCompiler;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesUtil;
import com.pelvonia.asteria.flowengine2.log.CategoryName;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.parallel.LoopParallelComponent;
import com.pelvonia.asteria.flowengine2.parallel.ParallelFlowCompiler;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.asteria.logsetting.LogSettingEntry;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.log.Appender;
import com.pelvonia.log.Category;
import com.pelvonia.log.Level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProjectCompiler extends CompilerBase
{
    /**
     * Value of the LogName property that marks the project as inheriting its log setting, instead
     * of naming a log.
     */
    final static String LOG_INHERIT = "$inherit$";
    /** コンパイルしたプロジェクト情報 */
    private Project _project = null;
    /** コンパイル時のチェック情報を保持するハンドラ */
    private OrderCheckHandler _orderCheckHandler = null;
    /** 変換したドキュメント */
    private Document _convertedDocument = null;
    /** SubFlow情報 */
    private SubFlowCheckHelper _subFlowInfo = null;
    /** LoopParallel情報 */
    private ArrayList<LoopParallelComponent> _parallelList = null;
    /** LoopParallel情報 */
    private HashMap<String, SubFlowProperty> _parallelPropMap = null;
    /** ログファイル名 */
    private String _logname = null;
    /** デフォルトのログにも出力するか */
    private boolean _bOutputDefault = false;
    /** 処理中のプロジェクトを保持 */
    private Set<ProjectId> _compilingProjects = new HashSet<ProjectId>();

    
    /** プロジェクト名称の取得 */
    @Override
    public String getProjectName()
    {
        // Returns "unknown" until processProject has created the project.
        return (_project==null)?"unknown":_project.getName();
    }


    public ProjectCompiler()
    {
        // Passing null starts with an empty set of in-progress projects.
        this(null);
    }


    public ProjectCompiler(Set<ProjectId> compilingProjects)
    {
        // The ids are copied into this instance's own set, so the add and remove done during this
        // compile never change the caller's set.
        if ( compilingProjects != null )
            _compilingProjects.addAll(compilingProjects);
        log = new Logger("com.pelvonia.asteria.flow.ProjectCompiler", CompileInfo.getInstance());
    }


    public void setOrderCheckHandler(OrderCheckHandler value)
    {
        _orderCheckHandler = value;
    }


    public OrderCheckHandler getOrderCheckHandler()
    {
        return _orderCheckHandler;
    }


    public Project compile(Document doc, ProjectId id) throws CompileException
    {
        // Compiles under the owner taken from the requested id, then rejects the result with 2005
        // when its owner-and-name id differs from the one asked for, for example when the document
        // names another project.
        Project ret = compile(doc, id.getOwnerName());
        if ( !ret.getProjectId().equals(id) )
        {
            throw new CompileException(2005, id.getName(), ret.getProjectId().getName());
        }
        return ret;
    }


    public Project compile(Document doc, String userName) throws CompileException
    {
        // The user name is resolved to a User through the AAC client acting as the super user; an
        // AACException is turned into CompileException 2006.
        AACClient aac = FlowEngine.getAACClient();
        User su = FlowEngine.getSuperUser();
        try
        {
            return compile(doc, aac.getUser(su, userName));
        }
        catch (AACException e)
        {
            throw new CompileException(2006, e.getMessage());
        }
    }


    public Project compile(Document doc, User user) throws CompileException
    {
        String userName = AACUtil.getCanonicalName(user);
        Element el = doc.getDocumentElement();
        String name = el.getAttribute("name");
        // Start time of the compile; the finally block logs the elapsed milliseconds even when
        // compilation throws.
        long t = System.currentTimeMillis();
        log.info(11, userName, name);
        try
        {
            // A non-null converter means the document is in an older format; the converted copy is
            // kept for isConverted and getConvertedDocument, and its root replaces el for the rest
            // of the compile.
            FlowConverter converter = FlowConverter.getInstance(doc);
            if ( converter != null )
            {
                String oldVersion = el.getAttribute("version");
                _convertedDocument = converter.convert(doc);
                el = _convertedDocument.getDocumentElement();
                log.debug(1, oldVersion, converter.getVersion());
            }
            // The root, after any conversion, must be a Project element, otherwise 2001 is thrown.
            if ( !isFlowNode(el, "Project") )
                throw new CompileException(2001, new QName(el));
            processProject(el, user);
            // A project that ends up with no flows is rejected with 2009, even though failures of
            // single flows were only warnings.
            if ( _project.getFlowCount() == 0 )
                throw new CompileException(2009);
            return _project;
        }
        finally
        {
            // Logs the project id, or the raw name attribute when the project object was never
            // created.
            log.info(12, (_project==null)?name:_project.getProjectId().toString(),
                    Long.toString(System.currentTimeMillis()-t));
        }
    }


    private void processProject(Element el, User user) throws CompileException
    {
        logElement(el);
        String userName = AACUtil.getCanonicalName(user);
        String name = el.getAttribute("name");
        String filename = el.getAttribute("filename");
        if ( name.length() == 0 )
            onError(2011, new QName(el), "name");
        if ( filename.length() == 0 )
            onError(2011, new QName(el), "filename");
        // The id is built from the canonical user name and the name attribute, and it carries the
        // filename so that the base directory can later be derived for external variable files.
        ProjectId id = new ProjectId(userName, name);
        id.setFileName(filename);
        // Finding the id already in progress means that compilation has come back to this project
        // through its own references; all in-progress ids are reported with 1010 and the compile
        // is aborted.
        if ( _compilingProjects.contains(id) )
        {
            String projectIds = "";
            for ( ProjectId projectId : _compilingProjects )
            {
                projectIds += projectId + ", ";
            }
            // Drops the trailing ", " after the last id; the set cannot be empty here because it
            // contains id. With the ids u.A and u.B the text becomes "u.A, u.B", in the set's
            // iteration order.
            projectIds = projectIds.substring(0, projectIds.length() - 2);
            onError(1010, projectIds);
            throw new CompileException(
                1010, 
                projectIds);
        }
        // The id stays marked for the whole body and is removed in finally, so a failed compile
        // does not leave it blocking later compiles.
        _compilingProjects.add(id);
        try
        {
            _project = new Project(id, user);
            _subFlowInfo = new SubFlowCheckHelper(name);
            // Flows are only collected in this loop. As a result, every Property and External
            // element, wherever it appears among the children, is processed before any flow is
            // compiled.
            ArrayList<Element> flowList = new ArrayList<Element>(20);
            for ( Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if ( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element child = (Element)node;
                    if ( isFlowNode(child, "Flow") )
                        flowList.add(child);
                    else if ( isFlowNode(child, "Property") )
                        processProperty(child);
                    else if ( isFlowNode(child, "External") )
                        processExternal(child);
                    else if ( !isIgnoreNode(child) )
                        onWarning(1001, 0, new QName(child));
                }
            }
            // Runs after the property loop so that _logname and _bOutputDefault, set by the
            // LogName and OutputDefault properties, are in effect; the parent category is not
            // examined here.
            setupLog(CategoryName.getFlowCategoryName(_project.getOwnerName(), _project.getName()), _logname, _bOutputDefault, false);
            for ( int i=0;i<flowList.size();++i )
                processFlow(flowList.get(i));
            // Runs after all flows are compiled, so that references to flows of this same project
            // can be resolved.
            checkSubFlow();
            checkParallel();
        }
        finally
        {
            _compilingProjects.remove(id);
        }
    }

    /**
     * Applies one Property element to the project according to its name attribute; names not
     * handled here only produce warning 1003.
     */
    private void processProperty(Element el)
    {
        logElement(el);
        String name = el.getAttribute("name");
        if ( name.length() == 0 )
            onError(2011, new QName(el), "name");
        else if ( name.equals("Variables") || name.equals("SessionVariables") )
        {
            // Variables and SessionVariables share the same parsing and differ only in the target
            // list.
            VariableList list = (name.equals("Variables"))?_project.getProjectVariables():_project.getSessionVariables();
            processVariables(el, list, name);
        }
        else if ( name.equals("SystemVariables") )
        {
            // System variables are only validated; nothing is stored for them.
            for ( Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if ( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element child = (Element)node;
                    if ( isFlowNode(child, "Variable") )
                        processSystemVariable(child);
                    else if ( !isIgnoreNode(child) )
                        onWarning(1001, 0, new QName(child));
                }
            }
        }
        else if ( name.equals("CacheType") )
        {
            ProjectId id = _project.getProjectId();
            // Changes the cache type on the id held by the project; any text other than false,
            // always or init becomes CACHE_TRUE.
            id.setCacheType(ProjectId.strToCacheType(DOMUtil.getChildText(el)));
        }
        else if ( name.equals("Exception") )
        {
            String str = DOMUtil.getChildText(el);
            if ( str != null )
            {
                ExceptionProperty prop = new ExceptionProperty("Exception");
                prop.setValue(str);
                _project.setExceptionProperty(prop);
                // Registered with null flow and property names so that the sub-flow check includes
                // the exception target.
                _subFlowInfo.addSubFlowProperty(null, null, prop);
            }
        }
        else if ( name.equals("LogLevel") )
        {
            // LogNameの処理で参照する
        }
        else if ( name.equals("LogName") )
        {
            String str = DOMUtil.getChildText(el);
            Level level = null;
            // With the inherit marker the level stays null and _logname is left unchanged.
            if ( LOG_INHERIT.equals(str) )
            {
                _project.setInheritLogSetting(true);
            }
            else
            {
                _logname = str;
                // Looks for the LogLevel property among all siblings, so it is found whether it
                // comes before or after LogName; only the first match is used because of the
                // break.
                Node parentNode = el.getParentNode();
                for (Node node = parentNode.getFirstChild(); node != null; node = node.getNextSibling() )
                {
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element child = (Element)node;
                        if (isFlowNode(child, "Property") && "LogLevel".equals(child.getAttribute("name")))
                        {
                            String levelStr = DOMUtil.getChildText(child);
                            // A missing LogLevel or "default" leaves the level null; text that
                            // Level cannot parse falls back to INFO.
                            if ( levelStr != null && !levelStr.equals("default") )
                            {
                                level = Level.toLevel(levelStr, Level.INFO);
                            }
                            break;
                        }
                    }
                }
            }
            String cat = CategoryName.getFlowCategoryName(_project.getOwnerName(), _project.getName());
            com.pelvonia.log.Logger log = com.pelvonia.log.Logger.getLogger(cat, ALogger.getFactory());
            // Sets the level of the project's flow log category, which is the same category
            // setupLog configures later in processProject.
            log.setLevel(level);
        }
        else if ( name.equals("OutputDefault") )
        {
            // Boolean.valueOf yields true only for "true" in any letter case; a missing text gives
            // false.
            _bOutputDefault = Boolean.valueOf(DOMUtil.getChildText(el)).booleanValue();
        }
        else if ( name.equals("AllowInvoke") )
        {
            String v = DOMUtil.getChildText(el);
            if ( v != null )
                _project.setAllowInvoke(v);
        }
        else
        {
            onWarning(1003, 1, "Project", name);
        }
    }

    private void processVariables(Element el, VariableList list, String name)
    {
        for ( Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                Element child = (Element)node;
                if ( isFlowNode(child, "Variable") )
                    processVariable(child, list, name);
                else if ( !isIgnoreNode(child) )
                    onWarning(1001, 0, new QName(child));
            }
        }
    }

    /**
     * Each flow gets a fresh FlowCompiler that shares this compiler's error and order-check
     * handlers.
     */
    private void processFlow(Element el)
    {
        logElement(el);
        String name = el.getAttribute("name");
        if ( name.length() == 0 )
        {
            onError(2011, new QName(el), "name");
            return;
        }
        FlowCompiler compiler = new FlowCompiler(this, _project);
        compiler.setErrorHandler(getErrorHandler());
        compiler.setOrderCheckHandler(getOrderCheckHandler());
        try
        {
            compiler.compile(el);
        }
        catch ( CompileException e )
        {
            log.error(e.getFormatMessage());
            onWarning(1021, 1, name);
        }
    }

    private void processExternal(Element el)
    {
        try 
        {
        	// External variable definitions need the plan-standard license; without it error 9004
        	// is reported and the element is skipped.
        	ALM.check("plan-standard");
        } 
        catch (LicenseException e)
        {
        	onError(9004);
            return;
        }
        
        logElement(el);
        
        String filepath = el.getAttribute("filepath");
        String name = el.getAttribute("name");
        
        if ( filepath.length() == 0 )
        {
            onError(2011, new QName(el), "filepath");
            return;
        }
        
        if ( name.length() == 0 )
        {
            onError(2011, new QName(el), "name");
            return;
        }

        // A second definition is rejected with 2015 when its file path matches a registered key or
        // its name matches the name of a registered variable group.
        Map<String, ExternalVariables> extVariesMap = _project.getExternalVariablesMap();
        if (extVariesMap != null)
        {
            Iterator<Map.Entry<String, ExternalVariables>> it = extVariesMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, ExternalVariables> entry = it.next();
                
                String key = entry.getKey();
				ExternalVariables value = entry.getValue();
                
                /* コンパイルしようとしている外部変数ファイルの定義がキャッシュされている外部変数ファイル定義の
                       キーと一致していたら同じファイルの外部変数定義情報が登録されようとしているということになるのでエラーとする */
                if (key.equals(filepath))
                {
                    onError(2015, filepath, name);
                    return;
                }
                /* ファイルが一致しない場合でも変数群名が一致するかを確認する */
                else {
                    /* 既定義変数群名チェック:
                     *  　既に同名の外部変数群がコンパイルされている場合は名前が被っている訳だからエラーとする
                     */
                    ExternalVariables extVars = value;
                    if ( extVars._getVariablesName().equals(name) ) {
	                    onError(2015, filepath, name);
	                    return;
                    }
                }
            }
        }
        
        
        try
        {
            // The definition loaded from the file path, relative to the project's base directory,
            // is compared with the one compiled from the element; a mismatch gives 2056. When they
            // agree, the loaded definition, not the compiled one, is registered under the file
            // path.
            ExternalVariables origin = FlowEngine.getExternalVariablesManager().getVariables(_project.getOwner(), _project.getBaseDirectory(), filepath);
            ExternalVariablesCompiler compiler = new ExternalVariablesCompiler();
            ExternalVariables copy = compiler.compile(el);
             
            if( !ExternalVariablesUtil.isExecutable(origin, copy)) {
                onError(2056, filepath);
                return;
            }
            
            _project.addExternalVariables(filepath, origin);
        }
        catch ( IOException e )
        {
            onError(e);
        }
        catch ( CompileException e )
        {
            onError(e);
        }
    }

    private void processSystemVariable(Element el)
    {
        logElement(el);
        String name = el.getAttribute("name");
        if ( name.length() == 0 )
        {
            onError(2011, new QName(el), "name");
            return;
        }
        // Names that SystemVariables does not support are reported with 2049.
        if ( !SystemVariables.isSupported(name) )
        {
            onError(2049,  name);
            return;
        }
    }

    SubFlowCheckHelper getSubFlowInfo()
    {
        return _subFlowInfo;
    }

    /**
     * The list is created on the first add; checkParallel does nothing when no component was ever
     * added.
     */
    void addLoopParallelComponent(LoopParallelComponent component)
    {
        if ( _parallelList == null )
            _parallelList = new ArrayList<LoopParallelComponent>();
        _parallelList.add(component);
    }

    /**
     * Keyed by component full name, a later property replaces an earlier one. checkParallel looks
     * up each added component's property under its full name.
     */
    void addParallelComponentProperty(String componentFullName, SubFlowProperty prop)
    {
        if ( _parallelPropMap == null )
            _parallelPropMap = new HashMap<String, SubFlowProperty>();
        _parallelPropMap.put(componentFullName, prop);
    }

    /**
     * Runs in two passes. The first checks each referenced project.flow for existence and for
     * checkpoint use. The second checks that the variables of each sub-flow component match those
     * of its target flow.
     */
    private void checkSubFlow() throws CompileException
    {
        ProjectManager pm = FlowEngine.getProjectManager();
        String ownername = _project.getProjectId().getOwnerName();
        List<SubFlowCheckHelper.Entry> props = _subFlowInfo.getPropertyList();
        if ( props != null )
        {
            for ( int i=0;i<props.size();++i )
            {
                SubFlowCheckHelper.Entry entry = props.get(i);
                String pname = entry.getReferredProjectName();
                String fname = entry.getReferredFlowName();
                Project project = null;
                boolean bExist = false;
                // A reference to this project is resolved against the flows compiled so far. Other
                // projects are checked through the ProjectManager, which is given the in-progress
                // ids.
                if ( pname.equals(_project.getProjectId().getName()) )
                {
                    bExist = _project.exists(fname);
                    project = _project;
                }
                else
                {
                    ProjectId id = new ProjectId(ownername, pname);
                    bExist = pm.exists(id, fname, _compilingProjects);
                    project = pm.getProject(id, false);
                }
				if (project != null) {
					Flow flow = project.getFlow(fname);
					if (flow != null) {
						try {
							// When the target flow's start component has checkpoints enabled, each
							// referring entry flagged for it gets 2604; if the license check
							// throws, 9003 is reported instead.
							if (flow.getStartComponent().isEnableCheckPoint()) {
								for (int j = 0; j < entry.size(); ++j) {
									if (entry.isNeedCheckPointCompileCheck(j)) {
										onError(2604, 
												entry.getFlowName(j), entry.getPropertyName(j), pname + "." + fname);
									}
								}
							}
						} catch ( LicenseException le ) {
						    onError(9003);
						}
					}
				}
				// A missing target is reported with 2051 only for the entries flagged to check it,
				// naming the target as project.flow.
				if ( !bExist )
				{
					for (int j = 0; j < entry.size(); ++j)
					{
						if (entry.isCheckTargetFlow(j))
						{
							onError(2051,
									entry.getFlowName(j), entry.getPropertyName(j),
								pname + "." + fname);
                    }
                }
            }
        }
        }
        List<SubFlowComponent> compos = _subFlowInfo.getComponentList();
        if ( compos != null )
        {
            for ( int i=0;i<compos.size();i++ )
            {
                SubFlowComponent component = compos.get(i);
                SubFlowProperty prop = component.getSubFlowProperty();
                String pname = prop.getProjectName();
                // A sub-flow property with no project name refers to the current project.
                if ( pname == null )
                    pname = _project.getProjectId().getName();
                String fname = prop.getFlowName();
                ProjectId id = new ProjectId(ownername, pname);
                Project project = null;
                if ( pname.equals(_project.getProjectId().getName()) )
                {
                    project = _project;
                }
                else
                {
                    project = pm.getProject(id, false);
                }
                VariableList vl = null;
                if ( project != null )
                {
                    Flow flow = project.getFlow(fname);
                    if ( flow != null )
                        vl = flow.getVariables();
                }
                else
                {
                    // When the target project is not loaded, only the variables of the target flow
                    // are compiled; a failure is swallowed and leaves vl null.
                    SubFlowVariableCompiler compiler = new SubFlowVariableCompiler();
                    try
                    {
                        vl = compiler.compile(id, fname);
                    }
                    catch ( CompileException e )
                    {
                    }
                }
                // Warning 1008 covers an unloaded project whose variables could not be compiled as
                // well as a loaded project without the named flow.
                if ( vl == null )
                {
                    onWarning(1008, 1, id);
                }
                else
                {
                    // Each extended property of the component must name a variable of the target
                    // flow, otherwise 2052 names the owning flow, the component and the property.
                    Iterator<String> it = component.getExtendPropertyMap().keySet().iterator();
                    while ( it.hasNext() )
                    {
                        String propname = it.next();
                        if ( vl.getValue(propname) == null )
                        {
                            onError(2052,
                                component.getOwnerFlow().getName(),
                                component.getName(), propname);
                        }
                    }
                    component.checkVariables(vl);
                }
            }
        }
    }
    
    /**
     * Resolves each loop-parallel component's target flow the same way checkSubFlow does. A target
     * that itself contains a parallel component is reported with 2701, and a target whose
     * variables cannot be found gives warning 1009.
     */
    private void checkParallel() throws CompileException
    {
        if ( _parallelList != null )
        {
            ProjectManager pm = FlowEngine.getProjectManager();
            String ownername = _project.getProjectId().getOwnerName();
            for ( LoopParallelComponent component : _parallelList )
            {
                SubFlowProperty prop = _parallelPropMap.get(component.getFullName());
                String pname = prop.getProjectName();
                if ( pname == null )
                    pname = _project.getProjectId().getName();
                ProjectId id = new ProjectId(ownername, pname);
                Project project = null;
                if ( pname.equals(_project.getProjectId().getName()) )
                {
                    project = _project;
                }
                else
                {
                    project = pm.getProject(id, false);
                }
                String fname = prop.getFlowName();
                VariableList vl = null;
                if ( project != null )
                {
                    Flow flow = project.getFlow(fname);
                    if ( flow != null )
                    {
                    	vl = flow.getVariables();
                        if ( flow.hasParallelComponent() )
                            onError(2701,
                            		component.getOwnerProject().getName() + "." + component.getOwnerFlow().getName() + "." + component.getName());
                    }
                }
                else
                {
                    SubFlowVariableCompiler compiler = new SubFlowVariableCompiler();
                    try
                    {
                        vl = compiler.compile(id, fname);
                    }
                    catch ( CompileException e )
                    {
                    }
                    
                    // For an unloaded project, ParallelFlowCompiler reports whether the target
                    // flow has a parallel component. A CompileException is treated as a false
                    // result.
                    ParallelFlowCompiler pfCompiler = new ParallelFlowCompiler();
                    boolean parallelFlowCompilerResponse = false;
                    try {
                    	parallelFlowCompilerResponse= pfCompiler.compile(id, fname);
                    } catch ( CompileException e ) {
                    	
                    }
                    if (parallelFlowCompilerResponse) {
                        onError(2701,
                        		component.getOwnerProject().getName() + "." + component.getOwnerFlow().getName() + "." + component.getName());
                    }
                }
                if ( vl == null )
                {
                    onWarning(1009, 1, id);
                }
            }
        }
    }


    /**
     * True only after a compile in which a FlowConverter rewrote the document.
     */
    public boolean isConverted()
    {
        return _convertedDocument != null;
    }


    public Document getConvertedDocument()
    {
        return _convertedDocument;
    }


    /**
     * 
     * @param cat   カテゴリ名
     * @param logname   ログID
     * @param bOutputDefault   デフォルトのログにも出力するか
     * @param bCheckParent   親カテゴリのAppenderを確認するか
     */
    @SuppressWarnings("unchecked")
    public static void setupLog(String cat, String logname, boolean bOutputDefault, boolean bCheckParent) {
        // Stays null when logname is null or the log connection manager has no entry or appender
        // for it.
        Appender appender = null;
		if (null != logname) {
		    LogConnectionManager cm = FlowEngine.getConnectionManager().getLogConnectionManager();
		    LogSettingEntry entry = cm.getEntry(logname);
		    if ( null != entry && null != entry.getAppenderInstance() ) {
		        appender = entry.getAppenderInstance();
		    }
		}
        Category log = com.pelvonia.log.Logger.getLogger(cat, ALogger.getFactory());
        // Locked on the category so that concurrent setups of the same category do not interleave
        // their removals and additions.
        synchronized ( log )
        {
            Enumeration<Appender> it = log.getAllAppenders();
            if ( it.hasMoreElements() )
            {
                // 設定済みのuser.appender.XXXを外す
                ArrayList<Appender> list = new ArrayList<Appender>();
                while ( it.hasMoreElements() )
                {
                    Appender old = it.nextElement();
                    // Only appenders whose names start with user.appender. are removed, so a
                    // repeated setup replaces the previous user log and keeps any other appenders.
                    if ( old.getName().startsWith("user.appender.") )
                        list.add(old);
                }
                for ( int i=0;i<list.size();++i )
                    log.removeAppender(list.get(i));
            }
            if ( appender != null && bCheckParent )
            {
                // OutputDefaultを合わせる
                com.pelvonia.log.Category parent = log.getParent();
                if ( parent != null && parent.getAllAppenders().hasMoreElements() )
                {
                    // If the parent already has an appender of the same name and default output is
                    // wanted, the own appender is dropped; the parent then writes each message
                    // through additivity, so it is not written twice.
                    if ( bOutputDefault && parent.getAppender(appender.getName()) != null )
                        appender = null;
                    else
                        log.setAdditivity(false);
                }
            }
            if ( appender != null )
            {
            	log.addAppender(appender);
            }
            // Messages also go to parent categories when no own appender was added or default
            // output is requested; with a named log and OutputDefault false, they go only to that
            // log.
            log.setAdditivity(appender==null||bOutputDefault);
        }
    }

}
