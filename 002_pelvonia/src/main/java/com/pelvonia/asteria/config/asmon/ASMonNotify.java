package com.pelvonia.asteria.config.asmon;

import java.util.HashMap;

/**
 * Alarm mail settings plus, for each alarm code, a template and an enable flag. All values stay as
 * text; nothing here parses the port or checks the encoding name.
 */
public class ASMonNotify {

	private String					_mailServer			= "";
	private String					_mailPort			= "";
	private String					_mailFrom			= "";
	private String					_mailTo				= "";
	private String					_mailSubject		= "";
	private String					_mailEncoding		= "";
	private HashMap<String, HashMap<String, String>> _hmSend= new HashMap<String, HashMap<String, String>>();	// HashMap<code, HashMap<template, enable> >, 알람 전송 여부

	/**
	 * 생성자
	 */
	public ASMonNotify(){
	}

	/**
	 * 알람 메일 송신 서버 Getter Function.
	 * @return java.lang.String
	 */
	public String getMailServer(){
		return _mailServer;
	}

	/**
	 * 알람 메일 송신 서버 포트 Getter Function.
	 * @return java.lang.String
	 */
	public String getMailPort(){
		return _mailPort;
	}

	/**
	 * 알람 메일 송신 서버 보내는 사람 Getter Function.
	 * @return java.lang.String
	 */
	public String getMailFrom(){
		return _mailFrom;
	}

	/**
	 * 알람 메일 송신 받는 사람 Getter Function.
	 * @return java.lang.String
	 */
	public String getMailTo(){
		return _mailTo;
	}

	/**
	 * 알람 메일 송신 제목 Getter Function.
	 * @return java.lang.String
	 */
	public String getMailSubject(){
		return _mailSubject;
	}

	/**
	 * 알람 메일 인코딩 Getter Function.
	 * @return java.lang.String
	 */
	public String getMailEncoding(){
		return _mailEncoding;
	}

	/**
	 * 알람시 전송할 Send 조회 Getter Function.
	 * @return java.util.HashMap< code, java.util.HashMap<template, enable> >
	 */
	public HashMap<String, HashMap<String, String>> getSendHashMap(){
		// Returns the live map, so changes made through it affect this object.
		return _hmSend;
	}

	/**
	 * 알람 메일 송신 서버 Setter Function.
	 * @param server java.lang.String
	 */
	public void setMailServer(String server){
		_mailServer = server;
	}

	/**
	 * 알람 메일 송신 서버 포트 Setter Function.
	 * @param port java.lang.String
	 */
	public void setMailPort(String port){
		_mailPort = port;
	}

	/**
	 * 알람 메일 송신 서버 보내는 사람 Setter Function.
	 * @param from java.lang.String
	 */
	public void setMailFrom(String from){
		_mailFrom = from;
	}

	/**
	 * 알람 메일 송신 받는 사람 Setter Function.
	 * @param to java.lang.String
	 */
	public void setMailTo(String to){
		_mailTo = to;
	}

	/**
	 * 알람 메일 송신 제목 Setter Function.
	 * @param subject java.lang.String
	 */
	public void setMailSubject(String subject){
		_mailSubject = subject;
	}

	/**
	 * 알람 메일 인코딩 Setter Function.
	 * @param encoding java.lang.String
	 */
	public void setMailEncoding(String encoding){
		_mailEncoding = encoding;
	}

	/**
	 * 알람 메시지 추가 Function.
	 * @param code java.lang.String
	 * @param template java.lang.String
	 * @param enable java.lang.String
	 */
	public void addSend(String code, String template, String enable){
		// A new inner map is built on every call, so a second addSend for the same code replaces
		// both template and enable rather than merging. The last call wins. Each inner map holds
		// exactly the keys "template" and "enable".
		HashMap<String, String> send = new HashMap<String, String>();
		send.put("template", template);
		send.put("enable", enable);
		_hmSend.put(code, send);
	}
}
