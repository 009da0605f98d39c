/*
 * Holds one breakpoint, keyed by owner, project and flow names plus an optional component name,
 * and keeps a count of how many times it has suspended a flow. The constructor passes the kind
 * string "breakpoint" and the dotted canonical name up to Watch. getCanonicalName rebuilds that
 * same name from the stored fields, and because the name fields have no setters the two always
 * match.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

/**
 * ブレークポイントの情報   
 */
public class BreakPoint extends Watch {
	
	/**
	 * コンストラクタ
	 * @param ownerName	オーナーの名前
	 * @param projectName	プロジェクトの名前
	 * @param flowName		フローの名前
	 * @param componentName	コンポーネントの名前
	 */
	public BreakPoint(String ownerName, String projectName, String flowName, String componentName)
	{
		super("breakpoint", buildCanonicalName(ownerName, projectName, flowName, componentName));
		_ownerName = ownerName;
		_projectName = projectName;
		_flowName = flowName;
		_componentName = componentName;
	}

	/**
	 * オーナーの名前の取得
	 * @return オーナーの名前
	 */
	public String getOwnerName()
	{
		return _ownerName;
	}

	/**
	 * プロジェクトの名前の取得
	 * @return プロジェクトの名前
	 */
	public String getProjectName()
	{
		return _projectName;
	}

	/**
	 * フローの名前の取得
	 * @return フローの名前
	 */
	public String getFlowName()
	{
		return _flowName;
	}

	/**
	 * コンポーネントの名前の取得
	 * @return コンポーネントの名前
	 */
	public String getComponentName()
	{
		return _componentName;
	}

	/**
	 * ブレークポイントがトリガーされフローが中断された回数の取得。
	 * @return ブレークポイントがトリガーされフローが中断された回数
	 */
	public int getExecuteCount()
	{
		return _execCount;
	}
	
	/**
	 * ブレークポイントのヒット回数の設定。
	 * @param n	ブレークポイントのヒット回数
	 */
	public void setExecuteCount(int n)
	{
		_execCount = n;
	}
	
	/**
	 * ブレークポイントのフローID(オーナーの名前.プロジェクトの名前.フローの名前...)を取得。
	 * @return ブレークポイントのフローID
	 */
	public String getCanonicalName()
	{
		return buildCanonicalName(_ownerName, _projectName, _flowName, _componentName);
	}
	
	
    	private String _ownerName;
    	private String _projectName;
    	private String _flowName;
    	private String _componentName;
    	/**
    	 * Starts at zero and changes only through setExecuteCount; nothing in this class
    	 * increments it.
    	 */
    	private int	_execCount = 0;
    	
	static final long serialVersionUID = -3960170039882949245L;

	/**
	 * Joins the parts with dots and adds the component only when it is non-null, so
	 * ("u","p","f",null) gives "u.p.f" and ("u","p","f","c") gives "u.p.f.c"; a null owner,
	 * project or flow is appended as the text "null".
	 */
	private static String buildCanonicalName(String ownerName, String projectName, String flowName, String componentName)
	{
		StringBuilder	buf = new StringBuilder(256);
		buf.append(ownerName).append('.')
	   	   .append(projectName).append('.')
	   	   .append(flowName);
	   	if(componentName!=null)	buf.append('.').append(componentName);
	   	
	   	return buf.toString();
	}
}
