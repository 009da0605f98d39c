package com.pelvonia.asteria.config.asmon;

import java.util.ArrayList;

/**
 * Port and allowed-host list for control connections.
 */
public class ASMonControl {

    private String          _port           = "".intern();
    private ArrayList<String>   _alAllowHost  = new ArrayList<String>();

	public ASMonControl(){
	}

	/**
	 * moniCon port Getter Function.
	 * @return java.lang.String
	 */
	public String getPort(){
	    return _port;
	}

	/**
	 * moniCon 제어 Host 조회 Getter Function.
	 * @return java.util.ArrayList
	 */
	public ArrayList<String> getAllowHostArrayList(){
	    // Returns the live list, so entries added through it bypass the duplicate check in
	    // addAllowHost.
	    return _alAllowHost;
	}

	/**
	 * moniCon port Setter Function.
	 * @param port String
	 */
	public void setPort (String port){ 
		_port = port;
	}

	/**
	 * moniCon 제어 Host 추가 Function (중복은 추가하지 않는다).
	 * @param name java.lang.String
	 */
	public void addAllowHost(String name){
		// Duplicates are judged by exact, case-sensitive text, and a repeated name is skipped
		// silently.
		if (!_alAllowHost.contains(name)) _alAllowHost.add(name);
	}
	
}
