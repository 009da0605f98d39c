/*
 * Wraps one process element of an ifx file together with its required accepter and worker
 * children. The constructor indexes each child's namespaced param elements by their name attribute
 * into two maps. All param getters and setters go through these maps, and setters add new params
 * to both the DOM and the map. Process and worker attributes such as timeout, queue sizes and pool
 * limits are read as ints with defaults and written as text.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * IFXファイルの process。
 * 
 */
public class IfxProcess implements ConfigurationConst {

	/** process要素。 */
	private Element _process = null;

	/** accepter要素。 */
	private Element _accepter = null;

	/** worker要素。 */
	private Element _worker = null;

	/** accepterのparam値リスト。 */
	private Map<String, Element> _accepterParams = new HashMap<String, Element>();

	/** workerのparam値リスト。 */
	private Map<String, Element> _workerParams = new HashMap<String, Element>();

	/**
	 * The owning ifx file; its file name is used in the constructor's error messages.
	 */
	private Ifx _ifx = null;

	/**
	 * 構造器。
	 * 
	 * @param process
	 *            process要素
	 * @param ifx
	 *            ifxファイル
	 * @throws ConfigurationException 
	 */
	public IfxProcess(Element process, Ifx ifx) throws ConfigurationException  {
		// _ifx is assigned first because the missing-child errors below read its file name.
		_ifx = ifx;
		Element accepter = DOMUtil.getChild(process, "accepter");
		if (accepter == null) {
			// Code 5205 reports the file name, the missing child and the process id attribute.
			throw new ConfigurationException(5205, _ifx.getFileName(), "accepter", process.getAttribute("id"));
		}
		Element worker = DOMUtil.getChild(process, "worker");
		if (worker == null) {
			throw new ConfigurationException(5205, _ifx.getFileName(), "worker", process.getAttribute("id"));
		}
		_process = process;
		_accepter = accepter;
		_worker = worker;
		// Params are looked up with the framework namespace and keyed by their name attribute;
		// when names are duplicated, the one with the higher index replaces the earlier one in the
		// map.
		for (int i = 0, n = DOMUtil.getChildCountNS(accepter, "http://www.pelvonia.com/asteria/framework", "param"); i < n; i++) {
			Element param = DOMUtil.getChildNS(accepter, "http://www.pelvonia.com/asteria/framework", "param", i);
			_accepterParams.put(param.getAttribute("name"), param);
		}
		for (int i = 0, n = DOMUtil.getChildCountNS(worker, "http://www.pelvonia.com/asteria/framework", "param"); i < n; i++) {
			Element param = DOMUtil.getChildNS(worker, "http://www.pelvonia.com/asteria/framework", "param", i);
			_workerParams.put(param.getAttribute("name"), param);
		}
	}

	/**
	 * 获取 ifxファイル
	 * 
	 */
	public Ifx getIfx() {
		return this._ifx;
	}
	
	/**
	 * process有效
	 * 
	 */
	public boolean getEnable() {
		// An absent or empty enable attribute counts as enabled; otherwise the text goes through
		// CommonUtils.getBooleanByString.
		if (_process.getAttribute("enable").length() == 0) {
			return true;
		}
		return CommonUtils.getBooleanByString(_process.getAttribute("enable"));
	}

	/**
	 * 设定 process有效
	 * 
	 * @param value
	 *            设置内容
	 */
	public void setEnable(boolean value) {
		// Always written as on or off, whatever form was read.
		_process.setAttribute("enable", value ? "on" : "off");
	}

	/**
	 * 取得accepter设置项的值以String方式.
	 * 
	 * @param name
	 *            设置项名
	 * @param defaultValue
	 *            值不存在时的缺省值
	 * @return 内容不存在时返回缺省值
	 */
	public String getAccepterParamText(String name, String defaultValue) {
		Element element = _accepterParams.get(name);
		// Returns the param's text as DOMUtil.getChildText gives it, or defaultValue only when no
		// param with that name was indexed or added.
		return element == null ? defaultValue : DOMUtil.getChildText(element);
	}

	/**
	 * 取得accepter设置项的值以String方式.
	 * 
	 * @param name
	 *            设置项名
	 * @return 内容不存在时返回空
	 */
	public String getAccepterParamText(String name) {
		return getAccepterParamText(name, null);
	}

	/**
	 * 取得accepter设置项的值以Int方式.
	 * 
	 * @param name
	 *            设置项名
	 * @param defaultValue
	 *            值不存在时的缺省值
	 * @return 内容不存在时返回缺省值
	 * @throws DataParseException
	 *             数值解释失败
	 */
	public int getAccepterParamTextAsInt(String name, int defaultValue)
			throws DataParseException {
		Element element = _accepterParams.get(name);
		// Only a missing param yields defaultValue; a present one is parsed by
		// CommonUtils.getIntegerByString, which receives the param name and may throw
		// DataParseException.
		return element == null ? defaultValue : CommonUtils.getIntegerByString(DOMUtil
				.getChildText(element), name);
	}

	public int getAccepterParamTextAsInt(String name) throws DataParseException {
		return getAccepterParamTextAsInt(name, 0);
	}

	/**
	 * 取得accepter设置项的值以Boolean方式.
	 * 
	 * @param name
	 *            设置项名
	 * @return 内容不存在时返回false
	 */
	public boolean getAccepterParamTextAsBoolean(String name) {
		return getAccepterParamTextAsBoolean(name, false);
	}

	/**
	 * 取得accepter设置项的值以Boolean方式.
	 * 
	 * @param name
	 *            设置项名
	 * @param defaultValue
	 *            值不存在时的缺省值
	 * @return 内容不存在时返回参数值
	 */
	public boolean getAccepterParamTextAsBoolean(String name, boolean defaultValue) {
		Element element = _accepterParams.get(name);
		// Same lookup as the text getter; a present param's text is converted by
		// CommonUtils.getBooleanByString.
		return element == null ? defaultValue : CommonUtils.getBooleanByString(DOMUtil.getChildText(element));
	}

	/**
	 * 设定accepter设置项.
	 * 
	 * @param name
	 *            设置项名
	 * @param value
	 *            设置内容
	 */
	public void setAccepterParamText(String name, Object value) {
		// An existing param is updated in place; a new one is created in the framework namespace,
		// appended to accepter and registered in the map so that later getters see it.
		Element element = getAccepterParamElement(name);
		if (element == null) {
			element = _accepter.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/framework", "param");
			element.setAttribute("name", name);
			_accepter.appendChild(element);
			_accepterParams.put(name, element);
		}
		DOMUtil.setChildText(element, String.valueOf(value));
	}

	/**
	 * 取得worker设置项的值以String方式.
	 * 
	 * @param name
	 *            设置项名
	 * @param defaultValue
	 *            值不存在时的缺省值
	 * @return 内容不存在时返回缺省值
	 */
	public String getWorkerParamText(String name, String defaultValue) {
		Element element = _workerParams.get(name);
		return element == null ? defaultValue : DOMUtil.getChildText(element);
	}

	/**
	 * 取得worker设置项的值以String方式.
	 * 
	 * @param name
	 *            设置项名
	 * @return 内容不存在时返回空
	 */
	public String getWorkerParamText(String name) {
		return getWorkerParamText(name, null);
	}

	/**
	 * 取得worker设置项的值以Int方式.
	 * 
	 * @param name
	 *            设置项名
	 * @param defaultValue
	 *            值不存在时的缺省值
	 * @return 内容不存在时返回缺省值
	 * @throws DataParseException
	 *             数值解释失败
	 */
	public int getWorkerParamTextAsInt(String name, int defaultValue)
			throws DataParseException {
		Element element = _workerParams.get(name);
		return element == null ? defaultValue : CommonUtils.getIntegerByString(DOMUtil
				.getChildText(element), name);
	}

	public int getWorkerParamTextAsInt(String name) throws DataParseException {
		return getWorkerParamTextAsInt(name, 0);
	}

	/**
	 * 获取 worker设置项Boolea的值.
	 * 
	 * @param name
	 *            设置项名
	 */
	public boolean getWorkerParamTextAsBoolean(String name) {
		// Unlike the accepter variant, there is no default parameter; a missing param passes null
		// to getBooleanByString.
		return CommonUtils.getBooleanByString(getWorkerParamText(name,null));
	}

	/**
	 * 设定worker设置项.
	 * 
	 * @param name
	 *            设置项名
	 * @param value
	 *            设置内容
	 */
	public void setWorkerParamText(String name, Object value) {
		Element element = getWorkerParamElement(name);
		if (element == null) {
			// Mirrors setAccepterParamText for the worker child and _workerParams.
			element = _worker.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/framework", "param");
			element.setAttribute("name", name);
			_worker.appendChild(element);
			_workerParams.put(name, element);
		}
		DOMUtil.setChildText(element, String.valueOf(value));
	}

	/**
	 * 获取accepter参数.
	 * 
	 */
	public Element getAccepterParamElement(String name) {
		// Returns the indexed element itself, so callers can edit it directly; returns null when
		// no such param exists.
		return _accepterParams.get(name);
	}

	/**
	 * 获取worker参数.
	 * 
	 */
	public Element getWorkerParamElement(String name) {
		return _workerParams.get(name);
	}

	/**
	 * 获取 Attribute的值以Int方式.
	 * 
	 */
	public int getAttributeByInt(Element element, String name, int defaultValue)
			throws DataParseException {
		String value = element.getAttribute(name);
		// StringUtil.isEmpty decides when defaultValue applies; an absent attribute reads from the
		// DOM as an empty string and so takes the default.
		return StringUtil.isEmpty(value) ? defaultValue
				: CommonUtils.getIntegerByString(value, name);
	}

	/**
	 * 获取 process timeout属性值.
	 * 
	 */
	public int getTimeout() throws DataParseException {
		return getAttributeByInt(_process, "timeout", 0);
	}

	/**
	 * 设定timeout属性值
	 * 
	 * @param value
	 *            设置内容
	 */
	public void setTimeout(Number value) {
		// String.valueOf on a Number writes its toString form, so a Double would be stored with a
		// decimal point.
		this._process.setAttribute("timeout", String.valueOf(value));
	}

	/**
	 * 获取 process ID值.
	 * 
	 */
	public String getId() {
		return this._process.getAttribute("id");
	}

	/**
	 * 设定id属性值
	 * 
	 * @param id
	 *            设置内容
	 */
	public void setId(String id) {
		this._process.setAttribute("id", id);
	}
	
	

	/**
	 * 获取 process优先队列数量.
	 * 
	 */
	public int getQueueSize() throws DataParseException {
		// 64 is the queue size used when queuesize is absent or empty.
		return getQueueSize(64);
	}

	/**
	 * 获取 process优先队列数量.
	 * 
	 */
	public int getQueueSize(int defaultValue) throws DataParseException {
		// Reads queuesize from the process element; getWarnQueueSize also calls this to derive its
		// own default.
		return getAttributeByInt(this._process, "queuesize", defaultValue);
	}

	/**
	 * 设置 process优先队列数量.
	 * 
	 */
	public void setQueueSize(Number value) {
		this._process.setAttribute("queuesize", String.valueOf(value));
	}

	/**
	 * 获取 process限制队列数量.
	 * 
	 */
	public int getWarnQueueSize() throws DataParseException {
		return getWarnQueueSize(64);
	}

	public int getWarnQueueSize(int defaultQueueSize) throws DataParseException {
		// The warning default is three quarters of the effective queue size, multiplied before
		// dividing in int arithmetic: queuesize 64 gives 48, and queuesize 10 gives 30/4 = 7.
		int defaultValue = getQueueSize(defaultQueueSize) * 3 / 4;
		return getAttributeByInt(_process, "warnqueuesize", defaultValue);
	}

	/**
	 * 设置 process限制队列数量.
	 * 
	 */
	public void setWarnQueueSize(Number value) {
		this._process.setAttribute("warnqueuesize", String.valueOf(value));
	}

	/**
	 * 获取 worker pool最大值.
	 * 
	 */
	public int getWorkerPool() throws DataParseException {
		// pool and max are attributes of the worker element, not the process, and default to 0
		// when absent or empty.
		return getAttributeByInt(_worker, "pool", 0);
	}

	/**
	 * 设置 workerの pool最大值.
	 * 
	 */
	public void setWorkerPool(Number value) {
		this._worker.setAttribute("pool", String.valueOf(value));
	}

	/**
	 * 获取 worker最大值.
	 * 
	 */
	public int getWorkerMax() throws DataParseException {
		return getAttributeByInt(_worker, "max", 0);
	}

	/**
	 * 设定worker最大值.
	 * 
	 */
	public void setWorkerMax(Number value) {
		this._worker.setAttribute("max", String.valueOf(value));
	}

}
