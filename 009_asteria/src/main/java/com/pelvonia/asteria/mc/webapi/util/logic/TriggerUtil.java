/*
 * Looks up triggers by type and name through a FlowDeployClient, and makes the next free trigger
 * name for a type. getTriggerList asks the client for every trigger of the converted type, uses
 * isDifferentSchedule to skip schedule triggers whose schedule kind differs from the requested
 * type, and keeps exact name matches. Client failures become RestException 5101.
 * generateTriggerName reads the existing names, takes the highest number after the type's prefix,
 * and returns the prefix with the next number.
 */
package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.trigger.ConverterFactory;
import com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TriggerUtil {

    private static final String PREFIX_SCHEDULE = "SCH";
    private static final String PREFIX_QUEUE = "QUEUE";
    private static final String PREFIX_MAIL = "MAIL";
    private static final String PREFIX_FTP = "FTP";
    private static final String PREFIX_URL = "URL";
    
    /**
     * Returns every trigger whose name equals name exactly, so duplicates all come back. The type
     * string is used twice: ConverterFactory maps it to the client's trigger type, and schedule
     * triggers are also compared against it.
     */
    public static List<Trigger> getTriggerList(String type, String name, FlowDeployClient cli, boolean raiseError) throws RestException {
        try {
            Trigger[] triggers = cli.getTriggerList(ConverterFactory.getTriggerType(type));
            List<Trigger> result = new ArrayList<Trigger>();
            for (Trigger trigger : triggers) {
                if (isDifferentSchedule(trigger, type)) {
                    continue;
                }
                
                if (trigger.getName().equals(name)) {
                    result.add(trigger);
                }
            }
            
            // With raiseError false, no match gives an empty list instead of error 4009.
            if (result.size() == 0 && raiseError) {
                throw new RestException(4009, type + ", " + name);
            }
            
            return result;
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }
    }
    
    /**
     * Same lookup, but a missing trigger always raises 4009.
     */
    public static List<Trigger> getTriggerList(String type, String name, FlowDeployClient cli) throws RestException {
        return getTriggerList(type, name, cli, true);
    }

    /**
     * True only when the trigger's type is "schedule", type is non-empty and the schedule kind
     * from ScheduleTriggerConverter differs from type. Non-schedule triggers are never skipped.
     */
    public static boolean isDifferentSchedule(Trigger target, String type) {
        if (target.getType().equals("schedule") && !StringUtil.isEmpty(type)) {
            // The cast assumes that a trigger reporting type "schedule" is a ScheduleTrigger.
            ScheduleTrigger sTrig = (ScheduleTrigger)target;
            String t = ScheduleTriggerConverter.getScheduleType(sTrig);
            if (!t.equals(type)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * The method is static synchronized, so concurrent calls to it lock on this class. Example
     * with type "ftp" and names "FTP0003", "FTP0007": "FTP0007" splits into "" and "0007", giving
     * 7, so max becomes 8 and the result is "FTP0008".
     */
    public static synchronized String generateTriggerName(String type, FlowDeployClient cli) throws RestException {
        Trigger[] triggerList;
        try {
            triggerList = cli.getTriggerList(ConverterFactory.getTriggerType(type), false);
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }

        String prefix = null;
        switch (type) {
            case "url":
                prefix = PREFIX_URL;
                break;
            case "ftp":
                prefix = PREFIX_FTP;
                break;
            case "mail":
                prefix = PREFIX_MAIL;
                break;
            case "queue":
                prefix = PREFIX_QUEUE;
                break;
            // Any type other than the four listed, including null-safe schedule kinds, gets the
            // "SCH" prefix.
            default:
                prefix = PREFIX_SCHEDULE;
                break;
        }
        int max = 1;
        for (Trigger trigger : triggerList) {
            // A name without the prefix splits into one part and keeps number 1, which still
            // raises max to 2. So one trigger named "x" already gives "URL0002".
            int number = 1;
            try {
                String[] names = trigger.getName().split(prefix);
                if (names.length > 1) {
                    number = Integer.parseInt(names[1]);
                }
            } catch (Exception e) {
                continue;
            }
            if (number >= max) {
                max = number + 1;
            }
        }
        // %04d pads to four digits but does not truncate, so 10000 gives "SCH10000".
        return prefix + String.format("%04d", max);
    }

}
