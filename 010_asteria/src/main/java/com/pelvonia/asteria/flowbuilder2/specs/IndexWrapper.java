/*
 * Collects everything a documentation run indexes and answers the cross-reference questions its
 * pages ask. addObject groups objects by runtime class name, and the counts and lists are read
 * back by class. Flow and function name lists are fetched from the project and function-library
 * providers once per project or library and then kept. The link builders turn a project and flow,
 * a library and function, or a property value into a relative page path of the form dir/Fn.html,
 * where n is the 1-based position in the provider's name list. Connection links also record each
 * referencing component, and getConnections returns these grouped and sorted.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.QueueConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.property.ConnectionProperty;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.provider.SourceInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IndexWrapper {
	private RootContext _root;
	private String _title;
	/**
	 * Keyed by the fully qualified class name of each added object; each value is the list of
	 * added objects of that exact class.
	 */
	private Map _map = new HashMap();
	private Cache _cache = new Cache();
	/**
	 * Name lists are cached per library file path and per project; entries are never removed, so
	 * later provider changes are not seen.
	 */
	private Map<String,List> _funcNameMap = new HashMap<String,List>();
	private Map<String, List> _flowNameMap = new HashMap<String, List>();
	/**
	 * Filled only as a side effect of getConnectionHref, which adds one reference per call.
	 */
	private Map<ConnectionEntry, List<ConnectionReference>> _connectionMap = new HashMap<ConnectionEntry, List<ConnectionReference>>();	
	
	public IndexWrapper(RootContext root, String title) {
		_root = root;
		_title = title;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public RootContext getRootContext() {
		return _root;
	}
	
	/**
	 * Grouping uses the exact runtime class, so a subclass instance is filed under its own name
	 * and not under the class the getters ask for.
	 */
	public void addObject(Object o) {
		if(o == null) return;
		
		String key = o.getClass().getName(); // FQN
		List list = (List)_map.get(key);
		if(list == null) {
			list = new ArrayList();
			_map.put(key, list);
		}
		
		list.add(o);
	}
	
	/**
	 * Returns null when nothing of that class was added; the list getters below pass that null on.
	 */
	private List getTargetList(Class clazz) {
		return (List)_map.get(clazz.getName());
	}
	
	private int getTargetCount(Class clazz) {
		List list = getTargetList(clazz);
		return list == null ? 0 : list.size();
	}
	
	public int getProjectCount() {
		return getTargetCount(ProjectNode.class);
	}
	
	public int getFunctionLibCount() {
		return getTargetCount(FunctionLibNode.class);
	}
	
	public int getExternalVariablesCount() {
		return getTargetCount(ExternalVariablesNode.class);
	}
	
	public int getTriggerCount() {
		return getTargetCount(TriggerWrapper.class);
	}
	
	public int getDefSetCount() {
		return getTargetCount(AspectNode.class);
	}
	
	/**
	 * Sums every group, triggers included, counting one per object.
	 */
	public int getObjectCount() {
		int ret = 0;
		
		for(Iterator it = _map.values().iterator(); it.hasNext(); ) {
			List list = (List)it.next();
			ret += list.size();
		}
		
		return ret;
	}
	
	/**
	 * All triggers together count as a single task, while every other object counts on its own;
	 * e.g. 2 projects and 5 triggers give 3.
	 */
	public int getTaskCount() {
		int ret = 0;
		
		for(Iterator it = _map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry)it.next();
			Object key = entry.getKey();
			List list = (List)entry.getValue();
			
			if(key.equals(TriggerWrapper.class.getName())) {
				++ret;
			} else {
				ret += list.size();
			}
		}
		
		return ret;
	}
	
	/**
	 * Counts distinct connection entries referenced so far, so the number depends on which
	 * getConnectionHref calls have already run.
	 */
	public int getConnectionCount() {
		return _connectionMap.size();
	}
	
	public List getProjects() {
		return getTargetList(ProjectNode.class);
	}
	
	public List getFunctionLibs() {
		return getTargetList(FunctionLibNode.class);
	}
	
	public List getExternalVariables() {
		return getTargetList(ExternalVariablesNode.class);
	}
	
	/**
	 * Only paths with a '/' after the first character and not ending in '/' are checked against
	 * the registered external-variables files. For example, a/b.xml must match a file path
	 * exactly, while b.xml or /b.xml returns true without any check.
	 */
	public boolean isExistExternalVariableDir(String path) {
		
		if (path.indexOf("/") > 0 && path.lastIndexOf("/") < path.length() - 1) {
			List list = getExternalVariables();
			
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ExternalVariablesNode node = (ExternalVariablesNode) list.get(i);
					String filePath =node.getFilePath();
					
					if (path.equals(filePath)) {
						return true;
					}
				}
			}			
			
			return false;
		}
		
		return true;
		
	}
	
	public List getTriggers() {
		return getTargetList(TriggerWrapper.class);
	}
	
	public List getDefSets() {
		return getTargetList(AspectNode.class);
	}
	
	/**
	 * A null argument, or no triggers added, gives an immutable empty list; otherwise the result
	 * is a new list of the triggers whose project and flow names both match.
	 */
	public List getTriggers(String project, String flow) {
		if(project == null || flow == null) return Collections.EMPTY_LIST;
		
		List list = getTriggers();
		if(list == null) return Collections.EMPTY_LIST;
		
		List ret = new ArrayList(list.size());
		for(int i = 0; i < list.size(); ++i) {
			TriggerWrapper tw = (TriggerWrapper)list.get(i);
			if(project.equals(tw.getProjectName()) &&
				flow.equals(tw.getFlowName()))
			{
				ret.add(tw);
			}
		}
		
		return ret;
	}
	
	public Map<ConnectionEntry, List<ConnectionReference>> getConnections(){
		// Collections.sort is stable, so the three passes make the last key primary. The result
		// puts entries that are not user-defined first, then orders by connection type, then by
		// name ignoring case.
		ArrayList<ConnectionEntry> al = new ArrayList(_connectionMap.keySet());
		Collections.sort(al, new Comparator<ConnectionEntry>(){
			public int compare(ConnectionEntry c1, ConnectionEntry c2) {
				return (c1.getName().toLowerCase().compareTo((c2.getName().toLowerCase())));
			}
		});
		Collections.sort(al, new Comparator<ConnectionEntry>(){
			public int compare(ConnectionEntry c1, ConnectionEntry c2) {
				return (c1.getConnectionType().compareTo(c2.getConnectionType()));
			}
		});
		Collections.sort(al, new Comparator<ConnectionEntry>(){
			public int compare(ConnectionEntry c1, ConnectionEntry c2) {
				boolean b1 = c1.isUserDefined();
				boolean b2 = c2.isUserDefined();
				
				if (!b1) {
					if (!b2)
						return 0;
					else
						return -1;
				} else {
					if (!b2)
						return 1;
					else
						return 0;
				} 
			}
		});
		
		// The LinkedHashMap keeps the sorted order for iteration; its reference lists are the same
		// ones held in _connectionMap.
		Map<ConnectionEntry, List<ConnectionReference>> sortedConnections = new LinkedHashMap<ConnectionEntry, List<ConnectionReference>>();
		for(ConnectionEntry entry : al){
			sortedConnections.put(entry, _connectionMap.get(entry));
		}
		
		return sortedConnections;
	}
	
	/**
	 * Drops the text from the last '.' onward, turns '/' into '_', and turns every space into '_'
	 * only when the name starts or ends with one. For example, proj/main.prj gives proj_main, and
	 * " a b.x" gives _a_b.
	 */
	public static String getDirectoryName(String filepath) {
		int idx = filepath.lastIndexOf('.');
		if(idx != -1) filepath = filepath.substring(0, idx);
		
		// '/' 를 다른것으로 바꾸어야 파일을 정상적으로 생성할 수 있다.
		filepath = filepath.replace ('/', '_');
		
		// 디렉토리 생성시 이름의 첫글자든 마지막글자든 SPACE가 있는 경우 trim하고 생성하기 때문에 못찾는 문제발생, 처음부터 trim된 상태로 명칭들을 생성하기 위해서 추가
		if (filepath.charAt(0) == ' ' || filepath.charAt(filepath.length() -1) == ' ') {
			filepath = filepath.replace (' ', '_');
		}
		
		return filepath;
	}
	
	public static String getDirectoryName(FileNode node) {
		String filepath = node.getFilePath();
		return getDirectoryName(filepath);
	}
	
	/**
	 * A null or empty project, or a missing manager or provider, returns an immutable empty list
	 * that is not cached. A fetched list is cached and is a fixed-size view over the provider's
	 * array.
	 */
	public List getFlowNames(String project) {
		if(project == null || project.length() == 0) return Collections.EMPTY_LIST;

		List ret = (List)_flowNameMap.get(project);
		if(ret != null) return ret;
		
		ProjectManager pm = (ProjectManager)_root.getProjectManager();
		if(pm == null) return Collections.EMPTY_LIST;
		ProjectListProvider provider = pm.getProjectListProvider();
		if(provider == null) return Collections.EMPTY_LIST;
		String[] flows = provider.getFlowNames(project);

		ret = Arrays.asList(flows);
		_flowNameMap.put(project, ret);
		
		return ret;
	}
	
	public List getFunctionNames(String libFilePath) {
		if(libFilePath == null || libFilePath.length() == 0) {
			return Collections.EMPTY_LIST;
		}
		
		List ret = (List)_funcNameMap.get(libFilePath);
		if(ret != null) return ret;
		
		FunctionLibManager fm = (FunctionLibManager)_root.getFunctionLibManager();
		if(fm == null) return Collections.EMPTY_LIST;
		FunctionLibListProvider provider = fm.getFunctionLibListProvider();
		if(provider == null) return Collections.EMPTY_LIST;
		String[] funcs =
			provider.getFunctionList(new SourceInfo(2, libFilePath));
		
		ret = Arrays.asList(funcs);
		_funcNameMap.put(libFilePath, ret);
		
		return ret;
	}
	
	/**
	 * An exact path match is tried first. Failing that, a library whose path ends in /libPath is
	 * used, and libPath becomes its full path so the name lookup uses that file's key. For
	 * example, with libs/util.lib registered and a match on the third function name, util.lib
	 * gives libs_util/F3.html.
	 */
	public String getFunctionHref(String libPath, String func) {
		if(libPath == null || func == null) return "";
		
		List list = getFunctionLibs();
		if(list == null) return "";
		String dir = null;
		
		for(int i = 0; i < list.size(); ++i) {
			FunctionLibNode node = (FunctionLibNode)list.get(i);
			if(libPath.equals(node.getFilePath())) {
				dir = getDirectoryName(node);
				break;
			}
		}

		if(dir == null) {
			for(int i = 0; i < list.size(); ++i) {
				String subDirPath = "/" + libPath;
				FunctionLibNode node = (FunctionLibNode)list.get(i);
				if(node.getFilePath().endsWith(subDirPath)) {
					dir = getDirectoryName(node);
					libPath = node.getFilePath();
					break;
				}
			}
		}
		
		if(dir == null) return "";

		List funcs = getFunctionNames(libPath);		
		for(int i = 0; i < funcs.size(); ++i) {
			String funcName = (String)funcs.get(i);
			if(funcName.equals(func)) {
				return dir + "/F" + Integer.toString(i + 1) + ".html";
			}
		}
		
		return "";
	}
	
	/**
	 * The directory comes from the first project node with that name, and the page number comes
	 * from the flow's position in the provider's flow list; any missing piece gives an empty
	 * string.
	 */
	public String getHref(String project, String flow) {
		if(project == null || flow == null) return "";
		
		List list = getProjects();
		if(list == null) return "";
		String dir = null;
		
		for(int i = 0; i < list.size(); ++i) {
			ProjectNode node = (ProjectNode)list.get(i);
			if(project.equals(node.getProjectName())) {
				dir = getDirectoryName(node);
				break;
			}
		}
		
		if(dir == null) return "";

		ProjectManager pm = (ProjectManager)_root.getProjectManager();
		if(pm == null) return "";
		ProjectListProvider provider = pm.getProjectListProvider();
		if(provider == null) return "";
		List flows = getFlowNames(project);
		if(flows == null) return "";
		
		for(int i = 0; i < flows.size(); ++i) {
			if(flow.equals(flows.get(i))) {
				return dir + "/F" + Integer.toString(i + 1) + ".html";
			}
		}
		
		return "";
	}
	
	/**
	 * A value of the form project<TAB>flow names another project, and the reserved system project
	 * marker yields no link; a value without a tab is a flow in ownerProject.
	 */
	public String getHref(String ownerProject, Property prop) {
		if(!Util.isSubFlowProperty(prop)) return "";
		
		String value = (String)prop.getValueAsString();
		if(value == null || value.length() == 0) return "";
		

		String project = null;
		String flow = null;
		
		int idx = value.indexOf('\t');
		if(idx != -1) {
			project = value.substring(0, idx);
			flow = value.substring(idx + 1);
			
			if("@$@system@$@".equals(project)) return "";
		} else {
			project = ownerProject;
			flow = value;
		}		
		
		return getHref(project, flow);
	}
	
	public String getFunctionHref(String libPath, Property prop) {
		if(!Util.isSubFunctionProperty(prop)) return "";
		
		String value = (String)prop.getValueAsString();
		if(value == null || value.length() == 0) return "";
		
		return getFunctionHref(libPath, value);
	}
	
	/**
	 * Each call records the component as a reference to the resolved connection entry, so calling
	 * it twice for one component lists it twice. It returns empty when the property is not a
	 * connection, has no value, or no provider or entry is found, but after an IOException it
	 * still returns the anchor. The URL embeds getHref, so an unresolved flow leaves
	 * ../project/#componentId.
	 */
	public String getConnectionHref(String project, String flow, String componentId, String componentName, Property prop){
		if(!Util.isConnectionProperty(prop)) return "";
		
		String connectionName = (String)prop.getValueAsString();
		if(connectionName == null) return "";
		// Relies on the property being a PropertyDecorator over a ConnectionProperty; any other
		// shape throws ClassCastException here.
		String connectionType = ((ConnectionProperty)((PropertyDecorator)prop).getWrappedProperty()).getConnectionType();
			
		try {
			if (_root.getConnectionProvider() == null) return "";
			ConnectionEntry entry = _root.getConnectionProvider().getConnectionEntry(connectionType, connectionName);
			
			if (entry == null) return "";
			String url = "../project/" + getHref(project, flow) + "#" + componentId;
			String componentPath = project + "." +flow + "." + componentName;
			List<ConnectionReference> referenceList = _connectionMap.get(entry);
			if (referenceList == null) referenceList = new ArrayList<ConnectionReference>();
							
			referenceList.add(new ConnectionReference(url, componentPath)); 
			_connectionMap.put(entry, referenceList);	
			
			// ConnectionType이 QueueConnection Type인 경우에 Connection Entry에 입력된 JNDI Name 도 분석 대상으로 추가함.	
			if (connectionType.equals("QueueConnection")) {
				// The JNDI entry found by that name gets the same reference, so the component is
				// listed under both connections.
				String jndi = ((QueueConnectionEntry) (Object) entry).getJNDIName();
				if(!(jndi == null || jndi.isEmpty())){
					ConnectionEntry jndiEntry = _root.getConnectionProvider().getConnectionEntry("JNDIConnection", jndi);
					if(jndiEntry != null) {
						List<ConnectionReference> jndiReferenceList = _connectionMap.get(jndiEntry);
						if(jndiReferenceList == null) jndiReferenceList = new ArrayList<ConnectionReference>();
						jndiReferenceList.add(new ConnectionReference(url, componentPath));
						_connectionMap.put(jndiEntry, jndiReferenceList);
					}
				}
			}
		} catch(IOException ie) {
			ie.printStackTrace();
		}
		
		// The anchor is connectionType_connectionName on connections.html, e.g.
		// QueueConnection_orders.
		return "connections.html#" + connectionType + "_" + connectionName;
	}
	
	public String getFirstPagePath() {
		return "list.html";
	}
	
	public Cache getCache() { return _cache; }

	/*******************************************
		형상관리.
	 ******************************************/
	public boolean isVersionControl() {
		// History is available only when the root is a HomeNode that reports version control.
		return _root instanceof HomeNode &&
			((HomeNode)_root).isVersionControl();
	}
	
	/**
	 * Returns null when not under version control or when the command fails with an IOException; a
	 * startRevision of 0 or less leaves the Log at its default start.
	 */
	public List getHistory(long startRevision) {
		if(!isVersionControl()) return null;
		
		FileManager fm = ((HomeNode)_root).getFileManager();
		try {		
			Log log = new Log();
			if( startRevision > 0 ) {
				log.setStartRevision( startRevision );
			}
			
			CommandResult ret = fm.versionControl( log );				
			return ret.getList();
		} catch(IOException e) {
			return null;
		}
	}

}
