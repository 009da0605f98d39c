/*
 * Defines the input and output file formats as a fixed set of shared constants, each of which is
 * also a Swing file-chooser filter. Each constant keeps a description and a list of extensions
 * split from a semicolon-separated string. The first extension is the default, and the list drives
 * both the filter's label and which files it shows. The constructor is private, so callers compare
 * constants by identity.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * 入出力フォーマットを定義したクラス
 */
public class IOType extends FileFilter
{
    public static final IOType FFT = new IOType(UI.FILE_DESCRIPTION_FFT,".fft");
    public static final IOType XML = new IOType(UI.FILE_DESCRIPTION_XML,".xml");
    public static final IOType JSON = new IOType(UI.FILE_DESCRIPTION_JSON,".json");
    public static final IOType DTD = new IOType(UI.FILE_DESCRIPTION_DTD,".dtd");
    public static final IOType CSV = new IOType(UI.FILE_DESCRIPTION_CSV,".csv");
    public static final IOType HTML = new IOType(UI.FILE_DESCRIPTION_HTML_FORM, ".htm;.html;.vm");
    /**
     * XML_TEXT and JSON_TEXT share an empty description and the .txt extension, so they differ
     * only as separate instances.
     */
    public static final IOType XML_TEXT = new IOType("",".txt");
    public static final IOType JSON_TEXT = new IOType("",".txt");

    private String _desc;
    private String[] _exts;

    private IOType(String desc, String exts)
    {
        super();
        _desc = desc;
        // For example, ".htm;.html;.vm" yields three extensions.
        StringTokenizer st = new StringTokenizer(exts, ";");
        _exts = new String[st.countTokens()];
        for (int i = 0; i < _exts.length; i++)
            _exts[i] = st.nextToken();
    }

    public String getDefaultExt()
    {
        return _exts[0];
    }

    public String getDescription()
    {
        StringBuffer buf = new StringBuffer();
        // For HTML this gives the description followed by (*.htm;*.html;*.vm).
        buf.append(_desc).append('(');
        for (int i = 0; i < _exts.length; i++) {
            if (i != 0)
                buf.append(';');
            buf.append('*').append(_exts[i]);
        }
        buf.append(')');
        return buf.toString();
    }

    public boolean accept(File f)
    {
        if (f.isDirectory())
            return true;
        // Only the file name is lowercased, so extensions must be stored in lower case to match;
        // directories are always accepted so the user can browse into them.
        String name = f.getName().toLowerCase();
        for (int i = 0; i < _exts.length; i++) {
            if (name.endsWith(_exts[i]))
                return true;
        }
        return false;
    }
}
