/*
 * Serves XPath global variables from a VariableProvider and converts its values into XPath
 * objects. The provider's keys are copied once, when the object is built, into a vector whose
 * positions act as the variable indexes. Keys added to the provider later are not seen.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.asteria.value.Value;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.VariableStack;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XBoolean;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * {@link VariableProvider VariableProvider}를 사용하는 {@link VariableStack VariableStack}
 */
public class VariableStackByProvider extends VariableStack {
	private VariableProvider _vbp;
	private Vector<QName> _vec;

	public VariableStackByProvider(VariableProvider vbp) {
		_vbp = vbp;
		// Index order is the keySet iteration order at the time of construction.
		_vec = new Vector<QName>(_vbp.keySet());
	}

	public Vector<QName> getKeyVector() {
		return _vec;
	}

	public XObject getGlobalVariable(XPathContext xctxt, int index, boolean destructiveOK) throws TransformerException {
		return getGlobalVariable(xctxt, index);
	}

	public XObject getGlobalVariable(XPathContext xctxt, int index) throws TransformerException {
		QName qname = _vec.get(index);
		Value v = _vbp.getValue(qname);
		// A missing value becomes an empty string instead of an error.
		if (v == null)
			return new XString("");

		// 값의 타입 인덱스에 따라 XPath 객체로 변환한다.
		switch (v.getType().getIndex()) {
		case 1:
			return new XBoolean(v.booleanValue());
		case 2:
		case 3:
		case 4:
			return new XNumber(v.doubleValue());
		case 5:
		case 6:
		case 7:
			return new XString(v.strValue());
		default:
			throw new IllegalStateException();
		}
	}
}
