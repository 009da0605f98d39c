package com.pelvonia.asteria.flowengine2.trigger;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Schedule-driven trigger keyed by schedule ID; optionally holds the ScheduleInfo that
 * registration posts to the scheduler.
 */
public class ScheduleTrigger extends Trigger
{
    private static final long serialVersionUID = -6252733373766836451L;
    
    private String _scheduleId = null;
    /**
     * Transient, so after deserialization this is null and isNewSchedule() returns false; only the
     * schedule ID survives.
     */
    private transient ScheduleInfo _info = null;
    
    /**
     * Parse XML element and create the instance.
     * 
     * @param id project id
     * @param flowName flow name
     * @param el XML document element
     * @throws TriggerException if an error is detected.
     */
    ScheduleTrigger(ProjectId id, String flowName, Element el) throws TriggerException
    {
        super(TYPE_SCHEDULE, id, flowName, el);
        
        // A missing scheduleId property fails construction with code 2121, naming the property.
        _scheduleId = getProperty(el, "scheduleId");
        if( _scheduleId == null )
            throw new TriggerException(2121, "scheduleId");
    }
    
    /**
     * Creates the instance with the schedule information.
     * The trigger ID is allocated from the schedule information.
     * 
     * @param id project id
     * @param flowName flow name
     * @param info schedule information
     */
    public ScheduleTrigger(ProjectId id, String flowName, ScheduleInfo info)
    {
        super(TYPE_SCHEDULE, id, flowName);
        
        // The schedule ID is taken from the info, so info must not be null.
        _scheduleId = info.getID();
        _info = info;
    }
    
    /**
     * Creates the instance with the trigger ID.
     * 
     * @param id project id
     * @param flowName flow name
     * @param scheduleId trigger schedule ID
     */
    public ScheduleTrigger(ProjectId id, String flowName, String scheduleId)
    {
        super(TYPE_SCHEDULE, id, flowName);
        
        _scheduleId = scheduleId;
    }
    
    /**
     * Returns the ID for the scheduler.
     * @return trigger ID
     */
    public String getScheduleId()
    {
        return _scheduleId;
    }
    
    /**
     * Sets the schedule information which is posted to the schedule service
     * at the registration to the trigger manager.
     * 
     * @param info schedule information
     */
    public void setScheduleInfo(ScheduleInfo info)
    {
        _info = info;
    }
    
    /**
     * Gets the schedule information, maily for the registration.
     * The schedule information may be null.
     * @return schedule information
     */
    public ScheduleInfo getScheduleInfo()
    {
        return _info;
    }
    
    /**
     * Returns TRUE if the schedule information is set, so that it is
     * posted to the scheduler at the registration.
     * @return TRUE if the schedule information exists
     */
    public boolean isNewSchedule()
    {
        // Registration posts the schedule only while info is held; a trigger built from an ID
        // alone refers to an existing schedule.
        return (_info != null);
    }
    
    /**
     * Returns a string representation of the object.
     * In general, the toString method returns the string with the trigger ID.
     */
    public String toString()
    {
        return super.toString() + "=[ScheduleID: " + _scheduleId + "]";
    }
    
    @Override
    public Element createElement(Document doc)
    {
        Element ret = super.createElement(doc);
        Element property =
            doc.createElementNS("http://www.vendor.example/asteria/flowengine/projectmap", "Property");
        property.setAttribute("name", "scheduleId");
        DOMUtil.setChildText(property, _scheduleId);
        ret.appendChild(property);
        
        return ret;
    }
    
    @Override
    public int compareTo(Trigger o)
    {
        if( o == this ) return 0;
        int ret = super.compareTo(o);
        if( ret != 0 ) return ret;
        // Reached only when project, flow and type tie, so o is also a ScheduleTrigger; the
        // schedule ID decides the order, and a null ID throws.
        ScheduleTrigger t = (ScheduleTrigger)o;
        return _scheduleId.compareTo(t._scheduleId);
    }

    @Override
    public String getTriggerInfo()
    {
        return this.getScheduleId();
    }
}
