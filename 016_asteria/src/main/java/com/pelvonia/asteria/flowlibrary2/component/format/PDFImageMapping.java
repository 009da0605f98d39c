/*
 * Validates an image element from a mapping definition and keeps a copy of it as a template.
 * appendImageElement later writes that template into an output document, with the bound value as
 * base64 text.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

/**
 * clone is the shallow Object.clone, so clones share the template element but each keeps its own
 * name and value fields.
 */
class PDFImageMapping implements Cloneable
{
	private static final String _A_IMAGE_NAME = "name";
	private static final String _A_IMAGE_FILENAME = "file";
	private static final String _A_IMAGE_FILEPATH = "path";
	private static final String _A_IMAGE_X = "x";
	private static final String _A_IMAGE_Y = "y";
	private static final String _A_IMAGE_WIDTH = "width";
	private static final String _A_IMAGE_HEIGHT = "height";
	
	private String _name;
	private Value _value;

	private Element _elemImage;
	
	PDFImageMapping(PDFMapping mapping, Element elem) throws PDFMappingException
	{
		// The template element belongs to the mapping's document, and any text content of the
		// source element is copied into it.
		Document doc = mapping.getDocument();
		_elemImage = doc.createElementNS(null, "image");
		String text = PDFMapping.getNodeText(elem);
		if (text != null)
		{
			_elemImage.appendChild(doc.createTextNode(text));
		}
		
		String attrName, attrValue;
		Attr attr;
		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			attr = (Attr)attrs.item(i);
			attrName = attr.getName();
			attrValue = attr.getValue();
			
			if (attrName.equals(_A_IMAGE_NAME))
			{
				_name = attrValue;
			}
			else if (attrName.equals(_A_IMAGE_FILENAME))
			{
				// copied without validation
			}
			else if (attrName.equals(_A_IMAGE_FILEPATH))
			{
				// The path attribute is dropped: continue skips the copy.
				continue;
			}
			else if (attrName.equals(_A_IMAGE_X)
				|| attrName.equals(_A_IMAGE_Y)
				|| attrName.equals(_A_IMAGE_WIDTH)
				|| attrName.equals(_A_IMAGE_HEIGHT))
			{
				try
				{
					// The parsed number is discarded; this only rejects position and size values
					// that are not numeric, with error code 8.
					Float.parseFloat(attrValue);
				}
				catch (NumberFormatException e)
				{
					throw new PDFMappingException(8, 
							attrName, attrValue);
				}
			}
			else
			{
				// Any attribute not listed above is rejected with the same error code.
				throw new PDFMappingException(8, 
						attrName, attrValue);
			}
			
			_elemImage.setAttribute(attrName, attrValue);
		}
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}
	
	String getName()
	{
		return _name;
	}
	
	void setValue(Value value)
	{
		_value = value;
	}
	
	void appendImageElement(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		Element elemImage = doc.createElementNS(null, "image");
		// The third argument is true when there is no image value, that is, when the value is null
		// or a null Value.
		PDFMapping.copyElement(elemImage, _elemImage, _value == null || _value.isNull());
		if (_value != null && !_value.isNull())
		{
			byte[] byteImage = _value.byteValue();
			try 
			{
				// The encoded bytes are turned into a string as UTF-8. UTF-8 is required on every
				// Java platform, so the empty catch below is not expected to run.
				String base64Image = new String(Encoder.encode(byteImage, "base64"), "utf-8");
				Text textImage = doc.createTextNode(base64Image);
				elemImage.appendChild(textImage);
			} 
			catch (UnsupportedEncodingException e) 
			{
			}
		}
		
		// The element is appended in every case; with no value it carries only what copyElement
		// gives it.
		parent.appendChild(elemImage);
	}
}
