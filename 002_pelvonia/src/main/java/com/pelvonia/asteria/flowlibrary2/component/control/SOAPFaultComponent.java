/*
 * Builds a SOAP 1.1 fault envelope from the configured fault code, namespace, string and actor,
 * with the input stream as its detail, and sets it as the flow's final stream. After a successful
 * execute, the fault object is kept so getFault can return it, and the component reports itself as
 * an ending, breaking, exceptional step.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.webservice.AsteriaFault;

import javax.xml.namespace.QName;

import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.soap.SOAPConstants;

/**
 * SOAPのフォルトを返すコンポーネント
 */
public class SOAPFaultComponent extends EndComponent {
    public static final String COMPONENT_NAME = "SOAPFault";
    public String getComponentName() { return COMPONENT_NAME; }

    /**
     * SOAP 1.1 constants drive both the envelope version and the default fault-code namespace.
     */
    private static final SOAPConstants CONSTANTS = SOAPConstants.SOAP11_CONSTANTS;
    
    /**
     * Defaults to "Server" and is combined with the namespace into a QName, for example {envelope
     * URI}Server.
     */
    private StringProperty _faultCode = new StringProperty("FaultCode", true, true, "Server");
    private StringProperty _codeNamespace = new StringProperty("FaultCodeNamespace", 
            true, true, CONSTANTS.getEnvelopeURI());
    private StringProperty _faultString = new StringProperty("FaultString", false, true);
    private StringProperty _faultActor = new StringProperty("FaultActor", false, true);
    /**
     * Stays null until an execute call succeeds, since a serialisation failure throws before it is
     * assigned.
     */
    private AsteriaFault _fault = null;
    
    public SOAPFaultComponent() {
        // Only a single incoming link is accepted.
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptType(258);
        
        registProperty(_faultCode);
        registProperty(_codeNamespace);
        registProperty(_faultString);
        registProperty(_faultActor);
    }
    
    public boolean execute(ExecuteContext context) throws FlowException {
        AsteriaFault fault = new AsteriaFault();
        fault.setFaultCode(new QName(_codeNamespace.strValue(), _faultCode.strValue()));
        // Without a configured actor, the FullRequestURL system variable is used, and if that is
        // missing or null the actor stays unset.
        if (_faultActor.isNull()) {
            //Actor未設定の場合はフルパスをセット
            Value v = context.getSystemVariables().getValue("FullRequestURL");
            if (v != null && ! v.isNull()) {
                fault.setFaultActor(v.strValue());
            }
        } else {
            fault.setFaultActor(_faultActor.strValue());
        }
        fault.setFaultString(_faultString.strValue());
        
        fault.clearFaultDetails();
        // The input stream becomes the only fault detail: an XML stream supplies its root element,
        // and any other stream supplies its string value.
        StreamDataObject is = getInputConnector().getStream();
        // 256: XMLストリーム
        if (is.getType() == 256) {
            StreamDataXML xml = (StreamDataXML)is;
            fault.addFaultDetail(xml.getDocument().getDocumentElement());
        } else {
            fault.addFaultDetailString(is.strValue());
        }

        SOAPEnvelope envelope = new SOAPEnvelope(CONSTANTS);
        envelope.addBodyElement(new SOAPFault(fault));
        
        // A failure to render the envelope is written to the context's debug output and rethrown
        // as a ComponentException.
        try {
            setFinalStream(new StreamDataXML(envelope.getAsDocument()));
        } catch (Exception e) {
            context.debug(e);
            throw new ComponentException(e);
        }

        _fault = fault;
        
        return true;
    }
    
    public AsteriaFault getFault() { return _fault; }

    protected int getDefaultResponseCode() { return 500; }
    
    public boolean isEndOfRequest() { return true; }
    public boolean isBreak() { return true; }
    public boolean isException() { return true; }
}
