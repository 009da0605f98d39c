/*
 * Writes a binary log of a multi-branch transaction's progress so that it can be recovered later.
 * The constructor writes a header of username, flow name and transaction id as UTF-8 text
 * separated by newlines. addTransaction then records each branch, while prepareStart, commitStart
 * or rollbackStart mark a phase that setStatus follows with one result per branch. Each write is
 * flushed at once, and callers finish with close and, once the log is no longer needed, delete.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.connection.xa.XidImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class RecoveryFile {
    /**
     * Each event marker starts with a newline byte, which separates records from the header and
     * from one another.
     */
    public static final byte[] EVENT_ADD = new byte[] {0x0a, 0x41};       // \nA
    public static final byte[] EVENT_PREPARE = new byte[] {0x0a, 0x50};   // \nP
    public static final byte[] EVENT_COMMIT = new byte[] {0x0a, 0x43};    // \nC
    public static final byte[] EVENT_ROLLBACK = new byte[] {0x0a, 0x52};  // \nR

    public static final byte SERIALIZE_YES = 0x59;  // Y
    public static final byte SERIALIZE_NO = 0x4e;   // N

    public static final byte EVENT_OK = 0x4f;  // O
    public static final byte EVENT_NG = 0x4e;  // N

    public static final String UTF8 = "utf8";

    private File _file;
    private FileOutputStream _os;
    /**
     * Scratch buffer reused by every writeInt call on this instance.
     */
    private byte[] _intBuf = new byte[4];

    public RecoveryFile(File file, String username, String flowname, String tid) throws IOException {
        _file = file;
        // Opening the stream truncates any existing file, and only this open can throw IOException
        // out of the constructor; header write failures are just printed.
        _os = new FileOutputStream(file);
        try {
            _os.write(username.getBytes(UTF8));
            _os.write(0x0a);
            _os.write(flowname.getBytes(UTF8));
            _os.write(0x0a);
            _os.write(tid.getBytes(UTF8));
            _os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getFile() {
        return _file;
    }

    /**
     * Record layout is EVENT_ADD, the 4-byte branch qualifier, then either SERIALIZE_YES with a
     * 4-byte length and the serialized RecoveryData or SERIALIZE_NO alone, then EVENT_OK if the
     * branch has already started. With bStart false, the caller writes the outcome later through
     * start(boolean).
     */
    public void addTransaction(ExtendedTransaction transaction, XidImpl xid, boolean bStart) {
        try {
            _os.write(EVENT_ADD);
            writeInt(xid.getBranchQualifierInt());

            RecoveryData data = transaction.getRecoveryData();
            byte bSerialize = ((data != null) ? SERIALIZE_YES : SERIALIZE_NO);
            _os.write(bSerialize);

            if (data != null) {
                byte[] bytes = serialize(data);
                writeInt(bytes.length);
                _os.write(bytes);
            }

            if (bStart) {
                _os.write(EVENT_OK);
            }

            _os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the outcome byte that completes an addTransaction record written with bStart false.
     */
    public void start(boolean bStart) {
        try {
            _os.write(bStart ? EVENT_OK : EVENT_NG);
            _os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void eventStart(byte[] event) {
        try {
            _os.write(event);
            _os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void prepareStart() {
        eventStart(EVENT_PREPARE);
    }

    public void commitStart() {
        eventStart(EVENT_COMMIT);
    }

    public void rollbackStart() {
        eventStart(EVENT_ROLLBACK);
    }

    /**
     * Each result is the branch qualifier followed by the outcome byte, so a reader can pair it
     * with a branch added earlier.
     */
    public void setStatus(XidImpl xid, boolean bOK) {
        byte event = bOK ? EVENT_OK : EVENT_NG;
        try {
            writeInt(xid.getBranchQualifierInt());
            _os.write(event);
            _os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            _os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void delete() {
        _file.delete();
    }


    /**
     * Big-endian, most significant byte first: 258 becomes the bytes 00 00 01 02.
     */
    private void writeInt(int n) throws IOException {
        _intBuf[0] = (byte) ((n >>> 24) & 0xff);
        _intBuf[1] = (byte) ((n >>> 16) & 0xff);
        _intBuf[2] = (byte) ((n >>> 8) & 0xff);
        _intBuf[3] = (byte) ((n >>> 0) & 0xff);
        _os.write(_intBuf);
    }

    /**
     * Uses standard Java serialization, so every object reachable from data must be Serializable,
     * or writeObject throws NotSerializableException, which addTransaction catches and prints.
     */
    private byte[] serialize(RecoveryData data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        try {
            oos.writeObject(data);
            return bos.toByteArray();
        } finally {
            oos.close();
        }
    }
}
