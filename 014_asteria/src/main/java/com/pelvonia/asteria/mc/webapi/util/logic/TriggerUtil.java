/*
 * Queries trigger definitions through a FlowDeployClient and derives names for new triggers.
 * getTriggerList fetches triggers of the kind that ConverterFactory maps the request type to. It
 * drops schedule triggers whose schedule kind differs, via isDifferentSchedule, and keeps those
 * whose name matches exactly. generateTriggerName scans the same kind of list to pick the next
 * numbered name. Client failures surface as RestException 5101.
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

/**
 * 触发器工具类。
 * <pre>
 * 包含：
 *   获取触发器列表方法（重载）
 *   是否定时触发器，并且调度类型不同
 *   生成触发器名字
 * </pre>
 */
public class TriggerUtil {

    // 触发器名字，根据各触发器类型有个默认前缀
    private static final String PREFIX_SCHEDULE = "SCH";
    private static final String PREFIX_QUEUE = "QUEUE";
    private static final String PREFIX_MAIL = "MAIL";
    private static final String PREFIX_SOAP = "SOAP";
    private static final String PREFIX_FTP = "FTP";
    private static final String PREFIX_URL = "URL";

    /**
     * 获取触发器列表方法
     * <p>
     * 获取符合条件的触发器列表
     *
     * @param requestParamType 触发类型参数类型
     * @param triggerName      触发器名字
     * @param client           FD客户端
     * @param notNull          判空标志
     * @return 触发器对象列表
     * @throws RestException
     */
    public static List<Trigger> getTriggerList(String requestParamType, String triggerName, FlowDeployClient client, boolean notNull)
            throws RestException {
        try {
            // 根据类型获取触发器列表
            Trigger[] triggers = client.getTriggerList(ConverterFactory.getTriggerType(requestParamType));
            List<Trigger> result = new ArrayList<>();
            for (Trigger trigger : triggers) {
                // 过滤
                if (isDifferentSchedule(trigger, requestParamType)) {
                    continue;
                }
                // The match is exact and case-sensitive; a null triggerName matches nothing.
                if (trigger.getName().equals(triggerName)) {
                    result.add(trigger);
                }
            }
            // 触发器不存在（如果notNull——true，抛出异常）
            if (result.size() == 0 && notNull) {
                throw new RestException(4009, requestParamType + "," + " " + triggerName);
            }
            return result;
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }
    }

    /**
     * （重载）获取符合条件的触发器列表
     *
     * @param type        触发类型参数
     * @param triggerName 触发器名字
     * @param client      FD客户端
     * @return 触发器对象列表
     * @throws RestException
     */
    public static List<Trigger> getTriggerList(String type, String triggerName, FlowDeployClient client) throws RestException {
        // Defaults notNull to true, so a missing trigger raises error 4009.
        return getTriggerList(type, triggerName, client, true);
    }

    /**
     * 是否定时触发器，并且调度类型不同
     *
     * @param trigger          触发器实体
     * @param requestParamType 请求参数的类型
     * @return 布尔值
     */
    public static boolean isDifferentSchedule(Trigger trigger, String requestParamType) {
        // Only triggers whose type is "schedule" can be filtered out, and the cast relies on that
        // type string. An empty request type keeps every schedule trigger.
        if (trigger.getType().equals("schedule")) {
            if (!StringUtil.isEmpty(requestParamType)) {
                String scheduleType = ScheduleTriggerConverter.getScheduleType((ScheduleTrigger) trigger);
                if (!scheduleType.equals(requestParamType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据type获取triggerType，生成trigger name
     * <p>
     * 根据各触发类型，有默认前缀加上自增的number
     *
     * @param type   类型
     * @param client FD的客户端
     * @return 统一格式的触发器名字
     * @throws RestException
     */
    public static synchronized String generateTriggerName(String type, FlowDeployClient client) throws RestException {
        // The method is synchronized on the class lock, which serializes calls within this JVM. It
        // does not reserve the returned name on the server.
        Trigger[] triggerList;
        try {
            triggerList = client.getTriggerList(ConverterFactory.getTriggerType(type), false);
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }
        // 名字前缀
        String prefix = null;
        // 编号
        int max = 1;
        // Any type not listed, including schedule types, uses the prefix SCH.
        switch (type) {
            case "mail":
                prefix = PREFIX_MAIL;
                break;
            case "soap":
                prefix = PREFIX_SOAP;
                break;
            case "ftp":
                prefix = PREFIX_FTP;
                break;
            case "url":
                prefix = PREFIX_URL;
                break;
            case "queue":
                prefix = PREFIX_QUEUE;
                break;
            default:
                prefix = PREFIX_SCHEDULE;
                break;
        }
        for (Trigger trigger : triggerList) {
            // The default of 1 means any trigger whose name lacks the prefix pushes max to at
            // least 2. An empty list gives SCH0001, but a single trigger named "orders" gives
            // SCH0002.
            int number = 1;
            try {
                // The text after the first occurrence of the prefix is parsed, e.g. "MAIL0007"
                // gives "0007", which is 7, so max becomes 8. A name like "MAIL7x" fails to parse
                // and is skipped.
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
        // Pads to at least four digits: 8 becomes "MAIL0008", while 12345 is printed in full.
        return prefix + String.format("%04d", max);
    }

}
