package com.pelvonia.asteria.security.pkcs;

import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.ContentParser;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.MIMEContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.RawContentParser;
import com.pelvonia.imime.RawPart;
import com.pelvonia.imime.SimpleParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The <code>SMIMEUtil</code> class provides the following Utility methods
 * supporting To encrypt, sign, verify, or decrypt S/MIME entities such as
 * a MIME message in which its MIME content is signed or encrypted
 * with PKCS#7.
 * <br><br>
 * Because the content of a target S/MIME entity is maintained in the raw form
 * rather than a decoded form, the above provided methods use a given
 * <code>Part</code> object as the target S/MIME entity and adopts a
 * <code>RawPart</code> object for a MIME part within the S/MIME entity.
 *
 * @see MIMEContentParser
 * @see ContentParser
 * @see Part
 * @see RawPart
 * @see RawContentParser
 */
public class SMIMEUtil
{
    /**
     * MIME Type is not S/MIME entity
     */
    public static final int MT_NOT_SMIME = 0;
    /**
     * MIME type = application/pkcs7-mime ; smime-type=enveloped-data
     */
    public static final int MT_ENVELOPEDDATA = 1;
    /**
     * MIME type = application/pkcs7-mime ; smime-type=signed-data
     */
    public static final int MT_SIGNEDDATA = 2;
    /**
     * MIME type = application/pkcs7-signature;
     */
    public static final int MT_DETACHED_SIGNATURE = 3;
    /**
     * MIME type = multipart/signed; protocol="application/pkcs7-signature"
     */
    public static final int MT_MULTIPART_SIGNED = 4;
    /**
     * MIME type = application/pkcs7-mime ; smime-type=certs-only
     */
    public static final int MT_CERTS_ONLY = 5;
    /**
     * MIME type = application/pkcs7-mime or application/x-pkcs7-mime. But, unrecognized smime-type
     */
    public static final int MT_PKCS7 = 6;

    /**
     * Tests the given <code>Part</code> object whether it is a S/MIME entity
     * or not and returns the S/MIME entity type.
     * <br><br>
     * The following are example Content-Type media type for S/MIME:
     * <ul>
     *  <li>Content-Type: multipart/signed; protocol="application/pkcs7-signature";
     *   boundary="_NextPart_Signed"</li>
     *  <li>Content-Type: application/pkcs7-mime;smime-type=enveloped-data;
     *   name=smime.p7m</li>
     *  <li>Content-Type: application/pkcs7-mime; smime-type=signed-data;
     *   name=smime.p7m</li>
     *  <li>Content-Type: application/pkcs7-mime; smime-type=certs-only;
     *   name=smime.p7c</li>
     *  <li>Content-Type: application/pkcs7-signature; name=smime.p7s</li>
     * </ul>
     * The "x-" prefixed subtypes (application/x-pkcs7-mime and
     * application/x-pkcs7-signature) are recognized as well.
     *
     * @param mimePart
     *  MIME message to test whether it is S/MIME entity or not.
     *
     * @return
     *  The constant value of S/MIME entity type. Note that
     *  <code>MT_PKCS7</code> means that the MIME type of the S/MIME
     *  entity seems to be "application/pkcs7-mime" or
     *  "application/x-pkcs7-mime", but its "smime-type" parameter is
     *  unknown or unsupported.
     */
    public static int testPart(Part mimePart)
    {
        ContentTypeParser  ctp = new ContentTypeParser();

        if (!mimePart.getField("Content-Type", ctp))
            return MT_NOT_SMIME;

        String  mediaType = ctp.getMediaType();
        String  subType = ctp.getSubType();

        if (mediaType.equalsIgnoreCase("multipart") &&
            subType.equalsIgnoreCase("signed"))
            return MT_MULTIPART_SIGNED;

        if (mediaType.equalsIgnoreCase("application"))
        {
            if (subType.equalsIgnoreCase("pkcs7-mime") ||
                subType.equalsIgnoreCase("x-pkcs7-mime"))
            {
                String  smtype = ctp.getParameter("smime-type");

                if (smtype.equalsIgnoreCase("enveloped-data"))
                    return MT_ENVELOPEDDATA;

                if (smtype.equalsIgnoreCase("signed-data"))
                    return MT_SIGNEDDATA;

                if (smtype.equalsIgnoreCase("certs-only"))
                    return MT_CERTS_ONLY;

                return MT_PKCS7;
            }

            if (subType.equalsIgnoreCase("pkcs7-signature") ||
                subType.equalsIgnoreCase("x-pkcs7-signature"))
                return MT_DETACHED_SIGNATURE;
        }

        return MT_NOT_SMIME;
    }

    /**
     * Loads the S/MIME entity held in the given <code>Part</code> object
     * into a PKCS#7 object.
     * <br><br>
     * This is a convenience method to prepare the S/MIME entity for PKCS#7
     * operations.
     *
     * @param mimePart
     *  MIME message which represents the S/MIME entity. Its Content-Type
     *  field must be a S/MIME media type (e.g, MT_SIGNEDDATA,
     *  MT_ENVELOPEDDATA, or MT_CERTS_ONLY).
     *
     * @return
     *  PKCS#7 object constructed from the given <code>Part</code> object.
     *
     * @throws PKCS7Exception
     *  If the S/MIME entity is malformed or contains unsupported type
     *  PKCS#7 data.
     *
     */
    public static PKCS7 loadPKCS7(Part mimePart) throws PKCS7Exception
    {
        ByteBuffer bf = mimePart.getBody();
        ByteArrayInputStream  stream = new ByteArrayInputStream(bf.toByteArray());

        try
        {
            return  PKCS7.loadInstance(stream);
        }
        catch (IOException e)
        {
            throw new PKCS7Exception(e.getMessage());
        }
        catch (InvalidASN1Exception e)
        {
            throw new PKCS7Exception(e.getMessage());
        }
        catch (InvalidPKCS7Exception e)
        {
            throw new PKCS7Exception(e.getMessage());
        }
    }

    /**
     * Returns a new <code>Part</code> object which is the S/MIME entity
     * representing encrypted (enveloped) data of the given <code>Part</code>
     * object using a <code>X509Certificate</code> in the given
     * <code>KeyStore</code> which is specified by the given alias and
     * the given content encryption algorithm.
     * <br><br>
     * This is a convenience method to construct a S/MIME message of
     * which its content called S/MIME body is encrypted.
     *
     * @param mimePart
     *  MIME message to be encrypted.
     * @param keyStore
     *  <code>KeyStore</code> for the public key of recipient
     * @param alias
     *  <code>X509Certificate</code> specified by the given alias is used as
     *  the public key of recipient.
     * @param algorithm
     *  The content encryption algorithm for the encrypted data. This is the OID
     *  of the algorithm. For example, 2.16.840.1.101.3.4.1.2 is the OID for
     *  AES128-CBC, and 1.2.840.113549.3.2 is the OID for RC2-CBC.
     *
     * @return
     *  The <code>Part</code> object which properly represents the
     *  enveloped data of the given MIME message.
     *
     * @throws KeyStoreException
     *  Thrown if there is a failure obtaining a <code>X509Certificate</code>
     *  from the given <code>KeyStore</code>
     * @throws CertificateException
     *  Thrown if the obtained <code>X509Certificate</code> is expired or
     *  has an invalid KeyUsage extension for KeyEncipherment.
     * @throws PKCS7Exception
     *  Thrown if there is an error while performing the encryption
     */
    public static Part encryptPart(Part mimePart,
                                   KeyStore keyStore,
                                   String alias,
                                   String algorithm)
        throws KeyStoreException, CertificateException, PKCS7Exception
    {
        X509Certificate rcpCert = (X509Certificate)keyStore.getCertificate(alias);

        return  encryptPart(mimePart, rcpCert, algorithm);
    }

    /**
     * Returns a new <code>Part</code> object which is the S/MIME entity
     * representing encrypted (enveloped) data of the given <code>Part</code>
     * object using a <code>X509Certificate</code> in the given
     * <code>KeyStore</code> which is specified by the given alias.
     * The encryption algorithm for this method is DES-EDE3-CBC
     * (OID 1.2.840.113549.3.7).
     * <br><br>
     * This is a convenience method to construct a S/MIME message of
     * which its content called S/MIME body is encrypted.
     *
     * @param mimePart
     *  MIME message to be encrypted.
     * @param keyStore
     *  <code>KeyStore</code> for the public key of recipient
     * @param alias
     *  <code>X509Certificate</code> specified by the given alias is used as
     *  the public key of recipient.
     *
     * @return
     *  The <code>Part</code> object which properly represents the
     *  enveloped data of the given MIME message.
     *
     * @throws KeyStoreException
     *  Thrown if there is a failure obtaining a <code>X509Certificate</code>
     *  from the given <code>KeyStore</code>
     * @throws CertificateException
     *  Thrown if the obtained <code>X509Certificate</code> is expired or
     *  has an invalid KeyUsage extension for KeyEncipherment.
     * @throws PKCS7Exception
     *  Thrown if there is an error while performing the encryption
     */
    public static Part encryptPart(Part mimePart,
                                   KeyStore keyStore,
                                   String alias)
        throws KeyStoreException, CertificateException, PKCS7Exception
    {
        X509Certificate rcpCert = (X509Certificate)keyStore.getCertificate(alias);

        return  encryptPart(mimePart, rcpCert, "1.2.840.113549.3.7");
    }

    /**
     * Returns a new <code>Part</code> object which is the S/MIME entity
     * representing encrypted (enveloped) data of the given <code>Part</code>
     * object.
     * <br><br>
     * This is a convenience method to construct a S/MIME message of
     * which its content called S/MIME body is encrypted with the given
     * algorithm using the <code>X509Certificate</code> public key of the
     * given recipient.
     *
     * @param mimePart
     *  MIME message to be encrypted.
     * @param rcpCert
     *  <code>X509Certificate</code> used as the public key of recipient.
     * @param algorithm
     *  The content encryption algorithm for the encrypted data. This is the OID
     *  of the algorithm. For example, 2.16.840.1.101.3.4.1.2 is the OID for
     *  AES128-CBC, and 1.2.840.113549.3.2 is the OID for RC2-CBC.
     *
     * @return
     *  The <code>Part</code> object which properly represents the
     *  enveloped data of the given MIME message.
     *
     * @throws CertificateException
     *  Thrown if the given <code>X509Certificate</code> is expired or
     *  has an invalid KeyUsage extension for KeyEncipherment.
     * @throws PKCS7Exception
     *  Thrown if there is an error while performing the encryption
     */
    public static Part encryptPart(Part mimePart,
                                   X509Certificate rcpCert,
                                   String algorithm)
        throws CertificateException, PKCS7Exception
    {
        MIMEContentParser mParser = new MIMEContentParser();
        ByteBuffer bf = mimePart.getContent(mParser);
        byte[] data = bf.toByteArray();

        try
        {
            PKCS7  pkcs7 = PKCS7.getInstance("envelopedData");

            pkcs7.addRecipient(rcpCert);
            pkcs7.encrypt(algorithm, data);

            bf.setLength(0); // clear
            bf.append(pkcs7.getEncoded());
        }
        catch(GeneralSecurityException e)
        {
            throw new PKCS7Exception(e.getMessage());
        }

        Part envPart = new Part();
        ContentTypeParser ctp = new ContentTypeParser("application", "pkcs7-mime");

        ctp.setParameter("smime-type", "enveloped-data");
        ctp.setParameter("name", "smime.p7m");
        envPart.setField("Content-Type", ctp);

        SimpleParser sp = new SimpleParser("base64", false);

        envPart.setField("Content-Transfer-Encoding", sp);

        ContentDispositionParser cdp = new ContentDispositionParser("attachment");

        cdp.setParameter("filename", "smime.p7m");
        envPart.setField("Content-Disposition", cdp);

        envPart.setBody(bf);

        return  envPart;
    }

    /**
     * Returns a new <code>Part</code> object which is the S/MIME entity
     * representing encrypted (enveloped) data of the given <code>Part</code>
     * object.
     * <br><br>
     * This is a convenience method to construct a S/MIME message of
     * which its content called S/MIME body is encrypted with the given
     * algorithm using the <code>X509Certificate</code> public keys of the
     * given recipients.
     *
     * @param mimePart
     *  MIME message to be encrypted.
     * @param rcpCerts
     *  Array of <code>X509Certificate</code> objects used as the
     *  public keys of recipients.
     * @param algorithm
     *  The content encryption algorithm for the encrypted data. This is the OID
     *  of the algorithm. For example, 2.16.840.1.101.3.4.1.2 is the OID for
     *  AES128-CBC, and 1.2.840.113549.3.2 is the OID for RC2-CBC.
     *
     * @return
     *  The <code>Part</code> object which properly represents the
     *  enveloped data of the given MIME message.
     *
     * @throws CertificateException
     *  Thrown if the given <code>X509Certificate</code> is expired or
     *  has an invalid KeyUsage extension for KeyEncipherment.
     * @throws PKCS7Exception
     *  Thrown if there is an error while performing the encryption
     */
    public static Part encryptPart(Part mimePart,
                                   X509Certificate[] rcpCerts,
                                   String algorithm)
        throws CertificateException, PKCS7Exception
    {
        MIMEContentParser mParser = new MIMEContentParser();
        ByteBuffer bf = mimePart.getContent(mParser);
        byte[] data = bf.toByteArray();

        try
        {
            PKCS7  pkcs7 = PKCS7.getInstance("envelopedData");

            for (int i = 0; i < rcpCerts.length; i++)
                pkcs7.addRecipient(rcpCerts[i]);

            pkcs7.encrypt(algorithm, data);

            bf.setLength(0); // clear
            bf.append(pkcs7.getEncoded());
        }
        catch(GeneralSecurityException e)
        {
            throw new PKCS7Exception(e.getMessage());
        }

        Part envPart = new Part();
        ContentTypeParser ctp = new ContentTypeParser("application", "pkcs7-mime");

        ctp.setParameter("smime-type", "enveloped-data");
        ctp.setParameter("name", "smime.p7m");
        envPart.setField("Content-Type", ctp);

        SimpleParser sp = new SimpleParser("base64", false);

        envPart.setField("Content-Transfer-Encoding", sp);

        ContentDispositionParser cdp = new ContentDispositionParser("attachment");

        cdp.setParameter("filename", "smime.p7m");
        envPart.setField("Content-Disposition", cdp);

        envPart.setBody(bf);

        return  envPart;
    }

    /**
     * Returns a new <code>Part</code> object which is the S/MIME entity
     * representing encrypted (enveloped) data of the given <code>Part</code>
     * object using the DES-EDE3-CBC algorithm (OID 1.2.840.113549.3.7).
     * <br><br>
     * This is a convenience method to construct a S/MIME message of
     * which its content called S/MIME body is encrypted
     * using the <code>X509Certificate</code> public key of the
     * given recipient.
     *
     * @param mimePart
     *  MIME message to be encrypted.
     * @param rcpCert
     *  <code>X509Certificate</code> used as the public key of recipient.
     *
     * @return
     *  The <code>Part</code> object which properly represents the
     *  enveloped data of the given MIME message.
     *
     * @throws CertificateException
     *  Thrown if the given <code>X509Certificate</code> is expired or
     *  has an invalid KeyUsage extension for KeyEncipherment.
     * @throws PKCS7Exception
     *  Thrown if there is an error while performing the encryption
     */

    public static Part encryptPart(Part mimePart,
                                   X509Certificate rcpCert)
        throws CertificateException, PKCS7Exception
    {
        return  encryptPart(mimePart, rcpCert, "1.2.840.113549.3.7");
    }

    /**
     * Returns a new <code>Part</code> object which is decrypted S/MIME entity
     * of the given enveloped-data <code>Part</code> object using
     * <code>PrivateKey</code> in the given <code>KeyStore</code> which is
     * specified by the given alias and protected by the given password.
     * The decrypted entity is parsed with a <code>MIMEContentParser</code>.
     *
     * @param mimePart
     *  Enveloped-data of a S/MIME entity to be decrypted.
     * @param keyStore
     *  <code>KeyStore</code> that contains a <code>PrivateKey</code>
     *  and <code>X509Certificate</code> to decrypt the enveloped-data.
     * @param alias
     *  The alias specifies the <code>PrivateKey</code> used to
     *  decrypt the enveloped-data.
     * @param passwd
     *  The password protects the <code>PrivateKey</code> to be recovered.
     *
     * @return
     *  The <code>Part</code> object which represents decrypted S/MIME entity
     *  of the given <code>Part</code> object.
     *
     * @throws PKCS7Exception
     *  If any error occurs while decrypting operation on PKCS#7 level.
     * @throws UnrecoverableKeyException
     *  If the <code>PrivateKey</code> cannot be recovered from the
     *  <code>keyStore</code>
     * @throws KeyStoreException
     *  If any error occurs while accessing the <code>KeyStore</code>
     * @throws InvalidKeyException
     *  If the <b>PrivateKey</b> used to decrypt the encryption key does not
     *  matching the <b>X509Certificate</b> specified by the given alias or
     *  embedded with the PKCS#7 data.
     */
    public static Part decryptPart(Part mimePart, KeyStore keyStore,
                                   String alias, char[] passwd)
        throws PKCS7Exception, KeyStoreException,
               UnrecoverableKeyException, InvalidKeyException
    {
        return  decryptPart(mimePart, keyStore, alias, passwd, null);
    }

    /**
     * Returns a new <code>Part</code> object which is decrypted S/MIME entity
     * of the given enveloped-data <code>Part</code> object using
     * <code>PrivateKey</code> in the given <code>KeyStore</code> which is
     * specified by the given alias and protected by the given password.
     * This method has a behavior similar with that of the other
     * <code>decryptPart</code> method except using a
     * <code>ContentParser</code> which parses the given decrypted S/MIME entity.
     * <br><br>
     * In other words, the decrypted data is stored
     * in a <code>ByteBuffer</code> object, and then Part object is instantiated
     * with the <code>ByteBuffer</code> and given <code>ContentParser</code>
     * object. If the given <code>ContentParser</code> object is null, then
     * <code>MIMEContentParser</code> object is used to instantiate the
     * Part object. If it is a <code>RawContentParser</code>, a
     * <code>RawPart</code> is returned.
     *
     * @param mimePart
     *  Enveloped-data of a S/MIME entity to be decrypted.
     * @param keyStore
     *  <code>KeyStore</code> that contains a <code>PrivateKey</code>
     *  and <code>X509Certificate</code> to decrypt the enveloped-data.
     * @param alias
     *  The alias specifies the <code>PrivateKey</code> used to
     *  decrypt the enveloped-data.
     * @param passwd
     *  The password protects the <code>PrivateKey</code> to be recovered.
     * @param cp
     *  The <code>ContentParser</code> used to parse the decrypted entity,
     *  or null.
     *
     * @see #decryptPart(Part, KeyStore, String, char[])
     */
    public static Part decryptPart(Part mimePart, KeyStore keyStore,
                                   String alias, char[] passwd,
                                   ContentParser cp)
        throws PKCS7Exception, UnrecoverableKeyException,
               KeyStoreException, InvalidKeyException
    {
        PKCS7  pkcs7 = loadPKCS7(mimePart);

        try
        {
            PrivateKey  pKey = (PrivateKey)keyStore.getKey(alias, passwd);
            X509Certificate myCert = (X509Certificate)keyStore.getCertificate(alias);
            ByteBuffer  bf = new ByteBuffer(pkcs7.decrypt(myCert, pKey));

            if (cp == null)
                cp = new MIMEContentParser();

            try
            {
                if (cp instanceof RawContentParser)
                    return  new RawPart(bf, (RawContentParser)cp);
                else
                    return  new Part(bf, cp);
            }
            catch(MIMEException e)
            {
                throw new PKCS7Exception("Decrypted Data is not proper MIME entity");
            }
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new PKCS7Exception(e.getMessage());
        }

    }


    /**
     * Returns a new <code>Part</code> object of which it represents
     * signed S/MIME entity of the given MIME message. The PKCS#7
     * Cryptographic Message Syntax object
     * is constructed for "signed-data", and <code>SignerInfo</code>
     * object which specified by the given alias and password in the given
     * <code>KeyStore</code>, is added. After adding the SignerInfo is
     * completed, the given MIME message is signed and encoded in ASN.1.
     * <br><br>
     * If <code>attached</code> is true, an application/pkcs7-mime
     * signed-data part is built; otherwise a multipart/signed part holding
     * the content and a detached application/pkcs7-signature part.
     *
     * @param mimePart
     *  MIME message to be signed.
     * @param alg
     *  The algorithm ID indicating signature mechanism. (i.e., pair of
     *  message digest algorithm and signature algorithm.)
     * @param attached
     *  Flag indicating whether or not the content to be signed is
     *  attached to the ASN.1 encoded signed data. If this flag is false,
     *  the ASN.1 encoded signed data is constructed without content
     *  data.
     * @param keyStore
     *  <code>KeyStore</code> that contains a <code>PrivateKey</code>
     *  and <code>X509Certificate</code> to sign the entity.
     * @param alias
     *  The alias specifies the <code>PrivateKey</code> used to
     *  sign the entity.
     * @param passwd
     *  The password protects the <code>PrivateKey</code> to be recovered.
     * @param cp
     *  The <code>ContentParser</code> that parses MIME message and the entity
     *  derived by this parser is signed. If null, a
     *  <code>RawContentParser</code> is used.
     */
    public static Part signPart(Part mimePart, String alg, boolean attached,
                                KeyStore keyStore, String alias, char[] passwd,
                                ContentParser cp)
        throws CertificateException, PKCS7Exception,
               KeyStoreException, UnrecoverableKeyException,
               InvalidKeyException, NotSupportedException
    {
        // signing entity
        if (cp == null)
            cp = new RawContentParser();

        ByteBuffer  partBuffer = mimePart.getContent(cp);
        ByteBuffer  signedBuffer = null;

        try
        {
            PKCS7  pkcs7 = PKCS7.getInstance("signedData");

            pkcs7.addSigner(keyStore, alias, passwd, alg);

            pkcs7.sign(partBuffer.toByteArray(), attached);

            signedBuffer = new ByteBuffer(pkcs7.getEncoded());
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new PKCS7Exception(e.getMessage());
        }

        Part sgnPart = new Part();


        if (attached)  // build part for attached signature
        {

            ContentTypeParser ctp = new ContentTypeParser("application", "pkcs7-mime");

            ctp.setParameter("smime-type", "signed-data");
            ctp.setParameter("name", "smime.p7m");
            sgnPart.setField("Content-Type", ctp);

            SimpleParser sp = new SimpleParser("base64", false);

            sgnPart.setField("Content-Transfer-Encoding", sp);

            ContentDispositionParser cdp = new ContentDispositionParser("attachment");

            cdp.setParameter("filename", "smime.p7m");
            sgnPart.setField("Content-Disposition", cdp);

            sgnPart.setBody(signedBuffer);

        }
        else  // build part for detached signature
        {
            ContentTypeParser ctp = new ContentTypeParser("multipart", "signed");
            ctp.setParameter("protocol", "application/pkcs7-signature");
            String micalg = "sha1"; // default
            if (alg.equals("1.2.840.113549.1.1.5"))        // sha1WithRSAEncryption
                micalg = "sha1";
            else if (alg.equals("1.2.840.113549.1.1.4"))   // md5WithRSAEncryption
                micalg = "md5";
            else if (alg.equals("1.2.840.113549.1.1.2"))   // md2WithRSAEncryption
                micalg = "md2";

            ctp.setParameter("micalg",  micalg);

            ctp.setParameter("boundary", "_NextPart_Signed");

            sgnPart.setField("Content-Type", ctp);

            Part  tbsPart = new Part(partBuffer, cp);

            sgnPart.appendPart(tbsPart);

            Part  sigPart = new Part();
            ctp = new ContentTypeParser("application", "pkcs7-signature");
            ctp.setParameter("name", "smime.p7s");
            sigPart.setField("Content-Type", ctp);

            SimpleParser  sp = new SimpleParser("base64", false);
            sigPart.setField("Content-Transfer-Encoding", sp);

            ContentDispositionParser  cdp =new ContentDispositionParser("attachment");
            cdp.setParameter("filename", "smime.p7s");
            sigPart.setField("Content-Disposition", cdp);

            sigPart.setBody(signedBuffer);

            sgnPart.appendPart(sigPart);

        }

        return  sgnPart;
    }

    /**
     * Verifies the signature in the given raw MIME entity. The entity must
     * be signed data in S/MIME format: either application/pkcs7-mime
     * signed-data (or an unrecognized smime-type) with attached content, or
     * multipart/signed with exactly two parts, the content and the
     * detached signature.
     * <br><br>
     * Before verifying, the certificate chains of the signers are validated
     * against the given trusted certificates.
     * <br><br>
     * When successfully verifies a signature in a detached signed data entity,
     * the return value is the raw content part of the multipart/signed
     * entity.
     *
     * @param mimePart signed data entity
     * @param trustedCerts trusted certificates used to validate the
     *  signer certificate chains
     * @param safeErrs error codes to be ignored during certificate chain
     *  validation
     *
     * @return the MIME content in the signed entity, if successfully verify
     *  signature, or null if the signature is not valid.
     *
     * @throws PKCS7Exception if the entity is not a signed S/MIME entity or
     *  is malformed
     * @throws CertChainValidationException if certificate chain validation
     *  fails
     */
    public static Part verifyPart(RawPart mimePart, Certificate[] trustedCerts,
                                  int[] safeErrs)
        throws PKCS7Exception, CertChainValidationException
    {
        int type = testPart(mimePart);

        if (type == MT_SIGNEDDATA || type == MT_PKCS7)
        {
            PKCS7  p7 = SMIMEUtil.loadPKCS7(mimePart);

            if (!p7.isSigned())
            {
                throw new PKCS7Exception("Not Signed PKCS7");
            }

            if (p7.getContent() == null)
            {
                throw new PKCS7Exception("Signed PKCS7 withour content to verify");
            }

            p7.validateCertificateChain(trustedCerts, safeErrs);

            if (p7.verify())
                return  new RawPart(p7.getContent());

            return null;
        }

        if (type == MT_MULTIPART_SIGNED)
        {
            if (mimePart.getPartCount() != 2)
                throw new PKCS7Exception("Invalid multipart/signed mime part");

            RawPart child = (RawPart)mimePart.getPart(0);
            PKCS7  p7 = SMIMEUtil.loadPKCS7(mimePart.getPart(1));

            p7.validateCertificateChain(trustedCerts, safeErrs);

            if (p7.verify(child.getRawContent()))
                return child;
            else
                return null;
        }

        throw new PKCS7Exception("Not SMIME Part");
    }
}
