/*
 * Passes the given FileStatus to the superclass constructor and adds a flow name, which stays null
 * until setFlowName is called.
 */
package com.pelvonia.asteria.flowengine2.repository;

import com.pelvonia.asteria.repository.FileStatus;

public class FlowStatus extends FileStatus {
    /**
     * <b>明示的にシリアライズするための宣言</b>
     */
    private static final long serialVersionUID = 6197137948958685939L;

    /** フロー名 */
    private String _name;

    public FlowStatus(FileStatus fileStatus) {
        super(fileStatus);
    }

    public String getFlowName() {
        return _name;
    }

    public void setFlowName(String name) {
        _name = name;
    }
}
