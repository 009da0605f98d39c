package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the start, end and failure of server-to-server (FXP) transfers.
 */
public interface FxpListener extends EventListener {

    void fxpStart(FxpStartEvent event);

    void fxpEnd(FxpEndEvent event);

    void fxpFailed(FxpFailedEvent event);
}
