package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;

import java.util.EventListener;

/**
 * Receives the events of a {@link Terminal}: each control sequence executed and each failure.
 */
public interface TerminalListener extends EventListener {

    void onCommandEvent(CommandEvent event);

    void onExceptionEvent(ExceptionEvent event);
}
