/*
 * Rejects every child instruction: each add method throws an XSLTException carrying a numeric
 * code, the offending node and a message argument, so any instruction placed where no holder
 * accepts it fails as soon as it is added. Because nothing is ever stored, the count is zero and
 * lookups return null, so code that walks the instructions sees an empty holder.
 */
package com.pelvonia.ipex.xslt;

/**
 * Instruction을 받아들이는 객체가 지정되지 않았을 때 사용하는 default 구현.
 */
class DefaultInstructionHolder implements InstructionHolder {
	public void addInstruction(Instruction pInstruction)
	throws XSLTException {
		// The element's node name becomes the message argument; instruction and fallback share
		// code 164, while the specialised kinds below pass an empty string.
		throw new XSLTException((short) 164,
				pInstruction.getElement(),
				pInstruction.getElement().getNodeName()
				);
	}
	public void addFallback(InstructionFallback pInstructionFallback)
	throws XSLTException {
		throw new XSLTException((short) 164,
				pInstructionFallback.getElement(),
				pInstructionFallback.getElement().getNodeName()
				);
	}
	public void addSort(InstructionSort pInstructionSort)
	throws XSLTException {
		throw new XSLTException((short) 32,
				pInstructionSort.getElement(),
				""
				);
	}
	public void addWhen(InstructionWhen pInstructionWhen)
	throws XSLTException {
		throw new XSLTException((short) 165,
				pInstructionWhen.getElement(),
				""
				);
	}
	public void addOtherwise(InstructionOtherwise pInstructionOtherwise)
	throws XSLTException {
		throw new XSLTException((short) 166,
				pInstructionOtherwise.getElement(),
				""
				);
	}
	public void addParam(InstructionParam pInstructionParam)
	throws XSLTException {
		throw new XSLTException((short) 157,
				pInstructionParam.getElement(),
				""
				);
	}
	public void addWithParam(InstructionWithParam pInstructionWithParam)
	throws XSLTException {
		throw new XSLTException((short) 162,
				pInstructionWithParam.getElement(),
				""
				);
	}
	public void addLiteralText(InstructionLiteralText pInstructionLiteralText)
	throws XSLTException {
		// Literal text is reported against its text node rather than an element.
		throw new XSLTException((short) 167,
				pInstructionLiteralText.getTextNode(),
				""
				);
	}
	/**
	 * Zero means loops over getInstruction never call it.
	 */
	public int getInstructionCount() {
		return 0;
	}
	public Instruction getInstruction(int nIndex) {
		return null;
	}
}
