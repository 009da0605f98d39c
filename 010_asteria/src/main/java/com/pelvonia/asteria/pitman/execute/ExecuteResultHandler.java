package com.pelvonia.asteria.pitman.execute;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;

/**
 * フロー実行の結果を処理するためのハンドラ。
 */
public interface ExecuteResultHandler {
    /**
     * フロー実行の結果オブジェクトを処理する。
     * @param result 処理結果オブジェクト。
     */
    public void process(ExecuteResult result);
}
