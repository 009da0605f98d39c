/*
 * Produces a constant output from the Data property, typed according to DataType. A DataType of
 * (null) yields a null string. A type name that strToType does not recognize falls back to string.
 * Conversion failures surface as MapperException. When EnableMetaCharacter is true, postCompile
 * expands escapes in Data once through replaceMetaCharacter, which CONCATENATE and
 * MailAddressParser also call.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

public class CONST extends Function
{
    private static final String INVALID_METACHARACTER = "1";
    private static final String FUNCTION_NAME = "CONST";

    private static final String PROPERTY_DATA = "Data";
    private static final String PROPERTY_ENABLE_METACHARACTER = "EnableMetaCharacter";
    private static final String PROPERTY_DATATYPE = "DataType";
    private static final String VALUE_NULL = "(null)";

    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    protected void internalInit()
    {
        registProperty(PROPERTY_DATA, Value.TYPE_STRING, false);
        registProperty(PROPERTY_ENABLE_METACHARACTER, Value.TYPE_BOOLEAN, false);
        registProperty(PROPERTY_DATATYPE, Value.TYPE_STRING, false);
    }

    public boolean checkInputCount()
    {
        // CONST takes no inputs; connecting any input fails the check.
        return getInputList().size() == 0;
    }

    public void execute(ExecuteContext context,
                        final Value[] in,
                        final Value out)
        throws MapperException
    {
        final String type = getPropertyString(PROPERTY_DATATYPE);

        if(VALUE_NULL.equals(type))
        {
            out.setValue((String)null);
        }
        else
        {
            Value.Type vt = Value.strToType(type);
            if(vt == null)
                vt = Value.TYPE_STRING;

            final String s = getPropertyString(PROPERTY_DATA);
            try
            {
                out.setValue(vt, s);
            }
            catch(ValueConvertException e)
            {
                throw new MapperException(e);
            }
        }
    }

    @Override
    protected void postCompile() throws MapperException{
        //EnableMetaCharacterがtrueのときにDataのメタ文字を置換する
        if(getPropertyBoolean(PROPERTY_ENABLE_METACHARACTER) == true){
            Value v = getProperty(PROPERTY_DATA);
            if(v == null){
                return;
            }
            v.setValue(CONST.replaceMetaCharacter(v.strValue()));
        }
    }

    /**
     * Expands the escapes backslash-n, backslash-r, backslash-t, a doubled backslash, and
     * backslash-u followed by four hex digits. The call throws MapperException for any other
     * character after a backslash, for a trailing lone backslash, and for a u escape with fewer
     * than four following characters or non-hex digits. Text without a backslash is returned
     * unchanged.
     */
    public static String replaceMetaCharacter(final String s) throws MapperException
    {
        final int len = s.length();

        int idx = s.indexOf('\\');
        if(idx == -1)
            return s;

        int spos = 0;

        final StringBuilder buf = new StringBuilder(len);
        while(idx != -1)
        {
            // Literal text between the previous escape and this backslash is copied before the
            // escape is handled.
            buf.append(s.substring(spos, idx));
            if(idx + 1 >= len)
                throw new MapperException(getMessageStatic(FUNCTION_NAME, INVALID_METACHARACTER, "\\"));

            char c2 = s.charAt(idx + 1);
            if(c2 == 'u')
            {
                // Four characters must follow the u. For a backslash-u escape with digits 0041,
                // the digits parse as hex 0x41 and append A.
                if(idx + 5 >= len)
                    throw new MapperException(getMessageStatic(FUNCTION_NAME, INVALID_METACHARACTER, "\\" + c2));

                final String num = s.substring(idx + 2, idx + 6);

                try
                {
                    // The four digits give a single UTF-16 char, so a character outside the BMP
                    // needs two consecutive escapes.
                    buf.append((char)Integer.parseInt(num, 16));
                }
                catch(NumberFormatException e)
                {
                    throw new MapperException(getMessageStatic(FUNCTION_NAME, INVALID_METACHARACTER, "\\u" + num));
                }

                // spos moves past the backslash, the u and the four digits, six characters in all.
                spos = idx + 6;
            }
            else
            {
                switch(c2)
                {
                    case 'n':
                        buf.append('\n');
                        break;
                    case 'r':
                        buf.append('\r');
                        break;
                    case 't':
                        buf.append('\t');
                        break;
                    case '\\':
                        buf.append('\\');
                        break;
                    default:
                        throw new MapperException(getMessageStatic(FUNCTION_NAME, INVALID_METACHARACTER, "\\" + c2));
                }

                // spos moves past the two-character escape. A doubled backslash is consumed whole,
                // so its second backslash is never read as the start of another escape.
                spos = idx + 2;
            }

            idx = s.indexOf('\\', spos);
        }

        // The tail after the last escape is copied. For a\tb the result is a, a tab character,
        // then b.
        buf.append(s.substring(spos));
        return buf.toString();
    }
}
