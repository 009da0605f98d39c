/*
 * Command exception whose text is looked up in CommandInfo by a message code, with up to three
 * fill-in values. The shorter constructors pass null for the values they lack, and a ready-made
 * text can also be given directly.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

public class ACommandException extends CommandException {
	private static final long serialVersionUID = 305373829647260620L;

	public ACommandException(int code) {
		this(code, null, null, null);
		return;
	}
	public ACommandException(int code, Object o1) {
		this(code, o1, null, null);
		return;
	}
	public ACommandException(int code, Object o1, Object o2) {
		this(code, o1, o2, null);
		return;
	}
	public ACommandException(int code, Object o1, Object o2, Object o3) {
		// The message is resolved once, here, so later changes to the fill-in objects do not alter
		// the text.
		super(CommandInfo.getInstance().getMessage(code, o1, o2, o3));
		return;
	}
	public ACommandException(String msg) {
		super(msg);
		return;
	}
}
