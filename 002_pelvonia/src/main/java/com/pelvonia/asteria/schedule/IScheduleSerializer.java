package com.pelvonia.asteria.schedule;

import org.jdom2.Element;

/**
 * Serializes schedule data to the document element.
 * 
 */
public interface IScheduleSerializer {

	/**
	 * Output all schedule information to the document element.
	 * 
	 * @param root
	 *            root element
	 */
	public void marshall(Element root);
}
