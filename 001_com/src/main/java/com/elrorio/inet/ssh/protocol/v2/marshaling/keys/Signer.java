package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.Signature;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Utility class to sign and to verify generated signatures.
 */
public interface Signer {

  /**
   * Creates a signature for specific data (message).
   *
   * @param message    The data (message) to be signed.
   * @param privateKey The private key to be used for signing.
   * @return The created signature.
   * @throws Exception If any exception is thrown during signature creation.
   */
  Signature sign(byte[] message, PrivateKey privateKey) throws Exception;

  /**
   * Returns silently if the specified signature is valid, throwing an
   * exception otherwise.
   *
   * @param message      The message data to be compared with the signature data.
   * @param publicKey    The public key to be used for signature verification.
   * @param testSignature The signature to be verified.
   * @throws Exception If the signature doesn't match the message data and the public key or
   *                   some operation error occurs during verification.
   */
  void assertSignatureValid(byte[] message, PublicKey publicKey, Signature testSignature)
    throws Exception;

  /**
   * Raised when the specified signature is not valid.
   */
  class InvalidSignatureException extends Exception {
    /**
     * The message is fixed and no cause is attached. Callers can tell a signature mismatch apart
     * from other verification failures only by this exception type.
     */
    public InvalidSignatureException() {
      super("Invalid signature.");
    }
  }
}
