/*
 * Decrypts a password-protected Office file with Apache POI. Both public overloads load their
 * source, a file or a stream, into a POIFSFileSystem and hand it to the private method. That
 * method reads the encryption header, obtains the matching Decryptor, checks the password and
 * returns a stream of the decrypted content.
 */
package com.pelvonia.asteria.excel.crypt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExcelCryptUtil {

	public static InputStream decryptStream(File encryptedExcelFile, String password) throws GeneralSecurityException, IOException {
		POIFSFileSystem fileSystem = new POIFSFileSystem(encryptedExcelFile);
		return decryptStream(fileSystem, password);
	}
	
	public static InputStream decryptStream(InputStream encryptedExcelFileStream, String password) throws GeneralSecurityException, IOException {
		POIFSFileSystem fileSystem = new POIFSFileSystem(encryptedExcelFileStream);
		return decryptStream(fileSystem, password);
	}

	private static InputStream decryptStream(POIFSFileSystem fileSystem, String password) throws GeneralSecurityException, IOException {
		EncryptionInfo info = new EncryptionInfo(fileSystem);
		Decryptor decryptor = Decryptor.getInstance(info);
		// A wrong password surfaces as a plain IOException, not a GeneralSecurityException, so
		// callers catching IOException see it as well.
		if (!decryptor.verifyPassword(password)) {
			throw new IOException("Failed verify password.");
		}
		return decryptor.getDataStream(fileSystem);
	}

}
