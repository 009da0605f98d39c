/*
 * Runs one flow request on a SwingWorker thread and reflects it in the ExecuteDialog passed in.
 * doInBackground publishes a start message, which process uses to switch the dialog into its busy
 * state, then calls the executer synchronously. done, on the event thread, shows the response or
 * exception, adds a profile tab when profiles came back, restores the buttons and finally releases
 * the dialog's model for this request id.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;

import java.awt.Cursor;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExecuteFlowWorker extends SwingWorker<ExecuteFlowWorkerResponse, String>{

  private ExecuteDialog _dialog;
  private final FlowRequest _request;
  private final FlowExecuter _executer;

  public ExecuteFlowWorker(ExecuteDialog dialog,
      FlowRequest request, FlowExecuter executer) {
    this._request = request;
    this._dialog = dialog;
    this._executer = executer;
  }
  @Override
  protected ExecuteFlowWorkerResponse doInBackground() throws Exception {
    // The builder holds the start text and the outcome, travels to done inside the response and
    // gets the elapsed time appended there. Example: a normal run lasting 250 ms shows
    // START_EXECUTE, ": ", the start time, "... ", NORMAL_END and then ": 250ms".
    StringBuilder sb = new StringBuilder();
    LocalDateTime d = LocalDateTime.now();
    sb.append(UI.START_EXECUTE).append(": ")
      .append(d.format(ExecuteDialog.getDateTimeFormatter()))
      .append("... ");
    publish(sb.toString());
    FlowResponse ret = null;
    FlowClientException fe = null;
    try{
      ret = _executer.execute(_request);
      if (ret.isSucceed()) {
        sb.append(UI.NORMAL_END);
      } else {
        sb.append(UI.ABNORMAL_END);
      }
    } catch ( FlowClientException e ){
      // A client failure is returned rather than thrown, so done can show it as a result; other
      // exceptions reach done through get as an ExecutionException.
      sb.append(UI.ABNORMAL_END);
      fe = e;
    } finally {
      // Removing the id as soon as the call returns frees a slot in the dialog's running list even
      // when done skips its work after a cancel.
      this._dialog.deleteRequestId(this._request.getRequestId());
    }
    return new ExecuteFlowWorkerResponse(ret, fe, sb, d);
  }
  @Override
  protected void process(List<String> chunks) {
    // Only one chunk is published per run, so the first one is the start message.
    _dialog.getTxtStatus().setText(chunks.get(0));
    this._dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    _dialog.getBtnExec().setEnabled(false);
    _dialog.getBtnClose().setEnabled(false);
    _dialog.getBtnCancel().setEnabled(true);
  }
  @Override
  protected void done() {
    try{
      // A cancelled run comes from a confirmed close; the UI is left untouched here, but the outer
      // finally still releases the model.
      if ( this.isCancelled() ){
        return;
      }
      try{
        if ( _dialog.getPnlProfile() != null ) {
          _dialog.getTab().remove(_dialog.getPnlProfile());
          _dialog.setPnlProfile(null);
        }
        ExecuteFlowWorkerResponse ret = null;
        try{
          ret = this.get();
          FlowResponse fr = ret.getFlowResponse();
          FlowClientException fe = ret.getFlowClientException();
          if ( fr != null ) {
            _dialog.getPnlResult().setResponse(fr);
          } else if ( fe != null ){
            _dialog.getPnlResult().setException(fe);
          }
          // The profile tab is added only when the response carries a profile list, replacing any
          // tab removed above.
          if ( fr != null && fr.getProfileList() != null ) {
            _dialog.setPnlProfile(new ProfilePanel(fr.getProfileList()));
            _dialog.getTab().add(UI.EXEC_MODE_PROFILE, _dialog.getPnlProfile());
          }
          // ステータス更新
          {
            StringBuilder sb = ret.getMessageStringBuilder();
            LocalDateTime startDate = ret.getStartDate();
            sb.append(": ")
              .append(Duration.between(startDate, LocalDateTime.now()).toMillis())
              .append("ms");
            _dialog.getTxtStatus().setText(sb.toString());
          }
        } catch (InterruptedException | ExecutionException e) {
          _dialog.getPnlResult().setException(e);
        }
        _dialog.validate();
      } finally {
        _dialog.setCursor(Cursor.getDefaultCursor());
        _dialog.getBtnExec().setEnabled(true);
        _dialog.getBtnClose().setEnabled(true);
        _dialog.getBtnCancel().setEnabled(false);
        // Removes the id a second time; removing an id no longer present leaves the list
        // unchanged.
        _dialog.deleteRequestId(this._request.getRequestId());
      }
      _dialog.getTab().setSelectedComponent(_dialog.getPnlResult());
    } finally {
      // Passing this worker's own id resets the dialog's cancel flag when the model still belongs
      // to this request, and drops the dialog's model.
      this._dialog.clearFlowExecuteWorker(this._request.getRequestId());
    }
  }
}
