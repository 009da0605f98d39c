/*
 * Contract for adding, removing, swapping and enabling or disabling triggers; any step may fail
 * with TriggerException.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

public interface TriggerRegistrar
{
    void register(Trigger t) throws TriggerException;

    void unregister(Trigger t) throws TriggerException;

    void update(Trigger ot, Trigger nt) throws TriggerException;

    boolean setEnabled(Trigger t, boolean enabled) throws TriggerException;
}
