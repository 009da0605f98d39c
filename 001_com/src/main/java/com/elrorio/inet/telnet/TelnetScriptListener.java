package com.elrorio.inet.telnet;

import java.util.EventListener;

/**
 * Receives the progress of a TelnetScript: each task's start, end, failure or timeout.
 */
public interface TelnetScriptListener extends EventListener {

    void taskStart(TelnetTaskStartEvent event);

    void taskEnd(TelnetTaskEndEvent event);

    void taskFailed(TelnetTaskFailedEvent event);

    void taskTimeout(TelnetTaskTimeoutEvent event);
}
