/*
 * Base for Ssh events. accept lets each subclass pick its listener callback.
 */
package com.elrorio.inet.ssh;

import java.util.EventObject;

public abstract class SshEvent extends EventObject {
    protected SshEvent(Ssh source) {
        super(source);
    }

    public abstract void accept(SshListener ssh);
}
