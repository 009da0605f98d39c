/*
 * Resolves XPath function names for evaluation. Names without a namespace part are matched against
 * a fixed set of core functions, created lazily and cached per provider by local name; anything
 * not found there goes to an optional external provider, set at construction or later. isAvailable
 * answers the same question without creating instances, which lets StepFunction's constructor
 * reject unknown unprefixed names early.
 */
package com.pelvonia.ipex.xpath;

import java.util.TreeMap;

/**
 * Default implementation of function provider.
 */

public class XPathFunctionProvider implements FunctionProvider
{
	/**
	 * Core functions created so far, keyed by local name; one instance per name is reused by every
	 * later lookup through this provider.
	 */
	private TreeMap<String, Function> _map;
	/**
	 * Optional delegate for names the core table does not resolve; may be null.
	 */
	private FunctionProvider _functionProvider;
	
	//==================================================
	/**
	 * Constructor.
	 */
	
	public XPathFunctionProvider()
	{
		this(null);
	}

	/**
	 * Constructor.
	 */

	public XPathFunctionProvider(FunctionProvider fp)
	{
		_functionProvider = fp;
		_map = new TreeMap<String, Function>();
	}

	/**
	 * Return core function by local name, creating and caching it on first use,
	 * otherwise ask external function provider.
	 */

	public Function getFunction(Name name)
	{
		Function function = null;

		// Names with a namespace part skip the core table and go straight to the external
		// provider.
		if(name.first == null)
		{
			String strLocalName = (String) name.second;
			Function cached = _map.get(strLocalName);
			if(cached != null)
			{
				function = cached;
			}
			else
			{
				// Dispatches on the first letter and then compares the full name exactly. For
				// example "count" reaches case 'c', fails ceiling, concat and contains, creates a
				// FunctionCount and caches it, so the next "count" lookup returns the same object
				// from the map.
				switch(strLocalName.charAt(0))
				{
				case 'b':
					if(strLocalName.compareTo("boolean") == 0)
					{
						function = new FunctionBoolean();
					}
					break;

				case 'c':
					if(strLocalName.compareTo("ceiling") == 0)
					{
						function = new FunctionCeiling();
					}
					else if(strLocalName.compareTo("concat") == 0)
					{
						function = new FunctionConcat();
					}
					else if(strLocalName.compareTo("contains") == 0)
					{
						function = new FunctionContains();
					}
					else if(strLocalName.compareTo("count") == 0)
					{
						function = new FunctionCount();
					}
					break;

				case 'f':
					if(strLocalName.compareTo("false") == 0)
					{
						function = new FunctionFalse();
					}
					else if(strLocalName.compareTo("floor") == 0)
					{
						function = new FunctionFloor();
					}
					break;

				case 'i':
					if(strLocalName.compareTo("id") == 0)
					{
						function = new FunctionId();
					}
					break;

				case 'l':
					if(strLocalName.compareTo("lang") == 0)
					{
						function = new FunctionLang();
					}				
					else if(strLocalName.compareTo("last") == 0)
					{
						function = new FunctionLast();
					}
					else if(strLocalName.compareTo("local-name") == 0)
					{
						function = new FunctionLocalName();
					}
					break;

				case 'n':
					if(strLocalName.compareTo("name") == 0)
					{
						function = new FunctionName();
					}				
					else if(strLocalName.compareTo("namespace-uri") == 0)
					{
						function = new FunctionNamespaceUri();
					}				
					else if(strLocalName.compareTo("normalize-space") == 0)
					{
						function = new FunctionNormalizeSpace();
					}				
					else if(strLocalName.compareTo("not") == 0)
					{
						function = new FunctionNot();
					}				
					else if(strLocalName.compareTo("number") == 0)
					{
						function = new FunctionNumber();
					}				
					break;

				case 'p':
					if(strLocalName.compareTo("position") == 0)
					{
						function = new FunctionPosition();
					}
					break;

				case 'r':
					if(strLocalName.compareTo("round") == 0)
					{
						function = new FunctionRound();
					}
					break;

				case 's':
					if(strLocalName.compareTo("starts-with") == 0)
					{
						function = new FunctionStartsWith();
					}				
					else if(strLocalName.compareTo("string") == 0)
					{
						function = new FunctionString();
					}				
					else if(strLocalName.compareTo("string-length") == 0)
					{
						function = new FunctionStringLength();
					}				
					else if(strLocalName.compareTo("substring") == 0)
					{
						function = new FunctionSubstring();
					}				
					else if(strLocalName.compareTo("substring-after") == 0)
					{
						function = new FunctionSubstringAfter();
					}				
					else if(strLocalName.compareTo("substring-before") == 0)
					{
						function = new FunctionSubstringBefore();
					}				
					else if(strLocalName.compareTo("sum") == 0)
					{
						function = new FunctionSum();
					}				
					break;

				case 't':
					if(strLocalName.compareTo("translate") == 0)
					{
						function = new FunctionTranslate();
					}				
					else if(strLocalName.compareTo("true") == 0)
					{
						function = new FunctionTrue();
					}
				default:
					break;
				}
				// Only hits are cached, so an unknown name such as "foo" runs through the switch
				// again on each lookup before falling back.
				if(function != null)
				{
					_map.put(strLocalName, function);
				}
			}
		}

		// Because the core table is tried first, an external provider cannot replace a core
		// function under its unprefixed name.
		if(function == null && _functionProvider != null)
		{
			function = _functionProvider.getFunction(name);
		}
		return function;
	}

	/**
	 * Check whether function is a core function or provided externally.
	 */

	public boolean isAvailable(Name name)
	{
		boolean bAvailable = false;
				
		// Mirrors getFunction but creates nothing: a cached entry answers at once, otherwise the
		// name is compared against a fixed list.
		if(name.first == null)
		{
			String strLocalName = (String) name.second;
			if(_map.containsKey(strLocalName))
			{
				bAvailable = true;
			}
			else
			{
				// These are the same 27 names the switch in getFunction creates; adding a core
				// function means updating both places or the two methods will disagree.
				bAvailable = 
					strLocalName.equals("last") || 
					strLocalName.equals("position") ||
					strLocalName.equals("count") ||
					strLocalName.equals("id") ||
					strLocalName.equals("local-name") || 
					strLocalName.equals("namespace-uri") ||
					strLocalName.equals("name") || 
					strLocalName.equals("string") ||
					strLocalName.equals("concat") || 
					strLocalName.equals("starts-with") ||
					strLocalName.equals("contains") || 
					strLocalName.equals("substring-before") ||
					strLocalName.equals("substring-after") ||
					strLocalName.equals("substring") ||
					strLocalName.equals("string-length") || 
					strLocalName.equals("normalize-space") ||
					strLocalName.equals("translate") || 
					strLocalName.equals("boolean") ||
					strLocalName.equals("not") || 
					strLocalName.equals("true") ||
					strLocalName.equals("false") || 
					strLocalName.equals("lang") ||
					strLocalName.equals("number") || 
					strLocalName.equals("sum") ||
					strLocalName.equals("floor") || 
					strLocalName.equals("ceiling") ||
					strLocalName.equals("round");
			}
		}
		// The external provider is asked only when the name is not a core function.
		if(!bAvailable && _functionProvider != null)
		{
			bAvailable = _functionProvider.isAvailable(name);
		}
		return bAvailable;
	}
	
	/**
	 * Set external function provider.
	 * @param fp external function provider.
	 */

	public void setExternalFunctionProvider(FunctionProvider fp)
	{
		// Replacing the delegate leaves already cached core functions in place; only later
		// fallback lookups use the new provider.
		_functionProvider = fp;
	}
	
	/** 
	 * Get external function provider.
	 * @return external function provider.
	 */
	public FunctionProvider getExternalFunctionProvider()
	{
		return _functionProvider;
	}
}
