package com.pelvonia.asteria.security.pkcs;

import com.pelvonia.imime.ByteBuffer;

import java.io.IOException;

/**
 * Implements ContentInfo of PKCS#7.
 */
public class ContentInfo extends ASN1 {

	public static ContentInfo loadInstance(ASN1InputStream asn1)
			throws IOException, InvalidASN1Exception, UnexpectedTypeException {
		ContentInfo ci = new ContentInfo();
		ci.load(asn1);
		return ci;
	}

	protected byte[] contentType;
	protected byte[] content;
	protected AlgorithmIdentifier aid;

	public ContentInfo() {
		this.contentType = null;
		this.content = null;
		this.aid = null;
	}

	public ContentInfo(byte[] newContentType, byte[] data,
			AlgorithmIdentifier newAID) {
		this.contentType = newContentType;
		this.content = data;
		this.aid = newAID;
	}

	public byte[] getContentType() {
		return this.contentType;
	}

	public byte[] getContent() {
		return this.content;
	}

	public AlgorithmIdentifier getEncryptionAID() {
		return this.aid;
	}

	/**
	 * Content counts as encrypted only when an algorithm identifier was given or loaded.
	 */
	boolean isEncrypted() {
		return !(this.aid == null);
	}

	/**
	 * Reads SEQUENCE { OID, optional AlgorithmIdentifier, optional [0] content }. readType returns
	 * the nest level, which is used to spot where the SEQUENCE ends.
	 */
	public void load(ASN1InputStream asn1) throws IOException,
			InvalidASN1Exception, UnexpectedTypeException {

		// Get Original Sequence Level
		int nLevel = asn1.readType(16);

		// Read Content Type
		asn1.readType(6);
		this.contentType = asn1.getContents();

		if (asn1.testTag() < 0) {
			this.aid = AlgorithmIdentifier.loadInstance(asn1);
		} else {
			this.aid = null;
		}

		// No content when the sequence has already ended
		if (nLevel > asn1.getNestLevel()) {
			this.content = null;
			return;
		}
		nLevel = asn1.readType(0);
		if (!asn1.isTag(0)) {
			throw new UnexpectedTypeException("Unexpected Tag:"
					+ asn1.getType() + " Expected:0");
		}
		// A primitive [0] holds the bytes directly. A constructed one holds one or more OCTET
		// STRING segments, which are joined.
		if (asn1.isPrimitive()) {
			// Implicit Tag
			this.content = asn1.getContents();
		} else {
			this.content = null;
			// When Aid is not present, Explicit Tag...
			if (this.aid == null) {
				// Without an algorithm identifier the [0] is explicit, so the segments sit one
				// level deeper than the [0] itself.
				nLevel++;
			}
			ByteBuffer bb = new ByteBuffer();
			// Keeps reading segments while the nest level stays at the segment level, appending
			// each non-null part in order.
			do {
				// read next
				asn1.readType(4);

				if (asn1.getContents() != null) {
					// append to ByteBuffer
					bb.append(asn1.getContents());
				}

			} while (nLevel == asn1.getNestLevel());
			// Set collected contents
			this.content = bb.toByteArray();
		}
	}

	/**
	 * Get DER of this object.
	 * <p>
	 * <pre>
	 * ContentInfo SEQUENCE ContentType OBJECTIDENTIFIER A PKCS#7 content type
	 *	EncryptedContent Constructed A Encrypted Format/contents
	 * </pre>
	 *
	 */
	@Override
	public byte[] getEncoded() {
		// Check Contnet Type
		if (this.contentType == null) {
			// Without a content type, a fixed constant is returned and no other field is encoded.
			return NULL_ECONTENT;
		}

		/*
		 * SEQUENCE length: OBJECTIDENDIFIER LENGTH(2) CONTENT(length) TYPE or
		 * OCTETSTRING LENGTH ENCRYPTED CONTENT
		 */
		int cTypeLen = 2 + getLengthOfLENGTH(this.contentType.length)
				+ this.contentType.length;
		byte[] encEID = null;
		int eidLen = 0;
		if (this.aid != null) {
			encEID = this.aid.getEncoded();
			eidLen = encEID.length;
		}
		int cntLen = 0;
		int cntTotalLen = 0;
		if (this.content != null) {
			cntLen = 2 + getLengthOfLENGTH(this.content.length)
					+ this.content.length;
			// Without an algorithm identifier, content is written as [0] explicit around an OCTET
			// STRING, which needs two headers. With one, a single [0] implicit header is used.
			// These two layouts match the two branches in load.
			if (this.aid == null) {
				cntTotalLen = 2 + getLengthOfLENGTH(cntLen) + cntLen;
			} else {
				cntTotalLen = cntLen;
			}
		}
		// Get Presented length
		int length = cTypeLen + eidLen + cntTotalLen;

		// Get total array length
		int totalLength = 2 + getLengthOfLENGTH(length) + length;

		// Create destination array
		byte[] data = new byte[totalLength];

		int pos = writeHeader(48, length, data, 0);
		pos = writeHeader(6, this.contentType.length, data,
				pos);
		System.arraycopy(this.contentType, 0, data, pos, this.contentType.length);
		pos += this.contentType.length;
		if (encEID != null) {
			System.arraycopy(encEID, 0, data, pos, eidLen);
			pos += eidLen;
		}
		if (this.content != null) {
			if (encEID == null) {
				// The outer header length cntLen already counts the inner OCTET STRING header. For
				// 5 content bytes, cntLen is 2 + getLengthOfLENGTH(5) + 5.
				pos = writeHeader(160, cntLen, data, pos);
				pos = writeHeader(4, this.content.length, data,
						pos);
			} else {
				pos = writeHeader(128, this.content.length,
						data, pos);
			}
			System.arraycopy(this.content, 0, data, pos, this.content.length);
			pos += this.content.length;
		}

		return data;
	}

	/**
	 * GET String representation of this object in specified indent.
	 *
	 */
	@Override
	public String toString(String indent) {
		StringBuffer str = new StringBuffer(indent).append("ContentType: (");
		str.append(getObjectIdentifier(this.contentType)).append(")\n");
		if (this.aid != null) {
			str.append(indent).append(
					"ContentEncryptionAlgorithmIdentifier: {\n");
			str.append(this.aid.toString(indent + "  ")).append('\n');
			str.append(indent).append("}\n");
		}
		str.append(indent).append("[0] IMPLICIT EncryptedContnet: {");
		if (this.content != null) {
			str.append("LENGTH=").append(this.content.length);
		}
		str.append('}');
		return str.toString();
	}

}
