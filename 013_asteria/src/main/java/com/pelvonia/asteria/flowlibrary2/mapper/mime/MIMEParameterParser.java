/*
 * Pulls a value out of a MIME-style header body such as a Content-Type value. It wraps the input
 * as a header field named "Dummy" and lets the imime Part parser read it with a
 * SimpleParameterParser. Without a parameter name it returns the parser's main value; with one, it
 * returns that named parameter. The name comes from getPropertyString at input index 1. A missing
 * field or a MIMEException gives a null output instead of an error.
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

public class MIMEParameterParser extends Function {

    private static final String FUNCTION_NAME = "MIMEParameterParser";

    // --------------------------------------------------
    // Property definition
    // --------------------------------------------------
    private static final String PROPERTY_PARAMNAME = "ParamName";

    // --------------------------------------------------
    // Message definition
    // --------------------------------------------------
    private static final String MSG_FAIL_PARSE_PARAMETER = "1";

    // --------------------------------------------------
    // Function interface
    // --------------------------------------------------

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    public String getLicenseStr() {
        return "plan-standard";
    }

    // --------------------------------------------------
    // Property
    // --------------------------------------------------
    protected void internalInit() {
        registProperty(PROPERTY_PARAMNAME, Value.TYPE_STRING, false);
    }

    // --------------------------------------------------
    // Function
    // --------------------------------------------------
    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {

        String s = in[0].strValue();

        // The fake field name and the trailing CRLF CRLF make the input look like a complete
        // header block that ends with a blank line, which is what the Part parser reads.
        s = "Dummy: " + s + "\r\n\r\n";

        try {
            // 입력값을 더미 헤더 필드로 감싸서 MIME 파서로 파라미터를 해석
            Part part = new Part(new ByteBuffer(s.getBytes("utf-8")), new MIMEContentParser(), 110);
            SimpleParameterParser spp = new SimpleParameterParser();

            // If the Dummy field cannot be read into the parser, the output is null rather than an
            // exception.
            if (!part.getField("Dummy", spp)) {
                out.setNull();
                return;
            }

            String ret = null;

            // A null or empty name asks for the field's main value; any other name looks up that
            // parameter, and its result, possibly null, goes straight to the output.
            String name = getPropertyString(PROPERTY_PARAMNAME, in, 1);
            if (name == null || name.length() == 0) {
                ret = spp.getValue();
            }
            else {
                ret = spp.getParameter(name);
            }

            out.setValue(ret);
        }

        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to be reached.
            throw new IllegalStateException();
        }

        catch (MIMEException e) {
            // parse에 실패하는 경우, null로 처리하고 MapperException은 발생시키지 않음
            out.setNull();
        }

    }
}
