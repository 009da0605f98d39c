/*
 * Choice property for a fixed-length stream's character encoding that also accepts free text. It
 * listens to its own changes, and only when the value switches between an EBCDIC charset and a
 * non-EBCDIC one does it rewrite the owning StreamDefinition's accepted field types and convert
 * the existing string fields to match. The property's owner must be a StreamDefinition for that
 * listener to work.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.charset.CharsetProviderImpl;
import com.pelvonia.asteria.charset.EBCDICCharset;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public class FixedLengthEncodingProperty extends ChoiceProperty
implements PropertyChangeListener
{
	public final static String PROPERTY_TYPE = "FixedLengthEncoding";

	static
	{
		EditorCache.getInstance ( ).registerEditor ( PROPERTY_TYPE, 
		                                         ChoicePropertyEditor.class );
		EditorCache.getInstance ( ).registerRenderer ( PROPERTY_TYPE, 
		                                          ChoicePropertyRenderer.class );
	}
	
	public String getType ( )
	{
		return PROPERTY_TYPE;
	}
	
	public FixedLengthEncodingProperty ( PropertyHolder owner, String name )
	{
		super ( owner, name );
		
		// Self-registration keeps the field types in step with every later change of this
		// property, and setChoiceOnly(false) allows encodings typed by hand.
		addPropertyChangeListener ( this );
		
		setChoiceOnly ( false );
	}
	
	public FixedLengthEncodingProperty ( String name )
	{
		super ( name );

		addPropertyChangeListener ( this );
		
		setChoiceOnly ( false );
	}
	
	/**
	 * Resolves the name through the application's own charset provider; a null value and a name
	 * that provider does not support both count as not EBCDIC.
	 */
	private boolean isExtendedEncoding ( Object value )
	{
		if ( value == null )
		{
			return false;
		}
		
		try
		{
			CharsetProviderImpl charsetProvider = new CharsetProviderImpl ( );
	
			Charset cs = charsetProvider.charsetForName ( value.toString ( ) );
	
			return cs instanceof EBCDICCharset;
		}
		catch ( UnsupportedCharsetException e )
		{
			return false;
		}
	}
	
	public void propertyChanged ( PropertyChangeEvent e )
	{
		boolean bOld = isExtendedEncoding ( e.getOldValue ( ) );
		boolean bNew = isExtendedEncoding ( e.getNewValue ( ) );
		
		// Switching between two EBCDIC encodings, or between two other encodings, leaves the field
		// types untouched.
		if ( bOld == bNew )
		{
			return;
		}
		
		StreamDefinition sd = (StreamDefinition) e.getProperty ( ).getOwner ( );
		FieldDefinition  fd = sd.getFieldDefinition ( );

		FieldType [] types = StreamMetaData.getInstance ( 64 ).getAcceptFieldTypes ( );
		
		if ( bNew )
		{
			// STRING is replaced by the two shift-code string types
			FieldType [] temp = new FieldType [ types.length + 1 ];
			
			// The new array has one extra slot because a single STRING entry becomes two: [A,
			// STRING, B] becomes [A, STRING_SHIFTCODE_INCLUDED, STRING_SHIFTCODE_OMITTED, B].
			int idx = 0;
			for ( int i = 0; i < types.length; i ++ )
			{
				FieldType ft = types[ i ];
				if ( ft == FieldType.STRING )
				{
					temp[ idx ++ ] = FieldType.STRING_SHIFTCODE_INCLUDED;
					temp[ idx ++ ] = FieldType.STRING_SHIFTCODE_OMITTED;
				}
				else
				{
					temp[ idx ++ ] = ft;
				}
			}
			
			types = temp;
		}
		
		fd.setAcceptTypes ( types );
		
		if ( bNew )
		{
			// Existing STRING fields become STRING_SHIFTCODE_INCLUDED, which keeps them within the
			// new accepted types.
			for ( int i = 0; i < fd.size ( ); i ++ )
			{
				Field f = fd.getField ( i );
				
				if ( f.getType ( ) == FieldType.STRING )
				{
					f.setType ( FieldType.STRING_SHIFTCODE_INCLUDED );
				}
			}
		}
		else
		{
			// Going back to a non-EBCDIC encoding maps both shift-code variants to STRING, so a
			// round trip turns OMITTED fields into INCLUDED ones.
			for ( int i = 0; i < fd.size ( ); i ++ )
			{
				Field f = fd.getField ( i );
				
				if ( f.getType ( ) == FieldType.STRING_SHIFTCODE_INCLUDED ||
				     f.getType ( ) == FieldType.STRING_SHIFTCODE_OMITTED )
				{
					f.setType ( FieldType.STRING );
				}
			}
		}
	}

	public void propertyChanging ( PropertyChangeEvent e )
	{
	}
	
	public Object clone ( )
	{
		FixedLengthEncodingProperty ret = (FixedLengthEncodingProperty) super.clone ( );
		
		// The clone registers itself as a listener, so its own changes drive the field-type
		// updates on its owner.
		ret.addPropertyChangeListener ( ret );
		
		return ret;
	}
}
