package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.monitor.util.BaseException;

/**
 * 모니터링 예외 클래스
 */
public class NMONException extends BaseException
{
	/**
	 * A fixed value keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 6888569586706809759L;

	public NMONException()
	{
	}

	public NMONException(String s)
	{
		super(s);
	}

	public NMONException(Throwable t)
	{
		super(t);
	}

	/**
	 * 생성자
	 * @param s	메시지
	 * @param t	원인
	 */
	public NMONException(String s, Throwable t)
	{
		super(s, t);
	}
	
}
