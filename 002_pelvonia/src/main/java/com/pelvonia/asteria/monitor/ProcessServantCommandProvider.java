/*
 * Answers monitor commands by letting a wrapped provider handle each command first, and falls back
 * to built-in handling of stop, gc, loglevel and reloadlogsetting only when it returns null. A
 * stop command only sets a flag that callers poll through isStopRequest.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.log.Logger;

import java.util.Map;

/**
 * ProcessServantCommandProvider
 */
public class ProcessServantCommandProvider implements ICommandProvider
{
	private ICommandProvider _commandProvider = null;
	private boolean _stoprequest = false;

	/**
	 * 생성자
	 */
	public ProcessServantCommandProvider()
	{
		this(null);
	}

	/**
	 * 생성자
	 * @param commandProvider 커맨드 프로바이더
	 */
	public ProcessServantCommandProvider(ICommandProvider commandProvider)
	{
		_commandProvider = commandProvider;
	}

	/**
	 * 명령을 수행한다.
	 * @param command command 명령 
	 * @param option  명령 옵션
	 * @param map     추가 옵션
	 * @return    reply
	 */
	synchronized public String run(String command, String option, Map<String, String> map)
	{
		// A null command returns null without consulting the wrapped provider.
		if (command == null) { return null; }

		String reply = null;

		if (_commandProvider != null) {
			reply = _commandProvider.run(command, option, map);
		}

		// An unknown command with no reply from the wrapped provider returns null.
		if (reply == null) {
			if (command.equals("stop")) {
				_stoprequest = true;
				reply = "OK";
			} else if (command.equals("gc")) {
				System.gc();
				reply = "OK";
			} else if (command.equals("loglevel")) {
				String category = null;
				if(map != null) {
					// When this option holds a category, only that logger category's level
					// changes; otherwise the default priority is set.
					category = map.get("X-ACF-Option1");
				}

				if (category != null) {
					Logger.setPriority(category, Logger.convertPriority(option));
				} else {
					Logger.setPriority(Logger.convertPriority(option));
				}

				reply = "OK";
			} else if (command.equals("reloadlogsetting")) {
				try {
					Logger.configure();
					reply ="OK";
				} catch (Exception e) {
					reply = "Error";
				}
			}
		}

		return reply;
	}

	/**
	 * 종료(stop) 요청 여부를 반환한다
	 * @return 종료(stop) 요청 여부
	 */
	public boolean isStopRequest()
	{
		return _stoprequest;
	}
}
