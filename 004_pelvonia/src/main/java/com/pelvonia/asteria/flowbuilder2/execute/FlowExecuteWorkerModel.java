/*
 * Pairs the request id of the dialog's tracked run with the worker executing it, giving
 * ExecuteDialog one object to test, cancel and release.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

/**
 * 実行ワーカーを保持するモデル
 */
class FlowExecuteWorkerModel {

  private String _requestId;
  private ExecuteFlowWorker _worker = null;

  public FlowExecuteWorkerModel( final String requestId, final ExecuteFlowWorker worker) {
    this._requestId = requestId;
    this._worker = worker;
  }

  public ExecuteFlowWorker getFlowExecuteWorker() {
    return _worker;
  }

  public String getRequestId() {
    return this._requestId;
  }

  /**
   * ワーカーのクリア
   */
  public void clear( final boolean cancelWorker ){
    // Cancels with interruption only when asked; both fields are nulled either way.
    if ( cancelWorker  && this._worker != null ){
      this._worker.cancel(true);
    }
    this._worker = null;
    this._requestId = null;
  }
}
