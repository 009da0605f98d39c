/*
 * Carries a log message together with the flow ExecuteContext it came from. Flow-aware pattern
 * converters read project, flow and user details from that context.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.log.Category;
import com.pelvonia.log.Level;
import com.pelvonia.log.spi.LoggingEvent;

public class FLoggingEvent extends LoggingEvent {
    private final static long serialVersionUID = -4270082748967468556L;
    /**
     * Logger handed to the parent constructor; every event of this class shares it.
     */
    private final static com.pelvonia.log.Logger DUMMY = com.pelvonia.log.Logger.getLogger(FLoggingEvent.class.getName(), ALogger.getFactory());
    private ExecuteContext _context;
    public FLoggingEvent(ExecuteContext context, Object message) {
        // The level is fixed at INFO and no throwable is attached.
        super(Category.class.getName(), DUMMY, Level.INFO, message, null);
        _context = context;
    }

    public ExecuteContext getExecuteContext() {
        return _context;
    }
}
