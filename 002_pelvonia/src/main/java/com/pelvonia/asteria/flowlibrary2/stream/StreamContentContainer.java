/*
 * Holds a list of stream data objects. getList returns the live list, and setList replaces it.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.util.ArrayList;

public class StreamContentContainer extends StreamContent {

	private static final long serialVersionUID = -4735152233055943293L;

	private ArrayList<StreamDataObject> list = new ArrayList<StreamDataObject>();

	public ArrayList<StreamDataObject> getList() {
		return list;
	}

	public void setList(ArrayList<StreamDataObject> list) {
		this.list = list;
	}

}
