/*
 * Loads keys in the newer OpenSSH private key format by handing the whole file to Apache SSHD
 * rather than building a cipher itself. The base-class flow is kept only for its ordering.
 * isEncrypted is always true, so createCipher runs and just stores the passphrase in the holder.
 * decrypt then has OpenSSHKeyPairResourceParser load the pairs, and parseKeyPair returns the
 * stored pair. The key, IV and algorithm hooks return null because the overridden createCipher
 * never calls them.
 */
package com.pelvonia.asteria.util.inet.sftp.util.keyreader;

import com.pelvonia.asteria.util.inet.sftp.util.KeyType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import javax.crypto.Cipher;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.loader.openssh.OpenSSHKeyPairResourceParser;
import org.bouncycastle.jcajce.provider.asymmetric.edec.BCEdDSAPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyPairParserOpenSshV1 extends KeyPairParser {
    class KeyPairDataOpenSshV1 implements KeyPairData {
        private byte[] _keyFileData;
        private String _passphrase;
        private KeyPair _keyPair;

        KeyPairDataOpenSshV1(byte[] keyFileData) {
            _keyFileData = keyFileData;
        }
    }

    public KeyPairParserOpenSshV1() {
        super();
    }

    @Override
    protected KeyPairData extractKeyPairData(byte[] keyfileData) {
        return new KeyPairDataOpenSshV1(keyfileData);
    }

    /**
     * Returning true for every file forces createCipher and decrypt to run, which is where loading
     * happens, even for unencrypted keys.
     */
    @Override
    protected boolean isEncrypted(KeyPairData keyPairData) {
        return true;
    }

    @Override
    protected AlgorithmInfo getDecryptionAlgorithmInfo(KeyPairData keyPairData) {
        return null;
    }

    @Override
    protected Key getDecryptionKey(String keyAlgorithm, int keySize, String passphrase, KeyPairData keyPairData) {
        return null;
    }

    @Override
    protected byte[] getDecryptionIv(int blocksize, KeyPairData keyPairData) {
        return null;
    }

    /**
     * The cipher argument is the null from createCipher and is ignored. Only the first loaded pair
     * is kept, and an empty result raises FormatException.
     */
    @Override
    protected void decrypt(Cipher cipher, KeyPairData keyPairData) throws GeneralSecurityException, IOException {
        KeyPairDataOpenSshV1 kpData = (KeyPairDataOpenSshV1)keyPairData;
        OpenSSHKeyPairResourceParser parser = new OpenSSHKeyPairResourceParser();
        FilePasswordProvider pwProvider = FilePasswordProvider.of(kpData._passphrase);
        Collection<KeyPair> keyPairs = parser.loadKeyPairs(null, null, pwProvider, new ByteArrayInputStream(kpData._keyFileData));

        if (!keyPairs.isEmpty()) {
            kpData._keyPair = keyPairs.iterator().next();
        }
        else {
            throw new FormatException("Invalid format.");
        }
    }

    @Override
    protected Cipher createCipher(String passphrase, KeyPairData keyPairData) throws FormatException {
        ((KeyPairDataOpenSshV1)keyPairData)._passphrase = passphrase;
        return null;
    }

    /**
     * _keyPair is set only by decrypt, so this relies on decrypt having run first. EdDSA pairs are
     * rebuilt as BouncyCastle keys, and other algorithms are returned unchanged.
     */
    @Override
    protected KeyPair parseKeyPair(KeyPairData keyPairData) throws FormatException, IOException, GeneralSecurityException {
        KeyPair keyPair = ((KeyPairDataOpenSshV1) keyPairData)._keyPair;

        if (keyPair.getPublic().getAlgorithm().equalsIgnoreCase("ed25519") ||
                keyPair.getPublic().getAlgorithm().equalsIgnoreCase("eddsa")) {
            return convertEd25519KeyPair(keyPair);
        }
        else {
            return keyPair;
        }
    }

    /**
     * Only the private key's PKCS#8 encoding is used; BouncyCastle derives the public key from it,
     * so both halves come from the same provider.
     */
    private KeyPair convertEd25519KeyPair(KeyPair eddsaKeyPair) throws GeneralSecurityException {
        byte[] pkencoded = eddsaKeyPair.getPrivate().getEncoded();
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkencoded);
        Security.addProvider(new BouncyCastleProvider());
        KeyFactory factory = KeyFactory.getInstance(KeyType.ED25519._algorithm, "BC");
        BCEdDSAPrivateKey privateKey = (BCEdDSAPrivateKey)factory.generatePrivate(spec);
        return new KeyPair(privateKey.getPublicKey(), privateKey);
    }
}
