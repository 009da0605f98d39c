/*
 * Collects the objects that make up a generated spec index, grouped by runtime class, and serves
 * counts, lists and relative HTML links between the index pages. Links to flows and functions join
 * a directory name taken from a node's file path with an "F<n>.html" page, where n is the 1-based
 * position in a name list from the project or function-library provider; these name lists are
 * cached per project or library path. The connection-property methods resolve entries through the
 * root context's connection provider. setConnectionMap and getFunctionLibHref record which
 * components use each connection, and getConnections returns those records sorted. Version-control
 * history is read through the home node's file manager.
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
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.ConnectionProperty;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.provider.SourceInfo;
import com.pelvonia.asteria.util.StringUtil;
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
import java.util.Objects;

public class IndexWrapper {
    private RootContext _root;
    private String _title;
    /**
     * Maps a runtime class name to the objects added with exactly that class. Every count and list
     * getter reads from here, so a subclass instance is filed under its own class name, not under
     * its parent's.
     */
    private Map _map = new HashMap();
    private Cache _cache = new Cache();
    /**
     * Caches function names per library file path. An entry is filled on first lookup and never
     * cleared, so this instance keeps serving the first result it got.
     */
    private Map<String, List> _funcNameMap = new HashMap();
    /**
     * Caches flow names per project name, filled and kept the same way as the function-name cache.
     */
    private Map<String, List> _flowNameMap = new HashMap();
    /**
     * Filled only by setConnectionMap and getFunctionLibHref. getConnectionCount and
     * getConnections see only the usages those calls have recorded so far.
     */
    private Map<ConnectionEntry, List<ConnectionReference>> _connectionMap = new HashMap<>();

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

    public void addObject(Object obj) {
        // Null is ignored, so it never creates a group.
        if (obj == null) return;

        String key = obj.getClass().getName();
        List list = (List) _map.get(key);
        if (list == null) {
            list = new ArrayList();
            _map.put(key, list);
        }
        list.add(obj);
    }

    private List getTargetList(Class clazz) {
        return (List) _map.get(clazz.getName());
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
     * Sums the group sizes of every class added, whatever that class is.
     */
    public int getObjectCount() {
        int ret = 0;
        Iterator it = _map.values().iterator();
        while (it.hasNext()) {
            List list = (List) it.next();
            ret += list.size();
        }
        return ret;
    }

    /**
     * Each non-trigger object counts once, and all triggers together count once. For example, 2
     * projects, 1 function library and 4 triggers give 2 + 1 + 1 = 4.
     */
    public int getTaskCount() {
        int ret = 0;
        Iterator it = _map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            List list = (List) entry.getValue();
            if (key.equals(TriggerWrapper.class.getName())) {
                ret++; // all triggers together count as one task
            } else {
                ret += list.size();
            }
        }
        return ret;
    }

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

    //Paths without a proper subdirectory part are treated as existing;
    //otherwise the path must match a known external variables file.
    public boolean isExistExternalVariableDir(String path) {
        // The lookup runs only when a slash sits after the first character and before the last.
        // "vars", "/vars" and "dir/" return true at once, while "dir/vars" must equal a registered
        // file path.
        if (!(path.indexOf("/") > 0 && path.lastIndexOf("/") < path.length() - 1)) {
            return true;
        }

        List list = getExternalVariables();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ExternalVariablesNode node = (ExternalVariablesNode) list.get(i);
                String filePath = node.getFilePath();
                if (path.equals(filePath)) return true;
            }
        }
        return false;
    }

    public boolean isExternalVariableAtRootDir(String path) {
        // Any slash puts the path in a subdirectory. A slash-free path must still equal a
        // registered external-variables file path.
        if (path.indexOf("/") != -1) return false;

        List list = getExternalVariables();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ExternalVariablesNode node = (ExternalVariablesNode) list.get(i);
                String filePath = node.getFilePath();
                if (path.equals(filePath)) return true;
            }
        }
        return false;
    }

    public List getTriggers() {
        return getTargetList(TriggerWrapper.class);
    }

    public List getDefSets() {
        return getTargetList(AspectNode.class);
    }

    public List getTriggers(String project, String flow) {
        // A null project or flow yields the shared immutable empty list rather than null.
        if (!(project != null && flow != null)) {
            return Collections.EMPTY_LIST;
        }

        List list = getTriggers();
        if (list == null) {
            return Collections.EMPTY_LIST;
        }

        // A trigger is kept only when both its project name and its flow name match, in the order
        // the triggers were added.
        List ret = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            TriggerWrapper tw = (TriggerWrapper) list.get(i);
            if (project.equals(tw.getProjectName()) && flow.equals(tw.getFlowName())) {
                ret.add(tw);
            }
        }
        return ret;
    }

    public Map<ConnectionEntry, List<ConnectionReference>> getConnections() {

        // Collections.sort is stable, so across the three passes the last key becomes the primary
        // one. The order is predefined entries first, then connection type, then name ignoring
        // case; for example, predefined (type B, "z"), user-defined (A, "b") and user-defined (A,
        // "a") end up as z, a, b.
        ArrayList<ConnectionEntry> al = new ArrayList<>(_connectionMap.keySet());

//sort by connection name in ascending order
        Collections.sort(al, new Comparator<ConnectionEntry>() {
            public int compare(ConnectionEntry c1, ConnectionEntry c2) {
                return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
            }
        });

//sort by connection type
        Collections.sort(al, new Comparator<ConnectionEntry>() {
            public int compare(ConnectionEntry c1, ConnectionEntry c2) {
                return c1.getConnectionType().compareTo(c2.getConnectionType());
            }
        });

//sort predefined before user-defined
        Collections.sort(al, new Comparator<ConnectionEntry>() {
            public int compare(ConnectionEntry c1, ConnectionEntry c2) {
                boolean b1 = c1.isUserDefined();
                boolean b2 = c2.isUserDefined();
                if (!b1) {
                    //c1 is predefined
                    if (!b2) return 0;
                    else return -1;
                } else { //user-defined
                    if (!b2) return 1;
                    else return 0;
                }
            }
        });

        // The LinkedHashMap keeps the sorted order for callers. Its values are the same list
        // objects held in _connectionMap.
        Map<ConnectionEntry, List<ConnectionReference>> sortedConnections = new LinkedHashMap<>();
        for (ConnectionEntry entry : al) {
            sortedConnections.put(entry, _connectionMap.get(entry));
        }
        return sortedConnections;
    }

    public static String getDirectoryName(String filepath) {
        // Cuts the name at the last dot and turns slashes into underscores. Spaces are replaced
        // only when the name starts or ends with one: "lib/common.xfl" gives "lib_common", " a
        // b.xfl" gives "_a_b", and "a b.xfl" stays "a b".
        int idx = filepath.lastIndexOf('.');
        if (idx != -1) {
            filepath = filepath.substring(0, idx);
        }

        filepath = filepath.replace('/', '_');

        //leading or trailing spaces: replace all spaces
        if (filepath.charAt(0) == ' ' || filepath.charAt(filepath.length() - 1) == ' '){
            filepath = filepath.replace(' ', '_');
        }
        return filepath;
    }

    public static String getDirectoryName(FileNode node) {
        String filepath = node.getFilePath();
        return getDirectoryName(filepath);
    }

    public List getFlowNames(String project) {
        // Null or empty project names are neither looked up nor cached.
        if (project == null || project.length() == 0) {
            return Collections.EMPTY_LIST;
        }

        List ret = _flowNameMap.get(project);
        if (ret != null) {
            return ret;
        }

        // A missing manager or provider returns an empty list without caching it, so a later call
        // asks the provider again.
        ProjectManager pm = _root.getProjectManager();
        if (pm == null) {
            return Collections.EMPTY_LIST;
        }

        ProjectListProvider provider = pm.getProjectListProvider();
        if (provider == null) {
            return Collections.EMPTY_LIST;
        }

        String[] flows = provider.getFlowNames(project);
        // Arrays.asList gives a fixed-size list backed by the array. That same list is cached and
        // returned to every later caller for this project, so callers must not add or remove
        // elements.
        ret = Arrays.asList(flows);
        _flowNameMap.put(project, ret);
        return ret;
    }

    public List getFunctionNames(String libFilePath) {
        if (libFilePath == null || libFilePath.length() == 0) {
            return Collections.EMPTY_LIST;
        }

        // The cache key is the exact path string, so one library reached through two different
        // path spellings is fetched and cached twice.
        List ret = _funcNameMap.get(libFilePath);
        if (ret != null) {
            return ret;
        }

        FunctionLibManager fm = _root.getFunctionLibManager();
        if (fm == null) {
            return Collections.EMPTY_LIST;
        }

        FunctionLibListProvider provider = fm.getFunctionLibListProvider();
        if (provider == null) {
            return Collections.EMPTY_LIST;
        }

        String[] funcs = provider.getFunctionList(new SourceInfo(2, libFilePath));
        ret = Arrays.asList(funcs);
        _funcNameMap.put(libFilePath, ret);
        return ret;
    }

    public String getFunctionHref(String libPath, String func) {
        // Any failure returns "" rather than null, so callers can emit the result directly.
        if (!(libPath != null && func != null)) {
            return "";
        }

        List list = getFunctionLibs();
        if (list == null) {
            return "";
        }

        String dir = null;
        for (int i = 0; i < list.size(); i++) {
            FunctionLibNode node = (FunctionLibNode) list.get(i);
            if (libPath.equals(node.getFilePath())) {
                dir = getDirectoryName(node);
                break;
            }
        }

        //Fall back to a library whose path ends with the given path.
        if (dir == null) {
            // The "/" prefix lets "common.xfl" match "shared/common.xfl" but not "mycommon.xfl".
            // libPath is then replaced by the full path, so the name lookup below uses the same
            // key as the library.
            for (int i = 0; i < list.size(); i++) {
                String subDirPath = "/" + libPath;
                FunctionLibNode node = (FunctionLibNode) list.get(i);
                if (node.getFilePath().endsWith(subDirPath)) {
                    dir = getDirectoryName(node);
                    libPath = node.getFilePath();
                    break;
                }
            }
        }

        if (dir == null) {
            return "";
        }

        List funcs = getFunctionNames(libPath);
        for (int i = 0; i < funcs.size(); i++) {
            String funcName = (String) funcs.get(i);
            if (funcName.equals(func)) {
                // If func is the second name listed for "shared/common.xfl", the link is
                // "shared_common/F2.html".
                return dir + "/F" + Integer.toString(i + 1) + ".html";
            }
        }
        return "";
    }

    public String getHref(String project, String flow) {
        // The directory comes from the matching project's file path, not from its name. The flow's
        // 1-based position in the provider's flow list picks the page.
        if (!(project != null && flow != null)) {
            return "";
        }

        List list = getProjects();
        if (list == null) {
            return "";
        }

        String dir = null;
        for (int i = 0; i < list.size(); i++) {
            ProjectNode node = (ProjectNode) list.get(i);
            if (project.equals(node.getProjectName())) {
                dir = getDirectoryName(node);
                break;
            }
        }

        if (dir == null) {
            return "";
        }

        ProjectManager pm = _root.getProjectManager();
        if (pm == null) {
            return "";
        }

        ProjectListProvider provider = pm.getProjectListProvider();
        if (provider == null) {
            return "";
        }

        List flows = getFlowNames(project);
        if (flows == null) {
            return "";
        }

        for (int i = 0; i < flows.size(); i++) {
            if (flow.equals(flows.get(i))) {
                // For example, the third flow of the project links to "<dir>/F3.html".
                return dir + "/F" + Integer.toString(i + 1) + ".html";
            }
        }

        return "";
    }

    public String getHref(String ownerProject, Property prop) {
        if (!Util.isSubFlowProperty(prop)) {
            return "";
        }

        String value = prop.getValueAsString();
        if (value == null || value.length() == 0) {
            return "";
        }

        String project = null, flow = null;
        // A tab separates project from flow, so "Sales\tImport" targets flow "Import" in project
        // "Sales". A value without a tab names a flow in the owner project. The one special
        // project value checked here yields no link.
        int idx = value.indexOf('\t');
        if (idx != -1) {
            project = value.substring(0, idx);
            flow = value.substring(idx + 1);
            if ("@$@system@$@".equals(project)) {
                return "";
            }
        } else {
            project = ownerProject;
            flow = value;
        }

        return getHref(project, flow);
    }

    public String getFunctionHref(String libPath, Property prop) {
        // Non-function properties and empty values give "". Otherwise the property value is the
        // function name looked up in libPath.
        if (!Util.isSubFunctionProperty(prop)) {
            return "";
        }

        String value = prop.getValueAsString();
        if (value == null || value.length() == 0) {
            return "";
        }

        return getFunctionHref(libPath, value);
    }

    public String getConnectionHref(String project, String flow, String componentId, String componentName, Property prop) {
        // An anchor of the form "connections.html#<type>_<name>" is returned only when the
        // provider resolves that type and name to an entry. Unlike setConnectionMap, nothing is
        // recorded. The cast requires prop to be a PropertyDecorator wrapping a
        // ConnectionProperty.
        if (Util.isConnectionProperty(prop)) {
            String connectionName = prop.getValueAsString();
            if (connectionName != null) {
                String connectionType = ((ConnectionProperty)((PropertyDecorator)prop).getWrappedProperty()).getConnectionType();

                try {
                    if (_root.getConnectionProvider() == null)
                        return "";

                    ConnectionEntry entry = _root.getConnectionProvider().getConnectionEntry(connectionType, connectionName);
                    if (entry == null) {
                        return "";
                    }

                    return "connections.html#" + connectionType + "_" + connectionName;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public String getFunctionLibHref(Property prop, String functionId, String functionName) {
        // Records that a function-library item uses this connection, then returns the same anchor
        // form as getConnectionHref.
        if (Util.isConnectionProperty(prop)) {
            String connectionName = prop.getValueAsString();
            if (connectionName != null) {
                String connectionType = ((ConnectionProperty)((PropertyDecorator)prop).getWrappedProperty()).getConnectionType();

                try {
                    if (_root.getConnectionProvider() == null) {
                        return "";
                    }

                    ConnectionEntry entry = _root.getConnectionProvider().getConnectionEntry(connectionType, connectionName);
                    if (entry == null) {
                        return "";
                    }

                    String functionItemName = prop.getOwner().getName();
                    String url = null;
                    String componentPath = "";

                    List functionsLibs = getFunctionLibs();
                    // Walks the libraries in order until one lists functionName and yields an item
                    // id. The labelled break leaves both loops once url is set.
                    loop: for (Object node : functionsLibs) {
                        String filePath = ((FunctionLibNode)node).getFilePath();
                        ((FunctionLibNode)node).getFunctionLibName();
                        List names = getFunctionNames(((FunctionLibNode)node).getFilePath());
                        for (int i = 0; i < names.size(); i++) {
                            if (!names.get(i).equals(functionName)) continue;

                            String href = getFunctionHref(filePath, functionName);
                            String functionItemId = getFucntionItemId(functionId, filePath, functionName, prop.getOwner().getName());
                            // A name the provider lists but the loaded library lacks is skipped,
                            // and the search continues.
                            if (functionItemId == null) continue;

                            // An href of "shared_common/F2.html" with item id "#fn1M3" gives
                            // "../funclib/shared_common/F2.html#fn1M3".
                            url = "../funclib/" + href + functionItemId;
                            componentPath = ((FunctionLibNode)node).getFunctionLibName() + "." + functionName + "." + functionItemName;
                            break;
                        }
                        if (url != null) {
                            break loop;
                        }
                    }

                    // When no library matches, url stays null and componentPath stays empty, and
                    // such a reference is still recorded once. hasReference compares urls with
                    // Objects.equals, so a null url compares without error.
                    List<ConnectionReference> referenceList = _connectionMap.get(entry);
                    if (referenceList == null) referenceList = new ArrayList<>();

                    ConnectionReference newCR = new ConnectionReference(url, componentPath);
                    if (!hasReference(referenceList, newCR)) {
                        referenceList.add(newCR);
                    }
                    // The put matters only for a newly created list; an existing list was already
                    // changed in place.
                    _connectionMap.put(entry, referenceList);

                } catch (IOException | ParseException e) {
                    e.printStackTrace();
                }
                // The anchor is returned even after a caught exception, as long as the connection
                // name and type were read.
                return "connections.html#" + connectionType + "_" + connectionName;
            }
        }
        return "";
    }

    private boolean hasReference(List<ConnectionReference> referenceList, ConnectionReference newReference) {
        // Two references count as duplicates only when both path and url match.
        for (ConnectionReference reference : referenceList) {
            if (reference.getPath().equals(newReference.getPath()) && Objects.equals(reference.getUrl(), newReference.getUrl())) {
                return true;
            }
        }
        return false;
    }

    private String getFucntionItemId(String functionId, String functionPath, String functionName, String functionItemName) throws IOException, ParseException {
        // Loads the library file to find the position of the named item. The third object of the
        // composite function gives "#" + functionId + "M3". The result is null when the library
        // has no function of that name, and load errors propagate to getFunctionLibHref, which
        // catches them.
        FunctionLibManager functionLibManager = _root.getFunctionLibManager();
        FunctionLib functionLib = functionLibManager.loadFunctionLib(functionPath);

        CompositeFunction compositeFunction = functionLib.getFunction(functionName);
        if (compositeFunction == null) return null;

        int index = compositeFunction.indexOfObject(compositeFunction.getObject(functionItemName)) + 1;
        return "#" + functionId + "M" + index;
    }


    public void setConnectionMap(String project, String flow, String componentId, String componentName, Property prop) {
        // A plain component passes an empty function id and name. This selects the component id as
        // the anchor and leaves the function part out of the path.
        setConnectionMap(project, flow, componentId, componentName, "", "", prop);
    }

    public void setConnectionMap(String project, String flow, String componentId, String componentName, String functionId, String functionName, Property prop) {

        if (Util.isConnectionProperty(prop)) {
            String connectionName = prop.getValueAsString();
            if (connectionName != null) {
                String connectionType = ((ConnectionProperty)((PropertyDecorator)prop).getWrappedProperty()).getConnectionType();

                try {
                    if (_root.getConnectionProvider() == null)
                        return;

                    ConnectionEntry entry = _root.getConnectionProvider().getConnectionEntry(connectionType, connectionName);

                    if (entry != null) {
                        // Project "P", flow "F" and component "C" with id "c7" and no function
                        // give url "../project/" + getHref("P","F") + "#c7" and path "P.F.C". With
                        // function "G" of id "g2" they give anchor "#g2" and path "P.F.C.G". If
                        // getHref finds no page, the url is "../project/#c7".
                        String url = "../project/" + getHref(project, flow) + "#" + (functionId.equals("") ? componentId : functionId);
                        String componentPath = project + "." + flow + "." + componentName + (functionName.equals("") ? "" : "." + functionName);

                        List<ConnectionReference> referenceList = _connectionMap.get(entry);
                        if (referenceList == null) referenceList = new ArrayList<>();

                        ConnectionReference newCR = new ConnectionReference(url, componentPath);
                        if (!hasReference(referenceList, newCR)) {
                            referenceList.add(newCR);
                        }
                        _connectionMap.put(entry, referenceList);

                        //If queue connection selects JNDI, set JNDI connection too.
                        if (connectionType.equals("QueueConnection")) {
                            // Assumes an entry of type "QueueConnection" is a
                            // QueueConnectionEntry. A non-empty JNDI name that resolves to a
                            // "JNDIConnection" entry gets the same url and path, so the JNDI
                            // connection lists this component too.
                            String jndi = ((QueueConnectionEntry) entry).getJNDIName();
                            if (jndi != null && !jndi.isEmpty()) {
                                ConnectionEntry jndiEntry = _root.getConnectionProvider().getConnectionEntry("JNDIConnection", jndi);
                                if (jndiEntry != null) {
                                    List<ConnectionReference> jndiReferenceList = _connectionMap.get(jndiEntry);
                                    if (jndiReferenceList == null) jndiReferenceList = new ArrayList<>();

                                    ConnectionReference newJndiCR = new ConnectionReference(url, componentPath);
                                    if (!jndiReferenceList.contains(newJndiCR)) {
                                        jndiReferenceList.add(newJndiCR);
                                    }
                                    _connectionMap.put(jndiEntry, jndiReferenceList);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getFirstPagePath() {
        // The first page of the index is always "list.html".
        return "list.html";
    }

    public Cache getCache() {
        return _cache;
    }

    public boolean isVersionControl() {
        // Only a HomeNode root can report version control; any other root gives false.
        return _root instanceof HomeNode && ((HomeNode) _root).isVersionControl();
    }

    public List getHistory(String startRevision) {
        // Returns null, not an empty list, when version control is off or the log command throws
        // IOException.
        if (! isVersionControl()) {
            return null;
        }
        FileManager fm = ((HomeNode) _root).getFileManager();
        try {
            Log log = new Log();
            // An empty revision or "0" leaves the Log without a start revision.
            if (!StringUtil.isEmpty(startRevision) &&
                !startRevision.equals("0")) {
                log.setStartRevision(startRevision);
            }
            CommandResult ret = fm.versionControl(log);
            return ret.getList();
        } catch (IOException e) {
            return null;
        }
    }
}
