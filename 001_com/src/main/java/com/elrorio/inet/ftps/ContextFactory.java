/*
 * Builds SSLContext objects from a protocol name, optional provider names, a keystore type and the
 * current key and trust manager arrays. The constructors fill defaults. setKeys and
 * setCertificates load a KeyStore and replace keyManagers or trustManagers. getContext combines
 * whatever is set at the time of the call. Store type and provider names must be set before a
 * keystore is loaded, because the loading methods read them then.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.Assert;
import com.elrorio.util.StringTools;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ContextFactory {

  protected static final String DEFAULT_PROTOCOL = "TLS";
  protected static final String DEFAULT_ALGORITHM = "SunX509";
  protected static final String DEFAULT_PROVIDER = "SunJSSE";
  protected static final String DEFAULT_TYPE = "JKS";

  /**
   * A provider name is used only when StringTools.isValidString accepts it; otherwise the default
   * lookup for that type runs.
   */
  protected String protocol;
  protected String algorithm;
  protected String keystoreProvider;
  protected String protocolProvider;
  protected String algorithmProvider;
  protected String storeType;
  protected KeyManager[] keyManagers;
  protected TrustManager[] trustManagers;

  /**
   * Returns the managers of the default-algorithm trust factory, which init with a null KeyStore
   * sets up from the platform default trust store. Returns null if the lookup fails.
   */
  protected static TrustManager[] getTrustAllManagers() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      return factory.getTrustManagers();
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  public ContextFactory(String protocol, String algorithm, String keystoreProvider, String protocolProvider, String algorithmProvider, String storeType, KeyManager[] keyManagers, TrustManager[] trustManagers) {
    this.protocol = protocol;
    this.algorithm = algorithm;
    this.keystoreProvider = keystoreProvider;
    this.protocolProvider = protocolProvider;
    this.algorithmProvider = algorithmProvider;
    this.storeType = storeType;
    this.keyManagers = keyManagers;
    this.trustManagers = trustManagers;
  }

  /**
   * The provider argument becomes protocolProvider only. The store type is JKS, there are no key
   * managers, and trust managers come from getTrustAllManagers.
   */
  public ContextFactory(String protocol, String algorithm, String provider) {
    this(protocol, algorithm, null, provider, null, DEFAULT_TYPE, null, getTrustAllManagers());
  }

  public ContextFactory() {
    this(DEFAULT_PROTOCOL, DEFAULT_ALGORITHM, null);
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getStoreType() {
    return storeType;
  }

  public void setStoreType(String type) {

    Assert.notNull(type);

    // The type is checked by asking for a KeyStore of it. On any failure storeType keeps its old
    // value and IllegalArgumentException is thrown.
    try {
      if (StringTools.isValidString(keystoreProvider)) {
        KeyStore.getInstance(type, keystoreProvider);
      } else {
        KeyStore.getInstance(type);
      }
      storeType = type;
    } catch (Exception e) {
      throw new IllegalArgumentException("bad store type: " + type);
    }
  }

  public void setKeys(String filename, String password) throws FtpException {

    Assert.notNull(filename);
    Assert.isTrue(filename.length() > 0, "bad filename");
    Assert.notNull(password);

    // The same password opens the store and recovers its keys. Any failure, such as a missing
    // file, a wrong password or an unknown store type, is rethrown as FtpException, and
    // try-with-resources closes the stream.
    try (InputStream stream = Files.newInputStream(Paths.get(filename))) {
      KeyStore ks;
      if (StringTools.isValidString(keystoreProvider)) {
        ks = KeyStore.getInstance(storeType, keystoreProvider);
      } else {
        ks = KeyStore.getInstance(storeType);
      }
      KeyManagerFactory keyManager;
      if (StringTools.isValidString(algorithmProvider)) {
        keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), algorithmProvider);
      } else {
        keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      }
      char[] passwordChars = password.toCharArray();
      ks.load(stream, passwordChars);
      keyManager.init(ks, password.toCharArray());
      keyManagers = keyManager.getKeyManagers();
    } catch (Exception e) {
      throw new FtpException(e.getMessage(), e);
    }
  }

  public void setKeys(KeyStore keyStore, String password) throws FtpException {

    try {
      KeyManagerFactory keyManager;
      if (StringTools.isValidString(algorithmProvider)) {
        keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), algorithmProvider);
      } else {
        keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      }
      // A null password throws here, and the catch wraps it in FtpException like every other
      // failure.
      keyManager.init(keyStore, password.toCharArray());
      keyManagers = keyManager.getKeyManagers();
    } catch (Exception e) {
      throw new FtpException(e.getMessage(), e);
    }
  }

  public void setCertificates(String filename, String password) throws FtpException {

    Assert.notNull(filename);
    Assert.isTrue(filename.length() > 0, "bad filename");
    Assert.notNull(password);

    try (InputStream stream = Files.newInputStream(Paths.get(filename))) {

      KeyStore ks;
      if (StringTools.isValidString(keystoreProvider)) {
        ks = KeyStore.getInstance(storeType, keystoreProvider);
      } else {
        ks = KeyStore.getInstance(storeType);
      }

      TrustManagerFactory trustManager;

      if (StringTools.isValidString(algorithmProvider)) {
        trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), algorithmProvider);
      } else {
        trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      }

      char[] passwordChars = password.toCharArray();

      // The password is only used to load the store. The trust factory reads the certificate
      // entries and takes no password.
      ks.load(stream, passwordChars);
      trustManager.init(ks);
      trustManagers = trustManager.getTrustManagers();
    } catch (Exception e) {
      throw new FtpException(e);
    }
  }

  public void setCertificates(KeyStore keyStore) throws FtpException {
    try {
      TrustManagerFactory trustManager;
      if (StringTools.isValidString(algorithmProvider)) {
        // This factory is looked up by the algorithm field, SunX509 by default, whereas the file
        // variant uses the platform default algorithm.
        trustManager = TrustManagerFactory.getInstance(algorithm, algorithmProvider);
      } else {
        trustManager = TrustManagerFactory.getInstance(algorithm);
      }
      trustManager.init(keyStore);
      trustManagers = trustManager.getTrustManagers();
    } catch (Exception e) {
      throw new FtpException(e.getMessage(), e);
    }
  }

  public SSLContext getContext() throws FtpException {
    try {
      // Each call makes a new context with a fresh SecureRandom, so managers replaced later affect
      // only contexts made afterwards.
      SSLContext result = StringTools.isValidString(protocolProvider) ? SSLContext.getInstance(protocol, protocolProvider) : SSLContext.getInstance(protocol);
      result.init(keyManagers, trustManagers, new SecureRandom());
      return result;
    } catch (Exception e) {
      throw new FtpException(e.getMessage(), e);
    }
  }

  public String getAlgorithmProvider() {
    return algorithmProvider;
  }

  public void setAlgorithmProvider(String algorithmProvider) {
    this.algorithmProvider = algorithmProvider;
  }

  public String getKeystoreProvider() {
    return keystoreProvider;
  }

  public void setKeystoreProvider(String keystoreProvider) {
    this.keystoreProvider = keystoreProvider;
  }

  public String getProtocolProvider() {
    return protocolProvider;
  }

  public void setProtocolProvider(String protocolProvider) {
    this.protocolProvider = protocolProvider;
  }
}
