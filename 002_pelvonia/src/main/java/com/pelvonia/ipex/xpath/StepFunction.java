/*
 * Represents a function call step in an XPath expression. The constructor validates the name and,
 * for names without a namespace part, checks that a function exists; value() looks the function up
 * again through the context's provider on each call, evaluates the arguments, invokes it and
 * returns node sets in document order.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;

/**
 * Step with function.
 */

class StepFunction extends Step
{
	/**
	 * Filled in by expandQName; first is null for a name without a namespace part, which the
	 * function providers use to choose their core table.
	 */
	private Name _name = new Name();
	private ArgumentList _argumentList;

	//==================================================
	/**
	 * Constructor.
	 */
	
	public StepFunction(NamespaceProvider namespaceProvider, FunctionProvider functionProvider, String strName) throws XPathException
	{
		this(namespaceProvider, functionProvider, strName, null);
	}

	/**
	 * Constructor.
	 */
	
	public StepFunction(NamespaceProvider namespaceProvider, FunctionProvider functionProvider, String strName, ArgumentList argumentList) throws XPathException
	{
		_argumentList = argumentList;
		if(!NameCharacter.validQName(strName) ||
			!namespaceProvider.expandQName(strName, _name, false))
		{
			XPathException e = new XPathException(XPathException.INVALID_NAMESPACE_REFERENCE);
			throw e;
		}
		// Prefixed names are not checked here; if no provider knows one, value() throws
		// INVALID_FUNCTION_REFERENCE later.
		if(_name.first == null)
		{
			if(!functionProvider.isAvailable(_name))
			{
				XPathException e = new XPathException(XPathException.INVALID_FUNCTION_REFERENCE); 
				throw e;
			}
		}
	}

	/**
	 * Evaluate function with its arguments.
	 */

	public Value value(Context context) throws XPathException
	{
		Function function = getFunction(context.getFunctionProvider());
		if(function == null)
		{
			XPathException e = new XPathException(XPathException.INVALID_FUNCTION_REFERENCE);
			throw e;
		}

		Value value = null;
		ArrayList<Value> vecArgs = new ArrayList<Value>();
		if(_argumentList != null)
		{
			try
			{
				// When values() returns false the function is not invoked and null is returned.
				if(_argumentList.values(function, context, vecArgs))
				{
					value = function.invoke(context, vecArgs);
				}
				// Node-set results are sorted by NodePositionComp before being returned.
				if(value != null && value.type() == Value.NODESET)
				{
					((ValueNodeSet) value).sort();
				}
			}
			finally
			{
				// Each collected argument is released, even when argument evaluation or invocation
				// throws.
				for(int i = 0; i < vecArgs.size(); i++)
				{
					vecArgs.get(i).release();
				}
			}
		}
		else
		{
			value = function.invoke(context, vecArgs);
			if(value.type() == Value.NODESET)
			{
				((ValueNodeSet) value).sort();
			}
		}
		
		return value;
	}

	/**
	 * A function call cannot act as a pattern step, so matching always throws.
	 */
	public boolean match(Context context) throws XPathException
	{
		XPathException e = new XPathException(XPathException.MUSTBENODESET);
		throw e;
	}
	
	/**
	 * Return result type of this step.
	 * @return result type of value.
	 */
	public short getResultType(Context context)
	{
		Function function = getFunction(context.getFunctionProvider());
		// An unknown function reports 1, the code ValueNodeSet.type() returns.
		return (function != null) ? function.getResultType() : (short) 1;
	}

	/**
	 * Check to see if function is context position related.
	 */
	public boolean isContextPositionRelated(Context context)
	{
		Function function = getFunction(context.getFunctionProvider());
		// Treated as position related when the function can't be found.
		return (function != null) ? function.isContextPositionRelated() : true;
	}

	/**
	 * Return function.
	 * @param functionProvider function provider.
	 * @return function.
	 */

	public Function getFunction(FunctionProvider functionProvider)
	{
		if(functionProvider == null)
		{
			return null;
		}
		return functionProvider.getFunction(_name);
	}
}
