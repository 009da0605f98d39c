package com.pelvonia.asteria.asftp.ftpserver.util;

/**
 * A unit of work queued in an AsyncMessageQueue.
 */
public interface Message {

    void execute();
}
