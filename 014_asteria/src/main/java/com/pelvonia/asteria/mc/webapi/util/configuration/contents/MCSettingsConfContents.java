/*
 * Reads and edits a settings DOM that holds a "Portlets" list. parse runs once from the
 * constructor. It picks out the log-display, LogMaintenance and Style portlets by their name
 * attribute, and it turns each FileItem under the log-display portlet's FileList into a
 * LogFileItem keyed by type. The schedule and style accessors work on the cached elements. When
 * the LogMaintenance or Style portlet is missing, the first write creates it and appends it to
 * Portlets, so edits land directly in the owning document.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.log.LogFileItem;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MCSettingsConfContents {

	private static final String ATTRIBUTE_CONSOLE = "isConsole";
	private static final String ATTRIBUTE_ID = "id";
	private static final String NODE_SCHEDULE = "Schdule";
	private static final String NODE_FILE = "File";
	private static final String NODE_FILE_ITEM = "FileItem";
	private static final String NODE_FILE_LIST = "FileList";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String NODE_PORTLET = "Portlet";
	private static final String NODE_PORTLETS = "Portlets";
	private static final String FIXED_NAME = "fixedName";
	private static final String LOG_DISPLAY_PORTLET = "AsteriaLogDisplay";
	private static final String LOG_MAINTENANCE = "LogMaintenance";
	private static final String STYLE = "Style";

	private Element _root = null;
	private Element _portlets = null;
	private Element _logMaintenance = null;
	/**
	 * Keyed by each FileItem's name attribute, so a repeated name replaces the earlier item.
	 */
	private Map<String, LogFileItem> _fileItemMap = new HashMap<String, LogFileItem>();
	private Element _style = null;

	public MCSettingsConfContents(Element element, String fileName) {
		_root = element;
		parse(fileName);
	}

	private void parse(String fileName) {

		_portlets = DOMUtil.getChild(_root, NODE_PORTLETS);

		Node logDisplayPortlet = null;
		int n = DOMUtil.getChildCount(_portlets, NODE_PORTLET);
		for (int i = 0; i < n; i++) {
			Element element = DOMUtil.getChild(_portlets, NODE_PORTLET, i);
			String name = element.getAttribute(ATTRIBUTE_NAME);
			// When several portlets share a name, the last one in document order wins, because
			// each match overwrites the previous one.
			if (LOG_DISPLAY_PORTLET.equals(name)) {
				logDisplayPortlet = element;
			} else if(LOG_MAINTENANCE.equals(name)) {
				_logMaintenance = element;
			} else if(STYLE.equals(name)){
				_style = element;
			}
		}

		Node fileListElement = DOMUtil.getChild(logDisplayPortlet, NODE_FILE_LIST);
		int n2 = DOMUtil.getChildCount(fileListElement, NODE_FILE_ITEM);
		for (int i = 0; i < n2; i++) {
			Element fileItemElement = DOMUtil.getChild(fileListElement, NODE_FILE_ITEM, i);
			LogFileItem fileItem = new LogFileItem();
			fileItem.setType(fileItemElement.getAttribute(ATTRIBUTE_NAME));
			Element file = DOMUtil.getChild(fileItemElement, NODE_FILE);
			fileItem.setFileNamePattern(file.getAttribute(ATTRIBUTE_NAME));
			fileItem.setFixedName(file.getAttribute(FIXED_NAME));
			// isConsole is turned into a boolean through CommonUtils.getBooleanByString, while the
			// name pattern and fixedName are copied as raw attribute strings that are empty when
			// absent.
			fileItem.setConsole(CommonUtils.getBooleanByString(file.getAttribute(ATTRIBUTE_CONSOLE)));
			_fileItemMap.put(fileItem.getType(), fileItem);
		}
	}

	public String getScheduleId() {
		// Null means there is no LogMaintenance portlet, either because it was never present or
		// because deleteScheduleId removed it.
		if (_logMaintenance == null) {
			return null;
		}
		Element element = DOMUtil.getChild(_logMaintenance, NODE_SCHEDULE);
		return element.getAttribute(ATTRIBUTE_ID);
	}

	public void setScheduleId(String id) {

		// 삭제후 재등록의 경우 LogMaintenance 포틀릿이 없을때는 새로생성
		if (_logMaintenance == null) {
			// The new portlet gets its name attribute so parse recognises it when the document is
			// read again. It also gets an empty Schdule child, which the lookup below then finds.
			_logMaintenance = _root.getOwnerDocument().createElement(NODE_PORTLET);
			_logMaintenance.setAttribute(ATTRIBUTE_NAME, LOG_MAINTENANCE);
			_portlets.appendChild(_logMaintenance);

			Element schedule = _root.getOwnerDocument().createElement(NODE_SCHEDULE);
			_logMaintenance.appendChild(schedule);
		}
		Element element = DOMUtil.getChild(_logMaintenance, NODE_SCHEDULE);
		element.setAttribute(ATTRIBUTE_ID, id);
	}

	public void deleteScheduleId() {
		if (_logMaintenance != null) {
			// Removes the whole portlet rather than just the id, so a later setScheduleId rebuilds
			// it from scratch.
			_portlets.removeChild(_logMaintenance);
			_logMaintenance = null;
		}
	}

	public Map<String, LogFileItem> getFileItemMap() {
		// Returns the instance's own map, so caller edits change it directly. It is filled only
		// during parse and no setter here updates it.
		return _fileItemMap;
	}

	/**
	 * @return Style 포틀릿의 텍스트 내용을 반환한다.
	 */
	public String getStyle() {

		if (_style == null) {
			return null;
		} else {
			// getTextContent joins all descendant text, so any child elements inside the Style
			// portlet are flattened into one string.
			return _style.getTextContent();
		}
	}
	
	/**
	 * Style 포틀릿의 텍스트 내용을 설정한다.
	 * @param css
	 */
	public void setStyle(String css) {
		// Style 포틀릿이 없을때는 새로생성
		if(_style == null) {
			_style = _root.getOwnerDocument().createElement(NODE_PORTLET);
			_style.setAttribute(ATTRIBUTE_NAME, STYLE);
			_portlets.appendChild(_style);
		}
		// setTextContent replaces every existing child of the portlet with a single text node.
		_style.setTextContent(css);
	}
}
