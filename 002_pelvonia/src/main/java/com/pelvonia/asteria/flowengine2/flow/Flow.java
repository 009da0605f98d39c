/*
 * Holds one flow's definition: its components, the links between them, variables and settings such
 * as timeout, trace templates, debug log and invoke permissions. Components enter through
 * addComponent, which records the start component, indexes check-point components by name and by
 * status, and flags loop-parallel components, while links are added separately through addLink.
 * cloneFlow builds a copy whose connectors point at copied links and copied components, rebuilt by
 * matching link names, component names and check-point statuses. getFullName, isInvokeAllowed and,
 * when the flow has no log name and its own flag is false, isInheritLogSetting read the owning
 * project, so setOwnerProject must run before them.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointComponent;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointStartComponent;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.FormattedStringProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Flow implements Cloneable {

	private String _name;
	private String _id;
	private Project _project = null;
	private VariableList _varList = new VariableList();
	private ArrayList<Component> _componentList = new ArrayList<Component>();
	private HashMap<String, Component> _checkPointMap = new HashMap<String, Component>();
	private HashMap<String, Component> _checkPointStatusMap = new HashMap<String, Component>();

	private ArrayList<ComponentLink> _linkList = new ArrayList<ComponentLink>();

	private StartComponent _start = null;
	/**
	 * Default is 180 * 1000 = 180000; setTimeout replaces any negative value with 0.
	 */
	private long _timeout = 180 * 1000;
	private boolean _bCompiled = false;
	private ExceptionProperty _exProp = null;
	private FormattedStringProperty _debugLogProp = null;
	/**
	 * A Boolean so that null can mean the setting was never given, apart from an explicit false.
	 */
	private Boolean _closeSession = null;
	private boolean _bHttpExecute = false;
	/**
	 * Created on the first setVariablePublic call; while null, every variable is reported as not
	 * public.
	 */
	private Set<String> _publicVarNames = null;
	private String _allowInvoke = null;
	private boolean _bCheckPoint = false;
	private boolean _bParallel = false;
	private boolean _bUseFileBasedStreams = false;
	private Map<String, ExternalVariables> _exvarMap = null;
	private boolean _bInheritLogSetting = false;
	private boolean _hasLogName = false;
	private String _traceTemplate = null;
	private String _traceEnvelopeTemplate = null;
	private String _traceTemplateEncoding = null;

	public Flow (String name) {
		_name = name;
	}

	public String getName () {
		return _name;
	}
	public String getId () {
		return _id;
	}
	void setId (String id) {
		_id = id;
	}
	/**
	 * Joins owner, project and flow names with dots, e.g. owner "o", project "p", flow "f" gives
	 * "o.p.f"; needs the owning project to be set.
	 */
	public String getFullName () {
		StringBuilder buf = new StringBuilder (100);
		buf.append (_project.getOwnerName ()).append ('.');
		buf.append (_project.getName ()).append ('.');
		buf.append (_name);
		return buf.toString ();
	}

	public VariableList getVariables () {
		return _varList;
	}
	public boolean isVariablePublic (String name) {
		if (_publicVarNames == null)
			return false;
		return _publicVarNames.contains (name);
	}
	void setVariablePublic (String name) {
		if (_publicVarNames == null)
			_publicVarNames = new HashSet<String> ();
		_publicVarNames.add (name);
	}

	public StartComponent getStartComponent () {
		return _start;
	}
	public Project getOwnerProject () {
		return _project;
	}

	public int getComponentCount () {
		return _componentList.size ();
	}
	public Iterator<Component> components () {
		return _componentList.iterator ();
	}
	/**
	 * Linear scan that returns the first component with an equal name, or null when none matches.
	 */
	public Component getComponent (String name) {
		for (int i = 0; i < _componentList.size (); i++) {
			Component c = _componentList.get (i);
			if (c.getName ().equals (name))
				return c;
		}
		return null;
	}

	public long getTimeout () {
		return _timeout;
	}
	public boolean isCompiled () {
		return _bCompiled;
	}
	public ExceptionProperty getExceptionProperty () {
		return _exProp;
	}
	public String getDebugLog () {
		if (_debugLogProp == null)
			return null;
		else
			return _debugLogProp.strValue ();
	}
	/**
	 * Formats the debug-log property against the execution context; a PropertyException is
	 * swallowed and yields null, the same result as having no property.
	 */
	public String getDebugLog (ExecuteContext context) {
		if (_debugLogProp == null)
			return null;
		else {
			try {
				return _debugLogProp.format (context);
			} catch (PropertyException e) {
				return null;
			}
		}
	}

	/**
	 * A later start component replaces an earlier one in _start; check-point mode is read only
	 * when the start component is also a CheckPointComponent, and a LicenseException leaves
	 * _bCheckPoint unchanged.
	 */
	void addComponent (Component component) {
		if (component.isStartComponent ()) {
			_start = (StartComponent)component;
			if (component instanceof CheckPointComponent) {
				try {
					_bCheckPoint = ((CheckPointStartComponent)component).isEnableCheckPoint ();
				} catch (LicenseException e) {}
			}
		}
		_componentList.add (component);
		component.setOwnerFlow (this);
		if (component instanceof CheckPointComponent) {
			// A later check-point component with the same name, or with the same status, replaces
			// the earlier entry in these maps.
			_checkPointMap.put (component.getName (), component);
			_checkPointStatusMap.put (((CheckPointComponent)component).getStatus (), component);
		} else if (component.isLoopParallelComponent ())
			_bParallel = true;
	}
	public boolean isCheckPointFlow () {
		return _bCheckPoint;
	}
	public boolean useFileBasedStreams () {
		return _bUseFileBasedStreams;
	}
	public void setUseFileBasedStreams (boolean useFileBasedStreams) {
		_bUseFileBasedStreams = useFileBasedStreams;
	}

	public HashMap<String, Component> getCheckPointComponentMap () {
		return _checkPointMap;
	}
	public Component getCheckPointComponent (String status) {
		return _checkPointStatusMap.get (status);
	}

	public boolean hasParallelComponent () {
		return _bParallel;
	}

	void addLink (ComponentLink link) {
		_linkList.add (link);
	}
	void setOwnerProject (Project project) {
		_project = project;
	}
	/**
	 * Clamps negatives, e.g. -5 becomes 0, while 0 and positive values are stored as given.
	 */
	void setTimeout (long t) {
		if (t < 0)
			_timeout = 0;
		else
			_timeout = t;
	}
	/**
	 * Trace template of this flow, relative to the project owner's home directory; null when the
	 * flow sets none.
	 */
	public String getTraceTemplate () {
		return _traceTemplate;
	}
	void setTraceTemplate (String value) {
		_traceTemplate = value;
	}
	public String getTraceEnvelopeTemplate () {
		return _traceEnvelopeTemplate;
	}
	void setTraceEnvelopeTemplate (String value) {
		_traceEnvelopeTemplate = value;
	}
	public String getTraceTemplateEncoding () {
		return _traceTemplateEncoding;
	}
	void setTraceTemplateEncoding (String value) {
		_traceTemplateEncoding = value;
	}
	void setDebugLog (FormattedStringProperty value) {
		_debugLogProp = value;
	}
	void setCompiled (boolean value) {
		_bCompiled = value;
	}
	void setExceptionProperty (ExceptionProperty prop) {
		_exProp = prop;
	}

	/**
	 * super.clone copies every field by reference; the lists, maps and properties reassigned below
	 * are replaced with copies, while fields not reassigned, such as _publicVarNames and
	 * _exvarMap, stay shared with the original.
	 */
	public Flow cloneFlow () {
		Map<String, ComponentLink> linkMap = new HashMap<String, ComponentLink> ();
		Flow ret = null;
		try {
			ret = (Flow)super.clone ();
		} catch (CloneNotSupportedException ex) {
		}
		ret._varList = (VariableList)_varList.clone ();
		if (_exProp != null)
			ret._exProp = (ExceptionProperty)_exProp.clone ();
		if (_debugLogProp != null)
			ret._debugLogProp = (FormattedStringProperty)_debugLogProp.clone ();

		int len = _linkList.size ();
		ret._linkList = new ArrayList<ComponentLink> (len);
		for (int i = 0; i < len; i++) {
			ComponentLink origin = _linkList.get (i);
			String name = origin.getName ();
			// Each new link carries only the name; copyLink later attaches it to the copied
			// connectors.
			ComponentLink copy = new ComponentLink (name);
			ret._linkList.add (copy);
			// copyLink finds copied links by name, so this relies on link names being distinct
			// within the flow.
			linkMap.put (name, copy);
		}

		len = _componentList.size ();
		ret._componentList = new ArrayList<Component> (len);
		for (int i = 0; i < len; i++) {
			Component origin = _componentList.get (i);
			Component copy = (Component)origin.clone ();
			copy.setOwnerFlow (ret);
			ret._componentList.add (copy);
			// The start reference must point at the cloned start component, not the one inherited
			// from super.clone.
			if (copy.isStartComponent ())
				ret._start = (StartComponent)copy;
			copyLink (origin, copy, linkMap);
		}

		// Each check-point name is mapped to the first cloned component with that name.
		ret._checkPointMap = new HashMap<String, Component> ();
		Iterator<String> iteComponentName = _checkPointMap.keySet ().iterator ();
		while (iteComponentName.hasNext ()) {
			String componentName = iteComponentName.next ();
			Iterator<Component> iteComponentMap = ret._componentList.iterator ();
			while (iteComponentMap.hasNext ()) {
				Component component = iteComponentMap.next ();
				if (component.getName ().equals (componentName)) {
					ret._checkPointMap.put (componentName, component);
					break;
				}
			}
		}
		// map each check point status to its cloned component
		ret._checkPointStatusMap = new HashMap<String, Component> ();
		Iterator<String> iteComponentStatus = _checkPointStatusMap.keySet ().iterator ();
		while (iteComponentStatus.hasNext ()) {
			String componentStatus = iteComponentStatus.next ();
			Iterator<Component> iteComponentMap = ret._componentList.iterator ();
			while (iteComponentMap.hasNext ()) {
				Component component = iteComponentMap.next ();
				if (component instanceof CheckPointComponent) {
					if (componentStatus.equals (((CheckPointComponent)component).getStatus ())) {
						ret._checkPointStatusMap.put (componentStatus, component);
						break;
					}
				}
			}
		}

		// Every copied link must end up with both connectors set and owned by a component in the
		// copy's list; a link that copyLink never reached, or one left pointing elsewhere, raises
		// IllegalStateException.
		Iterator<ComponentLink> it = linkMap.values ().iterator ();
		while (it.hasNext ()) {
			ComponentLink link = it.next ();
			Connector con = link.getEntryConnector ();
			if (con == null)
				throw new IllegalStateException ();
			if (con.getOwnerComponent () == null)
				throw new IllegalStateException ();
			if (ret._componentList.contains (con.getOwnerComponent ()) == false)
				throw new IllegalStateException ();
			con = link.getExitConnector ();
			if (con == null)
				throw new IllegalStateException ();
			if (con.getOwnerComponent () == null)
				throw new IllegalStateException ();
			if (ret._componentList.contains (con.getOwnerComponent ()) == false)
				throw new IllegalStateException ();
		}

		return ret;
	}
	/**
	 * Pairs the original's and the copy's connectors by position: the default entrance connector,
	 * then the entrance sub connectors in iteration order, then, for each state, the exit's
	 * default and sub connectors. This relies on the clone having the same connector layout and
	 * order as the original.
	 */
	private void copyLink (Component origin, Component copy, Map<String, ComponentLink> linkMap) {
		InputConnector ic1, ic2;
		OutputConnector oc1, oc2;
		Iterator<Connector> it;

		ComponentEntrance entrance1 = origin.getComponentEntrance ();
		ic1 = entrance1.getDefaultConnector ();
		ComponentEntrance entrance2 = copy.getComponentEntrance ();
		ic2 = entrance2.getDefaultConnector ();
		copyLinkInput (ic1, ic2, linkMap);
		it = entrance1.subConnectors ();
		if (it.hasNext ()) {
			Iterator<Connector> it2 = entrance2.subConnectors ();
			while (it.hasNext ()) {
				ic1 = (InputConnector)it.next ();
				ic2 = (InputConnector)it2.next ();
				copyLinkInput (ic1, ic2, linkMap);
			}
		}

		// The state names come from the original, so the copy must expose an exit for each of
		// them.
		String states[] = origin.getStateArray ();
		for (int i = 0; i < states.length; i++) {
			ComponentExit exit1 = origin.getComponentExit (states[i]);
			oc1 = exit1.getDefaultConnector ();
			ComponentExit exit2 = copy.getComponentExit (states[i]);
			oc2 = exit2.getDefaultConnector ();
			copyLinkOutput (oc1, oc2, linkMap);
			it = exit1.subConnectors ();
			if (it.hasNext ()) {
				Iterator<Connector> it2 = exit2.subConnectors ();
				while (it.hasNext ()) {
					oc1 = (OutputConnector)it.next ();
					oc2 = (OutputConnector)it2.next ();
					copyLinkOutput (oc1, oc2, linkMap);
				}
			}
		}
	}
	/**
	 * Input connectors are the exit end of a link, so each copied link gets this connector as its
	 * exit. A CompileException from addLink, such as exceeding the accepted link count, is
	 * printed, and because the try encloses the whole loop, the remaining links of this connector
	 * are skipped.
	 */
	private void copyLinkInput (InputConnector origin, InputConnector copy, Map<String, ComponentLink> linkMap) {
		int len = origin.getLinkCount ();
		try {
			for (int i = 0; i < len; i++) {
				ComponentLink link = origin.getLink (i);
				ComponentLink link2 = linkMap.get (link.getName ());
				link2.setExitConnector (copy);
				copy.addLink (link2);
			}
		} catch (CompileException ex) {
			ex.printStackTrace ();
		}
	}
	/**
	 * Output connectors are the entry end of a link, so each copied link gets this connector as
	 * its entry.
	 */
	private void copyLinkOutput (OutputConnector origin, OutputConnector copy, Map<String, ComponentLink> linkMap) {
		int len = origin.getLinkCount ();
		for (int i = 0; i < len; i++) {
			ComponentLink link = origin.getLink (i);
			ComponentLink link2 = linkMap.get (link.getName ());
			link2.setEntryConnector (copy);
			copy.addLink (link2);
		}
	}
	public boolean isInheritLogSetting () {
		// True when set on the flow itself, or when the flow has no log name and the project
		// inherits; once setLogName has been called, the project setting no longer applies.
		return _bInheritLogSetting || (!_hasLogName && _project.isInheritLogSetting ());
	}
	public void setInheritLogSetting (boolean b) {
		_bInheritLogSetting = b;
	}
	/**
	 * The name itself is not stored; only the fact that one was given is recorded.
	 */
	public void setLogName (String logName) {
		_hasLogName = true;
	}
	public boolean hasLogName () {
		return _hasLogName;
	}
	public Boolean isCloseSession () {
		return _closeSession;
	}
	void setCloseSession (Boolean b) {
		_closeSession = b;
	}
	public boolean isHttpExecute () {
		return _bHttpExecute;
	}
	void setHttpExecute (boolean b) {
		_bHttpExecute = b;
	}

	/**
	 * Lists variables as tab-separated key and value lines, or "none", then each component
	 * numbered from 1.
	 */
	public String toString () {
		StringBuilder buf = new StringBuilder (1024);
		buf.append ("Name: ").append (getName ()).append ('\n');
		buf.append ("Variables: ");
		if (_varList.size () == 0)
			buf.append ("none\n");
		else {
			buf.append ('\n');
			Iterator<String> it = _varList.keySet ().iterator ();
			while (it.hasNext ()) {
				String key = it.next ();
				buf.append ('\t').append (key).append ('\t').append (_varList.getValue (key)).append ('\n');
			}
		}
		for (int i = 0; i < _componentList.size (); i++) {
			buf.append ("Component(").append (i + 1).append (")\n");
			Component component = _componentList.get (i);
			buf.append (component).append ('\n');
		}
		return buf.toString ();
	}

	public void addExternalVariables (ExternalVariables ev) {
		if (_exvarMap == null)
			_exvarMap = new HashMap<String, ExternalVariables> ();
		// Keyed by the variables' name, so adding a second set with the same name replaces the
		// first.
		_exvarMap.put (ev._getVariablesName (), ev);
	}
	public Map<String, ExternalVariables> getExternalVariablesMap () {
		// Returns null until addExternalVariables has been called at least once.
		return _exvarMap;
	}
	public ExternalVariables getExternalVariables (String name) {
		if (_exvarMap == null)
			return null;
		else
			return _exvarMap.get (name);
	}

	void setAllowInvoke (String str) {
		_allowInvoke = str;
	}
	/**
	 * The project owner is always allowed; otherwise the flow's own allow list is checked, then
	 * the project's. username must not be null.
	 */
	public boolean isInvokeAllowed (String username) {
		if (username.equals (_project.getOwnerName ()))
			return true;
		if (Project.isInvokeAllowed (_allowInvoke, username))
			return true;
		return _project.isInvokeAllowed (username);
	}

}
