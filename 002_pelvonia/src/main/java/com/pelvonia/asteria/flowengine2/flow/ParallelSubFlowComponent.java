/*
 * Runs a named sub-flow through a ParallelWorker on each pass of an enclosing loop, and collects
 * the results when the loop ends. At compile time it checks that a loop-start component lies
 * before it, and that this loop start is not also the component feeding an InlineSubFlowStart. At
 * run time, execute resolves the project and flow, obtains the worker and submits the input stream
 * and parameters. endLoop waits for the worker and turns its responses into the output stream or
 * into one error. endFlow releases the worker. The worker lives in a field, so endLoop needs
 * execute to have run first on the same instance.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ProfileContext;
import com.pelvonia.asteria.flowengine2.execute.ProfileItem;
import com.pelvonia.asteria.flowengine2.parallel.ParallelWorker;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelRequest;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleLoopComponent;
import com.pelvonia.asteria.flowlibrary2.component.stream.DifferentFieldDefinitionException;
import com.pelvonia.asteria.flowlibrary2.component.stream.DifferentStreamTypeException;
import com.pelvonia.asteria.flowlibrary2.component.stream.FieldDefNotFoundException;
import com.pelvonia.asteria.flowlibrary2.component.stream.PackagerException;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ParallelSubFlow
 *
 */
public class ParallelSubFlowComponent extends SimpleLoopComponent {

	public static final String COMPONENT_NAME = "ParallelSubFlow";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * Message codes for ComponentExceptionByMessageCode at run time; the two int codes below go to
	 * the compiler's onComponentError instead.
	 */
	private static final String FLOW_NOT_FOUND					= "1";
	private static final String FIELD_DEF_NOTFOUND				= "2";
	private static final String DIFFERENT_STREAM_TYPE			= "3";
	private static final String DIFFERENT_FIELD_DEFINITION		= "4";
	private static final String RESPONSE_STREAM_NULL			= "5";
	private static final String PARALLEL_EXECUTE_ERROR			= "6";

	private static final int LOOP_START_NOT_FOUND 				= 7;
	private static final int LOOP_START_IS_ALREADY_USED 		= 8;

	private static final int DEFAULT_NUMBER_OF_PARALLEL_EXECUTION 	= 8;

	private static final String EXCEPTION_MODE_CANCEL			= "cancel";

	/**
	 * NumberOfParallel is passed as the worker size to getWorker, and the variables of Param are
	 * attached to each request.
	 */
	private IntegerProperty _numberOfParallelProp 			= new IntegerProperty("NumberOfParallel", false, true, DEFAULT_NUMBER_OF_PARALLEL_EXECUTION);
	private SubFlowProperty _flowProp 						= new SubFlowProperty("Flow", true, true);
	private StringProperty _parallelExceptionProp 			= new StringProperty("ParallelException", true, false);
	private SimpleCategoryProperty _paramProp 				= new SimpleCategoryProperty("Param");

	/**
	 * Set by execute and read by endLoop and endFlow; it stays null until execute runs, which
	 * endFlow checks before destroying it.
	 */
	private ParallelWorker _parallelWorker					= null;

	public ParallelSubFlowComponent() {
		super();

		// このComponentが受け付けるStreamTypeを設定する。
		getInputConnector().setAcceptType(511);
		// このComponentが受け付けるLink数を設定する。
		getInputConnector().setAcceptLinkCount(1);
		// このComponentが生成するStreamTypeを設定する。
		getOutputConnector().setAcceptType(511);

		registProperty(_numberOfParallelProp);
		registProperty(_flowProp);
		registProperty(_parallelExceptionProp);
		registProperty(_paramProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// The project is looked up under the owner's canonical name, using the sub-flow property's
		// project name when present and the current project otherwise.
		String userName = context.getProjectOwner().getCanonicalName();
		String projectName = (_flowProp.getProjectName() == null)
				? context.getProjectName()
				: _flowProp.getProjectName();
		ProjectId projectId = new ProjectId(userName, projectName);
		Project project = FlowEngine.getProjectManager().getProject(projectId);
		// A missing project and a missing flow both raise FLOW_NOT_FOUND with the same arguments.
		if (project == null) {
			throw new ComponentExceptionByMessageCode(
					this, FLOW_NOT_FOUND,
					userName,
					_flowProp.strValue());
		}
		String flowName = _flowProp.getFlowName();
		Flow flow = project.getFlow(flowName);
		if (flow == null) {
			throw new ComponentExceptionByMessageCode(
					this, FLOW_NOT_FOUND,
					userName,
					_flowProp.strValue());
		}

		// Only an exact, case-sensitive "cancel" selects CANCEL; any other value leaves mode null,
		// so the worker keeps its own exception mode.
		ParallelWorker.EXCEPTION_EXECUTE_MODE mode = null;
		if (_parallelExceptionProp.getValue().toString().equals(EXCEPTION_MODE_CANCEL)) {
			mode = ParallelWorker.EXCEPTION_EXECUTE_MODE.CANCEL;
		}

		// The worker is keyed by request id and component name and sized by NumberOfParallel;
		// endFlow later destroys it by the worker's name.
		_parallelWorker = FlowEngine.getParallelManager().getWorker(
				context.getWorkInfo().getRequestId(),
				this.getName(),
				context,
				_numberOfParallelProp.getValue().intValue());
		if (mode != null) {
			_parallelWorker.setExceptionMode(mode);
		}

		ParallelRequest flowData = new ParallelRequest(context);
		flowData.setFlow(flowName);
		flowData.setProject(projectName);
		// The request carries the stream currently on this component's entrance, so each loop pass
		// submits its own input.
		flowData.setStream(this.getComponentEntrance().getDefaultConnector().getStream());
		flowData.setParams(_paramProp.getVariables());

		// Results are not awaited here; they are collected in endLoop.
		_parallelWorker.execute(flowData, context);

		return true;
	}

	public void endFlow(ExecuteContext context) {
		super.endFlow(context);
		if (_parallelWorker != null) {
			FlowEngine.getParallelManager().destroyWorker(_parallelWorker.getName());
		}
	}

	/**
	 * OutputConnectorのStreamを返す。<br>
	 */
	public StreamDataObject getIgnoreThroughStream() throws StreamException {
		return getOutputConnector().getStream();
	}

	/**
	 * ParallelWorkerの終了を待ち、各Responseの結果を取得する。<br>
	 * エラーがあった場合は例外を送出し、なければ最終Streamを出力Connectorに設定する。<br>
	 */
	public void endLoop(ExecuteContext context) throws FlowException {

		// Responses are keyed by the decimal strings "1" up to the map size, hence the
		// String.valueOf lookup.
		ConcurrentHashMap<String, ParallelResponse> map =  _parallelWorker.waitFinish();
		ArrayList<Throwable> errorList = new ArrayList<Throwable>();

		// Normally every response from "1" up is read; when only the last stream is needed,
		// startNo jumps to the map size, e.g. with 5 responses only "5" is read and earlier ones,
		// errors included, are skipped.
		long startNo = 1;
		if (isNeedLastStream()) {
			startNo = map.size();
		}
		for (;startNo <= map.size(); startNo++) {
			ParallelResponse response = map.get(String.valueOf(startNo));

			// Statuses other than DONE and ERROR match no case, so they are neither counted as
			// errors nor used as output.
			switch(response.getParallelStatus()) {
			case DONE:
				StreamDataObject s = response.getStream();
				if (s != null) {
					// Each DONE response overwrites the final stream, so the highest-numbered DONE
					// response with a stream reaches the output.
					setFinalStream(s);
				} else {
					errorList.add(new ComponentExceptionByMessageCode(this, RESPONSE_STREAM_NULL));
				}
				// Profiling entries from successful responses are merged only under a
				// ProfileContext.
				if (context instanceof ProfileContext) {
					List<ProfileItem> profileList = response.getProfileList();
					if (profileList != null) {
						((ProfileContext)context).addProfileList(profileList);
					}
				}
				break;
			case ERROR:
				errorList.add(response.getExecuteThrowable());
				break;
			}
		}

		// All failures become one exception carrying the error count and the total, e.g. 2 of 8;
		// the output stream is then not set.
		if (errorList.size() > 0) {
			throw new ComponentExceptionByMessageCode(
					this,
					PARALLEL_EXECUTE_ERROR,
					new Integer(errorList.size()),
					new Integer(map.size()));
		}

		// 結果を出力ConnectorのStreamにも設定する。
		getOutputConnector().setStream(this.getFinalStream());
	}

	/**
	 * ParallelSubFlowより前のループ開始Componentが、既にInlineSubFlowStartの前に接続されている場合エラーが発生する。<br>
	 * また、ParallelSubFlowよりも前にループ開始区間がない場合エラーが発生する。<br>
	 */
	public int compile(
			ComponentCompiler compiler,
			Map<String, Component> componentMap,
			Map linkMap) {

		// For every InlineSubFlowStart, records the name of the component found on the other end
		// of its first matching link.
		ArrayList<String> loopStartList = new ArrayList<String>();

		for (Component component : componentMap.values()) {
			if (component.getComponentName().equals("InlineSubFlowStart")) {
				String name = this.getBeforeInlineSubFlowStartComponent(component.getName(), linkMap);
				if (name != null) {
					loopStartList.add(name);
				}
			}
		}

		// Without a loop-capable component reachable from here, LOOP_START_NOT_FOUND is reported
		// and 1 returned.
		Component c = this.getBeforeLoopStartComponent(getName(), linkMap);
		if (c == null) {
			compiler.onComponentError(LOOP_START_NOT_FOUND, getName());
			return 1;
		}

		// A loop start that was also collected above is rejected with LOOP_START_IS_ALREADY_USED;
		// 0 means both checks passed.
		for (String name : loopStartList) {
			if (name.equals(c.getName())) {
				compiler.onComponentError(LOOP_START_IS_ALREADY_USED, getName());
				return 1;
			}
		}

		return 0;
	}

	public void packagerError(PackagerException ex) throws FlowException {
		// Only these three packager exception types are translated; any other PackagerException
		// returns without throwing.
		if (ex instanceof DifferentFieldDefinitionException) {
			throw new ComponentExceptionByMessageCode(this, DIFFERENT_FIELD_DEFINITION);
		}
		if (ex instanceof DifferentStreamTypeException) {
			throw new ComponentExceptionByMessageCode(this, DIFFERENT_STREAM_TYPE);
		}
		if (ex instanceof FieldDefNotFoundException) {
			throw new ComponentExceptionByMessageCode(this, FIELD_DEF_NOTFOUND);
		}
	}

	/**
	 * 指定したInlineSubFlowStartより前にあるComponentの名前を取得する。<br>
	 * なければnull。<br>
	 */
	private String getBeforeInlineSubFlowStartComponent(String name, Map linkMap) {
		// Returns on the first link whose entry connector belongs to the named component, giving
		// the owner of its exit connector; later matches are ignored.
		for (Object o : linkMap.values()) {
			ComponentLink link = (ComponentLink)o;
			if (link.getEntryConnector().getOwnerComponent().getName().equals(name)) {
				Component c = link.getExitConnector().getOwnerComponent();
				return c.getName();
			}
		}

		return null;
	}

	/**
	 * 指定したComponentより前にある、ループ開始区間のComponentを取得する。<br>
	 * なければnull<br>
	 * LoopStartComponentの判定は、loopPossibilityがtrueかどうかで判定する。<br>
	 */
	private Component getBeforeLoopStartComponent(String name, Map linkMap) {
		// Follows the first link whose exit connector belongs to the named component to its entry
		// connector's owner, and recurses until a component reports loopPossibility true or no
		// link matches, e.g. A to B to C stops at C when only C can loop.
		for (Object o : linkMap.values()) {
			ComponentLink link = (ComponentLink)o;
			if (link.getExitConnector().getOwnerComponent().getName().equals(name)) {
				Component c = link.getEntryConnector().getOwnerComponent();
				if (c.loopPossibility()) {
					return c;
				} else {
					return getBeforeLoopStartComponent(c.getName(), linkMap);
				}
			}
		}

		return null;
	}
}
