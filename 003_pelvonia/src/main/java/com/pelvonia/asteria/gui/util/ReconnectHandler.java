/*
 * Decides whether a failed client call should be retried by trying one reconnect, when the failure
 * names the current session and that session is no longer alive. A modal dialog shows progress
 * while a SwingWorker reconnects in the background. The worker closes the dialog when it is done,
 * which lets isRetry continue and read the worker's result. A static lock makes reconnect attempts
 * from all handlers run one at a time.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.ClientInterface;
import com.pelvonia.asteria.communication.client.RetryHandler;
import com.pelvonia.gui.util.SwingWorker;

import java.awt.Font;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JTextArea;

public class ReconnectHandler implements RetryHandler {

  private static final String RECONNECT_SERVER;
  private static final String RECONNECT_TRY;
  private static final String RECONNECT_SUCCEEDED;
  private static final String RECONNECT_FAILED;
  static {
    ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");
    RECONNECT_SERVER    = r.getString("ReconnectHandler.SERVER");
    RECONNECT_TRY       = r.getString("ReconnectHandler.TRY");
    RECONNECT_SUCCEEDED = r.getString("ReconnectHandler.SUCCEEDED");
    RECONNECT_FAILED    = r.getString("ReconnectHandler.FAILED");
  }

  private static Font _defaultFont = new Font("MS UI Gothic", Font.PLAIN, 12);

  /**
   * Shared by every instance, so concurrent handlers reconnect one at a time, and a later one sees
   * a session that another has already restored.
   */
  private static Object _retryObj = new Object();
  private Frame _frame;
  private long _lifetime;
  private String _title;

  public ReconnectHandler(String title, long lifetime) {
    this(null, title, lifetime);
  }

  public ReconnectHandler(Frame frame, String title, long lifetime) {
    _frame = frame;
    _title = title;
    _lifetime = lifetime;
  }

  @Override
public boolean isRetry(ClientInterface client, AsteriaClientException e,
      String sessionId, int retryCount)
  {
    // Only the first retry attempt may reconnect; any later count returns false at once.
    if(retryCount != 0) return false;

    String msg = e.getMessage();
    // A failure whose message does not contain the session id is not retried.
    if(msg.indexOf(sessionId) == -1) return false;

    try {
      if(client.isSessionAlived()) return false;

      JDialog window = new JDialog(_frame, _title, true);
      window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      final JTextArea text = new JTextArea(RECONNECT_SERVER + "\n" + RECONNECT_TRY);
      text.setWrapStyleWord(true);
      text.setFont(_defaultFont);

      window.getContentPane().add(text);
      window.pack();
      window.setLocationRelativeTo(_frame);
      SwingWorker worker = new SwingWorker() {
          @Override
		public Object construct() {
            boolean ret = false;
            try {
              Thread.sleep(1000);
              synchronized(_retryObj) {
                // Checked again under the lock because another handler may have reconnected while
                // this one waited; that case counts as success without a second reconnect.
                if(client.isSessionAlived()) { //やられた！
                  ret = true;
                }
                else { //再接続を試みる.
                  ret = client.reconnect(_lifetime);
                }
              }
            }
            catch (InterruptedException e1) {}
            catch (AsteriaClientException e1) {}
            String msg = text.getText();
            if(ret) {
              msg += "\n" + RECONNECT_SUCCEEDED;
            }
            else {
              msg += "\n" + RECONNECT_FAILED;
            }
            text.setText(msg);

            window.invalidate();
            window.pack();
            try {
              Thread.sleep(1000);
            }
            catch (InterruptedException e1) {}

            // Hiding the modal dialog releases the blocked setVisible(true) call in isRetry.
            window.setVisible(false);
            return new Boolean(ret);
          }
      };

      worker.start();
      // Blocks here, since the dialog is modal, until the worker hides it.
      window.setVisible(true);

      Boolean ret = (Boolean)worker.get();
      // A null result from the worker counts as failure.
      return (ret != null) ? ret.booleanValue() : false;
    }
    catch(AsteriaClientException e3) {}
    return false;
  }
}
