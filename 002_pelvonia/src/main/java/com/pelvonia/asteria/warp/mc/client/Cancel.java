package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * StopPipeline commands로 REST command path /requestcancel을 사용해야 한다.
 * <p>
 * command path : /requestcancel
 * <p>
 * parameters : requestid={requestId}
 */

public class Cancel extends Command
{

    public static final String PATH = "/requestcancel";

    private String requestId = null;

    /**
     * Construct the query command with the XML response format (10).
     */
    public Cancel()
    {
        this(10);
    }

    /**
     * Construct the query command with the response format type specified.
     * 
     * @param format
     *            response format type (10: XML, 20: JSON)
     */
    public Cancel(int format)
    {
        super(8, PATH, format);
    }

    public String getQueryString()
    {
        return (requestId == null) ? null : "requestid=" + requestId;
    }

    /**
     * Set the request id of the request to cancel and stop
     * 
     * @param requestId
     *            the request id to stop running
     */
    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    /**
     * Get request id
     * 
     * @return request id
     */
    public String getRequestId()
    {
        return requestId;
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
