/*
 * Keeps registered triggers in two in-memory tables, one keyed by URL and one by schedule ID, and
 * reads and writes them under the manager's own monitor. Registration first resolves the trigger's
 * project ID, then checks the execute user and flow name, and then hands off to a type-specific
 * step. A schedule trigger that carries new schedule information is also posted to the scheduler
 * service. Each successful registration or removal sets the modified flag and saves the project
 * map. The listing methods copy matching triggers out under the lock and return them sorted in the
 * triggers' natural order.
 */
package com.pelvonia.asteria.flowengine2.trigger;

import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.schedule.FlowSchedulerAction;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TriggerManager
{
    private static final Logger log =
        new Logger("com.pelvonia.asteria.flow.TriggerManager", EngineInfo.getInstance());

    /**
     * Keyed by the exact URL string, so "/a" and "/a/" are distinct entries.
     */
    private Map<String, Trigger> _httpMap = new HashMap<String, Trigger>();
    /**
     * Keyed by each trigger's schedule ID as returned by getScheduleId.
     */
    private Map<String, Trigger> _scheduleMap = new HashMap<String, Trigger>();
    /**
     * Set by a successful regist or remove; only setModified clears it.
     */
    private boolean _modified = false;

    public Flow getFlow(Trigger trigger)
    {
        ProjectManager pm = FlowEngine.getProjectManager();

        Project project = pm.getProject(trigger.getProjectId());
        // Returns null when no project matches the trigger's project ID; the flow is then looked
        // up by name alone.
        if( project == null ) return null;
        
        return project.getFlow(trigger.getFlowName());
    }
    
    /**
     * Registers the trigger and saves the project map.
     * 
     * @param trigger
     * @throws TriggerException
     */
    public void regist(Trigger trigger) throws TriggerException
    {
        boolean ret = false;
        ProjectManager pm = FlowEngine.getProjectManager();

        // A project ID without a file name is replaced on the trigger by the resolved full ID, so
        // the caller's object changes even if a later check fails.
        if( trigger.getProjectId().getFileName() == null )
        {
            ProjectId id = pm.getTrueProjectId(trigger.getProjectId());
            if( id == null )
                throw new TriggerException(2126,
                                           trigger.getProjectId());
            trigger.setProjectId(id);
        }
        
        String execUser = trigger.getExecuteUserName();
        if( execUser != null )
        {
            AACClient aac = FlowEngine.getAACClient();
            try
            {
                // The user's existence is queried as the engine's super user; a missing user gives
                // 2129 and an AACException gives 2130.
                if( !aac.existUser(FlowEngine.getSuperUser(), execUser) )
                {
                    throw new TriggerException(2129,
                                               execUser);
                }
            }
            catch(AACException e)
            {
                throw new TriggerException(2130,
                                           execUser);
            }
        }
        
        String flowName = trigger.getFlowName();
        // Both null and empty flow names are refused with 2128.
        if( flowName == null || flowName.length() == 0 )
        {
            throw new TriggerException(2128);
        }
        
        // Only URL and schedule triggers can be registered here; a SOAP trigger reaches the
        // default branch and throws IllegalStateException.
        switch( trigger.getType() )
        {
            case Trigger.TYPE_URL:
                ret = registURLTrigger((URLTrigger)trigger);
                break;
                
            case Trigger.TYPE_SCHEDULE:
                ret = registScheduleTrigger((ScheduleTrigger)trigger);
                break;
                
            default:
                throw new IllegalStateException();
        }
        
        // Both type-specific steps either return true or throw, so every registration that gets
        // this far marks the manager modified and saves the project map.
        if( ret )
        {
            _modified = true;
            log.info(121, trigger);
            pm.saveProjectMap();
        }
    }
    
    /**
     * Removes the trigger and saves the project map.
     * 
     * @param trigger
     */
    public void remove(Trigger trigger)
    {
        boolean ret = false;
        // Removal goes by key: any registered trigger with the same URL or schedule ID is removed,
        // even if it is a different object.
        switch( trigger.getType() )
        {
            case Trigger.TYPE_URL:
                {
                    URLTrigger t = (URLTrigger)trigger;
                    ret = removeTriggerByURL(t.getURL());
                }
                break;
                
            case Trigger.TYPE_SCHEDULE:
                {
                    ScheduleTrigger t = (ScheduleTrigger)trigger;
                    ret = removeTriggerBySchedule(t.getScheduleId());
                }
                break;
                
            default:
                throw new IllegalStateException();
        }
        
        // Nothing is saved when no trigger had that key.
        if( ret )
        {
            _modified = true;
            ProjectManager pm = FlowEngine.getProjectManager();
            pm.saveProjectMap();
        }
    }

    public Trigger getTriggerByURL(String url)
    {
        synchronized(this)
        {
            return _httpMap.get(url);
        }
    }

    public boolean removeTriggerByURL(String url)
    {
        synchronized(this)
        {
            Trigger t = _httpMap.remove(url);
            if( t != null )
                log.info(122, t);
            return (t != null);
        }
    }
    
    private boolean registURLTrigger(URLTrigger trigger)
        throws TriggerException
    {
        String url = trigger.getURL();
        if( url == null || url.length() == 0 )
            throw new TriggerException(2121, "URL");
        // The URL must start with a slash: "/orders" passes, while "orders" fails with 2131.
        if( url.charAt(0) != '/' )
            throw new TriggerException(2131, url);
        
        // The duplicate check and the insert share one lock, so two threads cannot both register
        // the same URL.
        synchronized(this)
        {
            if( _httpMap.containsKey(url) )
                throw new TriggerException(2122, trigger);
            
            _httpMap.put(url, trigger);
        }
        
        return true;
    }
    
    public Trigger getTriggerBySchedule(String id)
    {
        synchronized(this)
        {
            return _scheduleMap.get(id);
        }
    }
    
    public boolean removeTriggerBySchedule(String id)
    {
        synchronized(this)
        {
            SchedulerClient client = FlowEngine.getSchedulerClient();
            try
            {
                // The scheduler entry is removed before the table entry, and a scheduler failure
                // is only logged, so the trigger leaves the table even when the scheduler call
                // fails.
                if( client.exist(id) )
                    client.remove(id);
            }
            catch(SchedulerException e)
            {
                log.error(2144, e.toString());
            }
            
            Trigger t = _scheduleMap.remove(id);
            // Returns false when no trigger had this ID, although the scheduler entry, if one
            // exists, has already been removed.
            if( t == null ) return false;
            
            log.info(122, t);
            return true;
        }
    }
    
    /**
     * The whole method holds the manager's monitor, including the call to the scheduler service.
     */
    private synchronized boolean registScheduleTrigger(ScheduleTrigger trigger)
        throws TriggerException
    {
        SchedulerClient client = FlowEngine.getSchedulerClient();
        String id = trigger.getScheduleId();
        if( _scheduleMap.containsKey(id) )
            throw new TriggerException(2122, trigger);
        
        // Only triggers built with schedule information post a schedule; a trigger built from an
        // ID alone goes into the table without contacting the scheduler.
        if( trigger.isNewSchedule() )
        {
            try
            {
                FlowSchedulerAction action = 
                    new FlowSchedulerAction(FlowSchedulerAction.TARGETRESTCONTEXT,
                                            "execute",
                                            CallHandlerInterface.CallType.PROCESS);
                // The posted action targets "execute" and carries the schedule ID as its
                // scheduleId argument.
                action.addArgument("scheduleId", id);
                // Writes the service name into the trigger's own ScheduleInfo object before
                // posting.
                trigger.getScheduleInfo().setServicename(FlowEngine.getServiceName());
    
                client.post(trigger.getScheduleInfo(), action.getSchedulerAction());
            }
            catch(SchedulerException e)
            {
                // A posting failure aborts before the table is touched, so the trigger is not
                // added.
                throw new TriggerException(2144, e.toString());
            }
        }
        
        synchronized(this)
        {
            if( _scheduleMap.containsKey(id) )
                throw new TriggerException(2122, trigger);
            
            _scheduleMap.put(id, trigger);
        }
        
        return true;
    }

    /**
     * Collects URL triggers and then schedule triggers for the given project, then sorts them by
     * project ID, flow name, type (URL 1 before schedule 2), and finally by URL or schedule ID.
     */
    public synchronized Iterator<Trigger> getTriggers(ProjectId id)
    {
        ArrayList<Trigger> ret = new ArrayList<Trigger>();
        
        Iterator<Trigger> it = _httpMap.values().iterator();
        while( it.hasNext() )
        {
            Trigger trigger = it.next();
            if( trigger.getProjectId().equals(id) )
            {
                ret.add(trigger);
            }
        }
        
        it = _scheduleMap.values().iterator();
        while( it.hasNext() )
        {
            Trigger trigger = it.next();
            if( trigger.getProjectId().equals(id) )
            {
                ret.add(trigger);
            }
        }
        
        Collections.sort(ret);
        // Iterates over a new list, so later table changes do not affect it.
        return ret.iterator();
    }
    
    public boolean isModified()
    {
        return _modified;
    }
    
    public void setModified(boolean value)
    {
        _modified = value;
    }
    
    public Trigger[] getTriggerList(int type)
    {
        return getTriggerList(null, type);
    }
    
    public Trigger[] getTriggerList(User user, int type)
    {
        Map<?, Trigger> map = null;
        // Any type other than URL or schedule throws IllegalStateException.
        switch( type )
        {
            case Trigger.TYPE_URL:
                map = _httpMap;
                break;

            case Trigger.TYPE_SCHEDULE:
                map = _scheduleMap;
                break;
                
            default:
                throw new IllegalStateException();
        }
        
        String username = null;
        // A null user means no owner filter; otherwise only triggers whose project owner name
        // equals the user's canonical name are listed.
        if( user != null )  // not super user.
        {
            username = user.getCanonicalName();
        }
        
        ArrayList<Trigger> list = new ArrayList<Trigger>();
        synchronized(this)
        {
            Iterator<Trigger> it = map.values().iterator();
            while( it.hasNext() )
            {
                Trigger t = it.next();
                if( username == null ||
                    t.getProjectId().getOwnerName().equals(username) )
                {
                    list.add(t);
                }
            }
        }
        
        // Sorts the copied list after the lock is released.
        Collections.sort(list);
        Trigger[] ret = new Trigger[list.size()];
        return list.toArray(ret);
    }
}
