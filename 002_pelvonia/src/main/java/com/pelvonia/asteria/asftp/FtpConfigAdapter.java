/*
 * Supplies the embedded FTP server with its configuration and shared services. The constructor
 * builds the log adapter, connection service, IP restrictor, bounded message queue, loopback
 * address, statistics, status and FtpConfiguration. Getters for administrator settings delegate to
 * FtpConfiguration, which reloads its stored resource when it changes, while scheduler interval,
 * thread count and server port are fixed. closeAllConnections and dispose form the shutdown path,
 * called from the worker's stop and terminate hooks.
 */
package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.asftp.ftpserver.io.Logger;
import com.pelvonia.asteria.asftp.ftpserver.server.IpRestrictor;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.ConnectionService;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpConfig;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpStatistics;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpStatus;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.usermanager.UserManager;
import com.pelvonia.asteria.asftp.ftpserver.util.AsyncMessageQueue;

import java.net.InetAddress;

/****************************************************
 * 클래스 개요 :  FTP 서버에 필요한 설정과 서비스 객체를 제공하는 어댑터
 ****************************************************/
public class FtpConfigAdapter implements FtpConfig {
    private ConnectionService connectionService;
    private LogAdapter logAdapter;
    private IpRestrictor ipRestrictor;
    private AsyncMessageQueue messageQueue;
    private InetAddress localhost;
    private FtpStatistics statistics;
    private FtpStatus status;
    
    /**
     * Field initializers run before the constructor body, so the user manager receives this while
     * every other field is still null.
     */
    private UserManagerAdapter userManager = new UserManagerAdapter(this, FtpLogger.instance);
    private FtpConfiguration ftpConfig;


    public FtpConfigAdapter() throws Exception {
        // create log  adapter
        logAdapter = new LogAdapter();
        // logAdapter is assigned before the objects that receive this are built, so getLogger is
        // already non-null if they call it.
        connectionService = new ConnectionService(this);
        ipRestrictor = new IpRestrictor();
        messageQueue = new AsyncMessageQueue();
        // The queue is capped at 4096 entries.
        messageQueue.setMaxSize(4096);
        // getByName(null) resolves the loopback address; an UnknownHostException here escapes the
        // constructor.
        localhost = InetAddress.getByName(null);
        statistics = new FtpStatistics(this) ;
        status =  new FtpStatus();
        ftpConfig = new FtpConfiguration(); 
    }
    
    /**
     * Nulls connectionService after disposing it, so a repeated call or a later dispose skips it,
     * and getConnectionService then returns null.
     */
    void closeAllConnections(){
        if (connectionService != null){
            logAdapter.info("Closing connection service.");
            connectionService.dispose();
            connectionService = null;
        }
    }

    // implementations of interface methods
    public void dispose() {
        // Unlike closeAllConnections, this keeps the references; the log adapter is closed last so
        // the earlier closing messages can still be written.
        if(connectionService != null) {
            logAdapter.info("Closing connection service.");
            connectionService.dispose();
        }
        
        if(userManager != null) {
            logAdapter.info("Closing user manager.");
            userManager.dispose();
        }
        
        if(messageQueue != null) {
            logAdapter.info("Closing message queue.");
            messageQueue.dispose();
        }
        
        if(logAdapter != null) {
            logAdapter.info("Closing log file.");
            logAdapter.dispose();
        }
    }
    
    public ConnectionService getConnectionService() {
        return connectionService;
    }
    
    /**
     * Each delegating getter triggers FtpConfiguration's change check, so a value may differ
     * between calls once the stored configuration is edited.
     */
    public int getDefaultIdleTime() {
        return ftpConfig.getIdleTimeout();
    }
    
    public IpRestrictor getIpRestrictor(){
        return ipRestrictor;
    }
    
    public Logger getLogger() {
        return logAdapter;
    }
    
    public int getMaxAnonymousLogins() {
        return ftpConfig.getMaximumAnonymousLogins();
    }
    
    public int getMaxConnections() {
        return ftpConfig.getMaximumConnections();
    }
    
    public AsyncMessageQueue getMessageQueue() {
        return messageQueue;
    }
    
    public int getSchedulerInterval() {
        return 60;
    }
    
    public InetAddress getSelfAddress() {
        return localhost;
    }
    
    public String getPassiveAddress() {
        return ftpConfig.getPassiveAddress();
    }
    
    public InetAddress getServerAddress() {
        return null;
    }
    
    /**
     * Fixed at 21 rather than read from FtpConfiguration.
     */
    public int getServerPort() {
        return 21;
    }
    
    public FtpStatistics getStatistics() {
        return statistics;
    }
    
    public FtpStatus getStatus() {
        return status;
    }
    
    /*****************************************
     * 함수 개요 : System의 os 이름 읽어오기
     * 	return 값은 string으로 해당 os 이름을 return한다. 
     ****************************************/
    public String getSystemName() {
        // A null property yields "UNKNOWN"; otherwise the name is upper-cased and spaces become
        // hyphens, so "Windows 10" becomes "WINDOWS-10".
        String systemName = System.getProperty("os.name");
        if(systemName == null) {
            systemName = "UNKNOWN";
        }
        else {
            systemName = systemName.toUpperCase();
            systemName = systemName.replace(' ', '-');
        }
        return systemName;
    }
    
    
    public int getThreadCount() {
        return 5;
    }
    
    public UserManager getUserManager() {
        return userManager;
    }
    
    public boolean isAnonymousLoginAllowed() {
        return ftpConfig.isAllowAnonymousLogin();
    }
    
    public FtpConfiguration getFtpConfiguration(){
    	return ftpConfig;
    }

	public String getAnonymousHome() {
	    return ftpConfig.getAnonymousHome();
    }

	public int getActiveSourcePort() {
	    return ftpConfig.getActiveSourcePort();
    }

	public int getPassiveListenPortHigh() {
	    return ftpConfig.getPassiveListenPortHigh();
    }

	public int getPassiveListenPortLow() {
	    return ftpConfig.getPassiveListenPortLow();
    }

	public String getDefaultGroup() {
	    return ftpConfig.getDefaultGroup();
    }
 
     /**
      * Going through getFtpConfiguration reaches the same ftpConfig field that the other
      * delegating getters use.
      */
     public String getVirtualRootDirectoryName() {
         return getFtpConfiguration().getVirtualRootDirectoryName();
     }
}
