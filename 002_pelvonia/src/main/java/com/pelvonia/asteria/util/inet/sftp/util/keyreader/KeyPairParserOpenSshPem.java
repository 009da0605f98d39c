/*
 * Reads PEM-armoured private keys framed by BEGIN and END lines naming the algorithm, optionally
 * encrypted with DES-EDE3-CBC or AES-128-CBC as named in a DEK-Info header. extractKeyPairData
 * splits the text into the algorithm from the BEGIN line, the header fields and the base64 body,
 * and stores them in a KeyPairDataOpenSshPem holder. When DEK-Info names a cipher, the base class
 * derives a key from the passphrase and IV with MD5, and decrypt swaps the holder's bytes for the
 * plaintext and marks it unencrypted. parseKeyPair then walks the DER body by hand to build an
 * RSA, DSA or EC key pair.
 */
package com.pelvonia.asteria.util.inet.sftp.util.keyreader;

import com.pelvonia.asteria.util.inet.sftp.util.KeyType;
import com.pelvonia.asteria.util.inet.util.DataCodec;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

public class KeyPairParserOpenSshPem extends KeyPairParser {
    private static final String START_LINE_PREFIX = "-----BEGIN ";
    private static final String STOP_LINE_PREFIX = "-----END ";
    private static final String LINE_SUFFIX = " PRIVATE KEY-----";
    private static final String KEY_SEPARATOR = ":";
    private static final String PROC_TYPE_FIELD = "Proc-Type:";
    private static final String DEK_INFO_FIELD = "DEK-Info:";
    private static final String DATA_SEPARATOR = ",";

    /**
     * Keys are upper-case DEK-Info cipher names; getDecryptionAlgorithmInfo upper-cases before the
     * lookup, so lower-case names in a file still match. Sizes are key lengths in bytes.
     */
    private static final Map<String, AlgorithmInfo> JCE_ENCRYPTION_ALG_MAP;

    static {
        JCE_ENCRYPTION_ALG_MAP = new HashMap<String, AlgorithmInfo>();
        JCE_ENCRYPTION_ALG_MAP.put("DES-EDE3-CBC", new AlgorithmInfo(CIPHER_DES3_CBC_NOPADDING, KEY_TYPE_DES3, 24));
        JCE_ENCRYPTION_ALG_MAP.put("AES-128-CBC", new AlgorithmInfo(CIPHER_AES_CBC_NOPADDING, KEY_TYPE_AES, 16));
    }

    /**
     * restoreAlgorithm tries these in this order against the BEGIN line, and the first prefix
     * match wins.
     */
    private static final String[] SUPPORTED_KEY_ALGORITHMS = {
            KeyType.RSA._algorithm,
            KeyType.DSA._algorithm,
            KeyType.ECDSA256._algorithm,
            KeyType.ED25519._algorithm
    };

    /**
     * Mutable holder: decrypt overwrites _encryptionAlgorithm and _keyPairBytes, and _iv keeps the
     * raw DEK-Info bytes, empty when there is no DEK-Info.
     */
    class KeyPairDataOpenSshPem implements KeyPairData {
        private String _algorithm = null;
        private String _encryptionAlgorithm;
        private byte[] _iv;
        private byte[] _keyPairBytes;

        KeyPairDataOpenSshPem(String algorithm, String procType, String encryptionAlgorithm, byte[] iv, byte[] keyPairBytes) {
            _algorithm = algorithm;
            _encryptionAlgorithm = encryptionAlgorithm;
            _iv = iv;
            _keyPairBytes = keyPairBytes;
        }
    }

    @Override
    protected KeyPairData extractKeyPairData(byte[] keyfileData) {
        try {
            BufferedReader reader = new BufferedReader(
                    new StringReader(new String(keyfileData, StandardCharsets.US_ASCII)));

            String algorithm = restoreAlgorithm(reader);
            String[] recordLines = restoreRecordData(reader, algorithm);
            // A missing field yields an empty string, which splits into no elements, so a key
            // without Proc-Type or DEK-Info gets procType "" and NO_ENCRYPTION. DEK-Info needs
            // both parts, e.g. "AES-128-CBC,0011..." gives the cipher name and the hex IV; a lone
            // value is treated as unencrypted.
            String[] fields = StringUtils.split(getFieldValue(PROC_TYPE_FIELD, recordLines), DATA_SEPARATOR);
            String procType = fields.length >= 2 ? fields[0] : "";
            fields = StringUtils.split(getFieldValue(DEK_INFO_FIELD, recordLines), DATA_SEPARATOR);
            String encryptionAlgorithm = fields.length >= 2 ? fields[0] : NO_ENCRYPTION;

            if (encryptionAlgorithm.length() <= 0) {
                throw new IllegalArgumentException("Bad string.");
            } else {
                byte[] iv = fields.length >= 2 ? createIv(fields[1].trim()) : new byte[0];
                byte[] keyPairBytes = restoreKeyPairData(recordLines);
                return new KeyPairDataOpenSshPem(algorithm, procType, encryptionAlgorithm, iv, keyPairBytes);
            }

        }
        catch (Exception e) {
            // Every failure in this method, such as a missing END line, odd-length IV hex or a bad
            // header, ends as this one IllegalArgumentException, which restoreKeyPair does not
            // wrap.
            throw new IllegalArgumentException("bad format");
        }
    }

    @Override
    protected boolean isEncrypted(KeyPairData keyPairData) {
        return !((KeyPairDataOpenSshPem)keyPairData)._encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
    }

    @Override
    protected AlgorithmInfo getDecryptionAlgorithmInfo(KeyPairData keyPairData) {
        // Only the two map entries are accepted; any other name throws here, and createCipher
        // turns that into FormatException.
        AlgorithmInfo info = JCE_ENCRYPTION_ALG_MAP.get(((KeyPairDataOpenSshPem) keyPairData)._encryptionAlgorithm.toUpperCase());

        if (info != null) {
            return info;
        }
        else {
            throw new IllegalArgumentException("no such cipher");
        }
    }

    @Override
    protected Key getDecryptionKey(String keyAlgorithm, int keySize, String passphrase, KeyPairData keyPairData) {
        Key key;
        byte[] iv = ((KeyPairDataOpenSshPem) keyPairData)._iv;

        // For AES-128 the key is the first 16 bytes of MD5(passphrase UTF-8 bytes followed by the
        // first 8 IV bytes). MD5 yields exactly 16 bytes, so one round is enough. The IV must hold
        // at least 8 bytes or update throws.
        if (KEY_TYPE_AES.equalsIgnoreCase(keyAlgorithm)) {
            MessageDigest md = DigestUtils.getMd5Digest();
            md.update(passphrase.getBytes(StandardCharsets.UTF_8));
            md.update(iv, 0, 8);
            byte[] hashData = md.digest();
            byte[] keyData = new byte[keySize];
            System.arraycopy(hashData, 0, keyData, 0, keySize);
            key = new SecretKeySpec(keyData, keyAlgorithm);
        }
        else {
            // Derive the key by chaining MD5 digests of the previous block, the passphrase and the IV
            MessageDigest md = DigestUtils.getMd5Digest();
            int digestLength = md.getDigestLength();
            byte[] tmp;
            // For DES-EDE3, keySize 24 with a 16-byte digest gives keyDataSizeFor = 32, so the
            // loop runs for index 0 and 16. The rounds are D1 = MD5(pass, iv) and D2 = MD5(D1,
            // pass, iv), and the key is the first 24 of those 32 bytes.
            byte[] keyData = new byte[keyDataSizeFor(keySize, digestLength)];

            for (int index = 0; index <= keyData.length - digestLength; index += digestLength) {
                md.update(passphrase.getBytes(StandardCharsets.UTF_8));
                md.update(iv);
                tmp = md.digest();
                System.arraycopy(tmp, 0, keyData, index, tmp.length);
                // digest() resets the MessageDigest, so feeding the previous block here makes it
                // the prefix of the next round's input.
                md.update(tmp, 0, tmp.length);
            }

            key = new SecretKeySpec(keyData, 0, keySize, keyAlgorithm);
        }

        return key;
    }

    @Override
    protected byte[] getDecryptionIv(int blocksize, KeyPairData keyPairData) {
        if (blocksize <= 0){
            throw new IllegalArgumentException("bad key size.");
        }

        // Copies at most blocksize IV bytes into a block-sized array and leaves the rest zero. For
        // example, an 8-byte IV for a 16-byte block leaves the last 8 bytes zero.
        byte[] iv = ((KeyPairDataOpenSshPem)keyPairData)._iv;
        byte[] ivData = new byte[blocksize];
        int dataLength = Math.min(ivData.length, iv.length);
        System.arraycopy(iv, 0, ivData, 0, dataLength);
        return ivData;
    }

    @Override
    protected void decrypt(Cipher cipher, KeyPairData keyPairData) throws GeneralSecurityException {
        // The whole body is decrypted in one doFinal without padding, so its length must be a
        // multiple of the block size. Setting the algorithm to none afterwards makes isEncrypted
        // false, so a repeated call does nothing.
        if (isEncrypted(keyPairData)) {
            byte[] decryptedData = cipher.doFinal(((KeyPairDataOpenSshPem) keyPairData)._keyPairBytes);
            ((KeyPairDataOpenSshPem) keyPairData)._encryptionAlgorithm = "none";
            ((KeyPairDataOpenSshPem) keyPairData)._keyPairBytes = decryptedData;
        }
    }

    @Override
    protected KeyPair parseKeyPair(KeyPairData keyPairData) throws FormatException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, NoSuchProviderException {
        InputStream in = new ByteArrayInputStream(((KeyPairDataOpenSshPem)keyPairData)._keyPairBytes);
        String algorithm = ((KeyPairDataOpenSshPem)keyPairData)._algorithm;

        // The body is read as a DER SEQUENCE. The first byte and readLength step over the sequence
        // tag and length, and each readByteValueAsInt before a value skips that element's tag. The
        // first value is the version and is discarded. For RSA the modulus, public exponent and
        // private exponent follow, and later fields stay unread.
        if (algorithm.equalsIgnoreCase("RSA")) {
            DataCodec.readByteValueAsInt(in);
            readLength(in);
            DataCodec.readByteValueAsInt(in);
            readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger n = readBigInteger(in); // RSA modulus
            DataCodec.readByteValueAsInt(in);
            BigInteger publicExponent = readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger e = readBigInteger(in); // RSA private exponent
            KeySpec publicKeySpec = new RSAPublicKeySpec(n, publicExponent);
            KeySpec privateKeySpec = new RSAPrivateKeySpec(n, e);
            return createKeyPair(algorithm, publicKeySpec, privateKeySpec);

        }
        else if (algorithm.equalsIgnoreCase("DSA")) {
            // DSA fields follow the version in the order p, q, g, public y, private x.
            DataCodec.readByteValueAsInt(in);
            readLength(in);
            DataCodec.readByteValueAsInt(in);
            readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger p = readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger q = readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger g = readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger y = readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger x = readBigInteger(in);
            KeySpec publicKeySpec = new DSAPublicKeySpec(y, p, q, g);
            KeySpec privateKeySpec = new DSAPrivateKeySpec(x, p, q, g);
            return createKeyPair(algorithm, publicKeySpec, privateKeySpec);

        }
        else {//ECDSA:NIST P-256, NIST P-384, NIST P-521 -> org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey
            // Any algorithm other than RSA or DSA is read as EC: version, then the private scalar
            // as unsigned bytes, then a context-tagged object holding the curve OID explicitly,
            // which selects the named curve parameters.
            DataCodec.readByteValueAsInt(in);
            readLength(in);
            DataCodec.readByteValueAsInt(in);
            readBigInteger(in);
            DataCodec.readByteValueAsInt(in);
            BigInteger d = new BigInteger(1 ,readByteArray(in));

            ASN1InputStream ais = new ASN1InputStream(in);
            ASN1TaggedObject p = (ASN1TaggedObject) ais.readObject();
            ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(p, true);
            String ecName = ECNamedCurveTable.getName(oid);

            ECNamedCurveParameterSpec paramSpec = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(ecName);

            ECPrivateKeySpec privKeySpec = new ECPrivateKeySpec(d, paramSpec);

            // addProvider leaves the provider list unchanged when a provider of that name is
            // already installed, so repeated calls add no duplicates.
            Security.addProvider(new BouncyCastleProvider());

            KeyFactory factorytmp = KeyFactory.getInstance("EC","BC");
            BCECPrivateKey privKey = (BCECPrivateKey) factorytmp.generatePrivate(privKeySpec);

            // The public point is recomputed as the generator G multiplied by the private scalar d
            // rather than read from the file.
            ECPublicKeySpec pubKeyspec = new ECPublicKeySpec( paramSpec.getG().multiply( privKey.getD() ), paramSpec);
            PublicKey pubKey = factorytmp.generatePublic(pubKeyspec);

            return new KeyPair(pubKey, privKey);
        }
    }

    /**
     * Only the first line is examined; it must begin with the exact BEGIN header for a supported
     * algorithm. Empty input or any other first line throws IllegalArgumentException.
     */
    private String restoreAlgorithm(BufferedReader reader) throws IOException {
        String startLine = reader.readLine();

        if (startLine != null) {
            String algorithm = null;

            for (String keyAlgorithm : SUPPORTED_KEY_ALGORITHMS) {
                String header = String.format("%s%s%s", START_LINE_PREFIX, keyAlgorithm, LINE_SUFFIX);

                if (startLine.startsWith(header)) {
                    algorithm = keyAlgorithm;
                    break;
                }
            }

            if (algorithm != null) {
                return algorithm;
            }
            else {
                throw new IllegalArgumentException("Bad format.");
            }
        }
        else {
            throw new IllegalArgumentException("Bad format.");
        }
    }

    /**
     * Consumes the rest of the input, and the last line must be the matching END header. A blank
     * line after it fails the check, and input with no further lines fails on remove(-1).
     */
    private String[] restoreRecordData(BufferedReader reader, String kp) throws IOException {
        List<String> lines = new ArrayList<String>();
        String line = reader.readLine();

        while (line != null) {
            lines.add(line);
            line = reader.readLine();
        }
        String stopLine = lines.remove(lines.size() - 1);

        if (!stopLine.startsWith(STOP_LINE_PREFIX + kp + LINE_SUFFIX)) {
            throw new IllegalArgumentException("bad format");
        }
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Returns the trimmed text after the first line that starts with name, or "" when none does.
     */
    private String getFieldValue(String name, String[] recordLines) {

        for(int idx = 0; idx < recordLines.length; idx++) {
            if(recordLines[idx].startsWith(name)) {
                return recordLines[idx].substring(name.length()).trim();
            }
        }
        return "";
    }

    /**
     * Parses two hex digits per byte, e.g. "0A1B" gives {0x0A, 0x1B}. An odd length makes the last
     * substring run past the end and throw.
     */
    private byte[] createIv(String hexString) {
        byte[] iv = new byte[hexString.length() / 2];

        for (int i = 0; i < hexString.length(); i += 2) {
            iv[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }

        return iv;
    }

    /**
     * Leading lines containing a colon are header fields and are skipped. All later lines,
     * including a blank separator that adds nothing, are joined and base64-decoded.
     */
    private byte[] restoreKeyPairData(String[] lines) {
        StringBuffer buf = new StringBuffer();
        int i = 0;

        while(i < lines.length && lines[i].indexOf(KEY_SEPARATOR) >= 0) i++;

        while (i < lines.length) {
            buf.append(lines[i]);
            i++;
        }

        return Encoder.decode(buf.toString().getBytes(), "base64");
    }

    /**
     * Rounds the larger of keySize and digestSize up to whole digests, e.g. (24, 16) gives 32 and
     * (8, 16) gives 16.
     */
    private int keyDataSizeFor(int keySize, int digestSize) {
        int hashSize = keySize > digestSize? keySize : digestSize;
        int remainder = hashSize % digestSize;

        if(remainder != 0) {
            hashSize += digestSize - remainder;
        }

        return hashSize;
    }

    /**
     * DER length: a byte below 0x80 is the length itself (0x41 gives 65). Otherwise its low 7 bits
     * count the big-endian bytes that follow, e.g. 0x82 0x01 0x00 gives 256.
     */
    private int readLength(InputStream in) throws IOException {

        int res = DataCodec.readByteValueAsInt(in);

        if ((res & 0x80) != 0) {
            int length = 0;
            int bytes = (byte) (res % 128);
            while (bytes > 0) {
                length <<= 8;
                length |= DataCodec.readByteValueAsInt(in);
                bytes -= 1;
            }
            res = length;
        }

        return res;
    }

    /**
     * The value bytes are taken as a signed two's-complement integer, as in a DER INTEGER. Garbage
     * from a wrong passphrase can produce a negative or huge length, which surfaces as IOException
     * rather than an array failure.
     */
    private BigInteger readBigInteger(InputStream in) throws IOException {
        int len = readLength(in);
        try {
            byte[] d = new byte[len];
            IOUtils.readFully(in, d);

            return new BigInteger(d);
        }
        catch (NegativeArraySizeException e) {
            throw new IOException("file corrupted or bad passphrase");
        }
        catch (OutOfMemoryError e) {
            throw new IOException("file corrupted or bad passphrase");
        }
    }

    /**
     * Same length handling as readBigInteger, but returns the raw bytes unconverted.
     */
    private byte[] readByteArray(InputStream in) throws IOException {
        int len = readLength(in);
        try {
            byte[] d = new byte[len];
            IOUtils.readFully(in, d);
            return d;
        }
        catch (NegativeArraySizeException e) {
            throw new IOException("file corrupted or bad passphrase");
        }
        catch (OutOfMemoryError e) {
            throw new IOException("file corrupted or bad passphrase");
        }
    }
}
