package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * AttributeSet
 * <p>
 * A named set of xsl:attribute instructions, possibly using other attribute sets.
 * <p>
 */
class AttributeSet extends InstructionHolderImpl {
	private Name _name;
	private ArrayList<Element> _vecElem; // of Element
	private ArrayList<Name> _vecAttributeSet; // of Name
	private AttributeSetHandler _attributeSetHandler;

	/**
	 * Takes ownership of the used attribute-set names: they are copied and the caller's list is
	 * cleared, so the caller can reuse it.
	 */
	public AttributeSet(Stylesheet stylesheet,
		ElementImpl elemAttributeSet, Name name,
		ArrayList<Name> vecAttributeSet) {
		_name = new Name(name);
		_attributeSetHandler = null;
		_vecElem = new ArrayList<Element>();
		_vecElem.add(elemAttributeSet);
		_vecAttributeSet = new ArrayList<Name>(vecAttributeSet);
		vecAttributeSet.clear();
	}
	
	public ArrayList<Element> getElements() {
		return _vecElem;
	}
	/**
	 * Adds the other set's first element and all of its used attribute-set names to this set; the
	 * other set's instructions are not copied here.
	 */
	public void merge(AttributeSet attributeSet) {
		_vecElem.add((ElementImpl)attributeSet._vecElem.get(0));
		_vecAttributeSet.addAll(attributeSet._vecAttributeSet);
	}
	public ArrayList<Name> getAttributeSet() {
		return _vecAttributeSet;
	}
	public void setAttributeSet(ArrayList<AttributeSet> listAttributeSet) {
		_attributeSetHandler = new AttributeSetHandler(listAttributeSet);
	}

	public void process(AttributeSetContext context, ResultHandler resultHandler)
		throws XSLTException {
		// If this set is already on the current processing path, it uses itself directly or
		// indirectly, so error 143 is raised on the first element's use-attribute-sets value.
		if (context.isCurrentAttributeSet(_name)) {
			XSLTException e = new XSLTException((short)143,
				(ElementImpl)_vecElem.get(0),
				((ElementImpl)_vecElem.get(0)).getAttribute("use-attribute-sets"));
			throw e;
		}

		// Names are tracked for one call only, so the duplicate check covers the xsl:attribute
		// children of this set.
		TreeSet<Name> names = new TreeSet<Name>(); // set of Name

		ArrayList<Instruction> l = getInstructionList();

		// The used attribute sets are processed first; this set is marked
		// current meanwhile so that circular references are detected.
		if (_attributeSetHandler != null) {
			context.addCurrentAttributeSet(_name);
			try {
				_attributeSetHandler.processRecursive(context, resultHandler);
			} finally {
				context.removeCurrentAttributeSet(_name);
			}
		}

		for (int it = 0; it != l.size(); ++it) {
			// The cast relies on addInstruction admitting only elements with local name attribute.
			InstructionAttribute ia = (InstructionAttribute)l.get(it);
			
			// It is an error if a single xsl:attribute-set element has two
			// xsl:attribute children with the same name.
			Name name = ia.getName(context);
			if (names.contains(name)) {
				XSLTException e = new XSLTException((short)168,
					ia.getElement(), ia.getElement().getAttribute("name"));
				throw e;
			}
			names.add(name);
			// Used attribute sets were already written, so an attribute with the same name here
			// comes after theirs in the result.
			ia.process(name, context, resultHandler);
		}
	}
	
	public void addInstruction(Instruction instruction)
		throws XSLTException {
		// Only xsl:attribute children are accepted; any other child raises error 164 with its node
		// name.
		if (!instruction.getElement().isLocalName("attribute")) {
			XSLTException e = new XSLTException((short)164,
				instruction.getElement(), instruction.getElement().getNodeName());
			throw e;
		}
		super.addInstruction(instruction);
	}
}
