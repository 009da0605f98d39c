package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

import java.io.Serializable;

public interface Command extends Serializable {

	/**
	 * Revisions are strings. The symbolic ones are "0" or negative numbers, so they never clash
	 * with a positive revision number; CommandResult.getEffectiveRevision shows any value below 1
	 * as "-".
	 */
	public static final String REVISION_INITIAL = "0";
	public static final String REVISION_HEAD	= "-1";
	public static final String REVISION_BASE	= "-2";
	public static final String REVISION_COMMITTED	= "-3";
	public static final String REVISION_PREV		= "-4";
	public static final String REVISION_WORKING		= "-5";

	/**
	 * 인자로 전달된 VersionControlManager를 사용해서 현재의 명령(command)를 실행하고 결과를 리턴한다.
	 * @param man 명령을 실행할 VersionControlManager
	 * @return 명령의 실행결과 반환
	 * @throws VersionControlException man에 의해 exception 발생 시에 그대로 전달해 준다.
	 */
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException;
}
