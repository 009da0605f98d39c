/*
 * This is the dispose event that WorkInfoQueue.process fires for each expired item; it reuses the
 * DisposeWorkInfoEvent target and prints it in toString.
 */
package com.pelvonia.asteria.framework;

/**
 * SystemEvent of WorkInfo timeout.
 */
public class TimeoutWorkInfoEvent extends DisposeWorkInfoEvent
{
    TimeoutWorkInfoEvent(WorkInfo workinfo)
    {
        super(workinfo);
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(80);
        buf.append("TimeoutWorkInfoEvent{");
        buf.append("target=").append(getTargetWorkInfo().toString());
        buf.append("}");
        return buf.toString();
    }
}
// end of TimeoutWorkInfoEvent.java
