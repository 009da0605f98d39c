/*
 * Holds the recovery work for one logged transaction: the branches still to be resolved, each with
 * its status and recovery data, plus one decision to commit or roll back all of them. A parser
 * fills it through add and setCommit. execute then calls recover on every branch and records
 * whether all succeeded, which getDetail and isSucceeded report afterwards. main lists the
 * recovery files of a directory and prints each parsed action's detail without executing it.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.flowengine2.execute.RecoveryContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.transaction.xa.Xid;

public class RecoveryAction {
    private String _username;
    private String _flowname;
    private Xid _xid;
    private boolean _bCommit;
    private List<Info> _list = new ArrayList<Info>();
    private File _file;
    /**
     * Stays null until execute runs, so the object can tell "not yet run" apart from "failed".
     */
    private Boolean _bSucceed = null;

    public RecoveryAction(String username, String flowname, Xid xid, File file) {
        _username = username;
        _flowname = flowname;
        _xid = xid;
        _file = file;
    }

    public int size() {
        return _list.size();
    }

    public void setCommit(boolean b) {
        _bCommit = b;
    }

    public boolean isCommit() {
        return _bCommit;
    }

    public String getUserName() {
        return _username;
    }

    public String getFlowName() {
        return _flowname;
    }

    public Xid getXid() {
        return _xid;
    }

    public File getFile() {
        return _file;
    }

    /**
     * Returns false both before execute has run and after a failed run.
     */
    public boolean isSucceeded() {
        return (_bSucceed == null) ? false : _bSucceed.booleanValue();
    }

    public String getDetail() {
        StringBuilder buf = new StringBuilder();
        buf.append("User: ").append(_username).append('\n');
        buf.append("Flow: ").append(_flowname).append('\n');
        buf.append("Xid: ").append(_xid).append('\n');
        buf.append("File: ").append(_file.getName()).append('\n');
        // The timestamp is the file's last-modified time.
        buf.append("Timestamp: ").append(new Date(_file.lastModified())).append('\n');
        buf.append("Data:\n");
        for (int i = 0; i < _list.size(); i++) {
            Info info = _list.get(i);
            buf.append('\t').append(info.data.getTransactionName()).append(": ")
               .append(info.status).append('\n');
        }
        buf.append("Action: ").append((_bCommit ? "Commit" : "Rollback")).append('\n');
        // The result line appears only once execute has run.
        if (_bSucceed != null) {
            buf.append("Result: ").append(_bSucceed.booleanValue() ? "Succeeded" : "Failed").append('\n');
        }
        return buf.toString();
    }

    public void add(Xid xid, TransactionStatus status, RecoveryData data) {
        _list.add(new Info(xid, status, data));
    }

    public boolean execute() {
        return execute(new RecoveryContext());
    }

    /**
     * A failing branch does not stop the loop: its error is logged, the remaining branches are
     * still recovered, and the overall result becomes false. The same commit flag is passed to
     * every branch.
     */
    public boolean execute(RecoveryContext context) {
        boolean ret = true;
        for (int i = 0; i < _list.size(); i++) {
            Info info = _list.get(i);
            try {
                context.info(71, info.data.getTransactionName(), info.status,
                             (_bCommit ? "Commit" : "Rollback"));
                info.data.recover(context, info.xid, info.status, _bCommit);
                context.info(72, info.data.getTransactionName());
            } catch (FlowException e) {
                context.error(2171, info.data.getTransactionName());
                context.error(e);
                ret = false;
            }
        }
        // Overwritten on each call, so running execute again replaces the earlier result.
        _bSucceed = ret;
        return ret;
    }

    private static class Info {
        public Xid xid;
        public TransactionStatus status;
        public RecoveryData data;

        public Info(Xid xid, TransactionStatus status, RecoveryData data) {
            this.xid = xid;
            this.status = status;
            this.data = data;
        }
    }

    /**
     * Only prints details and recovers nothing. An IOException from parsing one file ends the run.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            printUsage();
            return;
        }
        File dir = new File(args[0]);
        // listFiles returns null when the path is not a readable directory, and that case is
        // handled below like an empty one.
        File files[] = dir.listFiles(new RecoveryFileFilter());
        if (files == null || files.length == 0) {
            System.out.println("No transaction files.");
            return;
        }

        RecoveryFileParser parser = new RecoveryFileParser();
        for (int i = 0; i < files.length; i++) {
            RecoveryAction action = parser.parse(files[i]);
            if (action != null) {
                System.out.println(action.getDetail());
            }
        }
    }

    private static void printUsage() {
        System.err.println("usage: java " + RecoveryAction.class.getName() + " [directory]");
    }
}
