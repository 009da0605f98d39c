/*
 * Serves the checkpoint status, statistics and server pages. Each action picks its template and
 * returns early without the "plan-enterprise" license. It then requires FlowService to report
 * status 2 before asking the checkpoint API whether checkpoints are enabled and available. The
 * resulting flags tell the template to hide its message. Only when both checks pass does status or
 * statistics fetch and store the checkpoint dates.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.NotLoginException;
import com.pelvonia.asteria.monitor.Control;

import java.util.ArrayList;
import java.util.List;

public class CheckpointController extends ControllerBase {
    
    /**
     * Template flags for a checkpoint that is not available or not enabled.
     */
    public static final String KEY_NO_AVAILABLE = "noAvailable";
    public static final String KEY_NO_ENABLED = "noEnabled";
    
    public CheckpointController() {
        store("topMenu", TopMenu.status);
        store("firstMenu", StatusMenu.checkpoint);
    }
    
    /**
     * Only status 2 counts as running. Any other value also stores noExecute as a side effect.
     */
    private boolean isRunning() {
        int status = Control.status("FlowService");
        if(status != 2) {
            store("noExecute", true);
            return false;
        }       
        
        return true;
    }
    
    public void status() throws McException {
        store("secondMenu", CheckpointMenu.status);
        render("/status/checkpoint/status.vm");
        // If checkLicense fails, the action returns before any checkpoint API call.
        if(!checkLicense("plan-enterprise")) {
            return;
        }
        
        if (isRunning()) {
            // Enabled is checked before available, so a disabled checkpoint never triggers the
            // availability call.
            if (!isCheckpointEnabled()) {
                store(KEY_NO_ENABLED, true);
                store("noDisplayMessage", true);
                store("success", true);
            } else if (!isCheckpointAvailable()) {
                store(KEY_NO_AVAILABLE, true);
                store("noDisplayMessage", true);
                store("success", true);
            } else {
                ApiGet get = new ApiGet("/flowapi/checkpoint/dates");
                ApiResponse response = callApi(get, "/status/checkpoint/status.vm");
                
                if (response.isSuccess()) {
                    store("dates", createDateList(response.getData()));
                }
                // A failed dates call with error code 5101 suppresses the page message.
                if (!response.isSuccess() && response.getData().getNumber("code", 0).intValue() == 5101) {
                    store("noDisplayMessage", true);
                }
            }
        } else {
            store("noDisplayMessage", true);
        }
    }
    
    /**
     * Same flow as status, with the statistics template.
     */
    public void statistics() throws McException {
        store("secondMenu", CheckpointMenu.statistics);
        render("/status/checkpoint/statistics.vm");
        if(!checkLicense("plan-enterprise")) {
            return;
        }
        
        if (isRunning()) {
            if (!isCheckpointEnabled()) {
                store(KEY_NO_ENABLED, true);
                store("noDisplayMessage", true);
                store("success", true);
            } else if (!isCheckpointAvailable()) {
                store(KEY_NO_AVAILABLE, true);
                store("noDisplayMessage", true);
                store("success", true);
            } else {
                ApiGet get = new ApiGet("/flowapi/checkpoint/dates");
                ApiResponse response = callApi(get, "/status/checkpoint/statistics.vm");
                
                if (response.isSuccess()) {
                    store("dates", createDateList(response.getData()));
                }
                if (!response.isSuccess() && response.getData().getNumber("code", 0).intValue() == 5101) {
                    store("noDisplayMessage", true);
                }
            }
        } else {
            store("noDisplayMessage", true);
        }
    }
    
    /**
     * A logout response throws NotLoginException. Missing data or a missing "available" value
     * counts as unavailable.
     */
    private boolean isCheckpointAvailable() throws McException {
        ApiGet get = new ApiGet("/flowapi/checkpoint/isAvailable");
        ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
        if (response.isNecesaryLogout()) {
            throw new NotLoginException();
        }
        DataMap dataMap = response.getData();
        if (dataMap == null) {
            return false;
        }
        
        return dataMap.getBoolean("available") == null ? false : dataMap.getBoolean("available");
    }
    
    /**
     * Same rules as isCheckpointAvailable, but for the "enabled" value.
     */
    private boolean isCheckpointEnabled() throws McException {
        ApiGet get = new ApiGet("/flowapi/checkpoint/isEnabled");
        ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
        if (response.isNecesaryLogout()) {
            throw new NotLoginException();
        }
        DataMap dataMap = response.getData();
        if (dataMap == null) {
            return false;
        }
        
        return dataMap.getBoolean("enabled") == null ? false : dataMap.getBoolean("enabled");
    }
    
    /**
     * Each date is inserted at index 0, which reverses the API order: "d1", "d2", "d3" becomes
     * "d3", "d2", "d1".
     */
    private List<String> createDateList(DataMap data) {
        List<String> dateList = new ArrayList<String>();
        
        for (DataMap date : data.getDataMapArray("dates").getList()) {
            dateList.add(0, date.getString("date"));
        }
        
        return dateList;
    }
    
    /**
     * Unlike status, this page stops only when checkpoints are enabled but unavailable. A disabled
     * checkpoint still gets the server list.
     */
    public void server() throws McException {
        store("secondMenu", CheckpointMenu.server);
        render("/status/checkpoint/server.vm");
        if(!checkLicense("plan-enterprise")) {
            return;
        }
        
        if(isRunning()) {
            if (isCheckpointEnabled() && !isCheckpointAvailable()) {
                store(KEY_NO_AVAILABLE, true);
                store("noDisplayMessage", true);
                store("success", true);
                
                return;
            }
            ApiGet get = new ApiGet("/flow/server/list");
            
            ApiResponse response = callApi(get, "/status/checkpoint/server.vm");
            
            // Error code 5106 from the server list call suppresses the page message.
            if (!response.isSuccess() && response.getData().getNumber("code", 0).intValue() == 5106) {
                store("noDisplayMessage", true);
            }
        } else {
            store("noDisplayMessage", true);
        }
    }
}
