/*
 * Receives callbacks from the synchronizer and leaves it to subclasses where messages go:
 * ListResultHandler collects them in a list, MessagePaneResultHandler writes them to a
 * MessagePane. The expected order is onStartFlow, then any number of onSynchronize or onDiscard
 * calls, then onFinishFlow. During that span each result is also recorded as an undoable edit in a
 * CompoundEdit, which is sent to the flow's UndoManager at the end only if at least one edit was
 * recorded.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.message.MessageListModel;
import com.pelvonia.asteria.flowbuilder2.message.MessagePane;
import com.pelvonia.asteria.flowbuilder2.message.ObjectRelatedMessage;
import com.pelvonia.gui.undo.UndoManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;

/**
 * AspectOrientatedSynchronizer から呼び出されるイベントハンドラ。
 */
public abstract class SynchronizeResultHandler
{
    /** 結果をListで返すタイプのハンドラ */
    public static final int HANDLER_LIST = 1;
    /** 結果をメッセージペインで受け取るタイプのハンドラ */
    public static final int HANDLER_MESSAGE_PANE = 2;

    /**
     * This edit is non-null only between onStartFlow and onFinishFlow, and only when the flow has
     * a context and its undo manager was not already in process.
     */
    private CompoundEdit _compoundEdit = null;
    /**
     * This flag becomes true once an edit is added, so an empty compound edit is never posted.
     */
    private boolean _undoFlag = false;

    /**
     * Always creates a ResultMessage, which is what lets onSynchronize and onDiscard cast the
     * result.
     */
    public static Message createMessage(String[] msg, int type) {
        return new ResultMessage(msg, type);
    }

    public abstract void onCompile(Message msg, String[] data);

    public abstract List<Message> getResult();

    public void onStartFlow(Flow flow) {
        if (flow.hasContext()) {
            UndoManager um = flow.getFlowContext().getUndoManager();
            if (!um.inProcess()) {
                _compoundEdit = new CompoundEdit();
            }
        }
    }

    /**
     * Both fields are reset here whether or not an edit was posted, so the next flow starts clean.
     */
    public void onFinishFlow(Flow flow) {
        if (_compoundEdit != null) {
            if (_undoFlag) {
                _compoundEdit.end();
                UndoManager um = flow.getFlowContext().getUndoManager();
                um.undoableEditHappened(new UndoableEditEvent(this, _compoundEdit));
            }
            _compoundEdit = null;
            _undoFlag = false;
        }
    }

    public void onSynchronize(String[] msg, int type) {
        ResultMessage message = (ResultMessage)createMessage(msg, type);
        addUndoEdit(message);
        doSynchronize(message);
    }

    public void onDiscard(String[] msg, int type) {
        ResultMessage message = (ResultMessage)createMessage(msg, type);
        addUndoEdit(message);
        doDiscard(message);
    }

    protected abstract void doSynchronize(Message message);

    protected abstract void doDiscard(Message message);

    /**
     * The undo label joins elements 1 to 3 with '/'; for example {"P","F","C","X"} gives "F/C/X".
     * That needs at least four elements, but only while a compound edit is open.
     */
    protected void addUndoEdit(ResultMessage message) {
        if (_compoundEdit != null) {
            _compoundEdit.addEdit(new SynchronizeResultUndoableEdit(new StringBuilder(message.at(1)).append('/').append(message.at(2)).append('/').append(message.at(3)).toString()));
            _undoFlag = true;
        }
    }

    /**
     * 戻りをメッセージのリストに格納するタイプのハンドラ。
     */
    public static class ListResultHandler extends SynchronizeResultHandler
    {
        private List<Message> messages = new ArrayList<>();

        public ListResultHandler() {
            super();
        }

        public void onCompile(Message msg, String[] dat) {
            // An ObjectRelatedMessage is replaced by a ResultMessage built from dat with the same
            // type; any other message is stored as it is.
            if (msg instanceof ObjectRelatedMessage) {
                messages.add(createMessage(dat, msg.getType()));
            } else {
                messages.add(msg);
            }
        }

        public List<Message> getResult() {
            // Returns the live internal list, not a copy.
            return messages;
        }

        protected void doSynchronize(Message message) {
            messages.add(message);
        }

        protected void doDiscard(Message message) {
            messages.add(message);
        }
    }

    /**
     * 戻りをMessagePaneに書き込むタイプのハンドラ。
     */
    public static class MessagePaneResultHandler extends SynchronizeResultHandler
    {
        private MessagePane msgPane = null;

        public MessagePaneResultHandler(MessagePane mp) {
            super();
            msgPane = mp;
        }

        public void onCompile(Message msg, String[] data) {
            msgPane.addMessage(msg);
        }

        public List<Message> getResult() {
            // Copies whatever the pane's list model holds at that moment, which can include
            // messages this handler did not add.
            MessageListModel lstmdl = (MessageListModel)msgPane.getList().getModel();
            List<Message> result = new ArrayList<>(lstmdl.getSize());
            for (int cc = 0; cc < lstmdl.getSize(); cc++) {
                result.add((Message)lstmdl.getElementAt(cc));
            }
            return result;
        }

        protected void doSynchronize(Message message) {
            msgPane.addMessage(message);
        }

        protected void doDiscard(Message message) {
            msgPane.addMessage(message);
        }
    }

    /**
     * 同期時のメッセージ。
     */
    public static class ResultMessage extends Message
    {
        private String[] data = null;
        public ResultMessage(String[] msg) {
            // Type 1 is the default when none is given.
            this(msg, 1);
        }

        public ResultMessage(String[] msg, int type) {
            // The message text is the data joined with '/', for example {"P","F","C"} gives
            // "P/F/C".
            super(null, type);
            data = msg;
            setMessage(toString());
        }

        public int len() {
            return data.length;
        }

        public String at(int idx) {
            return data[idx];
        }

        /**
         * project(), flow() and component() read indices 0, 1 and 2 with no length check.
         */
        public String project() {
            return data[0];
        }

        public String flow() {
            return data[1];
        }

        public String component() {
            return data[2];
        }

        public String toString(char separator) {
            StringBuilder buf = new StringBuilder();
            // Null data gives an empty string, and a null element is appended as "null".
            if (data != null) {
                for (String s : data) {
                    if (buf.length() > 0) {
                        buf.append(separator);
                    }
                    buf.append(s);
                }
            }
            return buf.toString();
        }

        public String toString() {
            return toString('/');
        }
    }
}
