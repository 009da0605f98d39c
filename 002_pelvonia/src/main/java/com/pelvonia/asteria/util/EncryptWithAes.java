/*
 * Encrypts and decrypts text, byte arrays and streams with AES in CBC mode, using a key hashed
 * from a keyword. Every output is framed so it can be decrypted without outside settings: a
 * 12-byte header (format byte, cipher index, key index, random filler), a 4-byte big-endian IV
 * length, the IV, then the ciphertext. The encrypt paths build the header from the fixed cipher
 * and _keySize, while the decrypt paths read the cipher and the key hash back from the header. The
 * text methods wrap the byte methods with UTF-8 and base64, and every public method is
 * synchronized on the class.
 */
package com.pelvonia.asteria.util;

import com.pelvonia.asteria.util.mime.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptWithAes {

	private static final String KEY_ALGORITHM = "AES";

	private static final String KEY_ENCODING = "utf-8";
	private static final String ENCRYPT_ENCODING = "utf-8";

	private static final String BASE64 = "base64";

	/**
	 * The only cipher the encrypt paths use; its index goes into header byte 1.
	 */
	private static final EncryptInformation.EncryptAlgorithm ENCRYPT_ALGORITHM = EncryptInformation.EncryptAlgorithm.AES_CBC_PKCS5PADDING;

	/**
	 * Width of the IV length field. Both sides use big-endian order, so the length reads back as
	 * written.
	 */
	private static final int INT_SIZE = 4; // 4byte

	/**
	 * Key size for encryption, mapped through KeyAlgorithm to a hash. Decryption also treats it as
	 * the largest key size it accepts, so with 128 a header naming 256 is refused.
	 */
	private static int _keySize = 128;

	/**
	 * Encrypt text with AES.
	 *
	 * @param text text to encrypt
	 * @param keyword keyword
	 * @return encrypted text
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static synchronized String encryptTextWithAes(String text, String keyword)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// The text is encoded as UTF-8 before encryption, and the framed bytes are base64 encoded
		// so the result is printable.
		byte[] data = encryptBytesWithAes(text.getBytes(ENCRYPT_ENCODING), keyword);
		return new String(Encoder.encode(data, BASE64), ENCRYPT_ENCODING);
	}

	/**
	 * Encrypt bytes with AES.
	 *
	 * @param data encrypt target
	 * @param keyword keyword
	 * @return encrypted data
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static synchronized byte[] encryptBytesWithAes(byte[] data,  String keyword)
    		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM.getAlgorithm());
        // No IV is passed, so the cipher makes a random one during init. It is fetched below and
        // stored in the output so decryption can rebuild it.
        cipher.init(Cipher.ENCRYPT_MODE, getEncryptKeyWithAes(keyword, _keySize));

        // getBytes hands out the header array itself, so bytes 1 and 2 must be set before it is
        // called.
        EncryptInformation info = new EncryptInformation();
        info.setEncryptAlgorithm(ENCRYPT_ALGORITHM);
        info.setKeyAlgorithm(_keySize);
        byte[] infoBytes = info.getBytes();

        byte[] iv = cipher.getIV();

        // PKCS5 padding rounds up to the 16-byte AES block, e.g. 100 bytes of data give 112 bytes
        // of ciphertext.
        byte[] encrypted = cipher.doFinal(data);

        int ivLen = iv.length;
        ByteBuffer bb = ByteBuffer.allocate(INT_SIZE);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(ivLen);

        // For the 100-byte example with a 16-byte IV, the output is 12 + 4 + 16 + 112 = 144 bytes.
        byte[] ret = new byte[infoBytes.length + INT_SIZE +ivLen + encrypted.length];

        int offset = 0;
        System.arraycopy(infoBytes, 0, ret, offset, infoBytes.length);
        offset += infoBytes.length;

        System.arraycopy(bb.array(), 0, ret, offset, INT_SIZE);
        offset += INT_SIZE;

        System.arraycopy(iv, 0, ret, offset, iv.length);
        offset += iv.length;

        System.arraycopy(encrypted, 0, ret, offset, encrypted.length);

        return ret;
    }

	/**
	 * Encrypt stream with AES.
	 *
	 * @param input encrypt target input stream
	 * @param keyword keyword
	 * @param output output stream
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IOException
	 */
	public static synchronized void encryptStreamWithAes(InputStream input, String keyword, OutputStream output)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, IOException {

		try {
			Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM.getAlgorithm());
	        cipher.init(Cipher.ENCRYPT_MODE, getEncryptKeyWithAes(keyword, _keySize));

	        EncryptInformation info = new EncryptInformation();
	        info.setEncryptAlgorithm(ENCRYPT_ALGORITHM);
	        info.setKeyAlgorithm(_keySize);
	        byte[] infoBytes = info.getBytes();

	        byte[] iv = cipher.getIV();

	        int ivLen = iv.length;
	        ByteBuffer bb = ByteBuffer.allocate(INT_SIZE);
	        bb.order(ByteOrder.BIG_ENDIAN);
	        bb.putInt(ivLen);

	        // The header, length field and IV go out before any ciphertext, giving the same layout
	        // as encryptBytesWithAes. Either decrypt method can therefore read the result.
	        output.write(infoBytes);
	        output.write(bb.array(), 0, INT_SIZE);
	        output.write(iv);

	        byte[] buffer = new byte[8192]; // 8K
	        int read;
	        // Each chunk passes through update, which returns the blocks completed so far; doFinal
	        // then emits the last padded block.
	        while (( read = input.read(buffer) ) > -1){
	        	byte[] toWrite = cipher.update(buffer, 0, read);
	        	output.write(toWrite);
	        }
	        output.write(cipher.doFinal());

		} finally {
			// we must close input stream!!
			input.close();
	    }
	}

	/**
	 * Decrypt text with AES.
	 *
	 * @param text text to decrypt
	 * @param keyword keyword
	 * @return decrypted text
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static synchronized String decryptTextWithAes(String text, String keyword)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// Reverses encryptTextWithAes: base64 decode, decrypt, then read the plaintext as UTF-8.
		byte[] data = Encoder.decode(text.getBytes(ENCRYPT_ENCODING), BASE64);
		return new String(decryptBytesWithAes(data, keyword), ENCRYPT_ENCODING);
	}

	/**
	 * Decrypt bytes with AES.
	 *
	 * @param data decrypt target
	 * @param keyword keyword
	 * @return decrypted data
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws UnsupportedEncodingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static synchronized byte[] decryptBytesWithAes(byte[] data, String keyword)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

		// The first 12 bytes are taken as the header. Shorter input or an unknown format byte
		// throws IllegalArgumentException.
		EncryptInformation info = new EncryptInformation(data);
		// Header byte 2 names the key algorithm. An unknown index throws, and a size larger than
		// _keySize is refused before any key is made.
		if(info.getKeyAlgorithm().getSize() > _keySize) throw new IllegalArgumentException("Unsupported key size. [" + info.getKeyAlgorithm().getSize() + "]");

		// Wraps the four bytes after the header, and getInt reads them big-endian as the encrypt
		// methods wrote them.
		ByteBuffer bb = ByteBuffer.wrap(data, info.getSize(), INT_SIZE);
		bb.order(ByteOrder.BIG_ENDIAN);
		int ivLen = bb.getInt();

		byte[] iv = new byte[ivLen];
		// The IV starts at offset 16 (12-byte header plus 4-byte length), and ivLen bytes are
		// copied from there.
		System.arraycopy(data, info.getSize() + INT_SIZE, iv, 0, ivLen);
		IvParameterSpec ivps = new IvParameterSpec(iv);

		Cipher cipher = Cipher.getInstance(info.getAlgorithm().getAlgorithm());
		// The cipher and the key hash both come from the header, not from ENCRYPT_ALGORITHM or
		// _keySize.
		cipher.init(Cipher.DECRYPT_MODE, getEncryptKeyWithAes(keyword, info.getKeyAlgorithm().getHashAlgorithm()), ivps);

		// The ciphertext runs from just after the IV to the end of the array; with a 16-byte IV it
		// starts at 32.
		int offset = info.getSize() + INT_SIZE + ivLen;

		return cipher.doFinal(data, offset, data.length - offset);
	}

	/**
	 * Decrypt stream with AES.
	 *
	 * @param input decrypt target input stream
	 * @param keyword keyword
	 * @param output output stream
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws UnsupportedEncodingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IOException
	 */
	public static synchronized void decryptStreamWithAes(InputStream input, String keyword, OutputStream output)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, IOException {

		try {
			// The stream is read in the order it was written: header, IV length, IV, then
			// ciphertext chunks.
			byte[] infoBuffer = readBytesFromInputStream(input, EncryptInformation.SIZE);
			EncryptInformation info = new EncryptInformation(infoBuffer);
			if(info.getKeyAlgorithm().getSize() > _keySize) throw new IllegalArgumentException("Unsupported key size. [" + info.getKeyAlgorithm().getSize() + "]");

			ByteBuffer bb = ByteBuffer.wrap(readBytesFromInputStream(input, INT_SIZE));
			bb.order(ByteOrder.BIG_ENDIAN);
			int ivLen = bb.getInt();

			byte[] iv = readBytesFromInputStream(input, ivLen);

			IvParameterSpec ivps = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(info.getAlgorithm().getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, getEncryptKeyWithAes(keyword, info.getKeyAlgorithm().getHashAlgorithm()), ivps);

	        byte[] buffer = new byte[8192]; // 8K
	        int read;
	        while (( read = input.read(buffer) ) > -1){
	        	byte[] toWrite = cipher.update(buffer, 0, read);
	        	output.write(toWrite);
	        }
			// doFinal checks and strips the padding of the last block, so a wrong keyword or
			// damaged data can fail here with BadPaddingException.
			output.write(cipher.doFinal());

		} finally {
			// we must close input stream!!
			input.close();
		}
	}

	/**
	 * Keeps reading until length bytes are filled, since one read may return fewer. At end of
	 * stream it stops, and any unfilled positions keep their initial zero.
	 */
	private static byte[] readBytesFromInputStream(InputStream input, int length) throws IOException {
		byte[] ret = new byte[length];

		// read to buffer
		int i;
		for (int read = 0; read < ret.length; read += i) {
			i = input.read(ret, read, ret.length - read);
			if (i == -1) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Maps a key size to its hash, 128 to MD5 and 256 to SHA-256. Any other size throws
	 * IllegalArgumentException.
	 */
	private static SecretKeySpec getEncryptKeyWithAes(String keyword, int keySize) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		EncryptInformation.KeyAlgorithm keyAlgorithm = EncryptInformation.KeyAlgorithm.valueOf(keySize);
		return getEncryptKeyWithAes(keyword, keyAlgorithm.getHashAlgorithm());
	}

	/**
	 * The key is the digest of the UTF-8 keyword, so its length follows the hash: 16 bytes from
	 * MD5 for AES-128, or 32 bytes from SHA-256 for AES-256.
	 */
	private static SecretKeySpec getEncryptKeyWithAes(String keyword, String hashAlgorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
		digest.update(keyword.getBytes(KEY_ENCODING));
		return new SecretKeySpec(digest.digest(), KEY_ALGORITHM);
	}

	/**
	 * Holds the 12-byte header. It is built fresh for encryption, or copied from the head of the
	 * data for decryption.
	 */
	private static class EncryptInformation {

		private static final int SIZE = 12; // 1 + 1 + 1 + 9

		private final static byte VERSION_1 = 1;

		enum EncryptAlgorithm {
			AES_CBC_PKCS5PADDING(1, "AES/CBC/PKCS5Padding");

			private byte _index;
			private String _algorithm;

			private EncryptAlgorithm(int index, String algorithm) {
				_index = (byte)index;
				_algorithm = algorithm;
			}

			byte getIndex() {
				return _index;
			}

			String getAlgorithm() {
				return _algorithm;
			}

			static EncryptAlgorithm valueOf(byte index) {
				for(EncryptAlgorithm value : EncryptAlgorithm.values()) {
					if(value.getIndex() == index) return value;
				}
				throw new IllegalArgumentException("Invalid index. [" + index + "]");
			}
		}

		/**
		 * Each entry ties a one-byte header index to an AES key size and to the hash whose digest
		 * has that length.
		 */
		enum KeyAlgorithm {
			SIZE_128(1, 128, "MD5"),
			SIZE_256(2, 256, "SHA-256");

			private byte _index;
			private int _size;
			private String _hashAlgorithm;

			private KeyAlgorithm(int index, int size, String hashAlgorithm) {
				_index = (byte)index;
				_size = size;
				_hashAlgorithm = hashAlgorithm;
			}

			byte getIndex() {
				return _index;
			}

			int getSize() {
				return _size;
			}

			String getHashAlgorithm() {
				return _hashAlgorithm;
			}

			static KeyAlgorithm valueOf(byte index) {
				for(KeyAlgorithm value : KeyAlgorithm.values()) {
					if(value.getIndex() == index) return value;
				}
				throw new IllegalArgumentException("Invalid index. [" + index + "]");
			}

			static KeyAlgorithm valueOf(int keySize) {
				for(KeyAlgorithm value : KeyAlgorithm.values()) {
					if(value.getSize() == keySize) return value;
				}
				throw new IllegalArgumentException("Invalid key size. [" + keySize + "]");
			}
		}

		private byte[] _information = new byte[SIZE];

		EncryptInformation() {
			// Fills all 12 bytes with time-seeded random values, then overwrites byte 0. Bytes 1
			// and 2 stay random until the setters run.
			Random random = new Random(System.currentTimeMillis());
			random.nextBytes(_information);
			_information[0] = VERSION_1;
		}

		EncryptInformation(byte[] information) {
			if(information == null || information.length < SIZE) throw new IllegalArgumentException("Invalid EncryptInformation size.");
			// Only the first SIZE bytes are copied, so getSize is 12 whatever the input length.
			System.arraycopy(information, 0, _information, 0, SIZE);

			if(getVersion() != VERSION_1) throw new IllegalArgumentException("Invaild EncryptInformation version. [" + getVersion() + "]");
		}

		byte[] getBytes() {
			return _information;
		}

		int getSize() {
			return _information.length;
		}

		byte getVersion() {
			return _information[0];
		}

		void setEncryptAlgorithm(EncryptAlgorithm algorithm) {
			_information[1] = algorithm.getIndex();
		}

		EncryptAlgorithm getAlgorithm() {
			// Decoding an index that matches no entry throws IllegalArgumentException.
			return EncryptAlgorithm.valueOf(_information[1]);
		}

		void setKeyAlgorithm(int keySize) {
			_information[2] = KeyAlgorithm.valueOf(keySize).getIndex();
		}

		KeyAlgorithm getKeyAlgorithm() {
			return KeyAlgorithm.valueOf(_information[2]);
		}
	}
}
