package com.pelvonia.asteria.asftp.sftpserver;

import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.inet.sftp.util.KeyType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.sshd.common.cipher.ECCurves;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.edec.BCEdDSAPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve;
import org.bouncycastle.math.ec.custom.sec.SecP384R1Curve;
import org.bouncycastle.math.ec.custom.sec.SecP521R1Curve;
import org.bouncycastle.openssl.PEMParser;

/**
 * Utility for parsing and encoding ssh keys.
 */
public class SshPublicKeyUtil {

    private static final String ECDSA_ID_PREFIX = "ecdsa-sha2-";
    private static final String ECDSA_KEY_TYPE = "ecdsa";
    private static final String ED25519_ID = "ssh-ed25519";

    private static final Base64.Encoder base64Encoder = Base64.getEncoder();
    private static final Base64.Decoder base64Decoder = Base64.getDecoder();

    private static final String PEM_PATTERN = "-----BEGIN PUBLIC KEY-----";

    private static final String SSH2PEM_START_LINE = "---- BEGIN SSH2 PUBLIC KEY ----";
    private static final String SSH2PEM_END = "---- END";
    private static final String SSH2PEM_COMMENT_START = "Comment: \"";

    static {
        // Runs once, when the class loads. Every createPublicKey call depends on this provider
        // being registered.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Get encoded fingerprint of provided public key, using
     * provided hash algorithm.
     *
     * @param publicKey public key
     * @param hashAlgorithm hash algorithm to use.
     * @return fingerprint.
     * @throws IOException when fingerprint is not computable.
     * @throws GeneralSecurityException when fingerprint is not computable.
     */
    public static String getSshFingerprint(PublicKey publicKey, String hashAlgorithm) throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
        byte[] result = digest.digest(encodeSshPublicKey(publicKey));
        String completeEncoding = base64Encoder.encodeToString(result);
        // Base64 padding is stripped. For example, a 32-byte SHA-256 digest encodes to 44
        // characters ending in one '=', and 43 characters are returned.
        return completeEncoding.replace("=", "");
    }

    /**
     * Parses PEM-like and SSH2 public key.
     *
     * @param encoding ssh encoded public key.
     * @return public key.
     * @throws IOException on parse errors.
     * @throws GeneralSecurityException on parse errors.
     */
    public static PublicKey parseSshPublicKey(final byte[] encoding) throws IOException, GeneralSecurityException {
        String pkAsString = new String(encoding, StandardCharsets.US_ASCII);
        // The PEM header must be at the very start, with no leading whitespace.
        if (pkAsString.startsWith(PEM_PATTERN)) {
            try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(encoding))) {
                PEMParser parser = new PEMParser(reader);
                final Object parsedObject = parser.readObject();
                if (!(parsedObject instanceof SubjectPublicKeyInfo spki)) {
                    throw new IOException("SSH Public key format not supported.");
                }
                // The algorithm OID in dotted form (for example "1.2.840.113549.1.1.1") is used as
                // the KeyFactory algorithm name. The whole SubjectPublicKeyInfo is passed as the
                // X.509 encoding.
                return createPublicKey(spki.getAlgorithm().getAlgorithm().getId(), new X509EncodedKeySpec(spki.getEncoded()));
            }
        }

        Pair<String, String> algorithmKeyPair = extractData(pkAsString);
        final String algorithm = algorithmKeyPair.first;
        byte[] keyEncoded = base64Decoder.decode(algorithmKeyPair.second.getBytes());
        // Either the ssh name or the JCA algorithm name of a KeyType is accepted, ignoring case.
        // The ECDSA prefix test below is case-sensitive.
        if (KeyType.RSA._name.equalsIgnoreCase(algorithm) || KeyType.RSA._algorithm.equalsIgnoreCase(algorithm)) {
            return parseSshRsaPublicKeyEncoding(keyEncoded);
        } else if (!KeyType.DSA._name.equalsIgnoreCase(algorithm) && !KeyType.DSA._algorithm.equalsIgnoreCase(algorithm)) {
            if (!algorithm.startsWith(ECDSA_ID_PREFIX) && !ECDSA_KEY_TYPE.equalsIgnoreCase(algorithm)) {
                if (!KeyType.ED25519._name.equalsIgnoreCase(algorithm) && !KeyType.ED25519._algorithm.equalsIgnoreCase(algorithm)) {
                    throw new NoSuchAlgorithmException(String.format("Key type not supported: %s", algorithm));
                } else {
                    return parseSshEd25519PublicKeyEncoding(keyEncoded);
                }
            } else {
                return parseSshEcdsaPublicKeyEncoding(keyEncoded);
            }
        } else {
            return parseSshDsaPublicKeyEncoding(keyEncoded);
        }

    }

    /**
     * Extracts algorithm and base 64 key data from provided parameter, that
     * can be both SSH2 style or OpenSSH style.
     *
     * @param encodedKey encoded key
     * @return pair of algorithm and base64 encoded key data.
     * @throws IOException on extraction error.
     */
    private static Pair<String, String> extractData(final String encodedKey) throws IOException {
        // SSH2 pem format
        if (encodedKey.startsWith(SSH2PEM_START_LINE)) {
            BufferedReader reader = new BufferedReader(new StringReader(encodedKey));
            String line = reader.readLine();
            line = reader.readLine();
            // The second line must be a Comment header. The algorithm is the text between the
            // opening quote and the first '-', so a line without '-' makes substring throw.
            String algorithm = line.substring(SSH2PEM_COMMENT_START.length(), line.indexOf("-"));
            line = reader.readLine();
            StringBuilder buf = new StringBuilder();
            // Body lines are concatenated until a line starting with "---- END", so the end marker
            // must be present. Header lines after the Comment line would be read as key data.
            while (!line.startsWith(SSH2PEM_END)) {
                buf.append(line);
                line = reader.readLine();
            }
            return new Pair<>(algorithm, buf.toString());
        } else {
            // Open SSH form
            int algorithmEnd = encodedKey.indexOf(" ");
            if (algorithmEnd == -1) {
                throw new IOException("SSH Public key format not supported.");
            }
            String algorithm = encodedKey.substring(0, algorithmEnd);
            // For "ssh-rsa AAAA... user@host", the algorithm is "ssh-rsa" and the key data is
            // "AAAA...". Anything after the second space, such as a trailing comment, is dropped.
            String keydata = encodedKey.substring(algorithmEnd + 1);
            int encodingEnd = keydata.indexOf(" ");
            if (encodingEnd > -1) {
                keydata = keydata.substring(0, encodingEnd);
            }

            return new Pair<>(algorithm, keydata);
        }
    }

    /**
     * Parse ssh-rsa encoded.
     *
     * @param encoding key encoding
     * @return public key spec.
     * @throws IOException on invalid format.
     * @throws GeneralSecurityException on invalid key spec.
     */
    private static PublicKey parseSshRsaPublicKeyEncoding(
        final byte[] encoding) throws IOException, GeneralSecurityException {

        final ByteArrayInputStream bis = new ByteArrayInputStream(encoding);
        final DataInputStream dis = new DataInputStream(bis);
        // The factory algorithm is taken from the name inside the binary blob, not from the outer
        // text label.
        final String algorithmName = new String(readBigInt(dis), StandardCharsets.US_ASCII);
        final BigInteger publicExponent = new BigInteger(readBigInt(dis));
        final BigInteger modulus = new BigInteger(readBigInt(dis));
        final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);

        // getKeyAlgorithm throws if the embedded name matches no KeyType name.
        return createPublicKey(getKeyAlgorithm(algorithmName), keySpec);
    }

    /**
     * Parse ssh-dsa encoded.
     *
     * @param encoding key encoding
     * @return public key spec.
     * @throws IOException on invalid format.
     * @throws GeneralSecurityException on invalid key spec.
     */
    private static PublicKey parseSshDsaPublicKeyEncoding(
        final byte[] encoding) throws IOException, GeneralSecurityException {

        final ByteArrayInputStream bis = new ByteArrayInputStream(encoding);
        final DataInputStream dis = new DataInputStream(bis);
        final String algorithmName = new String(readBigInt(dis), StandardCharsets.US_ASCII);
        final BigInteger p = new BigInteger(readBigInt(dis));
        final BigInteger q = new BigInteger(readBigInt(dis));
        final BigInteger g = new BigInteger(readBigInt(dis));
        final BigInteger y = new BigInteger(readBigInt(dis));
        // The constructor order is y, p, q, g, while the wire order is p, q, g, y.
        final DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);

        return createPublicKey(getKeyAlgorithm(algorithmName), keySpec);
    }

    /**
     * Parses ecdsa public key spec.
     *
     * @param encoding ecdsa encoding.
     * @return public key spec.
     * @throws IOException on error.
     * @throws NoSuchAlgorithmException on unknown algorithms.
     */
    public static ECPublicKeySpec parseSshEcdsaPublicKeySpec(final byte[] encoding) throws IOException, NoSuchAlgorithmException {
        final ByteArrayInputStream bis = new ByteArrayInputStream(encoding);
        final DataInputStream dis = new DataInputStream(bis);

        // The leading key-type string, such as "ecdsa-sha2-nistp256", is skipped. Only the curve
        // identifier that follows is used.
        readBigInt(dis); // key type
        final String algorithmName = new String(readBigInt(dis), StandardCharsets.US_ASCII);
        final byte[] q = readBigInt(dis);

        X9ECParameters params = null;
        String bcAlgoName;
        // "nist..." names are mapped to SEC names for the BC curve table. Any other identifier
        // must be a dotted OID, and a malformed one makes ASN1ObjectIdentifier throw.
        if(algorithmName.startsWith("nist")) {
            bcAlgoName = ECDSAKeyID.getSecName(algorithmName);
            params = ECNamedCurveTable.getByName(bcAlgoName);
        } else {
            params = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(algorithmName));
            bcAlgoName = ECNamedCurveTable.getName(new ASN1ObjectIdentifier(algorithmName));
        }

        if (params == null) {
            throw new NoSuchAlgorithmException(String.format("Key type not supported: %s", algorithmName));
        }
        ECNamedCurveParameterSpec paramSpec = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(bcAlgoName);

        // q is the encoded curve point. decodePoint accepts compressed or uncompressed form and
        // throws if the point is not on the curve.
        return new ECPublicKeySpec(params.getCurve().decodePoint(q), paramSpec);
    }

    /**
     * Parse ecdsa encoding.
     *
     * @param encoding key encoding
     * @return public key spec.
     * @throws IOException on invalid format.
     * @throws GeneralSecurityException on invalid key spec.
     */
    private static PublicKey parseSshEcdsaPublicKeyEncoding(
        final byte[] encoding) throws IOException, GeneralSecurityException {

        ECPublicKeySpec spec = parseSshEcdsaPublicKeySpec(encoding);
        return createPublicKey("EC", spec);
    }

    /**
     * Parses ed25519 public key spec.
     *
     * @param encoding ed25519 public-key encoding.
     * @return public key spec.
     * @throws IOException parse error.
     * @throws NoSuchAlgorithmException unknown algorithm.
     */
    public static java.security.spec.X509EncodedKeySpec parseSshEd25519PublicKeySpec(final byte[] encoding) throws IOException, NoSuchAlgorithmException {
        final ByteArrayInputStream bis = new ByteArrayInputStream(encoding);
        final DataInputStream dis = new DataInputStream(bis);

        final String algorithmId = new String(readBigInt(dis), StandardCharsets.US_ASCII);
        // The blob must start with "ssh-ed25519", ignoring case.
        if (!algorithmId.equalsIgnoreCase(ED25519_ID)) {
            throw new IOException("Invalid ED25519 public key format.");
        }
        final var pointEncoding = readBigInt(dis);

        // The raw point encoding is wrapped in a SubjectPublicKeyInfo so KeyFactory can read it as
        // an X.509-encoded key.
        SubjectPublicKeyInfo pubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519), pointEncoding);
        return new X509EncodedKeySpec(pubKeyInfo.getEncoded());
    }

    /**
     * Parse ed25519 encoding.
     *
     * @param encoding key encoding
     * @return public key.
     * @throws IOException on invalid format.
     * @throws GeneralSecurityException on invalid key spec.
     */
    private static PublicKey parseSshEd25519PublicKeyEncoding(
        final byte[] encoding) throws IOException, GeneralSecurityException {

        KeyFactory kf = KeyFactory.getInstance("Ed25519");
        X509EncodedKeySpec x509KeySpec = parseSshEd25519PublicKeySpec(encoding);
        return kf.generatePublic(x509KeySpec);
    }

    /**
     * Create public key from provided algorithm & key spec.
     *
     * @param algorithm key algorithm
     * @param publicKeySpec key spec
     * @return public key.
     * @throws GeneralSecurityException on invalid spec.
     */
    private static PublicKey createPublicKey(
        final String algorithm, final KeySpec publicKeySpec) throws GeneralSecurityException {

        // Key factories are requested from the "BC" provider by name, which relies on the
        // registration in the static block.
        final KeyFactory factory = KeyFactory.getInstance(algorithm, "BC");
        return factory.generatePublic(publicKeySpec);
    }

    /**
     * Retrieves ssh key algorithm from provided identifier.
     *
     * @param sshAlgorithm the ssh algorithm
     * @return the key algorithm.
     * @throws NoSuchAlgorithmException on unknown algorithm.
     */
    private static String getKeyAlgorithm(final String sshAlgorithm) throws NoSuchAlgorithmException {
        for (KeyType keyType : KeyType.values()) {
            // Only the ssh name is compared, ignoring case. A JCA name such as "RSA" is not
            // accepted here.
            if (keyType._name.equalsIgnoreCase(sshAlgorithm)) {
                return keyType._algorithm;
            }
        }
        throw new NoSuchAlgorithmException(String.format("Unsupported ssh algorithm: %s", sshAlgorithm));
    }

    /**
     * Encode public key in ssh format.
     *
     * @param publicKey public key.
     * @return provided public key in ssh encoded format.
     * @throws IOException on encoding exception.
     * @throws NoSuchAlgorithmException on unsupported algorithm.
     */
    private static byte[] encodeSshPublicKey(PublicKey publicKey) throws IOException, NoSuchAlgorithmException {

        // EC and EdDSA keys are accepted only as BC implementations, because their curve and point
        // data are read through BC types.
        if (publicKey instanceof RSAPublicKey) {
            return encodeSshRsaPublicKey((RSAPublicKey) publicKey);
        } else if (publicKey instanceof DSAPublicKey) {
            return encodeSshDsaPublicKey((DSAPublicKey) publicKey);
        } else if (publicKey instanceof BCECPublicKey) {
            return encodeEcdsaPublicKey((BCECPublicKey) publicKey);
        } else if (publicKey instanceof BCEdDSAPublicKey) {
            return encodeEd25519PublicKey((BCEdDSAPublicKey) publicKey);
        } else {
            throw new NoSuchAlgorithmException(String.format("Public key algorithm not supported: %s", publicKey.getAlgorithm()));
        }
    }

    /**
     * Encode RSA public key in ssh binary format.
     *
     * Specification string for RSA public is described in RFC:
     *
     *   The "ssh-rsa" key format has the following specific encoding:
     *   string    "ssh-rsa"
     *   mpint     e
     *   mpint     n
     *   Here the 'e' and 'n' parameters form the signature key blob.
     *
     * @param rsaPublicKey public key.
     * @return ssh binary encoding.
     * @throws IOException on encoding exception.
     */
    private static byte[] encodeSshRsaPublicKey(RSAPublicKey rsaPublicKey) throws IOException {

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        final byte[] nameAsBytes = KeyType.RSA._name.getBytes(StandardCharsets.US_ASCII);
        writeLengthAndValue(dos, nameAsBytes);
        writeLengthAndValue(dos, rsaPublicKey.getPublicExponent().toByteArray());
        // This is the wire order: exponent before modulus. toByteArray yields minimal two's
        // complement, which matches the mpint form. For example, e = 65537 is written as 00 00 00
        // 03 01 00 01, and a modulus with its top bit set gets a leading 00 byte.
        writeLengthAndValue(dos, rsaPublicKey.getModulus().toByteArray());

        return bos.toByteArray();
    }

    /**
     * Encode DSA public key in ssh binary format.
     *
     * Specification string for DSA public is described in RFC:
     *
     *   The "ssh-dss" key format has the following specific encoding:
     *   string    "ssh-dss"
     *   mpint     p
     *   mpint     q
     *   mpint     g
     *   mpint     y
     *
     * @param dsaPublicKey public key.
     * @return ssh binary encoding.
     * @throws IOException on encoding exception.
     */
    private static byte[] encodeSshDsaPublicKey(DSAPublicKey dsaPublicKey) throws IOException {

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        final byte[] nameAsBytes = KeyType.DSA._name.getBytes(StandardCharsets.US_ASCII);
        writeLengthAndValue(dos, nameAsBytes);
        writeLengthAndValue(dos, dsaPublicKey.getParams().getP().toByteArray());
        writeLengthAndValue(dos, dsaPublicKey.getParams().getQ().toByteArray());
        writeLengthAndValue(dos, dsaPublicKey.getParams().getG().toByteArray());
        writeLengthAndValue(dos, dsaPublicKey.getY().toByteArray());

        return bos.toByteArray();
    }

    /**
     * Writes the curve-qualified name, then the bare curve identifier, then the point.
     */
    private static byte[] encodeEcdsaPublicKey(BCECPublicKey ecdsaPublicKey) throws IOException {
        final String algorithmName = getECAlgorithmIdentifier(ecdsaPublicKey.getParams());
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        // Write ecdsa-sha2-[alg-identifier]
        final String sshName = String.format("%s%s", ECDSA_ID_PREFIX, algorithmName);
        // For example, "ecdsa-sha2-" + "nistp256" gives "ecdsa-sha2-nistp256".
        byte[] nameAsBytes = sshName.getBytes(StandardCharsets.US_ASCII);
        writeLengthAndValue(dos, nameAsBytes);

        // Write [alg-identifier]
        nameAsBytes = algorithmName.getBytes(StandardCharsets.US_ASCII);
        writeLengthAndValue(dos, nameAsBytes);

        // The point is always written uncompressed. For nistp256 this is 65 bytes: 0x04 followed
        // by the 32-byte X and Y coordinates.
        writeLengthAndValue(dos, ecdsaPublicKey.getQ().getEncoded(false));

        return bos.toByteArray();
    }

    private static String getECAlgorithmIdentifier(final ECParameterSpec paramSpec) throws IOException {
        ECDomainParameters domainParams = EC5Util.getDomainParameters(null, paramSpec);
        final String algorithmName;

        if (domainParams instanceof ECNamedDomainParameters) {
            ASN1ObjectIdentifier algorithmOid = ((ECNamedDomainParameters) domainParams).getName();
            // A named domain with no OID is matched by its BC curve class instead.
            if (algorithmOid == null) {
                if (domainParams.getCurve() instanceof SecP256R1Curve) {
                    algorithmName = ECDSAKeyID.NISTP256._nistName;
                } else if (domainParams.getCurve() instanceof SecP384R1Curve) {
                    algorithmName = ECDSAKeyID.NISTP384._nistName;
                } else if (domainParams.getCurve() instanceof SecP521R1Curve) {
                    algorithmName = ECDSAKeyID.NISTP521._nistName;
                } else {
                    throw new IOException("Key type not supported");
                }
            } else {
                if (ECDSAKeyID.NISTP256._oid.equalsIgnoreCase(algorithmOid.getId())) {
                    algorithmName = ECDSAKeyID.NISTP256._nistName;
                } else if (ECDSAKeyID.NISTP384._oid.equalsIgnoreCase(algorithmOid.getId())) {
                    algorithmName = ECDSAKeyID.NISTP384._nistName;
                } else if (ECDSAKeyID.NISTP521._oid.equalsIgnoreCase(algorithmOid.getId())) {
                    algorithmName = ECDSAKeyID.NISTP521._nistName;
                } else {
                    // Curves other than the three NIST ones are identified by their dotted OID
                    // string. parseSshEcdsaPublicKeySpec accepts that form back through its
                    // getByOID branch.
                    algorithmName = algorithmOid.getId();
                }
            }
        } else {
            // Fall back to sshd-core's curve mapping for unnamed curve parameters.
            ECCurves curve = ECCurves.fromCurveParameters(paramSpec);
            algorithmName = (curve != null) ? curve.getName() : null;
        }
        if (algorithmName == null) {
            throw new IOException("Key type not supported");
        }

        return algorithmName;
    }

    private static byte[] encodeEd25519PublicKey(BCEdDSAPublicKey ed25519PublicKey) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        final byte[] nameAsBytes = ED25519_ID.getBytes(StandardCharsets.US_ASCII);
        writeLengthAndValue(dos, nameAsBytes);
        // The raw public point bytes are written as a single string field.
        writeLengthAndValue(dos, ed25519PublicKey.getPointEncoding());

        return bos.toByteArray();
    }

    /**
     * Writes data length and value to provided data stream.
     *
     * @param dos data stream.
     * @param value value bytes.
     * @throws IOException on write errors.
     */
    private static void writeLengthAndValue(final DataOutputStream dos, byte[] value) throws IOException {
        // Writes a 4-byte big-endian length and then the bytes. For example, "ssh-rsa" is written
        // as 00 00 00 07 followed by its 7 ASCII bytes.
        dos.writeInt(value.length);
        dos.write(value);
    }

    /**
     * Reads length (4 bytes) and value (n bytes) from provided data input.
     *
     * @param dis data input.
     * @return value.
     * @throws IOException on read error.
     */
    private static byte[] readBigInt(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        // The length prefix is checked against the bytes still buffered, so a negative or
        // oversized length fails here instead of allocating a huge array. The input is always a
        // byte array, so available() is exactly the number of remaining bytes.
        if (length < 0 || length > dis.available()) {
            throw new IOException("Invalid SSH public key encoding.");
        }
        byte[] value = new byte[length];
        dis.readFully(value);
        return value;
    }

    /**
     * Maps the ssh curve names to SEC names known to the BC curve table and to the curve OIDs used
     * in encodeEcdsaPublicKey.
     */
    public enum ECDSAKeyID {
        NISTP256("nistp256", "secp256r1", "1.2.840.10045.3.1.7"),
        NISTP384("nistp384", "secp384r1", "1.3.132.0.34"),
        NISTP521("nistp521", "secp521r1", "1.3.132.0.35");

        final String _nistName;
        final String _secName;
        final String _oid;

        ECDSAKeyID(String nistName, String secName, String oid) {
            _nistName = nistName;
            _secName = secName;
            _oid = oid;
        }

        /**
         * Matching ignores case. An unknown name throws instead of returning null, so the table
         * lookup never receives null.
         */
        public static String getSecName(String nistName) throws NoSuchAlgorithmException {
            for (ECDSAKeyID value : ECDSAKeyID.values()) {
                if (value._nistName.equalsIgnoreCase(nistName)) {
                    return value._secName;
                }
            }
            throw new NoSuchAlgorithmException(String.format("Key type not supported: %s", nistName));
        }
    }
}
