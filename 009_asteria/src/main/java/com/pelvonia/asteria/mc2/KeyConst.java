/*
 * Shared names for keys in the data a page receives, covering the result, the environment and
 * license-tier flags. The controllers below store values under these same literal strings.
 */
package com.pelvonia.asteria.mc2;

public interface KeyConst {

    String KEY_DATA = "data";
    
    String KEY_SUCCESS = "success";

    String KEY_LOCALE = "locale";
    
    String KEY_TIMEOUT = "timeout";
    
    String KEY_HTTP_ENABLE = "httpEnable";
    
    String KEY_HTTPS_ENABLE = "httpsEnable";
    
    String KEY_NEED_SERVICE = "needService";

    String KEY_NO_LICENSE = "noLicense";
    
    String KEY_NO_EXECUTE = "noExecute";
    
    String KEY_CONNECTION_FAILED = "connectionFailed";
    
    String KEY_NO_PERMISSION = "noPermission";
    
    String KEY_NO_DISPLAY_MESSAGE = "noDisplayMessage";
    
    String KEY_VERSION = "version";
    
    /**
     * The four license keys are booleans set from the hasLicenseAbove… checks in ControllerBase.
     */
    String KEY_LICENSE_ABOVE_COREPLUS = "aboveCoreplus";
    
    String KEY_LICENSE_ABOVE_COREDOUBLEPLUS = "aboveCoredoubleplus";
    
    String KEY_LICENSE_ABOVE_STANDARD = "aboveStandard";
    
    String KEY_LICENSE_ABOVE_ENTERPRISE = "aboveEnterprise";
    
    String KEY_HAS_LICENSE_SUBSCRIPTION = "hasLicenseSubscription";

}
