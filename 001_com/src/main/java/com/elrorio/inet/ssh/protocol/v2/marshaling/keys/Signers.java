/*
 * Fills a ComponentSigner with RSA and DSA entries whose JCE-backed signers use a SHA1 or SHA256
 * digest. The provider is given either by name or as a Provider object. Each method returns the
 * signer it was given, so calls can be chained.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import java.security.Provider;

public class Signers {

  /**
   * The digest name goes unchanged to both signerFor calls, so within one call RSA and DSA always
   * share the same digest.
   */
  public static ComponentSigner initSha1(ComponentSigner signer, String provider) {
    signer.set(new ComponentSigner.Entry("RSA", JceRsaSigner.signerFor("SHA1", provider)));
    signer.set(new ComponentSigner.Entry("DSA", JceDsaSigner.signerFor("SHA1", provider)));
    return signer;
  }

  public static ComponentSigner initSha1(ComponentSigner signer, Provider provider) {
    signer.set(new ComponentSigner.Entry("RSA", JceRsaSigner.signerFor("SHA1", provider)));
    signer.set(new ComponentSigner.Entry("DSA", JceDsaSigner.signerFor("SHA1", provider)));
    return signer;
  }

  public static ComponentSigner initSha256(ComponentSigner signer, String provider) {
    signer.set(new ComponentSigner.Entry("RSA", JceRsaSigner.signerFor("SHA256", provider)));
    signer.set(new ComponentSigner.Entry("DSA", JceDsaSigner.signerFor("SHA256", provider)));
    return signer;
  }

  public static ComponentSigner initSha256(ComponentSigner signer, Provider provider) {
    signer.set(new ComponentSigner.Entry("RSA", JceRsaSigner.signerFor("SHA256", provider)));
    signer.set(new ComponentSigner.Entry("DSA", JceDsaSigner.signerFor("SHA256", provider)));
    return signer;
  }

  private Signers() {
  }
}
