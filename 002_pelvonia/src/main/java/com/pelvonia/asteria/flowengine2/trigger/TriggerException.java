/*
 * Wraps an engine error code with up to three message parameters; the shorter constructors pass
 * null for any parameter they omit.
 */
package com.pelvonia.asteria.flowengine2.trigger;

import com.pelvonia.asteria.flowengine2.EngineException;

public class TriggerException extends EngineException
{
    private static final long serialVersionUID = -7027052103066786829L;

    public TriggerException(int code)
    {
        super(code, null, null, null);
    }

    public TriggerException(int code, Object p1)
    {
        super(code, p1, null, null);
    }

    public TriggerException(int code, Object p1, Object p2)
    {
        super(code, p1, p2, null);
    }

    public TriggerException(int code, Object p1, Object p2, Object p3)
    {
        super(code, p1, p2, p3);
    }
    
}
