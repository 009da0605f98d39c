/*
 * Rebuilds an address list string with one address removed. It parses the first input with
 * MailAddressParser.parseAddress into name/address pairs. Every pair whose address equals the
 * exclude value, ignoring case, is skipped. The remaining pairs are written back comma-separated
 * as "name <addr>", or as the bare address when there is no name. The exclude value is looked up
 * with getPropertyString at input index 1.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.mime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.AddressParser;
import com.pelvonia.imime.FieldParser;

import java.util.List;

/**
 * <code>MailAddressExclude</code> 클래스
 */
public class MailAddressExclude extends Function {

    private static final String FUNCTION_NAME = "MailAddressExclude";

    private static final String PROPERTY_EXCLUDE_ADDR = "ExcludeAddr";

    // --------------------------------------------------
    // Function Interface Method
    // --------------------------------------------------
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    public String getLicenseStr() {
        return "plan-standard";
    }

    // --------------------------------------------------
    // Property method
    // --------------------------------------------------
    protected void internalInit() {
        registProperty(PROPERTY_EXCLUDE_ADDR, Value.TYPE_STRING, false);
    }

    // --------------------------------------------------
    // Function Method
    // --------------------------------------------------
    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        // A malformed address list makes parseAddress throw MapperException, which propagates
        // unchanged.
        List list = MailAddressParser.parseAddress(in[0].strValue());

        String exclude = getPropertyString(PROPERTY_EXCLUDE_ADDR, in, 1);

        StringBuilder buf = new StringBuilder(in[0].strValue().length());
        boolean bFirst = true;

        for (int i = 0; i < list.size(); i++) {
            AddressParser ap = (AddressParser)list.get(i);

            String name = ap.getPhrase();
            String addr = ap.getAddress();

            // Every matching entry is dropped, not just the first; e.g. exclude "B@X" removes both
            // "b@x" and "B@x".
            if (exclude.equalsIgnoreCase(addr)) {
                continue;
            }

            if (!bFirst) {
                buf.append(", ");
            }

            boolean bName = (name != null && name.length() > 0);
            if (bName) {
                // ASCII names pass through FieldParser.getAtomOrQString; non-ASCII names are
                // appended exactly as parsed.
                if (FieldParser.isAscii(name)) {
                    buf.append(FieldParser.getAtomOrQString(name, false));
                }
                else {
                    buf.append(name);
                }
            }

            // For entries ("Bob", "b@x") and ("", "c@x") with exclude "a@x", the output is Bob
            // <b@x>, c@x.
            if (addr != null && addr.length() > 0) {
                if (bName) {
                    buf.append(" <");
                }
                buf.append(addr);
                if (bName) {
                    buf.append(">");
                }
            }

            // This flag changes only after an entry has been written, so skipped leading entries
            // leave no stray ", " at the front.
            bFirst = false;
        }

        out.setValue(buf.toString());
    }

}
