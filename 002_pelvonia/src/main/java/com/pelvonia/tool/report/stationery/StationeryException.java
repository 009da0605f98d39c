package com.pelvonia.tool.report.stationery;

/**
 * 
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *    文書発行用例外
 *   </dd>
 * </dl>
 * </div>
 */
public class StationeryException  extends Exception {
	/**
	 * serial
	 */
	private static final long serialVersionUID = -2947388569997526368L;

	/**
	 * No message and no cause; the other constructors carry a message, a cause, or both.
	 */
	public StationeryException() {
	}

	/**
	 * @param s message
	 */
	public StationeryException(String s) {
		super(s);
	}

	/**
	 * @param t cause
	 */
	public StationeryException(Throwable t) {
		super(t);
	}

	/**
	 * @param s message
	 * @param t cause
	 */
	public StationeryException(String s , Throwable t) {
		super(s,t);
	}
}
