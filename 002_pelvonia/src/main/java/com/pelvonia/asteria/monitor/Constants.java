/*
 * Holds string constants for the monitor: property names for ports and process settings, X-ACF
 * header names for status, command, option and result, result words, command names and service
 * names. BasicCommandProvider compares incoming commands against COMMAND_SHUTDOWN and COMMAND_GC
 * with equals and answers with RESULT_OK, so the exact spelling and case of these strings matter.
 */
package com.pelvonia.asteria.monitor;

/**
 * 모니터에서 사용하는 상수들 <br>
 */
public class Constants {
    public static final String            VERSION           = "1610"; // 버전정보
    
    /**
     * XML parser의 클래스명 <br>
     */
    public static final String SAXPARSER = "org.apache.xerces.parsers.SAXParser";

    public static final String MONITOR_NAMESPACE = "http://www.pelvonia.com/asteria/monitor";
    public static final String MONITOR_PROPERTY_SELF = "asteria.monitor.self";
    public static final String MONITOR_PROPERTY_SERVER_PORT = "asteria.monitor.port.server"; // 서버포트
    public static final String MONITOR_PROPERTY_CLIENT_PORT = "asteria.monitor.port.client"; // 프로세스 컨트롤 포트
    public static final String MONITOR_PROPERTY_PROCESS_NAME = "asteria.monitor.process.name";
    public static final String MONITOR_PROPERTY_USELOGSERVER = "asteria.monitor.uselogserver";
    
    public static final String SYSTEM_PROPERTY_STDERR_ENCODING = "stderr.encoding";
    public static final String SYSTEM_PROPERTY_STDOUT_ENCODING = "stdout.encoding";

    public static final String HEADER_STATUS        = "X-ACF-Status";
    public static final String HEADER_COMMAND       = "X-ACF-Command";
    public static final String HEADER_OPTION        = "X-ACF-Option";
    public static final String HEADER_RESULT        = "X-ACF-Result";
    
    /**
     * BasicCommandProvider returns RESULT_OK for the two commands it handles itself; any other
     * result comes from its delegate or is null.
     */
    public static final String RESULT_OK            = "OK";
    public static final String RESULT_ERROR         = "Error";
    public static final String RESULT_UNKNOWN       = "Unknown";
    
    /**
     * Control commands are lower-case; several share their text with the process servant commands
     * below, but the stop request differs in case ("stoprequest" against "stopRequest"), so the
     * two sets cannot be swapped under a case-sensitive comparison.
     */
    public static final String CONTROL_COMMAND_START   = "start";
    public static final String CONTROL_COMMAND_STOP    = "stop";
    public static final String CONTROL_COMMAND_STOPREQUEST = "stoprequest";
    public static final String CONTROL_COMMAND_RESTART = "restart";
    public static final String CONTROL_COMMAND_KILL    = "kill";
    public static final String CONTROL_COMMAND_STATUS  = "status";
    public static final String CONTROL_COMMAND_SHUTDOWN = "shutdown";
    public static final String CONTROL_COMMAND_LIST = "list";
    public static final String CONTROL_COMMAND_GC = "gc";
    public static final String CONTROL_COMMAND_LOGLEVEL = "loglevel";
    public static final String CONTROL_COMMAND_RELOADLOGSETTING = "reloadlogsetting";
    public static final String CONTROL_COMMAND_SEND = "send";
    public static final String CONTROL_COMMAND_MONITOR = "monitor";
    public static final String CONTROL_COMMAND_MONITORSTATE = "monitorstate";
    public static final String CONTROL_COMMAND_RECONFIG = "reconfig";

    public static final String PROCESS_SERVANT_COMMAND_START   = "start";
    public static final String PROCESS_SERVANT_COMMAND_STOP    = "stop";
    public static final String PROCESS_SERVANT_COMMAND_STOPREQUEST = "stopRequest";
    public static final String PROCESS_SERVANT_COMMAND_STATUS  = "status";
    public static final String PROCESS_SERVANT_COMMAND_GC      = "gc";
    public static final String PROCESS_SERVANT_COMMAND_LOGLEVEL = "loglevel";
    public static final String PROCESS_SERVANT_COMMAND_RELOADLOGSETTING = "reloadlogsetting";
    public static final String PROCESS_SERVANT_COMMAND_SEND    = "send";
    public static final String PROCESS_SERVANT_COMMAND_MONITOR = "monitor";
    public static final String PROCESS_SERVANT_COMMAND_MONITORSTATE = "monitorstate";
    public static final String PROCESS_SERVANT_COMMAND_LIST = "list";

    public static final String MEMBER_COMMAND_GETGROUPNO = "getGroupNo";
    
    /**
     * These upper-case words differ from the lower-case control commands, so "GC" and "gc" are
     * distinct strings under equals, and BasicCommandProvider recognizes only the upper-case
     * COMMAND_SHUTDOWN and COMMAND_GC.
     */
    public static final String COMMAND_NOP = "NOP";
    public static final String COMMAND_STATUS = "STATUS";
    public static final String COMMAND_SHUTDOWN = "SHUTDOWN";
    public static final String COMMAND_GC = "GC";
    
    
    /**
     * Service names are mixed-case, with SFTPService keeping its acronym upper-case unlike
     * FtpService, so lookups by these exact strings must match that spelling.
     */
    public static final String SERVICE_NAME_INTERNAL_DATA_STORAGE = "InternalDataStorage";
    public static final String SERVICE_NAME_FLOW_METRICS_DATA_STORAGE = "FlowMetricsDataStorage";
    public static final String SERVICE_NAME_FTP_SERVICE = "FtpService";
    public static final String SERVICE_NAME_SFTP_SERVICE = "SFTPService";
    

    /**
     * The private constructor stops instantiation; the class only serves its static fields.
     */
    private Constants() { }
}
