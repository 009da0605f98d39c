package com.pelvonia.asteria.util.inet.email;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of email addresses parsed from a header value such as "A &lt;a@x&gt;, b@y; (c) c@z".
 */
public class EmailAddressList {

    private final List<EmailAddress> _emails = new ArrayList<EmailAddress>();

    /**
     * @param list the addresses separated by ',' or ';'; null gives an empty list
     */
    public EmailAddressList(String list) {
        if (list != null) {
            parse(list);
        }
    }

    /**
     * @return the addresses in the order they appear
     */
    public List<EmailAddress> getEmailAddresses() {
        return _emails;
    }

    /**
     * A ',' or ';' ends an entry only after an '@' has been seen and outside an open quote or
     * parenthesis, so "Doe, John &lt;j@x&gt;" stays one entry. Entries are trimmed; empty ones are
     * dropped.
     */
    private void parse(String list) {
        StringBuilder email = new StringBuilder();
        boolean inQuote = false;
        int parenDepth = 0;
        boolean at = false;

        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            switch (c) {
                case '"':
                    inQuote = !inQuote;
                    email.append(c);
                    break;
                case '(':
                    if (!inQuote) {
                        parenDepth++;
                    }
                    email.append(c);
                    break;
                case ')':
                    if (!inQuote && parenDepth > 0) {
                        parenDepth--;
                    }
                    email.append(c);
                    break;
                case ',':
                case ';':
                    if (at && !inQuote && parenDepth == 0) {
                        add(email.toString());
                        email.setLength(0);
                        at = false;
                    } else {
                        email.append(c);
                    }
                    break;
                case '@':
                    if (!inQuote && parenDepth == 0) {
                        at = true;
                    }
                    email.append(c);
                    break;
                default:
                    email.append(c);
                    break;
            }
        }
        add(email.toString());
    }

    private void add(String text) {
        String entry = text.trim();
        if (entry.length() > 0) {
            _emails.add(new EmailAddress(entry));
        }
    }
}
