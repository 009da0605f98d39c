/*
 * Base for components that produce a new MIME part. It adds two properties: a header charset that
 * defaults to the MIME converter's default, and a category of extra header fields. Subclasses call
 * setAdditionalHeaders on the finished part just before output.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.SimpleParser;

import java.util.Iterator;

public abstract class SmimeEncoderComponent extends SmimeComponentBase
{
	private StringProperty _headerCharset = new StringProperty(PROP_MIME_HEADER_CHARSET, false, true, DEFAULT_HEADER_CHARSET);
	private SimpleCategoryProperty _headers = new SimpleCategoryProperty(PROP_MIME_HEADER);

	public SmimeEncoderComponent()
	{
		registProperty(_headerCharset);
		registProperty(_headers);
	}

	protected void setAdditionalHeaders(Part part)
	{
		part.setHeaderCharset(_headerCharset.strValue());

		Iterator it = _headers.keySet().iterator();
		while(it.hasNext())
		{
			String key = (String)it.next();
			Value v = _headers.getValue(key);
			// Entries with a null value are skipped, so a header listed with no value is not added
			// as an empty field.
			if(!v.isNull())
			{
				part.setField(key, new SimpleParser(v.strValue(), true));
			}
		}
	}
}
