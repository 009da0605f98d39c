/*
 * Holds the single exception-break setting, which says whether a flow should be suspended when an
 * exception occurs, under the fixed id "exceptionBreak". The enabled flag inherited from BreakInfo
 * is kept apart from this choice.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

/**
 * 例外ブレークの情報  
 *
 */
public class ExceptionBreak extends BreakInfo {
	
	/**
	 * コンストラクタ
	 * @param bBreakAtException 例外が発生したときに中断するならtrue
	 */
	public ExceptionBreak(boolean bBreakAtException)
	{
		super("exceptionBreak");
		_bBreakAtException = bBreakAtException;
	}

	/**
	 * 例外が発生したときにフローの中断を行うかどうかチェックする。
	 * @return 例外が発生したときに中断する場合はtrue
	 */
	public boolean isBreakAtException()
	{
		return _bBreakAtException;
	}
	
	/**
	 * 例外が発生したときにフローの中断を行うかどうかを設定する。
	 * @param b	例外が発生したときに中断するならtrue
	 */
	public void setBreakAtException(boolean b)
	{
		_bBreakAtException = b;
	}
	
	/**
	 * 例外ブレークの情報をコピーする。
	 * @param eb	コピー元例外ブレークの情報
	 */
	public void assign(ExceptionBreak eb)
	{
		// Copies both the break choice and the enabled flag; the id needs no copying because every
		// instance has the same one.
		_bBreakAtException = eb._bBreakAtException;
		setEnabled(eb.isEnabled());
	}
	
    private boolean _bBreakAtException;
    
	static final long serialVersionUID = -4527471996592717074L;
}
