/*
 * Trims a single string input on the left, the right or both sides, as the Trim property chooses.
 * Only characters whose Character.getType is SPACE_SEPARATOR (12) or FORMAT (16) are removed, so
 * control characters such as tab and newline stay.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

public class TRIM extends Function {
    private static final String FUNCTION_NAME = "TRIM";
    private static final String PROPERTY_TRIM = "Trim";
    private static final String VALUE_LEFT = "Left";
    private static final String VALUE_RIGHT = "Right";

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
        registProperty(PROPERTY_TRIM, Value.TYPE_STRING, false);
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#checkInputCount()
     */
    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#execute(
     *     com.pelvonia.asteria.flowengine2.execute.ExecuteContext, 
     *     com.pelvonia.asteria.value.Value[], com.pelvonia.asteria.value.Value)
     */
    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        String s;
        s = in[0].strValue();
        
        if (s.length() == 0) {
            out.setValue("");
        }
        else {
            boolean bleft = false;
            boolean bright = false;
            String trimProp = getPropertyString(PROPERTY_TRIM);
    
            // "Left" or "Right" trims that side only; any other value trims both sides.
            if (trimProp.equals(VALUE_LEFT)) {
                bleft = true;
            }
            else if (trimProp.equals(VALUE_RIGHT)) {
                bright = true;
            }
            else {
                bright = true;
                bleft = true;
            }
            int start = 0;
            int end = s.length();
    
            if (bleft) {
                int i;
                
                // The loop leaves i at the first kept char, or at s.length() when every char is
                // trimmable.
                for (i = 0; i < s.length(); i++) {
                    int type = Character.getType(s.charAt(i));
                    if (type != 12 && type != 16) {
                        // SPACE_SEPARATOR & FORMAT 以外
                        break;
                    }
                }
                start = i;
            }
            if (bright) {
                int i;
                // end becomes one past the last kept char, or 0 when every char is trimmable; e.g.
                // "  ab " trimmed on both sides gives start 2, end 4 and "ab".
                for (i = s.length() - 1; i >= 0; i--) {
                    int type = Character.getType(s.charAt(i));
                    if (type != 12 && type != 16) {
                        // SPACE_SEPARATOR & FORMAT 以外
                        break;
                    }
                }
                end = i + 1;
            }
            // An all-blank string gives start == length or end == 0, depending on the sides
            // trimmed, and both cases yield "" instead of an invalid substring.
            if (start < s.length() && end != 0) {
                out.setValue(s.substring(start, end));
            }
            else {
                out.setValue("");
            }
        }
    }

}
