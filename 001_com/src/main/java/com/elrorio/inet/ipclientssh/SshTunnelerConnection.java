package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ssh.util.SshParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>SshTunnelerConnection
 * relays data between a local client socket and a remote host reached
 * through an SSH tunnel, using one thread for each direction.
 * </p>
 */

public class SshTunnelerConnection extends Thread {
		    
    /**
	 * flag whether the service is running
	 */
	private boolean running = true;

	/**
	 * true when transfer ends from client
	 */
	private boolean fromClientEnd = false;
    
	/**
	 * true when transfer ends from server
	 */
	private boolean fromServerEnd = false;
    
	/**
	 * listener for service end
	 */
	private List listener = new ArrayList();
    
	/**
	 * local socket
	 */
	private Socket clientSocket;
	/**
	 * Created in the constructor but connected only in startService, on this connection's own
	 * thread.
	 */
	private IpClientSsh ipClient;
	private InputStream clientReader;
	private InputStream serverReader;
	private OutputStream clientWriter;
	private OutputStream serverWriter;
	
	public SshTunnelerConnection(Socket socket, SshParameters params, String remoteIp, int remotePort){
		clientSocket = socket;   
		// Uses the default SSH client configuration; the SSH connection timeout comes from params.
		ipClient = new IpClientSsh(params, remoteIp, remotePort);
	}
	
    /**
     * Closes the relayed streams and the SSH client.
     * @throws Exception on close failure
     */
    public void disconnect() throws Exception {
    	// The running flag limits the close sequence to one run, whether stop or transferEnd calls
    	// it first.
    	if(this.running){
    		this.running = false;
    		// Closing the streams unblocks the relay threads' reads so both directions end.
    		clientReader.close();
    		serverWriter.close();
    		ipClient.disconnect();
    		
    		serverReader.close();
    		clientWriter.close();
    		ipClient.disconnect();
    	}
    }
    
    @Override
    public void run(){
    	try{
    		// Exceptions, including a failed SSH connect, are printed; the local socket is then
    		// closed and listeners are notified.
    		startService();
    		}catch(Exception e){
    			e.printStackTrace();
    			try{
    				clientSocket.close();
    			}catch(Exception ce){
    				ce.printStackTrace();
    			}
    			fireServiceEnded();
    		}
    }
    /**
     * Connects the SSH client and starts relaying in both directions.
     * @throws Exception on connection failure
     */
    public void startService()
    throws Exception {
    	try{
    		ipClient.connect();
    	}catch(Exception e){
    		throw e;
    }
    
    	// Taken only after connect, because IpClientSsh creates its streams there.
    	clientWriter = clientSocket.getOutputStream();
    	clientReader = clientSocket.getInputStream();
    	serverWriter = ipClient.getOutputStream();
        serverReader = ipClient.getInputStream();
        // relay data in both directions
        Thread fromServer = new Thread(){
        	@Override
        	public void run(){
        		try{
        			transferFromServer();
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}    	
        };
        
        Thread fromClient = new Thread(){
        	@Override
        	public void run(){
        		try{
        			transferFromClient();
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}    	
        };
        // One thread per direction. This thread ends once both are started.
        fromServer.start();
        fromClient.start();
    }
    
    private void transferFromClient()throws Exception{
    	byte[] buffer = new byte[4096];
        int read = -1;
        // running is checked after each read, so a block read after stop is not forwarded.
        try{
            while( (read = clientReader.read(buffer)) !=-1&&running) {
                serverWriter.write(buffer, 0, read);
            }
        }finally{
            // Disconnecting the SSH client when one side ends also ends the other direction's read.
            ipClient.disconnect();
            transferEnd(false, true);
        }
    }
    
    private void transferFromServer() throws Exception {
        byte[] buffer = new byte[4096];
        int read = -1;
        try{
            while( (read = serverReader.read(buffer)) !=-1&&running) {
                clientWriter.write(buffer, 0, read);
            }
        }finally{
            ipClient.disconnect();
            // Closing the local socket ends the client direction's blocked read.
            clientSocket.close();
            transferEnd(true,false);
        }
    }
    
    /** 
     * Records the end of one direction; when both have ended, disconnects
     * and notifies listeners.
     * @param fromServer true if the server-to-client transfer ended
     * @param fromClient true if the client-to-server transfer ended
     * @throws Exception on disconnect failure
     */
    private synchronized void transferEnd(boolean fromServer, boolean fromClient)
    	throws Exception {
    	
    	// transferEnd is synchronized, so both relay threads update these flags in turn, and
    	// disconnect and notification happen once both directions have ended.
    	if(fromServer) fromServerEnd = true;
    	if(fromClient) fromClientEnd = true;
    	
        if(fromServerEnd && fromClientEnd){
            disconnect();
            fireServiceEnded();
        }
    }
	
	  /**
		 * Notifies listeners that the service has ended.
		 */

		public void fireServiceEnded() {
			if (listener != null) {
			    Iterator i = listener.iterator();
			    while (i.hasNext()) {
			        SshServiceEndListener current = (SshServiceEndListener) i.next();
			        // Each listener receives its own event object.
			        current.serviceEnded(new SshTunnelerEvent(this));
			    }
		}
	}

    /**
     * Adds a listener notified when the service ends.
     * 
     * @param listener listener to add
     */

    public void addServiceEndedListener(SshServiceEndListener listener) {
        if (this.listener != null){
        	this.listener.add(listener);
        }
    }

    /**
     * Removes a service end listener.
     * 
     * @param listener listener to remove
     */

    public void removeServiceEndedListener(SshServiceEndListener listener) {
    	if (this.listener != null){
    		this.listener.remove(listener);
    	}
    }    
    
    /**
     * Receives notification of the end of a tunnel connection.
     */
    interface SshServiceEndListener{
    	public void serviceEnded(SshTunnelerEvent event);
    }
    
    class SshTunnelerEvent{

        private SshTunnelerConnection source;
        
        SshTunnelerEvent(SshTunnelerConnection source){
            this.source = source;
        }
        
        public SshTunnelerConnection getSource(){
            return source;
        }
    }
}
