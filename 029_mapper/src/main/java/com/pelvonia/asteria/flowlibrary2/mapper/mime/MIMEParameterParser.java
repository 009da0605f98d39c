/*
 * Extracts either the main value or one named parameter from a header-style string such as a
 * Content-Type value. execute wraps the first input in a synthetic header field named Dummy,
 * parses it as a MIME part, and lets SimpleParameterParser split the field at its first semicolon.
 * The ParamName property, or the second input, picks which piece is returned. An unsuccessful
 * getField call or a MIMEException leaves the output null.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.mime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.MIMEContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;

public class MIMEParameterParser extends Function
{
	private static final String FUNCTION_NAME = "MIMEParameterParser";
	private static final String PROPERTY_PARAMNAME = "ParamName";

	private static final String MSG_FAIL_PARSE_PARAMETER = "1";

    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    protected void internalInit()
    {
        registProperty(PROPERTY_PARAMNAME, Value.TYPE_STRING, false);
    }

    public int getMaxInputCount()
    {
    	return 2;
	}

    public void execute(ExecuteContext context, final Value[] in, final Value out)
        throws MapperException
    {
        final String s = in[0].strValue();
        // The trailing CRLF pair ends the header block, so the part holds exactly one field. For
        // text/plain; charset=utf-8 the field value is text/plain and its parameter is charset.
        final String dummy = "Dummy: " + s + "\r\n\r\n";

        try
        {
            final Part part = new Part(new ByteBuffer(dummy.getBytes("utf-8")), new MIMEContentParser(), 110);
            final SimpleParameterParser spp = new SimpleParameterParser();
            if(!part.getField("Dummy", spp))
            {
                out.setNull();
                return;
            }

            String ret = null;

            // A null or empty name returns the text before the first semicolon. Any other name is
            // looked up among the parameters parsed after it.
            String name = getPropertyString(PROPERTY_PARAMNAME, in, 1);
            if(name == null || name.length() == 0)
            	ret = spp.getValue();
            else
            	ret = spp.getParameter(name);

            out.setValue(ret);
        } catch(final UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java runtime must support, so getBytes is not expected to
            // take this branch.
            throw new IllegalStateException();
        } catch(final MIMEException ex) {
            out.setNull();
        }
    }
}
