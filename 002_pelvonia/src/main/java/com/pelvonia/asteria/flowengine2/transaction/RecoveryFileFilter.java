/*
 * Lets directory listings pick out files whose names end in .tx or .tx.error.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import java.io.File;
import java.io.FilenameFilter;

public class RecoveryFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return (name.endsWith(".tx") || name.endsWith(".tx.error"));
    }
}
