/*
 * Holds one changed path from a revision, with its one-letter change type and, when the path was
 * copied, the source path and revision. Instances sort by path alone, and print as the type
 * letter, a space, the path and an optional copy suffix.
 */
package com.pelvonia.asteria.vc;

import java.io.Serializable;

public class ChangedFileInfo
    implements Serializable, Comparable<ChangedFileInfo>{

    private String _path;
    private char _changeType;
    private String _copyPath;
    private long _copyRevision;

    static final long serialVersionUID = 1048365016190163955L;

    public ChangedFileInfo(String path, char changeType, String copyPath, long copyRevision) {
        _path = path;
        _changeType = changeType;
        _copyPath = copyPath;
        _copyRevision = copyRevision;
    }

    public String getPath() {
        return _path;
    }

    public char getChangeType() {
        return _changeType;
    }

    public String getCopyPath() {
        return _copyPath;
    }

    public long getCopyRevision() {
        return _copyRevision;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(_changeType).append(" ").append(_path);
        if (_copyPath != null) {
            // Only entries with a copy path get the suffix, e.g. type 'A', path /a, copy /b at 7
            // prints "A /a(from /b:7)".
            buf.append("(from ").append(_copyPath).append(':').append(_copyRevision).append(')');
        }
        return buf.toString();
    }

    public int compareTo(ChangedFileInfo o) {
        // Compares paths only, so two entries for one path with different types compare as 0; a
        // null path here throws NullPointerException.
        return _path.compareTo(o._path);
    }

    public final static char TYPE_ADDED = 'A';
    public final static char TYPE_DELETED = 'D';
    public final static char TYPE_MODIFIED ='M';
    public final static char TYPE_REPLACED = 'R';

}
