/*
 * Reads and writes MIME header fields on an imime Part by wrapping each value in a matching
 * FieldParser. Each setter builds a parser that holds the value and passes it to setField.
 * setField adds the header or replaces an existing one, and turns a failed call into an
 * IllegalArgumentException. Each getter builds an empty parser, lets getField have the Part fill
 * it, and returns the parsed value, or null when the header is absent. The class keeps no state,
 * so calls need no particular order.
 */
package com.pelvonia.asteria.util.mime;

import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.FieldParser;
import com.pelvonia.imime.MessageIdParser;
import com.pelvonia.imime.Pair;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.SimpleParser;
import com.pelvonia.imime.UnstructuredParser;

public class IMimeHelper
{
	public void setContentTypeField( Part part, String mediaType, String subType, String charset )
	{
		ContentTypeParser contentType = new ContentTypeParser( mediaType, subType );
		// Both null and empty charsets are skipped, so no charset parameter is written; the
		// multipart variant below skips only null.
		if(charset != null && charset.length() > 0)
			contentType.setParameter( "charset", charset );

		setField( part, "content-type", contentType );
	}

	public void setMultipartContentTypeField( Part part, String mediaType, String subType, String boundary, String type )
	{
		// Passes a null charset, so the result carries no charset parameter.
		setMultipartContentTypeField( part, mediaType, subType, boundary, type, null );
	}

	public void setMultipartContentTypeField( Part part, String mediaType, String subType, String boundary, String type, String charset )
	{
		ContentTypeParser contentType = new ContentTypeParser( mediaType, subType );
		// Boundary is set unconditionally, while type and charset are added only when non-null.
		contentType.setParameter( "boundary", boundary );
		if( type != null )
			contentType.setParameter( "type", type );
		if( charset != null )
			contentType.setParameter( "charset", charset );

		setField( part, "content-type", contentType );
	}

	public void setUnstructuredField( Part part, String name, String value )
	{
		UnstructuredParser field = new UnstructuredParser( value );
		setField( part, name, field );
	}

	public String getUnstructuredField( Part part, String name )
	{
		UnstructuredParser field = new UnstructuredParser();
		return getField( part, field, name ) ? field.getValue() : null;
	}

	public void setSimpleField( Part part, String name, String value )
	{
		SimpleParser field = new SimpleParser( value, false );
		setField( part, name, field );
	}

	public String getSimpleField( Part part, String name )
	{
		SimpleParser field = new SimpleParser( true, true, true );
		return getField( part, field, name ) ? field.getValue() : null;
	}

	public void setMessageIdField( Part part, String name, String value )
	{
		MessageIdParser field = new MessageIdParser( value );
		setField( part, name, field );
	}

	public String getMessageIdField( Part part, String name )
	{
		MessageIdParser field = new MessageIdParser();
		return getField( part, field, name ) ? field.getValue() : null;
	}

	/**
	 * set content-disposition.
	 *
	 * @param part
	 * @param dispositionType
	 */
	public void setContentDispositionField( Part part, String dispositionType )
	{
		ContentDispositionParser contentDisposition = new ContentDispositionParser( dispositionType );
		setField( part, "content-disposition", contentDisposition );
	}

	/**
	 * set content-disposition as an attachment.
	 *
	 * @param part
	 * @param filename
	 */
	public void setContentDispositionFieldForAttachment( Part part, String filename )
	{
		ContentDispositionParser contentDisposition = new ContentDispositionParser( "attachment" );
		contentDisposition.setParameter( "filename", filename );
		setField( part, "content-disposition", contentDisposition );
	}

	/**
	 * return attachment filename.
 	 * if Content-Disposition is not set or disposition-type is not "attachment",
 	 * this method will return null.
	 *
	 * @param part
	 */
	public String getAttachmentFilenameFromContentDispositionField( Part part )
	{
		ContentDispositionParser field = new ContentDispositionParser();
		if( getField( part, field, "content-disposition" ) )
		{
			// Only a found header whose disposition type matches ignoring case yields the
			// parameter: "Attachment" returns the filename, "inline" returns null.
			if( field.getDispositionType().equalsIgnoreCase( "attachment" ) )
				return field.getParameter( "filename" );
			else
				return null;
		}
		else
			return null;
	}

	public boolean getField( Part part, FieldParser field, String name )
	{
		// The holder starts false, so a lookup that returns true without setting it still counts
		// as not found; both the return value and the flag must be true.
		BooleanHolder bh = new BooleanHolder( false );
		boolean b = part.getField( name, field, bh );

		if( b && bh.b )
			return true;
		else
			return false;
	}

	/**
	 * Throws NullPointerException for a null part and IllegalStateException when the Part has no
	 * Content-Type; otherwise compares the pair's first and second entries with mediaType and
	 * subType ignoring case, so Text/HTML matches "text", "html".
	 */
	public boolean checkContentType( Part part, String mediaType, String subType )
	{
		//Check parameters
		if( part == null )
			throw new NullPointerException( "part" );

		//Get Part's Content-Type
		Pair contentType = part.getContentType();

		//Check content-type
		if( contentType == null )
			throw new IllegalStateException( "no content-type" );
		else if( ((String)contentType.first).equalsIgnoreCase( mediaType ) &&
			((String)contentType.second).equalsIgnoreCase( subType ) )
			return true;
		else
			return false;
	}

	protected void setField( Part part, String name, FieldParser field )
	{
		// A null or empty name is rejected before the Part is touched.
		if( name == null || name.length() == 0 )
			throw new IllegalArgumentException( "header name is not set" );

		// An existing header goes through replaceField instead of being added again; a false
		// result from either call becomes an IllegalArgumentException naming the header.
		if( !part.hasField( name ) )
		{
			//Field not exists
			boolean b = part.setField( name, field, false );
			if( !b )
				throw new IllegalArgumentException( "failed to set field. " + name );
		}
		else
		{
			//Field already exists
			boolean b = part.replaceField( name, field );
			if( !b )
				throw new IllegalArgumentException( "failed to replace field. " + name );
		}
	}

}
