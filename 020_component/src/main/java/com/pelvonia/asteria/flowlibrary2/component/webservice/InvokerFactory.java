/*
 * Builds SOAP invokers for one web service operation from a WSDL that is read either from a file
 * or from a URL. Each constructor stores its source and calls readWSDL, which fetches the Service
 * through WSDLCache, rebuilds the WSDLWrapper and copies the namespace, operation style and
 * binding type into the shared OperationInfo. check builds a throwaway invoker to validate the
 * output stream type and marks the factory as checked. reload re-reads a file WSDL only when the
 * file is newer, and it clears that mark, so check has to run again afterwards. newInvoker picks
 * the invoker class from the binding type and the operation style.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.webservice.WSDLCache;
import com.pelvonia.asteria.webservice.client.Service;
import com.pelvonia.asteria.webservice.client.ServiceWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.constants.Style;

/**
 * SOAP Invoker 팩토리
 */
class InvokerFactory {

	private URL _wsdlUrl;
    private File _wsdlFile;
    /**
     * The lastModified value of _wsdlFile at the last read; it stays 0 for a URL source, which
     * reload never re-reads.
     */
    private long _wsdlTimestamp;
	private OperationInfo _info;
	private Service _service;
	private WSDLWrapper _wrapper;
	private boolean _bChecked = false;

	public InvokerFactory(File wsdlFile, OperationInfo info) throws IOException, ServiceException, WebServiceComponentException {
        _wsdlFile = wsdlFile;
		_info = info;
        
        readWSDL();
	}
	
	public InvokerFactory(URL wsdlUrl, OperationInfo info) throws IOException, ServiceException, WebServiceComponentException {
        _wsdlUrl = wsdlUrl;
        _info = info;
        
        readWSDL();
	}

	/**
	 * WSDL을 다시 파싱한다.
	 */
	public synchronized void reload() throws IOException, ServiceException, WebServiceComponentException {
        if (_wsdlFile != null && _wsdlFile.lastModified() > _wsdlTimestamp) {
            readWSDL();
            _bChecked = false;
        }
	}
	
	/**
	 * 컴포넌트 간 stream type의 일치 여부를 검사한다.
	 */
	public synchronized void check(StreamFactory inputFactory, StreamFactory outputFactory) throws FlowException {
		Invoker invoker = newInvoker();
		
		invoker.check(inputFactory, outputFactory);
		_bChecked = true;
	} 
	
	/**
	 * WSDL wrapper를 리턴한다.
	 */
	public WSDLWrapper getWSDLWrapper() {
		return _wrapper;
	}
	
	/**
	 * wrapper를 생성한다.
	 */
	private void createWrapper() {
		if (_wrapper == null) {
			synchronized (this) {
				if (_wrapper == null)
					_wrapper = new WSDLWrapper(_service);
			}
		}
	}
    
	/**
	 * wsdl이 체크되었는지 여부를 반환한다.
	 */
	public boolean isChecked() {
		return _bChecked;
	}
	
	/**
	 * SOAP Invoker를 생성한다.
	 */
	public Invoker newInvoker() throws WebServiceComponentException {
		switch(_info.bindType) {
		case 1:
		    Style style = _info.operationStyle;
		    
		    if (style == Style.RPC) {
		    	return new SOAPRPCInvoker(_service, _info, getWSDLWrapper());
		    } else if (style == Style.DOCUMENT) {
                // The document invoker gets the WSDL wrapper only when the operation uses headers;
                // otherwise it receives null.
                return new SOAPDocumentInvoker(_service, _info, _info.useHeader ? getWSDLWrapper() : null);
		    }
		    break;
        case 2:
        case 4:
            // unsupported
            throw new WebServiceComponentException(2);
		}
		
		// Reached for a binding type other than 1, 2 or 4; readWSDL has already rejected style
		// values other than RPC and DOCUMENT, so type 1 always returns above.
		throw new IllegalStateException();
	}

	private void readWSDL() throws IOException, ServiceException, WebServiceComponentException {
        ProxyManager.getHttpProxy();
        _wrapper = null;

        _service = (_wsdlFile != null) ? WSDLCache.getInstance().getService(_wsdlFile, _info.serviceName) :
                                         WSDLCache.getInstance().getService(_wsdlUrl, _info.serviceName);
        
        // request 계열 output type일 때
        if (_info.outputType < Invoker.IDX_RESPONSE_MIME)
            _service.setNoop(true);

        // Runs after _wrapper was set to null above, so the wrapper always wraps the Service that
        // was just fetched.
        createWrapper();

        if (_wsdlFile != null)
            _wsdlTimestamp = _wsdlFile.lastModified();

        ServiceWrapper wrapper = new ServiceWrapper(_service);

        _info.targetNamespace = wrapper.getTargetNamespace();
        _info.operationStyle = wrapper.getOperationStyle(_info.portName, _info.operationName);
        _info.bindType = wrapper.getBindingType(_info.portName);
        
        // Binding type 0 is the default left in OperationInfo, so a WSDL whose port binding yields
        // 0 is refused before any invoker is built.
        if (_info.bindType == 0)
            throw new WebServiceComponentException(2);
        
        if (_info.operationStyle != Style.RPC &&  _info.operationStyle != Style.DOCUMENT)
            throw new WebServiceComponentException(3, _info.operationStyle);
	}

}
