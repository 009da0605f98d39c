/*
 * Builds a SOAP RPC request envelope from one incoming parameter-list record and emits it as an
 * XML stream. execute reads the target namespace, operation name and NamespaceQualified flag, and
 * checks that the operation name is a valid NCName. It then walks the Field(Input) category by
 * index, converting each input value or value array to the XML type declared for that entry. Each
 * result is wrapped in an RPCParam whose ParameterDesc carries that type, and all of them go under
 * one RPCElement named after the operation. Entry i of the category is read against field i of the
 * input stream, so both must stay in the same order.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.ipex.util.NameCharacter;

import java.lang.reflect.Array;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPEnvelope;

public class SOAPRPCEncoderComponent extends SimpleComponent{

	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public static final String COMPONENT_NAME = "SOAPRPCEncoder";
	private static final String INVALID_OPERATION_NAME = "1";
	private static final String FAIL_CONVERT_VALUE = "2";
	
	/**
	 * Always used as the namespace of the RPC body element; used for parameter element names only
	 * when NamespaceQualified is true.
	 */
	private StringProperty _targetNamespaceProp = new StringProperty("TargetNamespace", false, true);
	private StringProperty _operationNameProp = new StringProperty("OperationName", true, true);
	/**
	 * Holds the name, type QName and array flag of each parameter; execute reads names by position
	 * and types by name.
	 */
	private XSTypeCategoryProperty _fieldInputProp = new XSTypeCategoryProperty("Field(Input)");
	private BooleanProperty _namespaceQualifiedProp = new BooleanProperty("NamespaceQualified",true,false,false);
	
	
	public SOAPRPCEncoderComponent(){
		
		// 8: parameter list stream, 256: XML stream
		getInputConnector().setAcceptType(8);
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(256);
		
		registProperty(_targetNamespaceProp);
		registProperty(_operationNameProp);
		registProperty(_fieldInputProp);
		registProperty(_namespaceQualifiedProp);
	}
	
	public boolean execute(ExecuteContext context) throws FlowException{
		StreamDataParameterList is = (StreamDataParameterList) getInputConnector().getStream();
		
		String tns = _targetNamespaceProp.strValue();
		String operation = _operationNameProp.strValue();
		boolean bQualified = _namespaceQualifiedProp.booleanValue();
		
		// The operation name becomes the local name of the body element, so anything that is not
		// an NCName fails with message code "1" and the rejected name.
		if(! NameCharacter.validNCName(operation))
			throw new ComponentExceptionByMessageCode(this, INVALID_OPERATION_NAME, operation);
			
		SOAPEnvelope envelope = new SOAPEnvelope();
		int len = _fieldInputProp.size();
		Object[] params = new Object[len];
		
		for(int i=0; i<len; i++){
			Object o = null;
			// With qualification off, field "price" becomes {""}price instead of {tns}price.
			QName name = new QName(bQualified ? tns : "", _fieldInputProp.getName(i));
			
			// The array flag and type are looked up by the local name, not by the index i.
			boolean bArray = _fieldInputProp.isArray(name.getLocalPart());
			QName type = _fieldInputProp.getTypeQName(name.getLocalPart());

			if(bArray){
				Value[] array = is.getValueArray(i);
					
				// A null array leaves o null, so the parameter is still added, with a null value.
				if(array != null){
					Object[] converted = new Object[array.length];
					
					for( int j=0; j< array.length; j++ ){
						try{
							// Any conversion failure becomes code "2" with the field name and the
							// cause's message, and the cause stays attached.
							converted[j] = array[j].getValue(type);
						}catch(Exception e){
							FlowException ce = new ComponentExceptionByMessageCode(this, FAIL_CONVERT_VALUE, _fieldInputProp.getName(i), e.getMessage());
							ce.setOriginalException(e);
							throw ce;
						}
					}
						
					// Use the class of the first non-null element as the array's component type
					Class clazz = null;
					for( int k = 0; k < converted.length; k++ ) {
						if ( converted[k] != null ) {
							clazz = converted[k].getClass();
							break;
						}
					}
					// If the array is empty or every element is null, the untyped Object[] is
					// sent; otherwise, for example, three converted Strings become a String[3].
					if ( clazz == null ) {
						o = converted;
					} else {
						Object[] typedArray = (Object[]) Array.newInstance(clazz, converted.length);
						System.arraycopy(converted, 0, typedArray, 0, converted.length);
						o = typedArray;
					}
				}
			}else{
				Value v = is.getValue(i);
				// A missing scalar value also leaves o null rather than failing.
				if(v != null){
					try{
						o = v.getValue(type);
					}catch(Exception e){
						FlowException ce = new ComponentExceptionByMessageCode(this, FAIL_CONVERT_VALUE, _fieldInputProp.getName(i), e.getMessage());
						ce.setOriginalException(e);
						throw ce;
					}
				}
			}
			RPCParam param = new RPCParam(name, o);
			// The descriptor gives Axis the declared XML type; for arrays, items are named with
			// the literal item QName.
			ParameterDesc pd = new ParameterDesc(name, ParameterDesc.IN, type);

			if(bArray)
				pd.setItemQName( Constants.QNAME_LITERAL_ITEM);

			param.setParamDesc(pd);
			
			params[i] = param;
		}
		
		
		// The operation name is read from the property again here, so the validated value and this
		// one come from the same property.
		envelope.addBodyElement(new RPCElement(tns,
											   _operationNameProp.strValue(),
											   params));
		
		try{
		// Converting the envelope to a DOM can fail; any exception is wrapped in a
		// ComponentException, and the output stream is set only on success.
		StreamDataXML os = new StreamDataXML(envelope.getAsDocument());
		
		setOutputStream(os);
		} catch ( Exception e ) {
			throw new ComponentException(e);
		}
		
		return true;
	}
}
