package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

import org.w3c.dom.Node;

// xsl:for-each instruction
class InstructionForEach extends InstructionBase
{
	/*---------------------------------------------------------------------*\
		private members
	\*---------------------------------------------------------------------*/

	private Expr		_expr;
	private Sorter	_sorter;
	private boolean	_bError;

	/*---------------------------------------------------------------------*\
		public constructor
	\*---------------------------------------------------------------------*/

	// constructor
	public InstructionForEach(ElementImpl elemForEach, Expr expr, boolean bError)
	{
		// initialize super
		super(elemForEach);

		// save expr
		_expr  = expr;
		_sorter = null;
		_bError = bError;
	}

	/*---------------------------------------------------------------------*\
		public methods of InstructionForEach
	\*---------------------------------------------------------------------*/

	// add sort
	public void addSort(InstructionSort sort) throws XSLTException
	{
		// if this instruction already has instruction then throw exception
		if (getInstructionList().isEmpty() == false || getFallbackList().isEmpty() == false)
			throw new XSLTException((short) 32, sort.getElement(), "");

		// create sorter if no sorter has not been created yet
		if (_sorter == null)
			_sorter = new Sorter();

		// add the sort implementation into the sorter
		_sorter.addSort(sort);
	}

	/*---------------------------------------------------------------------*\
		public methods of Instruction
	\*---------------------------------------------------------------------*/

	// process
	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// error flag set?
		if (_bError)
			throw new XSLTException((short) 43, getElement(), getElement().getAttribute("select"));

		Context  c    = null;
		Value value = null;

		try
		{
			// get variable binding provider, function provider and create Context
			ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
			XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
			c = new Context(context.getNode(), context.getSize(), context.getPosition(), context.getNode(), getElement(), vbp, fp, null, getElement(), context.getContextCache());

			// evaluate expr
			value = _expr.value(c, (short) 2);

			// select attribute returns a nodeset? no then throw exception
			if (value.type() != 1)
				throw new XSLTException((short) 43, getElement(), getElement().getAttribute("select"));

			// get nodeset
			ValueNodeSet pvns = (ValueNodeSet) value;

			// sort it
			pvns.sort();

			// save into vector
			ArrayList<Node> pv = pvns.nodeset();

			// declare sorted vector
			ArrayList<Node> v = new ArrayList<Node>();

			// sort pv into v
			if (_sorter != null)
			{
				// sort pv
				_sorter.sort(pv, v, context);

				// use the sorted vector
				pv  = v;
			}

			// notify listeners
			if (null != getEventConnector())
			{
				getEventConnector().fireEvent(new InstructionEventForEach(this, context, pv));
			}

			int n;
			ForEachContext contextThis;

			// iterate through vector and process instructions
			for (n = 0; n < pv.size(); n++)
			{
				// create new ProcessContext
				contextThis = new ForEachContext(context, pv.get(n), pv.size(), n);
				try {
					// process instructions
					processInstructions(contextThis, resultHandler);
				} finally {
					// release ProcessContext
					contextThis.release();
				}
			}
		}
		catch (XPathException e)
		{
			throw new XSLTException((short) 43, getElement(), getElement().getAttribute("select"), e);
		}
		finally
		{
			if(null != c)
				c.release();

			if(null != value)
				value.release();
		}
	}
}
