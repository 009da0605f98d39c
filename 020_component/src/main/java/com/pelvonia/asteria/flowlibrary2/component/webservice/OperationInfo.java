/*
 * Holds the settings of one web service operation chosen on the component. The six constructor
 * fields come from the component configuration. targetNamespace, operationStyle and bindType start
 * unset and are filled from the WSDL by InvokerFactory.readWSDL, which rejects a bindType left at
 * 0.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;

import org.apache.axis.constants.Style;

/**
 * WebService Component에서 지정한 각 속성 정보를 담고 있는 객체를 정의한다.
 */
class OperationInfo {

	public String serviceName;
	public String portName;
	public String operationName;
	public int outputType;
	public ConnectionProperty connectionProp;
	public boolean useHeader;

	public String targetNamespace = null;
	public Style operationStyle = null;
    public int bindType = 0;
    
	public OperationInfo(String serviceName, String portName, String operationName, int outputType, ConnectionProperty connectionProp, boolean useHeader) {
		this.serviceName = serviceName;
		this.portName = portName;
		this.operationName = operationName;
		this.outputType = outputType;
		this.connectionProp = connectionProp;
		this.useHeader = useHeader;
	}


}
