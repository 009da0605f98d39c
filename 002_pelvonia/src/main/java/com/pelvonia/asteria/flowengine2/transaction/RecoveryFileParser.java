/*
 * Decodes one transaction log file into a RecoveryAction. The file starts with three
 * newline-terminated header lines (user, flow, transaction id), followed by tagged records: A adds
 * a branch with optional serialized RecoveryData, while P, C and R list branch ids with prepare,
 * commit or rollback outcomes. parseAdd and parseEvent advance a shared byte index and update
 * per-branch Info entries, which are held both in a list in file order and in a map keyed by
 * branch id; a return of -1 stops parsing. The parser keeps its state in fields that parse resets
 * first, so calls on one instance must not overlap.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.connection.xa.XidImpl;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecoveryFileParser {
    /**
     * Reads a big-endian int from the four bytes at idx, so 00 00 01 02 gives 258, and returns -1
     * when fewer than four bytes remain.
     */
    private static int readInt(byte[] data, int idx) {
        if ((idx + 3) < data.length) {
            int ch1 = data[idx++] & 0xff;
            int ch2 = data[idx++] & 0xff;
            int ch3 = data[idx++] & 0xff;
            int ch4 = data[idx] & 0xff;
            return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
        }
        return -1;
    }

    private String _username;
    private String _flowname;
    private String _tid;
    private List<Info> _list = new ArrayList<Info>();
    private Map<Integer, Info> _map = new HashMap<Integer, Info>();
    private PrintStream _out;

    public RecoveryFileParser() {
    }

    private void clear() {
        _username = null;
        _flowname = null;
        _tid = null;
        _list.clear();
        _map.clear();
    }

    public RecoveryAction parse(File f) throws IOException {
        clear();
        byte[] data = FileUtil.readFile(f);
        int idx = 0;
        StringBuilder buf = new StringBuilder();
        // Header: user name, flow name and transaction id, one per line
        for (; idx < data.length; ) {
            byte ch = data[idx++];
            if (ch != '\n') {
                // Each byte becomes one char, so header text is read as single-byte characters
                // with no charset decoding.
                buf.append((char)ch);
                continue;
            } else if (_username == null) {
                _username = buf.toString();
                buf.setLength(0);
            } else if (_flowname == null) {
                _flowname = buf.toString();
                buf.setLength(0);
            } else {
                _tid = buf.toString();
                break;
            }
        }
        assert (_tid != null && idx < data.length);

        // Event records, each introduced by a one-letter tag
        for (; idx < data.length; ) {
            byte event = data[idx++];
            // Unknown tag bytes are skipped one at a time, and a newline between records is
            // skipped the same way.
            switch (event) {
            case 'A':
                try {
                    idx = parseAdd(data, idx);
                } catch (IllegalStateException e) {
                    // Deserialization failures reach the caller as an IOException.
                    throw new IOException(e.getMessage(), e.getCause());
                }
                break;
            case 'P':
                idx = parseEvent(data, idx, TransactionStatus.PREPARED, TransactionStatus.PREPARE_ERROR);
                break;
            case 'C':
                idx = parseEvent(data, idx, TransactionStatus.COMMITED, TransactionStatus.COMMIT_ERROR);
                break;
            case 'R':
                idx = parseEvent(data, idx, TransactionStatus.ROLLBACKED, TransactionStatus.ROLLBACK_ERROR);
                break;
            case '\n':
                break;
            }
            if (idx == -1) {
                break;
            }
        }
        if (_list.size() == 0) {
            return null;
        }

        XidImpl xid = new XidImpl(_tid);
        if (_out != null) {
            _out.println("User: " + _username);
            _out.println("Flow: " + _flowname);
            _out.println("Xid: " + xid);
        }
        RecoveryAction ret = new RecoveryAction(_username, _flowname, xid, f);
        boolean bCommit = false;
        for (int i = 0; i < _list.size(); i++) {
            Info info = _list.get(i);
            if (_out != null) {
                _out.println(info);
            }
            // Any branch that reached commit, even with an error, makes the whole action a commit;
            // otherwise it rolls back.
            if (info.status == TransactionStatus.COMMITED ||
                info.status == TransactionStatus.COMMIT_ERROR) {
                bCommit = true;
            }
            // Only branches whose status is a recovery target and that carry recovery data are
            // handed to the action, each with its own branch Xid.
            if (info.status.isRecoverTarget() && info.data != null) {
                ret.add(xid.createBranchXid(info.branchId), info.status, info.data);
            }
        }

        ret.setCommit(bCommit);
        if (_out != null) {
            String action = (bCommit ? "Commit" : "Rollback");
            if (ret.size() == 0) {
                action = "None";
            }
            _out.println("Action = " + action);
        }
        // With no recoverable branch there is nothing to do, so null is returned, just as for a
        // file without branches.
        if (ret.size() == 0) {
            return null;
        }
        return ret;
    }

    /**
     * The layout after the A tag is a 4-byte branch id, then a flag byte. Y means a 4-byte length
     * and that many bytes of serialized RecoveryData follow, and an O byte after the data marks
     * the branch as started. The branch is registered before the rest is read, so a truncated
     * record still leaves an entry with status NONE.
     */
    private int parseAdd(byte[] data, int idx) {
        int bid = readInt(data, idx);
        if (bid == -1) {
            return -1;
        }
        idx += 4;
        Info info = new Info(bid);
        _list.add(info);
        _map.put(Integer.valueOf(bid), info);

        if (idx >= data.length) {
            return -1;
        }
        byte b = data[idx++];
        if (b == 'Y') {
            int size = readInt(data, idx);
            if (size == -1) {
                return -1;
            }
            idx += 4;
            if ((idx + size) >= data.length) {
                return -1;
            }
            try {
                ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data, idx, size));
                info.data = (RecoveryData)is.readObject();
                is.close();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new IllegalStateException(e.toString(), e);
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalStateException(e.toString(), e);
            }
            idx += size;

            if (idx < data.length) {
                if (data[idx++] == 'O') {
                    info.status = TransactionStatus.STARTED;
                }
            }
        }
        return idx;
    }

    /**
     * Reads repeated pairs of a 4-byte branch id and an outcome byte until a newline or the end of
     * data; O selects ok and any other byte selects ng. Ids never added by an A record are
     * ignored.
     */
    private int parseEvent(byte[] data, int idx, TransactionStatus ok, TransactionStatus ng) {
        for (; idx < data.length; ) {
            int bid = readInt(data, idx);
            if (bid == -1) {
                return -1;
            }
            idx += 4;
            boolean bOK = false;
            if (idx < data.length) {
                if (data[idx++] == 'O') {
                    bOK = true;
                }
            }
            Info info = _map.get(Integer.valueOf(bid));
            if (info != null) {
                if (bOK) {
                    info.status = ok;
                } else if (ng != TransactionStatus.ROLLBACK_ERROR) {
                    info.status = ng;
                }
            }
            if (idx >= data.length) {
                return idx;
            } else if (data[idx] == '\n') {
                idx++;
                return idx;
            }
        }
        return idx;
    }

    private static class Info {
        public int branchId;
        public TransactionStatus status = TransactionStatus.NONE;
        public RecoveryData data;

        public Info(int branchId) {
            this.branchId = branchId;
        }

        @Override
        public String toString() {
            return branchId + ": " + status + ": " +
                   ((data != null) ? data.getTransactionName() : null);
        }
    }
}
