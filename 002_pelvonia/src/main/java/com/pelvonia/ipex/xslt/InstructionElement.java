/*
 * Builds a new result element whose name and namespace come from attribute value templates
 * evaluated at run time. The name is checked as a QName, and its namespace is taken from the
 * namespace template or from the in-scope namespaces of this stylesheet element. The element is
 * then started, its attribute sets and children run inside an ElementContext, and it is ended. If
 * the name is invalid and the context allows recovery, the wrapper element is dropped but the
 * children still run.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

class InstructionElement extends InstructionBase
{
	private AttributeValueTemplate		_avtName;
	private AttributeValueTemplate		_avtNamespace;
	private AttributeSetHandler				_attributeSetHandler;
	private boolean										_bError;

	public InstructionElement(ElementImpl elemElement, AttributeValueTemplate avtName, AttributeValueTemplate avtNamespace, ArrayList<AttributeSet> listAttributeSet, boolean bError)
	{
		super(elemElement);
		_avtName = avtName;
		_avtNamespace = avtNamespace;
		_attributeSetHandler = null;
		_bError = bError;
		if (!listAttributeSet.isEmpty())
			_attributeSetHandler = new AttributeSetHandler(listAttributeSet);
	}

	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// 0) 因為 name attribute 必定有出現, 若沒有
		if (_bError)
		{
			// _bError is fixed at construction: a missing name template reports the name
			// attribute, and any other case reports the namespace attribute.
			if (_avtName == null)
				throw new XSLTException((short) 45, getElement(), getElement().getAttribute("name"));
			else
				throw new XSLTException((short) 47, getElement(), getElement().getAttribute("namespace"));
		}

		// 1) 實體化勢定屬性值;
		Name	name = new Name();
		try
		{
			name.second = _avtName.value(context);
		}
		catch(XPathException e)
		{
			throw new XSLTException((short) 45, getElement(), getElement().getAttribute("name"), e);
		}
		boolean		bError = false;
		if (!NameCharacter.validQName((String) name.second))
		{
			// Bit 1 of the context flags selects recovery; without it an invalid name throws here,
			// and with it the local bError skips the start tag, the attribute sets and the end
			// tag.
			if ((context.getFlags() & 1) == 0)
				throw new XSLTException((short) 45, getElement(), getElement().getAttribute("name"));
			bError = true;
		}
		if (!bError)
		{
			// 1-1) 依 name attribute 之資料, 產生相關資訊
			int nPrefix = ((String) name.second).indexOf(':');
			String strPrefix = (nPrefix == -1) ? null : ((String) name.second).substring(0, nPrefix);
			// 2) 檢查 namespace 是否存在.
			if (_avtNamespace != null)
			{
				try
				{
					name.first = _avtNamespace.value(context);
				}
				catch(XPathException e)
				{
					throw new XSLTException((short) 47, getElement(), getElement().getAttribute("namespace"), e);
				}
				// An empty or missing namespace drops the prefix. For example, name p:item with
				// namespace '' gives nPrefix 1, so substring(2) leaves item.
				if ((name.first == null || ((String) name.first).length() == 0) && nPrefix != -1)
					name.second = ((String) name.second).substring(nPrefix + 1);
			} else {
				// 3) 從名稱中尋找出來
				Namespace	namespace = getElement().getInscopeNamespaceByPrefix(strPrefix);
				if (namespace != null)
					name.first = namespace.getURI();
				else if (nPrefix != -1) // 前置詞有指定, 但卻無法從 in-scope namespace 中找出來
					throw new XSLTException((short) 45, getElement(), getElement().getAttribute("name"));
			}
			// An empty namespace list is passed, unlike the copied element's own declarations.
			resultHandler.startElement(name, new ArrayList<Name>());
		}

		// Created even in recovery so that the children still run; attribute sets are applied
		// before the children, and the context is released in finally.
		ElementContext contextThis = new ElementContext(context);
		try
		{

			// 6) attribute set 效果, 依 use attrubutes 編碼
			if (!bError && _attributeSetHandler != null)
				_attributeSetHandler.process(contextThis, resultHandler);

			// 7-1) 所有子指令覆蓋到 attribute set 效果
			processInstructions(contextThis, resultHandler);

			// In recovery no start tag was written, so none is closed.
			if (!bError)
				resultHandler.endElement(name);
		}
		finally
		{
			contextThis.release();
		}
	}
}
