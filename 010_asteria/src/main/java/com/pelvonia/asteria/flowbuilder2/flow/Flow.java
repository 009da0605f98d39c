/*
 * Holds one flow of a project: its components, its own flow variables, its system variable names
 * and its link to the owner project, plus a FlowContext created on demand for editing. init()
 * seeds a new flow with a start component. getStartComponent() and getInputStreamDefinition()
 * depend on that component being present. Listeners registered through addFlowListener hear about
 * external-variable and system-variable changes. As a FieldDefinitionListener on its variable
 * sets, the flow rewrites references across its components when a variable is renamed or a
 * variable set changes. It then records all rewrites as one undoable step.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.event.FlowEvent;
import com.pelvonia.asteria.flowbuilder2.event.FlowListener;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesUtil;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowlibrary2.component.control.HttpEndComponent;
import com.pelvonia.asteria.util.NamedList;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;

public class Flow extends BaseHolder implements FieldDefinitionListener {

    private Project _owner;
    private VariableDefinition _variables;
    /**
     * Stays null until setSystemVariables is given a non-null array.
     */
    private NameDef[] _systemVariables = null;

    private static final String[] CATEGORY_NAMES = new String[] {"Flow Properties"};

    private String _originalName = null;

    public static boolean isValidFlowName(String name) {
        return BaseUtil.isValidName(name);
    }

    public Flow(Project owner, String id, String name) {
        super(id, name, Project.getDefaultMetaData());
        _owner = owner;
        _variables = new VariableDefinition();
        _variables.setName("Flow");
        _variables.setFieldIcon(MappingIcons.ICON_FLOWVAR_VALUE);
        _variables.addFieldDefinitionListener(this);
    }

    /**
     * Adds a start component named "Start1", placed at (-1, -1). getStartComponent throws when no
     * component reports isStart, so a flow needs this call or a loaded start component.
     */
    void init() {
        ComponentManager cm = Application.getInstance().getComponentManager();
        Component start = cm.newStartComponent();
        start.setName("Start1");
        start.setIconLocation(new Point(-1, -1));
        addObject(start);
    }

    void setOriginalName(String name) {
        _originalName = name;
    }

    public String getOriginalName() {
        return _originalName;
    }

    public String[] getCategoryNames() {
        return CATEGORY_NAMES;
    }

    public FlowContext getFlowContext() {
        return (FlowContext)getContext();
    }

    /**
     * Needs a non-null _owner, because the context hangs off the owner project's root context. A
     * clone has _owner null until setOwnerProject is called.
     */
    protected Context createContext() {
        RootContext root = _owner.getContext().getRootContext();
        return new FlowContext(root, this);
    }

    public VariableDefinition getFlowVariables() {
        return _variables;
    }

    public NameDef[] getSystemVariables() {
    	return _systemVariables;
    }

    /**
     * Arrays.equals compares the arrays element by element, so an equal new array neither replaces
     * the stored one nor fires an event. Listeners are notified only on a real change.
     */
    public void setSystemVariables(NameDef[] sv) {
        if (_systemVariables == null && sv == null)
            return;
        if (! Arrays.equals(_systemVariables, sv)) {
            _systemVariables = sv;
            fireSystemVariablesChanged();
        }
    }

    /**
     * Builds a fresh definition from clones of the flow variables whose access specifier equals 1.
     * Edits to the result never touch _variables.
     */
    public VariableDefinition getArgument() {
        VariableDefinition vd = new VariableDefinition();
        for (int i = 0; i < _variables.size(); ++i) {
            Variable v = (Variable)_variables.getField(i);
            if (v.getAccessSpecifier() == 1) {
                vd.add((Variable)v.clone());
            }
        }
        return vd;
    }

    /**
     * Casts the start component's default output connector. It throws IllegalStateException
     * through getStartComponent if the flow has no start component.
     */
    public StreamDefinition getInputStreamDefinition() {
        Component start = getStartComponent();

        ComponentOutputConnector con = (ComponentOutputConnector) start.getDefaultOutputConnector();
        return con.getStreamDefinition();
    }

    /**
     * Return all the external variables assigned to the flow, or null if there are none.
     */
    public List getExternalVariables() {
        // Stays null until the first match, so a flow with no resolvable external variables
        // returns null rather than an empty list. Components whose file path is null, or whose
        // path the owner project does not resolve, are skipped.
        List ret = null;
        Iterator it = objects();
        while (it.hasNext()) {
            Component c = (Component)it.next();
            if (!c.getObjectName().equals("ExternalVariables"))
                continue;
            String filepath = ExternalVariablesUtil.getFilePath(c);
            if (filepath == null)
                continue;
            ExternalVariables ev =
                _owner.getExternalVariables(filepath);
            if (ev != null) {
                if (ret == null)
                    ret = new ArrayList();
                ret.add(ev);
            }
        }
        return ret;
    }

    /**
     * Matches by the resolved ExternalVariables name, not the file path. Returns the first such
     * component, or null.
     */
    public Component getExternalVariablesComponent(String evName) {
        Iterator it = objects();
        while (it.hasNext()) {
            Component c = (Component)it.next();
            if (!c.getObjectName().equals("ExternalVariables"))
                continue;
            String filepath = ExternalVariablesUtil.getFilePath(c);
            if (filepath == null)
                continue;
            ExternalVariables ev =
                _owner.getExternalVariables(filepath);
            if (ev != null && evName.equals(ev.getName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Compares file paths only, without asking the project to resolve them. A component still
     * counts when its file no longer loads.
     */
    public boolean isExternalVariablesRefered(String filepath) {
        Iterator it = objects();
        while (it.hasNext()) {
            Component c = (Component)it.next();
            if (c.getObjectName().equals("ExternalVariables") &&
                filepath.equals(ExternalVariablesUtil.getFilePath(c)))
                return true;
        }
        return false;
    }

    public Project getOwnerProject() {
        return _owner;
    }

    void setOwnerProject(Project project) {
        _owner = project;
    }

    public Binder getOwnerBinder() {
        return getOwnerProject();
    }

    public Component getComponent(String name) {
        return (Component)getObject(name);
    }

    /**
     * Returns the first component whose isStart() is true.
     */
    public Component getStartComponent() {
        for (Iterator it = objects(); it.hasNext();) {
            Component c = (Component)it.next();
            if (c.isStart())
                return c;
        }
        throw new IllegalStateException();
    }

    protected void doRelease() {
        // Runs before super.doRelease() and before _owner is cleared, because getExternalVariables
        // resolves paths through _owner.
        List evList = getExternalVariables();
        if (evList != null) {
            for (int i = 0; i < evList.size(); ++i) {
                ExternalVariables ev = (ExternalVariables)evList.get(i);
                ev.removeFieldDefinitionListener(this);
            }
        }
        super.doRelease();
        if (_variables != null) {
            _variables.removeFieldDefinitionListener(this);
            _variables = null;
        }
        _owner = null;
    }

    /**
     * The clone gets its own copy of the variables and listens to that copy. Its owner and
     * original name are cleared, so setOwnerProject must run before its context is created.
     */
    protected void doClone(BaseHolder ret) {
        super.doClone(ret);
        Flow flow = (Flow)ret;
        flow._variables = (VariableDefinition)_variables.clone();
        flow._variables.addFieldDefinitionListener(flow);
        flow._owner = null;
        flow._originalName = null;
    }

    public void addFlowListener(FlowListener l) {
        _listenerList.add(FlowListener.class, l);
    }

    public void removeFlowListener(FlowListener l) {
        _listenerList.remove(FlowListener.class, l);
    }

    /**
     * Only ids 201 and 202 reach a listener, as added and removed. Any other id builds the event
     * and calls nothing.
     */
    void fireExternalVariablesEvent(ExternalVariables ev, int id) {
        FlowListener[] ls = _listenerList.getListeners(FlowListener.class);
        if (ls == null || ls.length == 0)
            return;
        FlowEvent e = new FlowEvent(this, ev, id);

        for (int i = 0; i < ls.length; ++i) {
            FlowListener l = ls[i];
            switch (id) {
                case 201:
                    l.externalVariablesAdded(e);
                    break;
                case 202:
                    l.externalVariablesRemoved(e);
                    break;
            }
        }
    }

    private void fireSystemVariablesChanged() {
        FlowListener[] ls = _listenerList.getListeners(FlowListener.class);
        if (ls == null || ls.length == 0)
            return;
        FlowEvent e = new FlowEvent(this, 211);

        for (int i = 0; i < ls.length; ++i) {
            FlowListener l = ls[i];
            l.systemVariablesChanged(e);
        }
    }

    /**
     * A missing property means false. Boolean.valueOf yields true only for the text "true",
     * ignoring case.
     */
    public boolean isHttpExecute() {
        Property prop = getProperty("HttpExecute");
        if (null==prop)
            return false;
        return Boolean.valueOf(prop.getValueAsString());
    }

    /**
     * Get the only stream definition of all endpoint component or null if no endpoint
     * component is connected.
     */
    public StreamDefinition getOutputStream() {
        // Collects the stream definition feeding each end component that carries a stream. Only
        // the first link of each input connector is followed, and end components with no link are
        // skipped.
        ArrayList list = new ArrayList();
        for (Iterator it = objects(); it.hasNext();) {
            Component c = (Component)it.next();
            if (!ComponentManager.isEndWithStream(c))
                continue;

            // Output of HttpEnd with conversion to JSON is undefined.
            if (c.getObjectName().equals("HttpEnd")) {
                Property jsonProp = c.getProperty("JSON");
                if (jsonProp != null && HttpEndComponent.isConvertToJSON(jsonProp.getValueAsString()))
                    return new StreamDefinition(2, 2,
                                                Collections.EMPTY_LIST, null);
            }

            ComponentInputConnector icon =
                    (ComponentInputConnector)c.getDefaultInputConnector();
            if (icon.getLinkCount() == 0)
                continue;
            ComponentOutputConnector ocon =
                    (ComponentOutputConnector)icon.getLink(0).getStartConnector();
            StreamDefinition sd = ocon.getStreamDefinition();
            if (sd != null)
                list.add(sd);
        }

        // With several ends, each definition is compared with the first one. Results 1 and 4 are
        // accepted and anything else gives null. Example: ends fed by A, B and C where
        // compare(A,B)=1 and compare(A,C)=3 give null. If both results are 1 or 4, A is returned.
        if (list.size() == 0) {
            return null;
        } else if (list.size() == 1) {
            return (StreamDefinition)list.get(0);
        } else {
            StreamDefinition sd = (StreamDefinition)list.get(0);
            for (int i = 1; i < list.size(); ++i) {
                StreamDefinition other = (StreamDefinition)list.get(i);
                int result = ComponentUtil.compareStreamDefinition(sd, other);
                if (result == 1 ||
                    result == 4)
                    continue;

                return null;
            }
            return sd;
        }
    }

    public void fieldChanged(FieldDefinitionEvent e) {
    	// Without a context there is no undo manager or search engine, so nothing is rewritten.
    	if (!hasContext())
    		return;
    	
    	//This method is called after the field and its properties are changed.
        FlowContext context = getFlowContext();
        UndoManager um = context.getUndoManager();
        // Changes replayed by the undo manager during undo or redo are not rewritten a second
        // time.
        if (um.inProcess())
            return;
        // Only renamed variables and removed fields are handled.
        if (e.getId()!= 1 &&
        		e.getId()!= 9)
        	return;

        FieldDefinition fd = e.getFieldDefinition();
        SearchEngine engine = new SearchEngine(context);
        List retList = null;
        // For id 1 the event's old value is the previous name and the field already has the new
        // one. Every reference in the flow is replaced under search mode 11.
        if (e.getId() == 1) {
            String oldName = (String)e.getOldValue();
            String newName = e.getField().getName();
            retList = engine.replaceVariables(this,
                    11, oldName, newName);
        } else if (e.getId()==9 && _variables!= fd ){
        	NamedList list= (NamedList)e.getOldValue();
        	if (list==null)
        		return;
        	String oldName = list.getName(); 
        	String newName = null;
        	
        	// The new set name comes from whichever external variables of this flow own fd. If
        	// none does, the change does not concern this flow and nothing happens.
        	List evList= getExternalVariables();
        	if (evList!=null){
        		for (int i=0; i< evList.size(); ++i){
        			ExternalVariables ev= (ExternalVariables) evList.get(i);
        			if (ev.getVariables()==fd){
        				newName= ev.getName();
        				break;
        			}
        		}
        	}
        	if (newName==null)
        		return;
        	retList= new ArrayList();
        	// Each old field maps to "set/field". A field still present by name is skipped if the
        	// set kept its name, or else gets the new set name. Example: set "EV" renamed "EV2"
        	// with field "a" kept gives "EV/a" to "EV2/a".
        	for (int i=0; i< list.size(); ++i){
        		Field fOld= (Field)list.get(i);
        		String oldFullName= oldName + "/"+ fOld.getName();
        		String newFullName = null;
        		if (fd.getField((fOld.getName()))!= null ) {
        			if (newName.equals(oldName))
        				continue;
        			else
        				newFullName= newName +"/"+  fOld.getName();
        		}
        		// A field missing by name is traced by id. Example: set "EV" kept its name, "a"
        		// was renamed "b" with the same id, so "EV/a" becomes "EV/b". Fields found neither
        		// way are left alone.
        		if (newFullName == null){
        			Field fNew =fd.getFieldById(fOld.getId());
        			if (fNew!=null)
        				newFullName =newName+"/"+ fNew.getName();
        		}
        		if (newFullName!=null){
        			List retList2= engine.replaceVariables(this, 
        					12, oldFullName, newFullName);
        			if (retList2!=null)
        				retList.addAll(retList2);
        		}
        		
        	}
        }

        if (retList != null && retList.size() > 0) {
            CompoundEdit ce = new CompoundEdit();
            // Keyed by "object.sub#property", so several replacements at one location produce a
            // single message, the last one written. Only results that carry an undo edit are
            // reported and recorded.
            Map map = new HashMap();
            for (int i = 0; i < retList.size(); ++i) {
                SearchResult ret = (SearchResult)retList.get(i);
                if (ret.getUndo() != null) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(ret.getObjectName1());
                    if (ret.getObjectName2() != null)
                        buf.append(".").append(ret.getObjectName2());
                    if (ret.getPropertyName() != null)
                        buf.append("#").append(ret.getPropertyName());
                    String msg = BuilderInfo.getInstance().getFormatString(1015,
                                                                          buf.toString(),
                                                                          ret.getValue(),
                                                                          ret.getReplacedValue());
                    map.put(buf.toString(), msg);

                    ce.addEdit(ret.getUndo());
                }
            }
            if (map.size() != 0) {
                Application app = Application.getInstance();
                // Posts a "project.flow" header line, then the messages sorted alphabetically at
                // level 2.
                app.postMessage(_owner.getName() + "." + getName());
                ArrayList msgList = new ArrayList(map.values());
                Collections.sort(msgList);
                for (int i = 0; i < msgList.size(); ++i) {
                    String msg = (String)msgList.get(i);
                    app.postMessage(msg, 2);
                }

                // The compound edit must be ended before it is handed to the undo manager, so all
                // replacements undo as one step.
                ce.end();

                // Fire UndoManager Event.
                um.undoableEditHappened(new UndoableEditEvent(this, ce));
            }
        }
    }

}
