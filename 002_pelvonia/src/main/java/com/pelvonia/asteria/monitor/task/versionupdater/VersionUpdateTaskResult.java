/*
 * Package-private carrier from the download phase to the move phase. It holds the temporary folder
 * with the downloaded asar files and the names saved there; the name list is null when no update
 * information was obtained.
 */
package com.pelvonia.asteria.monitor.task.versionupdater;

import java.nio.file.Path;
import java.util.List;

public class VersionUpdateTaskResult {
    // ================================================================================
    // Field
    // ================================================================================

    /** 一時格納先フォルダ */
    Path _storedFolder;

    /** 格納された asar のファイル名リスト */
    List<String> _fileNameList;

    // ================================================================================
    // Constructor
    // ================================================================================

    VersionUpdateTaskResult(Path storedFolder, List<String> fileNames) {
        _storedFolder = storedFolder;
        _fileNameList = fileNames;
    }

}
