/*
 * Wraps one StreamDefinition and exposes read-only values from it: the owner connector's display
 * name, type checks, the reference split into id and name, filtered properties and fields, plus a
 * static formatter for field names.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowengine2.aspect.Format;

import java.util.ArrayList;
import java.util.List;

public class StreamWrapper 
{
	private StreamDefinition _streamDef;

	public StreamWrapper(StreamDefinition sd)
	{
		_streamDef = sd;
	}

	public String getDisplayName()
	{
		return _streamDef.getOwnerConnector().getDisplayName();
	}

	// stream type code for XML
	public boolean isXML()
	{
		return _streamDef.getStreamType() == 256;
	}

	// stream type code for fixed length
	public boolean isFixedLength()
	{
		return _streamDef.getStreamType() == 64;
	}

	public boolean isReference()
	{
		return _streamDef.getReferenceId() != null;
	}

	/**
	 * Null when the stream has no reference; otherwise Format.parseID returns the id part, while
	 * getReferenceName returns the name part of the same stored value.
	 */
	public String getReferenceId()
	{
		String referenceId = _streamDef.getReferenceId();
		if(referenceId == null)
			return null;
		else
			return Format.parseID(referenceId);
	}

	public String getReferenceName()
	{
		String referenceId = _streamDef.getReferenceId();
		if(referenceId == null)
			return null;
		else
			return Format.parseName(referenceId);
	}

	public List getProperties()
	{
		return Util.getProperties(_streamDef);
	}

	public boolean hasField()
	{
		FieldDefinition fd = _streamDef.getFieldDefinition();
		// Requires a user-definable, non-empty definition, while getFields lists every field
		// whenever a definition exists, so the two methods can disagree.
		return fd != null && fd.isUserDefinable() && fd.size() > 0;
	}

	public List getFields()
	{
		ArrayList list = new ArrayList();

		FieldDefinition fd = _streamDef.getFieldDefinition();
		if(fd != null)
			for(int i = 0; i < fd.size(); i++)
				list.add(fd.getField(i));

		return list;
	}

	public static String getFieldName(Field f)
	{
		if(!(f instanceof FieldXML))
			return f.getName();
		else
		{
			FieldXML fx = (FieldXML) f;
			StringBuffer buf = new StringBuffer();

			for(int i = 0; i < fx.getDepth(); i++)
				buf.append("--");
			if(fx.isAttribute())
				buf.append('@');
			buf.append(fx.getName());
			if(fx.isRepeat())
				buf.append("[]");
			return buf.toString();
		}
	}
}
