/*
 * Maps each web API trigger type name to a converter and to the underlying trigger type.
 * Registration happens once, in a static block. The lookups translate in both directions: from API
 * name to converter or trigger type, and from an existing Trigger back to its API name. The
 * schedule variants oneTime, interval, daily, weekly and monthly all map to the "schedule" trigger
 * type, and "mail" maps to "pop".
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConverterFactory {
    /**
     * Filled only during class initialisation and read afterwards.
     */
    private static final HashMap<String, ConverterInfo> _triggerMap = new HashMap<String, ConverterInfo>();
    static {
        registerClass("url", new UrlTriggerConverter(), "url");
        registerClass("ftp", new FtpTriggerConverter(), "ftp");
        // "schedule" is registered without a converter, so getConverterByType("schedule") returns
        // null.
        registerClass("schedule", null, "schedule");
        registerClass("oneTime", new OneTimeTriggerConverter(), "schedule");
        registerClass("interval", new IntervalTriggerConverter(), "schedule");
        registerClass("daily", new DailyTriggerConverter(), "schedule");
        registerClass("weekly", new WeeklyTriggerConverter(), "schedule");
        registerClass("monthly", new MonthlyTriggerConverter(), "schedule");
        registerClass("mail", new MailTriggerConverter(), "pop");
        registerClass("queue", new QueueTriggerConverter(), "queue");
    }

    private ConverterFactory() {
    }

    private static void registerClass(String type, TriggerConverter trigger, String triggerType) {
        _triggerMap.put(type, new ConverterInfo(trigger, triggerType));
    }

    /**
     * When allowSchedule is false, the generic "schedule" name is rejected, in any letter case.
     * The concrete schedule variants are still accepted. The map lookup itself is case-sensitive.
     */
    public static boolean isSupportedType(String type, boolean allowSchedule) {
        if (!allowSchedule && "schedule".equalsIgnoreCase(type)) {
            return false;
        }
        return _triggerMap.get(type) != null;
    }

    /**
     * An empty type counts as scheduled. Otherwise, schedule, pop and queue types return true,
     * while url and ftp return false.
     */
    public static boolean hasSchedule(String type) {
        if (StringUtil.isEmpty(type)) {
            return true;
        }
        // The type must be registered, because getTriggerType() dereferences the map entry and
        // throws NullPointerException for an unknown name.
        String triggerType = getTriggerType(type);
        return "schedule".equals(triggerType) || "pop".equals(triggerType) || "queue".equals(triggerType);
    }

    /**
     * Returns a copy, so removing "schedule" does not touch the registry.
     */
    public static Set<String> getSupportedTypes(boolean containsSchedule) {
        Set<String> result = new HashSet<String>(_triggerMap.keySet());
        if (!containsSchedule) {
            result.remove("schedule");
        }

        return result;
    }

    public static String getTriggerType(String type) {
        return _triggerMap.get(type).getTriggerType();
    }

    /**
     * Collects distinct trigger types in the order the HashMap iterates, for example url, ftp,
     * schedule, pop and queue in some order.
     */
    public static List<String> getAllTriggerTypes() {
        List<String> triggerTypes = new ArrayList<String>();
        for (ConverterInfo info : _triggerMap.values()) {
            if (!triggerTypes.contains(info.getTriggerType())) {
                triggerTypes.add(info.getTriggerType());
            }
        }

        return triggerTypes;
    }

    public static TriggerConverter getConverterByType(String type) {
        return _triggerMap.get(type).getTrigger();
    }

    /**
     * Schedule triggers need ScheduleTriggerConverter to tell oneTime, daily and the other
     * variants apart. Other types are matched by scanning for the key whose trigger type equals
     * the trigger's type, so "pop" resolves to "mail".
     */
    public static String getTypeByTrigger(Trigger trigger) {
        String type = null;
        if (trigger.getType().equals("schedule")) {
            type = ScheduleTriggerConverter.getScheduleType((ScheduleTrigger)trigger);
        } else {
            for (String key : _triggerMap.keySet()) {
                if (_triggerMap.get(key).getTriggerType().equals(trigger.getType())) {
                    type = key;
                }
            }
        }
        assert type != null;
        return type;
    }

    static class ConverterInfo {
        private TriggerConverter _trigger;
        private String _triggerType;

        public ConverterInfo(TriggerConverter trigger, String triggerType) {
            _trigger = trigger;
            _triggerType = triggerType;
        }

        public TriggerConverter getTrigger() {
            return _trigger;
        }

        public String getTriggerType() {
            return _triggerType;
        }
    }
}
