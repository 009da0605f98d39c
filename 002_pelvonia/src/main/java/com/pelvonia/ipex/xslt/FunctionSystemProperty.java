/*
 * Returns system properties for a QName argument. The name is validated and expanded through the
 * context namespaces, and only names in the XSLT namespace yield values. 'version' gives the
 * number 1.0, and 'vendor' and 'vendor-url' give fixed strings. Every other name, including any
 * name in another namespace, gives the empty string.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.DefaultFunction;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

class FunctionSystemProperty extends DefaultFunction {
    public FunctionSystemProperty() {
    }

    public Value invoke( Context context, ArrayList<Value> vecArgs) throws XPathException {
        if( vecArgs.size() != 1) {
            throw new XPathException( (short) 5);
        }
        NamespaceProvider namespaceProvider = context.getNamespaceProvider();
        ValueString pvs = vecArgs.get(0).string();
        String strQName = pvs.value();
        // The string value is released as soon as its text is read.
        pvs.release();
        Name name = new Name();
        // A malformed QName or a failed expansion raises XPath error 3 before any property is
        // looked at.
        if( !NameCharacter.validQName( strQName) || !namespaceProvider.expandQName( strQName, name, false)) {
            throw new XPathException( (short) 3);
        }
        // The expanded Name holds the namespace URI first and the local name second. A null
        // namespace URI never matches the XSLT namespace.
        String strNamespaceURI = (String) name.first;
        String strLocalName = (String) name.second;
        String strValue = "";
        if( strNamespaceURI != null && strNamespaceURI.equals( "http://www.w3.org/1999/XSL/Transform")) {
            if( strLocalName.compareTo( "version") == 0) {
                // The version goes back directly as a number instead of falling through to the
                // string result at the end.
                return getValueCache().getValueNumber( 1.0);
            }
            else {
                if( strLocalName.compareTo( "vendor") == 0) {
                    strValue = "Example Vendor";
                }
                else if( strLocalName.compareTo( "vendor-url") == 0) {
                    strValue = "http://www.vendor.example/";
                }
            }
        }
        return getValueCache().getValueString( strValue);
    }

    public void destroy() {
    }
    
    public short getResultType() {
        return 5;
    }
    
    public int getMaxArgSize() {
        return 1;
    }
    
    public short getArgType(int n) {
        return 5;
    }
    
    public boolean isContextPositionRelated() {
        return false;
    }
}
