/*
 * Tracks the jar files of one library directory as a map from file name to state. The constructor
 * lists the directory through the given filter and marks each regular file STATE_EXISTS or
 * STATE_UPLOADED by comparing its modification time with the filter's check time. Later
 * putFileInfo calls add or update entries. The getFileNames overloads read the entries back in
 * insertion order, optionally filtered by state.
 */
package com.pelvonia.asteria.flowengine2.jar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Jar各ファイルの情報を保つ
 * 
 */
public class ExternalDirInfo {
    
    /**
     * jarの状態：既に展開済
     */
    public static final int STATE_EXISTS = 1;
    /**
     * jarの状態：削除予定（エンジン終了時に削除される）
     */
    public static final int STATE_DELETE = 2;
    /**
     * jarの状態：最近アップロードされた
     */
    public static final int STATE_UPLOADED = 3;
    
    //ディレクトリ名
    protected String _name;
    //ディレクトリのパス
    protected String _path;
    
    //ファイル名に対する状態保持マップ
    protected Map< String, Integer > _jars = new LinkedHashMap<String, Integer>();
    
    //アップロードされたファイルを見つけ出すためのフィルター
    protected ExternalJarFilter _filter;

    /**
     * 指定した情報で初期化して、指定したパスのディレクトリのファイル情報を検索する
     * @param name ディレクト名
     * @param path　ディレクトのパス
     * @param filter フィルター
     */
    public ExternalDirInfo(String name, String path, ExternalJarFilter  filter) {
        _name = name;
        _path = path;
        _filter = filter;
        
        // The scan runs inside the constructor, so the map already holds the directory's contents
        // when the object is returned; a missing path or a non-directory leaves it empty.
        initializeDirInfo(_path, _filter);
    }

    
    /**
     * ディレクトリ名取得
     * @return ディレクトリ名
     */
    public String getName() {
        return _name;
    }

    /**
     * ディレクトリパス取得
     * @return ディレクトリのパス
     */
    public String getPath() {
        return _path;
    }

    /**
     * ファイル情報マップ取得
     * @return このディレクトリに含まれるjarファイルに対する状態情報
     */
    protected Map<String, Integer> getJars() {
        // Returns the live map rather than a copy, so callers such as
        // ExternalJarManager.getExternalLibDirInfo see later changes.
        return _jars;
    }

    /**
     * 指定したパスにあるファイルの状態を検索する
     * @param path　パス
     * @param filter フィルター
     */
    protected void initializeDirInfo(String path, ExternalJarFilter filter) {
        //パスからfileを検索する
        File dir = new File(path);
        
        //存在するディレクトリか
        if(dir.exists() && dir.isDirectory()) {
            //ディレクトが存在するとき
            File[] files = dir.listFiles(filter);
            // Subdirectories accepted by the filter are skipped; only regular files are recorded.
            for(File f: files) {
                if(f.isFile()) {
                    _jars.put(f.getName(), getExiststanceState(f.lastModified()));
                }
            }
        }
    }
    
    
    protected long getCheckTime() {
        return _filter.getCheckTime();
    }
    
    /**
     * アップロード時刻を基準にして、状態の判定する
     * @param lastmodified　アップロード時刻
     * @return　jarの状態
     */
    protected int getExiststanceState(long lastmodified) {
        // Example: with a check time of 1000, a file modified at 999 is STATE_EXISTS and one
        // modified at 1000 or later is STATE_UPLOADED.
        return (lastmodified < getCheckTime()) 
           ? STATE_EXISTS : STATE_UPLOADED;
    }
    
    /**
     * ファイル情報を加える
     * @param fileName　ファイル名
     * @param state 　ファイルの状態
     * @return 以前に保持していたファイルの状態。未登録のファイルの場合はnull
     */
    public Integer putFileInfo(String fileName, int state) {
        // For any state other than STATE_DELETE the given value is ignored and recomputed from the
        // file's modification time; a file that no longer exists reports 0, which counts as
        // STATE_EXISTS whenever the check time is positive.
        if(state != STATE_DELETE) {
            File f = new File(getPath(), fileName);
            state = getExiststanceState(f.lastModified());
        }
        return _jars.put(fileName, state);
    }
    
    /**
     * ファイルの状態を取得する
     * @param fileName　ファイル名
     * @return 指定したファイルの状態。担当されていないファイルの場合は０
     *
     */
    public int getFileInfoState(String fileName) {
        Integer state = _jars.get(fileName);
        // Unknown names give 0, which matches none of the three state constants.
        return (state == null) ? 0 : state.intValue();
    }

    /**
     * 今のところ保持しているファイル名リストを取得する
     * @return ファイル名リスト
     */
    public String[] getFileNames() {
        Set<String> keys = _jars.keySet();
        return keys.toArray(new String[keys.size()]);
    }
    
    /**
     * 今のところ保持しているファイル名リストを取得する
     * 状態を基準にヒット
     * @return ファイル名リスト
     */
    public String[] getFileNames(int state) {
        ArrayList<String> list = new ArrayList<String>();
        for(java.util.Map.Entry<String, Integer> ent: _jars.entrySet()) {
            // The Integer value is unboxed, so this compares numbers, not object identity.
            if(state == ent.getValue()) {
                list.add(ent.getKey());
            }
        }
        
        return list.toArray(new String[list.size()]);
    }
    
    @Override
    public String toString() {
        return new StringBuilder(_path).append("jar:").append(_jars).toString();
    }
    
}
