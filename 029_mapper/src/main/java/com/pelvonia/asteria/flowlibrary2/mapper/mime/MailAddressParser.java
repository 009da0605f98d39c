/*
 * Parses a mail address list and returns display names, addresses or the entry count, as chosen by
 * the Get property. parseAddress turns the source into a List of AddressParser name/address pairs
 * and is shared with MailAddressExclude. With Offset 0, every selected field is joined by the
 * Separator property after its escape sequences are expanded. A positive Offset returns the single
 * entry at that 1-based position. Display names are cleaned by decoding encoded words through
 * JavaMail and by stripping backslashes and surrounding quotes.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.mime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.string.CONST;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.AddressParser;
import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailAddressParser extends Function
{
	private static final String FUNCTION_NAME = "MailAddressParser";
	private static final String PROPERTY_GET = "Get";
	private static final String PROPERTY_OFFSET = "Offset";
	private static final String PROPERTY_SEPARATOR = "Separator";

	private static final String MSG_FAIL_PARSE_ADDR = "1";

	private static final int GET_NAME = 1;
	private static final int GET_ADDRESS = 2;
	private static final int GET_COUNT = 3;

    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    protected void internalInit()
    {
        registProperty(PROPERTY_GET, Value.TYPE_STRING, false);
        registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
        registProperty(PROPERTY_SEPARATOR, Value.TYPE_STRING, false, new Value(","));
    }

	public int getMaxInputCount()
	{
		return 2;
	}

    public void execute(ExecuteContext context, final Value[] in, final Value out)
        throws MapperException
    {
        // Offset may come from the second input. Negative values are rejected before the address
        // text is parsed.
        int offset = (int)getPropertyInteger(PROPERTY_OFFSET, in, 1);

        if (offset < 0)
            throw new MapperException(2102, PROPERTY_OFFSET, Integer.toString(offset));

        int mode = 0;
        String get = getPropertyString(PROPERTY_GET);
        // Get is compared case-sensitively with name, address and count; any other text raises
        // MapperException 2102.
        if (get.equals("name"))
        {
            mode = GET_NAME;
        }
        else if (get.equals("address"))
        {
            mode = GET_ADDRESS;
        }
        else if (get.equals("count"))
        {
            mode = GET_COUNT;
        }
        else
        {
            throw new MapperException(2102, PROPERTY_GET, get);
        }

        final List list = parseAddress(in[0].strValue());

        if(mode == GET_COUNT)
        {
        	// Count mode ignores Offset apart from the negative check above.
        	out.setValue(list.size());
        }
        else if(offset == 0)
        {
        	String sep = getPropertyString(PROPERTY_SEPARATOR);
			// Escapes such as \t in the separator are expanded by CONST.replaceMetaCharacter on
			// every call, and a bad escape throws here.
			sep = CONST.replaceMetaCharacter(sep);

			StringBuilder buf = new StringBuilder(128);
			for(int i = 0; i < list.size(); ++i)
			{
				if(i != 0)
					buf.append(sep);

				AddressParser ap = (AddressParser)list.get(i);
				buf.append( (mode == GET_NAME) ? ap.getPhrase() : ap.getAddress() );
			}
			out.setValue(buf.toString());
		}
        else
		{
			// Offset is 1-based: with three entries, Offset 3 reads list index 2 and Offset 4
			// throws.
			if(offset > list.size())
				throw new MapperException(2102, PROPERTY_OFFSET, Integer.toString(offset));

			AddressParser ap = (AddressParser)list.get(offset - 1);
			out.setValue( (mode == GET_NAME) ? ap.getPhrase() : ap.getAddress() );
		}
    }

	/**
	 * Builds one AddressParser per parsed address, in input order, and turns a null display name
	 * into an empty string. An AddressException from JavaMail becomes a MapperException whose
	 * message includes the source text.
	 */
	public static List parseAddress(String src) throws MapperException
	{
        try
        {
			ArrayList list = new ArrayList();
			EmailAddressList emails = new EmailAddressList(src);
			Enumeration e = emails.getEmailAddresses();

			StringBuilder buf = new StringBuilder();
            while(e.hasMoreElements())
            {
				EmailAddress addr = (EmailAddress)e.nextElement();
                String address = addr.getEmail();
				String displayName = addr.getName();

				if(displayName == null)
					displayName = "";
				else
				{
					// A name beginning with =? is treated as an RFC 2047 encoded word. The whole
					// address is reparsed with InternetAddress so that getPersonal supplies the
					// decoded name.
					if(displayName.startsWith("=?"))
					{
						InternetAddress[] iadr = InternetAddress.parse(addr.toString());
						displayName = iadr[0].getPersonal();
					} //end if

					// replace clears the buffer first, so one builder serves every entry.
					replace(buf, displayName.trim());

					displayName = buf.toString();
					// One leading and one trailing quote are removed, so "Taro Yamada" becomes
					// Taro Yamada.
					if(displayName.startsWith("\""))
						displayName = displayName.substring(1);
					if(displayName.endsWith("\""))
						displayName = displayName.substring(0, displayName.length() - 1);
				} //end if

				list.add(new AddressParser(displayName, address));
			} //end while

			return list;
		}
        catch(AddressException ex)
        {
			throw new MapperException(getMessageStatic(FUNCTION_NAME, MSG_FAIL_PARSE_ADDR, src));
		}
    }

	/**
	 * Copies s into buf, dropping each lone backslash and keeping any backslash that directly
	 * follows another backslash. For example, a\"b becomes a"b, and two backslashes collapse to
	 * one.
	 */
	public static void replace(StringBuilder buf, String s)
	{
		buf.setLength(0);

		char[] ch = s.toCharArray();
		for(int cc = 0; cc < ch.length; ++cc)
		{
			if(cc != 0 && ch[cc - 1] == '\\' && ch[cc] == '\\')
			{
				buf.append('\\');
			}
			else
			{
				if(ch[cc] != '\\')
					buf.append(ch[cc]);
			}
		}
	}
}
