/*
 * During a power search whose root context is a HomeNode, reads a file path from the property
 * named by the filepathProp attribute, resolves it through resolveFilePath, and searches that
 * file's contents through the home node's FileManager. setup must run first so the property names
 * are set, since both fields start as null. Each hit becomes a result tagged with the file-path
 * property name, valued as the line number, a colon and the matched text.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.util.MetaData;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Searches the contents of the file named by a property during a power search.
 */
public class SearchExternalFile extends BaseObjectAdapter implements MetaData {
    
    /**
     * Attribute names read from the plugin's configuration element; their values name properties
     * on the searched object, not the path or encoding themselves.
     */
    private static final String A_FILEPATH = "filepathProp";
    private static final String A_ENCODING = "encodingProp";
    
    /**
     * Encoding value standing for automatic detection, replaced by the Java charset name
     * JISAutoDetect before searching.
     */
    private static final String V_AUTODETECT = "(AutoDetect)";
    
    private String _filepathProp = null;
    private String _encodingProp = null;
    
    @Override
    public void setup(Element el) {
        // DOM getAttribute returns an empty string for a missing attribute, so after setup the
        // fields hold empty names rather than null.
        _filepathProp = el.getAttribute(A_FILEPATH);
        _encodingProp = el.getAttribute(A_ENCODING);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    @Override
    public void extendedSearch(SearchEvent e) {
        SearchOptionEx option = e.getSearchOption();
        // Only power searches read file contents; plain searches return without adding results.
        if (!option.isPowerSearch()) {
            return;
        }
        
        // The FileManager is reached only through a HomeNode root, so any other root ends the
        // search here.
        if (!(e.getRootContext() instanceof HomeNode)) {
            return;
        }
        
        Property prop = e.getBaseObject().getProperty(_filepathProp);
        if (prop == null) {
            return;
        }
        // A null or empty result means the path was empty, absolute, or resolved in ExecuteUser
        // mode, and the file is not searched.
        String filepath = resolveFilePath(e, prop.getValueAsString());
        if (filepath == null || filepath.length() == 0) {
            return;
        }
        
        FileManager fm = ((HomeNode) e.getRootContext()).getFileManager();
        if (fm == null) {
            return;
        }
        // A new SearchOption is built from the caller's option so the encoding is set on it rather
        // than on the event's option object.
        SearchOption option2 = new SearchOption(option);
        prop = e.getBaseObject().getProperty(_encodingProp);
        if (prop != null) {
            String enc = prop.getValueAsString();
            if (enc != null && enc.length() > 0) {
                if (enc.equals(V_AUTODETECT)) {
                    enc = "JISAutoDetect";
                }
                option2.setEncoding(enc);
            }
        }
        try {
            // The event's string is the search text; each returned hit supplies its line number
            // and matched value.
            SearchResult[] ret = fm.search(filepath, e.getString(), option2);
            if (ret != null) {
                for (int i = 0; i < ret.length; i++) {
                    com.pelvonia.asteria.flowbuilder2.search.SearchResult sr = e.createResult();
                    sr.setPropertyName(_filepathProp);
                    sr.setValue(ret[i].getLineNumber() + ": " + ret[i].getValue());
                    e.addResult(sr);
                }
            }
        } catch (IOException ex) {
            // A read failure is printed and the method returns normally with no results added.
            ex.printStackTrace();
        }
    }
    
    /**
     * Resolves the file path against the related path resolver.
     * Returns null when the file can't be searched (absolute path or execute-user mode).
     */
    private String resolveFilePath(SearchEvent e, String filepath) {
        // Null or empty paths pass through unchanged, and extendedSearch then stops on them.
        if (filepath == null || filepath.length() == 0) {
            return filepath;
        }
        if (new File(filepath).isAbsolute()) {
            return null;
        }
        // Without a path resolver linked to the file-path property, the relative path is used as
        // written.
        PathResolverProperty resolver = BaseUtil.getRelatedPathResolver(e.getBaseObject(), _filepathProp);
        if (resolver == null) {
            return filepath;
        }
        
        // Any mode other than ExecuteUser or ProjectOwner joins the path to the event's base
        // directory, e.g. base directory /work/proj and path data/a.txt give
        // /work/proj/data/a.txt.
        String mode = resolver.getValueAsString();
        if ("ExecuteUser".equals(mode)) {
            return null;
        } else if ("ProjectOwner".equals(mode)) {
            return filepath;
        } else {
            String dir = e.getBaseDirectory();
            if (dir == null) {
                return filepath;
            } else {
                return dir + "/" + filepath;
            }
        }
    }
}
