/*
 * Runs the define-merge step from Ant or the command line. Ant fills the four attributes through
 * the setters, then execute checks the three required ones and hands everything to
 * MergeDefine.execute.
 */
package com.pelvonia.asteria.flowengine2.tool.anttask;

import com.pelvonia.asteria.flowengine2.tool.MergeDefine;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MergeDefineTask extends Task {
    private File _srcDir = null;
    private File _destDir = null;
    private String _filename = null;
    private String _encoding = "utf-8";

    public MergeDefineTask() {
    }

    public void setSrcDir(File dir) {
        _srcDir = dir;
    }

    public void setDestDir(File dir) {
        _destDir = dir;
    }

    public void setFilename(String filename) {
        _filename = filename;
    }

    public void setEncoding(String encoding) {
        _encoding = encoding;
    }

    @Override
    public void execute() throws BuildException {
        // Encoding is not checked because it defaults to utf-8; the other three have no default.
        if (_srcDir == null  || _destDir == null || _filename == null) {
            throw new BuildException("Attribute not found");
        }
        try {
            MergeDefine.execute(_srcDir, _destDir, _filename, _encoding);
        } catch (IOException e) {
            // The IOException is wrapped so that Ant reports it as a build failure.
            throw new BuildException(e);
        }
        log("Created conf files: " + _destDir);
    }
    
    /**
     * Expects four arguments in this order: source directory, destination directory, file name,
     * encoding.
     */
    public static void main(String[] args) throws Exception {
        MergeDefineTask task = new MergeDefineTask();
        task.setSrcDir(new File(args[0]));
        task.setDestDir(new File(args[1]));
        task.setFilename(args[2]);
        task.setEncoding(args[3]);
        task.execute();
    }
}
