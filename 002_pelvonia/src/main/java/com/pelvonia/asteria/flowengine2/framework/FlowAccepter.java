/*
 * Hands queued flow requests to the accepter framework. The static initializeStatic checks the
 * flow service license, initializes FlowEngine if it is not already running, registers the process
 * work-info queue with the checkpoint manager and creates the request queue for the configured
 * queue type. Each instance reads the same queue type in initialize, and accept then blocks on
 * that queue and returns the next work info. stopRequest stops checkpointing, resumes every work
 * info the queue holds and interrupts the accepter thread.
 */
package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.ServerEngine;
import com.pelvonia.asteria.framework.AFRMFatalException;
import com.pelvonia.asteria.framework.Accepter;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.framework.BaseManager;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;

import java.util.List;

public class FlowAccepter extends Accepter {
	private RequestQueue.TYPE _queueType = null;

	/**
	 * サービスの初期化処理を行う.
	 * <p>
	 * 初期化に失敗した場合、この関数は例外を送出する.
	 *
	 * @see #initialize
	 */
	public static void initializeStatic(AccepterManager manager) throws Exception {
		try {
			ALM.checkFlowServiceLicense();
		} catch (LicenseException err) {
			// A license failure becomes a fatal framework error that wraps engine error 9002.
			throw new AFRMFatalException(new EngineException(9002));
		}
		ServerEngine engine = null;
		// フローエンジンの初期化.
		if (FlowEngine.isInitialized() == false) {
			// When the engine is already initialized, engine stays null and that null is what
			// FlowEngine.init receives.
			engine = new ServerEngine(manager.getParameter());
		}
		FlowEngine.init(engine);

		// ワークインフォをチェックポイントマネージャに登録
		AccepterWorkInfoQueueInfo info = new AccepterWorkInfoQueueInfo(manager.getProcessManager().getWorkInfoQueue());
		RequestQueue.TYPE type = getQueueType(manager);
		FlowEngine.getCheckPointManager().setWorkInfoQueueInfo(info, type);
		FlowEngine.getRequestQueueManager().initRequestQueue(type);
	}

	public FlowAccepter() {
	}

	@Override
	public void initialize() {
		_queueType = getQueueType(getManager());
	}

	// WorkInfo を取得する関数.
	@Override
	public WorkInfo accept() {
		RequestQueue queue = FlowEngine.getRequestQueueManager().getRequestQueue(_queueType);
		return (WorkInfo) queue.waitQueue();
	}

	// accept() 停止のための関数.
	@Override
	public void stopRequest() {
		FlowEngine.getCheckPointManager().stopRequest();
		// スレッドが実行中のコマンドが終わるよう、
		// ブロッキングを解除しなければならない
		List<FlowWorkInfo> list = FlowEngine.getRequestQueueManager().getWorkInfoList(_queueType);
		for (int i = 0; i < list.size(); i++) {
			FlowWorkInfo info = list.get(i);
			// Suspended flows are released so that threads blocked in suspend can finish their
			// current command.
			info.setSuspended(false);
			info.resume();
		}
		// The accepter thread may be blocked in accept, so it is interrupted as well.
		getThread().interrupt();
	}

	private static RequestQueue.TYPE getQueueType(BaseManager manager) {
		// The name must match a TYPE constant exactly, case included, or valueOf throws
		// IllegalArgumentException.
		String queueName = manager.getParameter().getString("REQUEST_QUEUE_NAME", RequestQueue.TYPE.DEFAULT.toString());
		return RequestQueue.TYPE.valueOf(queueName);
	}
}
