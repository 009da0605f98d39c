package com.elrorio.inet.ssh.util.keyreader;

import java.security.Key;

/**
 * Derives the symmetric key and IV that decrypt a protected key file.
 */
public interface IKeyFactory {

    Key createKey(String algorithm, int keySize);

    byte[] createIv(int size);
}
