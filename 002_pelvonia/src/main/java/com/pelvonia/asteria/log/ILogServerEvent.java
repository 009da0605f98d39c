package com.pelvonia.asteria.log;

/**
 *    ILogServerEvent
 */
public interface ILogServerEvent {

    /** status of connect event */
    final static int EVENT_CONNECT = 1;

    /** status of disconnect event */
    final static int EVENT_DISCONNECT = 2;

    public void run(int status, Object o);
}
