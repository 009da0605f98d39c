package com.elrorio.inet.ssh;

import java.util.EventListener;

/**
 * Receives the progress of an {@link SshScript}: each task's start, end, failure or timeout.
 */
public interface SshScriptListener extends EventListener {

    void taskStart(SshTaskStartEvent event);

    void taskEnd(SshTaskEndEvent event);

    void taskFailed(SshTaskFailedEvent event);

    void taskTimeout(SshTaskTimeoutEvent event);
}
