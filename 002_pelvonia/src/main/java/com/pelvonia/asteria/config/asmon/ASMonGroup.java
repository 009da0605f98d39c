package com.pelvonia.asteria.config.asmon;

/**
 * Type, name and port of the monitor group. All values stay as text.
 */
public class ASMonGroup {

	private String	_type	= "";
	private String	_name	= "";
	private String	_port	= "";

	public ASMonGroup(){
	}

	/**
	 * 그룹 종류 Getter Function.
	 * @return java.lang.String
	 */
	public String getType(){
		return _type;
	}

	/**
	 * 그룹 이름 Getter Function.
	 * @return java.lang.String
	 */
	public String getName(){
		return _name;
	}

	/**
	 * 그룹 포트 Getter Function.
	 * @return java.lang.String
	 */
	public String getPort(){
		return _port;
	}

	public void setType(String type){
		_type = type;
	}

	public void setName(String name){
		_name = name;
	}

	public void setPort(String port){
		_port = port;
	}
}
