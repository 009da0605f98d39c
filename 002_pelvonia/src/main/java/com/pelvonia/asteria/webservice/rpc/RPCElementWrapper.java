/*
 * Turns the DOM element of an RPC call into an Axis RPC element whose parameters are matched, by
 * position and name, against the operation's input parameter descriptions. The static getParamList
 * builds the parameter array before the superclass constructor runs, because a super call must
 * come first and cannot be preceded by other statements. Each parameter becomes an RPCParam that
 * wraps the DOM element together with the schema type the provider resolves for it.
 */
package com.pelvonia.asteria.webservice.rpc;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.webservice.AsteriaFault;
import com.pelvonia.asteria.webservice.wsdl.WSDLTypes;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPCElementWrapper extends RPCElement {
    /**
     * Makes two passes over the children of el. The first keeps only element nodes, so whitespace
     * text and comments are skipped. The second pairs the i-th element with the i-th in-param. For
     * example, an operation with in-params a and b accepts a call element with children a then b.
     * A call with only a fails the count check. A call with b then a fails the name check at index
     * 0.
     */
    private static Object[] getParamList(
            Element el,
            OperationDesc op,
            WSDLTypes provider) throws AsteriaFault {

        ArrayList params = op.getAllInParams();
        final int len = params.size();
        ArrayList list = new ArrayList(len);

        {
            // First step.
            // Collect all param element nodes.
            for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    list.add(node);
                }
            }
            // The number of elements must exactly equal the number of in-params, so an extra or
            // missing child fails here before any type lookup.
            if (list.size() != len) {
                throw new AsteriaFault("Invalid param count");
            }
        }
        Value tempVal = new Value(Value.TYPE_STRING);
        {
            // Second step.
            // Map param types using param description info.
            for (int i = 0; i < len; i++) {
                ParameterDesc pd = (ParameterDesc) params.get(i);
                QName name = pd.getQName();
                Element param = (Element) list.get(i);
                // Matching is by position, so a child carrying the right name at the wrong
                // position is rejected rather than reordered.
                if (! isNameEquals(name, param)) {
                    throw new AsteriaFault("Invalid param name");
                }
                QName type = pd.getTypeQName(); 
              
                // The type comes from the provider using the declared type QName, not from any
                // xsi:type on the incoming element.
                Object val = new RPCParamElement(param, provider.getType(type));
                RPCParam item = new RPCParam(name, val);
                item.setXSITypeGeneration(Boolean.TRUE);
                item.setParamDesc(pd);
                // The DOM node is replaced in place, so after the loop the list holds only
                // RPCParam objects in parameter order.
                list.set(i, item);
            }
        }
        return list.toArray();
    }

    /**
     * A node without a namespace is treated as having the empty namespace, so it matches a QName
     * built with no namespace URI.
     */
    private static boolean isNameEquals(QName qname, Node node) {
        String nsuri = node.getNamespaceURI();
        if (nsuri == null) {
            nsuri = "";
        }
        return qname.getNamespaceURI().equals(nsuri)
                && qname.getLocalPart().equals(node.getLocalName());
    }

    public RPCElementWrapper(Element el, OperationDesc op, WSDLTypes provider) throws AsteriaFault {
        super(el.getNamespaceURI(), el.getLocalName(), getParamList(el, op, provider));
    }

}
