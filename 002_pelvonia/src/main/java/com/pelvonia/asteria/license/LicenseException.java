package com.pelvonia.asteria.license;

/**
 * Checked exception for license failures. A cause passed in is also kept for getTargetException.
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = -6673884814789249189L;
	private Throwable _targetException = null;

	/**
	 * Constructs an <CODE>LicenseException</CODE> with no specified detail
	 * message.
	 */
	public LicenseException() {
		super();
	}

	/**
	 * Constructs an <code>LicenseException</code> with the specified msg.
	 * 
	 * @param s
	 *            the detail message
	 */
	public LicenseException(String s) {
		super(s);
	}

	/**
	 * Constructs an <code>LicenseException</code> with the specified
	 * <code>Throwable</code>.
	 * 
	 * @param t
	 *            a throwable item
	 */
	public LicenseException(Throwable t) {
		super(t);
		// Only the Throwable constructors set this. The others leave it null.
		_targetException = t;
	}

	/**
	 * Constructs an <code>LicenseException</code> with the specified msg and
	 * <code>Throwable</code>.
	 * 
	 * @param s
	 *            the detail message
	 * @param t
	 *            a throwable item
	 */
	public LicenseException(String s, Throwable t) {
		super(s, t);
		_targetException = t;
	}

	/**
	 * Get the target <code>Throwable</code>, if any.
	 * 
	 * @return the target <code>Throwable</code>
	 */
	public Throwable getTargetException() {
		return _targetException;
	}

	/**
	 * Print the exception.
	 * 
	 * @return exception message
	 */
	@Override
	public String toString() {
		// e.g. new LicenseException("X") prints LicenseException{msg="X", targetException=null}.
		StringBuffer buff = new StringBuffer(128);
		buff.append("LicenseException{msg=");
		if (getMessage() == null) {
			buff.append("null");
		} else {
			buff.append("\"").append(getMessage()).append("\"");
		}
		return buff.append(", targetException=").append(
				_targetException == null ? "null" : _targetException.toString())
				.append("}").toString();
	}
}
