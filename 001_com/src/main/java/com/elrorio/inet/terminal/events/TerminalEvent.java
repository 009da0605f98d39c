package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

/**
 * An event of a terminal; accept calls the matching listener method.
 */
public interface TerminalEvent {

    void accept(TerminalListener listener);
}
