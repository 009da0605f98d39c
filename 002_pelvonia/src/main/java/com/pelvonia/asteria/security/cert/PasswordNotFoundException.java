/*
 * CertificateException subtype with the same constructors.
 * CertificateManager.getPrivateKeyPassword throws it when no private key password is stored, so
 * callers can catch that case apart from other certificate errors.
 */
package com.pelvonia.asteria.security.cert;

public class PasswordNotFoundException extends CertificateException
{
	private static final long serialVersionUID = 7894699895322761083L;

	public PasswordNotFoundException()
	{
		super();
	}
	
	public PasswordNotFoundException(int msgId)
	{
		super(msgId);
	}

	public PasswordNotFoundException(int msgId, Throwable t)
	{
		super(msgId, t);
	}

	public PasswordNotFoundException(int msgId, Object arg)
	{
		super(msgId,arg);
	}

	public PasswordNotFoundException(int msgId, Object arg, Throwable t)
	{
		super(msgId, arg, t);
	}

	public PasswordNotFoundException(String s)
	{
		super(s);
	}

	public PasswordNotFoundException(Throwable t)
	{
		super(t);
	}

	public PasswordNotFoundException(String s, Throwable t)
	{
		super(s, t);
	}
}
