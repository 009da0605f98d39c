package com.pelvonia.asteria.httpclient;

/**
 * A class for logging messages from client session.
 */
class LogWrapper {

    /**
     * Creates a new LogWrapper.
     * 
     * @param logger Logger to forward messages to (may be null).
     */
    public LogWrapper(HttpLogger logger) {
        // With a null logger, every log call below does nothing.
        this.logger = logger;
    }

    /**
     * 
     * @param msg    The message to log.
     */
    public void info(String msg) {
        if (logger != null)
            logger.info(msg);

    }
    
    public void error(String msg) {
        if (logger != null)
            logger.error(msg);

    }

    public void debug(String msg) {
        if (logger != null)
            logger.debug(msg);

    }
    private HttpLogger logger;

}
