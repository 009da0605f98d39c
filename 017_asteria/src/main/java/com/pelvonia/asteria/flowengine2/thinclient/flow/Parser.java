/*
 * Turns DOM elements from RPC replies into this package's value objects: flow descriptions with
 * arguments and stream settings, request lists, checkpoint lists, server lists and a single
 * running status. Each public entry point looks up a fixed child element and walks its children.
 * For the list replies, parseParams flattens each item into a name-to-text map, and a create
 * method then reads known keys from it. One map is cleared and refilled for every item, so a
 * create method must finish with it before the next item is parsed. Malformed list items are
 * dropped rather than failing the whole list.
 */
package com.pelvonia.asteria.flowengine2.thinclient.flow;

import com.pelvonia.asteria.flowengine2.thinclient.RequestUtil;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Parser {
	/**
	 * Namespace of the RPC-level elements, such as FilePath, Args, List, Item and every key read
	 * by parseParams.
	 */
	private static final String RPC_NS = "http://www.pelvonia.com/asteria/flowengine/rpc";
	/**
	 * Namespace of the Stream element and its Property, FieldDef and Field children; a Stream
	 * element placed in RPC_NS is not found.
	 */
	private static final String TOP_NS = "http://www.pelvonia.com/asteria/flowengine";

	/**
	 * Each of Args, Stream and Description is optional, and a missing FilePath gives a null path
	 * rather than an error.
	 */
	public static FlowInfo parseFlowInfo(Element rpcEl, String projectName, String flowName) {
		Element filepathEl = RequestUtil.getChildNS(rpcEl, RPC_NS, "FilePath");
		String filepath = (filepathEl == null ? null : RequestUtil.getChildText(filepathEl));
		FlowInfo info = new FlowInfo(projectName, flowName, filepath);

		Element argsEl = RequestUtil.getChildNS(rpcEl, RPC_NS, "Args");
		if (argsEl != null) {
			parseArgs(argsEl, info);
		}

		Element streamEl = RequestUtil.getChildNS(rpcEl, TOP_NS, "Stream");
		if (streamEl != null) {
			parseStream(streamEl, info);
		}

		Element descEl = RequestUtil.getChildNS(rpcEl, RPC_NS, "Description");
		if (descEl != null) {
			info.setDescription(RequestUtil.getChildText(descEl));
		}

		return info;
	}

	/**
	 * Each Field child becomes a variable holding a Value built only from its type; under the DOM
	 * rules a missing name or type attribute reads as an empty string.
	 */
	private static void parseArgs(Element el, FlowInfo info) {
		VariableList vl = new VariableList();
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (RequestUtil.isQName(node, RPC_NS, "Field")) {
				Element elField = (Element) node;
				String name = elField.getAttribute("name");
				String strType = elField.getAttribute("type");
				vl.putValue(name, new Value(Value.strToType(strType)));
			}
		}
		info.setArguments(vl);
	}

	private static void parseStream(Element el, FlowInfo info) {
		// When the format maps to 0 the method returns before anything is set, so the FlowInfo
		// gets no stream type, properties or fields.
		int type = StreamType.strToType(el.getAttribute("format"));
		if (type == 0) { return; }
		info.setStreamType(type);

		// Properties are handed over only after the loop, so a repeated property name keeps its
		// last value.
		Properties props = new Properties();
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (RequestUtil.isQName(node, TOP_NS, "Property")) {
				Element elProperty = (Element) node;
				String name = elProperty.getAttribute("name");
				String value = RequestUtil.getChildText(elProperty);
				props.setProperty(name, value);

			} else if (RequestUtil.isQName(node, TOP_NS, "FieldDef")) {
				// field definitions are ignored for these stream types
				if (type != 1
				 && type != 2
				 && type != 4
				 && type != 128
				 && type != 256) {
					// Each qualifying FieldDef passes its own fresh array to setStreamFields.
					parseFields((Element) node, info);
				}
			}
		}
		info.setStreamProperties(props);
	}

	/**
	 * Fields keep document order, and a FieldDef with no Field children still yields an empty
	 * array rather than null.
	 */
	private static void parseFields(Element el, FlowInfo info) {
		ArrayList<FieldInfo> list = new ArrayList<FieldInfo>();
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (RequestUtil.isQName(node, TOP_NS, "Field")) {
				Element elField = (Element) node;
				String name = elField.getAttribute("name");
				String strType = elField.getAttribute("type");
				list.add(new FieldInfo(name, FieldType.strToType(strType)));
			}
		}
		FieldInfo[] ret = new FieldInfo[list.size()];
		info.setStreamFields(list.toArray(ret));
	}

	/**
	 * Returns null when rpcEl or its List child is absent, but an empty array when List holds no
	 * usable Item, so callers must handle both.
	 */
	public static RequestInfo[] parseRequestList(Element rpcEl) {
		if (rpcEl == null) { return null; }
		Element listEl = RequestUtil.getChildNS(rpcEl, RPC_NS, "List");
		if (listEl == null) { return null; }

		// A value that does not match this pattern (date, literal T, time, a dot, milliseconds, a
		// space, then a zone) throws ParseException, and that item is dropped. The formatter is
		// local to the call, so concurrent calls never share one SimpleDateFormat, which is not
		// thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
		Map<String, String> map = new HashMap<String, String>();	// hash 再利用
		ArrayList<RequestInfo> list = new ArrayList<RequestInfo>();
		for (Node node = listEl.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (RequestUtil.isQName(node, RPC_NS, "Item")) {
				parseParams((Element) node, map);
				RequestInfo info = createRequestInfo(map, format);
				if (info != null) {
					list.add(info);
				}
			}
		}
		RequestInfo[] ret = new RequestInfo[list.size()];
		return list.toArray(ret);
	}

	public static CheckPointInfo[] parseCheckPointList(Element rpcEl) {
		if (rpcEl == null) { return null; }
		Element listEl = RequestUtil.getChildNS(rpcEl, RPC_NS, "List");
		if (listEl == null) { return null; }

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
		Map<String, String> map = new HashMap<String, String>();	// hash 再利用
		ArrayList<CheckPointInfo> list = new ArrayList<CheckPointInfo>();
		for (Node node = listEl.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (RequestUtil.isQName(node, RPC_NS, "Item")) {
				parseParams((Element) node, map);
				CheckPointInfo info = createCheckPointInfo(map, format);
				if (info != null) {
					list.add(info);
				}
			}
		}
		CheckPointInfo[] ret = new CheckPointInfo[list.size()];
		return list.toArray(ret);
	}

	/**
	 * Entries here are Server elements, not Item elements. No date formatter is needed because
	 * only text keys are read.
	 */
	public static ServerInfo[] parseServerList(Element rpcEl) {
		if (rpcEl == null) { return null; }
		Element listEl = RequestUtil.getChildNS(rpcEl, RPC_NS, "List");
		if (listEl == null) { return null; }

		Map<String, String> map = new HashMap<String, String>();	// hash 再利用
		ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
		for (Node node = listEl.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (RequestUtil.isQName(node, RPC_NS, "Server")) {
				parseParams((Element) node, map);
				ServerInfo info = createServerInfo(map);
				if (info != null) {
					list.add(info);
				}
			}
		}
		ServerInfo[] ret = new ServerInfo[list.size()];
		return list.toArray(ret);
	}

	/**
	 * Returns null when rpcEl, the Item found by getChildNS or its Status key is missing, or when
	 * Status is not an integer.
	 */
	public static RunningStatus parseRunningStatus(Element rpcEl) {
		if (rpcEl == null) { return null; }
		Element itemEl = RequestUtil.getChildNS(rpcEl, RPC_NS, "Item");
		if (itemEl == null) { return null; }

		Map<String, String> map = new HashMap<String, String>();
		parseParams(itemEl, map);
		return createRunningStatus(map);
	}

	/**
	 * The map is cleared first so that keys from the previous item never leak into this one. Keys
	 * are the local names of children in RPC_NS. A repeated name keeps the last text. A child
	 * whose text comes back null is left out, which the create methods treat the same as an absent
	 * key.
	 */
	private static void parseParams(Element el, Map<String, String> map) {
		map.clear();
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) { continue; }
			if (!RPC_NS.equals(node.getNamespaceURI())) { continue; }
			Element elChild = (Element) node;
			String name = elChild.getLocalName();
			String value = RequestUtil.getChildText(elChild);
			if (value == null) { continue; }
			map.put(name, value);
		}
	}

	/**
	 * Status is the only required key: without it, or with a non-integer such as "abc", the result
	 * is null. A CreatedTime that fails the format also discards the whole item, not just the
	 * time.
	 */
	private static RequestInfo createRequestInfo(Map<String, String> map, SimpleDateFormat format) {
		try {
			String s = map.get("Status");
			if (s == null) { return null; }
			RequestInfo ret = new RequestInfo(Integer.parseInt(s));
			s = map.get("Worker");
			if (s != null) { ret.setWorkerName(s); }
			s = map.get("RequestId");
			if (s != null) { ret.setRequestId(s); }
			s = map.get("Owner");
			if (s != null) { ret.setOwnerName(s); }
			s = map.get("Project");
			if (s != null) { ret.setProjectName(s); }
			s = map.get("Flow");
			if (s != null) { ret.setFlowName(s); }
			s = map.get("SessionId");
			if (s != null) { ret.setSessionId(s); }
			s = map.get("CreatedTime");
			if (s != null) { ret.setCreatedTime(format.parse(s)); }
			return ret;

		} catch (NumberFormatException e) {
			return null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * No key is required, so an Item with no recognised children still gives a CheckPointInfo
	 * holding only defaults. One failing number or date, such as RetryCount "x", discards the
	 * entire entry.
	 */
	private static CheckPointInfo createCheckPointInfo(Map<String, String> map, SimpleDateFormat format) {
		try {
			CheckPointInfo ret = new CheckPointInfo();
			String v = map.get("Status");
			if (v != null) { ret.setRequestStatus(v); }
			v = map.get("CheckPointStatus");
			if (v != null) { ret.setCheckPointStatus(v); }
			v = map.get("CheckPointReStartStatus");
			if (v != null) { ret.setCheckPointReStartStatus(v); }
			v = map.get("ServerId");
			if (v != null) { ret.setServerId(v); }
			v = map.get("RequestId");
			if (v != null) { ret.setRequestId(v); }
			v = map.get("Project");
			if (v != null) { ret.setProjectName(v); }
			v = map.get("Flow");
			if (v != null) { ret.setFlowName(v); }
			v = map.get("OwnerName");
			if (v != null) { ret.setOwnerName(v); }
			v = map.get("OwnerDomain");
			if (v != null) { ret.setOwnerDomain(v); }
			v = map.get("ExecuteUserName");
			if (v != null) { ret.setExecuteUserName(v); }
			v = map.get("Start");
			if (v != null) { ret.setCheckTime(format.parse(v)); }
			v = map.get("Start");
			if (v != null) { ret.setStart(format.parse(v)); }
			v = map.get("ReStart");
			if (v != null) { ret.setReStart(format.parse(v)); }
			v = map.get("End");
			if (v != null) { ret.setEnd(format.parse(v)); }
			v = map.get("RequestQueueTypeName");
			if (v != null) { ret.setRequestQueueTypeName(v); }
			v = map.get("RetryCount");
			if (v != null) { ret.setRetryCount(Integer.parseInt(v)); }
			v = map.get("MaxRetryCount");
			if (v != null) { ret.setMaxRetryCount(Integer.parseInt(v)); }
			v = map.get("RetryInterval");
			if (v != null) { ret.setRetryInterval(Integer.parseInt(v)); }
			v = map.get("NextRetryTime");
			if (v != null) { ret.setNextRetryTime(format.parse(v)); }
			v = map.get("StartServerId");
			if (v != null) { ret.setStartServerId(v); }
			v = map.get("OtherServerRetry");
			// Boolean.valueOf gives true only for "true" in any letter case; any other text,
			// including "1" or "yes", gives false.
			if (v != null) { ret.setOtherServerRetry(Boolean.valueOf(v)); }
			return ret;

		} catch (NumberFormatException e) {
			return null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Every key is optional, so each Server element yields a ServerInfo and none is dropped;
	 * missing keys leave null fields.
	 */
	private static ServerInfo createServerInfo(Map<String, String> map) {
		try {
			ServerInfo ret = new ServerInfo();
			String v = map.get("ServerId");
			if (v != null) { ret.setId(v); }
			v = map.get("ServerName");
			if (v != null) { ret.setName(v); }
			return ret;

		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Works like createRequestInfo: a Status of "4" gives a RunningStatus with status 4, while a
	 * missing or non-numeric Status gives null.
	 */
	private static RunningStatus createRunningStatus(Map<String, String> map) {
		try {
			String s = map.get("Status");
			if (s == null) { return null; }
			RunningStatus ret = new RunningStatus(Integer.parseInt(s));
			s = map.get("Owner");
			if (s != null) { ret.setOwnerName(s); }
			s = map.get("Project");
			if (s != null) { ret.setProjectName(s); }
			s = map.get("Flow");
			if (s != null) { ret.setFlowName(s); }
			s = map.get("Component");
			if (s != null) { ret.setComponent(s); }
			s = map.get("StatusStr");
			if (s != null) { ret.setStatusStr(s); }
			return ret;

		} catch (NumberFormatException e) {
			return null;
		}
	}

}
