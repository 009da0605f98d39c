/*
 * Monitor configuration: parse reads a monitor root element into group, notify, control, logserver
 * and process holders, and build writes the same holders back out as a new element tree under the
 * document. The two are meant to round-trip: attribute names and nesting in build mirror those
 * read in parse. The public getters and setters read and change the in-memory holders between a
 * parse and a build, for example enabling a process or changing the mail server. Parse is normally
 * reached through Configuration.read.
 */
package com.pelvonia.asteria.config.asmon;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.util.XmlUtility;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ASMonConfiguration extends Configuration {
	ASMonGroup _group;
	ASMonNotify _notify;
	ASMonControl _control;
	ASMonLogserver _logserver;
	ASMonProcessesInformation _iMonProcessesInfo;
	ASMonApplicationInformation _iMonAppInfo;
	ASMonConfigurationInformation _iMonConfInfo;
	
	/**
	 * Every holder is created up front, so parse, build and the getters work without null checks
	 * even when the XML lacks a section.
	 */
	public ASMonConfiguration(){
	    _group = new ASMonGroup();
		_notify = new ASMonNotify();
		_control = new ASMonControl();
		_logserver = new ASMonLogserver();
		_iMonProcessesInfo = new ASMonProcessesInformation();
		_iMonAppInfo = new ASMonApplicationInformation();
		_iMonConfInfo = new ASMonConfigurationInformation();
	}
	
	
	public ASMonConfigurationInformation getConfigurationInformation() { return _iMonConfInfo; }
	
	/**
	 * Only application, configuration and process information are included. Group, notify, control
	 * and logserver settings do not appear in this text.
	 */
	public String toString() {
		String s = "".intern();
		s = s + _iMonAppInfo.toString() + "\n";
		s = s + _iMonConfInfo.toString() + "\n";
		s = s + _iMonProcessesInfo.toString() + "\n";
		return s;
	}
	
	
	/**
	 * Appends a monitor root to doc and fills it with group, notify/mail, control, logserver and
	 * processes children, in that order, from the current holder values.
	 */
	protected void build(Document doc) throws ConfigurationBuildException {
	    Element root = XmlUtility.appendChildElement(doc, "monitor".intern());
        // The namespace is set as an ordinary xmlns attribute on the root, so parse finds the
        // children by local name regardless of namespace.
        root.setAttribute("xmlns".intern(), "http://www.vendor.example/asteria/monitor");

        Element eGroup = XmlUtility.appendChildElement(root, "group".intern());
        eGroup.setAttribute("type".intern(), _group.getType());
        eGroup.setAttribute("name".intern(), _group.getName());
        eGroup.setAttribute("port".intern(), _group.getPort());

        Element eNotify = XmlUtility.appendChildElement(root, "notify".intern());
        Element eMail = XmlUtility.appendChildElement(eNotify, "mail".intern());
        eMail.setAttribute("server".intern(), _notify.getMailServer());
        eMail.setAttribute("port".intern(), _notify.getMailPort());
        eMail.setAttribute("from".intern(), _notify.getMailFrom());
        eMail.setAttribute("to".intern(), _notify.getMailTo());
        eMail.setAttribute("subject".intern(), _notify.getMailSubject());
        eMail.setAttribute("encoding".intern(), _notify.getMailEncoding());

        // Each key is a send code, and its inner map holds "template" and "enable". The keys come
        // from a HashMap, so the send elements do not follow the order they were added in.
        HashMap<String, HashMap<String, String>> hmSend = _notify.getSendHashMap();
        Set<String> set = hmSend.keySet();
        Iterator<String> it = set.iterator();
        while(it.hasNext()){
            String code = it.next();
            Element eSend = XmlUtility.appendChildElement(eMail, "send".intern());
            HashMap<String, String> hmSendData = hmSend.get(code);
            eSend.setAttribute("code".intern(), code);
            eSend.setAttribute("template".intern(), hmSendData.get("template"));
            eSend.setAttribute("enable".intern(), hmSendData.get("enable"));
        }

        Element eControl = XmlUtility.appendChildElement(root, "control".intern());
        eControl.setAttribute("port".intern(), _control.getPort());
        // One allowhost element is written per host name in list order. The same pattern is
        // repeated for the logserver.
        ArrayList<String> alAllowHost = _control.getAllowHostArrayList();
        for(int x = 0; x < alAllowHost.size(); x++){
            Element eAllowHost = XmlUtility.appendChildElement(eControl, "allowhost".intern());
            eAllowHost.setAttribute("name".intern(), alAllowHost.get(x));
        }

        Element eLogserver = XmlUtility.appendChildElement(root, "logserver".intern());
        eLogserver.setAttribute("port".intern(), _logserver.getPort());
        eLogserver.setAttribute("enable".intern(), _logserver.getEnable());
        alAllowHost = _logserver.getAllowHostArrayList();
        for(int x = 0; x < alAllowHost.size(); x++){
            Element eAllowHost = XmlUtility.appendChildElement(eLogserver, "allowhost".intern());
            eAllowHost.setAttribute("name".intern(), alAllowHost.get(x));
        }
        // Each hierarchy map is expected to hold "host", "id" and "conf", the three attributes
        // parse passes to addHierarchy.
        ArrayList<HashMap<String, String>> alHierarchy = _logserver.getHierarchyList();
        for(int x = 0; x < alHierarchy.size(); x++){

            Element eHierarchy = XmlUtility.appendChildElement(eLogserver, "hierarchy".intern());
            HashMap<String, String> hm = alHierarchy.get(x);
            eHierarchy.setAttribute("host".intern(), hm.get("host"));
            eHierarchy.setAttribute("id".intern(), hm.get("id"));
            eHierarchy.setAttribute("conf".intern(), hm.get("conf"));
        }


        Element processes = XmlUtility.appendChildElement(root, "processes".intern());
        processes.setAttribute("adminport".intern(), _iMonProcessesInfo.getAdminPort());

        ASMonProcessInformation processInfo = null;

        // Processes are written by index, in the order the processes holder returns them.
        int nP = _iMonProcessesInfo.getSize();
        for(int pos = 0; pos < nP; pos++){
            processInfo = _iMonProcessesInfo.getProcess(pos);

            Element process = XmlUtility.appendChildElement(processes, "process".intern());
            process.setAttribute("serviceid".intern(), processInfo.getServiceid());
            process.setAttribute("id".intern(), processInfo.getId());
            process.setAttribute("enable".intern(), processInfo.getEnable());

            // The external attribute is written only when non-empty, so an empty value parsed from
            // a process is not written back as external="".
            if(processInfo.getExternal().equals("")==false){
                process.setAttribute("external".intern(), processInfo.getExternal());
            }

            // The command/environment form takes precedence. If either value is non-empty, only
            // command and environment are written, and any class, options, args or directory
            // values are dropped. For example, command "run.sh" with class "Main" yields execute
            // command="run.sh" environment="...".
            if( (processInfo.getExecuteCommand()!=null && processInfo.getExecuteCommand().equals("")==false) ||
                (processInfo.getExecuteEnvironment()!=null && processInfo.getExecuteEnvironment().equals("")==false)   ){
                Element execute = XmlUtility.appendChildElement(process, "execute".intern());
                execute.setAttribute("command", processInfo.getExecuteCommand());
                execute.setAttribute("environment", processInfo.getExecuteEnvironment());
            }else{
                // The class form is used only when command and environment are both null or empty,
                // and at least one of class, options or args is set. If none is set, no execute
                // element is written.
                if( (processInfo.getExecuteClass()!=null && processInfo.getExecuteClass().equals("")==false) ||
                    (processInfo.getExecuteOptions()!=null && processInfo.getExecuteOptions().equals("")==false) ||
                    (processInfo.getExecuteArgs()!=null && processInfo.getExecuteArgs().equals("")==false) ){
                    Element execute = XmlUtility.appendChildElement(process, "execute".intern());
                    execute.setAttribute("class", processInfo.getExecuteClass());
                    execute.setAttribute("options", processInfo.getExecuteOptions());
                    execute.setAttribute("args", processInfo.getExecuteArgs());

                    // Directory belongs only to the class form and is written only when non-empty.
                    String directory = processInfo.getExecuteDirectory();
                    if(directory!=null && directory.equals("")==false)
                        execute.setAttribute("directory", directory);
                }
            }

            // Uses the same precedence as execute: command/environment first, then
            // class/options/args. The shutdown element has no directory attribute.
            if( (processInfo.getShutdownCommand()!=null && processInfo.getShutdownCommand().equals("")==false) ||
                (processInfo.getShutdownEnvironment()!=null && processInfo.getShutdownEnvironment().equals("")==false) ){
                Element shutdown = XmlUtility.appendChildElement(process, "shutdown".intern());
                shutdown.setAttribute("command", processInfo.getShutdownCommand());
                shutdown.setAttribute("environment", processInfo.getShutdownEnvironment());
            }else{
                if( (processInfo.getShutdownClass()!=null && processInfo.getShutdownClass().equals("")==false) ||
                    (processInfo.getShutdownOptions()!=null && processInfo.getShutdownOptions().equals("")==false) ||
                    (processInfo.getShutdownArgs()!=null && processInfo.getShutdownArgs().equals("")==false)){
                    Element shutdown = XmlUtility.appendChildElement(process, "shutdown".intern());
                    shutdown.setAttribute("class", processInfo.getShutdownClass());
                    shutdown.setAttribute("options", processInfo.getShutdownOptions());
                    shutdown.setAttribute("args", processInfo.getShutdownArgs());
                }
            }

            // The framework element appears when either conf or options is non-empty, and both
            // attributes are then written.
            if( (processInfo.getFrameworkConf()!=null && processInfo.getFrameworkConf().equals("")==false) ||
                (processInfo.getFrameworkOptions()!=null && processInfo.getFrameworkOptions().equals("")==false) ){
                Element framework = XmlUtility.appendChildElement(process, "framework".intern());
                framework.setAttribute("conf", processInfo.getFrameworkConf());
                framework.setAttribute("options", processInfo.getFrameworkOptions());
            }
        }
	}
	
	
	/**
	 * Each section is optional. A missing section leaves its holder untouched, and missing
	 * attributes on group, mail, control, logserver and processes become "". The method either
	 * throws or returns true.
	 */
	protected boolean parse(Element root) throws ConfigurationParseException {
		// Only the local name is checked, so a prefixed or namespaced monitor root is accepted.
		if (root.getLocalName().equals("monitor".intern()) == false)
		    throw new ConfigurationParseException("Root element [" + root.getLocalName() + "] is invalid");

		Element eGroup = XmlUtility.getChildElement(root, "group".intern());
		if (eGroup != null) {
		    _group.setType(XmlUtility.getAttribute(eGroup, "type", ""));
		    _group.setName(XmlUtility.getAttribute(eGroup, "name", ""));
		    _group.setPort(XmlUtility.getAttribute(eGroup, "port", ""));
		}
		
		Element eNotify = XmlUtility.getChildElement(root, "notify".intern());
		if (eNotify != null) {
			Element eMail = XmlUtility.getChildElement(eNotify, "mail".intern());
			if (eMail != null) {
			    _notify.setMailServer(XmlUtility.getAttribute(eMail, "server".intern(), ""));
			    _notify.setMailPort(XmlUtility.getAttribute(eMail, "port".intern(), ""));
			    _notify.setMailFrom(XmlUtility.getAttribute(eMail, "from".intern(), ""));
			    _notify.setMailTo(XmlUtility.getAttribute(eMail, "to".intern(), ""));
			    _notify.setMailSubject(XmlUtility.getAttribute(eMail, "subject".intern(), ""));
			    _notify.setMailEncoding(XmlUtility.getAttribute(eMail, "encoding".intern(), ""));

			    // The XPath matches on local-name(), so send children are found whatever their
			    // namespace. Each one is added by code with its template and enable values.
			    NodeList nlSend = ((NodeImpl)eMail).selectNodes("*[local-name() = 'send']");
	            for (int x=0; x<nlSend.getLength(); x++) {
	                Node nSend = nlSend.item(x);

	                String code = ((ElementImpl)nSend).getAttribute("code");
	                String template = ((ElementImpl)nSend).getAttribute("template");
	                String enable = ((ElementImpl)nSend).getAttribute("enable");

	                _notify.addSend(code, template, enable);
	            }
			}
        }
        
		Element eControl = XmlUtility.getChildElement(root, "control".intern());
		if (eControl != null) {
		    _control.setPort(XmlUtility.getAttribute(eControl, "port", ""));

		    // Every allowhost child's name is appended to the control holder in document order.
		    NodeList nlAllowHost = ((NodeImpl)eControl).selectNodes("*[local-name() = 'allowhost']");
			for (int x=0; x<nlAllowHost.getLength(); x++) {
				Node nAllowHost = nlAllowHost.item(x);
				_control.addAllowHost(((ElementImpl)nAllowHost).getAttribute("name"));
			}
		}
		
		Element eLogserver = XmlUtility.getChildElement(root, "logserver".intern());
		if (eLogserver != null) {
			_logserver.setPort(XmlUtility.getAttribute(eLogserver, "port", ""));
			_logserver.setEnable(XmlUtility.getAttribute(eLogserver, "enable", ""));
			
			// Logserver allowhosts go to a separate list from the control allowhosts, even though
			// the element name is the same.
			NodeList nlAllowHost = ((NodeImpl)eLogserver).selectNodes("*[local-name() = 'allowhost']");
			for (int x=0; x<nlAllowHost.getLength(); x++) {
				Node nAllowHost = nlAllowHost.item(x);
				_logserver.addAllowHost(((ElementImpl)nAllowHost).getAttribute("name"));
			}
			
			// Each hierarchy child contributes its host, id and conf together as one entry.
			NodeList nlHierarchy = ((NodeImpl)eLogserver).selectNodes("*[local-name() = 'hierarchy']");
			for (int x=0; x<nlHierarchy.getLength(); x++) {
				Node nHierarchy = nlHierarchy.item(x);
				_logserver.addHierarchy(((ElementImpl)nHierarchy).getAttribute("host"), ((ElementImpl)nHierarchy).getAttribute("id"), ((ElementImpl)nHierarchy).getAttribute("conf"));
			}
		}

        Element processesElem = XmlUtility.getChildElement(root, "processes".intern());
		if (processesElem != null) {
		    _iMonProcessesInfo.setAdminPort(XmlUtility.getAttribute(processesElem, "adminport",""));

            // PROCESS
            NodeList processList = ((NodeImpl)root).selectNodes("*[local-name() = 'processes']/*[local-name() = 'process']");

            for (int j=0; j<processList.getLength(); j++) {
                // A fresh holder is created for each process element, so values from one process
                // never carry over to the next.
                ASMonProcessInformation process = new ASMonProcessInformation();

                //Process Node
                Node processNode = processList.item(j);

                // Attribute
                process.setServiceid(((ElementImpl)processNode).getAttribute("serviceid").intern());
                process.setId(((ElementImpl)processNode).getAttribute("id").intern());
                process.setEnable(((ElementImpl)processNode).getAttribute("enable").intern());
                process.setExternal(((ElementImpl)processNode).getAttribute("external").intern());

                // Execute
                Node executeNode = ((NodeImpl)processNode).selectSingleNode("*[local-name() = 'execute']");
                if(executeNode != null){
                    // Attribute
                    process.setExecuteCommand(((ElementImpl)executeNode).getAttribute("command").intern());
                    process.setExecuteEnvironment(((ElementImpl)executeNode).getAttribute("environment").intern());
                    process.setExecuteClass(((ElementImpl)executeNode).getAttribute("class").intern());
                    process.setExecuteOptions(((ElementImpl)executeNode).getAttribute("options").intern());
                    process.setExecuteArgs(((ElementImpl)executeNode).getAttribute("args").intern());
                    process.setExecuteDirectory(((ElementImpl)executeNode).getAttribute("directory").intern());
                }
                // Shutdown
                Node shutdownNode = ((NodeImpl)processNode).selectSingleNode("*[local-name() = 'shutdown']");
                if(shutdownNode != null){
                    // Attribute
                    process.setShutdownCommand(((ElementImpl)shutdownNode).getAttribute("command").intern());
                    process.setShutdownEnvironment(((ElementImpl)shutdownNode).getAttribute("environment").intern());
                    process.setShutdownClass(((ElementImpl)shutdownNode).getAttribute("class").intern());
                    process.setShutdownOptions(((ElementImpl)shutdownNode).getAttribute("options").intern());
                    process.setShutdownArgs(((ElementImpl)shutdownNode).getAttribute("args").intern());
                }
                // Framework
                Node frameworkNode = ((NodeImpl)processNode).selectSingleNode("*[local-name() = 'framework']");
                if(frameworkNode != null){
                    // Attribute
                    process.setFrameworkConf(((ElementImpl)frameworkNode).getAttribute("conf").intern());
                    process.setFrameworkOptions(((ElementImpl)frameworkNode).getAttribute("options").intern());
                }
                // Set Process
                _iMonProcessesInfo.setProcess(process);
            }
        }
        
        return true;
    }

    /**
     * These six delegate to the notify holder, which parse fills from the mail element and
     * setNotify changes.
     */
    public String getMailServer() {return _notify.getMailServer();  }
    public String getMailPort()   {return _notify.getMailPort(); }
    public String getMailFrom()   {return _notify.getMailFrom();  }
    public String getMailTo()     {return _notify.getMailTo();    }
    public String getMailSubject(){return _notify.getMailSubject();     }
    public String getMailEncoding(){return _notify.getMailEncoding();     }
    /**
     * These read from the configuration information holder, which parse never fills. They return
     * whatever that holder provides by itself.
     */
    public String getNotifyMailServer()      {return _iMonConfInfo.getNotificationServer();      }
    public String getNotificationPort() {return _iMonConfInfo.getNotificationPort(); }
    public String getNotificationFrom() {return _iMonConfInfo.getNotificationFrom(); }
    public String getNotificationTo()   {return _iMonConfInfo.getNotificationTo();   }
    public String getNotificationSubject(){return _iMonConfInfo.getNotificationSubject();  }
	public String getConfigurationSendUrl(){ return _iMonConfInfo.getSendUrl(); }
	public String getConfigurationRecvUrl(){ return _iMonConfInfo.getRecvUrl(); }

	/**
     * get ConfigurationRecvTimeout
     */
	public String getConfigurationRecvTimeout(){ return _iMonConfInfo.getRecvTimeout(); }

	/**
     * get ConfigurationRecvUnit
     */
	public String getConfigurationRecvUnit(){ return _iMonConfInfo.getRecvUnit(); }
	
	/**
	 * Delegates the lookup by service id and key to the processes holder.
	 */
	public String getProcessEnable(String serviceid, String key){
	    return _iMonProcessesInfo.getProcessEnable(serviceid, key);
	}

	/**
	 * Only the "mail" section is recognized, and unknown sections or attributes are ignored
	 * silently. For example, setNotify("mail", "port", "25") calls setMailPort("25"). The change
	 * reaches XML only when build runs again.
	 */
	public void setNotify(String section, String attribute, String data){
        if(section.equals("mail")){
            if( attribute.equals("server") ){
                _notify.setMailServer(data);
            }else if( attribute.equals("port") ){
                _notify.setMailPort(data);
            }else if( attribute.equals("from") ){
                _notify.setMailFrom(data);
            }else if( attribute.equals("to") ){
                _notify.setMailTo(data);
            }else if( attribute.equals("subject") ){
                _notify.setMailSubject(data);
            }else if( attribute.equals("encoding") ){
                _notify.setMailEncoding(data);
            }
        }
    }

    /**
     * Delegates to the processes holder, which returns the service ids as an Enumeration.
     */
    public Enumeration<String> getProcessesServiceidList(){
        return _iMonProcessesInfo.getProcessServiceidList();
    }

    /**
     * Lists the process ids the processes holder keeps under the given service id.
     */
    public Enumeration<String> getProcessIdList(String process){
        return _iMonProcessesInfo.getProcessIdList(process);
    }
    
    /**
     * Updates the enable flag in memory only. The new value is written back through the enable
     * attribute when build runs.
     */
    public void setEnable(String serviceid, String id, String enable){
        _iMonProcessesInfo.setProcessEnable(serviceid, id, enable);
    }
}
