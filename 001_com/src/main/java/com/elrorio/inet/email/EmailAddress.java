/*
 * Parses one address string into a display name, the bare address, its user and domain parts, and
 * a validity flag. The constructor trims the input and runs parse once; nothing changes the fields
 * afterwards. parse first strips a "Name <addr>" or "addr (Name)" wrapper. It then requires at
 * least 6 characters, an '@' and a full match of the RFC 2822 patterns built from the static
 * fragments, and only after that splits at the '@' and applies parseUser and parseDomain. An early
 * return leaves _valid false, and before the split also leaves _user and _domain null.
 */
package com.elrorio.inet.email;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Email address object. A representation of an email address, checked against
 * the RFC 2822 address grammar. You will be able to get the mail,
 * username/mailbox, display name and the domain name, and whether the address is valid.
 */
public class EmailAddress implements Serializable {

    private static final long serialVersionUID = 8356731533948674591L;

    /**
     * Folding white space is taken as spaces and tabs only, with no line breaks.
     */
    private static final String FWS = "[ \\t]*";

    private static final String NO_WS_CTL = "[\\x01-\\x09\\x0B\\x0C\\x0E-\\x7F]";

    private static final String DQUOTE = "\\\"";
    private static final String ATEXT = "[a-zA-Z0-9\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]";

    /**
     * Characters allowed in a bracketed domain literal; the ranges skip '[', '\' and ']'.
     */
    private static final String DTEXT = "[" + "\\x01-\\x08" + "\\x0B\\x0C" + "\\x0E-\\x1F" + "\\x7F" + "\\x21-\\x5A"
            + "\\x5E-\\x7E" + "]";

    /**
     * Characters allowed in a quoted string; the ranges skip '"' and '\', which are only allowed
     * escaped through QCONTENT.
     */
    private static final String QTEXT = "[" + "\\x01-\\x08" + "\\x0B\\x0C" + "\\x0E-\\x1F" + "\\x7F" + "\\x21"
            + "\\x23-\\x5B" + "\\x5D-\\x7E" + "]";

    private static final String ATOM = String.format("%s%s+%s", FWS, ATEXT, FWS);

    private static final String DOT_ATOM = String.format("%s(%s+(\\.%s+)*)%s", FWS, ATEXT, ATEXT, FWS);

    private static final String QCONTENT = String.format("(%s|(\\\\%s))", QTEXT, NO_WS_CTL);

    private static final String QUOTED_STRING = String.format("%s(%s%s)*%s%s", DQUOTE, FWS, QCONTENT, FWS, DQUOTE);

    private static final String DOMAIN = "(" + DOT_ATOM + "|\\[(" + FWS + DTEXT + "|(\\\\" + NO_WS_CTL + ")" + "+)*"
            + FWS + "\\])";

    /**
     * The possessive "++" keeps the matcher from backtracking into the repeated words of a display
     * name.
     */
    private static final String DISPLAY_NAME = String.format("(%s|%s)++", ATOM, QUOTED_STRING);

    private static final String ADDR_SPEC = "((" + DOT_ATOM + ")|(" + QUOTED_STRING + "))@" + DOMAIN;

    /**
     * An optional display name, then the address itself inside angle brackets.
     */
    private static final String NAME_ADDR = "(" + DISPLAY_NAME + ")?" + FWS + "<" + ADDR_SPEC + ">";

    private static final Pattern PATTERN_NAME_ADDR = Pattern.compile(NAME_ADDR);
    private static final Pattern PATTERN_ADDR_SPEC = Pattern.compile(ADDR_SPEC);

    // -------------------------------------------------------------------
    // Private Instance Properties
    // -------------------------------------------------------------------

    private String _email;
    private String _user;
    private String _domain;
    private String _name;
    private boolean _valid;

    // -------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------

    public EmailAddress(String email) {
        this._email = email.trim();
        parse();
    }

    public boolean isValid() {
        return _valid;
    }

    public String getEmail() {
        return _email;
    }

    public String getUser() {
        return _user;
    }

    public String getDomain() {
        return _domain;
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        // Gives "Name <email>" when a display name was found, the bare address when not.
        return (_email != null) ? (_name != null) ? _name + " <" + _email + ">" : _email : null;
    }

    private void parse() {
        if (_email == null)
            return;

        if ((_email.indexOf("<") != -1) && _email.endsWith(">")) {
            int lt = _email.lastIndexOf("<");
            if (lt > 0)
                this._name = _email.substring(0, lt).trim();

            this._email = _email.substring(lt + 1, _email.length() - 1);
        }

        // Catch the format: user@mail.example (Name)
        if (_email.indexOf("(") != -1 && _email.endsWith(")")) {
            int lt = _email.indexOf("(");
            if (lt > 0) {
                this._name = _email.substring(lt + 1, _email.length() - 1);

                this._email = _email.substring(0, lt).trim();
            }
        }

        if (this._email.length() < 6)
            return;

        int at = this._email.indexOf("@");
        if (at == -1)
            return;

        if (!conformsRfc2822(this._email))
            return;

        // The split is at the first '@'.
        this._user = this._email.substring(0, at);
        this._domain = this._email.substring(at + 1);

        this._valid = parseUser() && parseDomain();
    }

    private boolean parseDomain() {
        // The domain must be 4 to 256 characters long.
        if ((this._domain == null) || (this._domain.length() > 256) || (this._domain.length() < 4))
            return false;

        if (this._domain.indexOf("..") != -1)
            return false;

        if (this._domain.startsWith(".") || this._domain.endsWith("."))
            return false;

        StringTokenizer st = new StringTokenizer(this._domain, ".");
        if (st.countTokens() < 2)
            return false;

        // No label may start or end with a hyphen. The inner loop only checks the last label,
        // which must be at least 2 characters, so "mail.example.c" fails.
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.startsWith("-") || token.endsWith("-"))
                return false;

            // At least check to see has two character
            for (int i = 0; i < token.length(); ++i) {
                if (!st.hasMoreTokens()) { /* only check TLD */
                    if (token.length() < 2) // must be at least 2 character
                        return false;
                }
            }
        }

        return true;
    }

    private boolean parseUser() {
        // The user part must be 1 to 64 characters and may not start or end with a dot.
        if ((this._user == null) || (this._user.length() > 64) || (this._user.length() < 1))
            return false; // Maximum username characters: 64

        if (this._user.startsWith(".") || _user.endsWith("."))
            return false; // . not allowed in begin/end of user

        return true;
    }

    private boolean conformsRfc2822(String address) {
        // Input still holding an angle bracket is matched against the name-addr grammar instead of
        // the bare address grammar.
        if (address.contains("<") || address.contains(">"))
            return PATTERN_NAME_ADDR.matcher(address).matches();

        return PATTERN_ADDR_SPEC.matcher(address).matches();
    }

}
