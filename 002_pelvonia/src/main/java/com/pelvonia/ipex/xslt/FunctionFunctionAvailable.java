/*
 * Answers whether a function is available. The single argument's string value must be a valid
 * QName and is expanded through the evaluation context's namespaces with the flag set to false.
 * The expanded name is then checked in the processing context, giving a boolean.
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

class FunctionFunctionAvailable extends DefaultFunction {
    public FunctionFunctionAvailable( ProcessContext context) {
        _context = context;
    }

    public Value invoke( Context context, ArrayList<Value> vecArgs) throws XPathException {
        if( vecArgs.size() != 1) {
            throw new XPathException( (short) 5);
        }
        NamespaceProvider namespaceProvider = context.getNamespaceProvider();
        ValueString pvs = vecArgs.get(0).string();
        String strQName = pvs.value();
        // Only the text is needed afterwards, so the string value is released right away.
        pvs.release();
        Name name = new Name();
        // A malformed QName and a failed expansion both raise XPath error 3.
        if( !NameCharacter.validQName( strQName) || !namespaceProvider.expandQName( strQName, name, false)) {
            throw new XPathException( (short) 3);
        }
        return getValueCache().getValueBoolean( _context.isFunctionAvailable(name));
    }

    public void destroy() {
    }

    private ProcessContext _context;
}
