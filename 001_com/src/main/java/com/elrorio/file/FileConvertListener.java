package com.elrorio.file;

import java.util.EventListener;

/**
 * Told of each file converted.
 */
public interface FileConvertListener extends EventListener {

    void fileConverted(FileConvertedEvent event);
}
