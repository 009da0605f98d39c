/*
 * Cuts a number of characters or bytes off the start or end of a string input. The length is read
 * by getPropertyInteger with the inputs and index 1, matching the optional second input, and must
 * be positive. Binary mode encodes the string with the Encoding property and widens the cut byte
 * by byte until it falls on a character boundary. Other modes pass the work to a
 * UnicodeCharacterEditor chosen by UnicodeCharactorEditorFactory.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

public class TRUNCATE extends Function {
    private static final String FUNCTION_NAME = "TRUNCATE";
    private static final String PROPERTY_STARTFROM = "StartFrom";
    private static final String PROPERTY_LENGTH = "Length";
    private static final String PROPERTY_MODE = "Mode";
    private static final String PROPERTY_ENCODING = "Encoding";

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#getFunctionName()
     */
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#internalInit()
     */
    protected void internalInit() {
        // In Binary mode, StartFrom true (the default) removes the length from the start of the
        // string, and false removes it from the end.
        registProperty(PROPERTY_STARTFROM,
                       Value.TYPE_BOOLEAN, false, new Value(true));
        registProperty(PROPERTY_LENGTH, Value.TYPE_INTEGER, false);
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
        registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#getMinInputCount()
     */
    public int getMinInputCount() {
        return 1;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#getMaxInputCount()
     */
    public int getMaxInputCount() {
        return 2;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#execute(
     *     com.pelvonia.asteria.flowengine2.execute.ExecuteContext, 
     *     com.pelvonia.asteria.value.Value[], com.pelvonia.asteria.value.Value)
     */
    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        int len = (int)getPropertyInteger(PROPERTY_LENGTH, in, 1);
        if (len <= 0) {
            throw new MapperException(
                    2102, PROPERTY_LENGTH, Integer.toString(len));
        }

        String str = in[0].strValue();
        if ("Binary".equals(getPropertyString(PROPERTY_MODE))) {
            String enc = getPropertyString(PROPERTY_ENCODING);
            try {
                byte[] data = str.getBytes(enc);
                // Removing at least as many bytes as the string has leaves nothing.
                if (len >= data.length) {
                    str = "";
                }
                else if (getPropertyBoolean(PROPERTY_STARTFROM)) {
                    // Example: UTF-8 "あいb" (3+3+1 bytes) with length 2 cuts inside "あ", so the
                    // decoded tail is not a suffix of the original. len grows to 3 and the result
                    // is "いb"; the len < data.length guard ends the loop at the empty tail at the
                    // latest.
                    String str2 = new String(data, len, data.length- len, enc);
                    while (!str.endsWith(str2) && len < data.length) {
                        len ++;
                        str2 = new String(data, len, data.length - len, enc);
                    }
                    str = str2;
                }
                else {
                    // In the mirror case the leading bytes are kept and shortened until they
                    // decode to a prefix of the original, so at least len bytes are removed from
                    // the end.
                    String str2 = new String(data, 0, data.length - len, enc);
                    while (!str.startsWith(str2) && len < data.length) {
                        len ++;
                        str2 = new String(data, 0, data.length - len, enc);
                    }
                    str = str2;
                }
            }
            catch (UnsupportedEncodingException e) {
                throw new MapperException(e);
            }
        }
        else {
            // For any Mode but Binary, the factory maps "String" to surrogate handling and
            // everything else to IVS.
            str = UnicodeCharactorEditorFactory.createUnicodeCharactorEditor(
                            getPropertyString(PROPERTY_MODE))
                            .truncate(str, getPropertyBoolean(PROPERTY_STARTFROM),
                                            len);
        }
        out.setValue(str);
    }

}
