package com.pelvonia.asteria.config.asmon;

/**
 * Plain holder for monitor settings. Every value, ports and the receive timeout included, is kept
 * as text with no parsing or checking, so whoever reads a value must convert and validate it.
 * Setters store whatever they are given, null included.
 */
public class ASMonConfigurationInformation{

	/**
	 * Every field starts as the empty string, so a getter returns "" rather than null until its
	 * setter runs. Interning a literal yields the same pooled instance the literal already is, so
	 * all these fields share one empty string.
	 */
	private String _type				 = "".intern();
    private String _typeStop             = "".intern();
	private String _typeSecondary		 = "".intern();
	
	private String _notificationServer	 = "".intern();
	/**
	 * The port is text like every other field, so a non-numeric value is accepted and only fails
	 * wherever a caller converts it.
	 */
	private String _notificationPort	 = "".intern();
	private String _notificationFrom     = "".intern();
	private String _notificationTo       = "".intern();
	private String _notificationSubject  = "".intern();

	private String _sendUrl              = "".intern();
	private String _recvUrl              = "".intern();
	/**
	 * Timeout and unit are stored apart and never checked against each other; a reader must
	 * combine both to get a duration.
	 */
	private String _recvTimeout          = "".intern();
	private String _recvUnit             = "".intern();

	private String _servName             = "".intern();
	private String _servDispName         = "".intern();
	/**
	 * This port is stored and readable, but toString does not list it.
	 */
	private String _moniconPort          = "".intern();
	
    private String _menuUtilUrl         = "".intern();
    private String _menuUtilParam       = "".intern();
    private String _menuUtilDirectory   = "".intern();
    private String _menuHelpUrl         = "".intern();
    
    private String _vmloaderVMPath      = "".intern();
    private String _vmloaderClassPath 	= "".intern();
    private String _vmloaderMainClass  	= "".intern();
    
	public ASMonConfigurationInformation(){
	    // Fields are already set by their declarations, so this constructor adds no extra state.
	    super();
	}

	/**
	 * ASMon Type Getter Function.
	 * @return java.lang.String
	 */
	public String getType(){
	    return _type;
	}

    /**
     * ASMon Stop Type Getter Function.
     * @return java.lang.String
     */
    public String getTypeStop(){
        return _typeStop;
    }

	/**
     * ASMon Secondary Type Getter Function.
     * @return java.lang.String
     */
    public String getTypeSecondary(){
	    return _typeSecondary;
	}

	
	/**
	 * Notification Mail Server Address Getter Function.
	 * @return java.lang.String
	 */
	public String getNotificationServer(){
	    return _notificationServer;
	}

	/**
	 * Notification Mail Server Port Getter Function.
	 * @return java.lang.String
	 */
	public String getNotificationPort(){
	    return _notificationPort;
	}

	/**
	 * Notification Mail From Address Getter Function.
	 * @return java.lang.String
	 */
	public String getNotificationFrom(){
	    return _notificationFrom;
	}

	/**
	 * Notification Mail To Address Getter Function.
	 * @return java.lang.String
	 */
	public String getNotificationTo(){
	    return _notificationTo;
	}

	/**
	 * Notification Mail Subject Getter Function.
	 * @return java.lang.String
	 */
	public String getNotificationSubject(){
	    return _notificationSubject;
	}
	
	/**
	 * 무장애통신 ASMon 전송시 사용할 Url Getter Function.
	 * @return java.lang.String
	 */
	public String getSendUrl(){
	    return _sendUrl;
	}

	/**
	 * 무장애통신 ASMon 수신시 사용할 Url Getter Function.
	 * @return java.lang.String
	 */
	public String getRecvUrl(){
	    return _recvUrl;
	}

	/**
	 * 무장애통신 ASMon 수신 Timeout Getter Function.
	 * @return java.lang.String
	 */
	public String getRecvTimeout(){
	    return _recvTimeout;
	}

	/**
	 * 무장애통신 ASMon 수신 Timeout 단위 Getter Function.
	 * @return java.lang.String
	 */
	public String getRecvUnit(){
	    return _recvUnit;
	}
	
    /**
     * Service Name Getter Function.
     * @return java.lang.String
     */
    public String getServiceName(){
        return _servName;
    }

    /**
     * Service Display Name Getter Function.
     * @return java.lang.String
     */
    public String getServiceDispName(){
        return _servDispName;
    }

    /**
     * moniConPort Getter Function.
     * @return java.lang.String
     */
    public String getMoniConPort(){
        return _moniconPort;
    }
	
    /**
     * Utility Menu URL Getter Function.
     * @return java.lang.String
     */
    public String getMenuUtilUrl(){
        return _menuUtilUrl;
    }

    /**
     * Utility Menu Parameter Getter Function.
     * @return java.lang.String
     */
    public String getMenuUtilParam(){
        return _menuUtilParam;
    }

    /**
     * Utility Menu Execute Directory Getter Function.
     * @return java.lang.String
     */
    public String getMenuUtilDirectory(){
        return _menuUtilDirectory;
    }

    /**
     * Help Menu URL Getter Function.
     * @return java.lang.String
     */
    public String getMenuHelpUrl(){
        return _menuHelpUrl;
    }

    /**
     * getVMLoaderVMPath
     * @return java.lang.String
     */ 
    public String getVMLoaderVMPath(){
    	return _vmloaderVMPath;
    }
    
    /**
     * getVMLoaderClassPath
     * @return java.lang.String
     */
    public String getVMLoaderClassPath(){
    	return _vmloaderClassPath;
    }

    /**
     * getVMLoaderMainClass
     * @return java.lang.String
     */
    public String getVMLoaderMainClass(){
    	return _vmloaderMainClass;
    }
    
	/**
	 * ASMon Type Setter Function.
	 * @param type String
	 */
	public void setType (String type){ 
		// No trimming or validation; an empty or null type is stored exactly as given.
		_type = type;
	}

    /**
     * ASMon Stop Type Setter Function.
     * @param stop String
     */
    public void setTypeStop (String stop){ 
        _typeStop = stop;
    }

    /**
     * ASMon Secondary Type Setter Function.
     * @param secondary String
     */
    public void setTypeSecondary (String secondary){ 
        _typeSecondary = secondary;
    }

	/**
	 * Mail Server Address Setter Function.
	 * @param server String
	 */
	public void setNotificationServer (String server){ 
		_notificationServer = server;
	}

	/**
	 * Mail Server Port Setter Function.
	 * @param port String
	 */
	public void setNotificationPort (String port){ 
		_notificationPort = port;
	}
	
    /**
     * Mail From Address Setter Function.
     * @param from String
     */
    public void setNotificationFrom (String from){ 
        _notificationFrom = from;
    }
	
    /**
     * Mail To Address Setter Function.
     * @param to String
     */
    public void setNotificationTo (String to){ 
        _notificationTo = to;
    }

    /**
     * Mail Subject Setter Function.
     * @param subject String
     */
    public void setNotificationSubject (String subject){ 
        _notificationSubject = subject;
    }
	
	/**
	 * 무장애통신 ASMon 전송시 사용할 Url Setter Function.
	 * @param url String
	 */
	public void setSendUrl(String url){ 
		_sendUrl = url;
	}		

	/**
	 * 무장애통신 ASMon 수신시 사용할 Url Setter Function.
	 * @param url String
	 */
	public void setRecvUrl(String url){ 
		_recvUrl = url;
	}		

	/**
	 * 무장애통신 ASMon 수신 Timeout Setter Function.
	 * @param timeout String
	 */
	public void setRecvTimeout(String timeout){ 
		_recvTimeout = timeout;
	}		
	
    /**
     * 무장애통신 ASMon 수신 Timeout 단위 Setter Function.
     * @param unit String
     */
    public void setRecvUnit(String unit){ 
        _recvUnit = unit;
    }       

    /**
     * Service Name Setter Function.
     * @param name java.lang.String
     */
    public void setServiceName(String name){
        _servName = name;
    }
    
    /**
     * Service Display Name Setter Function.
     * @param dispName java.lang.String
     */
    public void setServiceDispName(String dispName){
        _servDispName = dispName;
    }
    
    /**
     * moniConPort Setter Function.
     * @param port java.lang.String
     */
    public void setMoniConPort(String port){
        _moniconPort = port;
    }

    /**
     * Utility Menu URL Setter Function.
     * @param utilUrl java.lang.String
     */
    public void setMenuUtilUrl(String utilUrl){
        _menuUtilUrl = utilUrl;
    }

    /**
     * Utility Menu Parameter Setter Function.
     * @param utilParam java.lang.String
     */
    public void setMenuUtilParam(String utilParam){
        _menuUtilParam = utilParam;
    }

    /**
     * Utility Menu Execute Directory Setter Function.
     * @param utilDirectory java.lang.String
     */
    public void setMenuUtilDirectory(String utilDirectory){
        _menuUtilDirectory = utilDirectory;
    }

    /**
     * Help Menu URL Setter Function.
     * @param helpUrl java.lang.String
     */
    public void setMenuHelpUrl(String helpUrl){
        _menuHelpUrl = helpUrl;
    }

	/**
     * setVMLoaderVMPath
	 * @param vmPath java.lang.String
	 */
	public void setVMLoaderVMPath(String vmPath){
		_vmloaderVMPath = vmPath;
	}

	/**
	 * setVMLoaderClassPath
	 * @param classPath java.lang.String
	 */
	public void setVMLoaderClassPath(String classPath){
		_vmloaderClassPath = classPath;
	}

	/**
	 * setVMLoaderMainClass
	 * @param mainClass java.lang.String
	 */
	public void setVMLoaderMainClass(String mainClass){
		_vmloaderMainClass = mainClass;
	}

	/**
	 * Builds one line that lists the fields in declaration order, each as "name = value, ", with
	 * the separator also after the last field. A null field prints as "null". With only type set
	 * to "A", the result begins "_type = A, _typeStop = , _typeSecondary = , ".
	 */
	public String toString(){
		String s = "".intern();
		
        s += ("_type = ".intern()+_type+", ".intern());
        s += ("_typeStop = ".intern()+_typeStop+", ".intern());
        s += ("_typeSecondary = ".intern()+_typeSecondary+", ".intern());
		
        s += ("_notificationServer = ".intern()+_notificationServer+", ".intern());
        s += ("_notificationPort = ".intern()+_notificationPort+", ".intern());
        s += ("_notificationFrom = ".intern()+_notificationFrom+", ".intern());
        s += ("_notificationTo = ".intern()+_notificationTo+", ".intern());
        s += ("_notificationSubject = ".intern()+_notificationSubject+", ".intern());
		
		s += ("_sendUrl = ".intern()+_sendUrl+", ".intern());
		s += ("_recvUrl = ".intern()+_recvUrl+", ".intern());
		s += ("_recvTimeout = ".intern()+_recvTimeout+", ".intern());
		s += ("_recvUnit = ".intern()+_recvUnit+", ".intern());
		
        s += ("_servName = ".intern()+_servName+", ".intern());
        s += ("_servDispName = ".intern()+_servDispName+", ".intern());

        s += ("_menuUtilUrl = ".intern()+_menuUtilUrl+", ".intern());
        s += ("_menuUtilParam = ".intern()+_menuUtilParam+", ".intern());
        s += ("_menuUtilDirectory = ".intern()+_menuUtilDirectory+", ".intern());
        s += ("_menuHelpUrl = ".intern()+_menuHelpUrl+", ".intern());        
        
        s += ("_vmloaderVMPath = ".intern()+_vmloaderVMPath+", ".intern());
        s += ("_vmloaderClassPath = ".intern()+_vmloaderClassPath+", ".intern());
        s += ("_vmloaderMainClass = ".intern()+_vmloaderMainClass+", ".intern());        
        
		return s;
	}
	
}
