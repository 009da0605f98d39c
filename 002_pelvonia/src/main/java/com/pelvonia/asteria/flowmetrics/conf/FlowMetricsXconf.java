/*
 * Reads and edits the flowmetrics XML settings: a worker element with an on/off flag, and a
 * maintenance element with a schedule id, two retention periods in days, a daily hour and minute,
 * and a last boundary date. Both constructors obtain a document and then call readNodes, which
 * caches the root, worker and maintenance elements. Every accessor works on those cached elements.
 * Getters fall back to defaults when an attribute is missing or empty. Setters change only the
 * in-memory elements, and FlowMetricsAccepter follows setWorkerEnable with write.
 */
package com.pelvonia.asteria.flowmetrics.conf;

import com.google.api.client.util.Strings;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.XmlConfiguration;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowMetricsXconf extends XmlConfiguration {

    private static final String NODE_WORKER = "worker";
    private static final String ATTR_WORKER_ENABLE = "enable";

    private static final String CONF_NAME = "FLOW_SERVICE_CONF_FLOWMETRICS_XCONF";

    /** 설정파일명 정의 */
    public static final String FILE_NAME = "flowmetrics.xconf";

    private static final String NODE_MAINTENANCE = "maintenance";
    private static final String ATTR_SCHEDULE_ID = "scheduleid";
    private static final String ATTR_DAYS_BEFORE = "daysBefore";
    private static final String ATTR_DAYS_BEFORE_FOR_PURGE = "daysBeforeForPurge";
    private static final String ATTR_SCHEDULE_HOUR = "hour";
    private static final String ATTR_SCHEDULE_MINUTES = "minutes";
    private static final String ATTR_LAST_BOUNDARY_DATE = "lastBoundaryDate";

    /** 요약정보 기준 설정보관일수 Default Value */
    private static final int DEFAULT_DAYS_BEFORE = 7;
    /** Log 기준(정리) 설정보관일수 Default Value */
    private static final int DEFAULT_DAYS_BEFORE_FOR_PURGE = 30;

    /** 시스템 정리시각(hour) Default Value */
    private static final int DEFAULT_SCHEDULE_HOUR = 3;

    /** 시스템 정리시각(minutes) Default Value */
    private static final int DEFAULT_SCHEDULE_MINUTES = 0;

    private Element _maintenance = null;
    private Element _root = null;
    private Element _worker = null;

    /**
     * Loads the document through the inherited read before the nodes are cached.
     */
    public FlowMetricsXconf() throws ConfigurationException {
        super(CONF_NAME);
        parse();
    }

    /**
     * Wraps a document the caller already has instead of calling read, then caches the same nodes.
     */
    public FlowMetricsXconf(Document doc) throws ConfigurationException {
        super(CONF_NAME);
        this.setDocument(doc);
        readNodes();
    }

    private void parse() throws ConfigurationException {
        read();
        readNodes();
    }

    /**
     * Needs a document to be set first. Missing children are created and appended to the root, so
     * _worker and _maintenance are never null after this runs and the getters never reach the null
     * branch of getAttributeValue.
     */
    private void readNodes() {
        _root = this.getDocument().getDocumentElement();

        _worker = DOMUtil.getChild(_root, NODE_WORKER);
        if (_worker == null) {
            _worker = this.getDocument().createElement(NODE_WORKER);
            _root.appendChild(_worker);
        }

        _maintenance = DOMUtil.getChild(_root, NODE_MAINTENANCE);
        if (_maintenance == null) {
            _maintenance = this.getDocument().createElement(NODE_MAINTENANCE);
            _root.appendChild(_maintenance);
        }
    }

    public boolean getWorkerEnable() {
        String strEnable = this.getAttributeValue(_worker, ATTR_WORKER_ENABLE);
        // An absent or empty attribute means enabled. Any other text goes through Boolean.valueOf,
        // so only "true" in any letter case gives true; "yes" or "1" gives false.
        return (strEnable != null && !strEnable.isEmpty()) ? Boolean.valueOf(strEnable) : true;
    }

    /**
     * Returns true only when the stored text actually changed. Setting false when the attribute
     * already reads "false" returns false and leaves the element alone.
     */
    public boolean setWorkerEnable(boolean enable) {
        return setAttributeValue(_worker, enable, ATTR_WORKER_ENABLE);
    }

    public String getScheduleId() {
        return this.getAttributeValue(_maintenance, ATTR_SCHEDULE_ID);
    }

    public boolean setScheduleId(String id) {
        return setAttributeValue(_maintenance, id, ATTR_SCHEDULE_ID);
    }

    /**
     * A non-numeric attribute throws NumberFormatException from parseInt rather than falling back
     * to the 30-day default.
     */
    public int getPurgeRetentionPeriod() {
        var value = getAttributeValue(_maintenance, ATTR_DAYS_BEFORE_FOR_PURGE);
        if (Strings.isNullOrEmpty(value)) {
            return DEFAULT_DAYS_BEFORE_FOR_PURGE;
        }
        return Integer.parseInt(String.valueOf(value));

    }

    /**
     * Unlike setWorkerEnable and setScheduleId, this and the other numeric and date setters write
     * unconditionally and report nothing.
     */
    public void setPurgeRetentionPeriod(int period) {
        _maintenance.setAttribute(ATTR_DAYS_BEFORE_FOR_PURGE, String.valueOf(period));
    }

    /**
     * Same parsing rule as the purge period, with a 7-day default.
     */
    public int getSummaryRetentionPeriod() {
        var value = getAttributeValue(_maintenance, ATTR_DAYS_BEFORE);
        if (Strings.isNullOrEmpty(value)) {
            return DEFAULT_DAYS_BEFORE;
        }
        return Integer.parseInt(String.valueOf(value));

    }

    public void setSummaryRetentionPeriod(int period) {
        _maintenance.setAttribute(ATTR_DAYS_BEFORE, String.valueOf(period));
    }

    /**
     * With both attributes missing, the schedule reads as 03:00. No range check is applied, so a
     * stored "25" comes back as 25.
     */
    public int getHour() {
        var value = getAttributeValue(_maintenance, ATTR_SCHEDULE_HOUR);
        if (Strings.isNullOrEmpty(value)) {
            return DEFAULT_SCHEDULE_HOUR;
        }
        return Integer.parseInt(String.valueOf(value));
    }

    public void setHour(int hour) {
        _maintenance.setAttribute(ATTR_SCHEDULE_HOUR, String.valueOf(hour));
    }

    public int getMinutes() {
        var value = getAttributeValue(_maintenance, ATTR_SCHEDULE_MINUTES);
        if (Strings.isNullOrEmpty(value)) {
            return DEFAULT_SCHEDULE_MINUTES;
        }
        return Integer.parseInt(String.valueOf(value));
    }

    /**
     * Stores the argument under the minutes attribute, despite the parameter's name.
     */
    public void setMinutes(int hour) {
        _maintenance.setAttribute(ATTR_SCHEDULE_MINUTES, String.valueOf(hour));
    }

    /**
     * Returns null when the date was never set. It parses the ISO local date text that
     * setLastBoundaryDate writes, so the two round-trip; any other format throws
     * DateTimeParseException.
     */
    public LocalDate getLastBoundaryDate() {
        var value = getAttributeValue(_maintenance, ATTR_LAST_BOUNDARY_DATE);
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        return LocalDate.parse(value);
    }

    /**
     * A null argument throws NullPointerException from format before the element is touched.
     */
    public void setLastBoundaryDate(LocalDate lastBoundaryDate) {
        _maintenance.setAttribute(ATTR_LAST_BOUNDARY_DATE,
                lastBoundaryDate.format(DateTimeFormatter.ISO_LOCAL_DATE));
    }

    /**
     * DOM getAttribute returns an empty string, not null, for a missing attribute. That is why the
     * getters test with isNullOrEmpty.
     */
    private String getAttributeValue(Element ele, String name) {
        if (ele != null) {
            return ele.getAttribute(name);
        }
        return null;
    }

    /**
     * Compares string forms, so Boolean.TRUE against a stored "true" counts as unchanged. A null
     * value or null element leaves the DOM untouched and returns false.
     */
    private boolean setAttributeValue(Element ele, Object paramValue, String name) {
        if (paramValue != null && ele != null
                && !String.valueOf(paramValue).equals(getAttributeValue(ele, name))) {
            ele.setAttribute(name, String.valueOf(paramValue));
            return true;
        }
        return false;
    }

    @Override
    public void write() throws ConfigurationException {
        super.write();
    }

}
