/*
 * Removes one address from a mail address list and rebuilds the remaining entries as a single
 * header-style string. The input is parsed with MailAddressParser.parseAddress. Each entry whose
 * address matches the ExcludeAddr property, or the second input, is skipped. The rest are joined
 * with a comma and a space. An entry with a display name is written as name <addr>, and one
 * without a name as the bare address.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.mime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.AddressParser;
import com.pelvonia.imime.FieldParser;

import java.util.List;

public class MailAddressExclude extends Function
{
	private static final String FUNCTION_NAME = "MailAddressExclude";
	private static final String PROPERTY_EXCLUDE_ADDR = "ExcludeAddr";

    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    protected void internalInit()
    {
        registProperty(PROPERTY_EXCLUDE_ADDR, Value.TYPE_STRING, false);
    }

	public int getMaxInputCount()
	{
		return 2;
	}

    public void execute(ExecuteContext context,
                        final Value[] in,
                        final Value out)
        throws MapperException
    {
        final List list = MailAddressParser.parseAddress(in[0].strValue());
		final String exclude = getPropertyString(PROPERTY_EXCLUDE_ADDR, in, 1);

        final StringBuilder buf = new StringBuilder(in[0].strValue().length());

        boolean bFirst = true;

        for(int i = 0; i < list.size(); ++i)
        {
            final AddressParser ap = (AddressParser)list.get(i);

            final String name = ap.getPhrase();
            final String addr = ap.getAddress();

            if(exclude.equalsIgnoreCase(addr))
                continue;

            if(!bFirst)
                buf.append(", ");

            final boolean bName = (name != null && name.length() > 0);
            if(bName)
			{
				// Only ASCII names go through atom-or-quoted-string formatting; non-ASCII names
				// are appended exactly as parsed.
				if(FieldParser.isAscii(name))
					buf.append(FieldParser.getAtomOrQString(name, false));
				else
					buf.append(name);
			}

            if(addr != null && addr.length() > 0)
            {
                if(bName)
                    buf.append(" <");
                buf.append(addr);
                if(bName)
                    buf.append(">");
            }

            // Cleared only after an entry has actually been written, so skipped entries never
            // cause a leading or doubled separator.
            bFirst = false;
        }

        out.setValue(buf.toString());
    }
}
