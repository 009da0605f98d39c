package com.pelvonia.asteria.flowengine2.thinclient.trigger;

/**
 * URL Trigger
 */
public class URLTrigger extends Trigger {

    private static final String HTTP  = "http";
    private static final String HTTPS = "https";

    /** Constructor */
    public URLTrigger() {
        super(TriggerType.URL);
    }

    /**
     * Set trigger URL
     * <p>default:null</p>
     */
    public void setURL(String v) throws IllegalArgumentException {
        checkKey();
        setParam("URL", v);
    }
    
    /** Get trigger URL */
    public String getURL() {
    	return getParam("URL");
    }
    
    /**
     * Set the trigger Protocol
     * <p>default:both protocol available</p>
     */
    public void setProtocol(boolean bHttp, boolean bHttps) {
        if (bHttp && bHttps) {
            removeParam("Protocol");
        } else if (bHttp) {
            setParam("Protocol", HTTP);
        } else if (bHttps) {
            setParam("Protocol", HTTPS);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /** Get the URL requested in Http type is valid
     * @return true/false */
    public boolean isHttp() {
        String v = getParam("Protocol");
        return v == null || HTTP.equals(v);
    }

    /**
     * Get the URL requested in Https type is valid
     * @return true/false
     */
    public boolean isHttps() {
        String v = getParam("Protocol");
        return v == null || HTTPS.equals(v);
    }
    
}
