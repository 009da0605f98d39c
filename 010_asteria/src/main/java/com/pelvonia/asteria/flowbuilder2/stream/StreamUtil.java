/*
 * Converts a runtime stream field definition into the builder's field definition for a given
 * stream type. The target comes from FieldDefinitionFactory for that type's metadata. XML
 * namespaces and fields are then copied one by one before validation. XML fields keep node name,
 * type, repeat flag and node type, plus a nesting depth. Other fields are recreated by name and
 * type, with fixed-length positions copied when present.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;

import java.util.Iterator;
import java.util.Map;

public class StreamUtil
{
	public static FieldDefinition toClientFieldDefinition(com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition fd, int streamType) throws Exception
	{
		FieldDefinition fd2 = FieldDefinitionFactory.getInstance(StreamMetaData.getInstance(streamType));

		if (fd instanceof XMLFieldDefinition)
		{
			Map map = ((XMLFieldDefinition)fd).getNamespaceMap();
			if (map != null)
			{
				// Assumes the factory returns the builder's XML definition whenever the source is
				// XML with a namespace map.
				com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition xfd = (com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition) fd2;

				for (Iterator it = map.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry) it.next();
					String prefix = (String) entry.getKey();
					String nsuri = (String) entry.getValue();
					
					xfd.addNamespace(prefix, nsuri);
				}
			}
		}
		
		for (int i=0; i < fd.getFieldCount(); i++)
		{
			Field f = fd.getField(i);

			if (f instanceof FieldXML)
			{
				FieldXML fx = (FieldXML) f;

				String name = fx.getNodeName();
				FieldType type = fx.getType();
				// Binary XML fields are carried over as strings; all other types pass through
				// unchanged.
				type = FieldType.BINARY.equals(type) ? FieldType.STRING : type;
				boolean bRepeat = fx.isRepeat();
				int nodeType = fx.getNodeType();
				int depth = 0;
				// Depth counts the ancestors: a field whose parent has no parent gets depth 1, and
				// a root field gets 0.
				while (fx.getParent() != null)
				{
					fx = fx.getParent();
					depth++;
				}

				com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML f2 = new com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML(name, type, bRepeat, nodeType, depth);

				fd2.add(f2);
			}
			else
			{
				com.pelvonia.asteria.flowbuilder2.stream.field.Field f2 = fd2.createField(f.getName(), f.getType());

				if (f instanceof FieldFixedString)
				{
					FieldFixedString fx = (FieldFixedString) f;
					// Assumes createField returns a fixed-length field whenever the source is a
					// fixed string; the fraction length is copied along with start and length.
					FieldFixedLength fx2 = (FieldFixedLength) f2;

					fx2.setStartPos(fx.getStartPos());
					fx2.setLength(fx.getLength());
					fx2.setFractionLength(fx.getFractionLength());
				}

				fd2.add(f2);
			}
		}

		// Runs once after all fields are added; any Exception it throws propagates to the caller.
		fd2.validate();

		return fd2;
	}
}
