/*
 * Formats a number with a pattern string and an optional named decimal format. The second argument
 * is the pattern. The optional third is a QName, expanded against the context namespaces and
 * looked up in the processing context. The first argument, converted to a number, is rendered by
 * DecimalFormat with the chosen symbols. Failures in lookup or formatting surface as XPath error
 * 7, and each temporary value is released after use.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.DefaultFunction;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

class FunctionFormatNumber extends DefaultFunction {
    public FunctionFormatNumber( ProcessContext context) {
        _context = context;
    }

    public Value invoke( Context context, ArrayList<Value> vecArgs) throws XPathException {
        if( vecArgs.size() != 2 && vecArgs.size() != 3) {
            throw new XPathException( (short) 5);
        }
        ValueString pvsFormat = vecArgs.get(1).string();
        String strFormat = pvsFormat.value();
        pvsFormat.release();
        // A pattern that contains the currency sign U+00A4 is rejected before any other work.
        if( strFormat.indexOf( '\u00A4') != -1) {
            throw new XPathException( (short) 7);
        }
        NamespaceProvider namespaceProvider = context.getNamespaceProvider();
        DecimalFormatSymbols pdfs = null;
        if( vecArgs.size() == 3) {
            ValueString pvsSymbols = vecArgs.get(2).string();
            try {
                String strSymbols = pvsSymbols.value();
                Name nameSymbols = new Name();
                // A name that does not expand, or that has no declared decimal format, is an
                // error; the code does not fall back to the default symbols.
                if( !namespaceProvider.expandQName( strSymbols, nameSymbols, false)) {
                    throw new XPathException( (short) 7);
                }
                pdfs = _context.getDecimalFormat( nameSymbols);
                if( pdfs == null) {
                    throw new XPathException( (short) 7);
                }
            }
            finally {
                pvsSymbols.release();
            }
        }
        // The default symbols are used only when no third argument was given.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols( true);
        if( pdfs == null) {
            pdfs = dfs;
        }
        ValueNumber pvn = vecArgs.get(0).number();
        String strValue = null;
        try {
            try {
                // DecimalFormat raises pattern errors as XSLTException, and these are rethrown as
                // XPath error 7. The number is released whether or not formatting succeeds.
                DecimalFormat df = new DecimalFormat( pdfs, strFormat);
                strValue = df.format( pvn);
            }
            catch( XSLTException ex) {
                throw new XPathException( (short) 7);
            }
        }
        finally {
            pvn.release();
        }
        return getValueCache().getValueString( strValue);
    }

    public void destroy() {
    }

    public short getResultType() {
        return 5;
    }
    
    public int getMaxArgSize() {
        return 3;
    }
    
    /**
     * Argument 0 is declared with type 4, and the pattern and format name with type 5.
     */
    public short getArgType(int n) {
        return n == 0 ? (short) 4 : (short) 5;
    }
    
    public boolean isContextPositionRelated() {
        return false;
    }

    private ProcessContext _context;
}
