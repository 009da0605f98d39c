/*
 * A serializable value that describes a source by a type code, a file path and an optional name.
 * Identity rests on type and path only: equals compares both, hashCode uses the path, and
 * compareTo orders by type code and then by path. The name therefore affects only the text from
 * toString. The path must be non-null for those methods and for getFileName.
 */
package com.pelvonia.asteria.flowengine2.provider;

import java.io.Serializable;

/**
 * ソース情報
 *
 */
public class SourceInfo implements Serializable, Comparable<SourceInfo> {
    /** ディレクトリ情報 */
    public final static int TYPE_DIRECTORY = 0;

    /** プロジェクト情報 */
    public final static int TYPE_PROJECT = 1;

    /** 関数ライブラリ情報 */
    public final static int TYPE_FUNCTIONLIB = 2;

    /** ソース種別 */
    private int _type;

    /** ファイルパス */
    private String _filepath;

    /** ソース名 */
    private String _name;

    /**
     * <b>明示的にシリアライズするための宣言</b>
     */
    static final long serialVersionUID = 5175347155937650132L;

    /**
     * ソース情報を生成します。
     *
     * @param type ソースのタイプ
     * @param filepath ファイルパス
     */
    public SourceInfo(int type, String filepath) {
        this(type, filepath, null);
    }

    /**
     * ソース情報を生成します。
     *
     * @param type ソースのタイプ
     * @param filepath ファイルパス
     * @param name ソース名
     */
    public SourceInfo(int type, String filepath, String name) {
        _type = type;
        _filepath = filepath;
        _name = name;
    }

    /**
     * ソースのタイプを取得します。
     *
     * @return ファイルタイプ
     */
    public int getType() {
        return _type;
    }

    /**
     * ファイルパスを取得します。
     *
     * @return ファイルパス
     */
    public String getFilePath() {
        return _filepath;
    }

    /**
     * ソース名を取得します。
     *
     * @return ソース名
     */
    public String getName() {
        return _name;
    }

    /**
     * ファイル名を取得します。
     *
     * @return ファイル名
     */
    public String getFileName() {
        // Only '/' is searched. For "a/b/c.xml" the result is "c.xml", and a path with no slash is
        // returned whole.
        int index = _filepath.lastIndexOf('/');
        return (index == -1 ? _filepath : _filepath.substring(index + 1));
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        // With a name the text is name[fileName], for example "main[c.xml"]; without a name it is
        // just the file name.
        if (_name != null) {
            buf.append(_name).append('[');
        }
        buf.append(getFileName());
        if (_name != null) {
            buf.append(']');
        }
        return buf.toString();
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof SourceInfo) {
            SourceInfo si = (SourceInfo)obj;
            if (_type != si._type) {
                return false;
            }
            
            return _filepath.equals(si._filepath);

        } else {
            return false;
        }
    }

    public int hashCode() {
        // Hashing only the path stays consistent with equals, because equal objects always share a
        // path.
        return _filepath.hashCode();
    }

    public int compareTo(SourceInfo si) {
        // Types sort ascending, so a TYPE_DIRECTORY entry (0) sorts before a TYPE_PROJECT entry
        // (1) whatever their paths are.
        if (_type != si._type) {
            return (_type < si._type ? -1 : 1);
        }
        return _filepath.compareTo(si._filepath);
    }
}
