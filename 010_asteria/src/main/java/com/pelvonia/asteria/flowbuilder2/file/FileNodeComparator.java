/*
 * Orders file tree nodes. Directories come first, sorted by name. Files follow, ordered by FILE_
 * type code, with backup suffixes stripped, and then by name within a type.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;

import java.util.Comparator;

public class FileNodeComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        FileNode f1 = (FileNode)o1;
        FileNode f2 = (FileNode)o2;
        
        if (f1.isDirectory()) {
            if (f2.isDirectory()) {
                return f1.getFileName().compareTo(f2.getFileName());
            } else {
                return -1;
            }
        } else {
            if (f2.isDirectory()) {
                return 1;
            }
        }
  
        // "b.xfp" (1) sorts before "a.scenario" (3), and "a.scenario.2" counts as a scenario.
        int t1 = FileManager.getFileType(f1.getFileName(), true);
        int t2 = FileManager.getFileType(f2.getFileName(), true);
        
        if (t1 != t2) {
            return t1 < t2 ? -1 : 1;
        } else {
            switch (t1) {
                case FileManager.FILE_FUNCTIONLIB:
                // Nodes of these two types must be BinderNode instances or the cast throws. Named
                // binders come before unnamed ones; named pairs compare by binder name and unnamed
                // pairs by file name.
                case FileManager.FILE_PROJECT: {
                    BinderNode pn1 = (BinderNode)o1;
                    BinderNode pn2 = (BinderNode)o2;
                    if (pn1.getBinderName() == null) {
                        if (pn2.getBinderName() != null) {
                            return 1;
                        } else {
                            return pn1.getFileName().compareTo(pn2.getFileName());
                        }
                    } else if (pn2.getBinderName() == null) {
                        return -1;
                    } else {
                        return pn1.getBinderName().compareTo(pn2.getBinderName());
                    }
                }
                default:
                    return f1.getFileName().compareTo(f2.getFileName());
            }
        }
    }
}
