/*
 * Converts flow triggers between Trigger objects and the RPC XML used by the thin server, in both
 * directions. As a SAX handler it records the trigger type and an optional list of typed parameter
 * values from elements in the rpc namespace, and passes the remaining elements to the parent
 * handler. Subclasses build a Trigger from request properties with createTrigger, which dispatches
 * on the type string and assembles schedule, polling action and flow-target objects. They describe
 * an existing Trigger into a DOM element with assignTriggerTo. Both directions use the same
 * property names, the tab-separated flow reference and one date pattern, so each side writes
 * values in the form the other side parses.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.MailboxAction;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.BitSet;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractTriggerMethod extends AbstractMethodHandler {
	/**
	 * One pattern, with milliseconds and a zone name, serves both for formatting StartDate,
	 * EndDate and LastExecuted on output and for parsing StartDate and EndDate in
	 * createScheduleInfo, so the two directions agree.
	 */
	private SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
	
	/**
	 * Set from the type attribute of the rpc Trigger element; stays null if no such element was
	 * seen.
	 */
	protected String _type;
	/**
	 * Stays null until an rpc Parameter start tag is seen. Once non-null it also switches
	 * endElement into collecting Value elements, and it stays set after the Parameter end tag.
	 */
	protected VariableList _params = null;

	@Override
	public void startElement( String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Only the rpc namespace is inspected here; super.startElement still runs for every
		// element, including these two, so the parent handler sees the attributes and text of
		// Value elements too.
		if ("http://www.pelvonia.com/asteria/flowengine/rpc".equals(namespaceURI)) {
			if ("Trigger".equals(localName)) {
				_type = atts.getValue("type");
			}
			else if ("Parameter".equals(localName)) {
				// A second Parameter start tag replaces the list, dropping any values gathered
				// before it.
				_params = new VariableList();
			}
		}
		super.startElement(namespaceURI, localName, qName, atts);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if ("http://www.pelvonia.com/asteria/flowengine/rpc".equals(namespaceURI)) {
			// Value elements count as parameters only after a Parameter start tag; before that
			// they fall through to the parent handler.
			if (_params != null && "Value".equals(localName)) {
				// name and type are read from _attrs and the text from _buf, both inherited fields
				// filled in by the parent handler's callbacks.
				String name = _attrs.getValue("name");
				String type = _attrs.getValue("type");
				String value = _buf.toString();
				// Clearing the buffer keeps this value's text from leaking into the next Value
				// element.
				_buf.setLength(0);
				
				try {
					// The type attribute goes through Value.strToType, and a text that cannot be
					// converted becomes a SAXException, which stops the parse. Returning here
					// keeps the parent handler from also treating the element.
					_params.putValue(name, new Value(Value.strToType(type), value));
					return ;
				}
				catch (ValueConvertException e) {
					throw new SAXException(e);
				}
			}
			
			// End tags of Trigger and Parameter are consumed here so the parent handler never sees
			// them.
			if ("Trigger".equals(localName))
				return ;
			else if ("Parameter".equals(localName))
				return ;
		}
		super.endElement(namespaceURI, localName, qName);
	}

	/**
	 * Writes a trigger into el. The stored type is first mapped to the type name used on the wire,
	 * and the type-specific writer is chosen from that mapped name, while the final parameter
	 * check uses the stored type.
	 */
	protected void assignTriggerTo(Trigger trigger, Element el) {
		String type = trigger.getType(); 
		// A stored "schedule" is refined into schedule, interval, daily, weekly or monthly from
		// its repeat settings, and a stored "pop" is reported as "mail", matching the names
		// createTrigger accepts.
		if ("schedule".equals(type))
			type = getScheduleTriggerType((ScheduleTrigger)trigger);
		else if ("pop".equals(type))
			type = "mail";

		el.setAttribute("type", type);
		
		if (trigger.getName() != null)
			ResponseUtil.setStringResponse(el, "Name", trigger.getName());
		if (trigger.getDescription() != null)
			ResponseUtil.setStringResponse(el, "Description", trigger.getDescription());
		ResponseUtil.setStringResponse(el, "Flow", toString(trigger.getTriggerObject()));
		ResponseUtil.setStringResponse(el, "ExecuteMode", Trigger.modeToString(trigger.getMode()));
		ResponseUtil.setStringResponse(el, "SessionLifetime", Long.toString(trigger.getSessionLifetime()));
		if (trigger.getExecuteUserName() != null)
			ResponseUtil.setStringResponse(el, "ExecuteUserName", trigger.getExecuteUserName());
		// Enabled is written only when false, so a missing Enabled element reads as enabled.
		if (!trigger.isEnabled())
			ResponseUtil.setBooleanResponse(el, "Enabled", trigger.isEnabled());
		ResponseUtil.setStringResponse(el, "ExecuteCount", Long.toString(trigger.getExecuteCount()));
		// A LastExecuted of 0 is taken to mean never run, so the element is left out.
		if (trigger.getLastExecuted() != 0)
			ResponseUtil.setStringResponse(el, "LastExecuted", _format.format(new Date(trigger.getLastExecuted())));
		
		// An unknown type writes only the common fields above. For mail and queue the cast to
		// PollingTrigger relies on the stored type being "pop" or "queue".
		if (type.equals("url"))
			assignURLTriggerTo((URLTrigger)trigger, el);
		else if (type.equals("soap"))
			assignSOAPTriggerTo((SOAPTrigger)trigger, el);
		else if (type.equals("ftp"))
			assignFTPTriggerTo((FTPTrigger)trigger, el);
		else if (type.equals("schedule"))
			assignScheduleTriggerTo((ScheduleTrigger)trigger, el);
		else if (type.equals("interval"))
			assignIntervalTriggerTo((ScheduleTrigger)trigger, el);
		else if (type.equals("daily"))
			assignDailyTriggerTo((ScheduleTrigger)trigger, el);
		else if (type.equals("weekly"))
			assignWeeklyTriggerTo((ScheduleTrigger)trigger, el);
		else if (type.equals("monthly"))
			assignMonthlyTriggerTo((ScheduleTrigger)trigger, el);
		else if (type.equals("mail"))
			assignMailTriggerTo((PollingTrigger)trigger, el);
		else if (type.equals("queue"))
			assignQueueTriggerTo((PollingTrigger)trigger, el);
		
		// The stored type is checked here, not the mapped one, so every schedule-family trigger
		// gets its parameters written, while mail ("pop") and queue triggers do not.
		if (trigger.getType().equals("schedule"))
			assignParameterTo((ScheduleTrigger)trigger, el);
	}

	/**
	 * Returns "schedule" when there is no schedule info or no repeat. An interval repeater gives
	 * "interval", and a monthly iterator gives "monthly". A weekly iterator gives "daily" only
	 * when bits 1 to 7 are all set; bits 1, 3 and 5 alone give "weekly". Any other combination
	 * throws IllegalStateException.
	 */
	protected String getScheduleTriggerType(ScheduleTrigger trigger) {
		ScheduleInfo info = trigger.getScheduleInfo();
		if (info == null)
			return "schedule";
		
		ScheduleRepeat repeat = info.getRepeat();
		if (repeat == null)
			return "schedule";
		
		if (repeat.getRepeaterType() == ScheduleRepeat.RepeaterType.INTERVAL)
			return "interval";
		else if (repeat.getRepeaterType() == ScheduleRepeat.RepeaterType.ITERATOR) {
			if (repeat.getIteratorType() == ScheduleRepeat.IteratorType.MONTHLY)
				return "monthly";
			else if (repeat.getIteratorType() == ScheduleRepeat.IteratorType.WEEKLY) {
				BitSet set = repeat.getIterator();
				// every day of the week set means daily
				if (set.get(1) && set.get(2) &&
						set.get(3) && set.get(4) &&
						set.get(5) && set.get(6) &&
						set.get(7)) 
					return "daily";
				else
					return "weekly";
			}
		}
		throw new IllegalStateException();
	}	
	
	private String toString(TriggerObject triggerObject) {
		// Produces the same "project<TAB>flow" form that createTriggerObject parses, using the
		// project's name only.
		return triggerObject.getProjectId().getName() +"\t" +triggerObject.getFlowName();
	}
	
	private void assignURLTriggerTo(URLTrigger trigger, Element el) {
		ResponseUtil.setStringResponse(el, "URL", trigger.getURL());
		// Protocol is written only when exactly one of HTTP and HTTPS is enabled; with both or
		// neither the element is omitted. createURLTrigger reverses this by turning off the other
		// protocol.
		if (trigger.isHttp()) {
			if (!trigger.isHttps())
				ResponseUtil.setStringResponse(el, "Protocol", "http");
		} else {
			if (trigger.isHttps())
				ResponseUtil.setStringResponse(el, "Protocol", "https");
		}
	}
	
	private void assignSOAPTriggerTo(SOAPTrigger trigger, Element el) {
		ResponseUtil.setStringResponse(el, "TargetNamespace", trigger.getTargetObjectURI());
		ResponseUtil.setStringResponse(el, "Operation", trigger.getOperationName());
		ResponseUtil.setStringResponse(el, "Style", trigger.getStyle());
		ResponseUtil.setStringResponse(el, "Use", trigger.getUse());
		if (trigger.getEndpoint() != null)
			ResponseUtil.setStringResponse(el, "Endpoint", trigger.getEndpoint());
	}
	
	private void assignFTPTriggerTo(FTPTrigger trigger, Element el) {
		ResponseUtil.setStringResponse(el, "Directory", trigger.getDir());
		ResponseUtil.setBooleanResponse(el, "IncludeSubDir", trigger.isRunWithSubDirectory());
	}
	
	/**
	 * Shared by all schedule-family writers. ScheduleId is always written, but the remaining
	 * fields need schedule info, so a trigger without it gets only the id.
	 */
	private void assignScheduleTriggerTo(ScheduleTrigger trigger, Element el) {
		ResponseUtil.setStringResponse(el, "ScheduleId", trigger.getScheduleId());
		
		ScheduleInfo info = trigger.getScheduleInfo();
		if (info == null)
			return;
		
		if (info.getStart() != null)
			ResponseUtil.setStringResponse(el, "StartDate", _format.format(info.getStart().getTime()));
		// A restart action of 0 is reported as true; createScheduleInfo stores 0 for true or an
		// absent value and 1 otherwise.
		ResponseUtil.setBooleanResponse(el, "ExecuteOnRestart", info.getRestartAction() == 0);
		// HolidayAction is only meaningful with a holiday name, so it is written only inside this
		// branch.
		if (info.getHolidayName() != null) {
			ResponseUtil.setStringResponse(el, "HolidayName", info.getHolidayName());
			if (info.getHolidayAction() != null)
				ResponseUtil.setStringResponse(el, "HolidayAction", info.getHolidayAction().marshall());
		}
		if (info.getLifetime() != null)
			ResponseUtil.setStringResponse(el, "EndDate", _format.format(info.getLifetime().getTime())); 
	}
	
	/**
	 * Assumes a repeat is present. For the "interval" type this is guaranteed by
	 * getScheduleTriggerType, and mail and queue triggers are created with interval schedule info.
	 */
	private void assignIntervalTriggerTo(ScheduleTrigger trigger, Element el) {
		assignScheduleTriggerTo(trigger, el);
		
		ScheduleInfo info = trigger.getScheduleInfo();
		ScheduleRepeat repeat = info.getRepeat();
		// Interval is written as the raw long that createScheduleInfo parses back with
		// Long.parseLong.
		ResponseUtil.setStringResponse(el, "Interval", Long.toString(repeat.getInterval()));
		if (repeat.getValidTimeStart() != null)
			ResponseUtil.setStringResponse(el, "ValidStart", repeat.getValidTimeStart().toString());
		if (repeat.getValidTimeEnd() != null)
			ResponseUtil.setStringResponse(el, "ValidEnd", repeat.getValidTimeEnd().toString());
	}

	/**
	 * Adds ExecuteTime on top of the schedule fields. Weekly and monthly reuse this method, so
	 * they carry ExecuteTime as well.
	 */
	private void assignDailyTriggerTo(ScheduleTrigger trigger, Element el) {
		assignScheduleTriggerTo(trigger, el);
		
		ScheduleInfo info = trigger.getScheduleInfo();
		ScheduleRepeat repeat = info.getRepeat();
		if (repeat.getKickTime() != null)
			ResponseUtil.setStringResponse(el, "ExecuteTime", repeat.getKickTime().toString());
	}
	
	private void assignWeeklyTriggerTo(ScheduleTrigger trigger, Element el) {
		assignDailyTriggerTo(trigger, el);
		
		ScheduleInfo info = trigger.getScheduleInfo();
		ScheduleRepeat repeat = info.getRepeat();
		BitSet set = repeat.getIterator();
		StringBuilder buf = new StringBuilder();
		boolean bComma = false;
		// Weekdays are taken from bits 1 to 7. Bits 2 and 4 set give "2,4", and an empty set
		// writes an empty DayOfWeek. The same numbers are fed back to setWeekly when parsing.
		for (int i = 1; i <= 7; i++) {
			if (set.get(i)) {
				if (bComma)
					buf.append(",");
				buf.append(i);
				bComma = true;
			}
		}
		ResponseUtil.setStringResponse(el, "DayOfWeek", buf.toString());
	}
	
	private void assignMonthlyTriggerTo(ScheduleTrigger trigger, Element el) {
		assignDailyTriggerTo(trigger, el);
		
		ScheduleInfo info = trigger.getScheduleInfo();
		ScheduleRepeat repeat = info.getRepeat();
		BitSet set = repeat.getIterator();
		StringBuilder buf = new StringBuilder();
		boolean bComma = false;
		// Scans bits 0 to 31, so a set bit 0 would also be listed. Days 1, 15 and 31 give
		// "1,15,31".
		for (int i = 0; i <= 31; i++) {
			if (set.get(i)) {
				if (bComma)
					buf.append(",");
				buf.append(i);
				bComma = true;
			}
		}
		ResponseUtil.setStringResponse(el, "DayOfMonth", buf.toString());
	}
	
	private void assignMailTriggerTo(PollingTrigger trigger, Element el) {
		// Mail triggers reuse the interval writer, so the polling schedule is described with the
		// same elements as an interval trigger.
		assignIntervalTriggerTo(trigger, el);
		// An in-process action of 1 means skip; createMailTrigger maps true to 1 and false to 2.
		ResponseUtil.setBooleanResponse(el, "SkipOnInprocess", trigger.getInProcessAction() ==  1);
				
		// The cast relies on a stored "pop" trigger carrying a MailboxAction, which
		// createMailTrigger guarantees by building a POP3Action.
		MailboxAction action = (MailboxAction)trigger.getPollingAction();
		if (action.getAttachmentFlow() != null)
			ResponseUtil.setStringResponse(el, "AttachmentFlow", toString(action.getAttachmentFlow()));
		if (action.getExceptionFlow() != null)
			ResponseUtil.setStringResponse(el, "ExceptionFlow", toString(action.getExceptionFlow()));
		ResponseUtil.setStringResponse(el, "Connection", action.getConnectionName());
		ResponseUtil.setStringResponse(el, "DeleteCondition", MailboxAction.deleteConditionToStr(action.getDeleteCondition()));
		if (action.getReturnValueForDelete() != null)
			ResponseUtil.setStringResponse(el, "DeleteReturnValue", action.getReturnValueForDelete());
		ResponseUtil.setBooleanResponse(el, "Transaction", action.isTransaction());
		ResponseUtil.setStringResponse(el, "HtmlMailAction", MailboxAction.htmlMailToStr(action.getHtmlMail()));
	}
	
	/**
	 * Mirrors assignMailTriggerTo with the queue-specific fields, and relies on the action being a
	 * QueueAction.
	 */
	private void assignQueueTriggerTo(PollingTrigger trigger, Element el) {
		assignIntervalTriggerTo(trigger, el);
		ResponseUtil.setBooleanResponse(el, "SkipOnInprocess", trigger.getInProcessAction() ==  1);
				
		QueueAction action = (QueueAction)trigger.getPollingAction();
		ResponseUtil.setStringResponse(el, "Connection", action.getConnectionName());
		ResponseUtil.setStringResponse(el, "QueueName", action.getQueueName());
		ResponseUtil.setStringResponse(el, "DeleteCondition", QueueAction.deleteConditionToStr(action.getDeleteCondition()));
		if (action.getSelection() != null)
			ResponseUtil.setStringResponse(el, "Selection", action.getSelection());
	}
	
	/**
	 * Emits Parameter/Value elements in the same shape that startElement and endElement parse,
	 * with name and type attributes and the value as text. A null or empty list adds nothing.
	 */
	private void assignParameterTo(ScheduleTrigger trigger, Element el) {
		VariableList params = trigger.getParams();
		if (params == null || params.size() == 0)
			return;

		Element elParameter = ResponseUtil.createChildElement(el, "Parameter");
		for (int i = 0; i < params.size(); i++) {
			String name = params.getName(i);
			Value v = params.getValue(i);
			
			Element elValue = ResponseUtil.createChildElement(elParameter, "Value");
			elValue.setAttribute("name", name);
			elValue.setAttribute("type", v.getType().toString());
			DOMUtil.setChildText(elValue, v.strValue());
		}
	}
	
	/**
	 * Dispatches on the wire type name. Only the schedule family receives params; they are ignored
	 * for other types. An unrecognized type throws IllegalStateException.
	 */
	protected Trigger createTrigger(User user, String type, Map<String, String> propMap, VariableList params) 
		throws CompileException, ParseException {
		
		if (type.equals("url"))
			return createURLTrigger(user, propMap);
		else if (type.equals("soap"))
			return createSOAPTrigger(user, propMap);
		else if (type.equals("ftp"))
			return createFTPTrigger(user, propMap);
		else if (type.equals("schedule") || type.equals("interval") || type.equals("daily") || 
				type.equals("weekly") || type.equals("monthly"))
			return createScheduleTrigger(type, user, propMap, params);
		else if (type.equals("mail"))
			return createMailTrigger(user, propMap);
		else if (type.equals("queue"))
			return createQueueTrigger(user, propMap);
		else
			throw new IllegalStateException();
	}
	
	/**
	 * A missing value raises error 1004 and a value without a tab raises 2035. The split is at the
	 * first tab, so "A\tB\tC" gives project "A" and flow "B\tC".
	 */
	private TriggerObject createTriggerObject(User user, String flowValue) throws CompileException {
		if (flowValue == null)
			throw new CompileException(1004, "Flow");
		// format: project name, tab, flow name
		int idx = flowValue.indexOf('\t');
		if (idx == -1)
			throw new CompileException(2035, "Flow", flowValue);
		String project = flowValue.substring(0, idx);
		String flow = flowValue.substring(idx + 1);
		// The project owner is always the requesting user's canonical name, not something taken
		// from the request.
		ProjectId id = new ProjectId(user.getCanonicalName(), project);
		return new TriggerObject(id, flow); 
	}
	
	/**
	 * Name, ExecuteUserName and Description are set even when absent, which passes null to the
	 * setters. Mode, session lifetime and enabled are changed only when given.
	 */
	private void setupCommonProperties(Trigger trigger, Map<String, String> propMap) throws CompileException{		
		trigger.setName( propMap.get("Name") );
		trigger.setExecuteUserName( propMap.get("ExecuteUserName") );
		trigger.setDescription( propMap.get("Description") );
		String mode = propMap.get("ExecuteMode");
		if (mode != null)
			trigger.setMode( Trigger.strToMode( mode ) );
		String lifetime = propMap.get("SessionLifetime");
		if (lifetime != null) {
			try {
				// A non-numeric lifetime is reported as error 2035 with the offending text instead
				// of a NumberFormatException.
				trigger.setSessionLifetime(Long.parseLong(lifetime));
			}
			catch (NumberFormatException e) {
				throw new CompileException(2035, "SessionLifetime", lifetime);			
			}
		}
		String enabled = propMap.get("Enabled");
		if (enabled != null)
			trigger.setEnabled(Boolean.valueOf(enabled));
	}
	
	private URLTrigger createURLTrigger(User user, Map<String, String> propMap) throws CompileException {
		
		String url = propMap.get("URL");
		if (url == null)
			throw new CompileException(1004, "URL");
		
		TriggerObject triggerObject = createTriggerObject(user, propMap.get("Flow"));
		
		URLTrigger trigger = new URLTrigger(url, triggerObject);
		setupCommonProperties(trigger, propMap);
		
		String protocol = propMap.get("Protocol");
		if (protocol != null) {
			// "http" turns HTTPS off and "https" turns HTTP off; any other value leaves the
			// defaults set by URLTrigger.
			if ("http".equals(protocol))
				trigger.setHttps(false);
			else if ("https".equals(protocol))
				trigger.setHttp(false);
		}
		return trigger;
	}
	
	private SOAPTrigger createSOAPTrigger(User user, Map<String, String> propMap) throws CompileException {
		String tns = propMap.get("TargetNamespace");
		if (tns == null)
			throw new CompileException(1004, "TargetNamespace");
		String op = propMap.get("Operation");
		if (op == null)
			throw new CompileException(1004, "Operation");
		
		TriggerObject triggerObject = createTriggerObject(user, propMap.get("Flow"));
		
		SOAPTrigger trigger = new SOAPTrigger(tns, op, triggerObject);
		setupCommonProperties(trigger, propMap);
		
		trigger.setEndpoint(propMap.get("Endpoint"));
		String style = propMap.get("Style");
		if (style != null)
			trigger.setStyle(style);
		String use = propMap.get("Use");
		if (use != null)
			trigger.setUse(use);
		return trigger;
	}
	
	/**
	 * Unlike the other builders, Directory is not checked here, so a missing value is passed to
	 * FTPTrigger as null.
	 */
	private FTPTrigger createFTPTrigger(User user, Map<String, String> propMap) throws CompileException {
		String dir = propMap.get("Directory");
	
		TriggerObject triggerObject = createTriggerObject(user, propMap.get("Flow"));
		
		FTPTrigger trigger = new FTPTrigger(dir, triggerObject);
		setupCommonProperties(trigger, propMap);
		
		String subDir = propMap.get("IncludeSubDir");
		if (subDir != null)
			trigger.setRunWithSubDirectory(Boolean.valueOf(subDir));
		return trigger;
	}
	
	private PollingTrigger createMailTrigger(User user, Map<String, String> propMap)
		throws CompileException, ParseException {

		// Connection is checked before Flow, so a request missing both reports Connection.
		String con = propMap.get("Connection");
		if (con == null)
			throw new CompileException(1004, "Connection");
		
		TriggerObject triggerObject = createTriggerObject(user, propMap.get("Flow"));
		
		// AttachmentFlow and ExceptionFlow use the same "project<TAB>flow" form as Flow and fail
		// the same way.
		POP3Action action = new POP3Action(con, triggerObject);
		
		String attachment = propMap.get("AttachmentFlow");
		if (attachment != null)
			action.setAttachmentFlow(createTriggerObject(user, attachment));
		
		String exception = propMap.get("ExceptionFlow");
		if (exception != null)
			action.setExceptionFlow(createTriggerObject(user, exception));
		
		String delCon = propMap.get("DeleteCondition");
		if (delCon != null)
			action.setDeleteCondition(MailboxAction.strToDeleteCondition(delCon));
		action.setReturnValueForDelete(propMap.get("DeleteReturnValue"));
		
		String tran = propMap.get("Transaction");
		if (tran != null)
			action.setTransaction(Boolean.valueOf(tran));
		
		String html = propMap.get("HtmlMailAction");
		if (html != null)
			action.setHtmlMail(MailboxAction.strToHtmlMail(html));
		
		// The polling schedule is always built as an interval schedule, so Interval is required
		// here as well.
		ScheduleInfo scheduleInfo = createScheduleInfo("interval", user, propMap);
		// Stored with type "pop"; assignTriggerTo reports it back as "mail".
		PollingTrigger trigger = new PollingTrigger("pop", scheduleInfo, action);
		setupCommonProperties(trigger, propMap);
		
		String ipSkip = propMap.get("SkipOnInprocess");
		if (ipSkip != null)
			trigger.setInProcessAction(Boolean.valueOf(ipSkip) ? 1
					: 2);
		return trigger;
	}

	private PollingTrigger createQueueTrigger(User user, Map<String, String> propMap)
		throws CompileException, ParseException {
		
		String con = propMap.get("Connection");
		if (con == null)
			throw new CompileException(1004, "Connection");
		
		TriggerObject triggerObject = createTriggerObject(user, propMap.get("Flow"));
		
		QueueAction action = new QueueAction(con, triggerObject);
		String queue = propMap.get("QueueName");
		// QueueName is validated only after the flow reference, so a bad Flow is reported first.
		if (queue == null)
			throw new CompileException(1004, "QueueName");
		action.setQueueName(queue);
		action.setSelection(propMap.get("Selection"));
		String delCon = propMap.get("DeleteCondition");
		if (delCon != null)
			action.setDeleteCondition(QueueAction.strToDeleteCondition(delCon));
		
		ScheduleInfo scheduleInfo = createScheduleInfo("interval", user, propMap);
		PollingTrigger trigger = new PollingTrigger("queue", scheduleInfo, action);
		setupCommonProperties(trigger, propMap);
		
		String ipSkip = propMap.get("SkipOnInprocess");
		if (ipSkip != null)
			trigger.setInProcessAction(Boolean.valueOf(ipSkip) ? 1
					: 2);
		return trigger;
	}
	
	/**
	 * Builds the schedule for one of schedule, interval, daily, weekly or monthly; any type other
	 * than the first two is treated as daily, weekly or monthly.
	 */
	private ScheduleInfo createScheduleInfo(String type, User user, Map<String, String> propMap)
		throws CompileException, ParseException {			
		String username = user.getCanonicalName();

		String strStart = propMap.get("StartDate");
		// A missing StartDate starts the schedule now. A value that does not match the shared
		// pattern raises ParseException.
		Date dStart = (strStart == null) ? new Date() : _format.parse(strStart);
		ScheduleStart start = new ScheduleStart(dStart);
		
		ScheduleLifetime lifetime = null;
		String strEnd = propMap.get("EndDate");
		if (strEnd != null)
			lifetime = new ScheduleLifetime(_format.parse(strEnd));
				
		ScheduleInfo info = null;
		// A plain "schedule" uses only the start, so EndDate is parsed but not applied here.
		if (type.equals("schedule")) 
			info = new ScheduleInfo(username, start);
		else if (type.equals("interval")) {
			String interval = propMap.get("Interval");
			if (interval == null) 
				throw new CompileException(1004, "Interval");
			
			// A non-numeric Interval raises NumberFormatException directly, not a
			// CompileException.
			ScheduleRepeat repeat = new ScheduleRepeat(Long.parseLong(interval));
		 
			// ValidStart and ValidEnd are optional; absent values are passed on as null.
			LocalTime validStart = strToLocalTime(propMap.get("ValidStart"));
			LocalTime validEnd = strToLocalTime(propMap.get("ValidEnd"));
			repeat.setValidTime(validStart, validEnd);
			
			info = new ScheduleInfo(username, start, repeat, lifetime);
		}
		else {
			LocalTime kickTime = strToLocalTime(propMap.get("ExecuteTime"));
			if (kickTime == null) 
					throw new CompileException(1004, "ExecuteTime");
			
			ScheduleRepeat repeat = null;
			if (type.equals("daily")) {
				repeat = new ScheduleRepeat(kickTime);
			}
			else if (type.equals("weekly")) {
				repeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.WEEKLY, kickTime);
				String strDay = propMap.get("DayOfWeek");
				// DayOfWeek is a comma list such as "1,3,5", giving setWeekly(1), setWeekly(3) and
				// setWeekly(5). Spaces around the numbers make parseInt fail.
				if (strDay != null) {
					String[] strs = strDay.split(",");
					for (int i = 0; i < strs.length; i++)
						repeat.setWeekly( Integer.parseInt(strs[i]) );
				}
			}
			else {
				repeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, kickTime);
				String strDay = propMap.get("DayOfMonth");
				if (strDay != null) {
					String[] strs = strDay.split(",");
					// DayOfMonth follows the same comma-list form, for example "1,15", which gives
					// setMonthly(1) and setMonthly(15).
					for (int i = 0; i < strs.length; i++)
						repeat.setMonthly( Integer.parseInt(strs[i]) );
				}
			}
			info = new ScheduleInfo(username, start, repeat, lifetime);
		}
		// 0 means run on restart. Only an explicit value other than "true" switches it to 1.
		int restartAction = 0;
		String strRestart = propMap.get("ExecuteOnRestart");
		if (strRestart != null) {
			if (!Boolean.valueOf(strRestart))
				restartAction = 1;
		}
		info.setRestartAction(restartAction);
		
		String holiday = propMap.get("HolidayName");
		if (holiday != null)
			info.setHoliday(holiday, ScheduleInfo.HolidayAction.unmarshall(propMap.get("HolidayAction")));
		
		String id = propMap.get("ScheduleId");
		if (id != null)
			info.setID(id);
		
		return info;
	}
	
	private ScheduleTrigger createScheduleTrigger(String type, User user, Map<String, String> propMap, VariableList params)
		throws CompileException, ParseException {
		// The schedule is built before the flow reference, so schedule errors such as a missing
		// Interval or ExecuteTime are reported before a missing Flow.
		ScheduleInfo scheduleInfo = createScheduleInfo(type, user, propMap);
		TriggerObject triggerObject = createTriggerObject(user, propMap.get("Flow"));
		ScheduleTrigger trigger = new ScheduleTrigger(scheduleInfo, triggerObject);
		setupCommonProperties(trigger, propMap);
		
		// params is the list collected by the SAX callbacks and may be null when the request had
		// no Parameter element.
		trigger.setParams(params);
		return trigger;
	}
	
	/**
	 * Expects "H:M:S", split at the first and last colon. For example, "9:05:30" gives 9, 5, 30.
	 * With extra colons, such as "1:2:3:4", the minute part becomes "2:3" and fails to parse.
	 * Out-of-range values raise DateTimeException.
	 */
	private LocalTime strToLocalTime(String text) {
		if (text == null)
			return null;
		
		int idx1 = text.indexOf(':');
		int idx2 = text.lastIndexOf(':');
		// Without any colon both indexes are -1. With a single colon, as in "9:30", the two
		// indexes are equal, the minute part is empty and parseInt fails.
		if (idx1 == -1 || idx2 == -1)
			throw new IllegalArgumentException(text);

		try {
			int h = Integer.parseInt(text.substring(0, idx1));
			int m = Integer.parseInt(text.substring(idx1+1, idx2));
			int s = Integer.parseInt(text.substring(idx2+1));
			// Numeric parse failures become IllegalArgumentException carrying the original text;
			// range errors from LocalTime.of pass through unchanged.
			return LocalTime.of(h, m, s);
		}
		catch (NumberFormatException e) {
			// 시간형식이 잘못되었음 
			throw new IllegalArgumentException(text);
		}
	}
}
