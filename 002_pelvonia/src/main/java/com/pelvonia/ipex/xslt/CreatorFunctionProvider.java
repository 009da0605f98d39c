/*
 * Answers function availability from the BaseContext but never supplies a function, because
 * getFunction always returns null.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Function;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.Name;

class CreatorFunctionProvider implements FunctionProvider
{
	private BaseContext				_context;

	public CreatorFunctionProvider(BaseContext context)
	{
		_context = context;
	}

	public Function getFunction(Name name)
	{
		return null;
	}

	public boolean isAvailable(Name name)
	{
		return _context.isFunctionAvailable(name);
	}

}
