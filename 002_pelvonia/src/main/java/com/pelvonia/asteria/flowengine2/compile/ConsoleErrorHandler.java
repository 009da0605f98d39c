/*
 * Writes compile outcomes, errors and warnings to standard output, one line each. Errors and
 * warnings share a layout: a prefix, then optional bracketed project, flow and component parts,
 * then the message.
 */
package com.pelvonia.asteria.flowengine2.compile;

public class ConsoleErrorHandler implements ErrorHandler
{
    public void completeCompile(String project, String flow, boolean bOK)
    {
        if (bOK)
        {
            System.out.println("Success : " + flow);
        }
        else
        {
            System.out.println("Failure : " + flow);
        }
    }

    public void onError(ErrorInfo error)
    {
        String project = error.getOwner();
        String flow = error.getHolder();
        String component = error.getObject();
        String message = error.getMessage();

        // The capacity is only a size hint. A null message is still appended, and StringBuilder
        // writes it as the text "null".
        StringBuilder buf = new StringBuilder((message != null ? message.length() : 0)+100);
        buf.append("Error :");
        if (project != null)
        {
            // Each bracket appears only for non-null fields, so an owner "p", holder null and
            // object "c" with message "m" print "Error :[Project=p][Component=c]m".
            buf.append("[Project=").append(project).append(']');
        }
        if (flow != null)
        {
            buf.append("[Flow=").append(flow).append(']');
        }
        if (component != null)
        {
            buf.append("[Component=").append(component).append(']');
        }
        buf.append(message);

        System.out.println(buf.toString());
    }

    public void onWarning(ErrorInfo error, int level)
    {
        String project = error.getOwner();
        String flow = error.getHolder();
        String component = error.getObject();
        String message = error.getMessage();

        StringBuilder buf = new StringBuilder((message != null ? message.length() : 0)+100);
        // The level goes into the prefix, for example "Warning(1) :".
        buf.append("Warning(").append(level).append(") :");
        if (project != null)
        {
            buf.append("[Project=").append(project).append(']');
        }
        if (flow != null)
        {
            buf.append("[Flow=").append(flow).append(']');
        }
        if (component != null)
        {
            buf.append("[Component=").append(component).append(']');
        }
        buf.append(message);

        System.out.println(buf.toString());
    }
}
