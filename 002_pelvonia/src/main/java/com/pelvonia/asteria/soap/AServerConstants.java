package com.pelvonia.asteria.soap;

/**
 * SOAP server 상수를 정의한다.
 */
public class AServerConstants {

	/** SOAP 관리 서비스 이름 */
	public static final String SERVICE_MANAGER_SERVICE_NAME = "urn:asteria-soap-admin";
	
}
