/*
 * Breakpoint on one mapping, identified by scope, project, flow and mapping name, carrying three
 * settings: how data is dumped, whether execution stops, and whether it targets a composite
 * function.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

public class MapperBreakPoint extends BreakPoint
{
	private static final long serialVersionUID = -8656710784036762832L;

	/**
	 * Values stored by setDumpMode and returned by getDumpMode.
	 */
	public static final int DUMP_NONE = 1;
	public static final int DUMP_MEMORY = 2;
	public static final int DUMP_FILE = 3;

	/**
	 * A new breakpoint dumps to memory, stops, and is not a composite-function breakpoint.
	 */
	private int dumpMode = MapperBreakPoint.DUMP_MEMORY;
	private boolean compositeFunctionBreakPoint = false;
	private boolean stopBreakPoint = true;

	public MapperBreakPoint(String scope, String projectName, String flowName, String mappingName)
	{
		super(scope, projectName, flowName, mappingName);
	}

	public int getDumpMode()
	{
		return dumpMode;
	}

	public void setDumpMode(int mode)
	{
		this.dumpMode = mode;
	}

	public void setStopBreakPoint(boolean stop)
	{
		this.stopBreakPoint = stop;
	}

	public boolean stopBreakPoint()
	{
		return stopBreakPoint;
	}

	public void setCompositeFunctionBreakPoint(boolean b)
	{
		compositeFunctionBreakPoint = b;
	}

	public boolean isCompositeFunctionBreakPoint()
	{
		return compositeFunctionBreakPoint;
	}
}
