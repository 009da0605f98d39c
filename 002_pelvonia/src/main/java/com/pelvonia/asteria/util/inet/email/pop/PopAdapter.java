/*
 * Gives each PopListener callback an empty body, so a listener can extend it and override only the
 * events it needs.
 */
package com.pelvonia.asteria.util.inet.email.pop;

import com.pelvonia.asteria.util.inet.email.EmailMessage;

/** Adapter class for the PopListener interface.  Contains no-op implementations for all methods */
public class PopAdapter implements PopListener
{
   @Override
   public void connected( String hostname ) {}
   
   @Override
   public void disconnected( String hostname ) {}
   
   @Override
   public void messageRetrieved( EmailMessage message ) {}
   
   /**
    * Pop calls this after every 1024 bytes read, then once with bytes equal to totalBytes.
    */
   @Override
   public void progress( int msg, long bytes, long totalBytes ) {}
   
   @Override
   public void commandSent( String command ) {}
   
   @Override
   public void responseReceived( String response ) {}
}
