/*
 * Serializable list of licensed feature names returned to clients, with checks for two known
 * features. Only code in this package can create one, as Authorization.getLicenseInfo does from
 * ALM.getLicense.
 */
package com.pelvonia.asteria.communication;

import java.io.Serializable;

public class LicenseInfo implements Serializable{
    static final String PRODUCTNAME = "Asteria";
    public static final String FEATURE_WORKGROUP = "flowservice-workgroup";
    public static final String FEATURE_SCENARIO  = "flowservice-scenario";

    private String[] _features;
    
    static final long serialVersionUID = -5171842996697553244L;

    LicenseInfo(String[] features) {
        _features = features;
    }
    
    public String[] getFeatures() {
        return _features;
    }
    
    /**
     * Uses an exact, case-sensitive match found by a linear scan; a null name always yields false.
     */
    public boolean hasLicense(String name) {
        if (name != null) {
            for (int i = 0; i < _features.length; i++) {
                if (name.equals(_features[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean hasWorkgroupLicense() {
        return hasLicense(FEATURE_WORKGROUP);
    }
    
    public boolean hasScenarioLicense() {
        return hasLicense(FEATURE_SCENARIO);
    }
}
