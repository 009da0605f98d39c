/*
 * Holds one image element: its name, path and file attributes, its placement box, and its bytes
 * decoded from the Base64 text inside the element. All of these are read once in the constructor.
 */
package com.pelvonia.asteria.pdf.document;

import com.pelvonia.asteria.usutils.Base64;
import com.pelvonia.asteria.usutils.xml.XmlUtility;

import org.w3c.dom.Element;

public class Image {

	private String name;
	private String path;
	private String file;
	private byte[] data;
	private Container container;
	
	private static final String NAME_ATTR = "name";
	private static final String PATH_ATTR = "path";
	private static final String FILE_ATTR = "file";

	static final String TAG = "image";

	Image(Element elem) throws ParsingException {
		name = ParseHelper.getString(elem, NAME_ATTR);
		path = ParseHelper.getString(elem, PATH_ATTR);
		file = ParseHelper.getString(elem, FILE_ATTR);
		container = ParseHelper.getContainer(elem);
		String text = XmlUtility.getNodeText(elem);
		// The element text is turned into bytes and then decoded. The resulting array is stored
		// and returned by getData itself, so changes a caller makes to it show up in this Image.
		data = Base64.decode(text.getBytes()); 
	}

	/**
	 * @return Returns the container.
	 */
	public Container getContainer() {
		return container;
	}

	/**
	 * @return Returns the data.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return Returns the file.
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return path;
	}

}
