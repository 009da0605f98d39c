/*
 * Holds an X509Certificate and, once parse() runs, caches display-ready values taken from it:
 * validity times in the host's default zone, serial number, version, signature algorithm,
 * key-usage flags, colon-separated SHA-1 and SHA-256 fingerprints, issuer and subject name parts,
 * and DNS and IP alternative names. The constructor only stores the certificate. The getters that
 * format dates or the serial, and isValid and willExpired, read fields that stay null until
 * parse() has run. Multi-valued name parts and the long fingerprint are joined with HTML line
 * breaks, so these strings suit an HTML view.
 */
package com.pelvonia.asteria.pki;

import com.pelvonia.asteria.util.StringUtil;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class CertificateInformation {

	/**
	 * Loaded once when the class initializes; if the bundle cannot be found, getBundle throws and
	 * the class fails to initialize.
	 */
	static ResourceBundle res = null;
	static {
		res =  ResourceBundle.getBundle("com.pelvonia.asteria.pki.Res");
	}
		
	//0 - digitalSignature
	//1 - nonRepudiation
	//2 - keyEncipherment 
	//3 - dataEncipherment 
	//4 - keyAgreement 
	//5 - keyCertSign 
	//6 - CRLSigning 
	//7 - encipherOnly
	//8 - decipherOnly
	
	protected String _issuerName = "";
	/**
	 * Filled by setSubject from Bouncy Castle's rendering of the RFC 2253 name, and stays empty
	 * when that name is empty.
	 */
	protected String _subjectName = "";
	
	/**
	 * Each name part holds every value of its attribute type found in the name, joined with <br/>,
	 * or an empty string when the type is absent.
	 */
	protected String _issuerCountry = ""; /** Bouncy Castle: C(2.5.4.6)/RFC4514: C */ 
	protected String _issuerState = "";	/** Bouncy Castle: S(2.5.4.8)/RFC4514: ST */
	protected String _issuerLocality = ""; /** Bouncy Castle: L(2.5.4.7)/RFC4514: L  */  
	protected String _issuerOrganization = ""; /** Bouncy Castle: O(2.5.4.10)/RFC4514: O */ 
	protected String _issuerOrganizationalUnit = ""; /**  Bouncy Castle: OU(2.5.4.11)/RFC4514: OU*/
	protected String _issuerCommonName = ""; /**  Bouncy Castle: CN(2.5.4.3)/RFC4514: CN*/
	
	protected String _subjectCountry = "";  /** Bouncy Castle: C(2.5.4.6)/RFC4514: C */
	protected String _subjectState = ""; /** Bouncy Castle: S(2.5.4.8)/RFC4514: ST */
	protected String _subjectLocality = ""; /**  Bouncy Castle: L(2.5.4.7)/RFC4514: L  */ 
	protected String _subjectOrganization = ""; /** Bouncy Castle: O(2.5.4.10)/RFC4514: O */ 
	protected String _subjectOrganizationalUnit = ""; /**  Bouncy Castle: OU(2.5.4.11)/RFC4514: OU*/
	protected String _subjectCommonName = ""; /**  Bouncy Castle: CN(2.5.4.3)/RFC4514: CN*/

	/**
	 * Converted to the JVM's default zone, so the formatted output follows the host's time zone
	 * setting; null until parse().
	 */
	protected ZonedDateTime _validNotBefore = null;
	protected ZonedDateTime _validNotAfter = null;
	
	protected BigInteger _serialNumber = null;
	/**
	 * Lowercase hex from commons-codec with a colon between bytes; the SHA-256 form also carries a
	 * <br/>.
	 */
	protected String _fingerprintSha1 = "";
	protected String _fingerprintSha256 = "";

	protected String _version = "";
	protected String _signAlgorithm = "";

	protected boolean[] _keyUsage;
	protected boolean _usageDigitalSignature = false;
	protected boolean _usageNonRepudiation = false;
	protected boolean _usageKeyEncipherment = false;
	protected boolean _usageDataEncipherment = false;
	protected boolean _usageKeyAgreement = false;
	protected boolean _usageKeyCertSign = false;
	protected boolean _usageCrlSign = false;
	protected boolean _usageEncipherOnly = false;
	protected boolean _usageDecipherOnly = false;
	
	/**
	 * Stays null, not empty, when the certificate has no DNS or IP alternative names.
	 */
	protected String _subjectAlternativeNames = null;
	
	protected X509Certificate _cert = null;
	
	public CertificateInformation(X509Certificate cert) {
		_cert = cert;
	}

	protected String getIssuerC() {
		return _issuerCountry;
	}

	protected String getIssuerCN() {
		return _issuerCommonName;
	}

	protected String getIssuerL() {
		return _issuerLocality;
	}

	protected String getIssuerName() {
		return _issuerName;
	}

	protected String getIssuerO() {
		return _issuerOrganization;
	}

	protected String getIssuerOU() {
		return _issuerOrganizationalUnit;
	}

	protected String getIssuerST() {
		return _issuerState;
	}

	protected String getSubjectC() {
		return _subjectCountry;
	}

	protected String getSubjectCN() {
		return _subjectCommonName;
	}

	protected String getSubjectL() {
		return _subjectLocality;
	}

	protected String getSubjectName() {
		return _subjectName;
	}

	protected String getSubjectO() {
		return _subjectOrganization;
	}

	protected String getSubjectOU() {
		return _subjectOrganizationalUnit;
	}

	protected String getSubjectST() {
		return _subjectState;
	}

	/**
	 * Day and month names in this pattern come from the default locale.
	 */
	public String getValidNotAfter() {
		return _validNotAfter.format(DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy"));
	}
	
	public String getValidNotBefore() {
		return _validNotBefore.format(DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy"));
	}
	
	public String getFingerPrintSHA256() {
		return _fingerprintSha256;
	}
	
	public String getFingerPrintSHA1() {
		return _fingerprintSha1;
	}
	
	public String getSerialNumberDec() {
		return _serialNumber.toString();
	}
	
	/**
	 * Radix-16 text without leading zeros, uppercased; e.g. serial 255 gives FF.
	 */
	public String getSerialNumberHex() {
		return _serialNumber.toString(16).toUpperCase();
	}
	
	public String getSignAlgorithm() {
		return _signAlgorithm;
	}
	
	/** keyUsage[6] cRLSign 여부
	 * @return
	 */
	public boolean isCRLSign() {
		return _usageCrlSign;
	}

	public boolean isDataEncipherment() {
		return _usageDataEncipherment;
	}
	
	public boolean isDecipherOnly() {
		return _usageDecipherOnly;
	}
	
	public boolean isDigitalSignature() {
		return _usageDigitalSignature;
	}

	public boolean isEncipherOnly() {
		return _usageEncipherOnly;
	}
	
	public boolean isKeyAgreement() {
		return _usageKeyAgreement;
	}

	public boolean isKeyCertSign() {
		return _usageKeyCertSign;
	}
	
	public boolean isKeyEncipherment() {
		return _usageKeyEncipherment;
	}

	public boolean isNonRepudiation() {
		return _usageNonRepudiation;
	}
	
	public String getVersion() {
		return _version;
	}
	
	public String getSubjectAlternativeNames() {
		return _subjectAlternativeNames;
	}

	public X509Certificate getCert() {
		return _cert;
	}

	
	public void parse() throws CertificateEncodingException, IllegalArgumentException {
		_validNotBefore = ZonedDateTime.ofInstant(_cert.getNotBefore().toInstant(), ZoneId.systemDefault());
		_validNotAfter = ZonedDateTime.ofInstant(_cert.getNotAfter().toInstant(), ZoneId.systemDefault());
		
		_serialNumber = _cert.getSerialNumber();
		_version = String.valueOf(_cert.getVersion());
		_signAlgorithm = _cert.getSigAlgName();

		_keyUsage = _cert.getKeyUsage();
		// Skipped when the key usage extension is absent, which leaves all nine flags false; the
		// indexes follow the bit list above the fields.
		if (_keyUsage != null) {
			_usageDigitalSignature = _keyUsage[0];
			_usageNonRepudiation = _keyUsage[1];
			_usageKeyEncipherment = _keyUsage[2];
			_usageDataEncipherment = _keyUsage[3];
			
			_usageKeyAgreement = _keyUsage[4];
			_usageKeyCertSign = _keyUsage[5];
			_usageCrlSign = _keyUsage[6];
			_usageEncipherOnly = _keyUsage[7];
			_usageDecipherOnly = _keyUsage[8];
		}

		// get thumbprint
		byte[] encodedCert = _cert.getEncoded();
		// The regex adds a colon after every two hex digits except the last pair, so "0a1b2c"
		// becomes "0a:1b:2c". A 20-byte SHA-1 gives 40 digits plus 19 colons, 59 characters.
		_fingerprintSha1 = DigestUtils.sha1Hex(encodedCert).replaceAll("..(?!$)", "$0:");
		StringBuffer sha256Buffer = new StringBuffer(DigestUtils.sha256Hex(encodedCert).replaceAll("..(?!$)", "$0:"));
		// Breaks the 95-character SHA-256 string at index 59, the SHA-1 string's length, so the
		// first line holds the first 20 byte pairs and the second line starts with the colon that
		// follows them.
		sha256Buffer.insert(_fingerprintSha1.length(), "<br/>");
		_fingerprintSha256 = sha256Buffer.toString();
		
		// X500Name can throw IllegalArgumentException here when Bouncy Castle cannot parse the
		// name text, which is why parse() declares it.
		setIssuer(_cert.getIssuerX500Principal());
		setSubject(_cert.getSubjectX500Principal());

	    try {

	        // Returns null when the certificate has no subject alternative name extension.
	        Collection<List<?>> sans = _cert.getSubjectAlternativeNames();
	        if (sans != null)
	        {
	            List<String> sanStrings = new ArrayList<String>();
	            for (List<?> sanEntry : sans)
	            {
	                if (sanEntry == null || sanEntry.size() < 2) continue;
	                
	                // Within each 'sanEntry' the first entry is an 
	                // Integer that identifies the Type of entry, (DNS Name, IP, etc)
	                int type = (Integer)sanEntry.get(0);

	                // Within each 'sanEntry' the second entry is a 
	                // String or byte[] that is the identity
	                if (type == 2 /*dNSName*/ || type == 7 /*iPAddress*/)
	                    sanStrings.add((String)sanEntry.get(1));
	            }
	            // Only DNS and IP entries survive, joined as "name1, name2"; the field keeps its
	            // earlier value when none are found.
	            if (!sanStrings.isEmpty())
	            {
	                _subjectAlternativeNames = String.join(", ", sanStrings);
	            }
	        }
	    }
	    catch (CertificateParsingException e) {
	    	// Rewrapped so parse() declares only CertificateEncodingException and
	    	// IllegalArgumentException.
	    	throw new CertificateEncodingException(e);
	    }		
	}

	/**
	 * Both comparisons are strict, so an instant exactly equal to either bound counts as invalid.
	 */
	public boolean isValid() {
		ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
		return _validNotBefore.isBefore(now) && _validNotAfter.isAfter(now);
	}

	/**
	 * True when notAfter lies before now plus the given days. With 30, a certificate ending in 10
	 * days gives true and one ending in 40 days gives false; zero compares against now.
	 */
	public boolean willExpired(int daysAfter) {
		// checked at now + @daysAfter
		ZonedDateTime targetDateTime = ZonedDateTime.now(ZoneId.systemDefault());
		targetDateTime = targetDateTime.plusDays(daysAfter);
		
		return _validNotAfter.isBefore(targetDateTime);
	}
	
	/**
	 * Reads straight from the certificate, so unlike the string getters this works before parse().
	 */
	public Date getNotAfter() {
		return _cert.getNotAfter();
	}

	public Date getNotBefore() {
		return _cert.getNotBefore();
	}
	
	/**
	 * The pattern uses DateTimeFormatter rules, and an invalid pattern throws
	 * IllegalArgumentException.
	 */
	public String getNotBeforeString(String format) {
		return _validNotBefore.format(DateTimeFormatter.ofPattern(format));
	}

	public String getNotAfterString(String format) {
		return _validNotAfter.format(DateTimeFormatter.ofPattern(format));
	}
	
	/**
	 * Tells a missing key usage extension apart from one whose flags are all false.
	 */
	public boolean isSetKeyUsage() {
		return _keyUsage != null;
	}
	
	
	/**
	 * Replaces only the stored certificate; the cached values stay those of the previous parse()
	 * until parse() runs again.
	 */
	public void setCert(X509Certificate certificate) {
		_cert = certificate;
	}
	
	/**
	 * Round-trips the principal through its RFC 2253 string into a Bouncy Castle X500Name so
	 * attributes can be looked up by type. An empty name leaves every subject field at its empty
	 * default.
	 */
	private void setSubject(X500Principal subjectPrincipal) throws IllegalArgumentException {
		String principalName = subjectPrincipal.getName(X500Principal.RFC2253);
		if (!StringUtil.isEmpty(principalName)) {
			X500Name x500Name = new X500Name(principalName);

			_subjectName = x500Name.toString();
			_subjectCountry = getValueString(x500Name.getRDNs(BCStyle.C));
			_subjectState = getValueString(x500Name.getRDNs(BCStyle.ST));
			_subjectLocality = getValueString(x500Name.getRDNs(BCStyle.L));
			_subjectOrganization = getValueString(x500Name.getRDNs(BCStyle.O));
			_subjectOrganizationalUnit = getValueString(x500Name.getRDNs(BCStyle.OU));
			_subjectCommonName = getValueString(x500Name.getRDNs(BCStyle.CN));
		}
	}

	/**
	 * Mirrors setSubject, filling the issuer fields instead.
	 */
	private void setIssuer(X500Principal issuerPrincipal) throws IllegalArgumentException {
		String principalName = issuerPrincipal.getName(X500Principal.RFC2253);
		if (!StringUtil.isEmpty(principalName)) {
			X500Name x500Name = new X500Name(principalName);

			_issuerName = x500Name.toString();
			_issuerCountry = getValueString(x500Name.getRDNs(BCStyle.C));
			_issuerState = getValueString(x500Name.getRDNs(BCStyle.ST));
			_issuerLocality = getValueString(x500Name.getRDNs(BCStyle.L));
			_issuerOrganization = getValueString(x500Name.getRDNs(BCStyle.O));
			_issuerOrganizationalUnit = getValueString(x500Name.getRDNs(BCStyle.OU));
			_issuerCommonName = getValueString(x500Name.getRDNs(BCStyle.CN));
		}
	}

	/**
	 * Collects the value of every attribute in the given RDNs, including each part of a
	 * multi-valued RDN, as RFC 4514-style text from IETFUtils, and joins them with <br/>. For
	 * example, two OU values A and B give "A<br/>B", and no RDNs give an empty string.
	 */
	private String getValueString(RDN[] rdns) {
		List<String> values = new ArrayList<String>();
		for (RDN rdn : rdns) {
			AttributeTypeAndValue[] typeAndValues = rdn.getTypesAndValues();
			for (AttributeTypeAndValue typeAndValue : typeAndValues) {
				values.add(IETFUtils.valueToString(typeAndValue.getValue()));
			}
		}

		return StringUtils.join(values, "<br/>");
	}
}
