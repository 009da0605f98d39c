package com.elrorio.inet.email;

import com.elrorio.inet.mime.Attachment;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.util.IOTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.activation.MimetypesFileTypeMap;

/**
 * Allows you to send a HTML message. This can include one or more embedded
 * images.
 * 
 */
public class HtmlEmailMessage extends EmailMessage
{
	/**
	 * Keyed by content id. Each value is a URL or a File, and a second embed with the same id
	 * replaces the first. Hashtable rejects null ids and null sources.
	 */
	private Hashtable images = new Hashtable();
	private String textBody = "";
	private String htmlBody = "";
	/**
	 * Cleared after the first getMessage, so body or image changes made after that call do not
	 * reach the output.
	 */
	private boolean build = true;
	
	/**
	 * Create HtmlEmailMessage object.
	 * 
	 */
	public HtmlEmailMessage() throws MimeException
	{
		super();
	}

	/*
	 * Forcing use of the html/text body to hide this method.
	 */
	public void addAttachment(Attachment att) throws MimeException
	{
		super.addAttachment(att, false);
	}
	
	/**
	 * Sets the message text.
	 * 
	 * @param textBody the plain text body.
	 */
	public void setTextBody(String textBody)
	{
		this.textBody = textBody;
	}
	
	/**
	 * Sets the message html.
	 * 
	 * @param htmlBody the html body.
	 */
	public void setHtmlBody(String htmlBody)
	{
		this.htmlBody = htmlBody;
	}
	
	/**
	 * Sets the message html from the contents of a file.
	 * 
	 * @param htmlBody file containing the html body.
	 */
	public void setHtmlBody(File htmlBody) throws IOException
	{
		byte[] data = getBytesFromFile(htmlBody);
		// Files are decoded as UTF-8, matching the charset the bodies are written with in
		// getMessage.
		this.htmlBody = new String(data, "UTF-8");
	}
	
	/**
	 * Sets the message text from the contents of a file.
	 * 
	 * @param textBody file containing the plain text body.
	 */
	public void setTextBody(File textBody) throws IOException
	{
		byte[] data = getBytesFromFile(textBody);
		this.textBody = new String(data, "UTF-8");
	}
	
	/**
	 * Allows you to add an image.
	 * 
	 * @param url   The URL to fetch the image.
	 * @param id  The id that can be used in the HTML body to display the image.
	 * Should not contain any reserved MIME characters.
	 */
	public void embed(URL url, String id)
	{
		images.put(id, url);
	}
	
	/**
	 * Allows you to add an inline image using a file.
	 * 
	 * @param file  The file containing the image.
	 * @param id  The id that can be used in the HTML body to display the image.
	 * Should not contain any reserved MIME characters.
	 */
	public void embed(File file, String id)
	{
		images.put(id, file);
	}
	
	/**
	 * Builds the MIME parts (text, html and embedded images) on the first
	 * call and returns the complete message.
	 * 
	 * @return   All MIME components as a byte array.
	 * @exception MimeException
	 */
	public byte[] getMessage() throws MimeException
	{
		if (build)
		{
			MimeMessage contents = new MimeMessage();
			// Plain text goes in before html because the last part of a multipart/alternative is
			// the preferred one, so readers that can show html will.
			contents.setContentType("multipart/alternative");
			
			// Plain message
			try
			{
				MimeMessage plainMessage = new MimeMessage();
				plainMessage.setContentType("text/plain");
				MimeHeader cte = new MimeHeader("Content-Transfer-Encoding", 
												"BASE64");
				plainMessage.addHeader(cte);
				plainMessage.setBody(textBody, StandardCharsets.UTF_8.name());
				contents.addPart(plainMessage);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
			
			// Html message
			try
			{
				MimeMessage htmlMessage = new MimeMessage();
				htmlMessage.setContentType("text/html");
				MimeHeader cte = new MimeHeader("Content-Transfer-Encoding", 
												"BASE64");
				htmlMessage.addHeader(cte);
				htmlMessage.setBody(htmlBody, StandardCharsets.UTF_8.name());
				contents.addPart(htmlMessage);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
			
			// The text/html alternative goes into the outer message first, so it is the root part.
			super.addPart(contents);
			
			// Any included images
			try
			{
				// An image that cannot be read fails the message, with the cause, rather than
				// leaving it and the images still to come out. Hashtable order is unspecified, so
				// image part order is too.
				Enumeration ids = images.keys();
				while (ids.hasMoreElements())
				{
					String id = (String)ids.nextElement();
					String ct = "";
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					InputStream in = null;
					Object obj = images.get(id);
					if (obj instanceof URL)
					{
						URL url = (URL)images.get(id);
						URLConnection conn = url.openConnection();
						// A URL connection gives null when no Content-Type header was received.
						// That case is handled after the read.
						ct = conn.getContentType(); 
						in = conn.getInputStream();
					}
					else
					{
						File file = (File)images.get(id);
						in = new FileInputStream(file);
						MimetypesFileTypeMap map = new MimetypesFileTypeMap();
						// Guessed from the file name extension only.
						ct = map.getContentType(file.getName());
					}
					
					try
					{
						int i;
						while ((i = in.read()) != -1)
						{
							bout.write(i);
						}
					}
					finally
					{
						IOTools.close(in);
					}
					MimeMessage image = new MimeMessage();
					
					// Fall back to a generic type when none could be determined.
					if (ct == null)
					{
						ct = "application/x-unknown";
					}
					
					image.setContentType(ct);
					// Angle brackets are the Content-ID syntax. The html refers to the image as
					// cid: followed by the bare id.
					image.addHeader("Content-ID", "<" + id + ">");
					MimeHeader cte = new MimeHeader("Content-Transfer-Encoding", 
													"BASE64");
					image.addHeader(cte);
					image.setBody(bout.toByteArray());
					
					super.addPart(image);
				}
			}
			catch (Exception e)
			{
				throw new MimeException(e);
			}
		
			build = false;
		}
		
		return super.getMessage();
	}

	/**
	 * Returns a file's contents as a byte array.
	 *
	 * @param file
	 * @throws IOException
	 */
	private byte[] getBytesFromFile(File file) throws IOException
	{
	    FileInputStream fin = null;
	    
	    try
	    {
		    fin = new FileInputStream(file);
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    int i;
		    while ((i = fin.read()) != -1)
		    	bout.write(i);
		    return bout.toByteArray();
	    }
	    finally
	    {
	    	IOTools.close(fin);
	    }
	}
}
