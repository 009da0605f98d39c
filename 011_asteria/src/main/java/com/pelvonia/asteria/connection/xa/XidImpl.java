package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.util.uuid.UUID;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * <code>XidImpl</code> class represents Xid object
 */
public class XidImpl implements Xid, Serializable {
    /** format id */
    public static final int FORMAT_ID = 6471;

    /** format id */
    private int _formatId;

    /** global transaction id */
    private byte[] _gtrid;

    /** branch qualifier */
    private byte[] _bqual;

    /** branch id */
    private int _branchId = 0;

    /**
     * Fixed so that instances serialized earlier still deserialize after the class changes.
     */
    static final long serialVersionUID = 3963731851926781404L;

    /**
     * Constructor
     * 
     * automatically generate global transaction id from UUID.
     */
    public XidImpl() {
        // The global id is the text of a new UUID, and the branch qualifier starts at "0".
        this(new UUID().toString(""));
    }

    /**
     * Constructor
     * 
     * @param tid global transaction id
     */
    public XidImpl(String tid) {
        this._formatId = FORMAT_ID;
        try {
            // The length limit applies to the encoded bytes, not to the characters, because a
            // non-ASCII character takes more than one byte.
            this._gtrid = tid.getBytes("utf8");
            if (_gtrid.length > Xid.MAXGTRIDSIZE) {
                throw new IllegalArgumentException();
            }
        } catch (UnsupportedEncodingException e) {
            // UTF8 is always supported
        }

        this._branchId = 0;
        // Branch 0 gives the one-byte qualifier "0". Digits are ASCII, so the default charset does
        // not affect these bytes.
        this._bqual = Integer.toString(_branchId).getBytes();
    }

    /**
     * Constructor
     * 
     * @param fid formatId
     * @param tid global transaction id
     * @param bid branch qualifier
     */
    public XidImpl(int fid, byte[] tid, byte[] bid) {
        this._formatId = fid;

        // The array is stored as given, so later changes by the caller show up in this Xid.
        this._gtrid = tid;
        if (_gtrid.length > Xid.MAXGTRIDSIZE) {
            throw new IllegalArgumentException();
        }

        this._bqual = bid;
        if (_bqual.length > Xid.MAXBQUALSIZE) {
            throw new IllegalArgumentException();
        }

        try {
            // The qualifier is read back as a decimal number. For example, bytes "3" give branch
            // id 3, and "ab" gives -1.
            this._branchId = Integer.parseInt(new String(bid, "utf8"));
        } catch (UnsupportedEncodingException e) {
            // UTF8 is always supported
        } catch (NumberFormatException e) {
            // not represents integer
            this._branchId = -1;
        }
    }

    /**
     * Constructor
     * 
     * @param fid formatId
     * @param gtrid global transaction id
     * @param bid branch qualifier(integer value)
     */
    private XidImpl(int fid, byte[] gtrid, int bid) {
        this._formatId = fid;
        this._gtrid = gtrid;
        this._branchId = bid;
        // Other constructors check the lengths, but this one does not. A decimal int is at most 11
        // bytes, which is within MAXBQUALSIZE.
        this._bqual = Integer.toString(_branchId).getBytes();
    }

    /**
     * return format id
     */
    public int getFormatId() {
        return _formatId;
    }

    /**
     * return global transaction id
     */
    public byte[] getGlobalTransactionId() {
        // Returns the internal array, so changing it changes this Xid's equality and hash.
        return _gtrid;
    }

    /**
     * return global transaction id
     */
    public String getGlobalTransactionIdStr() {
        try {
            return new String(this._gtrid, "utf8");
        } catch (UnsupportedEncodingException e) {
            // UTF8 is always supported
            throw new IllegalStateException();
        }
    }

    /**
     * return branch qualifier
     */
    public byte[] getBranchQualifier() {
        return _bqual;
    }

    /**
     * return branch qualifier
     */
    public int getBranchQualifierInt() {
        return _branchId;
    }

    /**
     * return branch qualifier
     */
    public String getBranchQualifierStr() {
        try {
            return new String(this._bqual, "utf8");
        } catch (UnsupportedEncodingException e) {
            // UTF8 is always supported
            throw new IllegalStateException();
        }
    }

    /**
     * create branch Xid object
     */
    public XidImpl createBranchXid(int branchId) {
        // Keeps the format id and the global id and sets a new qualifier. For example, branch 2
        // gives qualifier "2".
        return new XidImpl(_formatId, _gtrid, branchId);
    }

    /**
     * return string representation
     */
    public String toString() {
        return XAUtil.toString(this);
    }

    /**
     * return hash value
     */
    public int hashCode() {
        // Only the global id is hashed, so all branches of one transaction share a hash. This
        // agrees with equals, because equal Xids have equal global ids.
        return getGlobalTransactionIdStr().hashCode();
    }

    /**
     * compare <code>Xid</code> object
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof Xid) {
            Xid id = (Xid) o;
            // Any Xid implementation can compare equal, because the check uses only the three Xid
            // values and ignores the class.
            if (_formatId != id.getFormatId()) {
                return false;
            }
            if (!Arrays.equals(_gtrid, id.getGlobalTransactionId())) {
                return false;
            }
            if (!Arrays.equals(_bqual, id.getBranchQualifier())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * compare <code>Xid</code> object without branch qualifier
     *
     * @param xid xid object
     * @return true if format id and global transaction id are equal
     */
    public boolean equalsIgnoreBranchQualifier(Xid xid) {
        // Branches created by createBranchXid from the same Xid all match here.
        if (_formatId != xid.getFormatId())
            return false;
        if (!Arrays.equals(_gtrid, xid.getGlobalTransactionId()))
            return false;
        return true;
    }
}
