/*
 * Registers the RSA and DSA signature entries on a given SignatureCodec and returns that same
 * codec, so it can be chained.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;

public class Signatures {

  public static SignatureCodec init(SignatureCodec codec) {
    // Entries whose identifier or class is already registered replace the earlier ones in the
    // codec's maps.
    return codec.set(
      new SignatureCodec.Entry(KeyType.RSA, RsaSignature.class, new RsaSignatureCodec()),
      new SignatureCodec.Entry(KeyType.DSA, DsaSignature.class, new DsaSignatureCodec())
    );
  }

  private Signatures() {
  }
}
