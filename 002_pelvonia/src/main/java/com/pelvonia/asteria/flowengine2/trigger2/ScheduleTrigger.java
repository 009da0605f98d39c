/*
 * Models a scheduler-driven trigger identified by a schedule ID. It may also carry the
 * ScheduleInfo that says when it fires, a TriggerObject, run parameters and a delete-after-run
 * flag. The ScheduleInfo and the needs-future flag are transient, so after deserialization only
 * the ID remains and the info must be supplied again through setScheduleInfo. The ID serves as the
 * key and as the display fallback, while an optional original ID gives sorting a separate
 * identifier. compareContents checks the settings field by field to tell whether two schedule
 * triggers match.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.schedule.ScheduleUtil;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.Iterator;
import java.util.Objects;

/**
 * トリガ: スケジューラ
 *
 *
 */
public class ScheduleTrigger extends Trigger {
	public static final String TYPE = "schedule";

	private String _id = null;	// スケジュールID
	/**
	 * Transient, so it is lost on serialization; it is also null when the trigger is built from an
	 * ID alone.
	 */
	private transient ScheduleInfo _info = null;

	private TriggerObject _object;
	private boolean _bDeleteOnEnd = true;

	private VariableList _params = null;

	// 元のID。未設定なら_idが使われる。
	private String _originalId = null;

	// 未来のスケジュールを持つべきかどうかのフラグ。永続化されない。
	private transient boolean _needsFuture = false;

	static final long serialVersionUID = -5975936546986779713L;

	/**
	 * コンストラクタ。<BR>
	 */
	public ScheduleTrigger(ScheduleInfo info, TriggerObject obj) {
		// The ID is copied from info, so info must not be null.
		super(TYPE);
		_info = info;
		_object = obj;
		_id = info.getID();
	}

	/**
	 * コンストラクタ。<BR>
	 */
	public ScheduleTrigger(String id, TriggerObject obj) {
		super(TYPE);
		_object = obj;
		_id = id;
	}

	/**
	 * These subclass constructors take their own type string and leave the TriggerObject unset, so
	 * getOwnerName fails with a NullPointerException until setTriggerObject is called.
	 */
	protected ScheduleTrigger(String type, ScheduleInfo info) {
        super(type);
        _info = info;
        _id = info.getID();
	}

	protected ScheduleTrigger(String type, String id) {
        super(type);
        _id = id;
	}

	/**
	 * スケジューラIDを返す。<BR>
	 *
	 * @return String
	 */
	public String getScheduleId() {
		return _id;
	}

	/**
	 * ScheduleInfoを返す。<BR>
	 *
	 * @return ScheduleInfo
	 */
	public ScheduleInfo getScheduleInfo() {
		return _info;
	}

	/**
	 * ScheduleInfoを設定する。<BR>
	 *
	 * @param info ScheduleInfo
	 */
	public void setScheduleInfo(ScheduleInfo info) {
		_info = info;
	}

	/**
	 * キーを返す。<BR>
	 *
	 * @return Object
	 */
	public Object getKey() {
		return _id;
	}

	public String getOwnerName() {
		return _object.getOwnerName();
	}

	public String[] getKeyStrings() {
		String[] ret = new String[1];
		ret[0] = getScheduleId();
		return ret;
	}

	/**
	 *
	 *  元のIDを返す。
	 *  未設定の場合はスケジューラIDを返す。
	 *  @return String
	 */
	public String getOriginalId() {
		// Example: with _id "s1" and no original ID set this returns "s1"; after
		// setOriginalId("o1") it returns "o1".
		return _originalId == null ? _id : _originalId;
	}

	/**
	 * IDを設定する。<BR>
	 *
	 * @param s String
	 */
	public void setOriginalId(String s) {
		_originalId = s;
	}

	/**
	 * 関連するTriggerObjectを返す。<BR>
	 *
	 * @return Object
	 */
	public TriggerObject getTriggerObject() {
		return _object;
	}

	public void setTriggerObject(TriggerObject obj) {
		_object = obj;
	}

	/**
	 * 関連するオブジェクトを返す。<BR>
	 *
	 * @return TriggerObject
	 */
	public Object getRelatedObject() {
		return _object;
	}

	/**
	 * 実行後にトリガを削除するかどうかを返す。<BR>
	 *
	 * @return boolean true:削除する、false:しない
	 */
	public boolean isDeleteOnEnd() {
		return _bDeleteOnEnd;
	}

	/**
	 * 実行後にトリガを削除するかどうかを設定する。<BR>
	 *
	 * @param b true:削除する、false:しない
	 */
	public void setDeleteOnEnd(boolean b) {
		_bDeleteOnEnd = b;
	}

	/**
	 * 詳細表示用のStringを返す。
	 *
	 * @return String
	 */
	public String getDetailString() {
		return getName() != null ? getName() : _id;
	}

	/**
	 * 未来のスケジュールをtriggerが持っているべきかどうかのフラグ。
	 * 永続化されない。
	 */
	public boolean needsFuture() {
		return _needsFuture;
	}

	/**
	 * 未来のスケジュールをtriggerが持っているべきかどうかのフラグを設定する。<BR>
	 *
	 * @param b true:持つ、false:持たない
	 */
	public void setNeedsFuture(boolean b) {
		_needsFuture = b;
	}

	public  String toString() {
		String s;
		if (getName()!=null)
			return getName();

		// Without a name, a one-shot schedule shows its start time and an interval schedule shows
		// "[Interval] " plus the formatted interval. Every other case, including a missing info or
		// start, falls back to the schedule ID.
		ScheduleInfo info = getScheduleInfo();
		if (info!=null) {
			ScheduleRepeat rep = info.getRepeat();
			if (rep == null) {
				ScheduleStart       start   = info.getStart();
				if (start  != null) {
					s = start.getTime().toString();
					return s;
				}
			}else {
				if (ScheduleRepeat.RepeaterType.INTERVAL.equals(rep.getRepeaterType())) {
					String time = ScheduleUtil.getIntervalString(rep.getInterval());
					s = "[Interval] " + time;
					return s;
				}
			}
		}
		return getScheduleId();
	}
	
    public VariableList getParams() {
	    return _params;
	}

	public void setParams(VariableList vl) {
	    _params = vl;
	}


	/**
	 *	２つのトリガーの内容を比較して同じか違うかを示す。
	 */
	public COMPARISON_RESULT compareContents(Trigger trigger) {
		// Any trigger that is not a schedule trigger is reported as DIFFERENT, never UNKNOWN as in
		// the base class.
		if (trigger instanceof ScheduleTrigger == false)
			return COMPARISON_RESULT.DIFFERENT;

		ScheduleTrigger obj = (ScheduleTrigger) trigger;

		if (!Objects.equals(getType(), obj.getType())) {
			 return COMPARISON_RESULT.DIFFERENT;
		}

		if (!Objects.equals(getName(), obj.getName())) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		if (!Objects.equals(getExecuteUserName(), obj.getExecuteUserName())) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		// A null description counts as empty, so null and "" compare as equal.
		if (!Objects.equals((getDescription()==null?"":getDescription()), (obj.getDescription()==null?"":obj.getDescription()))) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		if (getMode() != obj.getMode()) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		if (getSessionLifetime() != obj.getSessionLifetime()) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		if (isEnabled() != obj.isEnabled()) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		ScheduleInfo info1 = this.getScheduleInfo();
		ScheduleInfo info2 = obj.getScheduleInfo();

		// One info present and the other absent counts as DIFFERENT; two nulls pass on to the
		// comparison-string check, where they match.
		if ((info1==null&&info2!=null)||(info1!=null&&info2==null)) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		String comp1 = info1!=null?info1.getComparisonString():null;
		String comp2 = info2!=null?info2.getComparisonString():null;

		if (!Objects.equals(comp1, comp2)) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		TriggerObject to1 = this.getTriggerObject();
		TriggerObject to2 = obj.getTriggerObject();
		if ((to1==null&&to2!=null)||(to1!=null&&to2==null)) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		// TriggerObjects are compared by their toString text, not by equals.
		String tos1 = to1!=null?to1.toString():null;
		String tos2 = to2!=null?to2.toString():null;

		if (!Objects.equals(tos1, tos2)) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		// This parses as (!a)==b, which is true exactly when the two delete flags differ.
		if (!this.isDeleteOnEnd()==obj.isDeleteOnEnd()) {
			return COMPARISON_RESULT.DIFFERENT;
		}

		VariableList vl1 = getParams();
		VariableList vl2 = obj.getParams();
		if ((vl1==null&&vl2!=null)||(vl1!=null&&vl2==null))
			return COMPARISON_RESULT.DIFFERENT;

		// The lists match when their sizes are equal and every key of vl1 maps to an equal value
		// in vl2.
		if ((vl1!=null&&vl2!=null)) {
			if (vl1.size() != vl2.size())
				return COMPARISON_RESULT.DIFFERENT;

			Iterator<String> key = vl1.keySet().iterator();
			while(key.hasNext()) {
				String name = key.next();
				Value v1 = vl1.getValue(name);
				Value v2 = vl2.getValue(name);

				if (!v1.equals(v2))
					return COMPARISON_RESULT.DIFFERENT;
			}
		}

		return COMPARISON_RESULT.SAME;
	}

}
