/*
 * Listens for changes to an encoding property and keeps a type column of a category property
 * consistent with it. setup takes the names of the category property and of its column from
 * element attributes. When a change crosses between an EBCDIC charset and a non-EBCDIC one, the
 * column's choice list is rebuilt from the accepted types of the fixed-length stream. The
 * string-type values in existing rows are then converted to the matching form. Changes that stay
 * on the same side do nothing.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.charset.CharsetProviderImpl;
import com.pelvonia.asteria.charset.EBCDICCharset;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceItemInfo;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.util.MetaData;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.w3c.dom.Element;

public class FixedLengthEncodingListener
	implements PropertyChangeListener, MetaData, Cloneable {
	
	public static String CATEGORY_PROPERTY_NAME = "category";
	public static String PROPERTY_TYPE_NAME = "propertytype";

	/**
	 * Both names stay empty until setup is called.
	 */
	private String _category_prop_name = "";
	private String _property_type_name = "";

	public
	void	setup( Element el )
	{
		_category_prop_name = el.getAttribute( CATEGORY_PROPERTY_NAME );
		_property_type_name = el.getAttribute( PROPERTY_TYPE_NAME );
	}


	public
	void	propertyChanged( PropertyChangeEvent event )
	{
		// A null value or a charset name the provider cannot resolve counts as non-EBCDIC, so
		// switching from nothing to an EBCDIC charset also triggers the rebuild.
		boolean bOld = isExtendedEncoding( event.getOldValue() );
		boolean bNew = isExtendedEncoding( event.getNewValue() );
		if( bOld == bNew )
		{
			return;
		}
		
		CategoryProperty cprop = getCategoryPropertyFromEvent( event );
		if( cprop != null )
		{
			ChoiceProperty choiceprop = null;
			Property prop = cprop.getProperty( _property_type_name );
			if( prop != null )
			{
				prop = PropertyUtil.getNakedProperty( prop );
				// If the column exists but is not a ChoiceProperty after unwrapping, the method
				// stops before any choice list or row is changed.
				if( !(prop instanceof ChoiceProperty) )
				{
					return;
				}
				choiceprop = (ChoiceProperty)prop;
			}
			
			ChoiceItemInfo choiceinfo = null;
			String itemslist = null;
			if( bNew == true )
			{
				itemslist = createChoiceItemListEBCDICFixedLength();
			}
			else
			{
				itemslist = createChoiceItemListSTDFixedLength();				
			}
			choiceinfo = new ChoiceItemInfo( itemslist );
			choiceprop.setChoiceItemInfo( choiceinfo );
			
			if( bNew == true )
			{
				// The EBCDIC list no longer offers plain STRING, so rows that hold STRING move to
				// STRING_SHIFTCODE_INCLUDED.
				for( int idx = 0; idx < cprop.getRowCount(); idx++ )
				{
					if( FieldType.STRING.toString().equals( cprop.getItem(idx).getValue( _property_type_name ) ) )
					{
						cprop.getItem(idx).setValue( _property_type_name, FieldType.STRING_SHIFTCODE_INCLUDED.toString() );
					}
				}
			}
			else
			{
				// The standard list has no shift-code variants, so both of them collapse back to
				// plain STRING.
				for( int idx = 0; idx < cprop.getRowCount(); idx++ )
				{
					if( FieldType.STRING_SHIFTCODE_INCLUDED.toString().equals( cprop.getItem(idx).getValue( _property_type_name ) ) ||
						FieldType.STRING_SHIFTCODE_OMITTED.toString().equals( cprop.getItem(idx).getValue( _property_type_name ) ) )
					{
						cprop.getItem(idx).setValue( _property_type_name, FieldType.STRING.toString() );
					}
				}
			}
		}
	}
	
	/**
	 * Nothing is vetoed; all work happens after the change, in propertyChanged.
	 */
	public 
	void	propertyChanging( PropertyChangeEvent event )
	throws PropertyChangeVetoException
	{
		
	}
	
	/**
	 * Builds a newline-separated list in which STRING is replaced by its two shift-code variants.
	 * For accepted types [A, STRING, B], the result is
	 * "A\nSTRING_SHIFTCODE_INCLUDED\nSTRING_SHIFTCODE_OMITTED\nB", using the types' toString
	 * forms.
	 */
	private
	String	createChoiceItemListEBCDICFixedLength()
	{
		StringBuffer	choiceitems = new StringBuffer();
		// 64: fixed-length stream type
		FieldType[] types = StreamMetaData.getInstance( 64 ).getAcceptFieldTypes();
		for( int jj = 0; jj < types.length; jj++ )
		{
			if( types[jj].toString().equals( FieldType.STRING.toString() ) )
			{
				choiceitems.append( FieldType.STRING_SHIFTCODE_INCLUDED.toString() + "\n" );
				choiceitems.append( FieldType.STRING_SHIFTCODE_OMITTED.toString() );
			}
			else
			{
				choiceitems.append( types[jj].toString() );
			}
			// A separator goes only between entries, so the list never ends in a newline.
			if( jj != types.length - 1 )
			{
				choiceitems.append( "\n" );
			}
		}
			
		return choiceitems.toString();		
	}
	
	private
	String	createChoiceItemListSTDFixedLength()
	{
		StringBuffer	choiceitems = new StringBuffer();
		// Uses the same fixed-length stream type as the EBCDIC list, but keeps every accepted type
		// unchanged.
		FieldType[] types = StreamMetaData.getInstance( 64 ).getAcceptFieldTypes();
		for( int jj = 0; jj < types.length; jj++ )
		{
			choiceitems.append( types[jj].toString() );
			if( jj != types.length - 1 )
			{
				choiceitems.append( "\n" );
			}
		}
		
		return choiceitems.toString();		
	}

	/**
	 * Returns null when the changed property's owner is not a BaseObject, or when the named
	 * additional property is not a CategoryProperty; propertyChanged then does nothing.
	 */
	private
	CategoryProperty	getCategoryPropertyFromEvent( PropertyChangeEvent event )
	{
		CategoryProperty	cprop = null;
		if( event.getProperty().getOwner() instanceof BaseObject )
		{
			BaseObject component = (BaseObject)(event.getProperty().getOwner());
			AdditionalPropertyInterface obj = component.getAdditionalProperty( _category_prop_name );
			if( obj instanceof CategoryProperty )
			{
				cprop = (CategoryProperty)obj;
			}
		}
		
		return cprop;
	}
	
	private	
	boolean				isExtendedEncoding( Object o )
	{
		if( o == null )
		{
			return false;
		}
		
		try
		{
			// The charset is resolved only through CharsetProviderImpl, and the encoding counts as
			// extended only when the charset it returns is an EBCDICCharset.
			Charset cs = (new CharsetProviderImpl()).charsetForName(o.toString());
			return((Object)cs instanceof EBCDICCharset);
		}
		catch( UnsupportedCharsetException ex )
		{
			return( false );
		}		
	}


	/**
	 * The superclass clone copies both name fields, and since those are Strings, the copy and the
	 * original share the same names.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// must not happen
			throw new IllegalStateException();
		}
	}
	
	
}
