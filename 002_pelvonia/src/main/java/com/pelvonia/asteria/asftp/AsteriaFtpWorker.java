/*
 * Runs one FTP session per socket work item, on state that all workers share. initializeStatic
 * builds the FtpConfigAdapter, routes its statistics file events to the static handlers, reads the
 * socket-exception flag and creates the flow notifier. run() then wraps each socket in an
 * FtpConnection on that shared config. stopRequestStatic closes connections but keeps config,
 * while terminateStatic disposes and clears it, after which run() returns at once.
 */
package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpConnection;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpFileListener;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUser;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.framework.Worker;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.net.SocketWorkInfo;

import java.io.File;

/****************************************************
 * 클래스 개요 : Asteria FTP 서비스 Worker 클래스 
 ****************************************************/
public class AsteriaFtpWorker extends Worker {

	private static FtpConfigAdapter config;
	private static FlowServiceNotifier _flowService;
	private static final String PROP_IGNORE_SOCKET_EXCEPTION = "ftpservice.ignore.socketexception";
	private static boolean _ignoreSocketException = false;

    /**
     * Builds the shared server state once for all workers. If the adapter constructor throws, the
     * exception is logged, config stays null and run() serves nothing.
     */
    public static void initializeStatic(WorkerManager wman) throws Exception {
        try {
            config = new FtpConfigAdapter();
            // The anonymous listener forwards each callback to the matching static handler, so
            // uploads reach the flow notifier while downloads and deletes are only logged.
            config.getStatistics().setFileListener(new FtpFileListener() {
            
                public void notifyDelete(File file,  FtpUser user) {
                    fileDeleted(file, user);
                }
                
                public void notifyDownload(File file, FtpUser user) {        
                    fileDownloaded(file, user);
                }
                
                public void notifyUpload(File file, FtpUser user) {
                    fileUploaded(file, user);                   
                }

            });
        } catch (Exception e) {
            FtpLogger.instance.error("FTP configuration could not be loaded", e);
        }       
        
        // Stays "false" if a security manager denies the property read. Boolean.valueOf then
        // yields true only for "true" in any letter case, so "TRUE" gives true and "yes" gives
        // false.
        String ignoreSocketException = "false";
        try {
        	ignoreSocketException = System.getProperty(PROP_IGNORE_SOCKET_EXCEPTION, "false");
        }
        catch(SecurityException ignore) {
        }
        _ignoreSocketException = Boolean.valueOf(ignoreSocketException);
        
        _flowService = new FlowServiceNotifier(config, FtpLogger.instance);
    }

    public static void stopRequestStatic(WorkerManager wman) {
        if(config != null) {
            config.closeAllConnections();
        }
    }

    /**
     * Setting config to null makes later run() calls return without serving.
     */
    public static void terminateStatic(WorkerManager wman) {
        if(config != null) {
            config.dispose();
            config = null; 
        }
    }
    
    /***************************************************************
     * 메소드 개요 : 파일 Upload이 일어날때 Trigger넣는 작업 위한 함수
     **************************************************************/
    private static void fileUploaded(File file, FtpUser user) {
        FtpLogger.instance.info( "File " + file.getName() + " uploaded");
        _flowService.notifyFileUpload(user, file);
    }

    private static void fileDownloaded(File file, FtpUser user) {
        FtpLogger.instance.info("File " + file.getName() + " downloaded");
    }

    private static void fileDeleted(File file, FtpUser user) {
        FtpLogger.instance.info("File " + file.getName() + " deleted");
    }
    
    @Override
    public void run(WorkInfo winfo) {
        if (config == null)
            return;
        // The cast requires socket-based work info; any other WorkInfo throws ClassCastException.
        // The socket-exception flag is set before run(), and run() is called directly, so the
        // session runs on this worker's thread.
        FtpConnection connection = new FtpConnection(config, ((SocketWorkInfo) winfo).getSocket());
        connection.setIgnoreSocketException(_ignoreSocketException);
        connection.run();
    }
 
}
