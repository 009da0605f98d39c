package com.elrorio.file;

import java.util.EventListener;

/**
 * Told of each file FileUtils copies, deletes or renames.
 */
public interface FileUtilsListener extends EventListener {

    void fileCopied(FileCopiedEvent event);

    void fileDeleted(FileDeletedEvent event);

    void fileRenamed(FileRenamedEvent event);
}
