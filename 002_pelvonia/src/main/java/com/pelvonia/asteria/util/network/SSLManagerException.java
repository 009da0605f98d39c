/*
 * Exception for SSL setup failures that keeps its cause in its own field and appends it to the
 * message.
 */
package com.pelvonia.asteria.util.network;

public class SSLManagerException extends Exception {

   private static final long serialVersionUID = 3402249038781606910L;

   public SSLManagerException() {
   }

   public SSLManagerException(Throwable wrapped) {
      this.wrapped = wrapped;
   }

   public SSLManagerException(String s) {
      super(s);
   }

   public SSLManagerException(String s, Throwable wrapped) {
      this(s);
      this.wrapped = wrapped;
   }

   @Override
   public String getMessage() {
      String msg = super.getMessage();
      // For message "x" wrapping IOException("y"), getMessage returns "x:java.io.IOException: y".
      if (wrapped != null) {
         msg += ":" + wrapped;
      }
      return msg;
   }

   public Throwable getWrapped() {
      return wrapped;
   }

   private Throwable wrapped;
}
