/*
 * Pulls status display flags out of a command's arguments and turns a RunningStatus into text. The
 * constructor records which of the five flags appeared and keeps every other argument, in order,
 * for the caller. setOptionTo passes those flags onto a request, and getResponse prints only the
 * optional sections whose flag is set.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RunningStatusUtil
{
	// 프로젝트 변수 표시 옵션
	private static final String OPTION_PV = "-pv";
	// 플로우 변수 표시 옵션
	private static final String OPTION_FV = "-fv";
	// 세션 변수 표시 옵션
	private static final String OPTION_SV = "-sv";
	// 컴포넌트 프로퍼티 표시 옵션
	private static final String OPTION_CP = "-cp";
	// 스트림 출력 옵션
	private static final String OPTION_STREAM = "-stream";

	public static final String USAGE_OPTION = "[" + OPTION_FV + "] [" + OPTION_CP + "] [" + OPTION_STREAM + "]";

	private boolean			_bPV	= false;
	private boolean			_bFV	= false;
	private boolean			_bSV	= false;
	private boolean			_bCP	= false;
	private boolean			_bStream = false;
	private String[]		_unknown = null;

	public RunningStatusUtil(String[] args, int spos)
	{
		ArrayList<String> list = new ArrayList<String>(args.length);
		// Scanning begins at spos, so earlier arguments appear neither as flags nor as leftovers,
		// and a repeated flag simply stays true.
		for (int i = spos; i < args.length; i++)
		{
			String s = args[i];
			if (s.equals(OPTION_PV))
			{
				_bPV = true;
			} else if (s.equals(OPTION_FV))
			{
				_bFV = true;
			} else if (s.equals(OPTION_SV))
			{
				_bSV = true;
			} else if (s.equals(OPTION_CP))
			{
				_bCP = true;
			} else if (s.equals(OPTION_STREAM))
			{
				_bStream = true;
			} else {
				list.add(s);
			}
		}
		_unknown = new String[list.size()];
		list.toArray(_unknown);
	}

	public String[] getUnknownArgs()
	{
		return _unknown;
	}

	public CommandResponse getResponse(RunningStatus status)
	{
		// A null status yields an empty response rather than an error.
		if (status == null)
		{
			return new CommandResponse();
		}
		StringBuilder buf = new StringBuilder(256);
		// 0 = 큐에서 대기 중
		if (status.status() == 0)
		{
			buf.append("...wait in queue\n");
		}
		// The project, flow and component lines depend only on the status carrying them, not on
		// any flag.
		ProjectId id = status.getProjectId();
		if (id != null)
		{
			buf.append("Project: " + id).append('\n');
		}
		String flow = status.getFlowName();
		if(flow != null) {
			buf.append("Flow: " + flow).append('\n');
		}
		String component = status.getComponentName();
		if (component != null)
		{
			buf.append("Component: " + component).append('\n');
		}

		if (_bCP)
		{
			Map<String, String> sp = status.getSimpleProperties();
			if (sp != null)
			{
				buf.append("ComponentProperties:\n");
				printMap(buf, sp, "  ");
			}
			Map<String, Map<String, String>> cp = status.getCategoryProperties();
			if (cp != null)
			{
				buf.append("CategoryProperties:\n");
				printMap(buf, cp, "  ");
			}
		}

		String statusStr = status.getStatusStr();
		if (statusStr != null && statusStr.length() > 0)
		{
			buf.append("Status: " + statusStr);
		}
		VariableList variables = status.getProjectVariables();
		// Each variable section needs both its flag and a non-null list from the status.
		if (_bPV && variables != null)
		{
			buf.append("ProjectVariables:\n");
			printVariables(buf, variables);
		}
		variables = status.getFlowVariables();
		if (_bFV && variables != null)
		{
			buf.append("FlowVariables:\n");
			printVariables(buf, variables);
		}
		variables = status.getSessionVariables();
		if (_bSV && variables != null)
		{
			buf.append("SessionVariables:\n");
			printVariables(buf, variables);
		}

		StreamDataObject stream = status.getStream();
		if (_bStream && stream != null)
		{
			try
			{
				// If reading the stream throws StreamException, the error text is written into the
				// output instead of failing the whole response.
				buf.append("Stream:").append(StreamType.toString(stream.getType())).append('\n')
						.append(stream.strValue())
						.append('\n');
			} catch (StreamException e)
			{
				buf.append(e.toString());
			}
		}

		Exception e = status.getException();
		// Any exception carried by the status is printed whatever flags were given.
		if (e != null)
		{
			buf.append("Exception: ").append(e);
		}

		return new CommandResponse(buf.toString());
	}

	private static void printVariables(StringBuilder buf, VariableList list)
	{
		// Prints one "name: value" line per entry, in list index order.
		for (int i = 0; i < list.size(); i++)
		{
			buf.append(list.getName(i)).append(": ").append(list.getValue(i)).append('\n');
		}
	}

	/**
	 * Walks the map recursively and adds two spaces of indent per level. Top-level keys follow the
	 * given map's own order, while each nested map is copied into a TreeMap so its keys print
	 * sorted. A value that is neither a String nor a Map, null included, throws
	 * IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	private static void printMap(StringBuilder buf, Map<String, ?> map, String prefix)
	{
		Set<String> keySet = map.keySet();
		for (String name : keySet)
		{
			Object value = map.get(name);
			if (value instanceof String)
			{
				buf.append(prefix).append(name).append(": ").append(value).append('\n');
			} else if (value instanceof Map)
			{
				buf.append(prefix).append(name).append(":\n");
				printMap(buf, new TreeMap<String, String>((Map<String, String>) value), prefix + "  ");
			} else {
				throw new IllegalStateException();
			}
		}
	}

	public void setOptionTo(RunningStatusRequest request)
	{
		// Copies each flag onto the request so the call returns the same sections that getResponse
		// is set to print.
		request.setReturnProjectVariables(_bPV);
		request.setReturnFlowVariables(_bFV);
		request.setReturnSessionVariables(_bSV);
		request.setReturnComponentProperties(_bCP);
		request.setReturnStream(_bStream);
	}
}
