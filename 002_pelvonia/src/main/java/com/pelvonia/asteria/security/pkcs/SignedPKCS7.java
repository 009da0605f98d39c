package com.pelvonia.asteria.security.pkcs;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * <code>SignedPKCS7</code> class implements "signed-data" type of PKCS#7
 * data. For information on the representation Syntax, refer to CMS RFC.
 * <br><br>
 * The <code>SignedPKCS7</code> can be instantiated by the
 * <code>PKCS7.getInstance()</code> method with the "signedData" keyword.
 * <br><br>
 * Because a signer signs the <code>content</code> field of <code>PKCS7</code>
 * class using its private key, the <code>content</code> field data is
 * referenced as the signed data some times. If the <code>content</code>
 * field is null, the signature is separated from signed data. In this case,
 * the user must supply value of the out-boundary signed data to validate the
 * signature. Note that this object type and null value of signed data
 * defines a detached signature.
 * <br><br>
 * Because the <code>SignedPKCS7</code> class extends the <code>PKCS7</code>
 * class, all of fields and abstract methods in the <code>PKCS7</code> class
 * have same interpretations and meanings in this class, except the
 * following ones:<br><br>
 * <ul>
 *  <li>content: It corresponds to the EncapsulatedContentInfo field of
 *      the SignedData ASN.1 structure</li>
 *  <li>signerInfos: It corresponds to the SignerInfos field of the
 *      SignedData ASN.1 structure</li>
 * </ul>
 *
 * @see PKCS7
 */
public class SignedPKCS7 extends PKCS7
{
    /**
     * The set of digest algorithm OIDs computed on all of signers.
     */
    protected HashSet<AlgorithmIdentifier> digestAlgos;
    /**
     * The set of <code>SignerInfo</code> objects to represent information
     * corresponding to a signer.
     */
    protected Vector<SignerInfo> signerInfos;

    /**
     * Returns the instanceof keyword supported by <code>PKCS7</code> classes
     * as a type of PKCS#7 content.
     * For "signed-data", the keyword is "signedData".
     *
     * @return the instanceof keyword, "signedData"
     */
    public static String supportedInstance()
    {
        return  "signedData";
    }
    /**
     * Returns dot-separated string of ASN.1 OID indicating the content type
     * supported by <code>PKCS7</code> class instances.
     * For "signed-data" type of <code>PKCS7</code> data, this OID is
     * "1.2.840.113549.1.7.2".
     *
     * @return OID of "signed-data"
     */
    public static String supportedOID()
    {
        return  "1.2.840.113549.1.7.2";
    }

    /**
     * Constructs a new signed type of PKCS#7 data.
     */
    public SignedPKCS7()
    {
        super();

        version = 1;
        digestAlgos = null;
        signerInfos = null;
    }

    /**
     * Returns <b>true</b> since this object is <b>signed-data</b> type of
     * PKCS#7 data.
     */
    public boolean isSigned()
    {
        return  true;
    }

    /**
     * Returns <b>true</b> if only the <b>signerInfos</b> field
     * is not null and not empty. Otherwise, this method returns <b>false</b>.
     */
    public boolean hasSignerInfo()
    {
        if   (signerInfos != null &&
             !signerInfos.isEmpty())
            return true;

        return false;
    }

    /**
     * Loads the <code>SignedPKCS7</code> object from the given ASN.1 encoded
     * data. An example of encoded sign data follows:
     * <br><br><pre>
     * 30 82 xx(2+#) | SEQUENCE of ContentInfo
     *    06 08 2A 86 48 86 F7 0D 01 07 02 | OID, signed-data
     *    A0 82 xx(2+#) | [0]
     *       30 82 xx(2+#) | SEQUENCE of SignedData
     *          02 01 | INTEGER, version
     *             01  value = 1 (1 is defined as version for the signed type)
     *          31 xx(2+#) | SET of DigestAlgorithmIdentifiers
     *             30 xx(2+#) | SEQUENCE of DigestAlgorithmIdentifier
     *                06 05 2B 0E 03 02 1A | OID, sha1
     *          30 xx(2+#) | SEQUENCE of ContentInfo
     *             06 09 2A 86 48 86 F7 0D 01 07 01 | OID, id-data
     *          31 xx(2+#) | SET of SignerInfo
     *             ASN.1 data of SignerInfo
     *             ...
     * </pre>
     */
    public void load(ASN1InputStream asn1)
        throws IOException, InvalidASN1Exception, InvalidPKCS7Exception
    {
        try
        {
            asn1.readType(0);                  // [0] context-specific

            if (!asn1.isTag(0))
                throw new InvalidPKCS7Exception("Invalid Signed PKCS7 File: Tag is not zero");

            asn1.readType(16);      // SEQUENCE: SignedData
            asn1.readType(2);       // INTEGER: CMSVersion
            version = asn1.getIntValue();

            int  nLevel = asn1.readType(17);   // SET: DigestAlgorithmIdentifiers

            if (asn1.getLength() > 0)
            {
                digestAlgos = new HashSet<AlgorithmIdentifier>();
                do
                {
                    AlgorithmIdentifier  algID = AlgorithmIdentifier.loadInstance(asn1);

                    digestAlgos.add(algID);
                }
                while(nLevel == asn1.getNestLevel());
            }

            content = ContentInfo.loadInstance(asn1); //EncapsulatedContentInfo

            loadCertsInfo(asn1);  // [0] CertificateSet and [1] RevocationInfoChoices

            loadSignerInfos(asn1); // SignerInfos
        }
        catch (UnexpectedTypeException e)
        {
            throw new InvalidPKCS7Exception("Invaid PKCS7 file: " +
                                            e.getMessage());
        }
    }

    /**
     * Validates the certificate chain of every <b>SignerInfo</b> using the
     * certificates in <b>certList</b> and the given trusted certificates.
     *
     * @param trustedCerts trusted certificates to properly validate
     *  certificate on a signature in this SignedData entity.
     * @param safeErrs set of error codes, which user wants to ignore the
     *   failures during certificate chain test.
     *
     * @return the result errors of the last validated <b>SignerInfo</b>, or
     *  null if there is no <b>SignerInfo</b>.
     */
    public int[] validateCertificateChain(Certificate[] trustedCerts,
                                          int[] safeErrs)
        throws CertChainValidationException
    {
        if (signerInfos == null || signerInfos.isEmpty())
            return  null;

       int[] errs = null;
       Enumeration<SignerInfo>  e = this.signerInfos.elements();

        while (e.hasMoreElements())
        {
            SignerInfo  si = e.nextElement();

            errs = si.validateCertificateChain(certList, trustedCerts, safeErrs);
        }

        return errs;
    }

    /**
     * Tests all of signatures on the given data using the certificates in
     * <b>certList</b>. If the data is null, the attached content is
     * verified instead.
     *
     * @param data The signed data to verify, or null to use the attached
     *  content.
     *
     * @return <b>true</b> if all signatures are verified
     *
     * @throws PKCS7Exception If there is no <b>SignerInfo</b> on this
     *  <b>signed-data</b>, or if verification of any SignerInfo fails
     *  abnormally.
     */
    public boolean verify(byte[] data)
        throws PKCS7Exception
    {
        if (signerInfos == null || signerInfos.isEmpty())
            throw new PKCS7Exception("No SignerInfo to verify signature");

        byte[] eContent = (data == null) ? this.content.getContent() : data;

        Enumeration<SignerInfo>  e = signerInfos.elements();

        while (e.hasMoreElements())
        {
            SignerInfo  si = e.nextElement();

            if (!si.verify(eContent, certList))
                return  false;
        }

        return  true;
    }

    /**
     * Adds a signer which is specified by a <code>X509Certificate</code>
     * and a <code>PrivateKey</code> with the given signature algorithm.
     * Note that its corresponding digest algorithm id is set automatically.
     *
     * @param certs
     *  Certificate chain of the signer. The first certificate must be the
     *  signer's certificate. All of the certificates are added to this
     *  signed-data.
     * @param pKey
     *  Private key of the signer's certificate. It is used to sign the
     *  digest of the content.
     * @param sigAID
     *  The signature algorithm ID applied to the signer's certificate.
     * @param provider
     *  The security provider used to sign the message.
     */
    public void addSigner(Certificate[] certs, PrivateKey pKey, String sigAID, Provider provider)
        throws NotSupportedException, CertificateException,
               NoSuchAlgorithmException, NoSuchProviderException,
               InvalidKeyException
    {
        X509Certificate  signerCert = (X509Certificate)certs[0];
        boolean[]  keyUsage = signerCert.getKeyUsage();

        if (keyUsage != null && keyUsage[0] == false)
            throw new CertificateException("Invalid Certificate - No DigitalSignature Key Usage");

        SignerInfo  si = new SignerInfo(sigAID, signerCert, pKey, provider);

        if (this.signerInfos == null)
            this.signerInfos = new Vector<SignerInfo>();

        signerInfos.add(si);

        if (digestAlgos == null)
            digestAlgos = new HashSet<AlgorithmIdentifier>();

        digestAlgos.add(si.getDigestAlgoID());

        this.addCertificates(certs);
    }

    /**
     * Signs the given data using private keys stored in the signerInfos list.
     *
     * @param data The data to be signed
     * @param attached <b>true</b> if the given data is attached to this
     *  signed-data
     *
     * @throws PKCS7Exception When there is no signerInfos or when signing
     *  data fails.
     */
    public void sign(byte[] data, boolean attached)
        throws PKCS7Exception
    {
        if (!hasSignerInfo())
            throw new PKCS7Exception("No SignerInfo to sign");

        Enumeration<SignerInfo>  enumeration = signerInfos.elements();

        while (enumeration.hasMoreElements())
        {
            SignerInfo  si = enumeration.nextElement();

            si.sign(data);
        }

        if (attached)
            content = new ContentInfo(OID_DATA, data, null);
        else
            content = null;
    }

    /**
     * Returns ASN.1 encoded "signed-data".
     * The ASN.1 data is represented as a
     * <code>ContentInfo</code> structure containing the type and content of
     * PKCS#7 data. The content should be the "signed-data" ASN.1 structure.
     *
     * @return the array of encoded ASN1 component of this object.
     */
    public byte[] getEncoded()
    {
        byte[]  encDigestAlgos = getEncodedDigestAlgos();
        byte[]  encContentInfo = NULL_ECONTENT;
        byte[]  encCertSet = null;
        byte[]  encCRLs = null;
        byte[]  encSignerInfos = getEncodedSignerInfos();

        if (content != null)
            encContentInfo = content.getEncoded();

        if (certList != null)
            encCertSet = certList.getEncoded();

        if (crls != null)
            encCRLs = (byte[]) crls.firstElement();

        // compute component length of SignedData
        int innerLength = 3         // encoded INTEGER version (tag, length, one value byte)
                          + encDigestAlgos.length
                          + encContentInfo.length;

        if (encCertSet != null)
            innerLength += encCertSet.length;

        if (encCRLs != null)
            innerLength += 2 + getLengthOfLENGTH(encCRLs.length) + encCRLs.length;

        innerLength += encSignerInfos.length;

        int signedDataLength = 2 + getLengthOfLENGTH(innerLength) + innerLength;


        // compute component length of ContentInfo
        int contentLength = ASN1_OID_SIGNEDDATA.length +
                            2 + getLengthOfLENGTH(signedDataLength) +
                            signedDataLength;

        int totalLength = 2 + getLengthOfLENGTH(contentLength) + contentLength;

        byte[]  data = new byte[totalLength];

        // set ContentInfo (SEQUENCE)
        int pos = writeHeader(48, contentLength, data, 0);

        // set type of PKCS#7 data
        System.arraycopy(ASN1_OID_SIGNEDDATA, 0, data, pos, ASN1_OID_SIGNEDDATA.length);
        pos += ASN1_OID_SIGNEDDATA.length;

        // set SignedData: [0] EXPLICIT, then SEQUENCE
        pos = writeHeader(160, signedDataLength, data, pos);
        pos = writeHeader(48, innerLength, data, pos);

        // set version
        System.arraycopy(getEncodedINTEGER(version), 0, data, pos, 3);
        pos += 3;

        // set digests
        System.arraycopy(encDigestAlgos, 0, data, pos, encDigestAlgos.length);
        pos += encDigestAlgos.length;

        // set ContentInfo
        System.arraycopy(encContentInfo, 0, data, pos, encContentInfo.length);
        pos += encContentInfo.length;

        // set CertificateSet if present
        if (encCertSet != null)
        {
            System.arraycopy(encCertSet, 0, data, pos, encCertSet.length);
            pos += encCertSet.length;
        }

        // set RevocationInfoChoices ([1] IMPLICIT) if present
        if (encCRLs != null)
        {
            pos = writeHeader(161, encCRLs.length, data, pos);
            System.arraycopy(encCRLs, 0, data, pos, encCRLs.length);
            pos += encCRLs.length;
        }

        // set Signer Infos
        System.arraycopy(encSignerInfos, 0, data, pos, encSignerInfos.length);

        return  data;
    }

    /**
     * Loads the SignerInfos SET from the given ASN.1 stream.
     */
    protected void loadSignerInfos(ASN1InputStream asn1)
        throws IOException, InvalidASN1Exception, InvalidPKCS7Exception
    {
        this.signerInfos = null;

        try
        {
            int  nLevel = asn1.readType(17);   // SET: SignerInfos

            if (asn1.getLength() == 0)
                return;  // no SignerInfo present

            signerInfos = new Vector<SignerInfo>();

            do
            {
                SignerInfo  si = SignerInfo.loadInstance(asn1);

                signerInfos.add(si);
            }
            while(nLevel == asn1.getNestLevel());

        }
        catch (UnexpectedTypeException e)
        {
            throw new InvalidPKCS7Exception("Invalid SignerInfos: " +
                                            e.getMessage());
        }
    }

    protected byte[] getEncodedDigestAlgos()
    {
        if (digestAlgos == null || digestAlgos.isEmpty())
            return  NULL_SET;

        // first, encodes each DigestAlgorithmIdentifier

        byte[][] encDigestAlgs = new byte[digestAlgos.size()][];
        int  length = 0;
        int  i = 0;
        Iterator<AlgorithmIdentifier>  itr = digestAlgos.iterator();

        while (itr.hasNext())
        {
            AlgorithmIdentifier  alg = itr.next();

            encDigestAlgs[i] = alg.getEncoded();
            length += encDigestAlgs[i++].length;
        }

        int totalLength = 2 + getLengthOfLENGTH(length) + length;
        byte[] data = new byte[totalLength];
        int  pos = writeHeader(49, length, data, 0);   // SET

        for (i = 0; i < digestAlgos.size(); i++)
        {
            byte[]  enc = encDigestAlgs[i];
            System.arraycopy(enc, 0, data, pos, enc.length);
            pos += enc.length;
        }

        return data;
    }

    protected byte[] getEncodedSignerInfos()
    {
        if (signerInfos == null || signerInfos.isEmpty())
            return  NULL_SET;

        byte[][] encSignerInfos = new byte[signerInfos.size()][];
        int  length = 0;
        int  i = 0;
        Iterator<SignerInfo>  itr = signerInfos.iterator();

        while (itr.hasNext())
        {
            SignerInfo  si = itr.next();
            encSignerInfos[i] = si.getEncoded();
            length += encSignerInfos[i++].length;
        }

        int totalLength = 2 + getLengthOfLENGTH(length) + length;
        byte[] data = new byte[totalLength];
        int  pos = writeHeader(49, length, data, 0);   // SET

        for (i = 0; i < signerInfos.size(); i++)
        {
            byte[]  enc = encSignerInfos[i];
            System.arraycopy(enc, 0, data, pos, enc.length);
            pos += enc.length;
        }

        return data;
    }

    public String toString()
    {
        StringBuffer  str = new StringBuffer("SignedData {\n");
        str.append("  CMSVersion: ").append(version).append('\n');
        str.append("  DigestAlgorithmIdentifiers: {");

        if (digestAlgos != null && !digestAlgos.isEmpty())
        {
            boolean isFirst = true;
            Iterator<AlgorithmIdentifier>  itr = digestAlgos.iterator();

            while (itr.hasNext())
            {
                str.append('\n');

                if (!isFirst)
                    str.append("    ------\n");

                AlgorithmIdentifier  alg = itr.next();

                str.append(alg.toString("    "));

                isFirst = false;
            }

            str.append("\n  ");
        }

        str.append("}\n");
        str.append("  EncapsulatedContentInfo: {\n");

        if (content != null)
            str.append(content.toString("    ")).append('\n');

        str.append("  }\n");
        str.append("  [0] IMPLICIT CertificateSet {");

        if (certList != null)
            str.append('\n').append(certList.toString("    "))
               .append("\n  ");

        str.append("}\n");
        str.append("  [1] IMPLICIT CertificateRevocationLists: {");

        if (crls != null)
            str.append('\n').append(crls.toString())
               .append("\n  ");

        str.append("}\n");
        str.append("  SignerInfos: {\n");

        if (signerInfos != null && !signerInfos.isEmpty())
        {
            Iterator<SignerInfo>  itr = signerInfos.iterator();

            while (itr.hasNext())
            {
                SignerInfo  si = itr.next();

                str.append(si.toString("    ")).append('\n');
            }
        }

        str.append("  }\n}\n");

        return  str.toString();
    }

}
