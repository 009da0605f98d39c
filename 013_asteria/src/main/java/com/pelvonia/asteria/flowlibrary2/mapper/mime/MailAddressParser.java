/*
 * Parses an e-mail address list string and returns display names, addresses or the entry count.
 * The Get property chooses which, and Offset picks one entry, counting from 1, or 0 for all joined
 * by Separator. Parsing happens in the static parseAddress, which MailAddressExclude also uses. It
 * produces AddressParser pairs with encoded-word names decoded, backslash escapes removed and
 * surrounding quotes stripped. Bad Get or Offset values raise MapperException code 2102 naming the
 * property.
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

/**
 * <code>MailAddressParser</code> 클래스
 */
public class MailAddressParser extends Function {

    private static final String FUNCTION_NAME = "MailAddressParser";

    private static final String PROPERTY_GET       = "Get";

    private static final String PROPERTY_OFFSET    = "Offset";

    private static final String PROPERTY_SEPARATOR = "Separator";

    private static final String MSG_FAIL_PARSE_ADDR = "1";

    private static final int GET_NAME              = 1;

    private static final int GET_ADDRESS           = 2;

    private static final int GET_COUNT             = 3;

    // --------------------------------------------------
    // Function Interface Method
    // --------------------------------------------------

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    public String getLicenseStr() {
        return "plan-standard";
    }

    /**
     * Separator defaults to ","; Get and Offset have no default here.
     */
    protected void internalInit() {

        registProperty(PROPERTY_GET,       Value.TYPE_STRING,   false);
        registProperty(PROPERTY_OFFSET,    Value.TYPE_INTEGER,  false);
        registProperty(PROPERTY_SEPARATOR, Value.TYPE_STRING,   false, new Value(","));
    }

    // --------------------------------------------------
    // Function method
    // --------------------------------------------------

    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {

        // Offset is validated before Get is checked, so a negative offset fails even in count
        // mode.
        int offset = (int)getPropertyInteger(PROPERTY_OFFSET, in, 1);
        if (offset < 0) {
            throw new MapperException(2102, PROPERTY_OFFSET, Integer.toString(offset));
        }

        int mode = 0;

        // Get is matched case-sensitively against exactly "name", "address" and "count"; anything
        // else is rejected with code 2102.
        String get = getPropertyString(PROPERTY_GET);
        if (get.equals("name")) {
            mode = GET_NAME;
        }
        else if (get.equals("address")) {
            mode = GET_ADDRESS;
        }
        else if (get.equals("count")) {
            mode = GET_COUNT;
        }
        else {
            throw new MapperException(2102, PROPERTY_GET, get);
        }

        List list = parseAddress(in[0].strValue());

        // Count ignores Offset and returns the number of parsed entries, 0 allowed if the list
        // yields none.
        if (mode == GET_COUNT) {
            out.setValue(list.size());
        }
        else if (offset == 0) {

            // Offset 0 joins every entry, e.g. "A <a@x>, B <b@y>" with Get=address and the default
            // separator gives a@x,b@y.
            String sep = getPropertyString(PROPERTY_SEPARATOR);

            // replaceMetaCharacter는 String Object Library의 String Literal이 사용하는 함수.
            // String Literal의 동작방식에 맞추는 것이 좋을 듯.
            sep = CONST.replaceMetaCharacter(sep);

            StringBuilder buf = new StringBuilder(128);
            for (int i = 0; i < list.size(); i++) {
                if (i != 0) {
                    buf.append(sep);
                }
                AddressParser ap = (AddressParser)list.get(i);

                buf.append(mode == GET_NAME ? ap.getPhrase() : ap.getAddress());
            }

            out.setValue(buf.toString());
        }
        else {
            // Offset counts from 1, so with two entries offset 2 reads list.get(1) and offset 3
            // fails here.
            if (offset > list.size()) {
                throw new MapperException(2102, PROPERTY_OFFSET, Integer.toString(offset));
            }

            AddressParser ap = (AddressParser)list.get(offset - 1);

            out.setValue(mode == GET_NAME ? ap.getPhrase() : ap.getAddress());
        }
    }

    // parseAddress는 Mail Address를 파싱해서 (name, address) 쌍이 주소록의 갯수
    // 만큼 존재하는 List를 생성하는 함수
    public static List parseAddress(String s) throws MapperException {
        // Each entry becomes an AddressParser(name, address); a null display name becomes "" so
        // later callers can test length safely.
        try {
            ArrayList list = new ArrayList();
            EmailAddressList emails = new EmailAddressList(s);
            Enumeration e = emails.getEmailAddresses();
            StringBuilder buf = new StringBuilder();

            for (; e.hasMoreElements();) {
                EmailAddress addr = (EmailAddress) e.nextElement();
                String address = addr.getEmail();
                String displayName = addr.getName();

                if (displayName == null) {
                    displayName = "";
                } else {
                    // Names starting with "=?" are RFC 2047 encoded words; javax.mail re-parses
                    // the whole entry and its decoded personal name replaces the raw one.
                    if (displayName.startsWith("=?")) {
                        InternetAddress[] iadr = InternetAddress.parse(addr.toString());
                        displayName = iadr[0].getPersonal();
                    }
                    // The same buffer is reused for every entry; replace clears it first, so no
                    // text carries over between entries.
                    replace(buf, displayName.trim());
                    displayName = buf.toString();

                    // One quote is removed from each end independently; e.g. a raw name \"Smith,
                    // J\" becomes "Smith, J" after replace and then Smith, J here.
                    if (displayName.startsWith("\"")) {
                        displayName = displayName.substring(1);
                    }
                    if (displayName.endsWith("\"")) {
                        displayName = displayName.substring(0, displayName.length() - 1);
                    }
                }
                list.add(new AddressParser(displayName, address));
            }
            return list;
        }
        catch (AddressException e) {
            // Only AddressException is turned into the function's parse-failure message; the
            // original input string is passed into the message.
            throw new MapperException(MailAddressParser.getMessageStatic(FUNCTION_NAME, MSG_FAIL_PARSE_ADDR, s));
        }
    }

    /**
     * Clears buf and copies s without backslash escapes: a backslash is dropped unless the raw
     * character before it is also a backslash, in which case one backslash is kept. Example: a\\b
     * becomes a\b, and \"x\" becomes "x".
     */
    public static void replace(StringBuilder buf, String s) {
        buf.setLength(0);
        char[] ch = s.toCharArray();
        int cc;

        for (cc = 0; cc < ch.length; cc++) {
            if (cc != 0 && ch[cc - 1] == '\\' && ch[cc] == '\\') {

                buf.append('\\');
                continue;
            }
            if (ch[cc] == '\\') {
                continue;
            }
            buf.append(ch[cc]);
        }
    }

}
