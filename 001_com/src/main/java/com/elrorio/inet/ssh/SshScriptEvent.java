/*
 * Base for script events tied to one non-null task. accept lets each subclass call the matching
 * SshScriptListener method.
 */
package com.elrorio.inet.ssh;

import com.elrorio.util.Parameters;

import java.util.EventObject;

public abstract class SshScriptEvent extends EventObject {
    protected SshTask task;

    protected SshScriptEvent(SshScript source, SshTask task) {
        super(source);
        Parameters.assertNotNull(task);
        this.task = task;
    }

    public SshTask getTask() {
        return task;
    }

    public abstract void accept(SshScriptListener listener);
}
