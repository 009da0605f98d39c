/*
 * Answers variable availability from the BaseContext, passing true as the second argument.
 * Meanwhile getValue always returns null and getType always returns 1, so only availability
 * depends on the context.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.VariableBindingProvider;

class CreatorVariableBindingProvider implements VariableBindingProvider
{
	private BaseContext				_context;

	public CreatorVariableBindingProvider(BaseContext context)
	{
		_context = context;
	}

	public Value getValue(Name name)
	{
		return null;
	}

	public boolean isAvailable(Name name)
	{
		return _context.isVariableAvailable(name, true);
	}

	public short getType(Name name)
	{
		return 1;
	}

}
