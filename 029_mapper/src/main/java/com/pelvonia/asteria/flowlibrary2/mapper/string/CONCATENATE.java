/*
 * Joins all inputs into one string, placing the Separator property between them. When
 * EnableMetaCharacter is true, postCompile rewrites the stored Separator once with
 * CONST.replaceMetaCharacter, so execute later reads the expanded form. When NoSeparatorWhenEmpty
 * is true, empty inputs are skipped entirely and add no separator.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

public class CONCATENATE extends Function
{
    private static final String FUNCTION_NAME = "CONCATENATE";

    private static final String PROPERTY_SEPARATOR = "Separator";
    private static final String PROPERTY_ENABLE_METACHARACTER = "EnableMetaCharacter";
    private static final String PROPERTY_NO_SEP_WHEN_NULL = "NoSeparatorWhenEmpty";

    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    protected void internalInit()
    {
        registProperty(PROPERTY_SEPARATOR, Value.TYPE_STRING, false);
        registProperty(PROPERTY_ENABLE_METACHARACTER, Value.TYPE_BOOLEAN, false);
        registProperty(PROPERTY_NO_SEP_WHEN_NULL, Value.TYPE_BOOLEAN, false, new Value(false));
    }

    public boolean checkInputCount()
    {
        // At least one input is required, with no upper limit.
        return getInputList().size() > 0;
    }

    public void execute(ExecuteContext context,
                        final Value[] in,
                        final Value out)
        throws MapperException
    {
        String separatorProp = getPropertyString(PROPERTY_SEPARATOR);

        final StringBuilder buff = new StringBuilder(1024);
        boolean bAdd = false;
        for(int i = 0; i < in.length; i++)
        {
            final String s = in[i].strValue();
            // With inputs a, empty and b and separator -, the result is a--b by default and a-b
            // when NoSeparatorWhenEmpty is true.
            if(s.length() == 0 && getPropertyBoolean(PROPERTY_NO_SEP_WHEN_NULL))
                continue;
            if(bAdd)
                buff.append(separatorProp);
            // Set after the first kept input, so a separator goes only between kept values and
            // never in front of the first one.
            bAdd = true;
            buff.append(s);
        }

        out.setValue(buff.toString());
    }

    @Override
    protected void postCompile() throws MapperException
    {
        //EnableMetaCharacterがtrueのときにSeparatorのメタ文字を置換する
        if(getPropertyBoolean(PROPERTY_ENABLE_METACHARACTER) == true){
            Value v = getProperty(PROPERTY_SEPARATOR);
            if(v == null){
                return;
            }
            // The property value is replaced in place, so the expansion happens once per compile
            // rather than on every execute.
            v.setValue(CONST.replaceMetaCharacter(v.strValue()));
        }
    }
}
