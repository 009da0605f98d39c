/*
 * Immutable notification that a file was uploaded, holding the file name, remote path, local path,
 * size and elapsed time. accept passes it to the listener's upload method unless the listener is
 * null, and toString turns the fields into a one-line summary.
 */
package com.elrorio.inet.ftp;

public class FtpUploadEvent extends FtpEvent{

    private final String filename;

    private final String path;
    
    private final String localPath;

    private final long size;
    
    private final long time; 
    
    public FtpUploadEvent(Object source, final String filename, final String path, final String localPath, long size, long time){
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }
    
    public String getLocalPath() {
        return localPath;
    }
    
    public long getSize(){
    	return size;
    }
    
    public long getTime(){
    	return time;
    }
    
    public void accept(FtpListener listener) {
        if (listener != null)
        	listener.upload(this);
    }
    
    /**
     * For example, filename "a.txt", size 100, time 5 and path "/in" give "Uploaded file a.txt,
     * 100 bytes in 5 ms. to remote directory path /in".
     */
    public String toString() {
        return "Uploaded file "+filename+", "+size+" bytes in "+time+" ms. to remote directory path "+path;
    }
}
