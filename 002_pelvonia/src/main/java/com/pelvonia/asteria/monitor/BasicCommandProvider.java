/*
 * Command handler that first delegates to an optional wrapped provider and only when that returns
 * null handles SHUTDOWN, by setting a flag read through isShutdown, and GC, by requesting garbage
 * collection. Both methods are synchronized on the instance, so the flag is read and written under
 * the same lock.
 */
package com.pelvonia.asteria.monitor;

import java.util.Map;

public class BasicCommandProvider implements ICommandProvider {
    private boolean     _bshutdown = false;
    private ICommandProvider _commandProvider = null;
    
    public BasicCommandProvider() {
    }
    
    public BasicCommandProvider(ICommandProvider commandProvider) {
        _commandProvider = commandProvider;
    }
    
    public synchronized String run(String command, String option, 
    		                         Map<String, String> map) {
        // A null command yields null without reaching the delegate.
        if(command == null) return null;
        
        String result = null;
        if(_commandProvider != null) result = _commandProvider.run(command, option, map);
        
        if(result == null) {
            if(command.equals(Constants.COMMAND_SHUTDOWN)) {
                _bshutdown = true;
                result = Constants.RESULT_OK;
            } else if(command.equals(Constants.COMMAND_GC)) {
                System.gc();
                result = Constants.RESULT_OK;
            }
        }
        return result;
    }
    
    public synchronized boolean isShutdown() {
      return _bshutdown;
    }
}
