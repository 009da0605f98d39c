/*
 * Lets an extension turn DOM elements into instructions, report name availability, and receive
 * top-level elements.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;

import org.w3c.dom.Element;

public interface InstructionExtensionElementProvider {

    public InstructionExtensionElement getInstruction(Element elem);

    public boolean isAvailable(Name nameElem);

    public void onTopLevelElement(Element elem);
}
