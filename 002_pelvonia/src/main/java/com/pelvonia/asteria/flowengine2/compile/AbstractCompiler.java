/*
 * Base for compilers that report problems. Each onError and onWarning overload builds an ErrorInfo
 * through the subclass's createErrorInfo, then fills it with either a message formatted by
 * CompileInfo or an exception. Every path ends in onError(ErrorInfo) or onWarning(ErrorInfo, int).
 * Those two count the report on this instance, log it when a logger is set, and pass it to the
 * subclass's fireOnError or fireOnWarning hook. logElement writes a shortened debug line
 * describing a DOM element.
 */
package com.pelvonia.asteria.flowengine2.compile;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public abstract class AbstractCompiler
{
    /** Logger */
    protected Logger log = null;

    public void onError(int messageID)
    {
        this.onError(messageID, null, null, null);
    }

    public void onError(int messageID, Object param1)
    {
        this.onError(messageID, param1, null, null);
    }

    public void onError(int messageID, Object param1, Object param2)
    {
        this.onError(messageID, param1, param2, null);
    }

    public void onError(int messageID, Object param1, Object param2, Object param3)
    {
        ErrorInfo error = this.createErrorInfo();
        // The message is formatted even when all three parameters are null, so a plain message ID
        // still yields text.
        error.setMessage(CompileInfo.getInstance().format(
                messageID, param1, param2, param3));
        // All three slots are stored together once any parameter is non-null, so a null between
        // non-null values is kept in its position.
        if ((param1 != null) || (param2 != null) || (param3 != null))
        {
            error.setParam(0, param1);
            error.setParam(1, param2);
            error.setParam(2, param3);
        }

        this.onError(error);
    }

    public void onError(Exception ex)
    {
        ErrorInfo error = this.createErrorInfo();
        error.setException(ex);
        this.onError(error);
    }

    public void onError(ErrorInfo error)
    {
        // The count rises for every report on this instance, whether or not a logger is present or
        // the hook accepts it.
        _errCnt++;
        if (this.log != null)
        {
            this.log.error(error.getMessage());
        }

        this.fireOnError(error);
    }

    public void setLogger(Logger log)
    {
        this.log = log;
    }

    public Logger getLogger()
    {
        return this.log;
    }

    protected abstract ErrorInfo createErrorInfo();

    protected abstract void fireOnError(ErrorInfo error);

    protected static final int WARN_0 = 0;
    protected static final int WARN_1 = 1;

    public void onWarning(int messageID, int level)
    {
        this.onWarning(messageID, level, null, null, null);
    }

    public void onWarning(int messageID, int level, Object param1)
    {
        this.onWarning(messageID, level, param1, null, null);
    }

    public void onWarning(int messageID, int level, Object param1, Object param2)
    {
        this.onWarning(messageID, level, param1, param2, null);
    }

    public void onWarning(int messageID, int level, Object param1, Object param2, Object param3)
    {
        // Same construction as the error path, but it ends in the warning counter and hook, with
        // the level passed through unchanged.
        ErrorInfo error = this.createErrorInfo();
        error.setMessage(CompileInfo.getInstance().format(
                messageID, param1, param2, param3));
        if ((param1 != null) || (param2 != null) || (param3 != null))
        {
            error.setParam(0, param1);
            error.setParam(1, param2);
            error.setParam(2, param3);
        }

        this.onWarning(error, level);
    }

    public void onWarning(Exception ex, int level)
    {
        ErrorInfo error = this.createErrorInfo();
        error.setException(ex);
        this.onWarning(error, level);
    }

    public void onWarning(ErrorInfo error, int level)
    {
        // Warnings are counted separately from errors, so getErrorCount is unaffected by any
        // warning level.
        _warnCnt++;
        if (this.log != null)
        {
            this.log.warn(error.getMessage());
        }

        this.fireOnWarning(error, level);
    }

    protected abstract void fireOnWarning(ErrorInfo error, int level);

    private int _errCnt = 0;
    private int _warnCnt = 0;

    public int getErrorCount()
    {
        return _errCnt;
    }

    public int getWarningCount()
    {
        return _warnCnt;
    }

    /**
     * Builds a summary like name attr="value" only when debug output is enabled, so the string
     * work is skipped otherwise.
     */
    protected void logElement(Element el)
    {
        if ((this.log != null) && this.log.isDebugEnabled())
        {
            StringBuilder buf = new StringBuilder();
            buf.append(el.getNodeName());

            NamedNodeMap attrs = el.getAttributes();
            for (int ii = 0; ii < attrs.getLength(); ii++)
            {
                // Attributes of the builder namespace are not logged
                if ("http://www.pelvonia.com/asteria/flowbuilder".equals(attrs.item(ii).getNamespaceURI()))
                {
                    continue;
                }

                String name = attrs.item(ii).getNodeName();
                // Namespace declarations such as xmlns and xmlns:x are left out of the summary.
                if (name.startsWith("xmlns"))
                {
                    continue;
                }

                buf.append(' ').append(name).append("=\"");

                String value = attrs.item(ii).getNodeValue();
                // Long values are clipped: a 25-character value shows its first 20 characters
                // followed by "...", while a 20-character value is shown whole.
                if (value.length() > 20)
                {
                    buf.append(value.substring(0, 20)).append("...");
                }
                else
                {
                    buf.append(value);
                }

                buf.append('"');
            }

            this.log.debug(901, buf.toString());
        }
    }
}
