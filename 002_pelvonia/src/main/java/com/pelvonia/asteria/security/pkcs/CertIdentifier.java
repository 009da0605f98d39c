package com.pelvonia.asteria.security.pkcs;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Implements IssuerAndSerialNumber of PKCS#7
 *
 */
public class CertIdentifier extends ASN1 {

    /**
     * Type value that marks the optional version field at the start of TBSCertificate.
     */
    private static final int TYPE_VERSION = 128;

    public static CertIdentifier loadInstance(ASN1InputStream asn1)
            throws IOException, InvalidASN1Exception, UnexpectedTypeException {
        CertIdentifier certIdentifier = new CertIdentifier();
        certIdentifier.load(asn1);
        return certIdentifier;
    }

    protected byte[] issuerName;
    protected byte[] serialNumber;
    protected byte[] subjectKeyID;

    public CertIdentifier() {
        this.issuerName = null;
        this.serialNumber = null;
        this.subjectKeyID = null;
    }

    /**
     * Construct IssuerAndSerialNumber from <code>X509Certificate</code>.
     *
     * @param cert <code>X509Certificate</code> to use
     *
     * @throws CertificateException if IssuerName/SerialNumber of can not be getting.
     */
    public CertIdentifier(X509Certificate cert) throws CertificateException {
        // Walks TBSCertificate in order: outer SEQUENCE, optional version, serial, signature
        // algorithm, issuer. Any exception along the way becomes a CertificateException with a
        // fixed message.
        try {
            ASN1InputStream asn1 = new ASN1InputStream(cert.getTBSCertificate());

            // Read TbsCertificate
            asn1.readType(16);

            // Version
            asn1.readType(0);
            // Version is optional. If the element just read is not the version, it is already the
            // serial number.
            if (asn1.isType(TYPE_VERSION)) {
                // Skip Version
                asn1.getContents();
                // Serial Number
                asn1.readType(2);
            }
            // or already read "Version" is Serial Number
            this.serialNumber = asn1.getContents();

            // Signature AlgorithmIdentifier
            asn1.readType(16);
            // Read only to step past the signature algorithm, so the next read lands on the
            // issuer.
            asn1.getContents();

            // Issuer Name
            asn1.readType(16);
            // Holds only the contents of the issuer SEQUENCE, without tag and length. getEncoded
            // adds the header back.
            this.issuerName = asn1.getContents();
        } catch (Exception e) {
            throw new CertificateException(
                    "Failed to get IssuerDN/SerialNumber from Certificate");
        }
    }

    public byte[] getIssuerName() {
        return this.issuerName;
    }

    public byte[] getSerialNumber() {
        return this.serialNumber;
    }

    public byte[] getSubjectKeyID() {
        return this.subjectKeyID;
    }

    public void load(ASN1InputStream asn1) throws IOException,
            InvalidASN1Exception, UnexpectedTypeException {
        // Loads one of two forms: issuer and serial number, or a [0]-tagged subject key
        // identifier. Only that form's fields are set; the others stay null.
        if (asn1.testTag() < 0) {
            // first byte maybe sequence
            asn1.readType(16);

            // Issuer Name
            asn1.readType(16);
            this.issuerName = asn1.getContents();

            // Serial Number
            asn1.readType(2);
            this.serialNumber = asn1.getContents();
        } else {
            // first byte maybe contextspecific (tag==0)
            asn1.readType(0);
            if (!asn1.isTag(0)) {
                throw new InvalidASN1Exception("Invalid Tag for Identifier");
            }
            // Subject Key Identifier
            asn1.readType(4);
            this.subjectKeyID = asn1.getContents();
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the last two serial bytes, using signed byte values; serial {0x01,0x02,0x03}
        // gives 3*2 = 6. A subject-key-ID identifier has no serial and hashes to 0. Equal serials
        // give equal hashes, as equals requires.
        if (this.serialNumber == null) {
            return 0;
        }
        int idx = this.serialNumber.length - 1;

        if (idx == 0) {
            return this.serialNumber[idx];
        }
        return this.serialNumber[idx] * this.serialNumber[--idx];

    }

    /**
     * @see java.lang.Object#equals(Object)
     * @see #equals(CertIdentifier)
     */
    @Override
    public boolean equals(Object obj) {
        if (this.getClass().isInstance(obj)) {
            return this.equals((CertIdentifier) obj);
        }
        return false;
    }

    /**
     * Check equality of this CertIdentifier with other CertIdentifier.
     *
     * @param certID <code>CertIdentifier</code> to compare.
     *
     * @return <CODE>true</CODE> if All value are Equal.
     */
    public boolean equals(CertIdentifier certID) {
        // Compares issuer bytes, then serial bytes. A null issuer on this side decides the result
        // from the other issuer and the subjectKeyID alone, without looking at the serial.
        if (this.issuerName == null) {
            return certID.issuerName == null && Arrays.equals(this.subjectKeyID, certID.subjectKeyID);
        }
        if (certID.issuerName == null || this.issuerName.length != certID.issuerName.length) {
            return false;
        }
        for (int i = 0; i < this.issuerName.length; i++) {
            if (this.issuerName[i] != certID.issuerName[i]) {
                return false;
            }
        }
        if (this.serialNumber == null) {
            return certID.serialNumber == null;
        }
        if (this.serialNumber.length != certID.serialNumber.length) {
            return false;
        }
        for (int i = 0; i < this.serialNumber.length; i++) {
            if (this.serialNumber[i] != certID.serialNumber[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if <code>IssuerDN</code> and <code>SerialNumber</code> of
     * Certificate for this CertIdentifier.
     *
     * @param cert <code>X509Certificate</code> to match
     *
     * @return true if matched
     */
    public boolean match(X509Certificate cert) {
        // An identifier without a serial, the subject key ID form, never matches a certificate.
        if (cert != null && this.serialNumber != null) {
            try {
                return this.equals(new CertIdentifier(cert));
            } catch (CertificateException e) {
                // error when get Issuer/SerialNumber from Certiticate
            }
        }
        return false;
    }

    /**
     * Create DER of IssuerAndSerialNumber.
     * <p>
     * <pre>
     * IssuerAndSerialNumber ::= SEQUENCE {
     *	issuer Name,
     *	serialNumber  CertificateSerialNumber
     * }
     * CertificateSerialNumber ::= INTEGER
     * </pre>
     *
     */
    @Override
    public byte[] getEncoded() {

        /*
         * SEQUENCE LENGTH (4) CONTENTS (LENGTH) IssuerLength ISSUER SerialLength
         * SERIALNUMBER
         */
        int length = 2 + getLengthOfLENGTH(this.issuerName.length) + this.issuerName.length + 2
                + getLengthOfLENGTH(this.serialNumber.length) + this.serialNumber.length;

        int totalLength = 2 + getLengthOfLENGTH(length) + length;

        // Create destination array
        byte[] data = new byte[totalLength];

        // Requires issuer and serial to be set. The issuer is wrapped in a new SEQUENCE header and
        // the serial in an INTEGER header, both inside an outer SEQUENCE.
        int pos = writeHeader(48, length, data, 0);
        pos = writeHeader(48, this.issuerName.length, data, pos);
        System.arraycopy(this.issuerName, 0, data, pos, this.issuerName.length);
        pos += this.issuerName.length;
        pos = writeHeader(2, this.serialNumber.length, data, pos);
        System.arraycopy(this.serialNumber, 0, data, pos,
                this.serialNumber.length);

        return data;
    }

    @Override
    public String toString(String indent) {
        StringBuffer str = new StringBuffer(indent).append(
                "IssuerAndSerialNumber: {\n");
        str.append(indent).append("  Name: {\n");
        str.append(toHexString(indent + "    ", this.issuerName, true)).append(
                '\n');
        str.append(indent).append("  }\n");
        str.append(indent).append("  CertificateSerialNumber: ");
        str.append(toHexString("", this.serialNumber, false)).append('\n');
        str.append(indent).append('}');
        return str.toString();
    }

}
