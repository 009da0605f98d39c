/*
 * Evaluates a select expression against the current node and writes a copy of the result. A node
 * set is sorted, and each of its nodes is passed to outputNode with true. A result tree fragment
 * outputs its root node. Any other value is converted to a string and written as text. XPath
 * failures are rethrown as XSLTException carrying the select attribute text, and the XPath context
 * and the value are released whichever way the method ends.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueFragment;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

import org.w3c.dom.Node;

class InstructionCopyOf extends Instruction implements InstructionHolder
{
	private Expr									_expr;
	/**
	 * When true, doProcess throws before evaluating anything, so this error surfaces only if the
	 * instruction is actually reached while processing.
	 */
	private boolean							_bError;
	private InstructionHolder	_defaultInstructionHolder;

	public InstructionCopyOf(ElementImpl elemCopyOf, Expr expr, boolean bError)
	{
		super(elemCopyOf);
		_expr = expr;
		_bError = bError;
		_defaultInstructionHolder = new DefaultInstructionHolder();
	}

	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// 1) 檢查 select
		if (_bError)
			throw new XSLTException((short) 61, getElement(), getElement().getAttribute("select"));

		// Both start as null and are assigned inside the try, so finally can tell what exists; c
		// stays null if a provider constructor throws.
		Context					c = null;
		Value						value = null;

		try
		{
			// 2) 建立 XPATH 環境
			ProcessVariableBindingProvider 	vbp = new ProcessVariableBindingProvider(context);
			XSLTFunctionProvider 						fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
			c = new Context(context.getNode(), context.getSize(), context.getPosition(), context.getNode(), getElement(), vbp, fp, null, getElement(), context.getContextCache());

			// 3) 運算 _select 的 expression
			value = _expr.value(c, (short) 0);

			// 4) 如果 _select 的 expression 所代表的值為 node set
			if (value.type() == 1)
			{
				// 4)-1 逐一輸出 node.
				ValueNodeSet vns = (ValueNodeSet) value;
				// The set is sorted in place before output, so nodes are written in the order sort
				// establishes rather than the order in which the expression produced them.
				vns.sort();
				ArrayList<Node> nodes = vns.nodeset();
				for (int it = 0; it < nodes.size(); ++it)
					outputNode(context, nodes.get(it), true, resultHandler);
			}
			else if (value.type() == 2)
			{
				Node node = ((ValueFragment) value).fragment();
				// A fragment without a root node writes nothing.
				if (node != null)
					outputNode(context, node, true, resultHandler);
			}
			else {
				// 5) 如果是原子型態
				// 5)-1 轉換為 string
				ValueString vs = value.string();
				// 5)-2 輸出 string 值
				String strValue = vs.value();
				// The ValueString is released as soon as its Java string has been read. An empty
				// result adds no text call at all.
				vs.release();
				if (strValue.length() != 0)
					resultHandler.text(strValue, false);
			}
		}
		catch (XPathException e)
		{
			// Only XPathException is translated here, and the original exception is kept as the
			// cause.
			throw new XSLTException((short) 33, getElement(), getElement().getAttribute("select"), e);
		}
		finally
		{
			// Both are null-checked because an early exception can leave either unassigned.
			if (c != null)
				c.release();
			if (value != null)
				value.release();
		}
	}

	public void addInstruction(Instruction instruction) throws XSLTException
	{
		_defaultInstructionHolder.addInstruction(instruction);
	}

	public void addFallback(InstructionFallback fallback) throws XSLTException
	{
		_defaultInstructionHolder.addFallback(fallback);
	}

	public void addSort(InstructionSort sort) throws XSLTException
	{
		_defaultInstructionHolder.addSort(sort);
	}

	public void addWhen(InstructionWhen when) throws XSLTException
	{
		_defaultInstructionHolder.addWhen(when);
	}

	public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException
	{
		_defaultInstructionHolder.addOtherwise(otherwise);
	}

	public void addParam(InstructionParam param) throws XSLTException
	{
		_defaultInstructionHolder.addParam(param);
	}

	public void addWithParam(InstructionWithParam withParam) throws XSLTException
	{
		_defaultInstructionHolder.addWithParam(withParam);
	}

	public void addLiteralText(InstructionLiteralText literalText) throws XSLTException
	{
		_defaultInstructionHolder.addLiteralText(literalText);
	}

	public int getInstructionCount()
	{
		return _defaultInstructionHolder.getInstructionCount();
	}

	public Instruction getInstruction(int n)
	{
		return _defaultInstructionHolder.getInstruction(n);
	}
}
