/*
 * Holds a command as a canonical form and a value, both required to be non-null, and hands itself
 * to a TerminalListener's onCommandEvent in accept.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

public class CommandEvent implements TerminalEvent {

    private final String canonicalForm;
    private final String value;

    public CommandEvent(String canonicalForm, String value) {
        // If either argument is null, NullPointerException is thrown, so the getters never return
        // null.
        if (null != canonicalForm && value != null) {
            this.canonicalForm = canonicalForm;
            this.value = value;
        } else {
            throw new NullPointerException("CommandEvent.constructor(): null passed");
        }
    }

    public String getCanonicalForm() {
        return canonicalForm;
    }

    public String getValue() {
        return value;
    }

    public void accept(TerminalListener listener) {
        listener.onCommandEvent(this);
    }
}
