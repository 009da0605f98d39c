/*
 * Extends FileStatus with a project name and an optional array of flow statuses. The flow lookups
 * treat a null array as empty. getFlowStatus(String) finds a flow by appending ".flow" to the
 * given name.
 */
package com.pelvonia.asteria.flowengine2.repository;

import com.pelvonia.asteria.repository.FileStatus;

import java.io.File;

public class ProjectStatus extends FileStatus {
    /**
     * <b>明示的にシリアライズするための宣言</b>
     */
    private static final long serialVersionUID = 7131893545909835950L;

    private String _name;

    private FileStatus[] _flows = null;

    public ProjectStatus(String name, FileStatus project) {
        super(project);
        _name = name;
    }

    public ProjectStatus(String name, FileStatus project, FileStatus[] flows) {
        super(project);
        _flows = flows;
        _name = name;
    }

    public ProjectStatus(String name, String filename) {
        // For filename "p.xpj" the path passed up is _xpj, p and p.xpj joined by the platform
        // separator. A name without a dot makes lastIndexOf return -1, and substring then throws.
        super("_xpj" + File.separator + filename.substring(0, filename.lastIndexOf('.')) + File.separator + filename);
        _name = name;
    }

    /**
     * Registered holds only when isLocalExists reports true and a project name has been set.
     */
    public boolean isRegistered() {
        return (isLocalExists() && _name != null);
    }

    public String getProjectName() {
        return _name;
    }

    public void setProjectName(String name) {
        _name = name;
    }

    public String getFileName() {
        return getName();
    }

    public int getFlowCount() {
        return (_flows == null) ? 0 : _flows.length;
    }

    public FileStatus getFlowStatus(int i) {
        return (_flows == null) ? null : _flows[i];
    }

    public FileStatus getFlowStatus(String filename) {
        if (_flows == null) {
            return null;
        }

        // The suffix is appended to a local copy, so "main" is matched against names equal to
        // "main.flow".
        filename += ".flow";
        for (int i = 0; i < _flows.length; i++) {
            if (filename.equals(_flows[i].getName())) {
                return _flows[i];
            }
        }
        return null;
    }
}
