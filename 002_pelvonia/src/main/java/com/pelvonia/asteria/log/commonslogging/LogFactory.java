/*
 * A Commons Logging factory that hands out one LoggerWrapper per logger name and caches it in a
 * map. It also keeps a plain attribute map, as the factory API requires. getInstance(Class) uses
 * the class name as its key. release empties the cache, so later calls create new wrappers.
 */
package com.pelvonia.asteria.log.commonslogging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;

public class LogFactory extends org.apache.commons.logging.LogFactory
{
    private Map<String, Object> _attributes = new HashMap<String, Object>();
    private Map<String, Log> _instances = new HashMap<String, Log>();

    public Object getAttribute(String name)
    {
        return _attributes.get(name);
    }

    public String[] getAttributeNames()
    {
        // The names are copied into a new array while the map is locked, so the array size and the
        // iteration see the same key set.
        synchronized (_attributes)
        {
            String[] ret = new String[_attributes.size()];
            Iterator<String> it = _attributes.keySet().iterator();
            int idx = 0;
            while (it.hasNext())
                ret[idx++] = it.next();
            return ret;
        }
    }

    public void removeAttribute(String name)
    {
        _attributes.remove(name);
    }

    public void setAttribute(String name, Object value)
    {
        _attributes.put(name, value);
    }

    public Log getInstance(Class clazz) throws LogConfigurationException
    {
        return getInstance(clazz.getName());
    }

    public Log getInstance(String name) throws LogConfigurationException
    {
        Log ret;
        // The first lookup is made under the lock so it does not read the map during another
        // thread's put.
        synchronized (_instances)
        {
            ret = _instances.get(name);
        }
        if (ret == null)
        {
            // The name is looked up again after taking the lock, so two threads asking for the
            // same new name end up sharing one cached wrapper.
            synchronized (_instances)
            {
                ret = _instances.get(name);
                if (ret == null)
                {
                    // If LoggerWrapper throws LogConfigurationException, put is never reached, so
                    // a failed name is not cached and is tried again on the next call.
                    ret = newInstance(name);
                    _instances.put(name, ret);
                }
            }
        }
        return ret;
    }

    private Log newInstance(String name)
    {
        LoggerWrapper log = new LoggerWrapper(name);
        return log;
    }

    public void release()
    {
        synchronized (_instances)
        {
            _instances.clear();
        }
    }
}
