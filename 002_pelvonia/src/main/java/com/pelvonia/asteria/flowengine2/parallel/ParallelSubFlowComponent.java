/*
 * Runs a chosen subflow in parallel threads through a request coordinator, between a named
 * LoopStart component and this component's loop end. The execute method finds the project and flow
 * and gets the coordinator, which is created once and kept in _coordinator. It then builds one
 * FlowWorkInfo and resends it until the coordinator accepts it or the run is cancelled.
 * endLoopParallel polls until the coordinator finishes or is cancelled, then gathers the DONE
 * responses into the output stream or aborts. clearCoordinator, called at the end of the loop and
 * again at the end of the flow, cancels leftover requests, deletes response stream files and drops
 * the coordinator so the next run gets a new one.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ProfileContext;
import com.pelvonia.asteria.flowengine2.execute.ProfileItem;
import com.pelvonia.asteria.flowengine2.execute.RequestKilledException;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.parallel.request.DefaultRequestCoordinator;
import com.pelvonia.asteria.flowengine2.parallel.request.ParallelRequestCoordinator;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseInfo;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseMap;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.stream.DifferentFieldDefinitionException;
import com.pelvonia.asteria.flowlibrary2.component.stream.DifferentStreamTypeException;
import com.pelvonia.asteria.flowlibrary2.component.stream.FieldDefNotFoundException;
import com.pelvonia.asteria.flowlibrary2.component.stream.PackagerException;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.FbLogFileDeleter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ParallelSubFlowコンポーネントは、指定したサブフローを内部でParallel実行可能なコンポーネントです。<br>
 * Parallel実行では、LoopParallelStartコンポーネントからLoopParallelEndコンポーネントまでの処理を<br>
 * 複数スレッドで並列実行する機能ですが、このコンポーネントでは指定されたサブフローが並列実行されます。<br>
 */
public class ParallelSubFlowComponent extends LoopParallelComponent {

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "ParallelSubFlow";

	/** エラーコード：フローが存在しない */
	private static final String ERROR_FLOW_NOT_FOUND = "1";
	/** エラーコード：ストリーム要素定義が存在しない */
	private static final String ERROR_FIELD_DEF_NOTFOUND = "2";
	/** エラーコード：異なるストリームタイプを追加しようとした */
	private static final String ERROR_DIFFERENT_STREAM_TYPE = "3";
	/** エラーコード：異なるストリーム要素定義が追加された */
	private static final String ERROR_DIFFERENT_FIELD_DEFINITION = "4";
	/** エラーコード：レスポンスストリームがNull */
	private static final String ERROR_RESPONSE_STREAM_NULL = "5";
	/** エラーコード：非同期実行で例外が発生した */
	private static final String ERROR_PARALLEL_EXECUTE = "6";

	/** エラーコード：LoopStartが存在しない */
	private static final int ERROR_LOOP_START_NOT_FOUND = 7;
	/** エラーコード：同じLoopStartを使用する複数のParallelSubFlowコンポーネントがある */
	private static final int ERROR_LOOP_START_IS_ALREADY_USED = 8;

	/** エラーコード：サブフローがキャンセルされた */
	private static final int ERROR_CANCEL_SUBFLOW = 9;

	/** デフォルトの並列処理数 */
	private static final int DEFAULT_NUMBER_OF_PARALLELS = 8;

	/** 例外ポリシー「継続」 */
	private static final String EXCEPTION_MODE_CONTINUE = "continue";
	/** 例外ポリシー「キャンセル」 */
	private static final String EXCEPTION_MODE_CANCEL = "cancel";

	/** コンポーネント名 */
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/** 並列処理数プロパティ */
	private IntegerProperty _propNumberOfParallels = new IntegerProperty("NumberOfParallel", false, true, DEFAULT_NUMBER_OF_PARALLELS);
	/** フロー指定プロパティ */
	private SubFlowProperty _propFlow = new SubFlowProperty("Flow", true, false);
	/** ループ開始コンポーネント名プロパティ */
	private StringProperty _propLoopStart = new StringProperty("LoopStart", true, false);
	/** 例外ポリシープロパティ */
	private EnumProperty _propWhenParallelException = new EnumProperty("ParallelException", true, false);
	/** パラメータプロパティ */
	private SimpleCategoryProperty _propParam = new SimpleCategoryProperty("Param");
	/** リクエスト調整クラス */
	private ParallelRequestCoordinator _coordinator = null;

	public ParallelSubFlowComponent() {
		// The input accepts only one link; the same accept-type value is passed to both connectors
		// unchanged.
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);
		// execute compares the chosen value with "cancel" ignoring case, so any other value,
		// "continue" included, becomes Continue mode.
		_propWhenParallelException.addEnumeration(EXCEPTION_MODE_CONTINUE);
		_propWhenParallelException.addEnumeration(EXCEPTION_MODE_CANCEL);

		registerProperty(_propNumberOfParallels);
		registerProperty(_propFlow);
		registerProperty(_propLoopStart);
		registerProperty(_propWhenParallelException);
		registerProperty(_propParam);
	}

	/**
	 * LoopStartコンポーネント名を返します。
	 * @return LoopStartコンポーネント名
	 */
	public String getLoopStartComponentName() {
		// compile on other ParallelSubFlow instances calls this to detect two components that name
		// the same LoopStart.
		return _propLoopStart.strValue();
	}

	@Override
	public void endFlow(ExecuteContext context) {
		// clearCoordinator does nothing when endLoopParallel has already cleared it, so cleanup
		// here only runs when the loop end did not complete normally.
		super.endFlow(context);
		clearCoordinator(context);
	}

	@Override
	public StreamDataObject getIgnoreThroughStream() throws StreamException {
		return getOutputConnector().getStream();
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		//
		// プロジェクト、フロー名の取得
		//
		String userName = context.getProjectOwner().getCanonicalName();
		// The user always comes from the project owner; the project falls back to the running
		// project when the property gives none.
		String projectName = _propFlow.getProjectName() == null ? context.getProjectName() : _propFlow.getProjectName();
		ProjectId projectId = new ProjectId(userName, projectName);
		Project project = FlowEngine.getProjectManager().getProject(projectId);
		if (project == null) {
			// A missing project and a missing flow both report error code 1; the second argument
			// is the project name in one case and the flow name in the other.
			throw new ComponentExceptionByMessageCode(this, ERROR_FLOW_NOT_FOUND, userName, projectName);
		}
		String flowName = _propFlow.getFlowName();
		Flow flow = project.getFlow(flowName);
		if (flow == null) {
			throw new ComponentExceptionByMessageCode(this, ERROR_FLOW_NOT_FOUND, userName, flowName);
		}
		//
		// ExceptionModeの取得
		//
		ParallelRequestCoordinator.ExceptionMode exceptionMode;
		if (_propWhenParallelException.strValue().equalsIgnoreCase(EXCEPTION_MODE_CANCEL)) {
			exceptionMode = ParallelRequestCoordinator.ExceptionMode.Cancel;
		} else {
			exceptionMode = ParallelRequestCoordinator.ExceptionMode.Continue;
		}
		//
		// 入力ストリームの取得
		//
		StreamDataObject inputStream = getComponentEntrance().getDefaultConnector().getStream();
		//
		// リクエスト調整クラスの生成
		//
		ParallelRequestCoordinator coordinator = getCoordinator(
				context.getWorkInfo().getRequestId(),
				getName(),
				_propNumberOfParallels.intValue(),
				isLastStreamOnly(),
				exceptionMode,
				context);
		//
		// フローワークを創って入力ストリームをセット（すべてのワークへ共通のため１回だけ）
		//
		FlowWorkInfo info = null;
		// ret records whether the coordinator accepted the request; canceled is set when the
		// Running notice fails.
		boolean ret = false;
		boolean canceled = false;
		try {
			// The work info is built once and the same object is passed to every send attempt; an
			// EngineException here is reported as flow not found.
			info = coordinator.createFlowWorkInfo(context, projectName, flowName, _propParam.getVariables(), inputStream, needOutputStream());
		} catch (EngineException e) {
			// フロー取得時のエラー
			throw new ComponentExceptionByMessageCode(this, ERROR_FLOW_NOT_FOUND, userName, flowName);
		}
		//
		// リクエストをセット
		//
		while (!ret && !canceled && !coordinator.isAlreadyCanceled()) {
			// Every pass sends and then notifies Running, including the pass that succeeds. For
			// example, two rejected sends and one accepted send give three notifyRunning calls.
			ret = coordinator.send(info, 1000);
			// Runningを送信
			try {
				context.notifyRunning();
			} catch (FlowException e) {
				// Runningを送信している間に例外が投げられた場合はキャンセル扱い
				canceled = true;
			}
		}
		//
		// 送信ループを抜けた理由に応じて、処理を継続するか決める
		//
		if (canceled) {
			// キャンセルされた場合：キャンセル処理へ
			doCancelAndAbort(context, !ret);
		}
		else if (coordinator.isAlreadyCanceled()) {
			// コーディネータ側で既にキャンセルされている場合：レスポンスストリームをセットして終了
			setOutputStream(context);
		}
		// On a failed Running notice, cancel and abort, with the decrement flag true only if the
		// last send was not accepted. If the coordinator cancelled by itself, collect what
		// responses exist now. On a normal send nothing more happens here, and the results are
		// collected in endLoopParallel.
		return true;
	}

	/**
	 * LoopParallel終了時に呼ばれます。<br>
	 * リクエスト実行が終わるかキャンセルされるまで待機します。
	 */
	@Override
	public void endLoopParallel(ExecuteContext context) throws FlowException{

		// リクエスト実行が終わるかキャンセルされるのを待つ
		while (!_coordinator.isFinish() && !_coordinator.isAlreadyCanceled() && !context.getWorkInfo().isCanceled()) {
			// 100ミリ秒待って再度チェック
			try {
				// Polls every 100 ms and ignores interrupts, so the loop keeps waiting. It needs
				// the _coordinator that execute created, and ends on finish, coordinator cancel or
				// work cancel.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// 何もしない
			}
		}
		// Work cancellation is checked first, so it wins even when the coordinator has also
		// finished.
		if (context.getWorkInfo().isCanceled()) {
			// キャンセルされてた時は、割り込み例外を投げる（キャンセル処理へ）
			doCancelAndAbort(context);
		}
		else {
			// リクエスト実行が完了してた時は、出力先ストリームに設定して終了
			setOutputStream(context);
			// This is reached only if setOutputStream did not throw; otherwise the call in endFlow
			// cleans up.
			clearCoordinator(context);
		}
	}

	@Override
	public int compile(ComponentCompiler compiler, Map<String, Component> componentMap, Map<String, ComponentLink> linkMap) {
		// The cast holds because getCompiler always supplies a ParallelSubFlowCompiler for this
		// component.
		ParallelSubFlowCompiler myCompiler = (ParallelSubFlowCompiler)compiler;

		String loopStartComponentName = _propLoopStart.strValue();

		// InlineSubFlowStartの手前のコンポーネント名のリストを作成
		ArrayList<String> loopStartList = new ArrayList<String>();
		// One pass over all components records the component in front of each InlineSubFlowStart.
		// It fails at once with code 8 if another ParallelSubFlow, told apart by name, names the
		// same LoopStart.
		for (Component component : componentMap.values()) {
			if (component.getComponentName().equals("InlineSubFlowStart")) {
				// It is the upstream component of the link into the InlineSubFlowStart, or nothing
				// if no link enters it.
				String name = getBeforeInlineSubFlowStartComponent(component.getName(), linkMap);
				if (name != null) loopStartList.add(name);
			}
			else if (component.getComponentName().equals(ParallelSubFlowComponent.COMPONENT_NAME) && 
					!component.getName().equals(getName())) {
				if (((ParallelSubFlowComponent)component).getLoopStartComponentName().equals(loopStartComponentName)) {
					// 他のParallelSubFlowコンポーネントが同じLoopStartを指定してたらエラー
					myCompiler.onComponentError(ERROR_LOOP_START_IS_ALREADY_USED, this.getName());
					// compile returns 1 after reporting an error and 0 when every check passes.
					return 1;
				}
			}
		}
		// 指定されたLoopStartが存在するか確認
		Component c = componentMap.get(loopStartComponentName);
		// Error code 7 carries both this component's name and the LoopStart name that was not
		// found.
		if (c == null) {
			// LoopStartがない
			myCompiler.onComponentError(ERROR_LOOP_START_NOT_FOUND, this.getName(), loopStartComponentName);
			return 1;
		}
		// LoopStartがInlineSubFlowStartの手前のコンポーネントでないかチェック
		for (String name : loopStartList) {
			// A LoopStart that sits in front of an InlineSubFlowStart counts as already in use,
			// the same as one claimed by another ParallelSubFlow.
			if (name.equals(c.getName())) {
				// 既に使用されているLoopStartとしてエラー
				myCompiler.onComponentError(ERROR_LOOP_START_IS_ALREADY_USED, this.getName());
				return 1;
			}
		}
		return 0;
	}

	@Override
	protected ComponentCompiler getCompiler() {
		return new ParallelSubFlowCompiler(this);
	}

	/**
	 * Overriding the protected onComponentError overloads in this nested class lets compile call
	 * them, because members of a nested class are reachable from the enclosing class. Each
	 * override only delegates to super.
	 */
	private class ParallelSubFlowCompiler extends ComponentCompiler {
		public ParallelSubFlowCompiler(Component c) {
			super(c);
		}
		@Override
		protected void onComponentError(int code) {
			super.onComponentError(code);
		}
		@Override
		protected void onComponentError(int code, Object o1) {
			super.onComponentError(code, o1);
		}
		@Override
		protected void onComponentError(int code, Object o1, Object o2) {
			super.onComponentError(code, o1, o2);
		}
	}

	@Override
	public void packagerError(PackagerException ex) throws FlowException {
		// Three packager exception types map to codes 4, 3 and 2; any other PackagerException
		// returns without throwing.
		if (ex instanceof DifferentFieldDefinitionException) {
			throw new ComponentExceptionByMessageCode(this, ERROR_DIFFERENT_FIELD_DEFINITION);
		} else if (ex instanceof DifferentStreamTypeException) {
			throw new ComponentExceptionByMessageCode(this, ERROR_DIFFERENT_STREAM_TYPE);
		} else if (ex instanceof FieldDefNotFoundException) {
			throw new ComponentExceptionByMessageCode(this, ERROR_FIELD_DEF_NOTFOUND);
		}
	}

	/**
	 * リクエスト調整クラスを取得します。
	 * 生成済みの場合は、生成済みのものを返します。
	 *
	 * @param requestId リクエストID
	 * @param componentName コンポーネント名
	 * @param maxExecutionCount 最大並列実行数
	 * @param isLastStreamOnly 最後のストリームだけを受け付けるフラグ
	 * @param mode 異常発生時の動作モード
	 * @param logger ロガー
	 * @return リクエスト調整クラス
	 */
	protected ParallelRequestCoordinator getCoordinator(String requestId, String componentName, int maxExecutionCount,
			boolean isLastStreamOnly, ParallelRequestCoordinator.ExceptionMode mode, Logger logger) {
		// Created and init'ed only on the first call; later calls return the same instance and
		// ignore their arguments until clearCoordinator sets the field to null.
		if (_coordinator == null) {
			_coordinator = new DefaultRequestCoordinator(requestId, componentName, maxExecutionCount, isLastStreamOnly, mode, logger);
			_coordinator.init();
		}
		return _coordinator;
	}

	/**
	 * リクエスト調整クラスを破棄し、レスポンスのストリームが使用していた一時ファイルを削除します。
	 * ただし出力ストリームが使用しているファイルは除外します。
	 * @param context コンテキスト
	 */
	private void clearCoordinator(ExecuteContext context) {
		// The null check makes repeated calls harmless, since a cleared coordinator skips all of
		// this.
		if (_coordinator != null) {
			//
			// まだ実行中のリクエストがあったらキャンセル
			//
			doCancel(context);
			//
			// responseのストリームを削除
			//
			FbLogFileDeleter fbFileDeleter = new FbLogFileDeleter();
			// Streams from every response are queued for deletion, whatever each response's
			// status.
			ResponseMap responseMap = _coordinator.getResponseMap();
			for (long requestNo : responseMap.keySet()) {
				ResponseInfo info = responseMap.get(requestNo);
				StreamDataObject stream = info.getStream();
				fbFileDeleter.addForDelete(stream);
			}
			// 除外処理 出力ストリームが使用しているファイルは削除しない
			fbFileDeleter.excludeFromDelete(getOutputConnector().getStream());
			// 実際の削除処理
			fbFileDeleter.doDelete();
			//
			// コーディネータの後始末
			//
			_coordinator.term();
			// Setting the field to null makes the next getCoordinator build and init a fresh
			// coordinator.
			_coordinator = null;
		}
	}

	/**
	 * ResponseMap上にある処理結果ストリームを出力ストリームへセットします。
	 * @param context コンテキスト
	 */
	private void setOutputStream(ExecuteContext context) throws FlowException {

		// The error count starts from the map's own count and grows by one for each DONE response
		// with no stream when an output stream is needed. For example, a count of 1 plus one such
		// response gives 2, which throws code 6 with 2 and the highest request number.
		ResponseMap responseMap = _coordinator.getResponseMap();
		int errorCount = responseMap.getErrorCount();

		for (long requestNo : responseMap.keySet()) {
			ResponseInfo info = responseMap.get(requestNo);
			// Only DONE responses add their stream and profiles; responses in other states are
			// skipped.
			if (info.getStatus() == ResponseInfo.STATUS.DONE) {
				StreamDataObject stream = info.getStream();
				if (stream != null) {
					// ストリームを再編集
					setFinalStream(stream, context.useFileBasedStreams());
				} else if (needOutputStream()) { 
					// 出力ストリームが必要なのにストリームが存在しない場合、エラーを出力
					context.error(getMessage(ERROR_RESPONSE_STREAM_NULL, Long.valueOf(requestNo)));
					errorCount ++;
				}

				// Profile lists are merged only when the context is a ProfileContext and the
				// response has a list.
				if (context instanceof ProfileContext) {
					// プロファイルリストを処理
					List<ProfileItem> profileList = info.getProfileList();
					if (profileList != null) {
						((ProfileContext)context).addProfileList(profileList);
					}
				}
			}
		}
		if (errorCount > 0) {
			throw new ComponentExceptionByMessageCode(this, ERROR_PARALLEL_EXECUTE, errorCount, _coordinator.getMaxRequestNo());
		}
		// The final stream goes to the output only when no errors were counted, since the throw
		// above comes first.
		getOutputConnector().setStream(getFinalStream());
	}

	/**
	 * 指定したコンポーネント名の、ひとつ前のコンポーネント名を返します。
	 * @param name コンポーネント名
	 * @param linkMap リンクマップ
	 * @return コンポーネント名
	 */
	private String getBeforeInlineSubFlowStartComponent(String name, Map<String, ComponentLink> linkMap) {
		// It returns the upstream owner of the first link, in map order, whose entry connector
		// belongs to the named component, or null if no link matches.
		for (ComponentLink link : linkMap.values()) {
			if (link.getEntryConnector().getOwnerComponent().getName().equals(name)) {
				Component c = link.getExitConnector().getOwnerComponent();
				return c.getName();
			}
		}
		return null;
	}

	/**
	 * 実行中のリクエストをキャンセルします。
	 * @return キャンセル時に発生した例外のリスト
	 */
	private List<ParallelSubFlowCancelException> doCancel(ExecuteContext context) {
		// A plain cancel never decrements the last request number.
		return doCancel(context, false);
	}

	/**
	 * 実行中のリクエストをキャンセルします。
	 * @param needDecrementRequestNo 最後のrequestNoをデクリメントするフラグ
	 * @return キャンセル時に発生した例外のリスト
	 */
	private List<ParallelSubFlowCancelException> doCancel(ExecuteContext context, boolean needDecrementRequestNo) {
		// The coordinator does the cancel and returns the exceptions raised for single requests,
		// which callers may log or ignore.
		return _coordinator.cancel(needDecrementRequestNo);
	}

	/**
	 * リクエストをキャンセルした後に、RequestKilledExceptionを投げます。<br>
	 */
	private void doCancelAndAbort(ExecuteContext context) throws RequestKilledException {
		doCancelAndAbort(context, false);
	}

	/**
	 * リクエストをキャンセルした後に、RequestKilledExceptionを投げます。<br>
	 * @param needDecrementRequestNo 最後のrequestNoをデクリメントするフラグ
	 */
	private void doCancelAndAbort(ExecuteContext context, boolean needDecrementRequestNo) throws RequestKilledException {
		// Each cancel exception is logged as a code 9 warning with its request id.
		// RequestKilledException is thrown afterwards even when the list is empty.
		List<ParallelSubFlowCancelException> exceptionList = doCancel(context, needDecrementRequestNo);
		if (exceptionList.size() > 0) {
			// 例外が起きてたらログを出力
			for (ParallelSubFlowCancelException e : exceptionList) {
				if (context != null) {
					// 警告メッセージとして出力
					context.warn(ERROR_CANCEL_SUBFLOW, e.getRequestId(), e);
				}
			}
		}
		// RequestKilledExceptionを投げる
		throw new RequestKilledException(this);
	}
}
