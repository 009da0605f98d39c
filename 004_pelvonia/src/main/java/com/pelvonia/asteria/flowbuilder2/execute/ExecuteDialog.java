/*
 * Modal Swing dialog that runs a chosen flow of a project and shows its input, its result and an
 * optional profile in tabs. execute builds a request from the start panel, tags it with a new UUID
 * request id and hands it to an ExecuteFlowWorker. That worker calls back through the dialog's
 * getters to update buttons, status and result panels, then releases the current
 * FlowExecuteWorkerModel through clearFlowExecuteWorker. The model marks the one run this dialog
 * tracks, while a separate synchronized id list counts every request still executing, including
 * runs left behind when the dialog was closed.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.IntItem;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExecuteDialog extends JDialog {

  /**
   * Upper bound on ids in the running list; with five entries still present, execute shows a
   * warning listing them instead of starting another run.
   */
  private static final int MAX_EXEC_REQUEST_COUNT = 5;

  /**
   * Shared dialog reference kept only through setInstance and getInstance; the constructor does
   * not set it.
   */
  private static ExecuteDialog INSTANCE = null;

  public static void setInstance(ExecuteDialog dlg) {
    INSTANCE = dlg;
  }

  public static ExecuteDialog getInstance() {
    return INSTANCE;
  }

  /**
   * Formats the start time of a run as 24-hour hours, minutes and seconds; ExecuteFlowWorker reads
   * it through the package-private getter.
   */
  private static final DateTimeFormatter _dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

  static DateTimeFormatter getDateTimeFormatter() {
    return _dateTimeFormatter;
  }

  private JTextField _txtProject;
  private JComboBox _cmbFlow;
  private JButton _btnExec;
  private JButton _btnClose;
  private JButton _btnCancel;
  /**
   * Items are IntItem pairs of a label and an int code; the selected code becomes the execute mode
   * of the request.
   */
  private JComboBox _cmbExecMode;

  private ResultPanel _pnlResult;
  private StartPanel _pnlStart;
  private JTabbedPane _tab;
  private JTextField _txtStatus;
  /**
   * Set only after a finished run returned a profile list; replaced or removed by
   * ExecuteFlowWorker.done and by clear.
   */
  private ProfilePanel _pnlProfile = null;
  private Project _project;
  /**
   * Non-null while a run started by this dialog is tracked; execute refuses to start another while
   * it is set, and closing asks for confirmation only then.
   */
  private FlowExecuteWorkerModel _model = null;

  /**
   * Set once a kill has been sent for the current run, so a second cancel click sends nothing;
   * reset by clear and when the run's own worker releases the model with its id.
   */
  private boolean _cancel = false;

  /**
   * Ids of requests whose worker has not yet left doInBackground; it has its own lock because the
   * background thread removes ids while the event thread adds and copies them.
   */
  private final List<String> _runningRequestIdList = new ArrayList<>();

  public JTextField getTxtProject() {
    return _txtProject;
  }

  public JButton getBtnExec() {
    return _btnExec;
  }

  public JButton getBtnClose() {
    return _btnClose;
  }

  public JButton getBtnCancel() {
    return _btnCancel;
  }

  public ResultPanel getPnlResult() {
    return _pnlResult;
  }

  public JTabbedPane getTab() {
    return _tab;
  }

  public JTextField getTxtStatus() {
    return _txtStatus;
  }

  public ProfilePanel getPnlProfile() {
    return this._pnlProfile;
  }

  public void setPnlProfile(ProfilePanel pnlProfile) {
    this._pnlProfile = pnlProfile;
  }

  /**
   * Synchronized on the dialog so that replacing the model cannot interleave with
   * clearFlowExecuteWorker.
   */
  public synchronized void setFlowExecuteWorkerModel(FlowExecuteWorkerModel model) {
    this._model = model;
  }

  public void addRequestId(String id) {
    synchronized (this._runningRequestIdList) {
      this._runningRequestIdList.add(id);
    }
  }

  public void deleteRequestId(String id) {
    synchronized (this._runningRequestIdList) {
      this._runningRequestIdList.remove(id);
    }
  }

  /**
   * Returns a snapshot copy, so callers can read it while workers keep removing ids.
   */
  public List<String> getRunningRequestIdList() {
    synchronized (this._runningRequestIdList) {
      return new ArrayList<>(this._runningRequestIdList);
    }
  }

  /**
   * Builds the header, footer, tabs, key bindings and listeners; the dialog is modal to the owner
   * frame and has no flow until setFlow is called.
   */
  public ExecuteDialog(Frame owner, String title) {
    super(owner, title, true);

    getContentPane().setLayout(new BorderLayout());

    // Closing only hides the dialog; processWindowEvent reads this setting to decide how a close
    // request is handled.
    setDefaultCloseOperation(HIDE_ON_CLOSE);

    // ヘッダとフッタで同じレイアウトを使用する
    SpringLayout layout = new SpringLayout();

    // ヘッダパネル
    {
      JPanel pnlHead = new JPanel(layout);

      JLabel lblProject = new JLabel(UI.LABEL_PROJECT + " ");
      _txtProject = new JTextField(20);
      _txtProject.setEditable(false);

      JLabel lblFlow = new JLabel(UI.LABEL_FLOW + " ");
      _cmbFlow = new JComboBox();
      _cmbFlow.setEditable(false);
      // Each selection change hands the new flow to the start panel, brings the input tab forward
      // when that flow takes arguments or an input stream, and enables Execute only when the
      // flow's compile status equals 1.
      _cmbFlow.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          Flow flow = getSelectedFlow();
          // 入力パネルにはフローを通知
          _pnlStart.setFlow(flow);
          // 入力内容がある場合は選択状態にする
          if (_pnlStart.hasArgument() || _pnlStart.hasInputStreamDef()) {
            _tab.setSelectedComponent(_pnlStart);
          }
          _btnExec.setEnabled(flow != null && flow.getFlowContext().getCompileStatus() == 1);
        }
      });

      JLabel lblMode = new JLabel(UI.LABEL_EXEC_MODE + " ");
      _cmbExecMode = new JComboBox();
      _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_NORMAL, 1));
      _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_DEBUG, 2));
      _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_PROFILE, 3));
      _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_HIGH, 6));

      pnlHead.add(lblProject);
      pnlHead.add(_txtProject);
      pnlHead.add(lblFlow);
      pnlHead.add(_cmbFlow);
      pnlHead.add(lblMode);
      pnlHead.add(_cmbExecMode);

      SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, new Component[]{lblProject, _txtProject, lblFlow, _cmbFlow}, 10, 10, 10);

      // モード選択
      layout.putConstraint(SpringLayout.NORTH, lblMode, 10, SpringLayout.NORTH, pnlHead);
      // Spring with minimum and preferred 10 and maximum Short.MAX_VALUE, so extra width given to
      // the header goes into this gap and pushes the mode label and selector toward the right
      // edge.
      layout.putConstraint(SpringLayout.WEST, lblMode, Spring.constant(10, 10, Short.MAX_VALUE), SpringLayout.EAST, _cmbFlow);

      layout.putConstraint(SpringLayout.NORTH, _cmbExecMode, 10, SpringLayout.NORTH, pnlHead);
      layout.putConstraint(SpringLayout.WEST, _cmbExecMode, 10, SpringLayout.EAST, lblMode);

      // The header's east and south edges follow the mode selector, so the panel's preferred size
      // ends 10 pixels beyond that combo.
      layout.putConstraint(SpringLayout.EAST, pnlHead, 10, SpringLayout.EAST, _cmbExecMode);
      layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, _cmbExecMode);

      getContentPane().add(pnlHead, BorderLayout.NORTH);
    }

    Action acExec;
    Action acClose;
    // フッタパネル
    {
      JPanel pnlFoot = new JPanel(layout);

      JLabel lblStatus = new JLabel(UI.LABEL_STATUS);
      _txtStatus = new JTextField(30);
      _txtStatus.setEditable(false);

      // F5 reaches this action through the action map even while the button is disabled, so it
      // checks the button itself; that state carries the compile-status check and is turned off
      // while a run is in progress.
      acExec = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (!_btnExec.isEnabled()) {
            return;
          }
          execute();
        }
      };

      // Hides without asking when no run is tracked; otherwise confirmCloseDialog must return
      // true, and that call also cancels the tracked worker.
      acClose = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (_model == null || confirmCloseDialog()) {
            setVisible(false);
          }
        }
      };

      _btnExec = new JButton(UI.LABEL_EXEC);
      _btnExec.addActionListener(acExec);
      _btnClose = new JButton(UI.LABEL_CLOSE);
      _btnClose.addActionListener(acClose);

      _btnCancel = new JButton(UI.LABEL_CANCEL_EXECUTE);
      _btnCancel.setEnabled(false);
      // Sends a kill for the tracked request off the event thread; nothing is sent when no run is
      // in progress, when a kill was already sent, or when no executer is found for the selected
      // flow.
      _btnCancel.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // フロー起動中以外は何もしない
          if (!isFlowRunning()) {
            return;
          }
          // 二重要求防止
          if (_cancel) {
            return;
          }

          // Request id and executer are read here on the event thread and captured by the worker,
          // so a later change of _model does not change which request is killed.
          String id = _model.getRequestId();
          FlowExecuter executer = getFlowExecuter();
          if (executer == null) {
            return;
          }
          // 要求キャンセルの呼出しを別Workerで実行
          SwingWorker<KillFlowWorkerResponse, Void> worker =
             new SwingWorker<KillFlowWorkerResponse, Void>() {
            @Override
            protected KillFlowWorkerResponse doInBackground() throws Exception {
              // A FlowClientException is wrapped into the response instead of thrown, so done can
              // show it; any other failure surfaces from get in done.
              try {
                // キャンセルボタンの無効化をEDT上で行わせる
                publish();
                executer.killFlow(id, 3);
              } catch (FlowClientException ex) {
                return new KillFlowWorkerResponse(ex);
              }
              return new KillFlowWorkerResponse(null);
            }
            @Override
            protected void process(List<Void> chunks) {
              _btnCancel.setEnabled(false);
              // 二重要求防止用判定フラグ
              _cancel = true;
            }
            @Override
            protected void done() {
              // Either the wrapped client exception or a failure of get itself is shown in the
              // result panel.
              try {
                KillFlowWorkerResponse res = get();
                if (res.getFlowClientException() != null) {
                  _pnlResult.setException(res.getFlowClientException());
                }
              } catch (Exception e2) {
                _pnlResult.setException(e2);
              }

              // Only the cursor and Close are restored here; Execute and Cancel are reset by
              // ExecuteFlowWorker.done when the killed run ends.
              setCursor(Cursor.getDefaultCursor());
              _btnClose.setEnabled(true);
            }
          };
          worker.execute();
        }
      });

      pnlFoot.add(lblStatus);
      pnlFoot.add(_txtStatus);
      pnlFoot.add(_btnExec);
      pnlFoot.add(_btnCancel);
      pnlFoot.add(_btnClose);

      SpringLayoutUtil.makeLine(layout, pnlFoot, pnlFoot, pnlFoot, new Component[]{lblStatus, _txtStatus}, 10, 10, 5);
      layout.putConstraint(SpringLayout.NORTH, _btnClose, 5, SpringLayout.NORTH, pnlFoot);
      // Buttons are chained from the right edge: Close sits 10 pixels inside it, Cancel 30 pixels
      // left of Close and Execute 10 pixels left of Cancel, each 5 pixels below the top.
      layout.putConstraint(SpringLayout.EAST, _btnClose, -10, SpringLayout.EAST, pnlFoot);
      layout.putConstraint(SpringLayout.NORTH, _btnCancel, 5, SpringLayout.NORTH, pnlFoot);
      layout.putConstraint(SpringLayout.EAST, _btnCancel, -30, SpringLayout.WEST, _btnClose);
      layout.putConstraint(SpringLayout.NORTH, _btnExec, 5, SpringLayout.NORTH, pnlFoot);
      layout.putConstraint(SpringLayout.EAST, _btnExec, -10, SpringLayout.WEST, _btnCancel);
      layout.putConstraint(SpringLayout.SOUTH, pnlFoot, 5, SpringLayout.SOUTH, _btnClose);

      getContentPane().add(pnlFoot, BorderLayout.SOUTH);
    }

    // タブ
    {
      _tab = new JTabbedPane();
      _pnlStart = new StartPanel();
      _pnlResult = new ResultPanel();
      _tab.add(UI.LABEL_INPUT_INFO, _pnlStart);
      _tab.add(UI.LABEL_EXEC_RESULT, _pnlResult);
      // Index 1 is the result tab, so the dialog opens showing results.
      _tab.setSelectedIndex(1);

      getContentPane().add(_tab);
    }

    // デフォルトボタン
    getRootPane().setDefaultButton(_btnExec);

    // キー割り当て
    {
      // Bindings on the root pane apply while focus is anywhere inside the dialog: Ctrl+Tab and
      // Ctrl+Shift+Tab switch tabs, F5 runs and Escape closes through the same actions the buttons
      // use.
      InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK), "TabForward");
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK + InputEvent.CTRL_MASK), "TabBackward");
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Execute");
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

      ActionMap amap = getRootPane().getActionMap();
      amap.put("TabForward", new TabChangeAction(_tab, true));
      amap.put("TabBackward", new TabChangeAction(_tab, false));
      amap.put("Execute", acExec);
      amap.put("Close", acClose);
    }

    // タブ選択で入力項目編集を終了させる
    _tab.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        _pnlStart.stopEditing();
      }
    });

    // 実行ボタンにフォーカス
    addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        if (_btnExec.isEnabled()) {
          _btnExec.requestFocus();
        }
      }
    });
  }

  /**
   * Rebinds the dialog to the flow's owning project: lists every flow of that project by name,
   * selects the given one, and resets the start panel, the result context and the Execute button
   * for it; flow and its owner project must be non-null.
   */
  public void setFlow(Flow flow) {
    _project = flow.getOwnerProject();
    _txtProject.setText(_project.getName());

    // フロー選択コンボ
    _cmbFlow.removeAllItems();
    for (int i = 0; i < _project.getFlowCount(); i++) {
      _cmbFlow.addItem(_project.getFlow(i).getName());
    }
    // Clearing the stored preferred size before GuiUtil.adjustPreferredSize drops any size that
    // was fixed for an earlier list of names.
    _cmbFlow.setPreferredSize(null);
    GuiUtil.adjustPreferredSize(_cmbFlow);
    _cmbFlow.setSelectedItem(flow.getName());

    // 現在のフローの実行入力情報を設定
    _pnlStart.setFlow(flow);
    _pnlResult.setRootContext(flow.getContext().getRootContext());
    _btnExec.setEnabled(flow.getFlowContext().getCompileStatus() == 1);
  }

  /**
   * Looks the flow up by the selected name in the current project; null before setFlow has been
   * called.
   */
  private Flow getSelectedFlow() {
    if (_project == null) {
      return null;
    }
    String name = (String) _cmbFlow.getSelectedItem();
    return _project.getFlow(name);
  }

  /**
   * The executer comes from the root context of the selected flow, so it is null whenever no flow
   * is selected.
   */
  private FlowExecuter getFlowExecuter() {
    Flow flow = getSelectedFlow();
    return flow == null ? null : flow.getContext().getRootContext().getFlowExecuter();
  }

  /**
   * Starts at most one tracked run: returns silently while a model is held, warns when the running
   * list is full, and otherwise builds the request and starts its worker. Example: with four ids
   * still running the check passes and the new id makes five; the next call sees five and shows
   * the alert.
   */
  private void execute() {

    if (this._model != null) {
      return;
    }
    List<String> reqList = this.getRunningRequestIdList();
    if (reqList.size() >= MAX_EXEC_REQUEST_COUNT) {
      // 上限を超えた場合は警告して実行しない
      alertExecFlowDialog(reqList);
      return;
    }
    Flow flow = getSelectedFlow();
    FlowExecuter executer = getFlowExecuter();
    if (flow == null || executer == null) {
      return;
    }

    {
      // テーブルの編集を完了させる
      _pnlStart.stopEditing();

      // 結果表示クリア
      _pnlResult.clear();

      // A failure while building the request is shown on the result tab, and no id is registered
      // and no worker created.
      FlowRequest request;
      try {
        request = _pnlStart.createRequest();
      } catch (IOException e) {
        _pnlResult.setException(e);
        _tab.setSelectedComponent(_pnlResult);
        return;
      } catch (StreamException e) {
        _pnlResult.setException(e);
        _tab.setSelectedComponent(_pnlResult);
        return;
      }

      // 実行モード
      request.setExecuteMode(((IntItem) _cmbExecMode.getSelectedItem()).num);
      // リクエストID
      request.setRequestId(new UUID().toString() );

      // 実行担当のワーカー
      ExecuteFlowWorker worker = new ExecuteFlowWorker(this, request, executer);
      // リクエストID保持用のモデル
      this.setFlowExecuteWorkerModel( new FlowExecuteWorkerModel(request.getRequestId(), worker) );
      // The model is set before the id is registered and the worker started, so isFlowRunning and
      // the close check see the run from here on.
      this.addRequestId(request.getRequestId());

      // execute schedules doInBackground on a background thread and returns at once, leaving the
      // event thread free.
      this._model.getFlowExecuteWorker().execute();
    }
  }

  /**
   * Resets the display for a fresh use: cancel flag, cursor, status text, both panels and any
   * profile tab; the tracked model and the running-id list are left as they are.
   */
  public void clear() {
    _cancel = false;
    this.setCursor(Cursor.getDefaultCursor());
    _txtStatus.setText("");
    _pnlStart.clear();
    _pnlResult.clearAll();
    if (_pnlProfile != null) {
      _tab.remove(_pnlProfile);
      _pnlProfile= null;
      // validate lays the tab pane out again after the profile tab is removed.
      validate();
    }
  }

  /**
   * A null id comes from a confirmed close and cancels the worker with interruption; a matching id
   * comes from the worker's own done and also clears the cancel flag; the model reference is
   * dropped whenever one is held.
   */
  public synchronized void clearFlowExecuteWorker(String requestId) {
    if (_model != null) {
      if( _model.getRequestId().equals(requestId) ){
        _cancel = false;
      }
      if( requestId == null || _model.getRequestId().equals(requestId) ){
        _model.clear(requestId == null);
      }
      _model = null;
    }
  }

  public int getExecuteMode() {
    return ((IntItem) _cmbExecMode.getSelectedItem()).num;
  }

  /**
   * True only while a model is held and its worker has not finished, failed or been cancelled, all
   * of which SwingWorker.isDone reports.
   */
  public boolean isFlowRunning() {
    return _model != null && !_model.getFlowExecuteWorker().isDone();
  }

  // ウィンドウを閉じる操作を自前で処理する
  protected void processWindowEvent(WindowEvent e) {
    // Close requests are decided here: under HIDE_ON_CLOSE a tracked run needs confirmation before
    // hiding, under DISPOSE_ON_CLOSE the dialog is disposed, and any other setting ignores the
    // request.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      switch (getDefaultCloseOperation()) {
      case JDialog.HIDE_ON_CLOSE:
        if (_model == null || confirmCloseDialog()) {
          setVisible(false);
        }
        break;
      case JDialog.DISPOSE_ON_CLOSE:
        dispose();
        break;
      default:
        return;
      }
    }
  }

  /**
   * Anything other than Yes, including dismissing the prompt, keeps the dialog open. On Yes the
   * tracked worker is cancelled through clearFlowExecuteWorker(null); its id stays in the running
   * list until doInBackground leaves its executer call.
   */
  private boolean confirmCloseDialog () {
    int n = JOptionPane.showConfirmDialog(
        this,
        UI.MSG_CONFIRM_CLOSE_EXEC_FLOW_DIALOG,
        this.getTitle(),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE);
    if (n != JOptionPane.YES_OPTION) {
      return false;
    }
    this.clearFlowExecuteWorker(null);
    return true;
  }

  /**
   * Shows the message with the still-running ids one per line; only an OK choice is offered and
   * the answer is ignored.
   */
  private void alertExecFlowDialog( final List<String> reqList ){
    JOptionPane.showConfirmDialog(
      this,
      MessageFormat.format(
        UI.MSG_ALERT_EXEC_FLOW,
        String.join( "\n", reqList )
      ),
      this.getTitle(),
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.WARNING_MESSAGE
    );
  }
}
