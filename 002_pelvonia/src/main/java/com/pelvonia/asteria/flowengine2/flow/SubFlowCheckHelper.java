/*
 * Collects sub-flow property references grouped by the project and flow they point to, along with
 * a separate list of sub-flow components, for a later check pass. addSubFlowProperty first
 * resolves the target project, falling back to the helper's own project. It then finds or creates
 * the Entry for that (project, flow) pair and appends an Info describing where the reference was
 * made. Both lists are created lazily, so the getters return null until the first add. Info is
 * private, so callers read it only through Entry's index-based accessors.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;

import java.util.ArrayList;
import java.util.List;

class SubFlowCheckHelper {
	private String _projectName;
	private ArrayListEx _propertyList = null;
	private List<SubFlowComponent> _componentList = null;
	
	public SubFlowCheckHelper(String projectname) {
		_projectName = projectname;
	}
	
	public void addSubFlowProperty(String flowname, String componentname, SubFlowProperty prop) {
		if(prop.isNull()) return;		// 설정이 안되어 있는거면 추가 안함
		
		if(_propertyList == null) {
			_propertyList = new ArrayListEx();
		}
		String project = prop.getProjectName();
		// A property with no project name refers into the project this helper was created for.
		if(project == null) project = _projectName;
		
		if(prop instanceof ExceptionProperty && "@$@system@$@".equals(project)) {	//Exception 항목은 시스템 제공 값은 뺀다.
			return;
		}
		// There is one Entry per (project, flow) pair, found by the linear scan in getEx, so
		// repeated references to the same target accumulate in a single Entry.
		Entry entry = _propertyList.getEx(project, prop.getFlowName());
		if(entry == null) {
			entry = new Entry(project, prop.getFlowName());
			_propertyList.add(entry);
		}		
					
		// The Info records the referencing flow and component, not the target, together with the
		// two check flags taken from the property.
		entry.add(new Info(flowname, componentname, prop.getName(), prop.isCheckTarget(), prop.isNeedCheckPointCompileCheck()));
	}
	
	public void addSubFlowComponent(SubFlowComponent c) {
		if(_componentList == null) _componentList = new ArrayList<SubFlowComponent>();
		
		_componentList.add(c);
	}
	
	
	
	public List<Entry> getPropertyList() {
		return _propertyList;
	}
	
	public List<SubFlowComponent> getComponentList() {
		return _componentList;
	}
	
	
	
	private static class ArrayListEx extends ArrayList<Entry> {
		private static final long serialVersionUID = 8214385541150826011L;
		
		/**
		 * Returns the first entry whose project and flow names both match, or null so the caller
		 * can create one.
		 */
		public Entry getEx(String project, String flow) {
			for(int i=0; i< size(); i++) {
				Entry entry = get(i);
				if(entry.getReferredProjectName().equals(project) && entry.getReferredFlowName().equals(flow)) return entry; 
			}			
			return null;
		}
	}
	
	/**
	 * Each Entry is itself the list of Info records for one referred flow, and index i in the
	 * accessors below addresses that list directly.
	 */
	public static class Entry extends ArrayList<Info> {
		private static final long serialVersionUID = 6256484385771555177L;
		
		private String _project;
		private String _flow;
		
		public Entry(String project, String flow) {
			_project = project;
			_flow = flow;
		}
		
		public String getReferredProjectName() {
			return _project;
		}
		
		public String getReferredFlowName() {
			return _flow;
		}
		
		public String getFlowName(int index) {
			return get(index).getFlowName();
		}
		
		public String getPropertyName(int index) {
			return get(index).getPropertyName();
		}
		
		public boolean isCheckTargetFlow(int index) {
			return get(index).isCheckTargetFlow();
		}
		
		public boolean isNeedCheckPointCompileCheck(int index) {
			return get(index).isNeedCheckPointCompileCheck();
		}
	}
	
	private static class Info {
		private String _flowname;
		private String _propertyname;
		private boolean _isCheckTarget	=	true;
		private boolean _needCheckPointCompileCheck = true;
		
		public Info(String fname, String cname, String pname, boolean isCheckTarget, boolean isNeedCheckPointCompileCheck) {
			_flowname = fname;
			// Qualifies the property with its component: component "Call1" and property "Target"
			// give "Call1.Target", while a null component leaves just "Target".
			_propertyname = cname == null ? pname : cname + "." + pname;
			
			_isCheckTarget	=	isCheckTarget;
			_needCheckPointCompileCheck = isNeedCheckPointCompileCheck;
		}
		
		public String getFlowName() {
			return _flowname;
		}
		
		public String getPropertyName() {
			return _propertyname;
		}
		
		public boolean isCheckTargetFlow() {
			return _isCheckTarget;
		}

		public boolean isNeedCheckPointCompileCheck() {
			return _needCheckPointCompileCheck;
		}
	}
}
