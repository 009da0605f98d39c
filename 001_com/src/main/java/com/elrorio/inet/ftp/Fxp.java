package com.elrorio.inet.ftp;

import com.elrorio.util.StringTools;
import com.elrorio.util.regex.JDKMatcherFactory;
import com.elrorio.util.regex.Matcher;
import com.elrorio.util.regex.MatcherFactory;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Pairs a PASV on the source with a PORT on the destination so the two servers open the data
 * connection between themselves. Listener events report the start and end of each file.
 */
public class Fxp {
	private Vector listeners = new Vector();
	private final static MatcherFactory REGEX_FACTORY = new JDKMatcherFactory();
	
	public Fxp() {
	}
	
	/**
	 * Adds a listener. The listener will receive transfer events from this transfer session. 
	 * @param listener the listener to add.
	 */
	public void addFxpListener(FxpListener listener) {
		// Copy-on-write: a new vector is built and then swapped in, so add and remove never change
		// a vector that another thread may be walking.
		final Vector listeners = (Vector) this.listeners.clone();
		listeners.addElement(listener);
		synchronized (this) {
			this.listeners = listeners;
		}
	}

	/**
	 * Removes a listener from this transfer session.
	 * @param listener the listener to remove.
	 */
	public void removeFxpListener(FxpListener listener) {
		// Removing a listener that was never added returns without copying.
		if(!listeners.contains(listener)){ return;}
		final Vector listeners = (Vector)this.listeners.clone();		
		listeners.removeElement(listener);
		synchronized (this) {
			this.listeners = listeners;
		}
	}

	private void connect(Ftp source, Ftp destination) throws FtpException {
		if (!source.isConnected()) {
			source.connect();
		}
		if (!destination.isConnected()) {
			destination.connect();
		}
	}
	
	/**
	 * Recursively copies dir, taken relative to both current directories, with all its files and
	 * subdirectories. Both working directories are restored in finally even on failure, and a
	 * caught FtpException is rethrown only after that.
	 */
	public void transferDir(Ftp source, Ftp destination, String dir) throws FtpException {
		connect(source, destination);
		
		FtpException error = null;
		String currentSourceDir = source.getDir();
		String currentDestDir = destination.getDir();
		
		source.setDir(dir);
		// makeDir failures are ignored so an existing destination directory does not stop the
		// copy.
		try {
			destination.makeDir(dir);
		} catch (Exception e) {
			// ignore this
		}
		
		try {
			destination.setDir(dir);
			Enumeration listing = source.getDirListing();
			while (listing.hasMoreElements()) {
				FtpFile file = (FtpFile)listing.nextElement();
				if (!file.isDirectory()) {
					transfer(source, destination, file.getFilename());
				} else {
					// Subdirectory names are relative to dir, which is now current on both sides.
					transferDir(source, destination, file.getFilename());
				}
			}
		} catch (FtpException fe) {
		  	error = fe;
		} finally {
			source.setDir(currentSourceDir);
			destination.setDir(currentDestDir);
		}
		
		if (error != null) {
		  	throw error;
		}
	}
	
	
	/**
	 * Transfers a file using FXP.
	 * @param source Ftp object source.
	 * @param destination Ftp object destination.
	 * @param filename Name of file to be transfered.
	 */
	public void transfer(Ftp source, Ftp destination, String filename) throws FtpException{
		connect(source, destination);
		
		fireFxpStart(source,destination, filename);
		
		// Sending PASV command
		String pasvr = source.issueCommand("PASV");
		
		
		// getting the  data ports from source server.
		StringTokenizer st = new StringTokenizer(pasvr);
		// Assumes the address is the fifth whitespace token of the PASV reply. For "227 Entering
		// Passive Mode (192,168,1,2,19,137)." it is "(192,168,1,2,19,137).". A shorter reply
		// throws NoSuchElementException.
		for (int i = 0; i < 4; i++) {
			// throw away the first 4 tokens
			st.nextToken();
		}
		
		String pasvnumber = st.nextToken();
		// Drops the first character and everything from the last ')', leaving
		// "192,168,1,2,19,137": the host plus port 19*256+137 = 5001. Without a ')' this throws.
		pasvnumber = pasvnumber.substring(1, pasvnumber.lastIndexOf(")"));
		
		// sending the command in this format PORT h,h,h,h,p,p
		destination.issueCommand("PORT " + pasvnumber);
		
		// start transfer
		FxpRetr srcThread = new FxpRetr(this, source, destination, filename);
		srcThread.start();
	    
	    FxpStor dstThread = new FxpStor(this, source, destination, filename);
	    dstThread.start();
	            
	    // wait until the destination side has finished storing the file
	    while (dstThread.isAlive()) {
	    	// Polls every 100 ms and ignores interruptions. Only the destination thread is awaited
	    	// before the end event fires.
	    	try {
	    		Thread.sleep(100);
        	} catch (Exception e) {
        		// ignore it
        	}
	    }
	    
	    fireFxpEnd(source,destination, filename);
	}
	
	/**
	 * Transfers multiple files using regex.
	 * @param source Source Ftp object
	 * @param destination Destination Ftp object
	 * @param filter Filter for file names
	 */
	public void mtransfer(Ftp source, Ftp destination, String filter) throws FtpException{
		// get the regex
		Matcher regex = createRegex(filter);
		
		// Only the source's current directory is scanned, and subdirectories are skipped. The
		// listing is read before transfer calls connect, so the source must already be connected.
		Enumeration files = source.getDirListing();
		while(files.hasMoreElements()){
			FtpFile file = (FtpFile)files.nextElement();
			String filename = file.getFilename();
			if (!file.isDirectory() && regex.matches(filename)) {
				transfer(source, destination, filename);
			}
		}
	}
	
	/**
	 * Fires the event when a FXP transfer starts
	 * @param source Source Ftp object
	 * @param destination Destination Ftp object
	 * @param filename Name of file to be transfered.
	 */
	protected void fireFxpStart(Ftp source, Ftp destination, String filename){
		// Listeners run on the calling thread in the order they were added. An exception from one
		// stops the rest.
		FxpStartEvent event  = new FxpStartEvent(source,destination, filename);
		for(int i =0; i < listeners.size();i++){
			((FxpListener)listeners.elementAt(i)).fxpStart(event);
		}
	}
	
	/**
	 * Fires the event when a FXP transfer end
	 * @param source Source Ftp object
	 * @param destination Destination Ftp object
	 * @param filename Name of file to be transfered.
	 */
	protected void fireFxpEnd(Ftp source, Ftp destination, String filename){
		FxpEndEvent event  = new FxpEndEvent(source,destination, filename);
		for(int i =0; i < listeners.size();i++){
			((FxpListener)listeners.elementAt(i)).fxpEnd(event);
		}
	}
	
	/**
	 * Fires the event, when a Fxp transfer fails
	 * @param source Source Ftp object
	 * @param destination Destination Ftp object
	 * @param filename Name of file to be transfered.
	 * @param ex the failure exception.
	 */
	protected void fireFxpFailed(Ftp source, Ftp destination, String filename, Exception ex){
		FxpFailedEvent event = new FxpFailedEvent(source,destination, filename, ex);
		for(int i =0; i < listeners.size();i++){
			((FxpListener)listeners.elementAt(i)).fxpFailed(event);
		}
	}
    
    private Matcher createRegex(String filter) throws FtpException {
        try {
            // A filter that StringTools.isValidString rejects falls back to Matcher.POSITIVE. A
            // pattern the factory cannot compile is wrapped in FtpException.
            return (StringTools.isValidString(filter)) ? REGEX_FACTORY.matcherFor(filter) : Matcher.POSITIVE;
        }
        catch (Exception e) {
            throw new FtpException(e);
            
        }
    }
}
