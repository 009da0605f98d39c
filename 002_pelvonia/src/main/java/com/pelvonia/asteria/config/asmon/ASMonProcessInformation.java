package com.pelvonia.asteria.config.asmon;

/**
 * Settings for one monitored process. It holds identity values, flags kept as text, and two
 * parallel command groups, one for starting the process and one for shutting it down. Nothing is
 * parsed or checked here.
 */
public class ASMonProcessInformation{

    /**
     * Fields start as "", so getters return "" until set. The serviceid and id pair is what
     * ASMonProcessesInformation matches on. Its lookups call equals on the stored values, so
     * neither may be null once the entry is in that list.
     */
    private String _service              = "".intern();
    private String _serviceid            = "".intern();
    private String _id                   = "".intern();
    private String _debug                = "".intern();
    /**
     * Enable is the one value ASMonProcessesInformation can change after entries are added,
     * through setProcessEnable.
     */
    private String _enable               = "".intern();
    private String _external             = "".intern();

	/**
	 * The execute and shutdown groups mirror each other, except that only execute has a working
	 * directory.
	 */
	private String _executeCommand       = "".intern();
    private String _executeEnvironment   = "".intern();
    private String _executeClass         = "".intern();
    private String _executeOptions       = "".intern();
    private String _executeArgs          = "".intern();
    private String _executeDirectory     = "".intern();
            
	private String _shutdownCommand      = "".intern();
    private String _shutdownEnvironment  = "".intern();
    private String _shutdownClass        = "".intern();
    private String _shutdownOptions      = "".intern();
    private String _shutdownArgs         = "".intern();

    private String _frameworkConf    = "".intern();
    private String _frameworkOptions = "".intern();
    
	public ASMonProcessInformation(){
	    super();
	}

	/**
	 * Execute Command Getter Function.
	 * @return java.lang.String
	 */
	public String getExecuteCommand(){
	    return _executeCommand;
	}

	/**
	 * Execute Command Environment Getter Function.
	 * @return java.lang.String
	 */
	public String getExecuteEnvironment(){
	    return _executeEnvironment;
	}

	/**
	 * Execute Class Getter Function.
	 * @return java.lang.String
	 */
	public String getExecuteClass(){
	    return _executeClass;
	}

	/**
	 * Execute JVM Options Getter Function.
	 * @return java.lang.String
	 */
	public String getExecuteOptions(){
	    return _executeOptions;
	}

	/**
	 * Execute Program Arguments Getter Function.
	 * @return java.lang.String
	 */
	public String getExecuteArgs(){
	    return _executeArgs;
	}

	/**
	 * Execute Program Working Directory Getter Function.
	 * @return java.lang.String
	 */
	public String getExecuteDirectory(){
	    return _executeDirectory;
	}

	/**
	 * ShutDown Command Environment Getter Function.
	 * @return java.lang.String
	 */
	public String getShutdownEnvironment(){
	    return _shutdownEnvironment;
	}

	/**
	 * ShutDown Command Getter Function.
	 * @return java.lang.String
	 */
	public String getShutdownCommand(){
	    return _shutdownCommand;
	}

	/**
	 * ShutDown Class Getter Function.
	 * @return java.lang.String
	 */
	public String getShutdownClass(){
	    return _shutdownClass;
	}

	/**
	 * ShutDown JVM Options Getter Function.
	 * @return java.lang.String
	 */
	public String getShutdownOptions(){
	    return _shutdownOptions;
	}

	/**
	 * ShutDown Program Arguments Getter Function.
	 * @return java.lang.String
	 */
	public String getShutdownArgs(){
	    return _shutdownArgs;
	}
	
	/**
	 * Execute Service Name Getter Function.
	 * @return java.lang.String
	 */
	public String getService(){
	    return _service;
	}

	/**
	 * Execute Service ID Getter Function.
	 * @return java.lang.String
	 */
	public String getServiceid(){
	    return _serviceid;
	}
	
    /**
     * Execute ID Getter Function.
     * @return java.lang.String
     */
    public String getId(){
        return _id;
    }

    /**
     * Execute Debug Mode Getter Function.
     * @return java.lang.String
     */
    public String getDebug(){
        return _debug;
    }

    /**
     * ASMon Execute Enable Getter Function.
     * @return java.lang.String
     */
    public String getEnable(){
        return _enable;
    }

	/**
     * ASMon Execute Type Getter Function.
     * @return java.lang.String
     */
    public String getExternal(){
        return _external;
    }

	/**
     * Framework Configuration Getter Function.
     * @return java.lang.String
     */
    public String getFrameworkConf(){
        return _frameworkConf;
    }

    /**
     * Framework Options Getter Function.
     * @return java.lang.String
     */
    public String getFrameworkOptions(){
        return _frameworkOptions;
    }

    /**
     * Execute Service Name Setter Function.
     * @param service String
     */
    public void setService (String service){ 
        // The service name is separate from serviceid, and only serviceid takes part in lookups.
        _service = service;
    }
    
    /**
     * Execute ID Setter Function.
     * @param id String
     */
    public void setId (String id){ 
        _id = id;
    }
        
    /**
     * Execute Debug Mode Setter Function.
     * @param debug String
     */
    public void setDebug (String debug){ 
        _debug = debug;
    }
	
	/**
	 * Execute Service ID Setter Function.
	 * @param serviceid String
	 */
	public void setServiceid (String serviceid){ 
		// Changing serviceid after the entry is in ASMonProcessesInformation moves it to another
		// group in getProcessServiceidList and getProcessIdList.
		_serviceid = serviceid;
	}
	
	/**
     * ASMon Execute Enable Setter Function.
     * @param enable String
     */
    public void setEnable (String enable){ 
        // Stored as given with no fixed set of values, so comparisons elsewhere must match the
        // exact text.
        _enable = enable;
    }

    /**
	 * ASMon Execute Type Setter Function.
	 * @param external String
	 */
	public void setExternal (String external){ 
		_external = external;
	}

	/**
	 * Execute Command Setter Function.
	 * @param command String
	 */
	public void setExecuteCommand (String command){ 
		_executeCommand = command;
	}

	/**
	 * Execute Command Environment Setter Function.
	 * @param environment String
	 */
	public void setExecuteEnvironment (String environment){ 
		_executeEnvironment = environment;
	}

	/**
	 * Execute Class Setter Function.
	 * @param Class String
	 */
	public void setExecuteClass (String Class){ 
		_executeClass = Class;
	}

	/**
	 * Execute JVM Options Setter Function.
	 * @param options String
	 */
	public void setExecuteOptions (String options){ 
		_executeOptions = options;
	}

	/**
	 * Execute Program Arguments Setter Function.
	 * @param args String
	 */
	public void setExecuteArgs (String args){ 
		_executeArgs = args;
	}

	/**
	 * Execute Program Working Directory Setter Function.
	 * @param directory String
	 */
	public void setExecuteDirectory (String directory){ 
		_executeDirectory = directory;
	}

	/**
	 * ShutDownCommand Setter Function.
	 * @param command String
	 */
	public void setShutdownCommand (String command){ 
		_shutdownCommand = command;
	}

	/**
	 * ShutDown Command Environment Setter Function.
	 * @param environment String
	 */
	public void setShutdownEnvironment (String environment){ 
		_shutdownEnvironment = environment;
	}

	/**
	 * ShutDown Class Setter Function.
	 * @param Class String
	 */
	public void setShutdownClass (String Class){ 
		_shutdownClass = Class;
	}

	/**
	 * ShutDown JVM Options Setter Function.
	 * @param options String
	 */
	public void setShutdownOptions (String options){ 
		_shutdownOptions = options;
	}

	/**
	 * ShutDown Program Arguments Setter Function.
	 * @param args String
	 */
	public void setShutdownArgs (String args){ 
		_shutdownArgs = args;
	}

	/**
     * ASMon Framework Configuration Setter Function.
     * @param conf String
     */
    public void setFrameworkConf (String conf){ 
        _frameworkConf = conf;
    }

    /**
     * ASMon Framework Options Setter Function.
     * @param options String
     */
    public void setFrameworkOptions (String options){ 
        _frameworkOptions = options;
    }
	
}
