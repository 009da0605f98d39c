package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

/**
 * フロー実行クライアント経由のフロー実行者。
 */
public class ServerFlowExecuter implements FlowExecuter {

	/**
	 * フロー実行クライアント
	 */
	private FlowExecuteClient _client;
	
	/**
	 * コンストラクタ。
	 * @param client フロー実行クライアント
	 */
	public ServerFlowExecuter(FlowExecuteClient client) {
		// The explicit super() only runs Object's constructor.
		super();
		_client = client;
	}
	
	/**
	 * Asteria の実行ユーザ名を返します。
	 * @return Asteria の実行ユーザ名
	 */
	public String getUserName() {
		// Read from the client on every call and not cached here.
		return _client.getUserName();
	}

	/**
	 * フローを実行します。
	 * @param request SOAP リクエスト
	 * @return SOAP レスポンス
	 * @throws FlowClientException フロークライアント例外
	 */
	public FlowResponse execute(FlowRequest request)
			throws FlowClientException {
		return _client.execute(request);
	}

	/**
	 * フローを実行します。
	 * @param request SOAP リクエスト
	 * @param bSuspend サスペンドフラグ
	 * @return 実行ID
	 * @throws FlowClientException フロークライアント例外
	 */
	public String post(FlowRequest request, boolean bSuspend)
			throws FlowClientException {
		// Calls the client's two-argument overload, not the three-argument one, so the cleanup
		// default is left to the client.
		return _client.post(request, bSuspend);
	}

	/**
	 * フローを実行します。変数を指定した場合に実行終了後削除するかどうかも指定可能です。
	 * @param request SOAP リクエスト
	 * @param bSuspend サスペンドフラグ
	 * @param bCleanUnusedResult 不要な変数を実行終了後削除する場合にtrue
	 * @return 実行ID
	 * @throws FlowClientException フロークライアント例外
	 */
	public String post(FlowRequest request, boolean bSuspend,boolean bCleanUnusedResult) throws FlowClientException {
		return _client.post(request, bSuspend,bCleanUnusedResult);
	}

	/**
	 * デバッグリクエストを送信します。
	 * @param request SOAP リクエスト
	 * @return 実行ID
	 * @throws FlowClientException フロークライアント例外
	 */
	public String postDebugRequest(FlowRequest request)
			throws FlowClientException {
		return _client.postDebugRequest(request);
	}

	/**
	 * フローをキルします。
	 * @param requestId 実行ID
	 * @param timeout 終了待ち時間（使用しない）
	 * @return 終了ID
	 * @throws FlowClientException フロークライアント例外
	 */
	public String killFlow(String requestId, int timeout) throws FlowClientException {
		// timeout is dropped and only requestId reaches the client, so callers cannot bound the
		// wait with it.
		return _client.killFlow(requestId);
	}

	/**
	 * 処理を再開します。
	 * @param request 実行状況リクエスト
	 * @param timeout 中断した実行ステップの終了待ちタイムアウト
	 * @return 実行状況
	 * @throws FlowClientException フロークライアント例外
	 */
	public RunningStatus resume(RunningStatusRequest request, int timeout) throws FlowClientException {
		return _client.resume(request, timeout);
	}

	/**
	 * Forwards request and timeout unchanged to the client's step. FlowClientException from the
	 * client passes through, as in resume.
	 */
	public RunningStatus step(RunningStatusRequest request, int timeout) throws FlowClientException {
		return _client.step(request, timeout);
	}

	/**
	 * Forwards request and timeout unchanged to the client's stepOut.
	 */
	public RunningStatus stepOut(RunningStatusRequest request, int timeout) throws FlowClientException {
		return _client.stepOut(request, timeout);
	}

	/**
	 * Forwards request and timeout unchanged to the client's stepOver.
	 */
	public RunningStatus stepOver(RunningStatusRequest request, int timeout) throws FlowClientException {
		return _client.stepOver(request, timeout);
	}
	
	/**
	 * BreakInfoを設定します。
	 * @param requestId 実行ID
	 * @param bi BreakInfo
	 * @throws FlowClientException フロークライアント例外
	 */
	public void setBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
		// requestId and bi are forwarded as given. Nothing here checks that the request is still
		// running.
		_client.setBreakInfo(requestId, bi);
	}
	
	/**
	 * BreakInfoを削除します。
	 * @param requestId 実行ID
	 * @param bi BreakInfo
	 * @throws FlowClientException フロークライアント例外
	 */
	public void removeBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
		_client.removeBreakInfo(requestId, bi);
	}
	
	/**
	 * 実行リクエストを照会します。
	 * @param request 実行状況リクエスト
	 * @param timeout 対象が終了するまでの待ち時間
	 * @return 実行状況
	 * @throws FlowClientException フロークライアント例外
	 */
	public RunningStatus showRequest(RunningStatusRequest request, int timeout) throws FlowClientException {
		// timeout reaches the client unchanged, unlike in killFlow.
		return _client.showRequest(request, timeout);
	}

	/**
	 * フローを中断します。
	 * @param request 実行状況リクエスト
	 * @param timeout 中断した実行ステップの終了待ちタイムアウト
	 * @return 実行状況
	 * @throws FlowClientException フロークライアント例外
	 */
	public RunningStatus suspend(RunningStatusRequest request, int timeout) throws FlowClientException {
		return _client.suspend(request, timeout);
	}

	/**
	 * マッピング要求を処理します。
	 * @param request マッピング要求
	 * @return マッピング結果
	 * @throws FlowClientException クライアント例外
	 */
	public MappingResult executeMapper(MappingRequest request) throws FlowClientException {
		return _client.executeMapper(request);
	}

}
