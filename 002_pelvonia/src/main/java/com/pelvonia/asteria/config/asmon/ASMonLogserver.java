package com.pelvonia.asteria.config.asmon;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Port, enable flag, allowed hosts and hierarchy entries, all kept as text.
 */
public class ASMonLogserver {

    private String          _port           = "";
    private String          _enable         = "";
    private ArrayList<String>   _alAllowHost  = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> _alHierarchy = new ArrayList<HashMap<String, String>>();

	public ASMonLogserver(){
	}

	/**
	 * ASMonLogserver port Getter Function.
	 * @return java.lang.String
	 */
	public String getPort(){
	    return _port;
	}

    /**
     * ASMonLogserver Enable Getter Function.
     * @return java.lang.String
     */
    public String getEnable(){
        return _enable;
    }

	/**
	 * ASMonLogserver port Setter Function.
	 * @param port String
	 */
	public void setPort (String port){ 
		_port = port;
	}

	/**
	 * ASMonLogserver Enable Setter Function.
	 * @param enable String
	 */
	public void setEnable (String enable){ 
		_enable = enable;
	}

	/**
	 * add Allow host
	 * @param name java.lang.String
	 */
	public void addAllowHost(String name){
		// A name already present by exact text is skipped, so each host appears once, in
		// first-added order.
		if (!_alAllowHost.contains(name)) _alAllowHost.add(name);
	}

	/**
	 * get Allow host List
	 * @return java.util.ArrayList
	 */
	public ArrayList<String> getAllowHostArrayList(){
	    return _alAllowHost;
	}

	/**
	 * add Hierarchy
	 * @param host java.lang.String
	 * @param id java.lang.String
	 * @param conf java.lang.String
	 */
	public void addHierarchy(String host, String id, String conf){
		// Each call adds a new entry with the keys "host", "id" and "conf". Repeated triples are
		// kept, unlike allow hosts, and stay in call order.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("host", host);
		hm.put("id", id);
		hm.put("conf", conf);
		_alHierarchy.add(hm);
	}

	/**
	 * get Hierarchy List
	 * @return java.util.ArrayList
	 */
	public ArrayList<HashMap<String, String>> getHierarchyList(){
	    // Live list; changes made through it change this object.
	    return _alHierarchy;
	}
}
