/*
 * Implements the XA transaction identifier as a format ID, a global transaction ID and a branch
 * qualifier that holds a branch number written in decimal. A root Xid gets branch 0, and
 * createBranchXid makes siblings that share the global ID but differ in that number. Equality
 * compares all three fields, while hashing uses only the global ID and equalsIgnoreBranchQualifier
 * leaves the qualifier out.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.util.uuid.UUID;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.transaction.xa.Xid;

public class XidImpl implements Xid, Serializable {

	/** XA format ID */
	public static final int FORMAT_ID = 6471;
	
	
	/** Format */
	private int _formatId;
	
	/** Global TransactionID */
	private byte[] _gtrid;
	
	/** Branch Qualifier */
	private byte[] _bqual;

	/** Branch qualifier as a number (-1 if not numeric) */
	private int _branchId = 0;
	
	
	static final long serialVersionUID = 3963731851926781404L;
	
	public XidImpl() {
		// The global ID is the toString("") text of a new UUID.
		this( new UUID().toString("") );
	}
	
	public XidImpl( String tid ) {
		_formatId = FORMAT_ID;
		try {
			_gtrid = tid.getBytes("utf8");
			// XA caps the global transaction ID at 64 bytes, counted after UTF-8 encoding, so
			// multibyte characters reach the limit sooner.
			if ( _gtrid.length > 64 ) {
				throw new IllegalArgumentException();
			}
 		} catch (UnsupportedEncodingException e ) {
		}
		_branchId = 0;
		// Root branch: the qualifier is the one-byte text "0".
		_bqual = Integer.toString( _branchId ).getBytes();
	}
	
	public XidImpl( int fid, byte[] tid, byte[] bid ) {
		_formatId = fid;
		
		_gtrid = tid; 
		// Same 64-byte cap as for generated IDs; both arrays are kept as given.
		if ( _gtrid.length > 64 ) {
			throw new IllegalArgumentException();
		}
		
		_bqual = bid;
		// branch qualifier is limited to 64 bytes
		if ( _bqual.length > 64 ) {
			throw new IllegalArgumentException();
		}

		try {
			// The branch number is read back from the qualifier text: bytes "12" give 12, and a
			// non-numeric qualifier such as "abc" gives -1.
			_branchId = Integer.parseInt(new String( bid, "utf8" ));
		} catch (UnsupportedEncodingException e) {
		} catch ( NumberFormatException e ) {
			_branchId = -1;
		}
	}
	
	private XidImpl( int fid, byte[] gtrid, int bid ) {
		_formatId = fid;
		_gtrid = gtrid;
		_branchId = bid;
		// Number and qualifier stay consistent: branch 3 gives the one-byte qualifier "3".
		_bqual = Integer.toString( _branchId ).getBytes();
	}
	
	
	public int getFormatId() {
		return _formatId;
	}
	
	public byte[] getGlobalTransactionId() {
		// Returns the held array itself, so a change made by the caller changes this Xid.
		return _gtrid;
	}
	
	public String getGlobalTransactionIdStr() {
		try {
			return new String( _gtrid, "utf8" );
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException();
		}
	}
	
	public byte[] getBranchQualifier() {
		return _bqual;
	}
	
	public int getBranchQualifierInt() {
		return _branchId;
	}
	
	public String getBranchQualifierStr() {
		try {
			return new String( _bqual, "utf8" );
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException();
		}
	}
	
	public XidImpl createBranchXid( int branchId ) {
		// The new Xid shares this one's format and global ID array; with branchId 2 its qualifier
		// is "2", so equals tells it apart from this Xid but equalsIgnoreBranchQualifier does not.
		return new XidImpl( _formatId, _gtrid, branchId ); 
	}
	
	public String toString() {
		return XAUtil.toString( this );
	}
	
	public int hashCode() {
		// All branches of one transaction share a hash code, which agrees with equals because
		// equal Xids also need equal global IDs.
		return getGlobalTransactionIdStr().hashCode();
	}
	
	public boolean equals( Object obj ) {
		
		if ( obj == this ) {
			return true;
		}
		// Any Xid implementation can compare equal, as long as the format ID matches and both byte
		// arrays match by content.
		if ( obj instanceof Xid ) {
			Xid xid2 = (Xid)obj;
			if ( _formatId != xid2.getFormatId() ) {
				return false;
			}
			if (!Arrays.equals(_gtrid, xid2.getGlobalTransactionId() )) {
				return false;
			}
			if (!Arrays.equals(_bqual, xid2.getBranchQualifier() )) {
				return false;
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Compares format ID and global transaction ID, ignoring the branch qualifier
	 * @param  xid  Xid to compare with
	 * @return true if equal
	 */
	public boolean equalsIgnoreBranchQualifier( Xid xid ) {
		if ( _formatId != xid.getFormatId() ) {
			return false;
		}
		if (!Arrays.equals(_gtrid, xid.getGlobalTransactionId() )) {
			return false;
		}
		return true;
	}
}
