/*
 * Decodes a SOAP message that arrives as a MIME part or as raw bytes into one of three outputs
 * chosen by OutputType: the whole envelope, the body, or a parameter list built from an RPC
 * element. execute reads the SOAPAction header of a MIME input into a property, parses the message
 * with a do-nothing Axis engine, and records the namespace and local name of the chosen body
 * element in further properties. Any failure is rethrown as a FlowException that carries the input
 * as XML when possible. postCompile checks at build time that the output stream type matches
 * OutputType, and createParameterList repeats that check at run time.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.Value2Type;
import com.pelvonia.imime.ByteBufferInputStream;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.UnstructuredParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.BasicClientConfig;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.xml.sax.SAXException;

/**
 * MIME에서 SOAP Envelope를 추출하거나 XML형식의 SOAP Envelope로부터 Body, Parameter(들), 각각의 값을 추출한다. 
 */
public class SOAPDecoderComponent extends SimpleComponent {
	public static final String COMPONENT_NAME = "SOAPDecoder";
    
    public String getComponentName() {
        return COMPONENT_NAME;
    }
    
    /**
     * These are the message codes used with ComponentExceptionByMessageCode; ILLEGAL_STREAM_TYPE
     * is also parsed to an int for onComponentError in postCompile.
     */
    private static final String ILLEGAL_MESSAGE_FORMAT = "1"; 
    private static final String ILLEGAL_STREAM_TYPE = "2";
    private static final String INVALID_PARAMETER_COUNT = "3";
    private static final String INVALID_ARRAY = "4";
    
	/** 
	 * <p><code>SOAPAction</code> HTTP Header.</p>
	 */
	private static final String SOAP_ACTION = "SOAPAction";

    /**
     * These properties are outputs as well as settings: execute overwrites TargetNamespace,
     * OperationName and SOAPAction on each run.
     */
    private StringProperty _targetNamespaceProp = new StringProperty("TargetNamespace", false, true);
	private StringProperty _operationNameProp = new StringProperty("OperationName", false, true);
	private StringProperty _soapActionProp = new StringProperty(SOAP_ACTION, false, true);
	private EnumProperty _outputTypeProp = new EnumProperty("OutputType", false, false, "Envelope");
    
	private ExceptionProperty _soapFaultProp = new ExceptionProperty("SOAPFaultException", 1);

	public SOAPDecoderComponent() {
		getInputConnector().setAcceptType(384);
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		
		getOutputConnector().setAcceptType(264);
		
		_outputTypeProp.addEnumeration("Envelope");
		_outputTypeProp.addEnumeration("Body");
		_outputTypeProp.addEnumeration("ParameterList");
		
		registProperty(_targetNamespaceProp);
		registProperty(_operationNameProp);
		registProperty(_soapActionProp);
		registProperty(_outputTypeProp);
		registProperty(_soapFaultProp);
	}
	
    public boolean execute(ExecuteContext context) throws FlowException {
    	StreamDataObject stream = getInputConnector().getStream();
    	InputStream is = null;
    	
    	// A type 128 input is handled as a MIME part, so its SOAPAction header is read and its
    	// body is parsed; any other input is parsed from its bytes.
    	if (stream.getType() == 128) {
    		Part part = ((StreamDataMIME)stream).getPart();
    		
    		if (part.hasField(SOAP_ACTION)) {
    			UnstructuredParser parser = new UnstructuredParser();
    			
    			try {
					part.getField(SOAP_ACTION, parser);
					
					String str = parser.getValue();
							
					// Normalizes the header value: a missing or empty value becomes null, a bare
					// pair of quotes becomes the empty string, and a quoted value loses its
					// quotes, so "urn:getQuote" becomes urn:getQuote.
					if (str == null || str.length() == 0)
						str = null;
					else if (str.equals("\"\""))
						str = "";
					else if (str.length() > 2 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
						str = str.substring(1, str.length() - 1);
					
					_soapActionProp.setValue(str);
				} catch (MIMEException e) {
					throw new ComponentException(e);
				}
    		} else {
    			// Without the header the property is cleared, so a value from an earlier run does
    			// not remain.
    			_soapActionProp.setValue(null);
    		}
    		
    		is = new ByteBufferInputStream(part.getBody());
    	} else {
    		is = new ByteArrayInputStream(stream.byteValue());
    	}
    	
    	try {
			Message msg = new Message(is, false);
			// Attaches a MessageContext backed by NoopEngine, whose invoke does nothing, for the
			// parsing that follows.
			msg.setMessageContext(new MessageContext(new NoopEngine()));
			
			SOAPEnvelope envelope = msg.getSOAPEnvelope();
			List bodyElements = envelope.getBodyElements();
			SOAPBodyElement rpc = null;
	        
	        // Prefers the first RPCElement among the body elements. When there is none, the first
	        // element of any kind is used, and an empty body leaves rpc null, which clears both
	        // name properties below.
	        for (int i = 0; i < bodyElements.size(); i++) {
	            if (bodyElements.get(i) instanceof RPCElement) {
	                rpc = (RPCElement)bodyElements.get(i);
	                break;
	            }
	        }
	        
	        if (rpc == null && bodyElements.size() > 0)
	        	rpc = (SOAPBodyElement)bodyElements.get(0);
	        
            if (rpc != null) {
                _targetNamespaceProp.setValue(rpc.getQName().getNamespaceURI());
                _operationNameProp.setValue(rpc.getQName().getLocalPart());
            } else {
                _targetNamespaceProp.setValue(null);
                _operationNameProp.setValue(null);
            }

            // A fault in the body is thrown as SOAPFaultException before any output is produced.
            if (rpc != null && rpc instanceof SOAPFault) {
                throw new SOAPFaultException((SOAPFault)rpc, false);
            } else {
	            String outType = _outputTypeProp.strValue();
	            
	            if (outType.equals("Envelope")) {
	                setOutputStream(new StreamDataXML(envelope.getAsDocument()));
	            } else if (outType.equals("Body")) {
	            	// Body output is the single body element as its own document, or the whole
	            	// SOAP body when there are zero or several elements.
	            	if (bodyElements.size() == 1) {
	            		setOutputStream(new StreamDataXML(((SOAPBodyElement)bodyElements.get(0)).getAsDocument()));
	            	} else {
	            		setOutputStream(new StreamDataXML(((SOAPBody)envelope.getBody()).getAsDocument()));
	            	}
	            } else if (rpc != null && rpc instanceof RPCElement) {
	                setOutputStream(createParameterList((RPCElement)rpc));
	            } else {
	            	// rpc가 element 타입일 때
	    			throw new ComponentExceptionByMessageCode(this, ILLEGAL_MESSAGE_FORMAT, "Not RPC");
	            }
            }
		} catch (FlowException e) {
			// FlowException is caught first, so component errors and SOAP faults pass through
			// unwrapped. An AxisFault becomes a SOAPFaultException and any other exception becomes
			// a ComponentException, and each one gets the input stream attached.
			applyExceptionStream(e, stream, is);
			throw e;
		} catch (AxisFault e) {
			SOAPFaultException fault = new SOAPFaultException(e);
			
			applyExceptionStream(fault, stream, is);
			throw fault;
		} catch (Exception e) {
			FlowException fe = new ComponentException(e);
			
			applyExceptionStream(fe, stream, is);
			throw fe;
		}

		return true;
	}
	
	/**
	 * Attaches the input to the exception: a type 256 input is attached as it is, while other
	 * inputs are reset and parsed into an XML stream. If that parsing fails, the exception is
	 * thrown without a stream.
	 */
	private void applyExceptionStream(FlowException e, StreamDataObject stream, InputStream is) {
		if (stream.getType() == 256) {
			e.setStream(stream);
		} else {
			try {
				is.reset();
				StreamDataObject exs = new StreamDataXML(DOMUtil.newInstance().parse(is));
				e.setStream(exs);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Builds the parameter-list output. The output stream factory must be of type 8 and must
	 * define exactly one field per RPC parameter, so three parameters against two fields fails
	 * with INVALID_PARAMETER_COUNT. Parameter i goes to field i, converted to that field's value
	 * type.
	 */
	private StreamDataParameterList createParameterList(RPCElement rpc) throws FlowException, SAXException {
		StreamFactory sf = getOutputConnector().getStreamFactory();
		
		if (sf == null || sf.getType() != 8)
			throw new ComponentExceptionByMessageCode(this, ILLEGAL_STREAM_TYPE);
		
		FieldDefinition fd = sf.getFieldDefinition();
		List list = rpc.getParams();
		
		if (list.size() != fd.getFieldCount())
			throw new ComponentExceptionByMessageCode(this, INVALID_PARAMETER_COUNT);
        
		StreamDataParameterList stream = new StreamDataParameterList(fd);
        
        for (int i = 0; i < list.size(); i++) {
            RPCParam param = (RPCParam)list.get(i);
            Object o = param.getObjectValue();
            
			// A null parameter value leaves its field unset, and so does a value that Value2Type
			// converts to null.
			if (o != null) {
				FieldType ft = fd.getField(i).getType();
				
				// An array field requires a Java array value; each converted element is passed to
				// setValue for the same field index.
				if (ft.isArray()) {
					if (!o.getClass().isArray())
						throw new ComponentExceptionByMessageCode(this, INVALID_ARRAY);
					
					Value[] array = Value2Type.getValueArray(o, FieldType.toValueType(ft));
					
					if (array != null) {
						for (int j = 0; j < array.length; j++)
							stream.setValue(i, array[j]);
					}
				} else {
					Value v = Value2Type.getValue(o, FieldType.toValueType(ft));
					
					if (v != null)
						stream.setValue(i, v);
				}
			}                    
        }
        
        return stream;
	}
    
	/**
	 * 컴포넌트 컴파일러를 생성한다.
	 */
    protected ComponentCompiler getCompiler() {
        // Compile-time check: Envelope and Body need output stream type 256 and ParameterList
        // needs type 8, otherwise the ILLEGAL_STREAM_TYPE code is reported. A failure to read the
        // property is reported with its message.
        return new ComponentCompiler(this) {
        	protected void postCompile() {
        		try {
    	        	String ot = _outputTypeProp.strValue();
    	        	int st = SOAPDecoderComponent.this.getOutputConnector().getStreamFactory().getType();
    	        	boolean b = (ot.equals("Envelope") && st == 256) ||
                    ((ot.equals("Body") && st == 256)) ||
    				    (ot.equals("ParameterList") && st == 8);
    	        	
    	        	if (!b)
    	        		onComponentError(Integer.parseInt(ILLEGAL_STREAM_TYPE));
                } catch (PropertyException e) {
                	onComponentError(e.getMessage());
                }
        	}
        };
    }
	
    /**
     * No-Operation AxisEngine.
     */
    private static class NoopEngine extends AxisEngine {
    	
        /**
         * An Axis engine on a basic client configuration that does nothing when invoked and
         * returns itself as the client engine; it only gives parsed messages a context.
         */
        public NoopEngine() {
            super(new BasicClientConfig());
        }

        public void invoke(MessageContext msgContext) {
        }

        public AxisEngine getClientEngine() {
            return this;
        }
    }

}
