/*
 * Reads fixed-position field definitions, either from a DOM element or from SAX attributes, and
 * adds each valid one to the inherited definition _def. Both entry points collect the name, type,
 * start position, length and optional fraction length as strings and pass them to one shared
 * validating method. Each problem is reported through onError with a numeric code, and that field
 * is then left out rather than added.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

class FieldCompilerFixedString
    extends FieldCompilerDefault
{
    FieldCompilerFixedString()
    {
        super(64);
    }

    FieldCompilerFixedString(ComponentCompiler parent)
    {
        super(parent, 64);
    }

    protected void processField(Element el)
    {
        String name     = el.getAttribute("name");
        String type     = el.getAttribute("type");
        String strSpos  = el.getAttribute("startPosition");
        String strLen   = el.getAttribute("length");
        String strFLen  = el.getAttribute("fractionLength");

        processField(name, type, strSpos, strLen, strFLen);
    }

    private void processField(String name, String strType,
                              String strSpos, String strLen, String strFLen)
    {
        FieldType   type = FieldType.strToType(strType);

        // Shift-code strings are handled as plain strings in this format.
        if(type == FieldType.STRING_SHIFTCODE_INCLUDED)
            type = FieldType.STRING;

        // The checks run in order, so only the first problem found is reported.
        if(name.length() == 0)
            onError(2011, "fe:Field", "name");
        else if(type == null)
            onError(2040, name, strType);
        else if(!isSupportField(type))
            onError(2041, type.toString());
        else {
            int spos  = 0;
            int len   = 0;
            int flen  = 0;

            try {
                // Integer.parseInt also throws NumberFormatException on null, so a missing
                // attribute reaches the same error.
                spos = Integer.parseInt(strSpos);
            } catch(NumberFormatException e) {
                onError(2038, "startPosition", strSpos);
                return;
            }

            try {
                len = Integer.parseInt(strLen);
            } catch(NumberFormatException e) {
                onError(2038, "length", strLen);
                return;
            }

            // Fraction length is optional: null or empty leaves it 0, while "2" gives 2.
            try {
                if((strFLen != null) && (strFLen.length() != 0))
                    flen = Integer.parseInt(strFLen);
            } catch(NumberFormatException e) {
                onError(2038, "fractionLength", strFLen);
                return;
            }

            _def.addField(new FieldFixedString(name, type, spos, len, flen));
        }
    }

    protected void processField(String nsuri, String localName, Attributes atts)
    {
        String name = atts.getValue("name");
        String type = atts.getValue("type");

        // The SAX path skips an element without name or type silently, whereas a missing DOM
        // attribute arrives as an empty string and an empty name is reported.
        if((name == null) || (type == null)) return;

        String strSpos  = atts.getValue("startPosition");
        String strLen   = atts.getValue("length");
        String strFLen  = atts.getValue("fractionLength");

        processField(name, type, strSpos, strLen, strFLen);
    }

    /**
     * Only non-array types are accepted for fixed-position fields.
     */
    protected boolean isSupportField(FieldType type)
    {
        return(!type.isArray());
    }
}
