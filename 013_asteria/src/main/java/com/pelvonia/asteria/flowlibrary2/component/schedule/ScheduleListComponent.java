/*
 * Lists the jobs known to the scheduler as six-column rows (ID, user name, project, flow, schedule
 * type, next run date). It filters the rows by the Project, Flow and ScheduleType properties and
 * sorts them by the Sort property. It then outputs them either all at once or one row per run.
 * execute builds, filters and sorts the rows into _schedule_list. In loop mode, executeLoop then
 * consumes that same list one row at a time, so it must only run after execute has filled it.
 */
package com.pelvonia.asteria.flowlibrary2.component.schedule;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class ScheduleListComponent extends ScheduleComponentBase
{
	public final static String COMPONENT_NAME = "ScheduleList";

	/**
	 * convertScheduleTypeStrToInteger maps these to All=0, Single=1, Regular=2 and Interval=3, and
	 * 0 means no type filter.
	 */
	private final static String _ScheduleType_ALL      = "All";
	private final static String _ScheduleType_Single   = "Single";
	private final static String _ScheduleType_Regular  = "Regular";
	private final static String _ScheduleType_Interval = "Interval";

	/**
	 * Each value selects a comparator in getComparator; the (Desc) forms pass false, which negates
	 * the comparison result.
	 */
	private final static String _Sort_FlowName             = "FlowName";
	private final static String _Sort_ScheduleType         = "ScheduleType";
	private final static String _Sort_NextScheduleDate     = "NextScheduleDate";
	private final static String _Sort_FlowName_D           = "FlowName(Desc)";
	private final static String _Sort_ScheduleType_D       = "ScheduleType(Desc)";
	private final static String _Sort_NextScheduleDate_D   = "NextScheduleDate(Desc)";

	/**
	 * State 1 is shared by the ScheduleNotFoundException property and the exception thrown in
	 * execute when no row survives filtering, which ties the two together.
	 */
	private final static int    _STATE_NOT_FOUND_SCHEDULE = 1;
	private final static String _ERR_NOT_FOUND_SCHEDULE   = "1";

	private StringProperty      _s_project = new StringProperty("Project", false, true);
	private StringProperty      _s_flow = new StringProperty("Flow", false, true);
	private EnumProperty        _e_scheduletype = new EnumProperty("ScheduleType", true, false, _ScheduleType_ALL);
	private BooleanProperty     _b_loopprocess = new BooleanProperty("LoopProcess", true, false, false);
	/**
	 * Output value written by execute: the row count after filtering, taken before any row is
	 * handed out in loop mode.
	 */
	private IntegerProperty     _i_ScheduleCount = new IntegerProperty("ScheduleCount", false, true, 0L);
	private EnumProperty        _e_sort = new EnumProperty("Sort", true, false, _Sort_FlowName);

	private ExceptionProperty   _ex_ScheduleNotFound = new ExceptionProperty("ScheduleNotFoundException", _STATE_NOT_FOUND_SCHEDULE);

	/**
	 * Keeps a row only when every non-null key matches; a null project or flow and a type of 0
	 * each act as wildcards. For example, keys (null, "F1", 2) keep any project's row whose flow
	 * is "F1" and whose type is 2.
	 */
	private static class ScheduleListPredicate implements Predicate
	{
		private String  _keyProject = null;
		private String  _keyFlow    = null;
		private int     _keyScheduletype = 0;

		public ScheduleListPredicate(String Project, String Flow, int ScheduleType)
		{
			this._keyProject = convertEmptyStringToNull(Project);
			this._keyFlow = convertEmptyStringToNull(Flow);
			// A type outside 0..3 leaves the key at 0, so it turns type filtering off rather than
			// matching nothing.
			if (0 <= ScheduleType && ScheduleType <= 3) {
				this._keyScheduletype = ScheduleType;
			}
		}

		private String convertEmptyStringToNull(String targstr)
		{
			if (null == targstr || 0 == targstr.length())
				return null;
			else
				return targstr;
		}

		public boolean evaluate(Object input)
		{
			// input is Value[]
			Value[] values = (Value[])input;

			// Columns 2, 3 and 4 are project, flow and schedule type, in the order getScheduleList
			// builds them.
			String elmProject = values[2].strValue();
			String elmFlow    = values[3].strValue();
			int    elmType    = values[4].intValue();

			if (null != this._keyProject && !this._keyProject.equals(elmProject))
				return false;

			if (null != this._keyFlow && !this._keyFlow.equals(elmFlow))
				return false;

			if (0 != this._keyScheduletype && this._keyScheduletype != elmType)
				return false;

			return true;
		}
	}

	private abstract static class BaseScheduleListComparator implements Comparator
	{
		private boolean _b_Asc = false; 

		public BaseScheduleListComparator(boolean flag)
		{
			_b_Asc = flag;
		}

		public int compare(Object Before, Object After)
		{
			// Before, After is Value[]
			Value[] vals1 = (Value[])Before;
			Value[] vals2 = (Value[])After;

			int ret = doCompare(vals1, vals2);
			// Descending order comes from negating the subclass result, so doCompare only ever has
			// to define ascending order.
			return (this._b_Asc ? ret : 0 - ret);
		}

		public abstract int doCompare(Value[] vals1, Value[] vals2);
	}

	private static class FlowNameComparator extends BaseScheduleListComparator
	{
		public FlowNameComparator(boolean flag)
		{
			super(flag);
		}

		public int doCompare(Value[] vals1, Value[] vals2)
		{
			// Compares user name, project and flow joined with no separator, so the user name
			// dominates: "aliceP9F9" sorts before "bobP0F0" ascending.
			return ((vals1[1].toString())+(vals1[2].toString())+(vals1[3].toString()))
			 .compareTo((vals2[1].toString())+(vals2[2].toString())+(vals2[3].toString()));
		}
	}

	private static class ScheduleTypeComparator extends BaseScheduleListComparator
	{
		public ScheduleTypeComparator(boolean flag)
		{
			super(flag);
		}

		public int doCompare(Value[] vals1, Value[] vals2)
		{
			int type1 = vals1[4].intValue();
			int type2 = vals2[4].intValue();
			return (type1 == type2 ? 0 : (type1 < type2 ? -1 : 1));
		}
	}

	private static class NextScheduleDateComparator extends BaseScheduleListComparator
	{
		public NextScheduleDateComparator(boolean flag)
		{
			super(flag);
		}

		public int doCompare(Value[] vals1, Value[] vals2)
		{
			// Column 5 holds the next run date, so in ascending order the earliest run comes
			// first.
			return vals1[5].dateValue().compareTo(vals2[5].dateValue());
		}
	}

	/**
	 * Written by execute and consumed by executeLoop; loop mode depends on it being a LinkedList
	 * so rows can be taken off the front.
	 */
	private List _schedule_list = null; // java.util.LinkedList containes Value[] (SchedulerID, UserName, Project, Flow, ScheduleType, NextScheduleDate)
	
	public ScheduleListComponent()
	{
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(16);

		_e_scheduletype.addEnumeration(_ScheduleType_ALL);
		_e_scheduletype.addEnumeration(_ScheduleType_Single);
		_e_scheduletype.addEnumeration(_ScheduleType_Regular);
		_e_scheduletype.addEnumeration(_ScheduleType_Interval);

		_e_sort.addEnumeration(_Sort_FlowName);
		_e_sort.addEnumeration(_Sort_FlowName_D);
		_e_sort.addEnumeration(_Sort_ScheduleType);
		_e_sort.addEnumeration(_Sort_ScheduleType_D);
		_e_sort.addEnumeration(_Sort_NextScheduleDate);
		_e_sort.addEnumeration(_Sort_NextScheduleDate_D);

		this.registProperty(_ex_ScheduleNotFound);
		this.registProperty(_s_project);
		this.registProperty(_s_flow);
		this.registProperty(_e_scheduletype);
		this.registProperty(_e_sort);
		this.registProperty(_b_loopprocess);
		this.registProperty(_i_ScheduleCount);
	}

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	/**
	 * Returns true after emitting every row in one stream. In loop mode with two or more rows it
	 * emits only the first row and returns false, and executeLoop delivers the rest.
	 */
	public boolean execute(ExecuteContext context) throws FlowException
	{
		this._schedule_list = getScheduleList(context);
		ScheduleListPredicate filter = getFilterPredicate(context);
		// CollectionUtils.filter drops rejected rows in place; a null predicate means every filter
		// property is at its default.
		if (null != filter && 0 < this._schedule_list.size())
			CollectionUtils.filter(this._schedule_list, filter);

		// An empty result, before or after filtering, becomes a component exception with message
		// code "1" and state 1.
		if (0 == this._schedule_list.size())
			throw new ComponentExceptionByMessageCode(this, _ERR_NOT_FOUND_SCHEDULE, _STATE_NOT_FOUND_SCHEDULE);
		// Collections.sort reorders the list in place, so _schedule_list stays a LinkedList.
		if (1 < this._schedule_list.size())
			Collections.sort(this._schedule_list, getComparator(context));

		// set output
		_i_ScheduleCount.setValue(_schedule_list.size());

		boolean termflag = false;
		// With a single row the loop path is skipped even when LoopProcess is on, so that row goes
		// out in one stream as in non-loop mode.
		if(true == _b_loopprocess.booleanValue() && 1 < _schedule_list.size()){
			StreamDataObject os = getNextRecordStream(context);
			setOutputStream(os);
			termflag = false;
		} else{
			StreamDataRecordByList os = new StreamDataRecordByList(this._schedule_list, (getOutputConnector().getStreamFactory()).getFieldDefinition());
			setOutputStream(os);
			termflag = true;
		}
		return (termflag);
	}

	public boolean loopPossibility()
	{
		return (_b_loopprocess.booleanValue());
	}

	private StreamDataObject getNextRecordStream(ExecuteContext context)
	{
		// removeFirst shrinks the shared list, so each call emits the next row and the size left
		// tells executeLoop whether more rows follow.
		Value[] vals = (Value[])((LinkedList)_schedule_list).removeFirst();
		List outputlist = new ArrayList();
		outputlist.add(vals);
		StreamDataRecordByList os = new StreamDataRecordByList(outputlist, (getOutputConnector().getStreamFactory()).getFieldDefinition());
		return(os);
	}

	public int executeLoop(ExecuteContext context) throws FlowException
	{
		StreamDataObject os = getNextRecordStream(context);
		setOutputStream(os);
		// Trace with 3 rows in loop mode: execute emits row 1 and leaves 2. The first executeLoop
		// emits row 2 and returns 1. The second emits row 3 and returns 0.
		return (_schedule_list.size() == 0 ? 0 : 1);
	}

	private List getScheduleList(ExecuteContext context) throws FlowException
	{
		SchedulerItem[] item_list = null;
		List reList=new LinkedList();
		try {
			// getList is inherited and supplies the scheduler items; each item becomes one row,
			// kept in item order.
			item_list = this.getList(context);

			// rebuild list from Schedulr item
			if (0 != item_list.length) {
				for (int kk = 0; kk < item_list.length; kk++) {
					// set start Schedule information
					Value[] scheduleinfo = new Value[6];
					scheduleinfo[0] = new Value(item_list[kk].getID());
					scheduleinfo[1] = new Value(item_list[kk].getInfo().getUsername());
					// Project and flow come from the item's flow request, the fields that the
					// filter and the flow-name sort later read.
					scheduleinfo[2] = new Value(getFlowRequest(item_list[kk]).getProjectName());
					scheduleinfo[3] = new Value(getFlowRequest(item_list[kk]).getFlowName());
					scheduleinfo[4] = new Value(getScheduleTypeBySchedulerItem(item_list[kk]));
					// Builds a java.util.Date from the millisecond time, so column 5 can be read
					// through dateValue by the date comparator.
					scheduleinfo[5] = new Value(new Date((item_list[kk].getNextExecDatetime()).getTime()));
					reList.add(scheduleinfo);
				}
			}
			return(reList);
		} catch (ComponentException ex) {
			// A failure while fetching the items is rewrapped in a new ComponentException, which
			// carries the original as its cause.
			throw new ComponentException(ex);
		}
	}

	private Integer convertScheduleTypeStrToInteger(String targstr)
	{
		Integer reint = null;
		if(targstr.equals(_ScheduleType_ALL)) reint = new Integer(0);
		else if(targstr.equals(_ScheduleType_Single)) reint = new Integer(1);
		else if(targstr.equals(_ScheduleType_Regular)) reint = new Integer(2);
		else if(targstr.equals(_ScheduleType_Interval)) reint = new Integer(3);
		return(reint);
	}

	private ScheduleListPredicate getFilterPredicate(ExecuteContext context)
	{
		ScheduleListPredicate reobj = null;

		// When Project and Flow are empty and ScheduleType is "All", no predicate is built, and
		// execute then skips filtering entirely.
		String project = _s_project.getValue().toString();
		String flow = _s_flow.getValue().toString();
		Integer type = convertScheduleTypeStrToInteger((_e_scheduletype.getValue()).toString());
		if (0 != project.length() || 0 != flow.length() || 0 != type.intValue()) {
			reobj = new ScheduleListPredicate(project, flow, type.intValue());
		}

		return (reobj);
	}

	private Comparator getComparator(ExecuteContext context) throws FlowException
	{
		Comparator comp = null;
		// For example, "NextScheduleDate(Desc)" yields NextScheduleDateComparator(false), which
		// puts the latest next run date first.
		String ss = (_e_sort.strValue());
		if(ss.equals(_Sort_FlowName)) comp = new FlowNameComparator(true);
		else if(ss.equals(_Sort_FlowName_D)) comp = new FlowNameComparator(false);
		else if(ss.equals(_Sort_ScheduleType)) comp = new ScheduleTypeComparator(true);
		else if(ss.equals(_Sort_ScheduleType_D)) comp = new ScheduleTypeComparator(false);
		else if(ss.equals(_Sort_NextScheduleDate)) comp = new NextScheduleDateComparator(true);
		else if(ss.equals(_Sort_NextScheduleDate_D)) comp = new NextScheduleDateComparator(false);

		return(comp);
	}

}
