/*
 * Base reader that turns an input stream into a JKS KeyStore. Subclasses supply the stream either
 * through setInputStream in a constructor or lazily by overriding initInputStream. getInputStream
 * runs initInputStream once, until close resets the flag. readByKeyStore maps keystore, algorithm,
 * certificate and I/O failures to CertificateReadException but lets FileNotFoundException through.
 */
package com.pelvonia.asteria.security.cert.reader;

import com.pelvonia.asteria.security.cert.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public abstract class KeyStoreReader implements Constants {

  private InputStream _is = null;
  private boolean _isInputStreamInitialized = false;

  public KeyStoreReader(){
  }

  protected void initInputStream() throws CertificateReadException, FileNotFoundException {
  }

  /**
   * The stream is taken from getInputStream, so a lazy subclass opens it here. The password is
   * handed to KeyStore.load along with that stream.
   */
  public KeyStore readByKeyStore(char[] password) throws CertificateReadException, FileNotFoundException {
    try {
      KeyStore ks = KeyStore.getInstance("JKS");
      //入力用キーストアを指定
      ks.load(getInputStream(), password );
      return ks;
    } catch(KeyStoreException e){
      throw new CertificateReadException(2106, "JKS", e);
    } catch(NoSuchAlgorithmException e){
      throw new CertificateReadException(2102, e.getMessage(), e);
    } catch(CertificateException e){
      throw new CertificateReadException(2101, e.getMessage(), e);
    } catch(FileNotFoundException e){
      throw e;
    } catch(IOException e){
      throw new CertificateReadException(2101, e.getMessage(), e);
    }
  }

  public InputStream getInputStream() throws CertificateReadException, FileNotFoundException {
    // The flag is set only after initInputStream returns normally, so a failed initialisation is
    // tried again on the next call.
    if(!_isInputStreamInitialized){
      initInputStream();
      _isInputStreamInitialized = true;
    }
    return _is;
  }

  protected void setInputStream(InputStream is){
    _is = is;
  }

  /**
   * Does nothing if the stream was never requested. Errors while closing are ignored, and
   * resetting the flag lets a later getInputStream run initInputStream again.
   */
  public void close(){
    if(_isInputStreamInitialized){
      if(_is != null){
        try {
          _is.close();
        } catch(IOException e){
        }
      }
      _isInputStreamInitialized = false;
    }
  }
}
