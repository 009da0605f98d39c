/*
 * Function that maps a directory to the files FileTools.listFiles returns for it under the filter
 * given at construction, so a listing can be passed wherever a UnaryFunction is expected.
 */
package com.elrorio.util.file;

import com.elrorio.util.FileTools;
import com.elrorio.util.functor.UnaryFunction;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

public class ListFiles extends UnaryFunction<File, Collection<File>> {
    private final FileFilter filter;

    public ListFiles(FileFilter filter) {
        this.filter = filter;
    }

    public Collection<File> evaluate(File value) {
        return FileTools.listFiles(value, filter);
    }
}
