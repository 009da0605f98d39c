/*
 * Exposes an Xsf aspect and its formats through simple getters. Each Format becomes a
 * FormatWrapper that reads its name, type, description and id once and converts the format into a
 * StreamDefinition, which then serves property and field lookups. searchReference runs one
 * SearchEngine pass over every format id of the Xsf, caches the results, and then filters that
 * cache by a single format id on each call.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AspectWrapper
{
	public static class FormatWrapper
	{
		String name;
		String description;
		String type;
		String id;

		boolean hasFields = false;
		StreamDefinition streamDef;

		/**
		 * Name, type, description and id are read here once, so the getters return the values from
		 * construction time.
		 */
		FormatWrapper(Format f)
		{
			name = f.getAttr("name");
			type = StreamType.toString(f.getFormatType().type());
			description = f.getPropertyValue("FormatDescription");
			id = f.getID();
			
			streamDef = AspectUtil.convertStreamDefinition(f);
			
			Property fldDef = (Property)f.getProperty("FieldDefinition");
			if(fldDef != null)
			{
				// True only when a FieldDefinition property exists and has at least one child
				// property; otherwise it stays false.
				hasFields = (fldDef.getProperties().size()>0);
			}
		}

		public String getName()			{ return name; }
		public String getDescription()	{ return description; }
		public String getType()			{ return type; }
		public String getID()			{ return id; }

		public boolean hasFields()
		{
			return hasFields;
		}
		
		public List	getProperties()
		{
			return Util.getProperties(streamDef);
		}
		
		/**
		 * Fields come from the converted stream definition in index order; the list is empty when
		 * that definition has no field definition.
		 */
		public List<Property> getFields()
		{
			ArrayList list = new ArrayList();
			FieldDefinition fd = streamDef.getFieldDefinition();
			if(fd != null)
			{
				for(int i=0;i<fd.size();i++)
					list.add(fd.getField(i));
			}
			return list;
		}
		
		/**
		 * Depth-first pre-order: the parent is added before its children, and each child is
		 * expanded recursively before its next sibling.
		 */
		private void appendProperty(List<Property> lst,Property p,List children)
		{
			lst.add(p);
			for(int cc=0;cc<children.size();cc++)
			{
				Property prop = (Property)children.get(cc);
				appendProperty(lst,prop,prop.getProperties());
			}
		}
	
		public String getFieldName(Field f)
		{
			if(!(f instanceof NestedField))
				return f.getName();
			
			NestedField fx = (NestedField)f;

			StringBuffer buf = new StringBuffer();
			for(int i=0;i<fx.getDepth();i++)
			{
				buf.append("--");
			}
			if(fx instanceof FieldXML)
			{
				if(((FieldXML)fx).isAttribute())
					buf.append('@');
			}
			buf.append(fx.getName());
			if(fx.isRepeat())
				buf.append("[]");

			
			return buf.toString();
		}
			
	}


	private Xsf			xsf;
	private IndexWrapper _index;
	private RootContext  _root;

	/**
	 * Null until the first searchReference call; after that it holds the results for all formats
	 * of the Xsf and is reused.
	 */
	private List		_refList = null;


	public AspectWrapper(RootContext r,Xsf x, IndexWrapper i)
	{
		_root = r;
		_index = i;
		xsf = x;
	}

	public String getName()	
	{
		return xsf.getPropertyName();
	}

	public String getFilePath()
	{
		return xsf.getFilePath();
	}

	public String getDescription()
	{
		return xsf.getPropertyValue("Description");
	}

	public List<FormatWrapper> getFormats()	
	{
		List fmts = xsf.getFormats();
		List ret = new ArrayList();
		for(int ff=0;ff<fmts.size();ff++)
		{
			ret.add(new FormatWrapper((Format)fmts.get(ff)));
		}
		return ret;
	}


	public List	searchReference(String formatId)
	{
		if(_refList == null)
		{
			String ids[] = xsf.formatIdArray();
			SearchEngine engine = new SearchEngine(_root);
			try
			{
				_refList = engine.searchAspectOrientated(ids);
			}
			catch(IOException e)
			{
				// A failed search is cached as an empty list, so later calls do not retry and
				// return empty results.
				_refList = Collections.EMPTY_LIST;
			}
		}
		ArrayList ret = new ArrayList(_refList.size());
		for(int i=0;i<_refList.size();i++)
		{
			AspectOrientatedHandler.TargetResult result = (AspectOrientatedHandler.TargetResult)_refList.get(i);
			// The result's format id is passed through Format.parseID before the comparison;
			// formatId must not be null because equals is called on it.
			if(formatId.equals(Format.parseID(result.getFormatId())))
			{
				ret.add(result);
			}
		}

		
		return ret;
	}
}
