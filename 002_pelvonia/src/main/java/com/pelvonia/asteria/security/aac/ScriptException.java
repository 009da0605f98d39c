/*
 * Exception for a failed script command, holding the command name alongside the message and cause
 * kept by ASecurityException. toString renders all three, e.g. ScriptException{command=addRole,
 * msg=null, targetException=...}.
 */
package com.pelvonia.asteria.security.aac;

/**
 * ASecurityScript문을 실행하면서 발생한 예외 정보를 표현하기 위한 클래스입니다.
 * 명령이름,에러 메시지 그리고 원인 예외 객체를 포함합니다.
 */
public class ScriptException extends ASecurityException {
	private static final long serialVersionUID = -2028359281949914910L;
	
	private String _command;
	
	public ScriptException(String c) {
		_command = c;
	}
	
	public ScriptException(String c, String s) {
		super(s);
		_command = c;
	}
	
	public ScriptException(String c, Throwable t) {
		super(t);
		_command = c;
	}
	
	public ScriptException(String c, String s, Throwable t) {
		super(s, t);
		_command = c;
	}
	
	public String getCommand() {
		return _command;
	}
	
	public String toString() {
		StringBuilder buff = new StringBuilder(128);
		buff.append("ScriptException{");
		
		// The command part is left out when the command is null, so an exception built with null
		// values gives ScriptException{msg=null, targetException=null}.
		if (_command != null)
			buff.append("command=").append(_command).append(", ");
		
		buff.append("msg=");
		if (getMessage() == null)
			buff.append("null");
		else
			buff.append('\"').append(getMessage()).append('\"');
		
		buff.append(", targetException=");
		buff.append(getTargetException() == null ? "null" : getTargetException().toString()).append('}');
		
		return buff.toString();
	}
	
}
