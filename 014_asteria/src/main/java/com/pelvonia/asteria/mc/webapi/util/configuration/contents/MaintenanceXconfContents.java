/*
 * Edits a purge-task DOM made of a taskdef, a property carrying the schedule id, and a target
 * whose purge element holds the retention settings and filesets. parse caches these elements once,
 * and every accessor then reads or writes attributes on them directly, so each element a call
 * touches must exist in the document. Two filesets are told apart by attribute: the one with
 * excludes holds the main log directory, and the one with includes holds the application log
 * directory.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

public class MaintenanceXconfContents {

	private static final String ATTRIBUTE_LOG_PATH = "dir";
	private static final String ATTRIBUTE_CLASS_NAME = "classname";
	private static final String ATTRIBUTE_URL = "url";
	private static final String ATTRIBUTE_CHECKPOINT_DAYS_BEFORE = "checkpointdaysBefore";
	private static final String ATTRIBUTE_DAYS_BEFORE = "daysBefore";
	private static final String ATTRIBUTE_INCLUDES = "includes";
	private static final String ATTRIBUTE_EXCLUDES = "excludes";
	private static final String NODE_FILESET = "fileset";
	private static final String NODE_PROPERTY = "property";
	private static final String ATTRIBUTE_VALUE = "value";
	private static final String NODE_PURGE = "purge";
	private static final String NODE_TARGET = "target";
	private static final String NODE_TASKDEF = "taskdef";
	
	private Element _root = null;
	private Element _taskDef = null;
	private Element _property = null;
	private Element _purge = null;
	private Element _logFileSet = null;
	private Element _applicationLogFileSet = null;

	public MaintenanceXconfContents(Element root, String fileName) {
		_root = root;
		parse(fileName);
	}
	
	private void parse(String fileName) {

		_taskDef = DOMUtil.getChild(_root, NODE_TASKDEF);	
		_property = DOMUtil.getChild(_root, NODE_PROPERTY);
		
		Element target = DOMUtil.getChild(_root, NODE_TARGET);
		_purge = DOMUtil.getChild(target, NODE_PURGE);

		int n = DOMUtil.getChildCount(_purge, NODE_FILESET);
		for (int i = 0; i < n; i++) {

			Element element = DOMUtil.getChild(_purge, NODE_FILESET, i);
			// A fileset carrying both attributes counts as the log fileset because excludes is
			// tested first. When several filesets match the same test, the last one wins.
			if (element.hasAttribute(ATTRIBUTE_EXCLUDES)) {
				_logFileSet = element;
			} else if (element.hasAttribute(ATTRIBUTE_INCLUDES)) {
				_applicationLogFileSet = element;
			}
		}
	}
	
	public void setLogPath(String logPath) {
		_logFileSet.setAttribute(ATTRIBUTE_LOG_PATH, logPath);
	}
	
	public void setApplicationLogPath(String applicationLogPath) {
		_applicationLogFileSet.setAttribute(ATTRIBUTE_LOG_PATH, applicationLogPath);
	}

	public int getRetentionPeriod() {
		// daysBefore must hold a valid integer; an absent attribute reads as "" and
		// Integer.parseInt then throws NumberFormatException.
		return Integer.parseInt(_purge.getAttribute(ATTRIBUTE_DAYS_BEFORE));
	}
	
	public void setRetentionPeriod(int retentionPeriod) {
		_purge.setAttribute(ATTRIBUTE_DAYS_BEFORE, String.valueOf(retentionPeriod));
	}
	
	public boolean hasCheckPoint() {
		// Lets callers tell an absent attribute from a stored 0, which
		// getCheckPointRetentionPeriod cannot do.
		return _purge.hasAttribute(ATTRIBUTE_CHECKPOINT_DAYS_BEFORE);
	}
	
	public int getCheckPointRetentionPeriod() {
		String value = _purge.getAttribute(ATTRIBUTE_CHECKPOINT_DAYS_BEFORE);
		// Absent or empty reads as 0, so no checkpointdaysBefore gives 0 while "7" gives 7.
		return StringUtil.isEmpty(value) ? 0 : Integer.parseInt(value);
	}
	
	public String getScheduleId() {
		return _property.getAttribute(ATTRIBUTE_VALUE);
	}

	public void setScheduleId(String scheduleId) {
		_property.setAttribute(ATTRIBUTE_VALUE, scheduleId);
	}
	
	public void deleteScheduleId() {
		// Blanks the value instead of removing the property element, so getScheduleId afterwards
		// returns "".
		_property.setAttribute(ATTRIBUTE_VALUE, "");
	}
	
	public void setCheckPointRetentionPeriod(int checkPointRetentionPeriod) {
		_purge.setAttribute(ATTRIBUTE_CHECKPOINT_DAYS_BEFORE, String.valueOf(checkPointRetentionPeriod));
	}
	
	public void removeCheckPointRetentionPeriod() {
		// After removal, hasCheckPoint turns false and the checkpoint getter falls back to 0.
		_purge.removeAttribute(ATTRIBUTE_CHECKPOINT_DAYS_BEFORE);
	}
	
	public void setUrl(String url) {
		_purge.setAttribute(ATTRIBUTE_URL, url);
	}
	
	public void removeUrl() {
		_purge.removeAttribute(ATTRIBUTE_URL);
	}
	
	public void setPurgeClass(String className) {
		_taskDef.setAttribute(ATTRIBUTE_CLASS_NAME, className);
	}
}
