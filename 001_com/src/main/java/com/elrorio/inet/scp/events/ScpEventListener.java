package com.elrorio.inet.scp.events;

import java.util.EventListener;

/**
 * Told of each file an {@link com.elrorio.inet.scp.Scp} client has downloaded or uploaded.
 */
public interface ScpEventListener extends EventListener {

    void download(ScpFileDownloadedEvent event);

    void upload(ScpFileUploadedEvent event);
}
