package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Value cache.
 */

public class ValueCache
{
	/**
	 * Instances come only from getValueCache, one per thread, so the unsynchronized pools are
	 * never shared across threads.
	 */
	private ValueCache()
	{
	}
	
	/**
	 * Return node set value.
	 * @return value.
	 */

	public ValueNodeSet getValueNodeSet()
	{
		ValueNodeSet valueNodeSet = null;
		
		// Reuses the most recently released set (last in, first out) after clearing it, and
		// allocates only when the pool is empty.
		if(_vecNodeSet.isEmpty())
		{
			valueNodeSet = new ValueNodeSet(this);
		}
		else
		{
			valueNodeSet = _vecNodeSet.remove(_vecNodeSet.size() - 1);
			valueNodeSet.init();
		}
		return valueNodeSet;
	}
	
	/**
	 * Return node set value.
	 * @param node node.
	 * @return value.
	 */

	public ValueNodeSet getValueNodeSet(Node node)
	{
		ValueNodeSet valueNodeSet = null;
		
		if(_vecNodeSet.isEmpty())
		{
			valueNodeSet = new ValueNodeSet(this, node);
		}
		else
		{
			valueNodeSet = _vecNodeSet.remove(_vecNodeSet.size() - 1);
			valueNodeSet.init(node);
		}
		return valueNodeSet;
	}
	
	/**
	 * Return node set value.
	 * @param vec vector of node.
	 * @return value.
	 */

	public ValueNodeSet getValueNodeSet(ArrayList<Node> vec)
	{
		ValueNodeSet valueNodeSet = null;
		
		if(_vecNodeSet.isEmpty())
		{
			valueNodeSet = new ValueNodeSet(this, vec);
		}
		else
		{
			valueNodeSet = _vecNodeSet.remove(_vecNodeSet.size() - 1);
			valueNodeSet.init(vec);
		}
		return valueNodeSet;
	}

	/**
	 * Release node set into cache.
	 * @param valueNodeSet node set.
	 */

	/*package*/ void releaseValueNodeSet(ValueNodeSet valueNodeSet)
	{
		// There is no duplicate check. A value released twice sits in the pool twice and would be
		// handed to two callers at once, so each value must be released exactly once and not used
		// afterwards.
		_vecNodeSet.add(valueNodeSet);
	}
	
	/**
	 * Return fragment value.
	 * @param node fragment.
	 * @return value.
	 */

	public ValueFragment getValueFragment(Node node)
	{
		ValueFragment fragment = null;
		
		if(_vecFragment.isEmpty())
		{
			fragment = new ValueFragment(this, node);
		}
		else
		{
			fragment = _vecFragment.remove(_vecFragment.size() - 1);
			fragment.init(node);
		}
		return fragment;
	}

	/**
	 * Release fragment into cache.
	 * @param valueFragment fragment.
	 */

	/*package*/ void releaseValueFragment(ValueFragment valueFragment)
	{
		_vecFragment.add(valueFragment);
	}

	/**
	 * Return boolean value.
	 * @param b boolean.
	 * @return value.
	 */

	public ValueBoolean getValueBoolean(boolean b)
	{
		ValueBoolean bool = null;
		
		if(_vecBoolean.isEmpty())
		{
			bool = new ValueBoolean(this, b);
		}
		else
		{
			bool = _vecBoolean.remove(_vecBoolean.size() - 1);
			bool.init(b);
		}
		return bool;
	}

	/**
	 * Release boolean into cache.
	 * @param valueBoolean boolean.
	 */

	/*package*/ void releaseValueBoolean(ValueBoolean valueBoolean)
	{
		_vecBoolean.add(valueBoolean);
	}
	
	/**
	 * Return number value.
	 * @param d number.
	 * @return value.
	 */

	public ValueNumber getValueNumber(double d)
	{
		ValueNumber number = null;
		
		if(_vecNumber.isEmpty())
		{
			number = new ValueNumber(this, d);
		}
		else
		{
			number = _vecNumber.remove(_vecNumber.size() - 1);
			number.init(d);
		}
		return number;
	}

	protected ValueNumber getValueNumberByFlags(short flags)
	{
		ValueNumber number = null;
		
		if(_vecNumber.isEmpty())
		{
			// Starts from 0.0 and lets the flags set the value.
			number = new ValueNumber(this, 0.0, flags);
		}
		else
		{
			number = _vecNumber.remove(_vecNumber.size() - 1);
			number.initByFlags(flags);
		}
		return number;
	}

	/**
	 * Release number into cache.
	 * @param valueNumber number.
	 */

	/*package*/ void releaseValueNumber(ValueNumber valueNumber)
	{
		_vecNumber.add(valueNumber);
	}
	
	/**
	 * Return string value.
	 * @param str string.
	 * @return value.
	 */

	public ValueString getValueString(String str)
	{
		ValueString string = null;
		
		if(_vecString.isEmpty())
		{
			string = new ValueString(this, str);
		}
		else
		{
			string = _vecString.remove(_vecString.size() - 1);
			string.init(str);
		}
		return string;
	}

	/**
	 * Release string into cache.
	 * @param valueString string.
	 */

	/*package*/ void releaseValueString(ValueString valueString)
	{
		_vecString.add(valueString);
	}
	
	/**
	 * Return value cache.
	 * @return cache.
	 */

	public static ValueCache getValueCache()
	{
		// The first call on a thread creates that thread's cache through initialValue.
		return _key.get();
	}

	private static ThreadLocal<ValueCache> _key = new ThreadLocal<ValueCache>()
	{
		protected ValueCache initialValue()
		{
			return new ValueCache();
		}
	};
	
	/**
	 * 100 is only the starting capacity. The pools grow without bound as values are released.
	 */
	private ArrayList<ValueNodeSet> _vecNodeSet = new ArrayList<ValueNodeSet>(100);
	private ArrayList<ValueFragment> _vecFragment = new ArrayList<ValueFragment>(100);
	private ArrayList<ValueBoolean> _vecBoolean = new ArrayList<ValueBoolean>(100);
	private ArrayList<ValueNumber> _vecNumber = new ArrayList<ValueNumber>(100); 
	private ArrayList<ValueString> _vecString = new ArrayList<ValueString>(100);
}
