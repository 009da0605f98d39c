/*
 * Holds one schedule entry: its ScheduleInfo settings, creation, last-run and next-run timestamps,
 * a Status, counters of runs and skips, and an optional payload object. An entry is built from a
 * ready ScheduleInfo, from three short text specs (start, repeat, lifetime) that parse turns into
 * a ScheduleInfo, or from an XML file that fileInit reads in the same element layout serializeXML
 * writes. calcNextExecDatetime finds the next run time from the lifetime limit, the repeat kind (a
 * fixed interval or a weekly/monthly day bitset with a kick time) and an optional holiday calendar
 * with a skip, plus or minus action. execute advances the last run to the planned next run,
 * updates a counter, plans again, and then either retires the entry through its ScheduleManager or
 * saves it and puts it on the manager's execution queue. A main method replays lines from a test
 * file against calcNextExecDatetime and prints the results.
 */
package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.jobscheduler.Logger;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.lang.time.DateUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ScheduleItem
{

	/**
	 * Closed set of six shared instances with a private constructor, so code such as pause and
	 * resume can compare statuses with == as well as equals; marshall and unmarshall round-trip an
	 * instance through its name text.
	 */
	public static final class Status
	{
		public static final Status NONE = new Status("None");
		public static final Status SCHEDULED = new Status("Scheduled");
		public static final Status PAUSED = new Status("Paused");
		public static final Status VALID = new Status("Valid");
		public static final Status DONE = new Status("Done");
		public static final Status REMOVED = new Status("Removed");

		private String _name;
		private Status(final String name)
		{
			_name = name;
		}

		public String marshall()
		{
			return _name;
		}

		/**
		 * Matches the text exactly and case-sensitively against each constant's name; null input
		 * and unknown text both give null, which fileInit turns into SCHEDULED.
		 */
		public static Status unmarshall(final String s)
		{
			if (s == null)
			{
				return null;
			}

			if (s.equals(NONE.marshall()))
			{
				return NONE;
			}
			else if (s.equals(SCHEDULED.marshall()))
			{
				return SCHEDULED;
			}
			else if (s.equals(PAUSED.marshall()))
			{
				return PAUSED;
			}
			else if (s.equals(VALID.marshall()))
			{
				return VALID;
			}
			else if (s.equals(DONE.marshall()))
			{
				return DONE;
			}
			else if (s.equals(REMOVED.marshall()))
			{
				return REMOVED;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString()
		{
			return new StringBuilder(64).append("Status(").append(_name).append(')').toString();
		}

	}

	/**
	 * Username stored by parse, since the text specs it reads carry no user.
	 */
	public static final String USERNAME_UNKNOWN = "$unknown$";

	private ScheduleManager _manager = null;
	/**
	 * Defaults to the moment the object is built; parse uses it as the base of a "+" relative
	 * start and as the start of a time-of-day spec, and fileInit overwrites it from the file.
	 */
	private Date _createdDatetime = new Date();
	private ScheduleInfo _info = null;
	/**
	 * Null means the entry has never run; calcNextExecDatetime then starts its search from the
	 * schedule start instead of from a previous run.
	 */
	private Date _lastExecDatetime = null;
	private Date _nextExecDatetime = null;
	/**
	 * Starts as NONE; the info and text constructors move it to VALID, fileInit reads it from the
	 * file, and execute sets DONE once no further run exists.
	 */
	private Status _status = Status.NONE;
	private long _execCount = 0L;		// number of executions
	private long _skipCount = 0L;		// number of skips
	/**
	 * Free payload; serializeXML writes it only when it implements IScheduleSerializer, and clean
	 * only acts on it when it is a SchedulerAction.
	 */
	private Object _param = null;

	/**
	 * Takes no ScheduleInfo and does not check the manager, so _info stays null until fileInit
	 * fills it; only the test harness below uses it.
	 */
	private ScheduleItem(final ScheduleManager manager)
	{
		_manager = manager;
	}

	/**
	 * Wraps an already built ScheduleInfo without inspecting it and marks the entry VALID; a null
	 * manager is rejected because execute and getHoliday call through it.
	 */
	ScheduleItem(final ScheduleManager manager, final ScheduleInfo info)
		throws IllegalArgumentException
	{
		 if (manager == null)
		 {
		 	throw new IllegalArgumentException();
		 }

		 _manager = manager;

		_info = info;
		_status = Status.VALID;
	}

	/**
	 * Builds the ScheduleInfo from text specs; parse throws IllegalArgumentException on any
	 * malformed part, so a constructed entry always has _info set.
	 */
	ScheduleItem(final ScheduleManager manager, final String start, final String repeat, final String lifetime)
		throws IllegalArgumentException
	{
		if (manager == null)
		{
			throw new IllegalArgumentException();
		}

		_manager = manager;
		parse(start, repeat, lifetime);
	}

	/**
	 * Restores an entry from XML; fileInit throws IllegalArgumentException for any missing,
	 * duplicated or unreadable element.
	 */
	ScheduleItem(final ScheduleManager manager, final String filename)
		throws IllegalArgumentException
	{
		if (manager == null)
		{
			throw new IllegalArgumentException();
		}

		_manager = manager;
		fileInit(filename);
	}

	/**
	 * Reads the scheduleItem XML layout; every failure inside, including checked exceptions from
	 * parsing, class loading and reflection, is rethrown as IllegalArgumentException carrying only
	 * the cause's message. Required children are created, info (with username, start and
	 * timezone), lastExec, nextExec, execCount and skipCount; servicename, repeat, lifetime,
	 * holiday, monthlyIndex, restartAction, status and param are optional.
	 */
	private void fileInit(final String filename)
	{
		try
		{
			// The parser class is named explicitly, and the two SAX features below turn off
			// resolution of external general and parameter entities declared in the document.
			final SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document doc = builder.build(filename);
			final Element rootElem = doc.getRootElement();
			// Any other root element name is rejected before reading children.
			if (!rootElem.getName().equals("scheduleItem"))
			{
				throw new IllegalArgumentException();
			}

			// Exactly one created element is required; both zero and duplicates are rejected, and
			// a value that deserializes to null is rejected too.
			List nl = rootElem.getChildren("created");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			_createdDatetime = ScheduleSerialize.deserializeDate( (Element)nl.get(0));
			if (_createdDatetime == null)
			{
				throw new IllegalArgumentException();
			}

			nl = rootElem.getChildren("info");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			final Element infoElem = (Element)nl.get(0);

			// Optional; when several servicename elements exist the first one is used, and when
			// none exists ScheduleInfo keeps its own default because setServicename is skipped
			// below.
			String servicename = null;
			nl = infoElem.getChildren("servicename");
			if (nl != null && nl.size() >= 1)
			{
				servicename = ScheduleSerialize.deserializeString( (Element)nl.get(0));
			}

			nl = infoElem.getChildren("username");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			// Username is taken as raw element text rather than through ScheduleSerialize, and
			// empty text is rejected.
			final String username = ( (Element)nl.get(0)).getText();
			if (username == null || username.length() == 0)
			{
				throw new IllegalArgumentException();
			}

			nl = infoElem.getChildren("start");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			// Unlike created, the start date is not checked for null before it is wrapped in
			// ScheduleStart.
			final Date date = ScheduleSerialize.deserializeDate( (Element)nl.get(0));
			final ScheduleStart start = new ScheduleStart(date);

			ScheduleRepeat repeat = null;
			ScheduleLifetime lifetime = null;

			// A missing repeat element, or more than one, leaves repeat null, which makes the
			// entry a one-shot run at its start time.
			nl = infoElem.getChildren("repeat");
			if (nl != null && nl.size() == 1)
			{
				final Element repeatElem = (Element)nl.get(0);

				nl = repeatElem.getChildren("repeaterType");
				if (nl == null || nl.size() != 1)
				{
					throw new IllegalArgumentException();
				}

				// An unrecognised repeaterType text is rejected rather than treated as a one-shot.
				final ScheduleRepeat.RepeaterType rtype = ScheduleRepeat.RepeaterType.unmarshall(( (Element)nl.get(0)).getText());
				if (rtype == null)
				{
					throw new IllegalArgumentException();
				}

				// Interval repeats store the step in seconds (calcNextExecDatetime multiplies it
				// by 1000) plus an optional valid time-of-day window; either window bound may be
				// absent and is then passed as null.
				if (ScheduleRepeat.RepeaterType.INTERVAL.equals(rtype))
				{
					nl = repeatElem.getChildren("interval");
					if (nl == null || nl.size() != 1)
					{
						throw new IllegalArgumentException();
					}

					repeat = new ScheduleRepeat(ScheduleSerialize.deserializeLong( (Element)nl.get(0)));
					LocalTime validstart = null;
					LocalTime validend = null;

					nl = repeatElem.getChildren("validTimeStart");
					if (nl != null && nl.size() >= 1)
					{
						validstart = ScheduleSerialize.deserializeLocalTime( (Element)nl.get(0));
					}

					nl = repeatElem.getChildren("validTimeEnd");
					if (nl != null && nl.size() >= 1)
					{
						validend = ScheduleSerialize.deserializeLocalTime( (Element)nl.get(0));
					}

					repeat.setValidTime(validstart, validend);
				}
				else if (ScheduleRepeat.RepeaterType.ITERATOR.equals(rtype))
				{
					// Iterator repeats need all three of iteratorType, iterator bitset and
					// kickTime; the bitset text is decoded by the SOAP BitSet serializer, the same
					// one serializeXML encodes with.
					nl = repeatElem.getChildren("iteratorType");
					if (nl == null || nl.size() != 1)
					{
						throw new IllegalArgumentException();
					}

					final ScheduleRepeat.IteratorType itype = ScheduleRepeat.IteratorType.unmarshall(( (Element)nl.get(0)).getText());

					nl = repeatElem.getChildren("iterator");
					if (nl == null || nl.size() != 1)
					{
						throw new IllegalArgumentException();
					}

					final BitSet bitset = com.pelvonia.asteria.soap.serializer.BitSet.parse( ( (Element)nl.get(0)).getText());

					nl = repeatElem.getChildren("kickTime");
					if (nl == null || nl.size() != 1)
					{
						throw new IllegalArgumentException();
					}

					final LocalTime kickTime = ScheduleSerialize.deserializeLocalTime( (Element)nl.get(0));
					repeat = new ScheduleRepeat(itype, kickTime);
					repeat.setIterator(bitset);
				}
			}

			// Lifetime is optional; a lifetimeType that is neither DATE nor COUNT leaves lifetime
			// null, meaning no end.
			nl = infoElem.getChildren("lifetime");
			if (nl != null && nl.size() == 1)
			{
				final Element lifetimeElem = (Element)nl.get(0);

				nl = lifetimeElem.getChildren("lifetimeType");
				if (nl == null || nl.size() != 1)
				{
					throw new IllegalArgumentException();
				}

				// No null check here: an unknown type simply matches neither branch below.
				final ScheduleLifetime.LifetimeType ltype = ScheduleLifetime.LifetimeType.unmarshall(( (Element)nl.get(0)).getText());

				if (ScheduleLifetime.LifetimeType.DATE.equals(ltype))
				{
					nl = lifetimeElem.getChildren("date");
					if (nl == null || nl.size() != 1)
					{
						throw new IllegalArgumentException();
					}

					lifetime = new ScheduleLifetime(ScheduleSerialize.deserializeDate( (Element)nl.get(0)));
				}
				else if (ScheduleLifetime.LifetimeType.COUNT.equals(ltype))
				{
					nl = lifetimeElem.getChildren("count");
					if (nl == null || nl.size() != 1)
					{
						throw new IllegalArgumentException();
					}

					lifetime = new ScheduleLifetime(ScheduleSerialize.deserializeLong( (Element)nl.get(0)));
				}
			}

			// The ID comes from the root's id attribute rather than a child element, and an empty
			// ID is rejected after it is set.
			_info = new ScheduleInfo(username, start, repeat, lifetime);
			_info.setID(rootElem.getAttributeValue("id"));
			if (_info.getID().length() == 0)
			{
				throw new IllegalArgumentException();
			}

			if (servicename != null)
			{
				_info.setServicename(servicename);
			}

			// A holiday element is applied only when its type is "name" or "specific" and its
			// action attribute parses; otherwise it is ignored without error.
			nl = infoElem.getChildren("holiday");
			if (nl != null && nl.size() == 1)
			{
				final Element holidayElem = (Element)nl.get(0);
				final String typeStr = holidayElem.getAttributeValue("type");
				final ScheduleInfo.HolidayAction haction = ScheduleInfo.HolidayAction.unmarshall(holidayElem.getAttributeValue("action"));

				// "name" stores only a calendar name that getHoliday later resolves through the
				// manager, while "specific" loads a full Holiday definition from the element's own
				// content.
				if (typeStr != null && (typeStr.equals("name") || typeStr.equals("specific")) && haction != null)
				{
					if (typeStr.equals("name"))
					{
						_info.setHoliday(holidayElem.getAttributeValue("name"), haction);
					}
					else
					{
						final Holiday h = new Holiday();
						h.loadXML(holidayElem);
						_info.setHoliday(h, haction);
					}
				}
			}

			// Unknown monthlyIndex text is ignored, so ScheduleInfo keeps whatever index it
			// already had.
			nl = infoElem.getChildren("monthlyIndex");
			if (nl != null && nl.size() == 1)
			{
				final ScheduleInfo.MonthlyIndex mindex = ScheduleInfo.MonthlyIndex.unmarshall( ( (Element)nl.get(0)).getText());
				if (mindex != null)
				{
					_info.setMonthlyIndex(mindex);
				}
			}

			nl = infoElem.getChildren("restartAction");
			if (nl != null && nl.size() == 1)
			{
				// Read as a long and narrowed to int, so values outside the int range wrap.
				_info.setRestartAction((int)ScheduleSerialize.deserializeLong( (Element)nl.get(0)));
			}

			// The timezone is required because all calendar arithmetic in calcNextExecDatetime
			// runs in this zone.
			nl = infoElem.getChildren("timezone");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			_info.setTimeZone(ScheduleSerialize.deserializeTimeZone( (Element)nl.get(0)));

			nl = rootElem.getChildren("lastExec");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			_lastExecDatetime = ScheduleSerialize.deserializeDate( (Element)nl.get(0));

			nl = rootElem.getChildren("nextExec");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			_nextExecDatetime = ScheduleSerialize.deserializeDate( (Element)nl.get(0));

			// A missing or unrecognised status falls back to SCHEDULED, so a loaded entry is
			// schedulable by default.
			nl = rootElem.getChildren("status");
			if (nl != null && nl.size() == 1)
			{
				_status = Status.unmarshall(ScheduleSerialize.deserializeString( (Element)nl.get(0)));
				if (_status == null)
				{
					_status = Status.SCHEDULED;
				}
			}
			else
			{
				_status = Status.SCHEDULED;
			}

			nl = rootElem.getChildren("execCount");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			_execCount = ScheduleSerialize.deserializeLong( (Element)nl.get(0));

			nl = rootElem.getChildren("skipCount");
			if (nl == null || nl.size() != 1)
			{
				throw new IllegalArgumentException();
			}

			_skipCount = ScheduleSerialize.deserializeLong( (Element)nl.get(0));

			// The param element names a class through its class attribute; that class must have a
			// public unmarshall(Element) method, invoked with a null target so it must be static,
			// and its return value becomes _param. serializeXML writes the matching attribute and
			// calls marshall(Element).
			nl = rootElem.getChildren("param");
			if (nl != null && nl.size() == 1)
			{
				final Element paramElem = (Element)nl.get(0);
				final Class cl = Class.forName(paramElem.getAttributeValue("class"));
				final Class[] paramTypes = new Class[1];
				paramTypes[0] = Element.class;
				final Method method = cl.getMethod("unmarshall", paramTypes);
				final Object[] params = new Object[1];
				params[0] = paramElem;
				_param = method.invoke(null, params);
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Synchronized so the snapshot is consistent with execute, which updates the same fields under
	 * the same lock. Writes elements in the layout fileInit expects, with ID as an attribute of
	 * the root and the schedule settings nested under info.
	 */
	synchronized Document serializeXML() throws Exception
	{
		final Element rootElem = new Element("scheduleItem");
		final Document doc = new Document(rootElem);
		rootElem.setAttribute("id", _info.getID());
		ScheduleSerialize.serializeDate("created", _createdDatetime, rootElem);
		final Element infoElem = new Element("info");
		rootElem.addContent(infoElem);
		ScheduleSerialize.serializeString("servicename", _info.getServicename(), infoElem);
		ScheduleSerialize.serializeString("username", _info.getUsername(), infoElem);
		ScheduleSerialize.serializeDate("start", _info.getStart().getTime(), infoElem);
		if (_info.getRepeat() != null)
		{
			final Element repeatElem = new Element("repeat");
			infoElem.addContent(repeatElem);
			final Element repeaterTypeElem = new Element("repeaterType");
			repeatElem.addContent(repeaterTypeElem);
			repeaterTypeElem.setText(_info.getRepeat().getRepeaterType().marshall());
			// Any repeater type other than INTERVAL is written with the iterator fields, matching
			// the ITERATOR branch of fileInit.
			if (ScheduleRepeat.RepeaterType.INTERVAL.equals(_info.getRepeat().getRepeaterType()))
			{
				ScheduleSerialize.serializeLong("interval", _info.getRepeat().getInterval(), repeatElem);
				ScheduleSerialize.serializeLocalTime("validTimeStart", _info.getRepeat().getValidTimeStart(), repeatElem);
				ScheduleSerialize.serializeLocalTime("validTimeEnd", _info.getRepeat().getValidTimeEnd(), repeatElem);
			}
			else
			{
				final Element iteratorTypeElem = new Element("iteratorType");
				repeatElem.addContent(iteratorTypeElem);
				iteratorTypeElem.setText(_info.getRepeat().getIteratorType().marshall());
				final Element iteratorElem = new Element("iterator");
				repeatElem.addContent(iteratorElem);
				iteratorElem.setText(com.pelvonia.asteria.soap.serializer.BitSet.unparse(_info.getRepeat().getIterator()));
				ScheduleSerialize.serializeLocalTime("kickTime", _info.getRepeat().getKickTime(), repeatElem);
			}
		}

		if (_info.getLifetime() != null)
		{
			final Element lifetimeElem = new Element("lifetime");
			infoElem.addContent(lifetimeElem);
			final Element lifetimeTypeElem = new Element("lifetimeType");
			lifetimeElem.addContent(lifetimeTypeElem);
			lifetimeTypeElem.setText(_info.getLifetime().getType().marshall());
			// A non-COUNT lifetime is written as a date element, which fileInit reads back under
			// the DATE type.
			if (ScheduleLifetime.LifetimeType.COUNT.equals(_info.getLifetime().getType()))
			{
				ScheduleSerialize.serializeLong("count", _info.getLifetime().getCount(), lifetimeElem);
			}
			else
			{
				ScheduleSerialize.serializeDate("date", _info.getLifetime().getTime(), lifetimeElem);
			}
		}

		// When both a name and an inline Holiday are present, the name wins and the inline
		// definition is not written; a missing action is written as an empty attribute value.
		if (_info.getHoliday() != null || _info.getHolidayName() != null)
		{
			final Element holidayElem = new Element("holiday");
			infoElem.addContent(holidayElem);
			holidayElem.setAttribute("type", (_info.getHolidayName() != null) ? "name" : "specific");
			if (_info.getHolidayAction() != null)
			{
				holidayElem.setAttribute("action", _info.getHolidayAction().marshall());
			}
			else
			{
				holidayElem.setAttribute("action", "");
			}

			if (_info.getHolidayName() != null)
			{
				holidayElem.setAttribute("name", _info.getHolidayName());
			}
			else
			{
				_info.getHoliday().saveXML(holidayElem);
			}
		}

		// Written unconditionally, so getMonthlyIndex must not return null at this point.
		final Element monthlyIndexElem = new Element("monthlyIndex");
		infoElem.addContent(monthlyIndexElem);
		monthlyIndexElem.setText(_info.getMonthlyIndex().marshall());

		ScheduleSerialize.serializeLong("restartAction", _info.getRestartAction(), infoElem);
		ScheduleSerialize.serializeTimeZone("timezone", _info.getTimeZone(), infoElem);

		ScheduleSerialize.serializeDate("lastExec", _lastExecDatetime, rootElem);
		ScheduleSerialize.serializeDate("nextExec", _nextExecDatetime, rootElem);
		ScheduleSerialize.serializeString("status", _status.marshall(), rootElem);
		ScheduleSerialize.serializeLong("execCount", _execCount, rootElem);
		ScheduleSerialize.serializeLong("skipCount", _skipCount, rootElem);

		// Payloads that do not implement IScheduleSerializer are not written, so they are absent
		// after a reload through fileInit.
		if (_param != null && _param instanceof IScheduleSerializer)
		{
			final Element paramElem = new Element("param");
			rootElem.addContent(paramElem);
			paramElem.setAttribute("class", _param.getClass().getName());
			( (IScheduleSerializer)_param).marshall(paramElem);
		}

		return doc;
	}

	/**
	 * Grammar of the three specs: start is "+time" (offset from creation), "D"/"d" plus
	 * "yyyy-MM-ddTHH:mm:ss" (absolute, in UTC) or a bare time of day; repeat is empty (once),
	 * "+time" (interval), digits such as "1|15" (monthly days) or names such as "Mon|Fri"
	 * (weekly); lifetime is empty, "+time" (offset from start), "C"/"c" plus a count, or "D"/"d"
	 * plus a date-time. It returns true or throws IllegalArgumentException; nothing else.
	 */
	private boolean parse(final String start, final String repeat, final String lifetime)
		throws IllegalArgumentException
	{
		boolean bLocalTime = false;
		LocalTime localtime = null;
		ScheduleStart ostart = null;
		ScheduleRepeat orepeat = null;
		ScheduleLifetime olifetime = null;

		// A start spec is mandatory; the switch below reads its first character.
		if (start == null || start.length() == 0)
		{
			throw new IllegalArgumentException();
		}

		switch ( (int)start.charAt(0))
		{
		case (int)'+':
			// The offset is the millisecond value of the parsed time-of-day, added to the creation
			// instant; "+1:30" parses as 0:01:30.
			ostart = new ScheduleStart(new Date(parseTime(start.substring(1)).getTime() + _createdDatetime.getTime()));
			break;
		case (int)'D':
		case (int)'d':
			// Absolute dates go through parseDatetime with UTC, which does not need _info, still
			// null at this point.
			ostart = new ScheduleStart(parseDatetime(start.substring(1)));
			break;
		default:
			// A bare time of day starts the schedule at creation and keeps the time to become the
			// iterator's kick time below.
			ostart = new ScheduleStart(_createdDatetime);
			localtime = parseLocaltime(start);
		}

		// A time-of-day start only makes sense with a weekly or monthly iterator, so combining it
		// with no repeat or an interval repeat is rejected.
		if (repeat == null || repeat.length() == 0)
		{
			if (localtime != null)
			{
				throw new IllegalArgumentException();
			}
		}
		else if (repeat.charAt(0) == (int)'+')
		{
			if (localtime != null)
			{
				throw new IllegalArgumentException();
			}

			// The millisecond value of the parsed time divided by 1000 becomes the interval in
			// seconds, e.g. "+1:0:0" gives 3600.
			orepeat = new ScheduleRepeat(parseTime(repeat.substring(1)).getTime() / 1000L);
		}
		else
		{
			if (localtime == null)
			{
				// Without a time-of-day spec the kick time is taken from the start instant, read
				// in the JVM default time zone because the schedule's own zone is not set yet.
				final Calendar cal = Calendar.getInstance();
				cal.setTime(ostart.getTime());
				localtime = new LocalTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			}

			// A leading digit selects a monthly day list; anything else is read as weekday names,
			// whose parser rejects unknown words.
			if (isNumberChar(repeat.charAt(0)))
			{
				orepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, localtime);
				orepeat.setIterator(parseMonthly(repeat));
			}
			else
			{
				orepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.WEEKLY, localtime);
				orepeat.setIterator(parseWeekly(repeat));
			}

			// ScheduleRepeat's own iterator check is the last gate, after both parsers have
			// accepted their tokens.
			if (!orepeat.isValidIterator())
			{
				throw new IllegalArgumentException();
			}
		}

		// An empty lifetime means the schedule never expires on its own.
		if (lifetime == null || lifetime.length() == 0)
		{
			; // null is valid oparam
		}
		else
		{
			switch ( (int)lifetime.charAt(0))
			{
			case (int)'+':
				// A "+" lifetime is measured from the schedule start, not from creation.
				olifetime = new ScheduleLifetime(new Date(ostart.getTime().getTime() + parseTime(lifetime.substring(1)).getTime()));
				break;
			case (int)'C':
			case (int)'c':
				// The count is compared against the run counter in calcNextExecDatetime;
				// parseCount accepts any long, including zero or negative values.
				olifetime = new ScheduleLifetime(parseCount(lifetime.substring(1)));
				break;
			case (int)'D':
			case (int)'d':
				olifetime = new ScheduleLifetime(parseDatetime(lifetime.substring(1)));
				break;
			default:
				throw new IllegalArgumentException();

			}

			// A DATE lifetime earlier than the start is rejected; an equal instant is accepted.
			if (ScheduleLifetime.LifetimeType.DATE.equals(olifetime.getType()) && olifetime.getTime().getTime() < ostart.getTime().getTime())
			{
				throw new IllegalArgumentException();
			}
		}

		// Parsed entries have no real user, so the placeholder username is stored and the status
		// moves to VALID.
		_info = new ScheduleInfo(USERNAME_UNKNOWN, ostart, orepeat, olifetime);
		_status = Status.VALID;
		return true;
	}

	/**
	 * Recomputes from the stored last run and run count; with no previous run the search starts
	 * from the schedule start.
	 */
	Date setNextExecDatetime()
	{
		_nextExecDatetime = calcNextExecDatetime();
		return _nextExecDatetime;
	}

	/**
	 * Uses the given last run instead of the stored one and the current clock as now, keeping the
	 * stored run count.
	 */
	Date setNextExecDatetime(final Date lastExecDatetime)
	{
		_nextExecDatetime = calcNextExecDatetime(new Date(), lastExecDatetime, _execCount, true);
		return _nextExecDatetime;
	}

	private Date calcNextExecDatetime()
	{
		return calcNextExecDatetime(new Date(), _lastExecDatetime, _execCount);
	}

	private Date calcNextExecDatetime(final Date nowDatetime, final Date lastExecDatetime, final long execCount)
	{
		return calcNextExecDatetime(nowDatetime, lastExecDatetime, execCount, (lastExecDatetime == null));
	}

	/**
	 * Returns null when the lifetime date has passed, when a count lifetime is used up (count <=
	 * execCount), or when the found time lies past the lifetime date. Otherwise it takes one of
	 * three paths: an interval search over days and a time grid, an iterator loop over weekly or
	 * monthly days, or a one-shot at the start time. The holiday calendar is resolved only when a
	 * holiday action is set.
	 */
	private Date calcNextExecDatetime(final Date nowDatetime, Date lastExecDatetime, final long execCount, final boolean bfirst)
	{
		final long now = nowDatetime.getTime();
		if (_info.getLifetime() != null)
		{
			if (ScheduleLifetime.LifetimeType.DATE.equals(_info.getLifetime().getType()))
			{
				if (_info.getLifetime().getTime().getTime() < now)
				{
					return null;
				}
			}
			else if (ScheduleLifetime.LifetimeType.COUNT.equals(_info.getLifetime().getType()) && _info.getLifetime().getCount() <= execCount)
			{
				return null;
			}
		}

		Date newtime = null;
		// Without a holiday action no calendar is consulted at all, even when one is configured,
		// so holidays are ignored.
		Holiday holiday = _info.getHolidayAction() != null ? getHoliday() : null;

		// The label lets a found interval time break out of this whole block, so the iterator loop
		// below runs only for non-interval repeats.
		intervalSearch: if (_info.getRepeat() != null)
		{
			if (ScheduleRepeat.RepeaterType.INTERVAL.equals(_info.getRepeat().getRepeaterType()))
			{
				// The later of the real clock and the given now is used, so a caller's future now
				// moves the search forward while a past now never moves it back.
				Date currentDate = new Date();
				if(nowDatetime.after(currentDate)) {
					currentDate = nowDatetime;
				}
				
				// Zero stands for "never run", so every grid point passes the after-last-run test
				// below.
				final long lastExecDateInMillis = (lastExecDatetime == null ? 0L : lastExecDatetime.getTime());
				final Date scheduleStart = _info.getStart().getTime();
				final LocalTime scheduleValidStartLocalTime = _info.getRepeat().getValidTimeStart();
				final LocalTime scheduleValidEndLocalTime = _info.getRepeat().getValidTimeEnd();
				// Interval seconds to milliseconds; an interval of 0 makes the grid division below
				// throw ArithmeticException.
				final long intervalInMillis = _info.getRepeat().getInterval() * 1000L;
				
				// All date and time-of-day splitting here uses the schedule's time zone, so day
				// boundaries follow that zone rather than the JVM default.
				final Calendar nowCalendar = Calendar.getInstance(_info.getTimeZone());
				nowCalendar.setTime(currentDate);
				final LocalDate nowLocalDate = new LocalDate(nowCalendar);
				final Calendar scheduleStartCalendar = Calendar.getInstance(_info.getTimeZone());
				scheduleStartCalendar.setTime(scheduleStart);
				final LocalDate scheduleStartLocalDate = new LocalDate(scheduleStartCalendar);
				
				//開始日時と現在日時の遅い方を起算日時とする
				Date baseDate = scheduleStart.after(currentDate) ? scheduleStart : currentDate;
				final Calendar baseCalendar = Calendar.getInstance(_info.getTimeZone());
				baseCalendar.setTime(baseDate);
				
				// baseLocalDate is advanced in place by the loop below, one day per failed
				// attempt, even though the reference is final.
				final LocalDate baseLocalDate = new LocalDate(baseCalendar);
				final LocalTime baseLocalTime = new LocalTime(baseCalendar);
				
				//計算中の日付と時刻
				final Calendar assumedExecCalendar = Calendar.getInstance(_info.getTimeZone());

				//計算用カレンダ（使いまわす想定）
				final Calendar nextExecCalendar = Calendar.getInstance(_info.getTimeZone());
				
				// Each pass takes the next business day from the base date, picks the earliest
				// allowed time on it, snaps that to the interval grid anchored at the schedule
				// start, and accepts it only if it stays on the same day and inside the valid
				// window; otherwise the base moves to the following day. The loop only ends by
				// finding a time.
				while(true)
				{
					//計算中の「日付」
					final LocalDate assumedExecLocalDate = getNextBusinessDay(baseLocalDate, holiday);
					
					//計算中の「時刻」
					LocalTime assumedExecLocalTime = null;

					//計算中の日付が開始日または現在日の場合
					if (assumedExecLocalDate.compareTo(scheduleStartLocalDate) == 0
							|| assumedExecLocalDate.compareTo(nowLocalDate) == 0)
					{
						//baseLocalTime は現在時刻もしくは開始時刻なので、
						//これよりも実行時刻が後であることが要求される
						//assumedExecLocalTime の初期値として baseLocalTime を割り当てることで
						//明らかに現在時刻よりも過去の処理 (つまり実行不可） を回避する
						assumedExecLocalTime = baseLocalTime;
						// A valid-window start later than the base time pushes the first candidate
						// forward to the window start.
						if (scheduleValidStartLocalTime != null)
						{
							if	(scheduleValidStartLocalTime.compareTo(assumedExecLocalTime) > 0) //開始有効時刻が起算時刻(baseLocalTime)よりも後の場合
							{
								assumedExecLocalTime = scheduleValidStartLocalTime;
							}
						}
					}
					else //baseLocalDateが未来の日付をさしている場合
					{
						//実行有効期間の開始時刻を指定するかどうかで動作変化
						if (scheduleValidStartLocalTime != null)
						{
							//有効実行時刻の開始時刻が指定されている場合、その時刻が実行可能な最初の時刻
							assumedExecLocalTime = scheduleValidStartLocalTime;
						}
						else
						{
							//有効実行時刻がプロパティで指定されていない場合、0:0:0が実行可能な最初の時刻とする
							assumedExecLocalTime = new LocalTime(0,0,0);
						}
					}

					//設定から日時を生成
					//この時点ではscheduleStart(開始日時)から考えて、処理実行中の日時が intervalInMillis 刻みの
					//最小値になっている保証されてない
					setCalendarDateTime(assumedExecCalendar, assumedExecLocalDate, assumedExecLocalTime);
					
					//開始日時から intervalInMillis 刻みで、計算中の日時以前の直近の日時を計算する
					long nextExecTimeInMillis = scheduleStart.getTime() + ((assumedExecCalendar.getTimeInMillis() - scheduleStart.getTime()) / intervalInMillis) * intervalInMillis;
					
					//刻みに一致しない場合、または前回実行日時以前の場合は次の intervalInMillis へ進める
					if (nextExecTimeInMillis != assumedExecCalendar.getTimeInMillis() || nextExecTimeInMillis <= lastExecDateInMillis)
					{
						// Only one step is added: a candidate that is off the grid, or on the grid
						// but not after the last run, moves to the next grid point. With a start
						// at 09:00 and a 3600 s interval, a 10:20 candidate snaps down to 10:00
						// and then moves to 11:00; a 10:00 candidate stays unless the last run was
						// at 10:00 or later.
						nextExecTimeInMillis = nextExecTimeInMillis + intervalInMillis;
					}
					
					// The snapped time is split back into date and time in the schedule's zone,
					// since stepping forward can cross midnight.
					nextExecCalendar.setTimeInMillis(nextExecTimeInMillis);
					final LocalDate nextExecLocalDate = new LocalDate(nextExecCalendar);
					final LocalTime nextExecLocalTime = new LocalTime(nextExecCalendar);
					
					// Crossing midnight fails the date check, and the window check is delegated to
					// LocalTime.isRangeIn whenever at least one bound is set; with neither bound
					// set any time on the day is accepted.
					if ((nextExecLocalDate.compareTo(assumedExecLocalDate) == 0) &&
							(
									(scheduleValidStartLocalTime == null && scheduleValidEndLocalTime == null)
									||
									(LocalTime.isRangeIn(scheduleValidStartLocalTime, scheduleValidEndLocalTime, nextExecLocalTime))
							)
					)
					{
						// Leaves the labeled block, skipping the iterator loop and going straight
						// to the final lifetime check.
						newtime = nextExecCalendar.getTime();
						break intervalSearch;
					}
					else
					{
						//翌日を起算日として再計算する
						baseLocalDate.setJavaLocalDate(assumedExecLocalDate.getJavaLocalDate().plusDays(1));
					}
				}
			}

			// Copy of the chosen iterator day before any holiday shift; used to retry from the
			// unshifted day when the shifted result falls before the start or, for the minus
			// action, lies in the past.
			Calendar keepBeforeHoliday = null;
			while (true)
			{
				long kickTime = _info.getRepeat().getKickTime().getHour() * 3600 + _info.getRepeat().getKickTime().getMinute() * 60 + _info.getRepeat().getKickTime().getSecond();
				Calendar cal = Calendar.getInstance(_info.getTimeZone());
				// cal starts at now only to give today and now's day value; it is then moved to
				// the search base.
				cal.setTime(new Date(now));
				final Calendar today = (Calendar)cal.clone();
				long lcalNowTimeValue = LocalDate.calcDiffLong(cal);
				long nowsec = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
				long dayTime = 0;
				// The search base is the last run if there was one, else the schedule start;
				// results that end up not after now are fed back in as the new base on the next
				// pass.
				if (lastExecDatetime == null)
				{
					dayTime = _info.getStart().getTime().getTime();
				}
				else
				{
				    dayTime = lastExecDatetime.getTime();
				}
			    cal.setTimeInMillis(dayTime);
			    boolean alreadySearched = false;
			    long lcalNextTimeValue = LocalDate.calcDiffLong(cal);

			    // With the plus action, a run whose iterator day fell on a holiday is carried
			    // forward; this block, entered only when now's day is at or after the search
			    // base's day and today or yesterday is a holiday, checks whether such a carried
			    // run is still owed and, if so, picks today or the next non-holiday day instead of
			    // the normal search.
			    if(lcalNowTimeValue >= lcalNextTimeValue) {
			    	Calendar yesterday = (Calendar)today.clone();
			    	yesterday.add(Calendar.DATE, -1);
				    if(holiday != null && (holiday.isHoliday(today) || holiday.isHoliday(yesterday)) && ScheduleInfo.HolidayAction.PLUS.equals(_info.getHolidayAction())) {
				    	Calendar searchedLastExecuteDate = null;
				    	if(ScheduleRepeat.IteratorType.MONTHLY.equals(_info.getRepeat().getIteratorType())) {
				    		searchedLastExecuteDate = getBeforeRepeatDate((Calendar)today.clone());
				    	} else {
				    		searchedLastExecuteDate = getBeforeRepeatDateOfWeek((Calendar)today.clone());
				    	}
				    	Calendar searchExecuteDateKeep = (Calendar)searchedLastExecuteDate.clone();
				    	// Walks forward from the previous iterator day: finding a non-holiday
				    	// before reaching yesterday's day value means the carried run already had
				    	// a business day to land on, so nothing is owed.
				    	if(holiday.isHoliday(searchedLastExecuteDate)) {
				    		boolean isSkipedDate = true;
				    		long dateValue = 0;
				    		while(true) {
						    	searchedLastExecuteDate.add(Calendar.DATE, 1);
			    				dateValue = LocalDate.calcDiffLong(searchedLastExecuteDate);
				    			if(!holiday.isHoliday(searchedLastExecuteDate)) {
				    				isSkipedDate = false;
				    				break;
				    			} else if(dateValue < lcalNowTimeValue - 1){
				    				continue;
				    			}
						    	break;
				    		}
				    		// Every day from the previous iterator day up to yesterday was a
				    		// holiday, so the carried run is still owed: today if today is a
				    		// business day, else the first non-holiday day after it, giving up
				    		// after a little over a year of consecutive holidays.
				    		if(isSkipedDate) {
				    			if(holiday.isHoliday(today)) {
					    			int count = 0;
					    			searchedLastExecuteDate = (Calendar)today.clone();
					    			while(true) {
				    					searchedLastExecuteDate.add(Calendar.DATE, 1);
				    					if(holiday.isHoliday(searchedLastExecuteDate)) {
					    					if(count++ > 365) {
					    						break;
					    					}
				    					} else {
				    						cal = searchedLastExecuteDate;
				    						alreadySearched = true;
				    						break;
				    					}
				    					if(!(dateValue < lcalNowTimeValue)) {
				    						break;
				    					}
					    			}
				    			} else {
				    				cal = today;
				    				alreadySearched = true;
				    			}
				    		}
				    	}
				    }
			    }

			    // Normal search from the base, inclusive of the base day itself; monthly schedules
			    // with a holiday calendar and the BUSINESSDAY index count business days, other
			    // monthly schedules match the day of month, and weekly ones match the day of week.
			    if(!alreadySearched) {
			    	if(ScheduleRepeat.IteratorType.MONTHLY.equals(_info.getRepeat().getIteratorType())) {
			    		cal = (holiday != null && ScheduleInfo.MonthlyIndex.BUSINESSDAY.equals(_info.getMonthlyIndex())) ? getNextDayForMonthly(cal, holiday) : getNextRepeatDate(cal);
			    	} else {
			    		cal = getNextRepeatDateOfWeek(cal);
			    	}
			    }
				// Kept before holiday shifting; see the fallbacks below that use it.
				keepBeforeHoliday = (Calendar)cal.clone();

			    // Holiday shifting uses now's day as the lower limit, so a minus shift never moves
			    // a run to a day before today.
			    if(holiday != null) {
			    	Calendar nowcal = Calendar.getInstance(_info.getTimeZone());
			    	nowcal.setTime(nowDatetime);
			    	if(ScheduleRepeat.IteratorType.MONTHLY.equals(_info.getRepeat().getIteratorType())) {
				    	cal = applyHolidayForMonthlyItem(cal, holiday, nowcal);
			    	} else {
				    	cal = applyHolidayForWeeklyItem(cal, holiday, nowcal);
			    	}
			    }
			    // Only hour, minute and second are set, so the date picked above is kept and the
			    // kick time applied to it.
			    cal.set(Calendar.HOUR_OF_DAY, _info.getRepeat().getKickTime().getHour());
			    cal.set(Calendar.MINUTE, _info.getRepeat().getKickTime().getMinute());
			    cal.set(Calendar.SECOND, _info.getRepeat().getKickTime().getSecond());
			    newtime = cal.getTime();

			    // A shifted date before the schedule start is discarded; the day after the
			    // unshifted date becomes the new base and the loop searches again.
			    if(_info.getStart().getTime().getTime() > newtime.getTime()) {
			    	keepBeforeHoliday.set(Calendar.HOUR_OF_DAY, _info.getRepeat().getKickTime().getHour());
			    	keepBeforeHoliday.set(Calendar.MINUTE, _info.getRepeat().getKickTime().getMinute());
			    	keepBeforeHoliday.set(Calendar.SECOND, _info.getRepeat().getKickTime().getSecond());
			    	keepBeforeHoliday.add(Calendar.DATE, 1);
			    	newtime = keepBeforeHoliday.getTime();
			    }
			    else {
			    	// The only exit from the iterator loop: a result strictly after now.
			    	if(newtime == null || newtime.getTime() > now) break;

					if (newtime.getTime() <= now) {
					    // A minus shift that landed in the past is undone back to the unshifted
					    // date; either way the next pass restarts one day later, using the JVM
					    // default zone for the day step.
					    if (getScheduleActionDatePlusValue() < 0) {
						newtime = keepBeforeHoliday.getTime();
					    }
					    Calendar c = Calendar.getInstance();
					c.setTime(newtime);
					    c.add(c.DATE, 1);
					    newtime = c.getTime();
					}
			    }
				// A result equal to the last run would repeat that run, so it is pushed a day
				// ahead before being used as the next base.
				if(lastExecDatetime != null && lastExecDatetime.getTime() == newtime.getTime()) {
				    Calendar c = Calendar.getInstance();
				c.setTime(newtime);
				    c.add(c.DATE, 1);
				    newtime = c.getTime();
				}

			// The next pass treats this result as the previous run, so every pass moves the base
			// forward.
			lastExecDatetime = newtime;
			}
		}
		else
		{
			// 繰り返しなしの場合は初回のみ開始日時で実行する
			newtime = lastExecDatetime != null ? null : (Date)_info.getStart().getTime().clone();
			// One-shot runs landing on a holiday move forward in whole 24-hour steps (86400000 ms)
			// until a non-holiday in the schedule's zone, keeping the time of day.
			if (newtime != null && holiday != null)
			{
				while (holiday.isHoliday(newtime, _info.getTimeZone()))
				{
					newtime.setTime(newtime.getTime() + 86400000L);
				}
			}
		}

		// A count lifetime has no end date, so only date lifetimes can cut off a found time here.
		if (newtime != null && _info.getLifetime() != null)
		{
			if (_info.getLifetime().getTime() != null && newtime.getTime() > _info.getLifetime().getTime().getTime())
			{
				return null;
			}
		}

		return newtime;
	}

	private static final int[] _dayOfMonth =
		{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	/**
	 * Gregorian rule: divisible by 4, except centuries that are not divisible by 400.
	 */
	private static boolean isLeapYear(final int year)
	{
		return ( (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0));
	}

	/**
	 * Month is 0-based as in Calendar, so index 1 is February and gets its extra day in leap
	 * years.
	 */
	private static int getNumOfDays(final int year, final int month)
	{
		int numOfDay = _dayOfMonth[month];
		if (month == 1 && isLeapYear(year))
		{
			++numOfDay;
		}

		return numOfDay;
	}

	/**
	 * Returns a non-holiday date unchanged. Otherwise, for plus or minus actions, steps one day at
	 * a time from the date (mutating the passed calendar) and returns the first non-holiday,
	 * stopping when it falls before nowcal's day or reaches the next iterator day; failing that,
	 * or under skip, it retries from the next iterator day, with the original date as the new
	 * lower limit. With a Monday-only schedule, a holiday Monday and plus, Tuesday is returned if
	 * it is a business day.
	 */
	private Calendar applyHolidayForWeeklyItem(Calendar cal, final Holiday holiday, final Calendar nowcal)
	{
		if(!holiday.isHoliday(cal)) {
			return cal;
		}
		// The next iterator day strictly after this one bounds the shift, so a shifted run never
		// reaches or passes the following regular run.
		Calendar calnext = (Calendar)cal.clone();
		calnext.add(Calendar.DATE, 1);
    	calnext = getNextRepeatDateOfWeek(calnext);
    	Calendar calorg = (Calendar)cal.clone();
    	// Skip never shifts: it goes straight to the next iterator day.
    	if(!_info.getHolidayAction().equals(ScheduleInfo.HolidayAction.SKIP)) {
		   	int plus = getScheduleActionDatePlusValue();
    	   	long lcalNext = LocalDate.calcDiffLong(calnext);
    	   	long lcalLowLimit = LocalDate.calcDiffLong(nowcal);
		   	do {
		    	cal.add(Calendar.DATE, plus);
			    long lcalCurrent = LocalDate.calcDiffLong(cal);
		    	if(lcalCurrent < lcalLowLimit) {
		    		break;
				}
		    	if(lcalNext <= lcalCurrent) {
		    		break;
		    	}
		    	if(!holiday.isHoliday(cal)) {
		    		return cal;
		    	}
		   	} while(true);
        }
	   	return applyHolidayForWeeklyItem(calnext, holiday, calorg);
	}

	/**
	 * Same shifting scheme as the weekly version, but with the BUSINESSDAY index the date is
	 * returned unchanged because getNextDayForMonthly already counted only business days.
	 */
	private Calendar applyHolidayForMonthlyItem(Calendar cal, final Holiday holiday, final Calendar nowcal) {
		if(ScheduleInfo.MonthlyIndex.BUSINESSDAY.equals(_info.getMonthlyIndex()) || !holiday.isHoliday(cal)) {
			return cal;
		}
		Calendar calnext = (Calendar)cal.clone();
		calnext.add(Calendar.DATE, 1);
		calnext = getNextDayForMonthly(calnext, holiday);
		Calendar calorg = (Calendar)cal.clone();
		if(!_info.getHolidayAction().equals(ScheduleInfo.HolidayAction.SKIP)) {
		   	int plus = getScheduleActionDatePlusValue();
			long lcalNext = LocalDate.calcDiffLong(calnext);
			long lcalLowLimit = LocalDate.calcDiffLong(nowcal);
			do {
				cal.add(Calendar.DATE, plus);
				long lcalCurrent = LocalDate.calcDiffLong(cal);
				if(lcalCurrent < lcalLowLimit) {
					// When shifting runs out of room the method retries from the next monthly day,
					// with the original date as the new lower limit.
					return applyHolidayForMonthlyItem(calnext, holiday, calorg);
				}
				if(lcalNext <= lcalCurrent) {
					return applyHolidayForMonthlyItem(calnext, holiday, calorg);
				}
				if(!holiday.isHoliday(cal)) {
					break;
				}
			} while(true);
			return cal;
		}
		return applyHolidayForMonthlyItem(calnext, holiday, calorg);
	}

	/**
	 * Plus means one day later, any other action one day earlier; requires a non-null holiday
	 * action.
	 */
	private int getScheduleActionDatePlusValue() {
		return _info.getHolidayAction().equals(ScheduleInfo.HolidayAction.PLUS) ? 1 : -1;
	}

	/**
	 * Works on a clone, so the caller's calendar is unchanged; the start day itself counts, and
	 * bits 1 to 31 from parseMonthly are matched against the day of month.
	 */
	private Calendar getNextRepeatDate(final Calendar calendar)
	{
		Calendar cal = (Calendar)calendar.clone();
		while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_MONTH)))
		{
			cal.add(Calendar.DATE, 1);
		}
		return cal;
	}

	/**
	 * Calendar's DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), the same numbering parseWeekly sets
	 * bits with.
	 */
	private Calendar getNextRepeatDateOfWeek(final Calendar calendar)
	{
		Calendar cal = (Calendar)calendar.clone();
		while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_WEEK)))
		{
			cal.add(Calendar.DATE, 1);
		}
		return cal;
	}

	/**
	 * Always moves at least one day back, so the result is strictly earlier than the given date.
	 */
	private Calendar getBeforeRepeatDate(final Calendar calendar)
	{
		Calendar cal = (Calendar)calendar.clone();
		do {
			cal.add(Calendar.DATE, -1);
		} while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_MONTH)));
		return cal;
	}

	private Calendar getBeforeRepeatDateOfWeek(final Calendar calendar)
	{
		Calendar cal = (Calendar)calendar.clone();
		do {
			cal.add(Calendar.DATE, -1);
		} while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_WEEK)));
		return cal;
	}

	/**
	 * Bit 0 of the iterator stands for the last day of the month. Unlike the helpers above, this
	 * method moves the passed calendar itself in the day-of-month branch. In the business-day
	 * branch each set bit n means the n-th non-holiday day of the month.
	 */
	private Calendar getNextDayForMonthly(final Calendar cal, final Holiday holiday)
	{
		// 次の候補日を取得
		int orgmonth = cal.get(Calendar.MONTH);
		// Day-of-month matching: with an end-of-month bit and bits {0, 10}, a search from the 15th
		// walks to the 1st of the next month, sees the month change, and steps back to the last
		// day of the original month, so the month end wins over the 10th of the next month.
		if(holiday == null || ScheduleInfo.MonthlyIndex.DAY.equals(_info.getMonthlyIndex())) {
			boolean isEndOfMonth = _info.getRepeat().getIterator().get(0);
			if(isEndOfMonth) {
				cal.add(Calendar.DATE, 1);
				// Calendar recomputes its fields lazily after add or set; calling getTime forces
				// that, so the following get reads the updated date.
				cal.getTime();
				int day = cal.get(Calendar.DATE);
				cal.add(Calendar.DATE, -1);
				cal.getTime();
				if(day == 1) {
					return cal;
				}
			}

			// Without an end-of-month bit this keeps stepping forward until a day-of-month bit
			// matches, across month boundaries if needed.
			while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DATE)))
			{
				if(isEndOfMonth) {
				    if (orgmonth != cal.get(cal.MONTH))
				    {
						// Setting day 1 and then subtracting one day gives the last day of the
						// previous month whatever its length, i.e. the month the search started
						// in.
						cal.set(Calendar.DATE, 1);
				        cal.getTime();
						cal.add(Calendar.DATE, -1);
				        break;
				    }
				}

				cal.add(Calendar.DATE, 1);
			}
			return cal;
		} else {
    		// A holiday start day has index 0, so the search first moves to the month's next
    		// business day to get a real ordinal.
    		int bizDayIdx = getBusinessDay(cal, holiday);
    		while(bizDayIdx == 0) {
    			cal.add(Calendar.DATE, 1);
    			bizDayIdx = getBusinessDay(cal, holiday);
    		}

			// Each step moves to the next non-holiday day and adds one to the ordinal. With bit 3
			// and holidays on days 2 and 3, the walk goes day 1 (index 1), day 4 (index 2), day 5
			// (index 3) and stops at day 5.
			while (!_info.getRepeat().getIterator().get(bizDayIdx))
			{
		    	Calendar lastBizDay = (Calendar)cal.clone();
		    	orgmonth = cal.get(Calendar.MONTH);
				do {
					cal.add(Calendar.DATE, 1);
		    		// Under minus, running out of the month before reaching the wanted ordinal
		    		// falls back to the month's last business day.
		    		if(orgmonth !=  cal.get(Calendar.MONTH) && _info.getHolidayAction().equals(ScheduleInfo.HolidayAction.MINUS)) {
		    	    	return lastBizDay;
		    		}
				} while(holiday.isHoliday(cal));

		    	++bizDayIdx;

				// Under plus, running out of the month returns the first non-holiday day reached
				// in the new month; otherwise the ordinal is recounted from the new month's start.
				if (orgmonth != cal.get(cal.MONTH))
				{
		    		if(_info.getHolidayAction().equals(ScheduleInfo.HolidayAction.PLUS)) {
		    	    	return cal;
		    		}

		    		bizDayIdx = getBusinessDay(cal, holiday);
		    		while(bizDayIdx == 0) {
		    			cal.add(Calendar.DATE, 1);
		    			bizDayIdx = getBusinessDay(cal, holiday);
		    		}
				}
			}

			return cal;
    	}
	}

	/**
	 * Without a calendar this is just the day of month. Otherwise it counts non-holiday days from
	 * the 1st up to the given day and returns 0 when the day itself is a holiday; with holidays on
	 * days 2 and 3, day 5 gives 3 and day 3 gives 0.
	 */
	private int getBusinessDay(final Calendar cal, final Holiday holiday) {
    	if(holiday == null) {
    		return cal.get(Calendar.DATE);
    	}
    	// 月初めから当日までの業務日を数える。当日が休日の場合は0
		int count = 0;
    	final int year = cal.get(Calendar.YEAR);
    	final int month = cal.get(Calendar.MONTH);
		final int day = cal.get(Calendar.DATE);
		LocalDate localdate = new LocalDate(year, month, 1);
    	boolean bret = false;
		// Checks every day from the 1st on each call, so the cost grows with the day of month.
		for(int wday = 1;wday <= day;wday++) {
        	localdate.setDay(wday);
    		bret = holiday.isHoliday(localdate);
    		if(!bret) {
    	    	count++;
        	}
    	}
		return bret ? 0 : count; // 業務日
	}

	/**
	 * With no calendar the same instance is returned, not a copy, so it moves along when the
	 * interval search advances its base date in place.
	 */
	private LocalDate getNextBusinessDay(LocalDate searchStart, Holiday holiday)
	{
		//休日がない場合は検索開始日時点が業務日となる
		if (holiday == null)
		{
			return searchStart;
		}

		//休日がある場合、検索開始日から休日でない日を検索
		LocalDate localDate = new LocalDate(
				searchStart.getYear(), searchStart.getMonth(), searchStart.getDay());
		// The search steps through java.time dates and copies each one back, so holiday checks
		// always see the current day.
		java.time.LocalDate javaLocalDate = localDate.getJavaLocalDate();
		while (holiday.isHoliday(localDate))
		{
			javaLocalDate = javaLocalDate.plusDays(1);
			localDate.setJavaLocalDate(javaLocalDate);
		}

		return localDate;
	}
	
	/**
	 * Milliseconds are cleared so the exact grid comparison in the interval search is not thrown
	 * off by leftovers from the calendar's creation time.
	 */
	private void setCalendarDateTime(Calendar calendar, LocalDate date, LocalTime time)
	{
		calendar.set(Calendar.YEAR, date.getYear());
		calendar.set(Calendar.MONTH, date.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
		calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
		calendar.set(Calendar.MINUTE, time.getMinute());
		calendar.set(Calendar.SECOND, time.getSecond());
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Times are shown in the JVM default zone, not the schedule's zone; a count lifetime shows the
	 * remaining runs as count minus execCount.
	 */
	@Override
	public String toString()
	{
		final StringBuilder buff = new StringBuilder(1024)
			.append("ID: ")
			.append(_info.getID())
			.append('\n')
			.append("  CreatedDatetime : ")
			.append(getLocalDatetimeString(_createdDatetime))
			.append('\n')
			.append("  StartDatetime   : ")
			.append(_info.getStart().toString())
			.append('\n')
			.append("  NextExecDatetime: ")
			.append(getLocalDatetimeString(_nextExecDatetime))
			.append('\n')
			.append("  LastExecDatetime: ")
			.append(getLocalDatetimeString(_lastExecDatetime))
			.append('\n')
			.append("  Status          : ")
			.append(_status.toString())
			.append('\n')
			.append("  Lifetime        : ");

		if (_info.getLifetime() == null)
		{
			buff.append("(N/A)");
		}
		else if (ScheduleLifetime.LifetimeType.DATE.equals(_info.getLifetime().getType()))
		{
			buff.append(getLocalDatetimeString(_info.getLifetime().getTime()));
		}
		else
		{
			// Skipped runs do not reduce this figure, because only the run counter is subtracted.
			buff.append("Remain ")
				.append(_info.getLifetime().getCount() - _execCount);
		}

		buff.append('\n')
			.append("  RepeaterType    : ");

		if (_info.getRepeat() == null)
		{
			buff.append("Once");
		}
		else
		{
			buff.append(_info.getRepeat().toString());
		}

		if (_info.getHoliday() != null || _info.getHolidayName() != null)
		{
			buff.append('\n')
				.append("  Holiday         : ");
			if (_info.getHolidayName() != null)
			{
				buff.append(_info.getHolidayName());
			}
			else
			{
				buff.append(_info.getHoliday());
			}
		}

		return buff.toString();
	}

	/**
	 * Used by getLocalDatetimeString and toString for display only; schedule calculations use the
	 * entry's own zone.
	 */
	static TimeZone getLocalTimeZone()
	{
		return TimeZone.getDefault();
	}

	static TimeZone getUTCTimeZone()
	{
		return TimeZone.getTimeZone("");
	}

	/**
	 * The short weekday names array is indexed directly by DAY_OF_WEEK, so the names come from the
	 * default locale.
	 */
	public static String getWeekString(final Calendar cal)
	{
		final DateFormatSymbols symbols = new DateFormatSymbols();
		final String[] array = symbols.getShortWeekdays();
		int index = cal.get(Calendar.DAY_OF_WEEK);
		return array[index];
	}

	public static String getLocalDatetimeString(final Date date)
	{
		return getDatetimeString(date, getLocalTimeZone());
	}

	public static String getUTCDatetimeString(final Date date)
	{
		return getDatetimeString(date, getUTCTimeZone());
	}

	/**
	 * Null dates print as "(N/A)"; a new formatter is built on every call because SimpleDateFormat
	 * instances are not safe to share between threads.
	 */
	public static String getDatetimeString(final Date date, final TimeZone timezone)
	{
		if (date == null)
		{
			return "(N/A)";
		}

		final SimpleDateFormat formatter = new SimpleDateFormat("z':'yyyy-MM-dd'T'HH:mm:ss'('E')'");
		formatter.setTimeZone(timezone);
		return formatter.format(date);
	}

	private static boolean isNumberChar(final char c)
	{
		return (c >= '0' && c <= '9');
	}

	/**
	 * Any long is accepted, including zero and negative values; non-numeric text becomes
	 * IllegalArgumentException.
	 */
	long parseCount(final String s) throws IllegalArgumentException
	{
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException();
		}
	}

	Date parseDatetime(final String s) throws IllegalArgumentException
	{
		  return parseDatetime(s, true);
	}


	/**
	 * Accepts exactly 19 characters with separators checked by position; the numeric fields are
	 * then parsed, and any failure gives IllegalArgumentException. The bUTC flag picks UTC or the
	 * schedule's zone, and the latter needs _info to be set.
	 */
	Date parseDatetime(final String s, final boolean bUTC) throws IllegalArgumentException
	{
		// The if has no braces, so it governs the whole try statement, and inputs failing the
		// shape check go straight to the final throw.
		if (s.length() == 19 && s.charAt(4) == (int)'-' && s.charAt(7) == (int)'-' && s.charAt(10) == (int)'T' && s.charAt(13) == (int)':' && s.charAt(16) == (int)':')
			try
			{
				final int year = Integer.parseInt(s.substring(0, 4));
				final int month = Integer.parseInt(s.substring(5, 7));
				final int day = Integer.parseInt(s.substring(8, 10));
				final int hour = Integer.parseInt(s.substring(11, 13));
				final int minute = Integer.parseInt(s.substring(14, 16));
				final int second = Integer.parseInt(s.substring(17, 19));
				TimeZone tz = null;

				if (bUTC)
				{
					tz = getUTCTimeZone();
				}
				else
				{
					tz = _info.getTimeZone();
				}

				final Calendar cal = Calendar.getInstance(tz);
				// Calendar months are 0-based, hence month - 1; the default lenient Calendar rolls
				// out-of-range fields over instead of rejecting them.
				cal.set(year, month - 1, day, hour, minute, second);
				return cal.getTime();
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException();
			}

		throw new IllegalArgumentException();
	}

	/**
	 * Reads up to three colon-separated numbers and fills the time from the right, so "45" gives
	 * 0:00:45, "5:30" gives 0:05:30 and "1:2:3" gives 1:02:03. Field ranges are not checked here.
	 */
	LocalTime parseLocaltime(final String s) throws IllegalArgumentException
	{
		if (s == null || s.length() == 0)
		{
			throw new IllegalArgumentException();
		}

		try
		{
			int start = 0;
			int end = 0;
			int num = 0;
			final int[] param = new int[3];

			while (true)
			{
				// end scans across the digits of the current field; at a non-digit or the end of
				// the string the field from start to end is complete.
				if (end < s.length() && isNumberChar(s.charAt(end)))
				{
					++end;
				}
				else
				{
					if (start != end)
					{
						if (end < s.length())
						{
							if (s.charAt(end) != (int)':')
							{
								throw new IllegalArgumentException();
							}
						}

						// After three fields any leftover text is rejected; after fewer, the scan
						// resumes just past the colon.
						param[num] = Integer.parseInt(s.substring(start, end));
						if (++num < 3)
						{
							start = end + 1;
							end = start;
							continue;
						}
						else if (s.length() != end)
						{
							throw new IllegalArgumentException();
						}
					}

					// The number of fields read decides which of hours, minutes and seconds they
					// fill.
					switch (num)
					{
					case 1:
						return new LocalTime(0, 0, param[0]);
					case 2:
						return new LocalTime(0, param[0], param[1]);
					case 3:
						return new LocalTime(param[0], param[1], param[2]);
					default:
						throw new IllegalArgumentException();
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns LocalTime's Date form; callers use its millisecond value as a duration, both for "+"
	 * offsets and for interval lengths.
	 */
	Date parseTime(final String s) throws IllegalArgumentException
	{
		return (parseLocaltime(s).getTime());
	}

	/**
	 * Names are matched case-insensitively and set bits 1 to 7 in Calendar's Sunday-first
	 * numbering; "Everyday" sets all seven, repeats are harmless, and any unknown name rejects the
	 * whole spec.
	 */
	BitSet parseWeekly(final String s) throws IllegalArgumentException
	{
		final BitSet bitset = new BitSet(8);
		// StringTokenizer skips empty tokens, so "Mon||Fri" is read as Mon and Fri.
		final StringTokenizer tokenizer = new StringTokenizer(s, "|");

		while (tokenizer.hasMoreTokens())
		{
			final String token = tokenizer.nextToken();
			if (token.equalsIgnoreCase("Everyday"))
			{
				bitset.set(1);
				bitset.set(2);
				bitset.set(3);
				bitset.set(4);
				bitset.set(5);
				bitset.set(6);
				bitset.set(7);
			}
			else if (token.equalsIgnoreCase("Sun"))
			{
				bitset.set(1);
			}
			else if (token.equalsIgnoreCase("Mon"))
			{
				bitset.set(2);
			}
			else if (token.equalsIgnoreCase("Tue"))
			{
				bitset.set(3);
			}
			else if (token.equalsIgnoreCase("Wed"))
			{
				bitset.set(4);
			}
			else if (token.equalsIgnoreCase("Thu"))
			{
				bitset.set(5);
			}
			else if (token.equalsIgnoreCase("Fri"))
			{
				bitset.set(6);
			}
			else if (token.equalsIgnoreCase("Sat"))
			{
				bitset.set(7);
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}

		return bitset;
	}

	/**
	 * Each "|"-separated token must be an integer from 1 to 31; bit 0, the end-of-month marker
	 * used by getNextDayForMonthly, cannot be set through this parser.
	 */
	BitSet parseMonthly(final String s) throws IllegalArgumentException
	{
		try
		{
			final BitSet bitset = new BitSet(32);
			int retval = 0;
			final StringTokenizer tokenizer = new StringTokenizer(s, "|");

			while (tokenizer.hasMoreTokens())
			{
				final int day = Integer.parseInt(tokenizer.nextToken());
				// Range is checked per token; out-of-range and non-numeric tokens both end in
				// IllegalArgumentException.
				if (day < 1 || day > 31)
				{
					throw new IllegalArgumentException();
				}

				bitset.set(day);
			}

			return bitset;
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Passes the release flag on only when the payload is a SchedulerAction; any exception it
	 * throws is caught here and not propagated to the caller.
	 */
	protected void clean(final boolean releaseOnly)
	{
		if (getParam() != null && getParam() instanceof SchedulerAction)
		{
			final SchedulerAction action = (SchedulerAction)getParam();
			try
			{
				action.clean(releaseOnly);
			}
			catch (Exception e)
			{

			}
		}
	}

	/************************************************** Getter **************************************************/

	public synchronized String getID()
	{
		return _info.getID();
	}

	public synchronized Date getCreatedDatetime()
	{
		return _createdDatetime;
	}

	public synchronized ScheduleInfo getInfo()
	{
		return _info;
	}

	public synchronized Date getLastExecDatetime()
	{
		return _lastExecDatetime;
	}

	public synchronized Date getNextExecDatetime()
	{
		return _nextExecDatetime;
	}

	public synchronized Status getStatus()
	{
		return _status;
	}

	void setStatus(Status status)
	{
		_status = status;
	}

	/**
	 * A separate flag stored on ScheduleInfo, independent of the PAUSED status; execute counts a
	 * run as skipped while either applies.
	 */
	public synchronized boolean getTempPause()
	{
		return _info.getTempPause();
	}

	public synchronized int getRestartAction()
	{
		return _info.getRestartAction();
	}

	public synchronized long getExecCount()
	{
		return _execCount;
	}

	public synchronized long getSkipCount()
	{
		return _skipCount;
	}

	public synchronized void setParam(final Object o)
	{
		_param = o;
	}

	public synchronized Object getParam()
	{
		return _param;
	}

	/************************************************** Operation **************************************************/

	private Holiday getHoliday()
	{
		// A named calendar is looked up through the manager on every call, so changes to the
		// manager's calendars take effect on the next calculation.
		if (_info.getHolidayName() != null)
		{
			return _manager.getHoliday(_info.getHolidayName());
		}
		else
		{
			return _info.getHoliday();
		}
	}

	/**
	 * Only SCHEDULED moves to PAUSED; any other status is left alone and false is returned.
	 */
	synchronized boolean pause()
	{
		if (_status == Status.SCHEDULED)
		{
			_status = Status.PAUSED;
			return true;
		}

		return false;
	}

	synchronized boolean resume()
	{
		if (_status == Status.PAUSED)
		{
			_status = Status.SCHEDULED;
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when the flag actually changed, so a repeated call returns false.
	 */
	public synchronized boolean tempPause()
	{
		if (!_info.getTempPause())
		{
			_info.setTempPause(true);
			return true;
		}

		return false;
	}

	public synchronized boolean tempResume()
	{
		if (_info.getTempPause())
		{
			_info.setTempPause(false);
			return true;
		}

		return false;
	}

	/**
	 * Waits until the real clock has passed the planned time, then runs with execution and saving
	 * both enabled.
	 */
	void execute(final long nowTime) throws TooMuchTimeDifferenceException
	{
		final Date now = ensureNow(nowTime);
		execute(now, true, true);
	}

	/**
	 * Polls the clock every 100 ms; if the planned time is a minute or more ahead of the clock it
	 * throws instead. A planned time 450 ms ahead causes about five sleeps; an interrupt is only
	 * printed and the wait goes on.
	 */
	private Date ensureNow(final long nowTime) throws TooMuchTimeDifferenceException
	{
		while (true)
		{
			// システム時刻が nowTime を過ぎるまで待つ。差が大きすぎる場合は例外
			final Date now = new Date();
			final long time = now.getTime();
			if (time > nowTime)
			{
				return now;
			}

			if ( (nowTime - time) >= MAX_TIME_DIFFERENCE)
			{
				throw new TooMuchTimeDifferenceException();
			}

			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * One minute in milliseconds.
	 */
	private static final int MAX_TIME_DIFFERENCE = 60 * 1000;

	/**
	 * Advances the entry by one occurrence: the planned time becomes the last run, one counter
	 * goes up, the next time is planned from now, and the entry is then either retired or saved,
	 * and then possibly queued. The order matters because the count lifetime check in
	 * calcNextExecDatetime sees the updated counter.
	 */
	synchronized void execute(final Date now, final boolean bexec, final boolean bsave)
	{
		_lastExecDatetime = _nextExecDatetime;
		// Only real runs raise execCount; paused, temp-paused, service-paused or non-exec calls
		// raise skipCount, so skipped occurrences do not use up a count lifetime.
		if (bexec && _status == Status.SCHEDULED && !_info.getTempPause() && !_manager.isServicePauseItem(this))
		{
			++_execCount;
		}
		else
		{
			++_skipCount;
		}

		// Kept because DONE may replace the status below while the final run must still be queued;
		// with a count lifetime of 3, the third run makes execCount 3, planning returns null and
		// the status becomes DONE, yet the saved SCHEDULED status still queues that run.
		final Status status = _status;

		_nextExecDatetime = calcNextExecDatetime(now, _lastExecDatetime, _execCount);
		// No further run: the entry is marked DONE, removed from the manager, its payload
		// released, and its ID logged.
		if (_nextExecDatetime == null)
		{
			_status = Status.DONE;
			_manager.removeItem(this);
			clean(true);
			Logger.instance.info(12, getID());
		}
		else if (bsave)
		{
			// Saving is skipped for retired entries, and when the caller passes false.
			_manager.serializeXML(this);
		}

		// 実行前のステータスで実行キューへの追加を判定する
		if (bexec && status == Status.SCHEDULED && !_info.getTempPause() && !_manager.isServicePauseItem(this))
		{
			_manager.getExecQueue().put(this);
		}
	}

	/**
	 * Previews the next max run times starting from the last run, without changing the entry.
	 */
	public synchronized Date[] getNextExecDatetime(final int max)
	{
		return getNextExecDatetime(_lastExecDatetime, max);
	}

	public synchronized Date[] getNextExecDatetime(final int max, final int maxPerDay)
	{
		return getNextExecDatetime(_lastExecDatetime, max, maxPerDay);
	}

	public synchronized Date[] getNextExecDatetime(final Date now, final int max)
	{
		return getNextExecDatetime(now, max, -1);
	}

	/**
	 * Simulates successive runs: each result becomes the next search's last run and now, and the
	 * count passed is i + _execCount, so count lifetimes end the list early. With maxPerDay > 0,
	 * once a day holds that many results the search jumps to 23:59:59 of that day; hourly runs
	 * from 09:00 with maxPerDay 2 give 09:00 and 10:00, then the next day. The array is trimmed
	 * when fewer than max results exist.
	 */
	public synchronized Date[] getNextExecDatetime(final Date now, final int max, final int maxPerDay)
	{
		final Date[] datearray = new Date[max];
		Date lastExecDatetime = now;
		int sameDayCount = 1;
		int i = 0;
		int arrayIndex = 0;
		while (arrayIndex < max)
		{
			// A null start uses the current clock as now while passing null as the last run, so
			// the first result follows first-run rules.
			lastExecDatetime = calcNextExecDatetime(lastExecDatetime == null ? new Date() : lastExecDatetime, lastExecDatetime, i + _execCount);
			if(lastExecDatetime == null) {
				break;
			}
			// The first result, or any result when no daily limit is set, is taken as is.
			if(arrayIndex == 0 || maxPerDay <= 0) {
				datearray[arrayIndex] = lastExecDatetime;
				arrayIndex++;
			} else {
				if(DateUtils.truncatedCompareTo(lastExecDatetime, datearray[arrayIndex - 1], Calendar.DATE) == 0) {
					// The rejected same-day result still raises i, so count lifetimes treat it as
					// used.
					if(sameDayCount >= maxPerDay) {
						// 1日の上限に達した場合は当日の終わりから次を検索する
						sameDayCount = 1;
						Date d = DateUtils.truncate(lastExecDatetime, Calendar.DATE);
						d = DateUtils.addDays(d, 1);
						d.setTime(d.getTime() - TimeUnit.SECONDS.toMillis(1));
						lastExecDatetime = d;
					} else {
						sameDayCount++;
						datearray[arrayIndex] = lastExecDatetime;
						arrayIndex++;
					}
				} else {
					sameDayCount = 1;
					datearray[arrayIndex] = lastExecDatetime;
					arrayIndex++;
				}
			}
			i++;
		}
		// Fewer results than requested means a lifetime ended the series; the array is copied down
		// to the filled length.
		if(arrayIndex == max) {
			return datearray;
		} else {
			final Date[] retarray = new Date[arrayIndex];
			for(int j = 0;j < arrayIndex;j++) {
				retarray[j] = datearray[j];
			}
			return retarray;
		}
	}

	/**
	 * State for the test harness in main: the entry being tested, the file suffix that marks an
	 * entry line, the field separator, and the collected output lines.
	 */
	private static ScheduleItem _scheduleItem = null;
	private static final String SCHEDULE_FILE = ".scx";
	private static final String TEST_FILE_SEPARATOR = ",";
	private static List<String> _testResponse = null;

	/**
	 * args[0] names a test script read line by line; all results are collected first and printed
	 * once the whole file is processed, and an unreadable file prints the stack trace before the
	 * results gathered so far.
	 */
	public static void main(final String[] args)
	{
		_testResponse = new ArrayList<>();
		try (Stream<String> lines = Files.lines(Paths.get(args[0])))
		{
			lines.forEach(ScheduleItem::doTestLine);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		_testResponse.stream().forEach(System.out::println);
	}

	/**
	 * Three line kinds: "<action>,<path>.scx" loads an entry and attaches a test holiday calendar,
	 * lines starting with "//" are echoed into the output, and "<now>,<last>" lines compute one
	 * next run time; empty lines are ignored.
	 */
	private static void doTestLine(final String line)
	{
		if (line.length() > 0)
		{
			// Entry lines are recognised by their ending, before the comment check below.
			if (line.endsWith(SCHEDULE_FILE))
			{
				// Built with the private constructor and no manager; fileInit fills everything
				// else from the file.
				_scheduleItem = new ScheduleItem(null);
				final String[] testDate = line.split(TEST_FILE_SEPARATOR);
				_scheduleItem.fileInit("file:///" + testDate[1]);

				final String actionType = testDate[0];

				final LocalDate start = new LocalDate(2015, 12, 1);
				final LocalDate end = new LocalDate(2017, 1, 31);
				// Test calendar for a fixed date range with extra single-day holidays added one by
				// one.
				final Holiday holiday = new Holiday(Locale.JAPAN, start, end);
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 2));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 3));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 9));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 10));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 16));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 17));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 23));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 24));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 30));
				holiday.setSpecificHoliday(new LocalDate(2016, 0, 31));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 6));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 7));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 13));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 14));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 20));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 21));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 27));
				holiday.setSpecificHoliday(new LocalDate(2016, 1, 28));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 5));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 6));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 12));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 13));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 19));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 20));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 26));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 27));
				holiday.setSpecificHoliday(new LocalDate(2016, 2, 27));
				holiday.setSpecificHoliday(new LocalDate(2016, 3, 29));
				holiday.setSpecificHoliday(new LocalDate(2016, 4, 28));
				holiday.setSpecificHoliday(new LocalDate(2016, 4, 29));

				// The action word picks the calendar and action: "none" sets neither, "null" sets
				// the calendar without an action (so calcNextExecDatetime ignores it), and "skip",
				// "after" and "before" set the skip, plus and minus actions.
				if (actionType.equals("none"))
				{
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, null, null);
				}
				else if (actionType.equals("null"))
				{
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, null);
				}
				else if (actionType.equals("skip"))
				{
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, ScheduleInfo.HolidayAction.SKIP);
				}
				else if (actionType.equals("after"))
				{
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, ScheduleInfo.HolidayAction.PLUS);
				}
				else if (actionType.equals("before"))
				{
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, ScheduleInfo.HolidayAction.MINUS);
				}
			}
			else if (line.startsWith("//"))
			{
				// Comment lines are kept so the printed results stay labelled in script order.
				_testResponse.add(line);
			}
			else
			{
				// Lines that do not split into exactly two fields are ignored; the literal "null"
				// stands for an absent date.
				final String[] testDate = line.split(TEST_FILE_SEPARATOR);
				if (testDate.length == 2)
				{
					_scheduleItem.test(testDate[0].equals("null") ? null : createDate(testDate[0]),
											testDate[1].equals("null") ? null : createDate(testDate[1]));
				}
			}
		}
	}

	/**
	 * Reads fixed-position "yyyyMMddHHmmss" text; the month is reduced by one for Calendar, and
	 * the seconds field takes everything from position 12 on.
	 */
	private static Date createDate(final String cal)
	{
		return createDate(Integer.parseInt(cal.substring(0, 4)),
				Integer.parseInt(cal.substring(4, 6)) - 1,
				Integer.parseInt(cal.substring(6, 8)),
				Integer.parseInt(cal.substring(8, 10)),
				Integer.parseInt(cal.substring(10, 12)),
				Integer.parseInt(cal.substring(12)));
	}

	/**
	 * Uses the JVM default time zone; only the six given fields are set on the calendar.
	 */
	private static Date createDate(final int y, final int m, final int d, final int hh, final int mm, final int ss)
	{
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		c.set(Calendar.DATE, d);
		c.set(Calendar.HOUR_OF_DAY, hh);
		c.set(Calendar.MINUTE, mm);
		c.set(Calendar.SECOND, ss);
		return c.getTime();
	}

	/**
	 * The run count is 0 with no last run and 1 otherwise, so a count lifetime of 1 ends the
	 * schedule after the first run.
	 */
	public void test(final Date nowDatetime, final Date lastExecDatetime)
	{
		final Date resDate = calcNextExecDatetime(nowDatetime, lastExecDatetime, lastExecDatetime == null ? 0L : 1L, lastExecDatetime == null);
		testResponse(resDate);
	}

	/**
	 * Results are formatted in the JVM default time zone, matching createDate's inputs.
	 */
	private static void testResponse(final Date date)
	{
		final SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		_testResponse.add("RES = " + format.format(date));
	}
}
