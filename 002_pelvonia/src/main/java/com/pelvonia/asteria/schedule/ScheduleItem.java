/*
 * Holds the run-time state of one scheduled job and computes when it should run next. That state
 * is its ScheduleInfo, its creation, last and next run times, its status, its run and skip
 * counters and an optional caller parameter. An item is built from start/repeat/lifetime strings
 * (parse), from a ready ScheduleInfo, or from an XML file (fileInit), and serializeXML writes the
 * same element layout that fileInit reads back. When an item is due, execute moves the planned
 * time into the last-run slot and counts the run or skip. It then asks calcNextExecDatetime for
 * the following time, and either saves the item or marks it DONE and removes it through the
 * manager, before queueing it for execution. calcNextExecDatetime covers one-shot, fixed-interval
 * and weekly/monthly iterator schedules, moving runs off holidays according to the configured
 * holiday action, and a static main drives it from a text file of test cases.
 */
package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.flowengine2.schedule.BitSetSerializer;
import com.pelvonia.asteria.jobscheduler.Logger;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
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
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * ScheduleItem
 * 
 * スケジュールの動作状態を保持するクラス
 * 
 */
public class ScheduleItem {
	
	/**
	 * Fixed set of schedule states; the private constructor makes the six constants the only
	 * instances, so states can be compared with == as pause and resume do, and marshall/unmarshall
	 * convert them to and from the name stored in the XML status element.
	 */
	public static final class Status {
		public static final Status NONE = new Status("None");
		public static final Status SCHEDULED = new Status("Scheduled");
		public static final Status PAUSED = new Status("Paused");
		public static final Status VALID = new Status("Valid");
		public static final Status DONE = new Status("Done"); // 実行完了
		public static final Status REMOVED = new Status("Removed"); // 除去された

		private String _name;

		private Status(String name) {
			this._name = name;
		}

		public String marshall() {
			return _name;
		}

		/**
		 * Maps a stored name back to its constant by exact, case-sensitive match; null input and
		 * any unknown name both give null, which fileInit replaces with SCHEDULED.
		 */
		public static Status unmarshall(String s) {
			if (s == null) {
				return null;
			} else if (s.equals(NONE.marshall())) {
				return NONE;
			} else if (s.equals(SCHEDULED.marshall())) {
				return SCHEDULED;
			} else if (s.equals(PAUSED.marshall())) {
				return PAUSED;
			} else if (s.equals(VALID.marshall())) {
				return VALID;
			} else if (s.equals(DONE.marshall())) {
				return DONE;
			} else if (s.equals(REMOVED.marshall())) {
				return REMOVED;
			} else {
				return null;
			}
		}

		/**
		 * Debug form such as Status(Paused); persistence uses marshall, not this.
		 */
		public String toString() {
			return (new StringBuilder(64)).append("Status(").append(_name).append(')').toString();
		}
	}

	/**
	 * 実行時間の最大誤差[milliseconds] 
	 */
	private static final int MAX_TIME_DIFFERENCE = 60000;

	/**
	 * ユーザ Unknown
	 */
	public static final String USERNAME_UNKNOWN = "$unknown$";

	// ScheduleManager
	private ScheduleManager _manager = null;

	/**
	 * スケジュール情報生成日
	 */
	private Date _createdDatetime = new Date();

	/**
	 * スケジュール情報
	 */
	private ScheduleInfo _info = null;

	/**
	 * 最終処理日
	 */
	private Date _lastExecDatetime = null;

	/**
	 * 次回処理日
	 */
	private Date _nextExecDatetime = null;

	/**
	 * スケジュールの状態
	 */
	private Status _status = Status.NONE;

	/**
	 * 処理回数
	 */
	private long _execCount = 0;

	/**
	 * スキップ回数
	 */
	private long _skipCount = 0;

	/**
	 * 呼び出しパラメータ
	 */
	private Object _param = null;

	/**
	 * コンストラクタ
	 * 
	 * @param manager スケジュール管理
	 */
	private ScheduleItem(ScheduleManager manager) {
		// Takes no ScheduleInfo and does not check manager for null; the only caller shown is
		// doTestLine, which passes null and then fills the item through fileInit.
		super();
		_manager = manager;
	}

	/**
	 * コンストラクタ
	 * 
	 * スケジュール情報を設定する。このコンストラクタは外部からの使用を想定するものであり あらかじめ
	 * ScheduleInfoを構築し、それを渡す。
	 * 
	 * @param manager スケジュール管理
	 * @param info スケジュール情報
	 */
	ScheduleItem(ScheduleManager manager, ScheduleInfo info) throws IllegalArgumentException {
		super();
		if (manager == null) {
			throw new IllegalArgumentException();
		}
		// The item starts as VALID, not SCHEDULED; pause, resume and execute act only on SCHEDULED
		// or PAUSED, so another caller must move it on.
		_manager = manager;
		_info = info;
		_status = Status.VALID;
	}

	/**
	 * コンストラクタ
	 * 
	 * 実行開始、繰り返し、有効期限に関するスケジュールパラメータを受け取る。
	 * 
	 * @param manager スケジュール管理
	 * @param start 実行開始パラメータ
	 * @param repeat 繰り返しパラメータ
	 * @param lifetime 有効期限パラメータ
	 * 
	 * @exception IllegalArgumentException 不正なスケジュールパラメータが入力された
	 */
	ScheduleItem(ScheduleManager manager, String start, String repeat, String lifetime) throws IllegalArgumentException {
		super();
		if (manager == null) {
			throw new IllegalArgumentException();
		}
		_manager = manager;
		// parse builds _info and sets VALID or throws; it relies on _createdDatetime already
		// holding the construction time, because relative '+' starts and time-of-day starts are
		// measured from it.
		parse(start, repeat, lifetime);
	}

	/**
	 * コンストラクタ
	 * 
	 * フォルダに保存されたXMLデータからスケジュール情報を復元する。
	 * 
	 * @param manager スケジュール管理
	 * @param filename 永続保存用 XML ファイル名
	 * 
	 * @exception IllegalArgumentException 保存ファイルが正しく読み込めなかった
	 */
	ScheduleItem(ScheduleManager manager, String filename) throws IllegalArgumentException {
		super();
		if (manager == null) {
			throw new IllegalArgumentException();
		}
		_manager = manager;
		// fileInit replaces the creation time, info, timestamps, status and counters with the
		// file's values; any failure makes the constructor throw, so no half-loaded item is
		// returned.
		fileInit(filename);
	}

	/**
	 * ファイルからのスケジュールデータロード
	 */
	private void fileInit(String filename) {
		try {
			// Uses the Xerces SAX2 parser named by class with validation off; the three features
			// set next stop it from pulling in external entities or an external DTD while reading
			// the schedule file.
			SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
			// 外部エンティティ・外部DTDは読み込まない
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// SAXBuilder.build(String) takes a system ID, so both a plain path and a URL are
			// accepted; the test harness passes a file URL.
			Document doc = builder.build(filename);
			Element rootElem = doc.getRootElement();
			if (!rootElem.getName().equals("scheduleItem")) {
				throw new IllegalArgumentException();
			}
			List<Element> nl = rootElem.getChildren("created");
			// Required single elements are checked with size() != 1, so a missing or duplicated
			// element aborts the load; optional ones use size() == 1 or >= 1 and are simply
			// skipped otherwise.
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			_createdDatetime = ScheduleSerialize.deserializeDate(nl.get(0));
			if (_createdDatetime == null) {
				throw new IllegalArgumentException();
			}
			nl = rootElem.getChildren("info");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			Element infoElem = nl.get(0);
			String servicename = null;
			nl = infoElem.getChildren("servicename");
			// servicename is optional, and when it is repeated the first copy is used.
			if(nl != null && nl.size()>=1){
				servicename = ScheduleSerialize.deserializeString(nl.get(0));
			}
			nl = infoElem.getChildren("username");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			// Unlike servicename, the username must be present and non-empty.
			String username = nl.get(0).getText();
			if (username == null || username.length() == 0) {
				throw new IllegalArgumentException();
			}
			nl = infoElem.getChildren("start");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			Date date = ScheduleSerialize.deserializeDate(nl.get(0));
			ScheduleStart start = new ScheduleStart(date);
			ScheduleRepeat repeat = null;
			ScheduleLifetime lifetime = null;
			nl = infoElem.getChildren("repeat");
			// An absent repeat element means a one-shot schedule; a repeaterType that is neither
			// INTERVAL nor ITERATOR also leaves repeat null.
			if (nl != null && nl.size() == 1) {
				Element repeatElem = nl.get(0);
				nl = repeatElem.getChildren("repeaterType");
				if (nl == null || nl.size() != 1) {
					throw new IllegalArgumentException();
				}
				ScheduleRepeat.RepeaterType rtype = ScheduleRepeat.RepeaterType.unmarshall(nl.get(0).getText());
				if (rtype == null) {
					throw new IllegalArgumentException();
				} else if (ScheduleRepeat.RepeaterType.INTERVAL.equals(rtype)) {
					nl = repeatElem.getChildren("interval");
					if (nl == null || nl.size() != 1) {
						throw new IllegalArgumentException();
					}
					// The interval is the long that serializeXML wrote from getInterval;
					// calcNextExecDatetime multiplies it by 1000, so it is a count of seconds.
					repeat = new ScheduleRepeat(ScheduleSerialize.deserializeLong(nl.get(0)));
					LocalTime validstart = null;
					LocalTime validend = null;
					nl = repeatElem.getChildren("validTimeStart");
					if (nl != null && nl.size()>=1){
						validstart = ScheduleSerialize.deserializeLocalTime(nl.get(0));
					}
					nl = repeatElem.getChildren("validTimeEnd");
					if (nl != null && nl.size()>=1){
						validend = ScheduleSerialize.deserializeLocalTime(nl.get(0));
					}
					// Either bound of the daily valid-time window may be absent; a null side is
					// open, as isRangeIn treats it.
					repeat.setValidTime(validstart, validend);
				} else if (ScheduleRepeat.RepeaterType.ITERATOR.equals(rtype)) {
					nl = repeatElem.getChildren("iteratorType");
					if (nl == null || nl.size() != 1) {
						throw new IllegalArgumentException();
					}
					ScheduleRepeat.IteratorType itype = ScheduleRepeat.IteratorType.unmarshall(nl.get(0).getText());
					nl = repeatElem.getChildren("iterator");
					if (nl == null || nl.size() != 1) {
						throw new IllegalArgumentException();
					}
					// The iterator bit set holds the chosen days, weekday numbers 1-7 for WEEKLY
					// or day-of-month numbers for MONTHLY, in the text form BitSetSerializer
					// produces.
					BitSet bitset = BitSetSerializer.parse(nl.get(0).getText());
					nl = repeatElem.getChildren("kickTime");
					if (nl == null || nl.size() != 1) {
						throw new IllegalArgumentException();
					}
					LocalTime kickTime = ScheduleSerialize.deserializeLocalTime(nl.get(0));
					repeat = new ScheduleRepeat(itype, kickTime);
					repeat.setIterator(bitset);
				}
			}
			nl = infoElem.getChildren("lifetime");
			if (nl != null && nl.size() == 1) {
				Element lifetimeElem = nl.get(0);
				nl = lifetimeElem.getChildren("lifetimeType");
				if (nl == null || nl.size() != 1) {
					throw new IllegalArgumentException();
				}
				ScheduleLifetime.LifetimeType ltype = ScheduleLifetime.LifetimeType.unmarshall(nl.get(0).getText());
				// An unrecognised lifetime type leaves lifetime null, so the item loads with no
				// end.
				if (ScheduleLifetime.LifetimeType.DATE.equals(ltype)) {
					nl = lifetimeElem.getChildren("date");
					if (nl == null || nl.size() != 1) {
						throw new IllegalArgumentException();
					}
					lifetime = new ScheduleLifetime(ScheduleSerialize.deserializeDate(nl.get(0)));
				} else if (ScheduleLifetime.LifetimeType.COUNT.equals(ltype)) {
					nl = lifetimeElem.getChildren("count");
					if (nl == null || nl.size() != 1) {
						throw new IllegalArgumentException();
					}
					lifetime = new ScheduleLifetime(ScheduleSerialize.deserializeLong(nl.get(0)));
				}
			}
			// ScheduleInfo can only be built once start, repeat and lifetime are known; the id
			// then comes from the root element's id attribute and an empty id aborts the load.
			_info = new ScheduleInfo(username, start, repeat, lifetime);
			_info.setID(rootElem.getAttributeValue("id"));
			if (_info.getID().length() == 0) {
				throw new IllegalArgumentException();
			}

			if(servicename != null){
				_info.setServicename(servicename);
			}
			
			nl = infoElem.getChildren("holiday");
			if (nl != null && nl.size() == 1) {
				Element holidayElem = nl.get(0);
				String typeStr = holidayElem.getAttributeValue("type");
				ScheduleInfo.HolidayAction haction = ScheduleInfo.HolidayAction.unmarshall(holidayElem.getAttributeValue("action"));

				// A holiday setting is applied only when type is name or specific and the action
				// attribute unmarshalls to a known action; a name is resolved later through the
				// manager in getHoliday, while a specific calendar is read from this element.
				if (typeStr != null && (typeStr.equals("name") || typeStr.equals("specific"))) {
					if(haction != null){
						if(typeStr.equals("name")){
							_info.setHoliday(holidayElem.getAttributeValue("name"), haction);
						}else{
							Holiday h = new Holiday();
							h.loadXML(holidayElem);
							_info.setHoliday(h, haction);
						}
					}
				}
			}
			nl = infoElem.getChildren("monthlyIndex");
			if (nl != null && nl.size() == 1) {
				ScheduleInfo.MonthlyIndex mindex = ScheduleInfo.MonthlyIndex.unmarshall(nl.get(0).getText());
				if (mindex != null) {
					_info.setMonthlyIndex(mindex);
				}
			}
			nl = infoElem.getChildren("restartAction");
			if (nl != null && nl.size() == 1) {
				// restartAction is stored as a long in the file and narrowed to int here.
				_info.setRestartAction((int) ScheduleSerialize.deserializeLong(nl.get(0)));
			}
			nl = infoElem.getChildren("timezone");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			// The time zone is required; every Calendar in calcNextExecDatetime is created in this
			// zone, so it governs all date arithmetic.
			_info.setTimeZone(ScheduleSerialize.deserializeTimeZone(nl.get(0)));
			nl = rootElem.getChildren("lastExec");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			// lastExec and nextExec are required elements even for a never-run item; serializeXML
			// always writes both.
			_lastExecDatetime = ScheduleSerialize.deserializeDate(nl.get(0));

			nl = rootElem.getChildren("nextExec");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			_nextExecDatetime = ScheduleSerialize.deserializeDate(nl.get(0));

			nl = rootElem.getChildren("status");
			if (nl == null || nl.size() != 1) {
				// A missing or unknown status falls back to SCHEDULED rather than the NONE
				// default, so a reloaded item is runnable.
				_status = Status.SCHEDULED;
			} else {
				_status = Status.unmarshall(ScheduleSerialize.deserializeString(nl.get(0)));
				if (_status == null) {
					_status = Status.SCHEDULED;
				}
			}
			nl = rootElem.getChildren("execCount");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			_execCount = ScheduleSerialize.deserializeLong(nl.get(0));

			nl = rootElem.getChildren("skipCount");
			if (nl == null || nl.size() != 1) {
				throw new IllegalArgumentException();
			}
			_skipCount = ScheduleSerialize.deserializeLong(nl.get(0));

			nl = rootElem.getChildren("param");
			if (nl != null && nl.size() == 1) {
				Element paramElem = nl.get(0);
				// The param element names a class that must offer a public static
				// unmarshall(Element); it is invoked reflectively with the element and its result
				// becomes _param. This pairs with serializeXML, which records the class name and
				// lets an IScheduleSerializer param write its own content.
				Class<?> paramClass = Class.forName(paramElem.getAttributeValue("class"));
				Class<?>[] paramTypes = new Class[1];
				paramTypes[0] = Element.class;
				Method method = paramClass.getMethod("unmarshall", paramTypes);
				Object[] params = new Object[1];
				params[0] = paramElem;
				_param = method.invoke(null, params);
			}
		} catch (Exception e) {
			// Every failure, whether XML, reflection, number or null handling, is rethrown as
			// IllegalArgumentException carrying only the original message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * ScheduleItemのデータをXMLドキュメントとして保存する。
	 * 
	 * @return XMLドキュメント
	 */
	synchronized Document serializeXML() throws Exception {
		// Builds the document in the layout fileInit expects; the method is synchronized like
		// execute, so counters and timestamps are taken as one consistent snapshot.
		Element rootElem = new Element("scheduleItem");
		Document doc = new Document(rootElem);
		rootElem.setAttribute("id", _info.getID());

		ScheduleSerialize.serializeDate("created", _createdDatetime, rootElem);
		Element infoElem = new Element("info");
		rootElem.addContent(infoElem);
		// servicename is always written, although fileInit treats it as optional.
		ScheduleSerialize.serializeString("servicename", _info.getServicename(), infoElem);
		ScheduleSerialize.serializeString("username", _info.getUsername(), infoElem);
		ScheduleSerialize.serializeDate("start", _info.getStart().getTime(), infoElem);
		if (_info.getRepeat() != null) {
			Element repeatElem = new Element("repeat");
			infoElem.addContent(repeatElem);
			Element repeaterTypeElem = new Element("repeaterType");
			repeatElem.addContent(repeaterTypeElem);
			repeaterTypeElem.setText(_info.getRepeat().getRepeaterType().marshall());
			// Any repeat that is not INTERVAL is written in the iterator form with iteratorType,
			// iterator bits and kickTime.
			if (ScheduleRepeat.RepeaterType.INTERVAL.equals(_info.getRepeat().getRepeaterType())) {
				ScheduleSerialize.serializeLong("interval", _info.getRepeat().getInterval(), repeatElem);
				ScheduleSerialize.serializeLocalTime("validTimeStart", _info.getRepeat().getValidTimeStart(), repeatElem);
				ScheduleSerialize.serializeLocalTime("validTimeEnd", _info.getRepeat().getValidTimeEnd(), repeatElem);
			} else {
				Element iteratorTypeElem = new Element("iteratorType");
				repeatElem.addContent(iteratorTypeElem);
				iteratorTypeElem.setText(_info.getRepeat().getIteratorType().marshall());
				Element iteratorElem = new Element("iterator");
				repeatElem.addContent(iteratorElem);
				iteratorElem.setText(BitSetSerializer.unparse(_info.getRepeat().getIterator()));
				ScheduleSerialize.serializeLocalTime("kickTime", _info.getRepeat().getKickTime(), repeatElem);
			}
		}
		if (_info.getLifetime() != null) {
			Element lifetimeElem = new Element("lifetime");
			infoElem.addContent(lifetimeElem);
			Element lifetimeTypeElem = new Element("lifetimeType");
			lifetimeElem.addContent(lifetimeTypeElem);
			lifetimeTypeElem.setText(_info.getLifetime().getType().marshall());
			// Only COUNT writes a count; every other lifetime type writes a date.
			if (ScheduleLifetime.LifetimeType.COUNT.equals(_info.getLifetime().getType())) {
				ScheduleSerialize.serializeLong("count", _info.getLifetime().getCount(), lifetimeElem);
			} else {
				ScheduleSerialize.serializeDate("date", _info.getLifetime().getTime(), lifetimeElem);
			}
		}

		// A holiday name takes precedence over a specific calendar when both are set, matching
		// getHoliday; the type attribute tells fileInit which form to rebuild.
		if(_info.getHoliday() != null || _info.getHolidayName() != null){
			Element holidayElem = new Element("holiday");
			infoElem.addContent(holidayElem);
			holidayElem.setAttribute("type", (_info.getHolidayName() != null ? "name" : "specific"));
			if(_info.getHolidayAction() != null){
				holidayElem.setAttribute("action", _info.getHolidayAction().marshall());
			}else{
				holidayElem.setAttribute("action", "");
			}
			
			if(_info.getHolidayName() != null){
				holidayElem.setAttribute("name", _info.getHolidayName());
			}else{
				_info.getHoliday().saveXML(holidayElem);
			}
		}
		
		// monthlyIndex is written unconditionally, so ScheduleInfo must hold a non-null index
		// here.
		Element monthlyIndexElem = new Element("monthlyIndex");
		infoElem.addContent(monthlyIndexElem);
		monthlyIndexElem.setText(_info.getMonthlyIndex().marshall());
		ScheduleSerialize.serializeLong("restartAction", _info.getRestartAction(), infoElem);
		ScheduleSerialize.serializeTimeZone("timezone", _info.getTimeZone(), infoElem);
		ScheduleSerialize.serializeDate("lastExec", _lastExecDatetime, rootElem);
		ScheduleSerialize.serializeDate("nextExec", _nextExecDatetime, rootElem);
		ScheduleSerialize.serializeString("status", _status.marshall(), rootElem);
		ScheduleSerialize.serializeLong("execCount", _execCount, rootElem);
		ScheduleSerialize.serializeLong("skipCount", _skipCount, rootElem);
		// Only params implementing IScheduleSerializer are persisted; any other param is left out
		// of the file and is null after a reload.
		if (_param != null && _param instanceof IScheduleSerializer) {
			Element paramElem = new Element("param");
			rootElem.addContent(paramElem);
			paramElem.setAttribute("class", _param.getClass().getName());
			((IScheduleSerializer) _param).marshall(paramElem);
		}
		return doc;
	}

	/**
	 * 実行開始、繰り返し、有効期限に関するスケジュールパラメータを受け取り、スケジュール情報を生成する。
	 * 
	 * @param start 実行開始パラメータ
	 * @param repeat 繰り返しパラメータ
	 * @param lifetime 有効期限パラメータ
	 * 
	 * @return パラメータが正しく処理されればtrue
	 * 
	 * @exception IllegalArgumentException 不正なスケジュールパラメータが入力された場合
	 */
	private boolean parse(String start, String repeat, String lifetime) throws IllegalArgumentException {
		// Accepted forms: start is '+h:m:s' (offset from creation), 'd' or 'D' plus
		// yyyy-MM-ddTHH:mm:ss in UTC, or a bare [h:]m:s time of day; repeat is empty (run once),
		// '+h:m:s' (fixed interval), a digit-led day list (monthly) or weekday names (weekly);
		// lifetime is empty, '+h:m:s' after start, a 'd' date or a 'c' count. An empty start is
		// rejected.
		boolean bLocalTime = false;
		LocalTime localtime = null;
		ScheduleStart ostart = null;
		ScheduleRepeat orepeat = null;
		ScheduleLifetime olifetime = null;

		if (start != null && start.length() != 0) {
			switch (start.charAt(0)) {
			case '+': // 現在時刻からの相対的時間
				// parseTime returns the duration as milliseconds after the epoch, so adding it to
				// the creation time gives the offset start; '+0:5:0' starts 300000 ms after
				// creation.
				ostart = new ScheduleStart(new Date(parseTime(start.substring(1)).getTime() + _createdDatetime.getTime()));
				break;
			case 'd':
			case 'D':
				// parseDatetime(String) works in UTC and never reads _info, which is still null at
				// this point.
				ostart = new ScheduleStart(parseDatetime(start.substring(1)));
				break;
			default:
				ostart = new ScheduleStart(_createdDatetime);
				// A bare time of day keeps the creation time as start and becomes the iterator
				// kick time; it only fits a weekly or monthly repeat, so the checks below reject
				// it for one-shot and interval schedules.
				localtime = parseLocaltime(start);
				break;
			}
			if (repeat == null || repeat.length() == 0) {
				if (localtime != null) {
					throw new IllegalArgumentException();
				}
			} else if (repeat.charAt(0) == '+') {
				if (localtime != null) {
					throw new IllegalArgumentException();
				}
				// The interval is kept in seconds: '+1:00:00' gives 3600000 ms from parseTime and
				// 3600 here.
				orepeat = new ScheduleRepeat(parseTime(repeat.substring(1)).getTime() / 1000);
			} else {
				if (localtime == null) {
					// Without an explicit time of day the kick time is the start's clock time,
					// read in the JVM default zone because Calendar.getInstance() is used here.
					Calendar cal = Calendar.getInstance();
					cal.setTime(ostart.getTime());
					localtime = LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				}
				// A leading digit selects the monthly day list and anything else is read as
				// weekday names; '1|15' runs on days 1 and 15, 'Mon|Fri' on Mondays and Fridays.
				if (isNumberChar(repeat.charAt(0))) {
					orepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, localtime);
					orepeat.setIterator(parseMonthly(repeat));
				} else {
					orepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.WEEKLY, localtime);
					orepeat.setIterator(parseWeekly(repeat));
				}
				if (!orepeat.isValidIterator()) {
					throw new IllegalArgumentException();
				}
			}
			if (lifetime == null || lifetime.length() == 0) {
				// do nothing
			} else {
				switch (lifetime.charAt(0)) {
				case '+': // 実行開始時刻からの相対的時間
					// A relative lifetime counts from the start, not from creation: a start plus
					// '+24:0:0' ends 86400000 ms after the start.
					olifetime = new ScheduleLifetime(new Date(ostart.getTime().getTime() + parseTime(lifetime.substring(1)).getTime()));
					break;
				case 'd':
				case 'D':
					olifetime = new ScheduleLifetime(parseDatetime(lifetime.substring(1)));
					break;
				case 'c':
				case 'C':
					// A count lifetime caps the number of executions; calcNextExecDatetime returns
					// null once execCount reaches it.
					olifetime = new ScheduleLifetime(parseCount(lifetime.substring(1)));
					break;
				default:
					throw new IllegalArgumentException();
				}
				if (ScheduleLifetime.LifetimeType.DATE.equals(olifetime.getType())) {
					// A dated lifetime earlier than the start is rejected; a lifetime equal to the
					// start is allowed.
					if (olifetime.getTime().getTime() < ostart.getTime().getTime()) {
						throw new IllegalArgumentException();
					}
				}
			}

			// ScheduleInfo set
			_info = new ScheduleInfo(USERNAME_UNKNOWN, ostart, orepeat, olifetime);
			// Reached only when every part parsed; the owner is USERNAME_UNKNOWN because these
			// strings carry no user.
			_status = Status.VALID;
		} else {
			throw new IllegalArgumentException();
		}

		// Returns true only on success; every failure throws instead, so callers need not test the
		// result.
		return true;
	}

	/**
	 * Recomputes and stores the next run from the current clock, the stored last run and the run
	 * count; a null result means the schedule has ended.
	 */
	Date setNextExecDatetime() {
		_nextExecDatetime = calcNextExecDatetime();
		return _nextExecDatetime;
	}
	/**
	 * 再実行の場合の再実行日時の計算
	 * @param lastExecDatetime 最終処理日
	 * @return 次回実行日時
	 */
	Date setNextExecDatetime(Date lastExecDatetime) {
		// Passes the given last-run time instead of the stored one and true as the first-run flag;
		// _lastExecDatetime itself is not changed.
		_nextExecDatetime = calcNextExecDatetime(new Date(), lastExecDatetime, _execCount, true);
		return _nextExecDatetime;
	}

	/**
	 * 実行レコードの次回実行時間を計算する。
	 * 
	 * @return 次回実行日時を返す
	 */
	private Date calcNextExecDatetime() {
		// Uses the real current time as the reference point.
		return calcNextExecDatetime(new Date(), _lastExecDatetime, _execCount);
	}

	/**
	 * 与えられた時刻を参考に、次回実行時間を計算する。
	 * 
	 * @param nowDatetime 基準時刻
	 * @param lastExecDatetime 最終処理日
	 * @param execCount 処理回数
	 * 
	 * @return 次回実行日時を返す
	 */
	private Date calcNextExecDatetime(Date nowDatetime, Date lastExecDatetime, long execCount) {
		// The first-run flag is derived: no recorded last run means a first run.
		return calcNextExecDatetime(nowDatetime, lastExecDatetime, execCount, lastExecDatetime == null);
	}

	/**
	 * @param nowDatetime 基準時刻
	 * @param lastExecDatetime 最終処理日
	 * @param execCount 処理回数
	 * @param bfirst 初回実行か否か
	 */
	private Date calcNextExecDatetime(Date nowDatetime, Date lastExecDatetime, long execCount, boolean bfirst) {
		// Returns the next run after nowDatetime, or null when the schedule is finished. Lifetime
		// limits are applied first, then the repeat type decides: one-shot, INTERVAL slots on a
		// start-plus-intervals grid within an optional daily window on business days, or ITERATOR
		// weekly/monthly days at the kick time with holiday shifting. A final check drops any
		// result beyond a dated lifetime.
		long now = nowDatetime.getTime();

		// 有効期限チェック
		if (_info.getLifetime() != null) {
			if (ScheduleLifetime.LifetimeType.DATE.equals(_info.getLifetime().getType())) {
				// An expired date lifetime ends the schedule even if a repeat remains.
				if (_info.getLifetime().getTime().getTime() < now) {
					return null;
				}
			} else if (ScheduleLifetime.LifetimeType.COUNT.equals(_info.getLifetime().getType())) {
				// With a count of 3, the call made after the third run passes execCount 3, 3 <= 3
				// holds, and null ends the schedule.
				if (_info.getLifetime().getCount() <= execCount) {
					return null;
				}
			}
		}

		// 繰り返し情報チェック
		Date newtime = null;
		// The holiday calendar is consulted only when a holiday action is configured; with no
		// action, holidays are ignored entirely.
		Holiday holiday = (_info.getHolidayAction() != null ? getHoliday() : null);
		if (_info.getRepeat() == null) {
			// A one-shot schedule yields its start only until a first run is recorded; the clone
			// keeps the holiday shift below from moving the start held in ScheduleInfo.
			newtime = lastExecDatetime == null ? (Date) _info.getStart().getTime().clone() : null;

			if(newtime != null && holiday != null){
				// 繰り返し設定が無い場合でホリデーの設定がある場合はネクストデートの処理を行う
				while(holiday.isHoliday(newtime, _info.getTimeZone())){
					// Steps forward in 24-hour units of elapsed time until the date is not a
					// holiday.
					newtime.setTime(newtime.getTime() + 24*60*60*1000);
				}
			}
		} else {
			if(ScheduleRepeat.RepeaterType.INTERVAL.equals(_info.getRepeat().getRepeaterType())) {
				// The reference is the later of the real clock and nowDatetime, so a preview with
				// a future nowDatetime searches from that time while a past one cannot search
				// behind the present.
				Date currentDate = new Date();
				// 基準時刻が現在時刻よりも後の場合は基準時刻を利用する
				if(nowDatetime.after(currentDate)) {
					currentDate = nowDatetime;
				}
				
				// No last run is taken as time 0, so any aligned slot counts as newer than the
				// last run.
				final long lastExecDateInMillis = lastExecDatetime == null ? 0L : lastExecDatetime.getTime();
				final Date scheduleStart = _info.getStart().getTime();
				final LocalTime scheduleValidStartLocalTime = _info.getRepeat().getValidTimeStart();
				final LocalTime scheduleValidEndLocalTime = _info.getRepeat().getValidTimeEnd();
				// Interval seconds converted to milliseconds: 900 becomes 900000.
				final long intervalInMillis = _info.getRepeat().getInterval() * 1000L;
				
				final Calendar nowCalendar = Calendar.getInstance(_info.getTimeZone());
				nowCalendar.setTime(currentDate);
				
				// Today's date and the start date are taken in the schedule zone; the loop treats
				// these two days specially, because on them the run may fall later than the
				// present time of day.
				final LocalDate nowLocalDate = LocalDate.ofInstant(nowCalendar.toInstant(), nowCalendar.getTimeZone().toZoneId());

				// 比較 Pointer として開始日を保持する
				final Calendar scheduleStartCalendar = Calendar.getInstance(_info.getTimeZone());
				scheduleStartCalendar.setTime(scheduleStart);
				final LocalDate scheduleStartLocalDate = LocalDate.ofInstant(scheduleStartCalendar.toInstant(),
						scheduleStartCalendar.getTimeZone().toZoneId());

				// 休日を除いた次の営業日を定義する
				Date baseDate = scheduleStart.after(currentDate) ? scheduleStart : currentDate;
				
				// The search begins at the later of the start and the reference time, split into a
				// date and a time of day in the schedule zone.
				final Calendar baseCalendar = Calendar.getInstance(_info.getTimeZone());
				baseCalendar.setTime(baseDate);
				LocalDate baseLocalDate = LocalDate.ofInstant(baseCalendar.toInstant(), baseCalendar.getTimeZone().toZoneId());
				LocalTime baseLocalTime = LocalTime.ofInstant(baseCalendar.toInstant(), baseCalendar.getTimeZone().toZoneId());
				Calendar assumedExecCalendar = Calendar.getInstance(_info.getTimeZone());
				Calendar nextExecCalendar = Calendar.getInstance(_info.getTimeZone());
				// retrySameDate marks a second pass over the same date for a window that wraps
				// past midnight.
				boolean retrySameDate = false;
				
				// Each pass picks a business day, chooses the earliest acceptable time on it,
				// aligns that to the grid and accepts the result if it stays on that day inside
				// the window; otherwise the base date moves one day on.
				while(true) {
					// Holidays are skipped by moving forward to the first non-holiday; with no
					// holiday calendar the base date is used as is.
					final LocalDate assumedExecLocalDate = getNextBusinessDay(baseLocalDate, holiday);
					LocalTime assumedExecLocalTime = null;
					
					// 未来日付の場合
					if(assumedExecLocalDate.compareTo(scheduleStartLocalDate) != 0 && assumedExecLocalDate.compareTo(nowLocalDate) != 0) {
						// 00:00:00 を仮の実行時刻とする
						assumedExecLocalTime = LocalTime.of(00, 00, 00);
						// On a later day the earliest candidate is midnight, or the window start
						// when the window lies inside one day or only a start is set; a wrapping
						// window keeps midnight because the early hours up to its end are valid.
						if(scheduleValidStartLocalTime != null && scheduleValidEndLocalTime != null) {
							if(scheduleValidStartLocalTime.compareTo(scheduleValidEndLocalTime) < 0) {
								assumedExecLocalTime = scheduleValidStartLocalTime;
							}
						} else if(scheduleValidStartLocalTime != null) {
							assumedExecLocalTime = scheduleValidStartLocalTime;
						}
						// On a retry the window start is used directly, jumping over the invalid
						// midday gap of a wrapping window.
						if(retrySameDate) {
							assumedExecLocalTime = scheduleValidStartLocalTime;
						}
					} else {
						// Today
						assumedExecLocalTime = baseLocalTime;
						// On today or the start day the candidate is the base time itself, raised
						// to the window start when earlier, or set to 23:59:59 when past the
						// window end so the aligned slot falls outside the window and the day is
						// abandoned.
						if(scheduleValidStartLocalTime != null && scheduleValidEndLocalTime != null) {
							if(scheduleValidStartLocalTime.compareTo(scheduleValidEndLocalTime) < 0) {
								// 有効時間が当日である場合
								// Start > Assumed の場合
								if(scheduleValidStartLocalTime.compareTo(assumedExecLocalTime) > 0) {
									assumedExecLocalTime = scheduleValidStartLocalTime;
								}
								// End < Assumed の場合
								else if(scheduleValidEndLocalTime.compareTo(assumedExecLocalTime) < 0) {
									assumedExecLocalTime = LocalTime.of(23, 59, 59);
								}
							} else {
								// 有効時間が翌日を跨いでいる場合
								// End < Assumed && Start > Assumed の場合のみ「Start」時刻で補正する
								if(scheduleValidEndLocalTime.compareTo(assumedExecLocalTime) < 0
										&& scheduleValidStartLocalTime.compareTo(assumedExecLocalTime) > 0) {
									// For a wrapping window such as 22:00-06:00, only a time
									// strictly between end and start, like 12:00, is moved up to
									// 22:00; 23:00 and 03:00 are kept.
									assumedExecLocalTime = scheduleValidStartLocalTime;
								}
							}
						} else if(scheduleValidStartLocalTime != null) {
							if(scheduleValidStartLocalTime.compareTo(assumedExecLocalTime) > 0) {
								assumedExecLocalTime = scheduleValidStartLocalTime;
							}
						} else if(scheduleValidEndLocalTime != null) {
							// Only valid end time is available
							if(scheduleValidEndLocalTime.compareTo(assumedExecLocalTime) < 0) {
								assumedExecLocalTime = LocalTime.of(23, 59, 59);
							}
						}
					}
					// Next, next = start + floor((assumed - start) / interval) * interval. With
					// start 09:00, interval 3600000 ms and assumed 10:20, floor(80/60) = 1 gives
					// 10:00, which differs from 10:20, so one interval is added for 11:00; an
					// assumed 10:00 with an older last run keeps 10:00 itself.
					setCalendarDateTime(assumedExecCalendar, assumedExecLocalDate, assumedExecLocalTime);
					
					// 開始時刻から interval 単位で揃えた時刻を求める
					long nextExecTimeInMillis = scheduleStart.getTime()
							+ (((assumedExecCalendar.getTimeInMillis() - scheduleStart.getTime()) / intervalInMillis) * intervalInMillis);
					
					// 現在の時刻が予測された次回時刻である場合と最終処理時刻よりも新しい場合
					if(nextExecTimeInMillis == assumedExecCalendar.getTimeInMillis() &&  nextExecTimeInMillis > lastExecDateInMillis) {
						// 新しいものを利用
					} else {
						nextExecTimeInMillis = nextExecTimeInMillis + intervalInMillis;
					}

					nextExecCalendar.setTimeInMillis(nextExecTimeInMillis);
					final LocalDate nextExecLocalDate = LocalDate.ofInstant(nextExecCalendar.toInstant(), nextExecCalendar.getTimeZone().toZoneId());
					// The time of day is read in the base calendar's zone, which is the schedule
					// zone like the other calendars.
					final LocalTime nextExecLocalTime = LocalTime.ofInstant(nextExecCalendar.toInstant(), baseCalendar.getTimeZone().toZoneId());

					// 同日の場合
					if(nextExecLocalDate.compareTo(assumedExecLocalDate) == 0) {
						// 有効期間が設定されていない場合は計算された $newTime を利用する
						if((scheduleValidStartLocalTime == null && scheduleValidEndLocalTime == null)
							// 有効期間内である場合
							|| isRangeIn(scheduleValidStartLocalTime, scheduleValidEndLocalTime
								, nextExecLocalTime.getHour(), nextExecLocalTime.getMinute(), nextExecLocalTime.getSecond())){
							// Accepted: the aligned slot is on the chosen day and inside the
							// window, or no window is set.
							break;
						}
						// 有効期間内ではないケースでは
						// 有効期間が日付を跨ることができる場合のみ同日で再計算する
						else if(scheduleValidStartLocalTime != null && scheduleValidEndLocalTime != null) {
							if(scheduleValidStartLocalTime.compareTo(scheduleValidEndLocalTime)
									> 0) {
								// Only for a wrapping window: the same date is tried again from
								// the rejected slot, so a 12:00 slot with window 22:00-06:00 is
								// retried from 22:00.
								baseLocalTime = nextExecLocalTime;
								retrySameDate = true;
								continue;
							}
						}
					}
					
					// 次の日付の処理に移る
					baseLocalDate = baseLocalDate.plusDays(1);
					// Any other rejection moves the base date one day on and clears the retry
					// flag.
					retrySameDate = false;
				}
				
				// The slot accepted by the last pass is the result.
				newtime = nextExecCalendar.getTime();
			}
			else {
				// Weekly and monthly schedules: each pass finds a candidate day from the last run
				// or start, shifts it off holidays and applies the kick time; a candidate not
				// after the reference time pushes the search a day further. The loop ends only
				// through the break once a time later than now is found.
				Calendar keepBeforeHoliday = null;
				while (true) {
					final long kickTime = _info.getRepeat().getKickTime().getHour() * 3600
								+ _info.getRepeat().getKickTime().getMinute() * 60
								+ _info.getRepeat().getKickTime().getSecond();

					Calendar cal = Calendar.getInstance(_info.getTimeZone());
					cal.setTime(new Date(now));
					// cal starts at the reference time in the schedule zone; today keeps that day,
					// and lcalNowTimeValue holds its calcDiffLong ordering key.
					Calendar today = (Calendar)cal.clone();
					long lcalNowTimeValue = calcDiffLong(cal);
					
					long nowsec = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
							+ cal.get(Calendar.SECOND);
					long dayTime;
					// The search origin is the start before the first run and the last run
					// afterwards; in later passes lastExecDatetime holds the previous candidate.
					if (lastExecDatetime == null) {
						dayTime = _info.getStart().getTime().getTime();
					} else {
						dayTime = lastExecDatetime.getTime();
					}
					cal.setTimeInMillis(dayTime);
					boolean alreadySearched = false;
					
					long lcalNextTimeValue = calcDiffLong(cal);

					// 前日が祝日だった場合にその祝日から繰り返し間隔が空いていれば実行日付を再設定する
					if(lcalNowTimeValue >= lcalNextTimeValue){
						Calendar yesterday = (Calendar)today.clone();
						yesterday.add(Calendar.DATE, -1);
						if(holiday != null
								&&(holiday.isHoliday(today) || holiday.isHoliday(yesterday))
								&& ScheduleInfo.HolidayAction.PLUS.equals(_info.getHolidayAction())
								){
							Calendar searchedLastExecuteDate = null;
							
							if(ScheduleRepeat.IteratorType.MONTHLY.equals(_info.getRepeat().getIteratorType())) {
								searchedLastExecuteDate = getBeforeRepeatDate((Calendar)today.clone());
							}else{
								searchedLastExecuteDate = getBeforeRepeatDateOfWeek((Calendar)today.clone());
							}
							
							Calendar searchExecuteDateKeep = (Calendar)searchedLastExecuteDate.clone();
							
							// Check if holiday
							if(holiday.isHoliday(searchedLastExecuteDate)){
								long dateValue = 0;
								boolean isSkipedDate = true;
								while(true) {
									searchedLastExecuteDate.add(Calendar.DATE, 1);
									dateValue = calcDiffLong(searchedLastExecuteDate);
									if(!holiday.isHoliday(searchedLastExecuteDate)) {
										isSkipedDate = false;
										break;
									}
									else if (dateValue >= lcalNowTimeValue - 1) {
										isSkipedDate = true;
										break;
									}
								}
								
								if(isSkipedDate){
									if(holiday.isHoliday(today)){
										int count = 0;
										searchedLastExecuteDate = (Calendar)today.clone();
										
										// The forward search is bounded by its counter to about a
										// year of days.
										do {
											searchedLastExecuteDate.add(Calendar.DATE, 1);
											if(!holiday.isHoliday(searchedLastExecuteDate)){
												cal = searchedLastExecuteDate;
												alreadySearched = true;
												break;
											}
										} while(count++ <= 365 && dateValue < lcalNowTimeValue);
									}else{
										cal = today;
										alreadySearched = true;
									}
								}
							}
						}
					}
					
					// 実行日が設定されていない場合は直近の実行日付を取得する
					if( ! alreadySearched) {
						// Normal search: the next scheduled day on or after the origin; monthly
						// schedules with a holiday calendar and the BUSINESSDAY index count
						// working days instead of calendar days.
						if(ScheduleRepeat.IteratorType.MONTHLY.equals(_info.getRepeat().getIteratorType())) {
							cal = (holiday != null && ScheduleInfo.MonthlyIndex.BUSINESSDAY.equals(_info.getMonthlyIndex())) ? getNextDayForMonthly(cal, holiday) : getNextRepeatDate(cal);
						}else{
							cal = getNextRepeatDateOfWeek(cal);
						}}

					// Copy taken before holiday shifting, used when the shifted date is unusable:
					// earlier than the start, or already past under MINUS.
					keepBeforeHoliday = (Calendar)cal.clone(); 
					if(holiday != null){
						Calendar nowcal = Calendar.getInstance(_info.getTimeZone());
						// The holiday shift may not move a run to a day before nowDatetime's day;
						// nowcal supplies that lower bound.
						nowcal.setTime(nowDatetime);
						
						if(ScheduleRepeat.IteratorType.MONTHLY.equals(_info.getRepeat().getIteratorType())) {
							cal = applyHolidayForMonthlyItem(cal, holiday, nowcal);
						}else{
							cal = applyHolidayForWeeklyItem(cal, holiday, nowcal);
						}
					}
					
					// The chosen day gets the configured kick time in the schedule zone.
					cal.set(Calendar.HOUR_OF_DAY, _info.getRepeat().getKickTime().getHour());
					cal.set(Calendar.MINUTE, _info.getRepeat().getKickTime().getMinute());
					cal.set(Calendar.SECOND, _info.getRepeat().getKickTime().getSecond());
					newtime = cal.getTime();
					// A run earlier than the schedule start is replaced by the day after the
					// unshifted date at the kick time, and the loop goes on from there.
					if (_info.getStart().getTime().getTime() > (newtime.getTime())) {
						keepBeforeHoliday.set(Calendar.HOUR_OF_DAY, _info.getRepeat().getKickTime().getHour());
						keepBeforeHoliday.set(Calendar.MINUTE, _info.getRepeat().getKickTime().getMinute());
						keepBeforeHoliday.set(Calendar.SECOND, _info.getRepeat().getKickTime().getSecond());

						keepBeforeHoliday.add(Calendar.DATE, 1);
						newtime = keepBeforeHoliday.getTime();
						
					}
					else {
						// 基準時刻より後の日時が得られれば確定
						if (newtime == null || newtime.getTime() > now) {
							// Done: the first candidate strictly after the reference time.
							break;
						}
						if (newtime.getTime() <= now) {
							// A candidate at or before now restarts the search one day later; for
							// MINUS and SKIP it restarts from the unshifted date so a backward
							// shift is not carried into the next search.
							if (getScheduleActionDatePlusValue() < 0) {
								newtime = keepBeforeHoliday.getTime();
							}
							// nowDatetimeが含まれている日時は使用しない
							// (日時更新でscheduleItemExecQueueに二重登録される為)
							Calendar c = Calendar.getInstance();
							c.setTime(newtime);
							c.add(Calendar.DATE,1);
							newtime = c.getTime();
						}
					}
					
					
					// A candidate equal to the last run also moves one day on, so the same time is
					// not produced twice in a row.
					if(lastExecDatetime != null && lastExecDatetime.getTime() == newtime.getTime()){
						// 最終処理日と算出された処理日が同じ場合は１日スライドする
						// scheduleItemExecQueueに二重登録される為
						Calendar c = Calendar.getInstance();
						c.setTime(newtime);
						c.add(Calendar.DATE,1);
						newtime = c.getTime();
					}

					// The candidate becomes the search origin for the next pass.
					lastExecDatetime = newtime;
				}
			}
		}

		// 有効期限チェック（再度実行）
		if (newtime != null && _info.getLifetime() != null && _info.getLifetime().getTime() != null) {
			// Final bound for dated lifetimes: a run later than the expiry is dropped, while a run
			// exactly at the expiry is kept.
			if (newtime.getTime() > _info.getLifetime().getTime().getTime()) {
				return null;
			}
		}
		return newtime;
	}

	/**
	 * Days per month indexed from 0 for January, as Calendar.MONTH is; getNumOfDays adds one to
	 * February in leap years.
	 */
	private static final int[] _dayOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Gregorian rule: divisible by 4, except century years not divisible by 400.
	 */
	private static boolean isLeapYear(int year) {
		return (year % 4 == 0) &&
				((year % 100 != 0) || (year % 400 == 0));
	}

	private static int getNumOfDays(int year, int month) {
		int numOfDay = _dayOfMonth[month];
		if (month == 1 && isLeapYear(year)) {
			numOfDay++;
		}
		return numOfDay;
	}

	/**
	 * 休日が考慮された新しいスケジュールタイムを取得
	 *
	 * @return 休日を考慮した実行日
	 */
	private Calendar applyHolidayForWeeklyItem(Calendar cal, Holiday holiday, Calendar nowcal) {
		
		// A non-holiday date is returned unchanged; otherwise the passed cal itself is stepped in
		// place.
		if(!holiday.isHoliday(cal)) {
			return cal;
		}
	
		// 一旦、非クローン条件で、今日に設定されたスケジュールを次のスケジュールとして再設定を行う
		Calendar calnext = (Calendar)cal.clone();
		calnext.add(Calendar.DATE ,1);
		// calnext is the next scheduled weekday after the holiday; a shifted run must stay before
		// it so the two runs do not merge.
		calnext = getNextRepeatDateOfWeek(calnext);

		Calendar calorg = (Calendar)cal.clone();
		
		// For PLUS or MINUS, step one day at a time in that direction, stopping before nowcal's
		// day or at calnext; the first non-holiday wins. Weekly Mon|Thu with a holiday Monday and
		// PLUS gives Tuesday; if Tuesday and Wednesday are holidays too, Thursday is reached and
		// the Monday run is dropped.
		if(!_info.getHolidayAction().equals(ScheduleInfo.HolidayAction.SKIP)){
			int plus = getScheduleActionDatePlusValue();
			long lcalNext = calcDiffLong(calnext);
			long lcalLowLimit = calcDiffLong(nowcal);
			for(;;){
				cal.add(Calendar.DATE, plus);
				long lcalCurrent = calcDiffLong(cal);
				if(lcalCurrent < lcalLowLimit){
					break;
				}
				if(lcalNext <= lcalCurrent){
					break;
				}
				if(!holiday.isHoliday(cal)){
					return cal;
				}				
			}
		}
		// SKIP, or no free day in range: repeat the check on the next scheduled day, with the
		// original holiday as the new lower bound so a MINUS shift cannot go back past it.
		return applyHolidayForWeeklyItem(calnext, holiday, calorg);
	}

	/**
	 * 休日が考慮された新しいスケジュールタイムを取得
	 * ※「営業日」指定はそのまま返す
	 * @param cal
	 * @param holiday
	 * @param nowcal
	 *
	 * @return 休日を考慮した実行日
	 */
	private Calendar applyHolidayForMonthlyItem(Calendar cal, Holiday holiday, Calendar nowcal) {
		
		// BUSINESSDAY indexes already count only working days, so no shift is applied.
		if(ScheduleInfo.MonthlyIndex.BUSINESSDAY.equals(_info.getMonthlyIndex())) {
			return cal;
		}
			
		if(holiday.isHoliday(cal)){
		
			// 一旦、非クローン条件で、今日に設定されたスケジュールを次のスケジュールとして再設定を行う
			Calendar calnext = (Calendar)cal.clone();
			calnext.add(Calendar.DATE ,1);
			
			// calnext is the next monthly run after the holiday, found the same way as the normal
			// search.
			calnext = getNextDayForMonthly(calnext, holiday);

			Calendar calorg = (Calendar)cal.clone();
			
			// Same stepping as the weekly version, bounded by nowcal's day below and calnext
			// above.
			if(!_info.getHolidayAction().equals(ScheduleInfo.HolidayAction.SKIP)){
				int plus = getScheduleActionDatePlusValue();
				long lcalNext = calcDiffLong(calnext);
				long lcalLowLimit = calcDiffLong(nowcal);
				for(;;){
					cal.add(Calendar.DATE, plus);
					long lcalCurrent = calcDiffLong(cal);
					if(lcalCurrent < lcalLowLimit){
						break;								
					}
					if(lcalNext <= lcalCurrent){
						break;
					}
					if(!holiday.isHoliday(cal)){
						return cal;
					}
				}
			}
			// Falls through to the next monthly run with the holiday as the new lower bound.
			return applyHolidayForMonthlyItem(calnext, holiday, calorg);
		}
		else{
			return cal;
		}
	}

	/**
	 * +1 for PLUS and -1 for every other action; the holiday action must be non-null.
	 */
	private int getScheduleActionDatePlusValue(){
		return (_info.getHolidayAction().equals(ScheduleInfo.HolidayAction.PLUS) ? 1 : -1);
	}
	
	/**
	 * 設定されたIteratorと一致する次のスケジュールを計算する
	 * 
	 * @param calendar
	 * @return
	 */
	private Calendar getNextRepeatDate(Calendar calendar) {
		// Scans forward from the given day inclusive until its day of month is in the iterator;
		// the argument is cloned and left untouched. From the 20th with days {1,15}, the result is
		// the 1st of the next month.
		Calendar cal = (Calendar)calendar.clone();
		while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_MONTH))) {
			cal.add(Calendar.DATE, 1);
		}
		return cal;
	}
	
	/**
	 * 設定されたIteratorと一致する次のスケジュールを計算する
	 * 
	 * @param calendar
	 * @return
	 */
	private Calendar getNextRepeatDateOfWeek(Calendar calendar) {
		Calendar cal = (Calendar)calendar.clone();
		// Same scan by weekday, using DAY_OF_WEEK 1 (Sunday) to 7 (Saturday) as parseWeekly sets
		// them.
		while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_WEEK))) {
			cal.add(Calendar.DATE, 1);
		}
		return cal;
	}
	
	/**
	 * 設定されたIteratorの直前のスケジュールを計算する
	 * 
	 * @param calendar
	 * @return
	 */
	private Calendar getBeforeRepeatDate(Calendar calendar) {
		// Strictly earlier: steps back one day before testing, so a matching starting day is not
		// returned.
		Calendar cal = (Calendar)calendar.clone();
		do {
			cal.add(Calendar.DATE, -1);
		} while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_MONTH)));
		return cal;
	}
	
	/**
	 * 設定されたIteratorの直前のスケジュールを計算する
	 * 
	 * @param calendar
	 * @return
	 */
	private Calendar getBeforeRepeatDateOfWeek(Calendar calendar) {
		// Strictly earlier weekday match, the backward counterpart of getNextRepeatDateOfWeek.
		Calendar cal = (Calendar)calendar.clone();
		do {
			cal.add(Calendar.DATE, -1);
		} while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_WEEK)));
		return cal;
	}
	
	/**
	 * 設定されたIteratorと一致する次のスケジュールを計算する
	 * 
	 * @param cal
	 * @param holiday
	 * @return
	 */
	private Calendar getNextDayForMonthly(Calendar cal, Holiday holiday) {

		// orgmonth is the month the search starts in; the month-crossing checks compare against
		// it.
		int orgmonth = cal.get(Calendar.MONTH);

		// Business-day mode: with a holiday calendar and an index other than DAY, iterator bit n
		// means the nth working day of the month.
		if(holiday != null 
				&& !ScheduleInfo.MonthlyIndex.DAY.equals(_info.getMonthlyIndex()) ){

			// 一旦、非クローン条件で、今日に設定されたスケジュールを次のスケジュールとして再設定を行う
			int bizDayIdx = getBusinessDay(cal, holiday);
			// A holiday start has index 0, so move forward to the next working day first.
			while(bizDayIdx == 0){
				cal.add(Calendar.DATE,1);
				bizDayIdx = getBusinessDay(cal, holiday);
			}
			
			for(;;){
				// Walk working day by working day until the current index is in the iterator.
				if(_info.getRepeat().getIterator().get(bizDayIdx)){
					break;
				}
				Calendar lastBizDay = (Calendar)cal.clone();
				orgmonth = cal.get(Calendar.MONTH);
				for(;;){
					cal.add(Calendar.DATE,1);
					// On crossing into the next month, MINUS falls back to the old month's last
					// working day; bit 23 in a month with 20 working days gives the 20th.
					if(orgmonth != cal.get(Calendar.MONTH)
							&& _info.getHolidayAction().equals(ScheduleInfo.HolidayAction.MINUS)){
						return lastBizDay;
					}
					if(!holiday.isHoliday(cal)){
						break;
					}
				}
				bizDayIdx++;
				
				// PLUS returns the first working day of the new month; other actions restart the
				// count there and keep looking for the nth working day.
				if(orgmonth != cal.get(Calendar.MONTH)){	
					if(_info.getHolidayAction().equals(ScheduleInfo.HolidayAction.PLUS)){
						return cal;
					}

					bizDayIdx = getBusinessDay(cal, holiday);
					while(bizDayIdx == 0){
						cal.add(Calendar.DATE,1);
						bizDayIdx = getBusinessDay(cal, holiday);
					}
				}
			}
			return cal;
		}
		
		// Calendar-day mode: bit 0 stands for the last day of the month.
		boolean isEndOfMonth = _info.getRepeat().getIterator().get(0);
		if (isEndOfMonth) {
			cal.add(Calendar.DATE, 1);
			cal.getTime();
			int day = cal.get(Calendar.DAY_OF_MONTH);
			cal.add(Calendar.DATE, -1);
			cal.getTime();
			// If tomorrow is the 1st, today is the month's last day and is returned; the two adds
			// leave cal on its original date.
			if (day == 1) {
				return cal;
			}
		} 

		// Otherwise scan forward for a listed day; with the end-of-month flag, crossing into a new
		// month steps back to the old month's last day. From the 29th of a 30-day month with days
		// {0,31}, the scan reaches the 1st of the next month and returns the 30th.
		while (!_info.getRepeat().getIterator().get(cal.get(Calendar.DAY_OF_MONTH))) {
			if (isEndOfMonth && (orgmonth != cal.get(Calendar.MONTH))) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.getTime();
				cal.add(Calendar.DATE, -1);
				break;
			}
			cal.add(Calendar.DATE, 1);
		}
		return cal;
	}
	
	/**
	 * Ordinal of cal's date among the working days of its month, or 0 when the date is itself a
	 * holiday; without a calendar it is just the day of month. The 5th, with the 2nd and 3rd as
	 * holidays, counts the 1st, 4th and 5th and returns 3.
	 */
	private int getBusinessDay(Calendar cal, Holiday holiday){
		
		if(holiday == null){
			return cal.get(Calendar.DAY_OF_MONTH);
		}

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		LocalDate localdate = LocalDate.of(year, month, 1);
		int bday = 0;
		boolean bret = false;
		for(int wday = 1; wday <= day; wday++){
			localdate = localdate.withDayOfMonth(wday);
			bret = holiday.isHoliday(localdate);
			if(!bret){
				bday++;
			}
		}
		// bret holds the holiday test of the last day checked, which is the target date.
		return bret ? 0 : bday;
	}

	/**
	 * First non-holiday on or after searchStart.
	 */
	private LocalDate getNextBusinessDay(LocalDate searchStart, Holiday holiday) {
		if(holiday == null){
			return searchStart;
		}
		
		LocalDate localDate = LocalDate.of(searchStart.getYear(), searchStart.getMonth().getValue(), searchStart.getDayOfMonth());
		while(holiday.isHoliday(localDate)){
			localDate = localDate.plusDays(1);
		}
		
		return localDate;
	}
	
	/**
	 * Calendar months are 0-based, hence the -1; milliseconds are zeroed so the interval alignment
	 * works on whole seconds.
	 */
	private void setCalendarDateTime(Calendar calendar, LocalDate date, LocalTime time){
		calendar.set(Calendar.YEAR, date.getYear());
		calendar.set(Calendar.MONTH, date.getMonth().getValue() - 1);
		calendar.set(Calendar.DAY_OF_MONTH, date.getDayOfMonth());
		calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
		calendar.set(Calendar.MINUTE, time.getMinute());
		calendar.set(Calendar.SECOND, time.getSecond());
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Multi-line dump with times in the JVM default zone; a count lifetime is shown as runs left,
	 * so count 5 after 2 runs shows Remain 3.
	 */
	public String toString() {
		StringBuilder buff = new StringBuilder(1024);
		buff.append("ID: ").append(_info.getID()).append('\n')
				.append("  CreatedDatetime : ").append(getLocalDatetimeString(_createdDatetime)).append('\n')
				.append("  StartDatetime   : ").append(_info.getStart().toString()).append('\n')
				.append("  NextExecDatetime: ").append(getLocalDatetimeString(_nextExecDatetime)).append('\n')
				.append("  LastExecDatetime: ").append(getLocalDatetimeString(_lastExecDatetime)).append('\n')
				.append("  Status          : ").append(_status.toString()).append('\n')
				.append("  Lifetime        : ");
		if (_info.getLifetime() == null) {
			buff.append("(N/A)");
		} else if (ScheduleLifetime.LifetimeType.DATE.equals(_info.getLifetime().getType())) {
			buff.append(getLocalDatetimeString(_info.getLifetime().getTime()));
		} else {
			buff.append("Remain ").append(_info.getLifetime().getCount() - _execCount);
		}
		buff.append('\n')
				.append("  RepeaterType    : ");
		if (_info.getRepeat() == null) {
			buff.append("Once");
		} else {
			buff.append(_info.getRepeat().toString());
		}
		if (_info.getHoliday() != null || _info.getHolidayName() != null) {
			buff.append('\n')
					.append("  Holiday         : ");
			if (_info.getHolidayName() != null) {
				buff.append(_info.getHolidayName());
			} else {
				buff.append(_info.getHoliday());
			}
		}
		return buff.toString();
	}

	/**
	 * Local display uses the JVM default zone.
	 */
	static TimeZone getLocalTimeZone() {
		return TimeZone.getDefault();
	}

	static TimeZone getUTCTimeZone() {
		return TimeZone.getTimeZone("");
	}

	/**
	 * Short weekday name in the default locale; DateFormatSymbols arrays are indexed by Calendar's
	 * 1-7 weekday constants.
	 */
	public static String getWeekString(Calendar cal) {
		return (new DateFormatSymbols()).getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
	}

	public static String getLocalDatetimeString(Date date) {
		return getDatetimeString(date, getLocalTimeZone());
	}

	public static String getUTCDatetimeString(Date date) {
		return getDatetimeString(date, getUTCTimeZone());
	}

	/**
	 * Null prints (N/A); otherwise the zone abbreviation, a colon, yyyy-MM-ddTHH:mm:ss and the
	 * weekday in parentheses, in the given zone. A formatter is built per call because
	 * SimpleDateFormat instances are not thread-safe.
	 */
	public static String getDatetimeString(Date date, TimeZone timezone) {
		if (date == null) {
			return "(N/A)";
		}
		SimpleDateFormat formatter = new SimpleDateFormat("z':'yyyy-MM-dd'T'HH:mm:ss'('E')'");
		formatter.setTimeZone(timezone);
		return formatter.format(date);
	}

	/**
	 * ASCII digits only.
	 */
	private static boolean isNumberChar(char c) {
		return (c >= '0' && c <= '9');
	}

	/**
	 * カウントを取得
	 * 
	 * @param s
	 * @return カウント
	 * @exception IllegalArgumentException パラメータが不正
	 */
	long parseCount(String s) throws IllegalArgumentException {
		// Any long, including a negative one, is accepted; non-numeric text becomes
		// IllegalArgumentException.
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @param s d<time-stamp>
	 */
	Date parseDatetime(String s) throws IllegalArgumentException {
		// Defaults to UTC, the form parse relies on.
		return parseDatetime(s, true);
	}

	/**
	 * @param s d<time-stamp>
	 */
	Date parseDatetime(String s, boolean bUTC) throws IllegalArgumentException {
		// Exactly 19 characters in the form yyyy-MM-ddTHH:mm:ss, with the separator positions
		// checked before the numbers are parsed; Calendar is lenient by default, so out-of-range
		// fields roll over instead of failing.
		if (s.length() == 19 && s.charAt(4) == '-' && s.charAt(7) == '-' && s.charAt(10) == 'T' && s.charAt(13) == ':' && s.charAt(16) == ':') {
			try {
				int year = Integer.parseInt(s.substring(0, 4));
				int month = Integer.parseInt(s.substring(5, 7));
				int day = Integer.parseInt(s.substring(8, 10));
				int hour = Integer.parseInt(s.substring(11, 13));
				int minute = Integer.parseInt(s.substring(14, 16));
				int second = Integer.parseInt(s.substring(17, 19));

				TimeZone tz = null;
				if (bUTC) {
					tz = getUTCTimeZone();
				} else {
					// The non-UTC variant uses the schedule zone and so needs _info set.
					tz = _info.getTimeZone();
				}
				Calendar cal = Calendar.getInstance(tz);
				cal.set(year, month - 1, day, hour, minute, second);
				return cal.getTime();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @param s [h:]m:s
	 */
	LocalTime parseLocaltime(String s) throws IllegalArgumentException {
		// Reads up to three ':'-separated digit groups, filling from the right: '45' is 00:00:45,
		// '1:30' is 00:01:30 and '12:34:56' is 12:34:56. A character other than ':' after a group,
		// or text after the third group, is rejected.
		if (s == null || s.length() == 0) {
			throw new IllegalArgumentException();
		}
		try {
			int start = 0;
			int end = 0;
			int num = 0;
			int[] param = new int[3];

			while (true) {
				if (end < s.length() && isNumberChar(s.charAt(end))) {
					end++;
					continue;
				}
				if (start != end) {
					if (end < s.length() && s.charAt(end) != ':') {
						throw new IllegalArgumentException();
					}
					param[num] = Integer.parseInt(s.substring(start, end));
					if (++num < 3) {
						start = ++end;
						continue;
					}
					if (s.length() != end) {
						throw new IllegalArgumentException();
					}
				}
				break;
			}
			switch (num) {
			case 1:
				return LocalTime.of(0, 0, param[0]);
			case 2:
				return LocalTime.of(0, param[0], param[1]);
			case 3:
				return LocalTime.of(param[0], param[1], param[2]);
			default:
				throw new IllegalArgumentException();
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @param s [h:]m:s
	 */
	Date parseTime(String s) throws IllegalArgumentException {
		// Converts to a duration: '1:30:00' gives a Date 5400000 ms after the epoch, which parse
		// uses as an offset.
		return getTimeToDate(parseLocaltime(s));
	}

	/**
	 * @param s Everyday|Sun|Mon|Tue|Wed|Thu|Fri|Sat
	 * @return BitSet(1:sun..7:sat)
	 */
	BitSet parseWeekly(String s) throws IllegalArgumentException {
		// Bits are Calendar weekday constants, 1 for Sunday to 7 for Saturday, with bit 0 unused;
		// names are case-insensitive, repeats are harmless, and one unknown name rejects the whole
		// string.
		BitSet bitset = new BitSet(8);
		StringTokenizer tokenizer = new StringTokenizer(s, "|");

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equalsIgnoreCase("Everyday")) {
				bitset.set(Calendar.SUNDAY);
				bitset.set(Calendar.MONDAY);
				bitset.set(Calendar.TUESDAY);
				bitset.set(Calendar.WEDNESDAY);
				bitset.set(Calendar.THURSDAY);
				bitset.set(Calendar.FRIDAY);
				bitset.set(Calendar.SATURDAY);
			} else if (token.equalsIgnoreCase("Sun")) {
				bitset.set(Calendar.SUNDAY);
			} else if (token.equalsIgnoreCase("Mon")) {
				bitset.set(Calendar.MONDAY);
			} else if (token.equalsIgnoreCase("Tue")) {
				bitset.set(Calendar.TUESDAY);
			} else if (token.equalsIgnoreCase("Wed")) {
				bitset.set(Calendar.WEDNESDAY);
			} else if (token.equalsIgnoreCase("Thu")) {
				bitset.set(Calendar.THURSDAY);
			} else if (token.equalsIgnoreCase("Fri")) {
				bitset.set(Calendar.FRIDAY);
			} else if (token.equalsIgnoreCase("Sat")) {
				bitset.set(Calendar.SATURDAY);
			} else {
				throw new IllegalArgumentException();
			}
		}
		return bitset;
	}

	/**
	 * @param s 1..31 の日付を | で区切ったもの
	 * @return BitSet(1..31)
	 */
	BitSet parseMonthly(String s) throws IllegalArgumentException {
		// Days 1 to 31 separated by '|'; '1|15|31' sets bits 1, 15 and 31. Bit 0, the end-of-month
		// flag read by getNextDayForMonthly, is never set here.
		try {
			BitSet bitset = new BitSet(32);
			int retval = 0;
			StringTokenizer tokenizer = new StringTokenizer(s, "|");

			while (tokenizer.hasMoreTokens()) {
				int day = Integer.parseInt(tokenizer.nextToken());
				if (day < 1 || day > 31) {
					throw new IllegalArgumentException();
				}
				bitset.set(day);
			}
			return bitset;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}

	protected void clean(boolean releaseOnly) {
		// Only a SchedulerAction param is cleaned, and any Exception it throws is discarded so the
		// caller's removal path continues.
		if (getParam() != null && getParam() instanceof SchedulerAction) {
			SchedulerAction action = (SchedulerAction) getParam();
			try {
				action.clean(releaseOnly);
			} catch (Exception e) {
				;
			}
		}
	}

	// ----------------------------------------------------------------------
	// Property Getter/Setter
	// ----------------------------------------------------------------------

	/**
	 * スケジュール ID
	 * @return ID 値
	 */
	public synchronized String getID() {
		// The getters synchronize on the item, so they see values written by the synchronized
		// execute and serializeXML.
		return _info.getID();
	}

	/**
	 * 作成日付の参照
	 * @return 作成日付
	 */
	public synchronized Date getCreatedDatetime() {
		return _createdDatetime;
	}

	/**
	 * info属性の参照
	 * 
	 * @return info値
	 */
	public synchronized ScheduleInfo getInfo() {
		return _info;
	}

	/**
	 * lastExecDatetime属性の参照
	 */
	public synchronized Date getLastExecDatetime() {
		return _lastExecDatetime;
	}

	/**
	 * nextExecDatetime属性の参照
	 */
	public synchronized Date getNextExecDatetime() {
		return _nextExecDatetime;
	}

	/**
	 * status属性の参照
	 * 
	 * @return status値
	 */
	public synchronized Status getStatus() {
		return _status;
	}

	/**
	 * status属性の設定
	 * 通常、manager経由で使用する
	 * 
	 * @param status 状態
	 */
	void setStatus(Status status) {
		// Replaces the status directly, without the transition checks that pause and resume apply.
		_status = status;
	}

	/**
	 * The temporary pause flag lives in ScheduleInfo, separate from Status; serializeXML does not
	 * write it.
	 */
	public synchronized boolean getTempPause() {
		return _info.getTempPause();
	}

	/**
	 * restartAction属性の参照
	 * @return restartAction値
	 */
	public synchronized int getRestartAction() {
		return _info.getRestartAction();
	}

	public synchronized long getExecCount() {
		return _execCount;
	}

	public synchronized long getSkipCount() {
		return _skipCount;
	}

	// ----------------------------------------------------------------------
	// Package Property Getter/Setter
	// ----------------------------------------------------------------------

	/**
	 * Param属性の設定
	 * 
	 * @param o Param値
	 */
	public synchronized void setParam(Object o) {
		_param = o;
	}

	/**
	 * Param属性の参照
	 * 
	 * @return Paramプロパティ
	 */
	public synchronized Object getParam() {
		return _param;
	}

	// ----------------------------------------------------------------------
	// Other
	// ----------------------------------------------------------------------

	private Holiday getHoliday() {
		if (_info.getHolidayName() != null) {
			return _manager.getHoliday(_info.getHolidayName());
		} else {
			return _info.getHoliday();
		}
	}

	/**
	 * スケジュールを一時停止状態にする。
	 * 通常、manager経由で使用する。
	 */
	synchronized boolean pause() {
		// Only SCHEDULED can be paused and only PAUSED resumed; any other state returns false and
		// is left unchanged.
		if (_status == Status.SCHEDULED) {
			_status = Status.PAUSED;
			return true;
		}
		return false;
	}

	/**
	 * スケジュールを実行状態にする。
	 * 通常、manager経由で使用する。
	 */
	synchronized boolean resume() {
		if (_status == Status.PAUSED) {
			_status = Status.SCHEDULED;
			return true;
		}
		return false;
	}

	/**
	 * 一時停止する
	 */
	public synchronized boolean tempPause() {
		// Returns false when the flag is already in the requested state; while it is set, execute
		// counts runs as skips and does not queue the item.
		if (!_info.getTempPause()) {
			_info.setTempPause(true);
			return true;
		}
		return false;
	}

	/**
	 * 一時停止を解除する
	 */
	public synchronized boolean tempResume() {
		if (_info.getTempPause()) {
			_info.setTempPause(false);
			return true;
		}
		return false;
	}

	/**
	 * 実行
	 * 
	 * @param nowTime 実行指令時刻
	 */
	void execute(long nowTime) throws TooMuchTimeDifferenceException {
		// Waits until the clock has passed the planned time, then runs with execution and saving
		// both requested.
		Date now = ensureNow(nowTime);
		execute(now, true, true);
	}

	/**
	 * 現在の時刻を取得する。 既に nowTime 以前となっている場合は、nowTime が現在時刻を超えるまで待機して、
	 * 現在時刻を返す。
	 * ただし、名前の通り、現在時刻取得のための関数ではないので、
	 * 内部で検査をかけ、nowTime との差が規定以上の場合は実行されるべきでないとして例外とする。
	 * @param nowTime 現在時刻指定
	 * @throws TooMuchTimeDifferenceException 最大差異(MAX_TIME_DIFFERENCE)以上の時間差が発生した。
	 */
	private Date ensureNow(long nowTime) throws TooMuchTimeDifferenceException {
		// Polls every 100 ms until the clock is strictly past nowTime, but throws when nowTime
		// lies 60000 ms or more ahead; 250 ms ahead sleeps about three times. An interrupt is
		// printed and the wait continues.
		while (true) {
			Date now = new Date();
			long time = now.getTime();
			if (time > nowTime) {
				return now;
			}
			if (nowTime - time < MAX_TIME_DIFFERENCE){
				try {
					Thread.sleep(100);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				throw new TooMuchTimeDifferenceException();
			}
		}
	}

	/**
	 * 実行サービスの処理を呼び出すなどして処理を実行する。
	 * 
	 * @param now 現在の日時
	 * @param bexec 実行指示
	 * @param bsave 保存指示
	 */
	synchronized void execute(Date now, boolean bexec, boolean bsave) {
		// The planned time, not the actual time of the call, is recorded as the last run, and
		// calcNextExecDatetime compares candidates against it.
		_lastExecDatetime = _nextExecDatetime;

		// A run counts as skipped when execution was not asked for, the item is not SCHEDULED, it
		// is temporarily paused or the manager pauses its service; otherwise it counts as
		// executed, and either way the next time is recomputed.
		if (!bexec || _status != Status.SCHEDULED || _info.getTempPause() || _manager.isServicePauseItem(this)) {
			_skipCount++;
		} else {
			_execCount++;
		}
		// The status is captured before it may change to DONE, so the final run of an ending
		// schedule is still queued below.
		Status status = _status;
		// Uses the incremented count, so a count lifetime ends right after its last run.
		_nextExecDatetime = calcNextExecDatetime(now, _lastExecDatetime, _execCount);
		if (_nextExecDatetime == null) { // 次回実行なし
			_status = Status.DONE;
			// An ended item is removed, its param cleaned and the end logged with its id; it is
			// not saved.
			_manager.removeItem(this);
			clean(true);
			Logger.instance.info(12, getID());
		} else if (bsave) {
			// Otherwise the updated state is saved through the manager when requested.
			_manager.serializeXML(this);
		}

		// Queueing repeats the skip checks against the status captured before the update.
		if (bexec && status == Status.SCHEDULED && !_info.getTempPause() && !_manager.isServicePauseItem(this)) {
			_manager.getExecQueue().put(this);
		}

	}

	/**
	 * 次回実行時刻を配列で取得する。配列のサイズが要求された value よりも少ない場合は 処理実行されない。
	 */
	public synchronized Date[] getNextExecDatetime(int max) {
		// Previews start from the stored last run, which calcNextExecDatetime also takes as the
		// reference time.
		return getNextExecDatetime(_lastExecDatetime, max);
	}

	/**
	 * 次回実行時刻を配列で取得する。配列のサイズが要求された value よりも少ない場合は
	 * 処理実行されない。
	 */
	public synchronized Date[] getNextExecDatetime(int max, int maxPerDay) {
		return getNextExecDatetime(_lastExecDatetime, max, maxPerDay);
	}

	/**
	 * 基準時刻を考慮した次回実行時刻を配列で取得する。
	 */
	public synchronized Date[] getNextExecDatetime(Date now, int max) {
		// -1 disables the per-day cap.
		return getNextExecDatetime(now, max, -1);
	}

	/**
	 * 基準時刻を考慮した次回実行時刻を配列で取得する。
	 */
	public synchronized Date[] getNextExecDatetime(Date now, int max, int maxPerDay) {
		// Collects up to max future run times by feeding each result back as both reference and
		// last run, adding i to the run count so count lifetimes end the preview. With maxPerDay >
		// 0, once a day holds that many entries the search jumps to 23:59:59 of that day; hourly
		// runs from 09:00 with maxPerDay 2 give 09:00, 10:00, then continue on the next day.
		Date[] datearray = new Date[max];
		Date lastExecDatetime = now;
		int sameDayCount = 1;
		int i = 0;
		int arrayIndex = 0;
		while (arrayIndex < max) {
			// A null reference falls back to the current time with no last run.
			lastExecDatetime = calcNextExecDatetime(lastExecDatetime == null ? new Date() : lastExecDatetime, lastExecDatetime, i + _execCount);
			if (lastExecDatetime == null) {
				break; // 処理実行されない
			}

			//1日にあたりの表示上限が設定されている場合の処理（次の日付を取得)
			if (arrayIndex > 0 && maxPerDay > 0) {
				//前のデータと同じ日付の場合
				if (DateUtils.truncatedCompareTo(lastExecDatetime, datearray[arrayIndex - 1], Calendar.DATE) == 0) {
					//上限に達しているか判断
					if (sameDayCount >= maxPerDay) {
						//初期化
						sameDayCount = 1;
						//23:59:59にする
						Date d = DateUtils.truncate(lastExecDatetime, Calendar.DATE);
						d = DateUtils.addDays(d, 1);
						d.setTime(d.getTime() - TimeUnit.SECONDS.toMillis(1));
						//1日進む
						lastExecDatetime = d;
						//この回は配列に格納しない
					} else {
						//カウントを足してそのまま格納
						sameDayCount++;
						datearray[arrayIndex++] = lastExecDatetime;
					}
				} else {
					//初期化
					sameDayCount = 1;
					//そのまま格納
					datearray[arrayIndex++] = lastExecDatetime;
				}
			} else {
				datearray[arrayIndex++] = lastExecDatetime;
			}
			i++;
		}

		// When the schedule ends early the array is trimmed to the times found.
		if (arrayIndex == max) {
			return datearray;
		}

		Date[] retarray = new Date[arrayIndex];
		for (int j = 0; j < arrayIndex; j++) {
			retarray[j] = datearray[j];
		}

		return retarray;
	}
	
	/**
	 * Inclusive at both ends. A normal window (start < end) needs start <= t <= end; otherwise it
	 * wraps midnight and needs t >= start or t <= end, so 22:00-06:00 accepts 23:00 and 05:00 but
	 * not 12:00, and equal bounds accept every time. A single bound is open on the other side, and
	 * no bounds accept all.
	 */
	private static boolean isRangeIn(LocalTime start, LocalTime end, int hour, int minute, int second){
		if(start == null && end == null) {
			return true;
		}
		
		LocalTime checkedTime = LocalTime.of(hour, minute, second);
		if(start != null && end != null) {
			if(start.compareTo(end) < 0) {
				if(start.compareTo(checkedTime) <= 0 && end.compareTo(checkedTime) >= 0) {
					return true;
				}
			} else {
				if(start.compareTo(checkedTime) <= 0 || end.compareTo(checkedTime) >= 0) {
					return true;
				}
			}
		} else {
			if(start != null) {
				if(start.compareTo(checkedTime) <= 0) {
					return true;
				}
			} else {
				if(end.compareTo(checkedTime) >= 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 機能 :
	 *  指定された年月日の計算用整数を計算する
	 * 
	 * @param year  -【IN】年
	 * @param month -【IN】月
	 * @param day   -【IN】日
	 * 
	 * @return 計算した整数
	 */
	protected static long calcDiffLong(int year, int month, int day){
		// Order key, not a day count: each month takes 31 slots and each year 12 * 31 = 372, so
		// later dates give larger keys. Year 1, month 3, day 5 gives 372 + 93 + 5 = 470;
		// differences between keys equal day counts only within one month.
		return  (year * 372) + (month * 31) + day;
	}
	
	protected static long calcDiffLong(Calendar cal){
		// Calendar months are 0-based, so one is added to match the 1-12 month used above.
		return calcDiffLong(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
	}

	/**
	 * LocalTimeをDate(UNIXTimeStamp)に変換する
	 * @param time LocalTimeオブジェクト
	 * @return 変換したDateオブジェクト
	 */
	protected Date getTimeToDate(LocalTime time){
		// Seconds of the day times 1000, at most 86399000, which fits in int, so the arithmetic
		// stays exact before the Date is made.
		return new Date(((time.getHour() * 60 * 60) + (time.getMinute() * 60) + time.getSecond()) * 1000);
	}

	/**
	 * テスト用
	 */
	private static ScheduleItem _scheduleItem = null;
	/**
	 * Test harness state: lines ending in this suffix name a schedule file, and ',' separates the
	 * fields of a line.
	 */
	private static final String SCHEDULE_FILE = ".scx";
	private static final String TEST_FILE_SEPARATOR = ",";
	private static List<String> _testResponse = null;
	
	// テスト実行用
	public static void main(String[] args){
		
		// Reads the test script named by the first argument line by line, then prints every
		// collected result and echoed comment at the end.
		_testResponse = new ArrayList<String>();
		
		try (Stream<String> lines = Files.lines(Paths.get(args[0]))) {
		    lines.forEach(ScheduleItem::doTestLine);
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		_testResponse.stream().forEach(System.out::println);
		
	}

	/**
	 * Three line kinds: 'action,path.scx' loads a schedule and attaches a test holiday calendar,
	 * '//' lines are echoed, and 'now,last' pairs run a calculation, with the text 'null' giving a
	 * null date.
	 */
	private static void doTestLine(String line){
		if(line.length() > 0){
			if(line.endsWith(SCHEDULE_FILE)){
				// factory ScheduleItem
				_scheduleItem = new ScheduleItem(null);
				String[] testDate = line.split(TEST_FILE_SEPARATOR);
				// The path is turned into a file URL for the parser.
				_scheduleItem.fileInit("file:///" + testDate[1]);
				
				String actionType = testDate[0];
				
				LocalDate start = LocalDate.of(2015, 12, 1);
				LocalDate end = LocalDate.of(2017, 1, 31);
				
				// Builds a holiday calendar for a bounded range plus a list of specific
				// non-working days.
				Holiday holiday = new Holiday(Locale.JAPAN, start, end);
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,2));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,3));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,9));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,10));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,16));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,17));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,23));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,24));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,30));
	            holiday.setSpecificHoliday(LocalDate.of(2016,1,31));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,6));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,7));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,13));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,14));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,20));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,21));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,27));
	            holiday.setSpecificHoliday(LocalDate.of(2016,2,28));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,5));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,6));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,12));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,13));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,19));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,20));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,26));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,27));
	            holiday.setSpecificHoliday(LocalDate.of(2016,3,27));
	            holiday.setSpecificHoliday(LocalDate.of(2016,4,29));
	            holiday.setSpecificHoliday(LocalDate.of(2016,5,28));
	            holiday.setSpecificHoliday(LocalDate.of(2016,5,29));
				// The first field picks the holiday setup: none clears it, null attaches the
				// calendar with no action so holidays are ignored, and skip, after and before map
				// to SKIP, PLUS and MINUS.
				if(actionType.equals("none")){
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, null, null);
				}else if(actionType.equals("null")){
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, null);
				}else if(actionType.equals("skip")){
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, ScheduleInfo.HolidayAction.SKIP);
				}else if(actionType.equals("after")){
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, ScheduleInfo.HolidayAction.PLUS);
				}else if(actionType.equals("before")){
					_scheduleItem._info.setScheduleTestHolidayCalendar(null, holiday, ScheduleInfo.HolidayAction.MINUS);
				}
			}else if(line.startsWith("//")){
				_testResponse.add(line);				
			}else{
				String[] testDate = line.split(TEST_FILE_SEPARATOR);
				// Exactly two comma-separated fields are required; other lines are ignored.
				if(testDate.length == 2){
					_scheduleItem.test((testDate[0].equals("null") ? null : createDate(testDate[0])), (testDate[1].equals("null") ? null : createDate(testDate[1]))); 
				}
			}
		}
	}
	
	/**
	 * Reads yyyyMMddHHmmss, making the month 0-based for Calendar.
	 */
	private static Date createDate(String cal){
		return createDate(
				Integer.parseInt(cal.substring(0,4)),
				Integer.parseInt(cal.substring(4,6)) - 1,
				Integer.parseInt(cal.substring(6,8)),
				Integer.parseInt(cal.substring(8,10)),
				Integer.parseInt(cal.substring(10,12)),
				Integer.parseInt(cal.substring(12))
				);
	}

	/**
	 * Builds the date in the JVM default zone.
	 */
	private static Date createDate(int y, int m, int d, int hh, int mm, int ss){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		c.set(Calendar.DATE, d);
		c.set(Calendar.HOUR_OF_DAY, hh);
		c.set(Calendar.MINUTE, mm);
		c.set(Calendar.SECOND, ss);

		return c.getTime();
	}
	
	public void test(Date nowDatetime, Date lastExecDatetime){
		// Computes from the given times with run count 0 for a first run or 1 otherwise, and
		// records the formatted result.
		Date resDate = calcNextExecDatetime(nowDatetime, lastExecDatetime, (lastExecDatetime == null ? 0 : 1), (lastExecDatetime == null));
		testResponse(resDate);
	}
	
	private static void testResponse(Date date){
		// Results are formatted in the JVM default zone as yyyy MM dd HH:mm:ss.
		SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		_testResponse.add("RES = " + format.format(date));
	}
		
	/**
	 * Exposes the private calculation and window check to test code.
	 */
	public Date testCalcNextExecDatetime(Date nowDatetime, Date lastExecDatetime, long execCount, boolean bfirst){
		return calcNextExecDatetime(nowDatetime, lastExecDatetime, execCount, bfirst);
	}

	public boolean testIsRangeIn(LocalTime start, LocalTime end, int hour, int minute, int second) {
		return isRangeIn(start, end, hour, minute, second);
	}

}
