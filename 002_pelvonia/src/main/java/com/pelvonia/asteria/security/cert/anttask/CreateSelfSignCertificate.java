/*
 * Generates an RSA key pair and a self-signed X.509 certificate for the local host, then writes
 * both into a PKCS12 keystore file as an Ant task. Ant calls the setters from the task's
 * attributes before execute. execute resolves the host name, builds the subject name, the key, a
 * random serial and the validity window, signs with SHA-256 and RSA through Bouncy Castle, and
 * stores a one-certificate chain. Each checked failure along the way is rethrown as
 * BuildException, so the build stops.
 */
package com.pelvonia.asteria.security.cert.anttask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * 自己証明書を作成する<br/>
 * 自己証明書の期限は作成当日を有効期間ベースとする
 */
public class CreateSelfSignCertificate extends Task {

  /**作成する証明書のファイル名*/
  private String _filename = null;
  /**作成する証明書のパスワード。省略した場合はホスト名と同じ文字列をパスワードとする*/
  private String _password = null;
  /**有効期限(日数 初期値 365)*/
  private int _expire = 365;
  /**シリアル番号桁数(バイト 初期値 8)*/
  private int _serialNrLength = 8;

  public void setFilename(String s){
    _filename = s;
  }
  public void setPassword(String s){
    _password = s;
  }
  /**
   * A null or non-numeric value leaves the current day count unchanged, so "abc" keeps 365 while
   * "30" sets 30.
   */
  public void setExpire(String s){
    if(s != null){
      try {
        _expire = Integer.parseInt(s);
      } catch(NumberFormatException e){
      }
    }
  }

  public final void execute() throws BuildException {

    try {
      String host = "localhost";
      final String certAlgorithm = "sha256WithRSAEncryption";
      try {
        // Falls back to "localhost" when the local host name cannot be resolved. The resulting
        // name fills the subject fields and, if no password was given, becomes the keystore
        // password.
        host = InetAddress.getLocalHost().getHostName();
      } catch(final UnknownHostException e){
      }
      // An empty password attribute is treated like a missing one. The field itself is
      // overwritten, so a later run of the same instance keeps the host name unless the attribute
      // is set again.
      if(_password == null || _password.length() == 0){
        _password = host;
      }

      final X500NameBuilder builder = new X500NameBuilder();
      builder.addRDN(BCStyle.C, "JP");
      builder.addRDN(BCStyle.ST, "Tokyo");
      builder.addRDN(BCStyle.O, "asteria on " + host);
      builder.addRDN(BCStyle.OU, "asteria on " + host);
      builder.addRDN(BCStyle.CN, host);
      builder.addRDN(BCStyle.EmailAddress, host);
      final X500Name subject = builder.build();

      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      final KeyPair kp = generator.generateKeyPair();
      final SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded());
      // Holds _serialNrLength random bytes, 8 by default. The BigInteger below reads them with
      // signum 1, so the serial is never negative: 8 bytes give 0 to 2^64-1.
      final byte[] serialBytes = new byte[_serialNrLength];
      (new SecureRandom()).nextBytes(serialBytes);
      // Validity starts at the current instant and ends _expire days later in the system zone.
      // plusDays keeps the local time across daylight-saving shifts, so 365 days from 10:00 local
      // ends at 10:00 local.
      ZonedDateTime dateTime = ZonedDateTime.now(ZoneId.systemDefault());
      Date notBefore = Date.from(dateTime.toInstant());
      dateTime = dateTime.plusDays(_expire);
      Date notAfter = Date.from(dateTime.toInstant());
      // The same name is passed as issuer and subject, and the certificate is signed with the
      // private key of its own pair, which makes it self-signed.
      final X509v3CertificateBuilder v3CertBuild = new X509v3CertificateBuilder(
        subject,
        new BigInteger(1, serialBytes),
        notBefore,
        notAfter,
        subject,
        pubKeyInfo);
      // The algorithm name is resolved by Bouncy Castle's JCA builder. An unsupported name
      // surfaces as OperatorCreationException.
      final ContentSigner sigGen = new JcaContentSignerBuilder(certAlgorithm).build(kp.getPrivate());
      final X509Certificate cert = new JcaX509CertificateConverter().getCertificate(v3CertBuild.build(sigGen));
      final Certificate[] certsChain = new Certificate[1];
      certsChain[0] = cert;

      final char[] password = _password.toCharArray();

      //KeyStoreインスタンスを作成
      final KeyStore ks = KeyStore.getInstance("PKCS12");
      // A KeyStore must be loaded before use. A null stream creates an empty store instead of
      // reading one.
      ks.load( null, null );

      // The output file is opened before the entry is added and is closed by try-with-resources
      // even if storing fails. An unwritable path raises FileNotFoundException.
      try(final FileOutputStream os = new FileOutputStream(_filename)){
        // One password protects both the key entry and the whole keystore file.
        ks.setKeyEntry( "", kp.getPrivate(), password, certsChain);

        //設定したキーストアの内容を出力する
        ks.store( os, password );
      }
    } catch(final OperatorCreationException e){
      throw new BuildException(e);
    } catch(final NoSuchAlgorithmException e){
      throw new BuildException(e);
    } catch(final IllegalArgumentException e){
      throw new BuildException(e);
    } catch(final CertificateException e){
      throw new BuildException(e);
    } catch(final KeyStoreException e){
      throw new BuildException(e);
    } catch(final FileNotFoundException e){
      throw new BuildException(e);
    } catch(final IOException e){
      throw new BuildException(e);
    }
  }
}
