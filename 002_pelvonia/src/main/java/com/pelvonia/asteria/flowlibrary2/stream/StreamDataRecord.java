/*
 * Abstract base for stream objects that hold tabular records. Subclasses supply record access and
 * counting. A static reader turns an XML record-set document into a list of Value rows.
 * getListFromXML checks the root element's namespace and local name against StreamStrategyRecord.
 * It then walks the record children and, inside each, the field children, building one Value per
 * field from its type attribute, its null attribute and its text. Rows keep document order, and
 * child elements with another name or namespace are skipped.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyRecord;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyRecord;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class StreamDataRecord
	extends
		StreamDataObject
	implements
		RecordSet
{
	private static final long serialVersionUID = 2032297317113400474L;
	protected StreamDataRecord() {
		super(16);
	}
	protected StreamDataRecord(int type) {
		super(type);
	}
	protected StreamDataRecord(StreamContent content, IStreamStrategyRecord strategy) {
		super(16, content, strategy);
	}

	public abstract Record getRecord() throws StreamException;

	public abstract int getRecordCount() throws StreamException;

	public byte[] byteValue() throws StreamException {
		return super.byteValue();
	}

	public String strValue() throws StreamException {
		return super.strValue();
	}

	/**
	 * Returns one Value array per record element. A record with no field elements yields an empty
	 * array, and a root with no records yields an empty list. A wrong root element or an unmapped
	 * field type raises StreamException with code 2078.
	 */
	public static List< Value[] > getListFromXML( Document doc ) throws StreamException {
		Element root = doc.getDocumentElement();
		// Both the namespace URI and the local name must match. Under DOM, nodes that were not
		// created namespace-aware report a null namespace URI, so such a document fails this
		// check.
		if( !StreamStrategyRecord.getNSURI().equals( root.getNamespaceURI() ) || !StreamStrategyRecord.getElementIdRecordSet().equals( root.getLocalName() ) )
		{
			throw new StreamException( 2078 );
		}
		List< Value[] > ret = new ArrayList< Value[] >();
		for( Node node = root.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( node.getNodeType() == Node.ELEMENT_NODE &&
					StreamStrategyRecord.getNSURI().equals( node.getNamespaceURI() ) &&
					StreamStrategyRecord.getElementIdRecord().equals( node.getLocalName() ) )
			{
				List< Value > values = new ArrayList< Value >();
				for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
				{
					if( child.getNodeType() == Node.ELEMENT_NODE &&
							StreamStrategyRecord.getNSURI().equals( child.getNamespaceURI() ) &&
							StreamStrategyRecord.getElementIdField().equals( child.getLocalName() )	)
					{
						Element field = ( Element)child;
						FieldType type = FieldType.strToType( field.getAttribute( StreamStrategyRecord.getAttributeIdType() ) );
						// A null type, whatever the attribute held, aborts the whole parse instead
						// of skipping the field.
						if( type == null )
						{
							throw new StreamException( 2078 );
						}
						Value v = null;
						// The mere presence of the null attribute, whatever its value, makes the
						// field a typed null Value. Only when the attribute is absent is the text
						// read.
						if( field.getAttributeNode( StreamStrategyRecord.getAttributeIdNull() ) == null )
						{
							String s = DOMUtil.getChildText( field );
							// Missing text is read as an empty string, so the conversion below
							// never gets null.
							if( s == null )
							{
								s = "";
							}
							try {
								// Binary fields hold base64 text, which is decoded to raw bytes
								// before wrapping. Every other type hands the text to Value for
								// conversion to the mapped value type.
								if( type == FieldType.BINARY )
									v = new Value( Encoder.decode( s.getBytes(), "base64" ) );
								else
									v = new Value( FieldType.toValueType( type ) , s );
							} catch (ValueConvertException e) {
								// the conversion failure is raised as a stream error
								throw new StreamException( e );
							}
						}
						else
						{
							// A Value built from the type alone stands for a field flagged as
							// null.
							v = new Value( FieldType.toValueType( type ) );
						}
						values.add( v );
					}
				}
				// toArray fills the presized array, so each row has exactly as many entries as
				// field elements were read.
				Value[] va = new Value[ values.size() ];
				ret.add( values.toArray( va ) );
			}
		}
		return ret;
	}
}
