/*
 * Holds one search match, with its file, PathInfo, line number and value, all set only in the
 * constructor and read through getters; it is serializable and prints as a single line.
 */
package com.pelvonia.xgrep;

import java.io.File;
import java.io.Serializable;

public class XGrepResult implements Serializable {
private File _file;
private PathInfo _path;
private int _lineNumber;
private String _value;
static final long serialVersionUID = 340423779783559473L;

public XGrepResult(File file, PathInfo path, int lineNumber, String value) {
    _file = file;
    _path = path;
    _lineNumber = lineNumber;
    _value = value;
}

public File getFile(){
    return _file;
}

public PathInfo getPathInfo(){
    return _path;
}

public int getLineNumber(){
    return _lineNumber;
}

public String getValue(){
    return _value;
}

@Override
public String toString(){
    StringBuilder buf = new StringBuilder();
    // Joins these as "absolute path, space, line, colon, path, colon, value", for example
    // "/tmp/a.xml 12:p:text"; a null file throws NullPointerException here.
    buf.append(_file.getAbsolutePath())
            .append(" ").append(_lineNumber)
            .append(":").append(_path)
            .append(":").append(_value);
    return buf.toString();
}
}
