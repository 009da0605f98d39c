/*
 * Removes Length units from the start of the input when StartFrom is true, which is its default,
 * and otherwise from the end; Length is read from the property or the inputs. In Binary mode the
 * units are bytes in the Encoding property; otherwise they are characters, with cutting delegated
 * to SurrogateUtil when the Setting flag is on. Removing as many units as the input holds, or
 * more, yields an empty string.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.SurrogateUtil;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

/**
 * TRUNCATE関数を表すクラスです。
 *
 */
public class TRUNCATE extends Function {

    private static final String FUNCTION_NAME = "TRUNCATE";

    private static final String PROPERTY_STARTFROM = "StartFrom";
    private static final String PROPERTY_LENGTH = "Length";
    private static final String PROPERTY_MODE = "Mode";
    private static final String PROPERTY_ENCODING = "Encoding";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        
        registProperty(PROPERTY_STARTFROM, Value.TYPE_BOOLEAN, false, new Value(true));

        registProperty(PROPERTY_LENGTH, Value.TYPE_INTEGER, false);
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
        registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
    }

    public int getMinInputCount() {
        return 1;
    }

    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        int len = (int)getPropertyInteger(PROPERTY_LENGTH, in, 1);
        // A zero or negative length is rejected with an error instead of being treated as no
        // change.
        if(len <= 0) {
            throw new MapperException(2102, 
                    PROPERTY_LENGTH, Integer.toString(len));
        }

        String str = in[0].strValue();
        if ("Binary".equals(getPropertyString(PROPERTY_MODE))) {
            String enc = getPropertyString(PROPERTY_ENCODING);
            try {
                byte[] data = str.getBytes(enc);
                if(len >= data.length) {
                    str = ""; 
                } else if(getPropertyBoolean(PROPERTY_STARTFROM)) {
                    String str2 = new String(data, len, data.length - len, enc);        
                    // A cut inside a multi-byte character decodes to stray characters, so the cut
                    // moves forward one byte at a time until the decoded rest is a true suffix of
                    // the input. Example: the UTF-8 form of two three-byte characters with Length
                    // 2 fails at 2, and at 3 it gives just the second character.
                    while (!str.endsWith(str2) && len < data.length) {
                        len++;
                        str2 = new String(data, len, data.length - len, enc);
                    }
                    str = str2;    
                } else {
                    String str2 = new String(data, 0, data.length - len, enc);
                    // The same search works from the end: the cut grows until the decoded head is
                    // a prefix of the input.
                    while (!str.startsWith(str2) && len < data.length) {
                        len++;
                        str2 = new String(data, 0, data.length - len, enc);
                    }
                    str = str2;
                }
            } catch(UnsupportedEncodingException e) {
                throw new MapperException(e);
            }
        } else {
          if (Setting.SURROGATE_SUPPORT) {
              // サロゲートペア対応
              str = SurrogateUtil.truncate(str, getPropertyBoolean(PROPERTY_STARTFROM), len);
          } else {
              // Example: "abcde" with Length 2 gives "cde" when cutting from the start, or "abc"
              // when cutting from the end.
              if(len >= str.length()) {
                  str = ""; 
              } else if(getPropertyBoolean(PROPERTY_STARTFROM)) {
                  str = str.substring(len);
              } else {
                  str = str.substring(0, str.length() - len);
              }
          }
        }
        
        out.setValue(str);
    }

}
