package com.pelvonia.asteria.util.inet.email.pop;

import com.pelvonia.asteria.util.inet.email.EmailMessage;

import java.util.EventListener;

/** Implemented by classes interested in receiving Pop events and provides the method stubs. */
public interface PopListener extends EventListener
{
   /** Pop is connected to a server */
   public void connected( String host );
   
   /** Pop is disconnected from a server */
   public void disconnected( String host );
   
   /** Pop finished retrieving a message */
   public void messageRetrieved( EmailMessage message );
   
   /** Pop has read more bytes of a message being retrieved */
   public void progress( int msg, long bytes, long totalBytes );
   
   /** Pop sent a command to the POP server */
   public void commandSent( String command );
   
   /** Pop received a response from the POP server */
   public void responseReceived( String response );
}
