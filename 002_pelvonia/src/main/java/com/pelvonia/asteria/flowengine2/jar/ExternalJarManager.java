/*
 * Keeps one ExternalDirInfo per library directory (drivers, userlib and components under the
 * system data lib path) and looks each one up by its configured name. Callers read per-directory
 * file states or record new ones through putFileInfo. Marking a file STATE_DELETE registers a
 * JarCleaner with FlowEngine once, and that cleaner later deletes the files gathered by
 * getDeleteFiles. Lookups and updates on the directory list synchronize on the list itself.
 */
package com.pelvonia.asteria.flowengine2.jar;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 外部ライブラリを表わすファイル名のリスト
 * 
 */
public class ExternalJarManager {
    
    //シャットダウン時の処理を追加済みか
    protected boolean _shutdownHooked = false;

    /**
     * Filled only during construction; every lookup below is a linear search by name, and the
     * first match wins.
     */
    protected List<ExternalDirInfo> _extlibs = new ArrayList<ExternalDirInfo>();
    
    /**
     * コンストラクタ
     */
    public ExternalJarManager() {
        initializeFileInfo();
    }

    /**
     * 外部ライブラリのファイル情報を構成する
     */
    protected void initializeFileInfo() {

        // Captured once and handed to each directory's filter, so all three directories share the
        // same reference time.
        long alreadyDeployedTime = System.currentTimeMillis();

        // Any exception, for example from getCanonicalPath, ends the loop, so directories after
        // the failing one are not registered.
        try {
            // 名前、親パス、ディレクトリ名の3つ組
            String[] paths = {
                    "system/lib/drivers",
                    PathManager.getDataDirSystemPath() + "/lib",
                    "drivers",

                    "system/lib/userlib",
                    PathManager.getDataDirSystemPath() + "/lib",
                    "userlib",

                    "system/lib/components",
                    PathManager.getDataDirSystemPath() + "/lib",
                    "components" };

            
            int len = paths.length;
            // Steps by three: i is the name, i+1 the parent path and i+2 the subdirectory; for i =
            // 3 this builds the userlib entry.
            for (int i = 0; i < len; i += 3) {
                File dir = new File(paths[i + 1], paths[i + 2]);
                // 除外ファイル
                Set<String> excludes = null;

                ExternalDirInfo ext = new ExternalDirInfo(
                        paths[i], // 名前
                        dir.getCanonicalPath(), // パス
                        // フィルター
                        new ExternalJarFilter(alreadyDeployedTime, excludes) 
                );
                _extlibs.add(ext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 指定したディレクトリに関わる情報を取得する
     * @param dirName　設定されたときの名前
     * @return　ディレクトリ情報
     */
    public ExternalDirInfo getExternalDirInfo(String dirName) {
        synchronized(_extlibs) {
            for(ExternalDirInfo ext: _extlibs) {
                if(ext.getName().equals(dirName)) {
                    return ext;
                }
            }
        }
        
        return null;
    }
    
    /**
     * ディレクトリごとのファイル情報を取得する
     * @return ディレクトリごとのファイル情報
     */
    public Map<String, Map<String, Integer> > getExternalLibDirInfo() {
        // The outer map is new, but each inner map is the directory's live state map.
        Map<String, Map<String, Integer> > info = new LinkedHashMap<String, Map<String, Integer>>();
        synchronized(_extlibs) {
            for(ExternalDirInfo ext: _extlibs) {
                info.put(ext.getName(), ext.getJars());
            }
        }
        return info;
    }
    
    /**
     * 指定したディレクトリに指定したファイル情報設定する
     * @param dirName ディレクトリ名
     * @param fileName　ファイル名
     * @param state 状態
     * @return 指定したディレクトリが見つかったかどうか
     */
    public boolean putFileInfo(String dirName, String fileName, int state) {
        
        synchronized(_extlibs) {
            for(ExternalDirInfo ext: _extlibs) {
                if(ext.getName().equals(dirName)) {
                    ext.putFileInfo(fileName, state);
                    // Only STATE_DELETE triggers the hook, and the flag keeps the JarCleaner from
                    // being registered twice.
                    if(state == ExternalDirInfo.STATE_DELETE && ! _shutdownHooked) {
                        addShutdownHook();
                    }
                    return true;
                }
            }
        }

        return false;
    }
    
    
    /**
     * 指定したディレクトリに対して状態でヒットするファイル名リストを取得する
     * @param dirName　ディレクトリ名
     * @param state ディレクトリに対する状態
     * @return 検索にヒットしたファイル名リスト
     */
    public String[] getFileNames(String dirName, int state) {
        synchronized(_extlibs) {
            for(ExternalDirInfo ext: _extlibs) {
                if(ext.getName().equals(dirName)) {
                    return ext.getFileNames(state);
                }
            }
        }
        
        // An unknown directory name yields an empty array, not null.
        return new String[0];
    }
    
    /**
     * 削除予定のファイルを取得する。
     * @return 削除予定のファイルリスト
     */
    protected File[] getDeleteFiles() {
        // Collects STATE_DELETE files from every directory as path-plus-name File objects;
        // JarCleaner.release deletes them.
        ArrayList<File> files = new ArrayList<File>();
        synchronized(_extlibs) {
            for(ExternalDirInfo ext: _extlibs) {
                String path = ext.getPath();
                String [] names = ext.getFileNames(ExternalDirInfo.STATE_DELETE);
                for(String name: names) {
                    files.add(new File(path, name));
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }
    
    
    public synchronized boolean isShutdownHooked() {
        return _shutdownHooked;
    }
    
    /**
     * シャットダウン時に対象にされる処理を登録する
     *
     */
    protected void addShutdownHook() {
        
        if(!_shutdownHooked) {
            FlowEngine.addFinalizer(new JarCleaner(this));
            _shutdownHooked = true;
        }
    }
    
    /**
     * Relies on each ExternalDirInfo's toString through the list's own formatting.
     */
    public String toStirng() {
        return new StringBuilder().append(_extlibs).toString();
    }
}
