/*
 * Certificate error that can carry a numeric message id and one argument, and then builds its text
 * from the shared CertificateLogger. Constructors that take a cause append that cause's message
 * after a colon. getRawMessage returns the logger's format string for the id and argument instead
 * of the composed message, and falls back to getMessage when there is no id.
 */
package com.pelvonia.asteria.security.cert;

public class CertificateException extends Exception
{
	private static final long serialVersionUID = 8464495832238181423L;

	private int      _msgId = 0;
	private Object   _arg;

	public CertificateException()
	{
		super();
	}

	public CertificateException(int msgId)
	{
		super(CertificateLogger.instance.getFormatMessage(msgId));
		_msgId = msgId;
		_arg = null;
	}

	public CertificateException(int msgId, Throwable t)
	{
		super(CertificateLogger.instance.getFormatMessage(msgId) + ": " + t.getMessage(), t);
		_msgId = msgId;
		_arg = null;
	}

	public CertificateException(int msgId, Object arg)
	{
		super(CertificateLogger.instance.getFormatMessage(msgId, arg));
		_msgId = msgId;
		_arg = arg;
	}

	public CertificateException(int msgId, Object arg, Throwable t)
	{
		super(CertificateLogger.instance.getFormatMessage(msgId, arg) + ": " + t.getMessage(), t);
		_msgId = msgId;
		_arg = arg;
	}

	public CertificateException(String s)
	{
		super(s);
	}

	public CertificateException(Throwable t)
	{
		super(t);
	}

	public CertificateException(String s, Throwable t)
	{
		super(s, t);
	}
	
	public boolean hasMessageId()
	{
		// An id of zero or below counts as absent; the String and Throwable constructors leave
		// _msgId at 0.
		return _msgId > 0;
	}

	public int getMessageId()
	{
		return _msgId;
	}

	public Object getMessageArgument()
	{
		return _arg;
	}

	public String getRawMessage()
	{
		if(hasMessageId())
		{
			return CertificateLogger.instance.getFormatString(_msgId, _arg);
		}
		return getMessage();
	}
}
