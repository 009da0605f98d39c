/*
 * Configuration error that carries an optional numeric message id and argument, whose text comes
 * from ConfigurationLogger. The log method picks the log level from the id's range.
 */
package com.pelvonia.asteria.config;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = -908828132159433440L;
    
    /**
     * Zero means no id. The plain-string and wrapping constructors leave it at zero, so
     * hasMessageId is false for them.
     */
    private int _msgId = 0;
    private Object _arg;

    public ConfigurationException() {
        super();
    }
    
    public ConfigurationException(int msgId) {
        super(ConfigurationLogger.instance.getFormatMessage(msgId));
        _msgId = msgId;
        _arg = null;
    }

    public ConfigurationException(int msgId, Throwable t) {
        // The cause's message is appended after a colon, so the text reads as the formatted id
        // message followed by the underlying detail.
        super(ConfigurationLogger.instance.getFormatMessage(msgId) + ": " + t.getMessage(), t);
        _msgId = msgId;
        _arg = null;
    }

    public ConfigurationException(int msgId, Object arg) {
        super(ConfigurationLogger.instance.getFormatMessage(msgId, arg));
        _msgId = msgId;
        _arg = arg;
    }

    public ConfigurationException(int msgId, Object arg, Throwable t) {
        super(ConfigurationLogger.instance.getFormatMessage(msgId, arg) + ": " + t.getMessage(), t);
        _msgId = msgId;
        _arg = arg;
    }
    
    public ConfigurationException(String s) {
        super(s);
    }

    public ConfigurationException(Exception ex) {
        super(ex);
    }    
    
    public ConfigurationException(String s, Exception ex) {
        super(s, ex);
    }
    
    public boolean hasMessageId() {
        return (_msgId > 0);
    }
    
    public int getMessageId() {
        return _msgId;
    }

    public Object getMessageArgument() {
        return _arg;
    }
    
    /**
     * With an id, the text is rebuilt from the format string and argument and does not include the
     * appended cause text. Without an id, it falls back to getMessage.
     */
    public String getRawMessage() {
        if (hasMessageId()) {
            return ConfigurationLogger.instance.getFormatString(_msgId, _arg);
        }
        return getMessage();
    }
    
    /**
     * Levels by id: 0 is debug, 1 to 999 info, 1000 to 1999 warn, 2000 to 8999 error, and 9000 and
     * above fatal. For example, the 2101 thrown by Configuration.read is logged as error.
     */
    public void log() {
        if (_msgId == 0) { 
            ConfigurationLogger.instance.debug(getRawMessage(), this);
        } else if (_msgId < 1000) {
            ConfigurationLogger.instance.info(getRawMessage(), this);
        } else if (_msgId < 2000) {
            ConfigurationLogger.instance.warn(getRawMessage(), this);
        } else if (_msgId < 9000) {
            ConfigurationLogger.instance.error(getRawMessage(), this);
        } else {
            ConfigurationLogger.instance.fatal(getRawMessage(), this);
        }        
    }
}
