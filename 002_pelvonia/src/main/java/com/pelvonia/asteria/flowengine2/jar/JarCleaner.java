/*
 * Deletes the jar files that an ExternalJarManager has marked STATE_DELETE when release is called.
 */
package com.pelvonia.asteria.flowengine2.jar;

import com.pelvonia.asteria.flowengine2.execute.Finalizer;

import java.io.File;

/**
 * 削除予定のjarファイルを削除する。
 * 
 */
public class JarCleaner implements Finalizer {
    
    private ExternalJarManager _manager;
    
    public JarCleaner(ExternalJarManager mgr) {
        _manager = mgr;
    }
    
    
    @Override
    public void release() {
        
        for(File file: _manager.getDeleteFiles()) {
            // Files already gone or now directories are skipped; a failed delete is only printed,
            // and the loop continues.
            if (file.exists() && file.isFile()) {
                //削除対象のファイルが存在する場合に削除する
                if(!file.delete()) {
                    //削除失敗したら、表示
                    System.out.println("failed to delete file: " + file);
                }
            }
        }
    }

}
