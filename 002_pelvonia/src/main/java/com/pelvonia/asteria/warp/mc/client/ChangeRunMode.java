package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Suspend : REST command path {@link #SUSPEND}
 * <p>
 * Resume : REST command path {@link #RESUME}
 * <p>
 * parameters : pipelineid={pipelineId}
 */
public class ChangeRunMode extends Command
{

    public static final String RESUME = "/resume";

    public static final String SUSPEND = "/suspend";

    private String pipelineId = null;

    /**
     * Construct ChangeRunMode command for suspension or resume with the XML response format (10)
     * 
     * @param resume
     *            true for {@link #RESUME}, false for {@link #SUSPEND}
     */
    public ChangeRunMode(boolean resume)
    {
        this(resume, 10);
    }

    /**
     * Construct ChangeRunMode command for suspension or resume with the response format type specified
     * 
     * @param format
     *            response format type (10: XML, 20: JSON)
     * @param resume
     *            true for {@link #RESUME}, false for {@link #SUSPEND}
     */
    public ChangeRunMode(boolean resume, int format)
    {
        super(4, resume ? RESUME : SUSPEND, format);
    }

    public String getQueryString()
    {
        return (pipelineId == null) ? null : "pipelineid=" + pipelineId;
    }

    /**
     * Set pipeline id specific pipeline to change its running mode
     * 
     * @param pipelineId
     *            pipeline id or pipeline name
     */
    public void setPipelineId(String pipelineId)
    {
        this.pipelineId = pipelineId;
    }

    /**
     * Get pipeline id or pipeline name
     * 
     * @return pipeline id or pipeline name
     */
    public String getPipelineId()
    {
        return pipelineId;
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

    public String getMessage()
    {
        int type = getResponseFormatType();
        if (type == 10) {
            Element e = findFirstElement(getResponseElement(), E_MESSAGE);
            try {
                return (e != null) ? getText(e) : "";
            }
            catch (DOMException de) {
                return "";
            }
        }
        else if (type == 20) {
            JSONObject obj = (JSONObject) getResponseJSON().opt(E_EXEC_RESPONSE);
            if (obj != null) {
                Object value = obj.opt(E_MESSAGE);
                return (value == null) ? "" : value.toString();
            }
            else {
                return "";
            }
        }
        else {
            return "";
        }
    }
}
