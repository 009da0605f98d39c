/*
 * Static helpers that collect the X.509 certificates of a KeyStore and pick a default alias from
 * it.
 */
package com.pelvonia.asteria.security.cert.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class CertificateUtility {

  public static X509Certificate[] getAllCertificate(KeyStore keyStore) throws KeyStoreException {
    // A null store yields an empty array rather than an exception.
    if(keyStore == null){return new X509Certificate[0];}
    Enumeration<String> e = keyStore.aliases();
    ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
    String alias = null;
    while(e.hasMoreElements()){
      alias = e.nextElement();
      // Only certificate entries are collected, so key entries with their own chains are skipped.
      // Certificates that are not X.509 are skipped too.
      if(keyStore.isCertificateEntry(alias)){
        Certificate cert = keyStore.getCertificate(alias);
        if(cert instanceof X509Certificate){
          list.add((X509Certificate)cert);
        }
      }
    }
    // リスト→配列 に変換してreturn
    return list.toArray(new X509Certificate[list.size()]);
  }

  /**
   * Returns the first alias in the store's enumeration order, or null for an empty store. Which
   * alias comes first depends on the KeyStore implementation.
   */
  public static String getDefaultAlias(KeyStore keyStore) throws KeyStoreException {
    Enumeration<String> e = keyStore.aliases();
    if(e.hasMoreElements()){
      return e.nextElement();
    } else {
      return null;
    }
  }
}
