/*
 * Holds one project's flows, its project and session variable lists, the external variable sets
 * loaded from files, and the list of users allowed to invoke it. Flows are registered through
 * addFlow and found by index or by name; callers only ever get a clone of a compiled flow, never
 * the stored instance. resetExternalVariables swaps in a reloaded variable set or, when that is
 * not possible, marks every flow uncompiled. The static isInvokeAllowed matches a user name
 * against a semicolon- or comma-separated allow list.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesUtil;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Project {
	private ProjectId _id;
	private VariableList _projectVarList = new VariableList();
	private VariableList _sessionVarList = new VariableList();
	private ArrayList<Flow> _flowList = new ArrayList<Flow>();
	private User _owner = null;
	private Date _createdTime = new Date();
	private ExceptionProperty _exProp = null;
	/**
	 * Created on the first addExternalVariables call, so it stays null until then and
	 * getExternalVariablesMap can return null.
	 */
	private Map<String, ExternalVariables> _exvarMap = null;
	private String _allowInvoke = null;
	private boolean _bInheritLogSetting = false;

	public Project(ProjectId id, User owner)
	{
		_id = id;
		_owner = owner;
	}
	
	public User getOwner()
	{
		return _owner;
	}
	
	public String getOwnerName()
	{
		return _id.getOwnerName();
	}
	
	public String getName()
	{
		return _id.getName();
	}

	public ProjectId getProjectId()
	{
		return _id;
	}
	
	public String getBaseDirectory()
	{
		return _id.getBaseDirectory();
	}
	
	public Date getCreatedTime()
	{
		return _createdTime;
	}
	
	public VariableList getProjectVariables() 
	{
		return _projectVarList;
	}
	
	public VariableList getSessionVariables() 
	{
		return _sessionVarList;
	}

	public int getFlowCount()
	{
		return _flowList.size();
	}
	
	/**
	 * Returns a clone, so a caller cannot change the stored flow; a flow that is not compiled
	 * gives null. An index outside the list makes get throw rather than return null.
	 */
	public synchronized Flow getFlow(int index)
	{
		Flow flow = _flowList.get(index);
		if (flow != null && flow.isCompiled()) {
			return flow.cloneFlow();
		}
		return null;
	}

	/**
	 * Linear search by exact name that returns the first match, so with duplicate names the
	 * earlier-added flow wins. It takes no lock; the public getFlow overloads call it while
	 * holding the project monitor.
	 */
	private Flow _getFlow(String name)
	{
		for (int i = 0; i < _flowList.size(); i ++) {
			Flow flow = _flowList.get(i);
			if (flow.getName().equals(name)) {
				return flow;
			}
		}
		return null;
	}

	public synchronized Flow getFlow(String name)
	{
		Flow flow = _getFlow(name);
		if (flow != null && flow.isCompiled()) {
			return flow.cloneFlow();
		}
		return null;
	}
	
	public String getFlowName(int index)
	{
		Flow flow = _flowList.get(index);
		if (flow == null) {
			return null;
		}
		return flow.getName();
	}
	
	public FlowInfoEx getFlowInfo(int index)
	{
		Flow flow = _flowList.get(index);
		if (flow == null) {
			return null;
		}
		return new FlowInfoEx(
				flow.getName(),
				flow.getId(),
				flow.isCompiled());
	}

	public FlowInfoEx getFlowInfo(String name)
	{
		Flow flow = _getFlow(name);
		if (flow == null) {
			return null;
		}
		return new FlowInfoEx(
				flow.getName(),
				flow.getId(),
				flow.isCompiled());
	}

	public boolean exists(String flowname)
	{
		return (_getFlow(flowname) != null);
	}
	
	public ExceptionProperty getExceptionProperty()
	{
		return _exProp;
	}

	/**
	 * Also sets the flow's back-reference to this project.
	 */
	void addFlow(Flow flow)
	{
		_flowList.add(flow);
		flow.setOwnerProject(this);
	}
	
	public void setExceptionProperty(ExceptionProperty prop)
	{
		_exProp = prop;
	}

	void addExternalVariables(String filepath, ExternalVariables ev)
	{
		if (_exvarMap == null) {
			_exvarMap = new HashMap<>();
		}
		_exvarMap.put(filepath, ev);
	}
	
	/**
	 * The reloaded set is swapped in only when origin is non-null and
	 * ExternalVariablesUtil.isExecutable accepts it against the currently stored copy. Only flows
	 * that already hold a set under origin's variables name receive it, and the method then
	 * returns true.
	 */
	public boolean resetExternalVariables(String filepath, ExternalVariables origin)
	{
		if (origin != null) {
			ExternalVariables copy = getExternalVariables(filepath);
			if (ExternalVariablesUtil.isExecutable(origin, copy)) {
				_exvarMap.put(filepath, origin);
				// 子フローの読み直し
				for (int i = 0; i < _flowList.size(); i ++) {
					Flow flow = _flowList.get(i);
					ExternalVariables ev = flow.getExternalVariables(origin._getVariablesName());
					if (ev != null) {
						flow.addExternalVariables(origin);
					}
				}
				return true;
			}
		}

		// 再コンパイルが必要
		for (int i = 0; i < _flowList.size(); i ++) {
			Flow flow = _flowList.get(i);
			// Once a flow is marked uncompiled, both getFlow overloads return null for it until it
			// is compiled again.
			flow.setCompiled(false);
		}

		return false;
	}
	
	public Map<String, ExternalVariables> getExternalVariablesMap()
	{
		return _exvarMap;
	}
	
	public ExternalVariables getExternalVariables(String filepath)
	{
		if (_exvarMap == null) {
			return null;
		}
		return _exvarMap.get(filepath);
	}
	
	/**
	 * 対象プロジェクトの実行可能ユーザチェックリストの更新設定
	 * 設定例：sample01;sample02;/sample04;/sample05/*;
	 */
	void setAllowInvoke(String allowList)
	{
		_allowInvoke = allowList;
	}
	
	/**
	 * 対象ユーザが実行できるかのチェック
	 */
	boolean isInvokeAllowed(String username)
	{
		return isInvokeAllowed(_allowInvoke, username);
	}
	
	/**
	 * 対象ユーザが実行できるかのチェック
	 */
	public static boolean isInvokeAllowed(String allowList, String username)
	{
		// デフォルトは厳しく
		if (allowList == null) return false;
		if (allowList.length() == 0) return false;
		
		// StringTokenizer skips empty fields, so ";;" adds no token; an entry made only of spaces
		// trims to "" and can only match an empty user name.
		StringTokenizer st = new StringTokenizer(allowList, ";,");
		while (st.hasMoreTokens()) {
			String value = st.nextToken().trim();
			// Bare names get a leading slash, so "sample01" is compared as "/sample01". A user
			// name passed without a leading slash therefore never matches.
			if (value.length() > 0 && value.charAt(0) != '/') {
				value = "/" + value;
			}
			if (username.equals(value)) {
				return true;
			}
			if (value.endsWith("/*")) {
				String prefix = value.substring(0, value.length() - 1);
				if (username.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isInheritLogSetting() {
		return _bInheritLogSetting;
	}

	public void setInheritLogSetting(boolean inherit) {
		this._bInheritLogSetting = inherit;
	}

}
