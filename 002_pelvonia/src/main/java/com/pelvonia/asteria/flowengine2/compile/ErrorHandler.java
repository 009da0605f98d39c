/*
 * Callback contract receiving compile completion, errors and leveled warnings.
 */
package com.pelvonia.asteria.flowengine2.compile;

public interface ErrorHandler
{
    void completeCompile(String project, String flow, boolean bOK);

    void onError(ErrorInfo error);

    void onWarning(ErrorInfo error, int level);
}
