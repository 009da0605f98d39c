package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * ClearPipelineCache perform clearing data caches in the specific pipeline(<code>pipelineId</code>). You must set
 * target
 * pipeline id.
 * <p>
 * command path : /pipelinecache
 * <p>
 * parameters : pipelineid={pipelineId}&sensor=true/false&filter=true/false&joint=true/false
 */

public class ClearPipelineCache extends Command
{

    public static final String PATH = "/pipelinecache";

    private String pipelineId = null;

    private boolean sensorFlag = true;

    private boolean jointFlag = true;

    private boolean filterFlag = true;

    /**
     * Construct ClearPipelineCache command for clearing cache with the XML response format (10).
     */
    public ClearPipelineCache()
    {
        this(10);
    }

    /**
     * Construct ClearPipelineCache command with the response format type specified.
     * 
     * @param format
     *            response format type (10: XML, 20: JSON)
     */
    public ClearPipelineCache(int format)
    {
        super(8, PATH, format);
    }

    public String getQueryString()
    {
        StringBuilder buffer = new StringBuilder();
        if (pipelineId != null) {
            buffer.append(PARAM_PIPELINE_ID).append('=').append(pipelineId);
        }
        if (buffer.length() > 0) buffer.append('&');
        buffer.append("sensor=").append(sensorFlag).append("&filter=").append(filterFlag);
        buffer.append("&joint=").append(jointFlag);
        return buffer.toString();
    }

    public boolean isSuccessfull()
    {
        int type = getResponseFormatType();
        if (type == 10) {
            Element e = findFirstElement(getResponseElement(), E_STATUS);
            try {
                return (e != null) && OK.equalsIgnoreCase(getText(e));
            }
            catch (DOMException de) {
                return false;
            }
        }
        else if (type == 20) {
            JSONObject obj = (JSONObject) getResponseJSON().opt(E_EXEC_RESPONSE);
            if (obj != null) {
                Object value = obj.opt(E_STATUS);
                return (value == null) ? false : (OK.equalsIgnoreCase(value.toString()));
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Set target pipeline id or pipeline name to clear cache
     * 
     * @param pipelineId
     *            pipeline id or pipeline name
     */
    public void setPipelineId(String pipelineId)
    {
        this.pipelineId = pipelineId;
    }

    /**
     * Flag to clear sensor data caches
     * 
     * @param b
     *            true to clear (default)
     */
    public void setSensorFlag(boolean b)
    {
        sensorFlag = b;
    }

    /**
     * Flag to clear filtered data caches
     * 
     * @param b
     *            true to clear (default)
     */
    public void setFilterFlag(boolean b)
    {
        filterFlag = b;
    }

    /**
     * Flag to clear joined data caches
     * 
     * @param b
     *            true to clear (default)
     */
    public void setJointFlag(boolean b)
    {
        jointFlag = b;
    }

    /**
     * Set sensor, filter, and join flags to clear selected data caches
     * 
     * @param sensorFlag
     *            flag to clear sensor
     * @param filterFlag
     *            flag to clear filter
     * @param jointFlag
     *            flag to clear join
     */
    public void setFlags(boolean sensorFlag, boolean filterFlag, boolean jointFlag)
    {
        this.sensorFlag = sensorFlag;
        this.filterFlag = filterFlag;
        this.jointFlag = jointFlag;
    }
}
