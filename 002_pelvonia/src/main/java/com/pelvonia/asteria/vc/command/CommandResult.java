/*
 * Serializable value object returned from running a command, holding a success flag, a revision
 * string, an optional untyped list, raw content bytes and an optional message code. The
 * constructors decide which of these start set. getEffectiveRevision turns a numeric revision
 * below 1 into a dash.
 */
package com.pelvonia.asteria.vc.command;

import java.io.Serializable;
import java.util.List;

public class CommandResult implements Serializable {

	private static final long serialVersionUID = 1128983520702883864L;

	/** MessageCode 정의. */
	public static final int MSG_UPDATE_CONFLICTS		= 1;
	public static final int MSG_UPDATE_FAILED_CANT_DELETE	= 2;
	public static final int MSG_UPDATE_UNCOMMITTED_CHANGES	= 3;
	public static final int MSG_UPDATE_NOT_COMMITTED		= 4;
	public static final int MSG_COMMIT_OUT_OF_DATE			= 5;
	public static final int MSG_COMMIT_UNLOCK_FAILED		= 6;

	private String _revision;
	private boolean _bSucceed;
	private List<?> _list;
	private byte[] _content;
	private Integer _msgCode;

	public CommandResult(String rev) {
		// A result built from a revision alone counts as a success.
		this(true, rev);
	}

	public CommandResult(boolean bSucceed) {
		// Without a revision, the result takes REVISION_INITIAL, "0", which getEffectiveRevision
		// reports as "-".
		this(bSucceed, Command.REVISION_INITIAL);
	}

	public CommandResult(boolean bSucceed, String rev) {
		_list = null;
		_content = null;
		_msgCode = null;
		_bSucceed = bSucceed;
		_revision = rev;
	}

	public CommandResult(List<?> list) {
		_list = null;
		_content = null;
		_msgCode = null;
		// This constructor leaves the success flag false and the revision null, so isSucceed
		// reports false unless setSucceed is called.
		_list = list;
	}

	public boolean isSucceed() {
		return _bSucceed;
	}

	public void setSucceed(boolean b) {
		_bSucceed = b;
	}

	public String getRevision() {
		return _revision;
	}

	public void setRevision(String n) {
		_revision = n;
	}

	/** 리비전이 숫자이고 1 미만이면 "-"를 반환한다. */
	public String getEffectiveRevision() {
		try {
			// Example: "-1" (REVISION_HEAD) parses to -1 and yields "-", while "42" is returned as
			// is. A non-numeric string, or null, makes parseLong throw NumberFormatException,
			// which is caught, so the stored value is returned unchanged.
			long revAsLong = Long.parseLong(_revision);
			if (revAsLong < 1L)
				return "-";
		} catch (NumberFormatException e) {
		}
		return _revision;
	}

	@SuppressWarnings("rawtypes")
	public List getList() {
		return _list;
	}

	public void setList(List<?> list) {
		_list = list;
	}

	public byte[] getContent() {
		return _content;
	}

	public void setContent(byte[] b) {
		_content = b;
	}

	/**
	 * MsgCode는 클라이언트와의 약속된 값을 사용한다.
	 * @return MSG_로 시작하는 코드 또는 null
	 */
	public Integer getMsgCode() {
		return _msgCode;
	}

	public void setMsgCode(Integer msgCode) {
		_msgCode = msgCode;
	}
}
