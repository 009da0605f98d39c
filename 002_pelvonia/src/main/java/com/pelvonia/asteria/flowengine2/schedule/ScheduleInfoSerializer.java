/*
 * Converts a schedule definition to and from a DOM element in the scheduler namespace. serialize
 * builds a ScheduleInfo element whose child elements are Start, Repeat, Lifetime, Holiday,
 * MonthlyIndex and Timezone, plus service and user names. parse walks the child elements back into
 * a ScheduleInfo, returning null when the id, user name or start date is missing. Both directions
 * share one date format and the instance's document and prefix. The public methods are
 * synchronized, so one instance can be shared, but each call is serialized behind that lock.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleLifetime.LifetimeType;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleRepeat.IteratorType;
import com.pelvonia.asteria.schedule.ScheduleRepeat.RepeaterType;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.BitSet;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * スケジュール設定情報のシリアライザ
 */
public class ScheduleInfoSerializer {
	public static final String NSURI = "http://www.pelvonia.com/asteria/scheduler";

	public static final String E_SCHEDULE_INFO = "ScheduleInfo";
	public static final String E_SERVICENAME   = "ServiceName";
	public static final String E_USERNAME      = "UserName";
	public static final String E_START         = "Start";
	public static final String E_REPEAT        = "Repeat";
	public static final String E_INTERVAL      = "Interval";
	public static final String E_ITERATOR      = "Iterator";
	public static final String E_KICKTIME      = "Kicktime";
	public static final String E_LIFETIME      = "Lifetime";
	public static final String E_COUNT         = "Count";
	public static final String E_DATE          = "Date";
	public static final String E_HOLIDAY       = "Holiday";
	public static final String E_MONTHLY_INDEX = "MonthlyIndex";
	public static final String E_TIMEZONE      = "Timezone";
	public static final String E_VALID_TIME_START = "ValidTimeStart";
	public static final String E_VALID_TIME_END = "ValidTimeEnd";
	public static final String A_ID            = "id";
	public static final String A_NAME          = "name";
	public static final String A_TYPE          = "type";
	public static final String A_ACTION        = "action";
	public static final String A_RESTART_ACTION  = "restartAction";


	/**
	 * A node matches only when it is an element, lies in NSURI and has the given local name, so
	 * elements written without the namespace are skipped by parse.
	 */
	private static boolean isTarget(Node node, String name) {
		return  node.getNodeType() == Node.ELEMENT_NODE &&
			NSURI.equals(node.getNamespaceURI()) &&
			name.equals(node.getLocalName());
	}


	/**
	 * Has no zone suffix and uses the JVM default zone, so a stored instant is read back correctly
	 * only under the same default zone. The Timezone element is not applied here. The instance is
	 * shared, which is why the public entry points hold the object lock.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Owner document for every element created. It must be non-null before serialize(ScheduleInfo)
	 * is called directly, which the no-argument and prefix-only constructors do not ensure.
	 */
	private Document _doc = null;
	/**
	 * When null, elements are created unprefixed and the namespace is declared as the default.
	 */
	private String   _prefix = null;

	/**
	 * シリアライザを生成します。
	 */
	public ScheduleInfoSerializer() {
		this(null, null);
	}

	/**
	 * シリアライザを生成します。
	 *
	 * @param  prefix  プリフィックス
	 */
	public ScheduleInfoSerializer(String prefix) {
		this(null, prefix);
	}

	/**
	 * シリアライザを生成します。
	 *
	 * @param  doc  シリアライズ／パース処理で使用するドキュメント
	 */
	public ScheduleInfoSerializer(Document doc) {
		this(doc, null);
	}


	/**
	 * シリアライザを生成します。
	 *
	 * @param  doc  シリアライズ／パース処理で使用するドキュメント
	 * @param  prefix  プリフィックス
	 */
	public ScheduleInfoSerializer(Document doc, String prefix) {
		_doc = doc;
		_prefix = prefix;
	}



	private Element createElement(String localName) {
		// For example, prefix "s" gives the qualified name "s:Start". The namespace URI is NSURI
		// either way.
		String name = (_prefix == null) ? localName : (_prefix + ":" + localName);
		return _doc.createElementNS(NSURI, name);
	}



	private String serializeDate(Date date) {
		return _dateFormat.format(date);
	}

	private Date parseDate(String s) {
		// A null or unparsable string yields null, which parse treats as "no start date".
		if (s == null) return null;
		try {
			return _dateFormat.parse(s);
		} catch (ParseException ex) {
			return null;
		}
	}

	private String serializeTimezone(TimeZone timezone) {
		return (timezone == null) ? null : timezone.getID();
	}

	private TimeZone parseTimeZone(String s) {
		if (s == null) return null;
		// TimeZone.getTimeZone falls back to GMT for an unknown ID rather than returning null.
		return TimeZone.getTimeZone(s);
	}

	private String serializeLocalTime(LocalTime time) {
		if (time == null) return null;
		// Pads each field to two digits, so 9:05:30 becomes "09:05:30". Nanoseconds are dropped.
		DecimalFormat format00 = new DecimalFormat("00");
		return new StringBuilder(10)
			.append(format00.format(time.getHour())).append(':')
			.append(format00.format(time.getMinute())).append(':')
			.append(format00.format(time.getSecond()))
			.toString();
	}

	private LocalTime parseLocalTime(String s) {
		// Accepts only the exact hh:mm:ss shape that serializeLocalTime writes. For example,
		// "9:05:30" has length 7 and yields null.
		if (s == null || s.length() != 8 || s.charAt(2) != ':' || s.charAt(5) != ':') {
			return null;
		}

		try {
			int hour = Integer.parseInt(s.substring(0, 2));
			int minute = Integer.parseInt(s.substring(3, 5));
			int second = Integer.parseInt(s.substring(6, 8));
			return LocalTime.of(hour, minute, second);
		} catch (NumberFormatException ex) {
			return null;
		}
	}



	private void assignTo(Holiday holiday, Element el) {
		// TODO:  not implemented!
	}


	private Element serialize(String name, String value) {
		Element ret = createElement(name);
		// A null value still produces the element, just empty, so ServiceName, UserName and
		// Timezone are always present in the output.
		if (value != null) {
			DOMUtil.setChildText(ret, value);
		}
		return ret;
	}


	/**
	 * ScheduleInfo オブジェクトをシリアライズ
	 *
	 * @param  doc  ドキュメント
	 * @param  info  ScheduleInfo
	 * @return  (prefix? prefix:ScheduleInfo):ScheduleInfo Element
	 */
	public synchronized Element serialize(Document doc, ScheduleInfo info) {
		// Swaps in the caller's document only for this call and restores the previous one in
		// finally, even if serialization throws. The lock stops other calls from seeing the
		// swapped document.
		Document temp = _doc;
		_doc = doc;
		try {
			return serialize(info);
		}
		finally {
			_doc = temp;
		}
	}

	/**
	 * ScheduleInfo オブジェクトをシリアライズ
	 *
	 * @param  info  ScheduleInfo
	 * @return  (prefix? prefix:ScheduleInfo):ScheduleInfo Element
	 */
	public synchronized Element serialize(ScheduleInfo info) {
		Element el = createElement(E_SCHEDULE_INFO);
		// The namespace declaration is added as a plain attribute, so it appears when the element
		// is written out as text.
		if (_prefix == null) {
			el.setAttribute("xmlns", NSURI);
		}
		else {
			el.setAttribute("xmlns:" + _prefix, NSURI);
		}
		el.setAttribute(A_ID, info.getID());
		{
			int n = info.getRestartAction();
			// Zero is omitted, which matches parse's default of 0 when the attribute is absent, so
			// the value round-trips.
			if (n != 0) {
				el.setAttribute(A_RESTART_ACTION, Integer.toString(n));
			}
		}
		el.appendChild(serialize(E_SERVICENAME, info.getServicename()));
		el.appendChild(serialize(E_USERNAME, info.getUsername()));
		el.appendChild(serialize(E_START, serializeDate(info.getStart().getTime())));

		if (info.getRepeat() != null) {
			ScheduleRepeat repeat = info.getRepeat();
			Element elRepeat = createElement(E_REPEAT);
			elRepeat.setAttribute(A_TYPE, repeat.getRepeaterType().marshall());

			// An interval repeat writes Interval and the optional valid-time window. Every other
			// repeater type writes an Iterator bit string plus a Kicktime.
			if (RepeaterType.INTERVAL.equals(repeat.getRepeaterType())) {
				elRepeat.appendChild(serialize(E_INTERVAL, Long.toString(repeat.getInterval())));

				LocalTime vs = repeat.getValidTimeStart();
				if (vs != null) {
					elRepeat.appendChild(
						serialize(
							E_VALID_TIME_START,
							serializeLocalTime(vs)
						)
					);
				}

				LocalTime ve = repeat.getValidTimeEnd();
				if (ve != null) {
					elRepeat.appendChild(
						serialize(
							E_VALID_TIME_END,
							serializeLocalTime(ve)
						)
					);
				}
			}
			else {
				Element elIterator = serialize(E_ITERATOR, BitSetSerializer.unparse(repeat.getIterator()));
				elIterator.setAttribute(A_TYPE, repeat.getIteratorType().marshall());
				elRepeat.appendChild(elIterator);

				elRepeat.appendChild(serialize(E_KICKTIME, serializeLocalTime(repeat.getKickTime())));
			}

			el.appendChild(elRepeat);
		}

		if (info.getLifetime() != null) {
			ScheduleLifetime lifetime = info.getLifetime();
			Element elLifetime = createElement(E_LIFETIME);
			elLifetime.setAttribute(A_TYPE, lifetime.getType().marshall());

			if (LifetimeType.COUNT.equals(lifetime.getType())) {
				elLifetime.appendChild(serialize(E_COUNT, Long.toString(lifetime.getCount())));
			}
			else {
				elLifetime.appendChild(serialize(E_DATE, serializeDate(lifetime.getTime())));
			}

			el.appendChild(elLifetime);
		}

		// A named holiday takes precedence, and its type is "name". The "specific" form is written
		// only when no name is set. In both cases, HolidayAction must be non-null.
		if (info.getHolidayName() != null) {
			Element elHoliday = createElement(E_HOLIDAY);
			elHoliday.setAttribute(A_TYPE, "name");
			elHoliday.setAttribute(A_ACTION, info.getHolidayAction().marshall());
			elHoliday.setAttribute(A_NAME, info.getHolidayName());
			assignTo(info.getHoliday(), elHoliday);

			el.appendChild(elHoliday);
		}
		else if (info.getHoliday() != null) {
			Element elHoliday = createElement(E_HOLIDAY);
			elHoliday.setAttribute(A_TYPE, "specific");
			elHoliday.setAttribute(A_ACTION, info.getHolidayAction().marshall());
			assignTo(info.getHoliday(), elHoliday);

			el.appendChild(elHoliday);
		}

		el.appendChild(serialize(E_MONTHLY_INDEX, info.getMonthlyIndex().marshall()));

		el.appendChild(serialize(E_TIMEZONE, serializeTimezone(info.getTimeZone())));

		return el;
	}



	/**
	 * Element から ScheduleInfo を復元します。
	 * ID、ユーザ名、開始日のいずれかがない場合は null を返します。
	 */
	public synchronized ScheduleInfo parse(Element el) {
		// getAttribute returns an empty string, not null, when the attribute is missing, hence the
		// length test.
		String id = el.getAttribute(A_ID);
		if (id.length() == 0) {
			// IDがない場合は無効
			return null;
		}

		int restartAction = 0;
		// A missing or non-numeric restartAction falls back to 0.
		if (el.getAttributeNode(A_RESTART_ACTION) != null) {
			try {
				restartAction = Integer.parseInt(el.getAttribute(A_RESTART_ACTION));
			} catch (NumberFormatException ex) {
				restartAction = 0;
			}
		}

		String service = null;
		String username = null;
		Date start = null;
		ScheduleRepeat repeat = null;
		ScheduleLifetime lifetime = null;
		Holiday holiday = null;
		String holidayname = null;
		ScheduleInfo.HolidayAction ha = null;
		ScheduleInfo.MonthlyIndex mi  = null;
		TimeZone timezone = null;

		// Unrecognised children are ignored. If a child name repeats, the last occurrence wins
		// because each branch overwrites its variable.
		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)node;
				if (isTarget(child, E_SERVICENAME)) {
					service = DOMUtil.getChildText(child);
				}
				else if (isTarget(child, E_USERNAME)) {
					username = DOMUtil.getChildText(child);
				}
				else if (isTarget(child, E_START)) {
					start = parseDate(DOMUtil.getChildText(child));
				}
				else if (isTarget(child, E_REPEAT)) {
					repeat = parseRepeat(child);
				}
				else if (isTarget(child, E_LIFETIME)) {
					lifetime = parseLifetime(child);
				}
				else if (isTarget(child, E_HOLIDAY)) {
					String type = child.getAttribute(A_TYPE);
					// Any type other than "name", including a missing type attribute (empty
					// string), is handled as a specific holiday.
					if (type.equals("name")) {
						holidayname = child.getAttribute(A_NAME);
					}
					else {
						holiday = parseHoliday(child);
					}

					ha = ScheduleInfo.HolidayAction.unmarshall(child.getAttribute(A_ACTION));
				}
				else if (isTarget(node, E_MONTHLY_INDEX)) {
					mi = ScheduleInfo.MonthlyIndex.unmarshall(DOMUtil.getChildText(child));
				}
				else if (isTarget(child, E_TIMEZONE)) {
					timezone = parseTimeZone(DOMUtil.getChildText(child));
				}
			}
		}        // child loop

		//  ユーザ名または開始日がないのは無効
		if (username == null || start == null) {
			return null;
		}

		ScheduleInfo info = null;
		// A Lifetime is used only together with a Repeat. When the repeat is absent or failed to
		// parse, any parsed lifetime is dropped.
		if (repeat != null) {
			info = new ScheduleInfo(username, new ScheduleStart(start), repeat, lifetime);
		}
		else {
			info = new ScheduleInfo(username, new ScheduleStart(start));
		}
		info.setID(id);
		info.setRestartAction(restartAction);

		// An empty ServiceName element leaves the service name unset instead of setting "".
		if (service != null  &&  service.length() > 0) {
			info.setServicename(service);
		}

		// Holiday settings are applied only when an action was parsed. A name beats a specific
		// holiday, mirroring the order in serialize.
		if (ha != null) {
			if (holidayname != null) {
				info.setHoliday(holidayname, ha);
			}
			else if (holiday != null) {
				info.setHoliday(holiday, ha);
			}
		}

		if (mi != null) {
			info.setMonthlyIndex(mi);
		}

		if (timezone != null) {
			info.setTimeZone(timezone);
		}

		return info;
	}




	private ScheduleRepeat parseRepeat(Element el) {
		RepeaterType rt = RepeaterType.unmarshall(el.getAttribute(A_TYPE));
		// An unknown or missing type attribute falls through to the final branch and yields null,
		// so the schedule is rebuilt without repetition.
		if (RepeaterType.INTERVAL.equals(rt)) {
			Element elInterval = DOMUtil.getChildNS(el, NSURI, E_INTERVAL);
			if (elInterval == null) return null;

			Element elVS = DOMUtil.getChildNS(el, NSURI, E_VALID_TIME_START);
			Element elVE = DOMUtil.getChildNS(el, NSURI, E_VALID_TIME_END);

			try {
				// A non-numeric interval makes the whole repeat null. A malformed valid-time value
				// becomes null instead, leaving that side of the window unset.
				ScheduleRepeat ret = new ScheduleRepeat(Long.parseLong(DOMUtil.getChildText(elInterval)));

				LocalTime vs = (elVS == null) ? null : parseLocalTime(DOMUtil.getChildText(elVS));
				LocalTime ve = (elVE == null) ? null : parseLocalTime(DOMUtil.getChildText(elVE));
				ret.setValidTime(vs, ve);

				return ret;
			}
			catch (NumberFormatException ex) {
				return null;
			}
		}
		else if (RepeaterType.ITERATOR.equals(rt)) {
			Element elIterator = DOMUtil.getChildNS(el, NSURI, E_ITERATOR);
			Element elKicktime = DOMUtil.getChildNS(el, NSURI, E_KICKTIME);
			if (elIterator == null  ||  elKicktime == null) return null;

			IteratorType it = IteratorType.unmarshall(elIterator.getAttribute(A_TYPE));
			BitSet bitset = BitSetSerializer.parse(DOMUtil.getChildText(elIterator));
			LocalTime kicktime = parseLocalTime(DOMUtil.getChildText(elKicktime));
			// All three parts are required. A failure in any one discards the repeat.
			if (it == null || bitset == null || kicktime == null) return null;

			ScheduleRepeat ret = new ScheduleRepeat(it, kicktime);
			if (IteratorType.MONTHLY.equals(it)) {
				// Each set bit index is passed on as a day. For example, bits {1,15} on a monthly
				// iterator call setMonthly(1) and setMonthly(15). bitset.length() stops after the
				// highest set bit.
				for (int i = 0; i < bitset.length(); i++) {
					if (bitset.get(i)) {
						ret.setMonthly(i);
					}
				}
			}
			else {
				for (int i = 0; i < bitset.length(); i++) {
					if (bitset.get(i)) {
						ret.setWeekly(i);
					}
				}
			}

			return ret;
		}
		else {
			return null;
		}
	}


	private ScheduleLifetime parseLifetime(Element el) {
		LifetimeType type = LifetimeType.unmarshall(el.getAttribute(A_TYPE));
		// An unrecognised lifetime type yields null, which leaves the lifetime unset.
		if (type == null) {
			return null;
		}
		if (type.equals(LifetimeType.COUNT)) {
			Element child = DOMUtil.getChildNS(el, NSURI, E_COUNT);
			if (child == null) return null;

			try {
				// A count that is not a valid long yields null rather than an exception.
				return new ScheduleLifetime(Long.parseLong(DOMUtil.getChildText(child)));
			}
			catch (NumberFormatException ex) {
				return null;
			}
		}
		else {
			// Any type other than COUNT is read as an end date in the shared yyyy-MM-dd'T'HH:mm:ss
			// format. An unparsable date yields null.
			Element child = DOMUtil.getChildNS(el, NSURI, E_DATE);
			if (child == null) return null;

			Date date = parseDate(DOMUtil.getChildText(child));
			if (date == null) return null;
			return new ScheduleLifetime(date);
		}
	}


	private Holiday parseHoliday(Element el) {
		// TODO:  not implemented!
		return null;
	}
}
