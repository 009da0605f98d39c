/*
 * Collects *.jar files from the registered directories in the order they were added, and a file
 * name found first shadows the same name in later directories. Lookup by name goes through the
 * same merged list. The list is read from disk again on every call.
 */
package com.pelvonia.asteria.flowengine2.jar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * コンポーネントライブラリのJARファイルを管理する。
 * 登録されたディレクトリにある *.jar ファイルが対象になる。
 */
public class JarManager {

    private static final FilenameFilter JAR_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            // The extension check ignores letter case, so "LIB.JAR" matches too.
            return name.toLowerCase().endsWith(".jar");
        }
    };

    /**
     * Directories are searched in the order they were added.
     */
    private List<File> _dirs = new ArrayList<File>();

    public JarManager() {
    }

    /**
     * JARファイルを検索するディレクトリを追加する。
     */
    public void addTargetDirectory(File dir) {
        _dirs.add(dir);
    }

    /**
     * 全ディレクトリのJARファイル一覧を返す。
     * 同じ名前のJARは先に登録されたディレクトリのものだけを返す。
     * ディレクトリ内ではファイル名順。
     */
    public File[] getFileList() {
        List<File> ret = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        for (File dir : _dirs) {
            File[] files = dir.listFiles(JAR_FILTER);
            // listFiles gives null for a missing or unreadable directory, which is skipped instead
            // of failing the whole list.
            if (files == null)
                continue;
            Arrays.sort(files);
            for (File f : files) {
                // Directories named *.jar are skipped. A name already taken is dropped, so a.jar
                // in the first and second directory keeps only the first.
                if (!f.isFile() || names.contains(f.getName()))
                    continue;
                names.add(f.getName());
                ret.add(f);
            }
        }
        return ret.toArray(new File[ret.size()]);
    }

    /**
     * 名前を指定してJARファイルを取得する。
     * @return 見つからない場合は null
     */
    public File getJarFile(String filename) {
        // Because it searches the merged list, the result is the copy from the earliest directory,
        // matched by exact, case-sensitive name.
        File[] files = getFileList();
        for (File f : files) {
            if (f.getName().equals(filename))
                return f;
        }
        return null;
    }
}
