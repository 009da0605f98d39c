/*
 * Defines a fixed set of eight shared transaction status values, each holding a byte code.
 * getInstance turns a stored byte code back into the matching shared value. isRecoverTarget
 * separates unfinished or failed states from finished ones, and toString gives the constant's
 * name.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import java.io.Serializable;

public class TransactionStatus implements Serializable {
    /**
     * Codes run from 0 to 7, so each fits in the byte field that stores it.
     */
    private static final int _NONE          = 0;
    private static final int _STARTED       = 1;
    private static final int _PREPARE_ERROR = 2;
    private static final int _PREPARED      = 3;
    private static final int _COMMIT_ERROR  = 4;
    private static final int _COMMITED      = 5;
    private static final int _ROLLBACK_ERROR= 6;
    private static final int _ROLLBACKED    = 7;

    public static final TransactionStatus NONE = new TransactionStatus(_NONE);
    public static final TransactionStatus STARTED = new TransactionStatus(_STARTED);
    public static final TransactionStatus PREPARE_ERROR = new TransactionStatus(_PREPARE_ERROR);
    public static final TransactionStatus PREPARED = new TransactionStatus(_PREPARED);
    public static final TransactionStatus COMMIT_ERROR = new TransactionStatus(_COMMIT_ERROR);
    public static final TransactionStatus COMMITED = new TransactionStatus(_COMMITED);
    public static final TransactionStatus ROLLBACK_ERROR = new TransactionStatus(_ROLLBACK_ERROR);
    public static final TransactionStatus ROLLBACKED = new TransactionStatus(_ROLLBACKED);

    /**
     * Looks up the shared instance for a code, so getInstance((byte)3) returns PREPARED; any code
     * outside 0 to 7 returns null, so a caller decoding a stored byte must handle null.
     */
    public static TransactionStatus getInstance(byte state) {
        switch (state) {
            case _NONE         : return NONE;
            case _STARTED      : return STARTED;
            case _PREPARE_ERROR: return PREPARE_ERROR;
            case _PREPARED     : return PREPARED;
            case _COMMIT_ERROR : return COMMIT_ERROR;
            case _COMMITED     : return COMMITED;
            case _ROLLBACK_ERROR: return ROLLBACK_ERROR;
            case _ROLLBACKED   : return ROLLBACKED;
            default: return null;
        }
    }

    public final byte state;

    /**
     * Private, so the public constants are the only instances this class creates; the int code is
     * narrowed to a byte.
     */
    private TransactionStatus(int state) {
        this.state = (byte)state;
    }

    /**
     * True for STARTED, PREPARE_ERROR, PREPARED, COMMIT_ERROR and ROLLBACK_ERROR; false for NONE,
     * COMMITED and ROLLBACKED.
     */
    public boolean isRecoverTarget() {
        return !(state == _NONE || state == _COMMITED || state == _ROLLBACKED);
    }

    public String toString() {
        switch (state) {
            case _NONE         : return "NONE";
            case _STARTED      : return "STARTED";
            case _PREPARE_ERROR: return "PREPARE_ERROR";
            case _PREPARED     : return "PREPARED";
            case _COMMIT_ERROR : return "COMMIT_ERROR";
            case _COMMITED     : return "COMMITED";
            case _ROLLBACK_ERROR: return "ROLLBACK_ERROR";
            case _ROLLBACKED   : return "ROLLBACKED";
            // Reached only if state is outside 0 to 7.
            default: throw new IllegalStateException();
        }
    }

    static final long serialVersionUID = -3495545244546627461L;
}
