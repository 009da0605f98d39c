/*
 * Holds the settings for one kind of outgoing mail: a numeric code, a template key, the template
 * encoding, a subject, and an enabled flag that starts true and can be switched with setEnable.
 */
package com.pelvonia.asteria.monitor;

public class MailSendInfo
{
	private static final String TEMPLATE_PREFIX = "template_";

	private int _code;
	private boolean _benable = true;
	private String _templateName;
	private String _templateEncoding;
	private String _subject;

	public MailSendInfo(int code, String template, String templateEncoding, String subject)
	{
		_code = code;
		_templateEncoding = templateEncoding;
		_subject = subject;
		// The key is the prefix plus the given name, upper-cased as a whole, so "welcome" becomes
		// "TEMPLATE_WELCOME".
		_templateName = TEMPLATE_PREFIX + template;
		_templateName = _templateName.toUpperCase();
	}
	
	public int getCode()
	{
		return _code;
	}
	
	public String getTemplate()
	{
		return _templateName;
	}

	public String getTemplateEncoding()
	{
        // A null encoding is reported as "utf-8".
        return _templateEncoding == null ? "utf-8" : _templateEncoding;
    }

    public String getSubject()
    {
        return _subject;
    }
	
	public void setEnable(boolean benable)
	{
		_benable = benable;
	}
	
	public boolean getEnable()
	{
		return _benable;
	}
}
