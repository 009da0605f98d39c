/*
 * Holds an algorithm object identifier with optional parameters and converts it to and from its
 * ASN.1 SEQUENCE form. load reads the SEQUENCE and OID from an ASN1InputStream, then reads
 * parameters only if the sequence still has content. RC2 parameters are a nested SEQUENCE of an
 * INTEGER version and an OCTET STRING. Any other algorithm keeps the raw identifier and contents
 * of one element. getEncoded writes the same shapes back, with an empty element of paramType when
 * there are no parameters.
 */
package com.pelvonia.asteria.security.pkcs;

import java.io.IOException;

public class AlgorithmIdentifier extends ASN1 {

public static final String AID_MD2 = "1.2.840.113549.2.2";
public static final String AID_MD5 = "1.2.840.113549.2.5";
public static final String AID_SHA1 = "1.3.14.3.2.26";
public static final String AID_MD2_WITH_RSA = "1.2.840.113549.1.1.2";
public static final String AID_MD5_WITH_RSA = "1.2.840.113549.1.1.4";
public static final String AID_SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
public static final String AID_DSA_WITH_SHA1 = "1.2.840.10040.4.3";
public static final String AID_DSA = "1.2.840.10040.4.3";
public static final String AID_RSA = "1.2.840.113549.1.1.1";

public static final String AID_DES_EDE = "1.2.840.113549.3.7";		// DES-CBC, EDE3 mode
public static final String AID_RC2_CBC = "1.2.840.113549.3.2";	


protected String oid;
protected byte[] params;
protected int paramType;	// ASN.1 type of parameters.
protected int paramVersion;

public static AlgorithmIdentifier loadInstance(ASN1InputStream asn1)
throws IOException, InvalidASN1Exception, UnexpectedTypeException {
	AlgorithmIdentifier ai = new AlgorithmIdentifier();
	ai.load(asn1);
	
	return ai;
}

public AlgorithmIdentifier() {
	this.oid = null;
	this.params = null;
	// With the default NULL type and no params, getEncoded writes 05 00 after the OID.
	this.paramType = ASN1.TYPE_NULL;
	this.paramVersion = 0;
}

public AlgorithmIdentifier(String newOID, int newParamType, byte[] newParams) {
	this.oid = newOID;
	this.params = newParams;
	this.paramType = newParamType;
	this.paramVersion = 0;
}

public AlgorithmIdentifier(String newOID, int newParamType, byte[] newParams, int newPrmVersion) {
	this.oid = newOID;
	this.params = newParams;
	this.paramType = newParamType;
	this.paramVersion = newPrmVersion;
}

public boolean equals(Object obj) {
	if(!getClass().isInstance(obj))
		return false;
	
	// Only the OID is compared; parameters, parameter type and version are ignored.
	return this.oid.equals(((AlgorithmIdentifier)obj).oid);
}


public String getAlogrithmID() {
	return oid;
}

public byte[] getParameters() {
	return params;
}

public int getParamVersion() {
	return paramVersion;
}

public int getEffectiveKeyBits() {
	// Maps the RC2 version to effective key bits: 160 gives 40, 120 gives 64 and 58 gives 128. Any
	// other version, including the default 0, gives 40.
	switch(paramVersion) {
	case 160:
		return 40;
	case 120:
		return 64;
	case 58:
		return 128;		
	default:
		return 40;
	}
}

public void load(ASN1InputStream asn1)
throws IOException, InvalidASN1Exception, UnexpectedTypeException {
	// nLevel is the depth inside the SEQUENCE; reading the OID pops out if it completes the
	// sequence, so a lower level afterwards means there are no parameters.
	int nLevel = asn1.readType(ASN1.TYPE_SEQUENCE);
	
	// get Object Identifier of algorithm.    
	asn1.readType(ASN1.TYPE_OID); 
	oid = asn1.getOID();

	if(nLevel > asn1.getNestLevel()) {
		// no parameters
		paramType = ASN1.TYPE_NULL;
		paramVersion = 0;
		params = null;
		
		return;
	}
	
	// RC2 parameters hold the INTEGER version kept in paramVersion, followed by an OCTET STRING
	// whose bytes become params.
	if(isRC2()) {
		asn1.readType(ASN1.TYPE_SEQUENCE);
		asn1.readType(ASN1.TYPE_INTEGER);
		paramVersion = asn1.getIntValue(); // version, effective key bits
		
		asn1.readType(ASN1.TYPE_OCTET_STRING);
		paramType = ASN1.TYPE_OCTET_STRING;
		params = asn1.getContents();
	}
	else {
		// Any other algorithm keeps one element: its whole identifier byte becomes paramType.
		// getContents returns the element's bytes, or null for a constructed element of indefinite
		// length.
		asn1.readType(ASN1.TYPE__DONT_CARE);
		paramType = asn1.getIdentifier();
		params = asn1.getContents();
	}
}

public byte[] getEncoded() {
	byte[] encOID = getEncodedOID(oid);

	// Each element takes 2 bytes for the tag and first length byte, plus the extra length bytes
	// and the contents; a 9-byte OID therefore adds 11.
	int length = 2 + getLengthOfLENGTH(encOID.length) + encOID.length;
	int prmLength = 0;
	if(isRC2()) {
		prmLength = 2 + getLengthOfINTEGER(paramVersion);
		// The RC2 form needs non-null params, since their length is read here.
		prmLength += 2 + getLengthOfLENGTH(params.length) + params.length;
		
		length += 2 + getLengthOfLENGTH(prmLength) + prmLength;
	}
	else {
		// These 2 bytes cover the parameter tag and first length byte, with or without params.
		length += 2;	// NULL
		if(params != null)
			length += getLengthOfLENGTH(params.length) + params.length;
	}
	
	int totalLength = 2 + getLengthOfLENGTH(length) + length;
	byte[] data = new byte[totalLength];
	int pos = 0;
	
	// 48 is 0x30, a constructed SEQUENCE; the RC2 parameter block below uses the same tag.
	pos = writeHeader(48, length, data, pos);	// SEQUENCE, constructed
	pos = writeHeader(ASN1.TYPE_OID, encOID.length, data, pos);
	System.arraycopy(encOID, 0, data, pos, encOID.length);
	pos += encOID.length;

	if(isRC2()) {
		pos = writeHeader(48, prmLength, data, pos);

		byte[] ver = getEncodedINTEGER(paramVersion);
		System.arraycopy(ver, 0, data, pos, ver.length);
		pos += ver.length;
		
		pos = writeHeader(ASN1.TYPE_OCTET_STRING, params.length, data, pos);
		System.arraycopy(params, 0, data, pos, params.length);
		pos += params.length;
	}
	else {
		if(params == null) {
			// With no params, paramType is written with a zero length.
			data[pos++] = (byte)paramType;
			data[pos++] = 0; // length
		}
		else {
			// The stored identifier byte is written as loaded, so class and constructed bits are
			// kept.
			pos = writeHeader(paramType, params.length, data, pos);

			System.arraycopy(params, 0, data, pos, params.length);
			pos += params.length;
		}
	}
	
	return data;
}

 
public boolean isMD5() {
	return oid.equals(AlgorithmIdentifier.AID_MD5);
}

public boolean isSHA1() {
	return oid.equals(AlgorithmIdentifier.AID_SHA1);
}

public boolean isDSA() {
	return oid.equals(AlgorithmIdentifier.AID_DSA);
}

public boolean isRSA() {
	return oid.equals(AlgorithmIdentifier.AID_RSA);
}

public boolean isDESede() {
	return oid.equals(AlgorithmIdentifier.AID_DES_EDE);
}

public boolean isRC2() {
	return oid.equals(AlgorithmIdentifier.AID_RC2_CBC);
}

public String toString(String indent) {
	StringBuffer str = new StringBuffer(indent);
	
	str.append("ObjectIdentifier: (").append(this.oid).append(")\n");

	if(isRC2()) {
		str.append(indent).append("RC2ParameterVersion: ")
			.append(this.paramVersion).append('\n');
	}
	
	str.append(indent).append("Parameters: ");
	
	// Null and empty parameters both print as NULL.
	if(this.params == null || this.params.length == 0) {
		str.append("NULL");
	}
	else {
		str.append(ASN1.toHexString("", this.params, false));
	}

	return str.toString();
}
}
