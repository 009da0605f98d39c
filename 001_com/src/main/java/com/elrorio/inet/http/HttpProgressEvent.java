package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * The jHttp fires events to HttpProgressListeners, implemented
 * by applications or objects interfacing with the jHttp
 * to keep track of the HTTP upload/download progress.
 *
 * <pre>
 * <font class="code">
 *
 * public class HttpProgress implements HttpProgressListener {
 *
 *  public HttpProgress() {
 *   Http http = new Http();
 *   try {
 *     http.addHttpProgressListener(this);
 *     HttpResponse response = http.getResponse("http://files.example/index.html");
 *     System.out.println(response.getBody());
 *   } catch (HttpException e) {
 *     System.err.println(e.getMessage());
 *   }finally{
 *     http.removeHttpProgressListener(this);
 *   }
 *  }
 *
 *  public void httpProgress(HttpProgressEvent event) {
 *   System.out.println("download progress --> " + event.getBytes());
 *  }
 *
 *  public static void main(String[] args) {
 *   new HttpProgress();
 *  }
 *
 * }
 *
 * </font></pre>
 * <p/>
 * The example above reports the HTTP download progress to the console
 * for a single request.
 * <p/>
 * HTTP upload progress may be tracked similar to the example above.
 * To track HTTP upload progress for an HTTP file upload:
 * <p/>
 * <pre>
 * <font class="code">
 * ...
 *
 * HttpFileUpload upload = new HttpFileUpload("http://files.example/upload.cgi");
 * try {
 *   http.addHttpProgressListener(this);
 *   upload.setFile("file", "server.zip", new java.io.File("inet.log"));
 *   HttpResponse response = http.getResponse(upload);
 *   System.out.println(response.getBody());
 * } catch (HttpException e) {
 *   System.err.println(e.getMessage());
 * }finally{
 *   http.removeHttpProgressListener(this);
 * }
 * ...
 *
 * public void httpProgress(HttpProgressEvent event) {
 *  if(event.getMode() == event.MODE_UPLOAD){
 *   System.out.println("upload progress --> " + event.getBytes());
 *  }
 * }
 *
 * </font>
 * </pre>
 */
public class HttpProgressEvent extends EventObject {

    // HTTP upload/download mode
    public static final int MODE_DOWNLOAD = 0;
    /**
     * Only these two mode values are defined; the constructor does not check that mode is one of
     * them.
     */
    public static final int MODE_UPLOAD = 1;
    private String url;
    /**
     * The count is a long, so values past 2,147,483,647 bytes fit.
     */
    private long bytes;

    // default download mode
    private int mode = MODE_DOWNLOAD;

    /**
     * url, bytes and mode are stored as given, and any int is accepted as mode.
     */
    public HttpProgressEvent(Object source, String url, long bytes, int mode) {
        // EventObject throws IllegalArgumentException when source is null.
        super(source);
        this.url = url;
        this.bytes = bytes;
        this.mode = mode;
    }

    /**
     * Returns the URL the progress event is reporting.
     */
    public String getURL() {
        return url;
    }

    /**
     * Returns the number of bytes transferred so far.
     */
    public long getBytes() {
        return bytes;
    }

    /**
     * Returns the current mode of the progress event, either MODE_DOWNLOAD
     * or MODE_UPLOAD.
     */
    public int getMode() {
        return mode;
    }
}
