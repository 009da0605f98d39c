/*
 * Hashes whole files or streams through any Hash, reading in 8192-byte chunks. The stream variant
 * returns an empty array when no bytes arrive. The file variant turns that into the digest of
 * empty input, and the sectioned variant treats it as its signal to stop, concatenating one digest
 * per section of sectionSize bytes.
 */
package com.elrorio.crypto;

import com.elrorio.util.HexFormat;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.LimitedInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class HashTools {

    public static byte[] hashOf(File file, Hash hash) throws IOException {
	try (InputStream in = Files.newInputStream(file.toPath())) {
	    byte[] result = hashOf(in, hash);
	    return (result.length > 0 ? result : hash.compute());
	}
    }

    public static byte[] hashOf(InputStream in, Hash hash) throws IOException {
	int	length;
	boolean updated = false;
	byte[]  buffer	= new byte[8192];

	// Reset first so that state left by an earlier caller does not mix into this digest.
	hash.reset();

	while ((length = in.read(buffer)) != -1) {
	    hash.update(buffer, 0, length);
	    updated = true;
	}

	return (updated ? hash.compute() : new byte[0]);
    }

    public static byte[] hashOf(InputStream in, Hash hash,
				long sectionSize) throws IOException {
	byte[]			sectionHash;
	ByteArrayOutputStream	hashBuffer = new ByteArrayOutputStream();

	// hashBuffer grows : how to deal with OutOfMemory case
	while ((sectionHash = hashOf(new LimitedInputStream(in, sectionSize,
							    false), hash)).length > 0) {
	    // Each section appends one digest, so three sections hashed with a 20-byte hash give 60
	    // bytes.
	    hashBuffer.write(sectionHash);
	}

	return hashBuffer.toByteArray();
    }

    public static String hashStringOf(File file, Hash hash) throws IOException {
	byte[]  hashBytes = hashOf(file, hash);

	return HexFormat.formatData(hashBytes, "");
    }

    private HashTools() {
    }

}
