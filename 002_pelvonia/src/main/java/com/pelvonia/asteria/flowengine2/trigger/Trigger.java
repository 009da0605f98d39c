package com.pelvonia.asteria.flowengine2.trigger;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.ProjectIdException;
import com.pelvonia.asteria.flowengine2.storage.ProjectMap;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of triggers that start a flow. The serialized form and the project map element both carry
 * type, mode and execute user.
 */
public abstract class Trigger implements ProjectMap, Comparable<Trigger>, Serializable
{
    /** declaration for the trigger type */
    public static final int TYPE_UNKNOWN = 0;
    /** declaration for the trigger type */
    public static final int TYPE_URL = 1;
    /** declaration for the trigger type */
    public static final int TYPE_SCHEDULE = 2;
    /** declaration for the trigger type */
    public static final int TYPE_SOAP = 3;

    /** declaration for the trigger mode */
    public static final int MODE_NORMAL = 1;
    /** declaration for the trigger mode */
    public static final int MODE_DEBUG = 2;
    /** declaration for the trigger mode */
    public static final int MODE_PROFILE = 3;
    /** declaration for the trigger mode */
    public static final int MODE_TRACE = 4;
    /** declaration for the trigger mode */
    public static final int MODE_BREAKABLE = 5;
    
    public static final String STR_URL = "url";
    public static final String STR_SCHEDULE = "schedule";
    public static final String STR_SOAP = "soap";
    
    /**
     * Translates from the string to the Trigger-Mode number.
     * 
     * @param str trigger mode in string
     * @return trigger mode by the constants: MODE_XXX
     */
    public static final int strToMode(String str)
    {
        // Any other value falls back to MODE_NORMAL; a null string throws.
        if( str.equals("debug") ) return MODE_DEBUG;
        if( str.equals("profile") ) return MODE_PROFILE;
        if( str.equals("trace") ) return MODE_TRACE;
        if( str.equals("breakable") ) return MODE_BREAKABLE;
        return MODE_NORMAL;
    }
    
    /**
     * Translates from the trigger mode to the string.
     * 
     * @param mode trigger mode: MODE_XXX
     * @return string representation of the trigger mode
     */
    public static final String modeToString(int mode)
    {
        switch( mode )
        {
            case MODE_NORMAL: return "normal";
            case MODE_DEBUG: return "debug";
            case MODE_PROFILE: return "profile";
            case MODE_TRACE: return "trace";
            case MODE_BREAKABLE: return "breakable";
            // Unknown mode numbers are written as "normal" instead of failing.
            default: return "normal";
        }
    }
    
    /**
     * Translates from a string to the Trigger type.
     * 
     * @param str the string representation of the type
     * @return the trigger type
     */
    public static final int strToType(String str)
    {
        if( str.equals(STR_URL) ) return TYPE_URL;
        if( str.equals(STR_SCHEDULE) ) return TYPE_SCHEDULE;
        if( str.equals(STR_SOAP) ) return TYPE_SOAP;
        return TYPE_UNKNOWN;
    }
    
    /**
     * Translates from the Trigger type to a string.
     * @param triggerType trigger type
     * @return string representation of the trigger type
     */
    public static final String typeToString(int triggerType)
    {
        switch( triggerType )
        {
            case TYPE_URL: return STR_URL;
            case TYPE_SCHEDULE: return STR_SCHEDULE;
            case TYPE_SOAP: return STR_SOAP;
            // TYPE_UNKNOWN throws, so createElement fails for a trigger of unknown type.
            default: throw new IllegalStateException();
        }
    }
    
    /**
     * Parses XML element and creates the Trigger instance.
     * 
     * @param id project ID
     * @param flowName flow name
     * @param el XML document element
     * @return Trigger object
     * @throws TriggerException if an error is detected.
     */
    public static Trigger create(ProjectId id, String flowName, Element el)
        throws TriggerException
    {
        // Parsing requires a project ID with a file name; TriggerManager.regist resolves the file
        // name for triggers built in code instead.
        if( id.getFileName() == null )
            throw new ProjectIdException();  // cannot registed.
        
        String typeStr = el.getAttribute("type");
        int type = strToType(typeStr);
        
        Trigger trigger = null;
        switch( type )
        {
            case TYPE_URL:
                trigger = new URLTrigger(id, flowName, el);
                break;
                
            case TYPE_SCHEDULE:
                trigger = new ScheduleTrigger(id, flowName, el);
                break;

            case TYPE_SOAP:
                trigger = new SOAPTrigger(id, flowName, el);
                break;
            
            default:
                // A missing or unknown type attribute throws IllegalStateException, not
                // TriggerException.
                throw new IllegalStateException();
        }
        
        return trigger;
    }
    
    /**
     * Returns the text of the first direct Property child whose name attribute matches, or null if
     * none; deeper descendants are not searched.
     */
    protected static String getProperty(Element el, String name)
    {
        Node child = el.getFirstChild();
        while( child != null )
        {
            if( DOMUtil.isQName(child, "http://www.vendor.example/asteria/flowengine/projectmap",
                                "Property") )
            {
                Element prop = (Element)child;
                if( prop.getAttribute("name").equals(name) )
                {
                    return DOMUtil.getChildText(prop);
                }
            }
            child = child.getNextSibling();
        }
        
        return null;
    }

    private ProjectId _id = null;
    private String _flowName = null;
    private int _type;
    private int _mode = MODE_NORMAL;
    private String _executeUser = null;
    /**
     * Fixed so serialized triggers stay readable while the fields stay compatible.
     */
    static final long serialVersionUID = 8624508161050026851L;
    
    protected Trigger(int type, ProjectId id, String flowName)
    {
        _type = type;
        _id = id;
        _flowName = flowName;
    }
    
    protected Trigger(int type, ProjectId id, String flowName, Element el)
    {
        this(type, id, flowName);
        
        // DOM getAttribute returns an empty string for a missing attribute, so a missing mode
        // becomes MODE_NORMAL and a missing executeUser leaves the field null.
        _mode = strToMode(el.getAttribute("mode"));
        String execUser = el.getAttribute("executeUser");
        if( execUser.length() > 0 )
            _executeUser = execUser;
    }
    
    public ProjectId getProjectId()
    {
        return _id;
    }
    
    public String getFlowName()
    {
        return _flowName;
    }
    
    public void setProjectId(ProjectId id)
    {
        _id = id;
    }
    
    public void setFlowName(String name)
    {
        _flowName = name;
    }
    
    /**
     * Returns the trigger type.
     * @return trigger type
     */
    public int getType()
    {
        return _type;
    }
    
    /**
     * Set the trigger mode.
     * @param mode trigger mode
     */
    public void setMode(int mode)
    {
        _mode = mode;
    }
    
    /**
     * Returns the trigger mode
     * @return trigger mode
     */
    public int getMode()
    {
        return _mode;
    }
    
    /**
     * Set the execute user.
     * 
     * @param value user name
     */
    public void setExecuteUserName(String value)
    {
        _executeUser = value;
    }
    
    /**
     * Returns the execute user.
     * @return user name
     */
    public String getExecuteUserName()
    {
        return _executeUser;
    }
    
    /**
     * Returns a string representation of the object.
     * In general, the toString method returns the string that
     * "textually represents" this object.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Produces owner.project.flow, for example "owner.proj.flow"; a null project ID throws.
        buf.append(_id.getOwnerName()).append('.');
        buf.append(_id.getName()).append('.');
        buf.append(_flowName);
        
        return buf.toString();
    }

    public abstract String getTriggerInfo();

    /**
     * Writes only the common attributes; subclasses append their own Property child, which
     * getProperty reads back when parsing.
     */
    public Element createElement(Document doc)
    {
        Element ret = doc.createElementNS("http://www.vendor.example/asteria/flowengine/projectmap",
                                          "Trigger");
        ret.setAttribute("type", typeToString(_type));
        ret.setAttribute("mode", modeToString(_mode));
        if( _executeUser != null )
            ret.setAttribute("executeUser", _executeUser);

        return ret;
    }
    
    /**
     * Orders by project ID, then flow name, then type number, so URL triggers sort before schedule
     * triggers. Subclasses compare their key only after all three tie. A null flow name throws.
     */
    public int compareTo(Trigger t)
    {
        if( t == this ) return 0;
        int ret = _id.compareTo(t._id);
        if( ret != 0 ) return ret;
        ret = _flowName.compareTo(t._flowName);
        if( ret != 0 ) return ret;
        if( _type == t._type ) return 0;
        return (_type < t._type) ? -1 : 1;
    }
}
