/*
 * Decides whether a failed session call should be retried, and before answering reconnects the
 * session behind a modal progress dialog. The SessionClient form wraps the client in a
 * ClientInterface and hands off to the other form. That form acts only on the first failure whose
 * message contains the session id, and only when the session is not alive. A SwingWorker then
 * waits, checks again and reconnects under a lock shared by all instances. The modal dialog blocks
 * the calling thread until the worker hides it, and the worker's outcome becomes the return value.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.ClientInterface;
import com.pelvonia.asteria.communication.client.SessionClient;
import com.pelvonia.asteria.communication.client.SessionRetryHandler;

import java.awt.Font;
import java.awt.Frame;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

public class ReconnectHandler implements SessionRetryHandler {
    /**
     * Message strings are loaded once from the resource bundle in the static block below; a
     * missing key makes class initialisation fail.
     */
    private static final String RECONNECT_SERVER;
    private static final String RECONNECT_TRY;
    private static final String RECONNECT_SUCCEEDED;
    private static final String RECONNECT_FAILED;

    private static Font _defaultFont = new Font("MS UI Gothic", Font.PLAIN, 12);

    static {
        ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");
        RECONNECT_SERVER = r.getString("ReconnectHandler.SERVER");
        RECONNECT_TRY = r.getString("ReconnectHandler.TRY");
        RECONNECT_SUCCEEDED = r.getString("ReconnectHandler.SUCCEEDED");
        RECONNECT_FAILED = r.getString("ReconnectHandler.FAILED");
    }

    private Frame _frame;
    /**
     * Extension time passed to reconnect.
     */
    private long _lifetime;
    private String _title;

    /**
     * One dialog reused by every call on this handler; while it is visible, a second reconnect
     * prompt is refused.
     */
    private final JDialog _window;

    /**
     * Static lock, so reconnect attempts from every handler in the process run one at a time.
     */
    private static Object _retryObj = new Object();

    public ReconnectHandler(String title, long lifetime) {
        this(null, title, lifetime);
    }

    public ReconnectHandler(Frame frame, String title, long lifetime) {
        _frame = frame;
        _title = title;
        _lifetime = lifetime;

        // Modal, so setVisible(true) in isRetry blocks until the worker hides the window.
        _window = new JDialog(_frame, _title, true);
        _window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * The form session clients call; the same check and reconnect as the ClientInterface form.
     */
    @Override
    public boolean isRetry(final SessionClient client, AsteriaClientException e, String sessionId, int retryCount) {
        return isRetry(new ClientInterface() {
            public boolean isSessionAlived() throws AsteriaClientException {
                return client.isSessionAlived();
            }

            public boolean reconnect(long extendTime) throws AsteriaClientException {
                return client.reconnect(extendTime);
            }
        }, e, sessionId, retryCount);
    }

    @Override
    public boolean isRetry(ClientInterface client, AsteriaClientException e, String sessionId, int retryCount) {
        // Only the first failure gets a reconnect; for example, retryCount 1 returns false at
        // once.
        if (retryCount != 0) return false;

        String msg = e.getMessage();
        // A failure whose message does not contain this session id is not treated as a lost
        // session.
        if (msg.indexOf(sessionId) == -1) return false;

        try {
            // A live session means the error had another cause; if the dialog is already showing,
            // no second reconnect starts.
            if (client.isSessionAlived()) return false;
            if (_window.isVisible()) return false;

            final JTextArea text = new JTextArea(RECONNECT_SERVER + "\n" + RECONNECT_TRY);
            text.setWrapStyleWord(true);
            text.setFont(_defaultFont);
            _window.getContentPane().add(text);
            _window.pack();
            _window.setLocationRelativeTo(_frame);

            SwingWorker<Boolean, String> worker = new SwingWorker<Boolean, String>() {
                @Override
                protected Boolean doInBackground() throws Exception {
                    boolean ret = false;

                    try {
                        Thread.sleep(1000);

                        synchronized(_retryObj) {
                            // The session is checked again under the lock, so if another handler
                            // reconnected meanwhile, no second reconnect is made.
                            if (client.isSessionAlived()) {
                                ret = true;
                            } else {
                                ret = client.reconnect(_lifetime);
                            }
                        }
                    } catch (InterruptedException e) {
                    } catch (AsteriaClientException e) {}

                    // テキストエリアに表示するメッセージを作成
                    String msg = text.getText();
                    // An interruption or client exception above leaves ret false, so the text
                    // reports failure.
                    if (ret) {
                        msg += "\n" + RECONNECT_SUCCEEDED;
                    } else {
                        msg += "\n" + RECONNECT_FAILED;
                    }

                    // The new text is handed to process on the event thread instead of being set
                    // from this background thread.
                    publish(msg);

                    try {
                        // Keeps the result message on screen for a second before the worker
                        // finishes.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    return Boolean.valueOf(ret);
                }

                @Override
                protected void process(List<String> chunks) {
                    // Only the first published string is used; each run publishes once.
                    if (!chunks.isEmpty()) {
                        text.setText(chunks.get(0));
                        _window.invalidate();
                        _window.pack();
                    }
                }

                @Override
                protected void done() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    // Hiding the modal dialog returns control from setVisible(true) in isRetry so
                    // it can read the result.
                    _window.setVisible(false);
                }
            };

            worker.execute();

            // モーダルダイアログは SwingWorker の終了時に閉じられる
            _window.setVisible(true);

            Boolean ret = null;
            try {
                // The dialog is hidden only in done, so the worker has finished and get returns
                // without waiting.
                ret = worker.get();
            } catch (InterruptedException ex) {
            } catch (ExecutionException ex) {
            }

            // An interruption or execution failure leaves ret null, which counts as no retry.
            return ret != null ? ret.booleanValue() : false;

        } catch (AsteriaClientException ex) {}

        // Reached when the first session check throws.
        return false;
    }
}
