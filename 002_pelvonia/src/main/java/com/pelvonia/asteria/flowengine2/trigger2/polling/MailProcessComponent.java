/*
 * Prepares a received MIME message for a sub-flow and runs it. execute reads the message part from
 * the single input connection, prepareExecute copies header values, the file path and an
 * attachment count into flow variables, and then the parent class runs the flow. getInputStream
 * turns the message into the sub-flow's input: either the MIME stream unchanged, or a text stream
 * built from one body part, depending on the start component's stream factory. The flow, file path
 * and HTML-mail mode are set through setters and read during execution; after the flow finishes,
 * processExecuteResult passes the stream on.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.file.EncodingUtil;
import com.pelvonia.asteria.util.mime.PartListBuilder;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Pair;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.UnstructuredParser;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MailProcessComponent extends SubFlowComponent
{
	public static final String MIME_CONTENT_HTML = "text/html";
	public static final String MIME_CONTENT_TEXT = "text/plain";

	public static final String MULTIPART_ALTERNATIVE = "multipart/alternative";
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART_RELATED = "multipart/related";

	public static final String COMPONENT_NAME = "###MailProcess###";
	public String getComponentName() 
	{
		return COMPONENT_NAME;
	}
	
	private String _filepath = null;
	/**
	 * Mode code compared with 10, 20 and 30. When it is 20, getBodyText prefers text/html over
	 * text/plain, and it also picks the buildList option in getInputStream and prepareExecute.
	 */
	private int _htmlmail = 10;
	
	public void setHtmlMail(int type)
	{
		_htmlmail = type;
	}
	
	public int getHtmlMail()
	{
		return _htmlmail;
	}
	
	/**
	 * コンストラクタ
	 * @param name
	 */
	public MailProcessComponent(String name)
	{
		this();
		setName(name);
	}
	
	public MailProcessComponent()
	{
		// Accepts exactly one incoming link and no container. Both connectors use the same type
		// mask, 1023.
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptContainer(false);
		
		getOutputConnector().setAcceptType(1023);
	}

	public String getFilePath()
	{
		return _filepath;
	}
	
	public void setFilePath(String filepath)
	{
		_filepath = filepath;
	}
	
	public void setFlow(Flow flow)
	{
		_flow = flow;
	}
	
	public Flow getFlow()
	{
		return _flow;
	}
	
	public ExecuteResult getExecuteResult()
	{
		return _execResult;
	}
	
	/**
	 * @see com.pelvonia.asteria.flowlibrary2.component.FlowComponent#init(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public void init(ExecuteContext context) throws FlowException
	{
	}
	
	/**
	 * @see com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent#getInputStream()
	 */
	protected StreamDataObject getInputStream() throws StreamException
	{
		// Assumes the incoming stream is a StreamDataMIME; any other stream type fails this cast.
		StreamDataMIME mime = (StreamDataMIME)getInputConnector().getStream();

		// set Content-Type
		Part part = mime.getPart();
		String contentType = null;
		try
		{
			contentType = getContentType(part);
		}
		catch (MIMEException ignore)
		{
			// If the content type cannot be read, the part is handled as plain text.
			contentType = MIME_CONTENT_TEXT;
		}
		
		// creating stream
		StreamDataObject is = null;
		
		// The start component's factory decides the stream form. A null factory or type 128 passes
		// the MIME stream unchanged, a StreamFactoryText gets the extracted body, and any other
		// factory raises error 2067.
		StreamFactory factory = getFlow().getStartComponent().getStreamFactory();
		if (factory == null || factory.getType() == 128)
		{
			// use StreamDataMIME as is
			is = mime;
		}
		else
		if (factory instanceof StreamFactoryText)
		{
			String body = null;
			
			try
			{
				// Text types and JSON are decoded in the locale's default encoding, multipart
				// takes the first listed part, and any other type gives an empty body.
				if (contentType.startsWith("text/") || contentType.equalsIgnoreCase("application/json"))
				{
					body = part.getBodyText(getDefaultEncoding());
				}
				else
				if(contentType.startsWith("multipart/"))
				{
					// With mode 20 the option is 16 + 8 = 24; with any other mode it is 16 + 4 =
					// 20.
					int option = 16 + ((getHtmlMail() == 20) ? 8 : 4);
					List<Part> parts = PartListBuilder.buildList(part, option);
					if (parts.size() == 0)
					{
						// no parts
					}
					else
					{
						Part p = parts.get(0);
						// The first part is used only if its parent is multipart/alternative or it
						// is not an attachment. Otherwise body stays null and becomes "".
						if (isAlternativeChildPart(p) || !isAttachmentPart(p))
						{
							body = p.getBodyText(getDefaultEncoding());
						}
					}
					if (body == null)
					{
						body = "";
					}
				}
				else
				{
					body = "";
				}
			}
			catch (MIMEException e)
			{
				// Offsets the MIME error code by 8000, so code 8 becomes 8008.
				throw new StreamException(8000 + e.getCode());
			}
			
			// Runs on every body, including the empty one.
			body = EncodingUtil.resolveSJIStoCP932(body);

			is = ((StreamFactoryText)factory).create(body);
		}
		else
		{
			throw new StreamException(2067, StreamType.toString(998), StreamType.toString(factory.getType()));
		}
		
		return is;
	}

	protected boolean isAttachmentPart(Part part)
	{
		// Header fields are looked up by lower-case name. Only a single Content-Disposition value
		// counts, and "attachment" may appear anywhere in it.
		List<Pair> field = (List<Pair>)part.getFields().get("Content-Disposition".toLowerCase());
		if (field != null && field.size() == 1 && (field.get(0).second.toString()).indexOf("attachment") != -1)
		{
			// is Attachment
			return true;
		}
		return false;
	}
	
	protected boolean isAlternativeChildPart(Part part)
	{
		// A top-level part has no parent and so returns false.
		Part parent = part.getParentPart();
		if (parent != null)
		{
			Pair pair = parent.getContentType();
			if (pair != null && pair.second.toString().indexOf("alternative") != -1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Depends on the JVM's default locale, not the message: a Japanese locale gives iso-2022-jp,
	 * and any other gives iso-8859-1.
	 */
	public static String getDefaultEncoding()
	{
		Locale def = Locale.getDefault();
		if (Locale.JAPAN.getLanguage().equals(def.getLanguage()))
		{
			return "iso-2022-jp";
		}
		else
		{
			return "iso-8859-1";
		}
	}

	protected String getContentType(Part part)
	{
		Pair pair = part.getContentType();
		// Joins the type and subtype, for example ("text", "html") becomes "text/html". A part
		// with no Content-Type pair fails here.
		return pair.first + "/" + pair.second;
	}

	protected String getMultipartBody(String contentType, Part part) throws MIMEException
	{
		Part first = null;
		
		// Looks for an alternative block in three places: the part itself, its first child under
		// multipart/mixed, or the first grandchild under mixed then related. Any other shape falls
		// back to the first child's body. A missing child raises MIMEException code 8.
		if (MULTIPART_ALTERNATIVE.equals(contentType))
		{
			return getBodyText(part, getHtmlMail() == 20);
		}
		else
		if (MULTIPART_MIXED.equals(contentType))
		{
			first = part.getPart(0);
			if (first == null)
				throw new MIMEException((short)8);
			String ct = getContentType(first);
			if (MULTIPART_ALTERNATIVE.equals(ct))
			{
				return getBodyText(first, getHtmlMail() == 20);
			}
			else
			if (MULTIPART_RELATED.equals(ct))
			{
				first = first.getPart(0);
				if (first == null)
					throw new MIMEException((short)8);
				ct = getContentType(first);
				if (MULTIPART_ALTERNATIVE.equals(ct))
				{
					return getBodyText(first, getHtmlMail() == 20);
				}
			}
		}

		// default
		first = part.getPart(0);
		if (first == null)
			throw new MIMEException((short)8);
		return first.getBodyText();
	}

	protected String getBodyText(Part part, boolean isHtml)
	{
		// Scans the children in order. The first preferred-type child returns at once, the first
		// child of the other type is kept as a fallback, and null means neither was found. For
		// example, with children text/plain and text/html and isHtml true, the HTML text is
		// returned.
		String contentType = (isHtml ? MIME_CONTENT_HTML : MIME_CONTENT_TEXT);
		String other = (isHtml ? MIME_CONTENT_TEXT : MIME_CONTENT_HTML);

		String otherText = null;
		for (int pp = 0; pp < part.getPartCount(); pp++)
		{
			Part tmp = part.getPart(pp);
		
			String ct = getContentType(tmp);
			if (ct.startsWith(contentType))
			{
				return tmp.getBodyText();
			}
			else
			if (otherText == null && ct.startsWith(other))
			{
				otherText = tmp.getBodyText();
			}
		}
		
		return otherText;
	}
	
	/**
	 * Flow実行
	 */
	public boolean execute(ExecuteContext context) throws FlowException
	{
		// Same cast as in getInputStream.
		StreamDataMIME mime = (StreamDataMIME)getInputConnector().getStream();

		Part part = mime.getPart();

		// 必要な引数セット
		Flow flow = getFlow();

		// Variables must be filled before super.execute starts the sub-flow.
		prepareExecute(context, flow, part);

		return super.execute(context);
	}

	protected void prepareExecute(ExecuteContext context, Flow flow, Part part) throws FlowException
	{
		StartComponent start = flow.getStartComponent();
		Mapable argument = start.getDefinedArgument();
		// Only argument names declared on the start component are filled; other headers are
		// ignored.
		Iterator<String> it = argument.keySet().iterator();
		
		String contentType = getContentType(part);

		while (it.hasNext())
		{
			String name = it.next();
			
			// The three Attachment-* names are skipped completely, with no header lookup.
			if (name.equals("Attachment-Content-Type"))
			{
				continue;
			}

			if (name.equals("Attachment-Charset"))
			{
				continue;
			}

			if (name.equals("Attachment-Filename"))
			{
				continue;
			}
			
			if (name.equals("MIME-Filepath"))
			{
				// This value can still be replaced below if the message has a header named
				// MIME-Filepath.
				context.getFlowVariables().putValue(name, new Value(_filepath));
			}

			if (name.equals("Attachment-Count"))
			{
				// A top-level multipart/alternative message always reports zero attachments.
				if (contentType.startsWith(MULTIPART_ALTERNATIVE))
				{
					context.getFlowVariables().putValue(name, new Value(0));
				}
				else
				{
					// Count Attachment Parts
					int option = (getHtmlMail() == 10) ? 4 : 8;
					List<Part> parts = PartListBuilder.buildList(part, option);
					// In mode 30, a first part that is text other than HTML is treated as the body
					// and not counted. For example, three parts starting with text/plain give 2,
					// while an HTML first part gives 3.
					if (parts.size() > 0 && getHtmlMail() == 30)
					{
						String ct = getContentType(parts.get(0));
						if (ct.startsWith(MIME_CONTENT_HTML))
						{
							context.getFlowVariables().putValue(name, new Value(parts.size()));
						}
						else
						if (ct.startsWith("text/"))
						{
							context.getFlowVariables().putValue(name, new Value(parts.size() - 1));
						}
						else
						{
							context.getFlowVariables().putValue(name, new Value(parts.size()));
						}
					}
					else
					if (parts.size() == 0)
					{
						context.getFlowVariables().putValue(name, new Value(0));
					}
					else
					{
						String ct = getContentType(parts.get(0));
						// For other modes, any text first part is treated as the body.
						if (ct.startsWith("text/"))
						{
							context.getFlowVariables().putValue(name, new Value(parts.size() - 1));
						}
						else
						{
							context.getFlowVariables().putValue(name, new Value(parts.size()));
						}
					}
				}
			}
			
			// Each name that reaches this point is also looked up as a header, including
			// Attachment-Count; a header found here replaces the value set above.
			String h = getMIMEHeaderValue(part, name);
			if (h != null)
			{
				context.getFlowVariables().putValue(name, new Value(h));
			}
		}
	}
	
	/**
	 * Flow実行後処理
	 */
	protected boolean processExecuteResult(ExecuteResult er) throws FlowException
	{
		super.processExecuteResult(er);
		// Forwards the stream after the parent's result handling; this method always reports
		// success.
		passStream();
		
		return true;
	}
	
	private static String getMIMEHeaderValue(Part part, String name)
	{
		// Returns null for a missing header or a parse failure, so the caller leaves the variable
		// unchanged.
		if (!part.hasField(name))
		{
			return null;
		}
		
		try
		{
			UnstructuredParser parser = new UnstructuredParser();
			part.getField(name, parser);
			return parser.getValue();
		}
		catch (MIMEException ignore)
		{
			return null;
		}
	}
}
