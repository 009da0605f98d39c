/*
 * Keeps a per-thread pool of reusable String lists: getStringVector pops the most recently
 * released list or creates an empty one, and releaseStringVector pushes a list back.
 */
package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

public class StringVectorCache
{
	private static ThreadLocal<StringVectorCache> _key = new ThreadLocal<StringVectorCache>() {
		protected StringVectorCache initialValue() {
			return new StringVectorCache();
		}
	};
	private ArrayList<ArrayList<String>> _vec = new ArrayList<ArrayList<String>>();
	
	public ArrayList<String> getStringVector()
	{
		ArrayList<String> p = null;
		
		if (_vec.isEmpty())
			p = new ArrayList<String>();
		else
		{
			p = _vec.remove(_vec.size() - 1);
		}
		
		return p;
	}
	
	public void releaseStringVector(ArrayList<String> pStringVector)
	{
		// Lists are stored as given and are not cleared.
		_vec.add(pStringVector);
	}
	
	public static StringVectorCache getStringVectorCache()
	{
		return _key.get();
	}
}
