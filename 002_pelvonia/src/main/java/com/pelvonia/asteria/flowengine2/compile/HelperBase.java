/*
 * Forwards ErrorInfo creation and dispatch to an owning CompilerBase while keeping its own error
 * and warning counts, because the owner's counting onError methods are bypassed.
 */
package com.pelvonia.asteria.flowengine2.compile;

public class HelperBase extends AbstractCompiler
{
    private CompilerBase _owner;

    public HelperBase(CompilerBase owner)
    {
        _owner = owner;
        // The logger reference is copied once, so a later setLogger on the owner does not reach
        // this helper.
        this.log = owner.log;
    }

    protected ErrorInfo createErrorInfo()
    {
        return _owner.createErrorInfo();
    }

    protected void fireOnError(ErrorInfo error)
    {
        _owner.fireOnError(error);
    }

    protected void fireOnWarning(ErrorInfo error, int level)
    {
        _owner.fireOnWarning(error, level);
    }
}
