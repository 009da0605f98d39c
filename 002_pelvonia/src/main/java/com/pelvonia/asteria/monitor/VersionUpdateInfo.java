package com.pelvonia.asteria.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Update request sent to the update server as JSON: the installed version, the licence plan and
 * the names of the installed adapters by kind.
 */
public class VersionUpdateInfo {

    private String version;
    private String plan;
    private List<String> internalOptions = new ArrayList<>();
    private List<String> options = new ArrayList<>();
    private List<String> thirdParties = new ArrayList<>();
    private List<String> experimental = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public List<String> getInternalOptions() {
        return internalOptions;
    }

    public List<String> getOptions() {
        return options;
    }

    public List<String> getThirdParties() {
        return thirdParties;
    }

    public List<String> getExperimental() {
        return experimental;
    }
}
