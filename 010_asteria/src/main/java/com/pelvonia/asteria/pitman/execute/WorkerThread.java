/*
 * Runs a flow through a new FlowWorker with the stored work info, then passes the result the
 * worker left in that info to the handler, if one was given.
 */
package com.pelvonia.asteria.pitman.execute;

import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorker;

/**
 * フローの実行のためのワーカースレッド。
 */
public class WorkerThread extends Thread {
    private FlowWorkInfo _info;
    private ExecuteResultHandler _handler;

    /**
     * フローの実行完了後に結果をハンドラに渡すためのインスタンスを生成する。
     * （インスタンスを生成できるが、現実では起動しない）
     * @param info 処理実行時に引数として用いるワークオブジェクト。
     * @param handler 処理結果を処理するためのハンドラ。
     */
    public WorkerThread(FlowWorkInfo info, ExecuteResultHandler handler) {
        _info = info;
        _handler = handler;
    }

    /**
     * フローの実行するスレッドが動く。
     */
    public void run() {
        FlowWorker worker = new FlowWorker();
        worker.run(_info);

        // With a null handler the result stays in the work info unprocessed.
        if (_handler != null) {
            _handler.process(_info.getExecuteResult());
        }
    }
}
