/*
 * Exception for failures while reading a keystore. KeyStoreReader and HttpReader throw it with a
 * numeric id, an optional parameter and a cause. Each constructor only forwards its arguments to
 * the matching constructor of the cert package's CertificateException, and the class adds no state
 * of its own.
 */
package com.pelvonia.asteria.security.cert.reader;

import com.pelvonia.asteria.security.cert.CertificateException;

public class CertificateReadException extends CertificateException {

  private static final long serialVersionUID = -241142481020951349L;

  public CertificateReadException(){
    super();
  }

  public CertificateReadException(int paramId){
    super(paramId);
  }

  public CertificateReadException(int paramId, Throwable cause){
    super(paramId, cause);
  }

  public CertificateReadException(int paramId, Object param){
    super(paramId, param);
  }

  public CertificateReadException(int paramId, Object param, Throwable cause){
    super(paramId, param, cause);
  }

  public CertificateReadException(String message){
    super(message);
  }

  public CertificateReadException(Throwable cause){
    super(cause);
  }

  public CertificateReadException(String message, Throwable cause){
    super(message, cause);
  }
}
