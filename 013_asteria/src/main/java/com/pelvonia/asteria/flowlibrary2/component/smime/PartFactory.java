/*
 * Creates Part objects preset with a header charset: DEFAULT_HEADER_CHARSET, unless
 * setHeaderCharset was called before createPart.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.imime.Part;

public class PartFactory implements SmimeComponent {
	
	private String _headerCharset = DEFAULT_HEADER_CHARSET;
	
	public void setHeaderCharset(String headerCharset) {
		_headerCharset = headerCharset;
	}
	
	public Part createPart() {
		Part part = new Part(4);
		setCommonAttribute(part);
		return part;
	}
	
	private void setCommonAttribute(Part part) {
		part.setHeaderCharset(_headerCharset);
	}

}
