package com.pelvonia.asteria.util.variables;

import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds variants grouped by category, each reachable by symbol name or by position. Each category
 * keeps two structures: a map from symbol name to variant, and a list of symbol names whose order
 * getVariant(category, index) reads.
 */
public class Variants implements NamedImmutableValueList
{
	private HashMap<String, Map<String, Variant>> m_CategoryIndex = new HashMap<String, Map<String, Variant>>();

	/**
	 * Per category, symbol names ordered by most recent add. A name appears at most once, because
	 * setVariantToArray drops the earlier entry before appending.
	 */
	private HashMap<String, ArrayList<String>> m_CategorySymbolArray =
		new HashMap<String, ArrayList<String>>();

	public Variants ()
	{
		// non arguement constructor
	}

	/**
	 * Adds a variant, replacing any variant of the same category and symbol name.
	 * @param val Variant variant that contain the data
	 */
	public synchronized void add(Variant val)
	{
		Map<String, Variant> symbolIndex = null;

		symbolIndex = m_CategoryIndex.get(val.getCategory());
		if (symbolIndex == null)
		{
			symbolIndex = new HashMap<String, Variant>();
			m_CategoryIndex.put(val.getCategory(), symbolIndex);
		}

		ArrayList<String> symbolArray = null;

		symbolArray = m_CategorySymbolArray.get(val.getCategory());
		if (symbolArray == null)
		{
			symbolArray = new ArrayList<String>();
			m_CategorySymbolArray.put(val.getCategory(), symbolArray);
		}

		// Adding the same object again leaves the map untouched, but its name still moves to the
		// end of the order list below.
		Variant tempVal = symbolIndex.get(val.getSymbolName());
		if (tempVal == null)
		{
			symbolIndex.put(val.getSymbolName(), val);
		}
		else
		{
			// a different object with the same symbol name replaces the old one
			if (tempVal != val)
			{
				symbolIndex.remove(val.getSymbolName());
				symbolIndex.put(val.getSymbolName(), val);
			}
		}

		// Runs on every add, re-adds included, so position order is last-add order. Example:
		// adding a, b, c and then b again gives [a, c, b].
		setVariantToArray(symbolArray, val);
	}

	/**
	 * Moves the symbol name of the variant to the end of the ordered name list.
	 * @param arySymbol ordered symbol names of a category
	 * @param varVal Variant variant that contain the data
	 */
	private void setVariantToArray(ArrayList<String> arySymbol, Variant varVal)
	{
		// Linear scan that removes only the first match; that is enough because the list never
		// holds a name twice.
		for (int i = 0; i < arySymbol.size(); i++)
		{
			String strName = arySymbol.get(i);
			if (strName != null)
			{
				if (strName.equals(varVal.getSymbolName()))
				{
					arySymbol.remove(i);
					break;
				}
			}
		}

		arySymbol.add(varVal.getSymbolName());
	}

	/**
	 * Removes a variant from the category index.
	 * @param val Variable ( identifier )
	 */
	public void remove(Variant val)
	{
		Map<String, Variant> symbolIndex = null;

		symbolIndex = m_CategoryIndex.get(val.getCategory());
		if (symbolIndex == null)
		{
			return;
		}

		symbolIndex.remove(val.getSymbolName());
		ArrayList<String> symbolArray = m_CategorySymbolArray.get(val.getCategory());
		if (symbolArray != null)
		{
			symbolArray.remove(val.getSymbolName());
		}

		// An emptied category is dropped, so categoryCount and getCategoryNameList no longer
		// report it.
		if (symbolIndex.size() == 0)
		{
			m_CategoryIndex.remove(val.getCategory());
			m_CategorySymbolArray.remove(val.getCategory());
			symbolIndex = null;
		}
	}

	/**
	 * @return int
	 */
	public int categoryCount()
	{
		return m_CategoryIndex.size();
	}

	/**
	 * usable Variants in variable category list
	 */
	public Object[] getCategoryNameList()
	{
		// Order follows HashMap iteration and is unspecified; it need not match the order in which
		// categories were added.
		return m_CategoryIndex.keySet().toArray();
	}
	
	/**
	 *  return String type category name list.
	 * @return String Array
	 * @see com.pelvonia.asteria.util.variables.Variants#getCategoryNameList()
	 * <pre>
	 * Same function as getCategoryNameList( void ),
	 * but converts the Object array to a String array.
	 * </pre>   
	 */
	public String[] getCategoryNameListByString()
	{
		Object[] objary = m_CategoryIndex.keySet().toArray();
		if (objary == null)
		{
			return null;
		}
		String [] strary = new String[objary.length];
		System.arraycopy(objary, 0, strary, 0, strary.length);
		return strary;
	}

	/**
	 * usable variable count
	 * @return int Variant count
	 * @param category String Category Name
	 */
	public int variantCount(String category)
	{
		Map<String, Variant> symbolIndex = null;

		symbolIndex = m_CategoryIndex.get(category);
		if (symbolIndex == null)
		{
			return 0;
		}

		return symbolIndex.size();
	}

	/**
	 * Symbol names of a category in insertion order.
	 */
	public synchronized String[] getVariantNameListByString(String category)
	{
		ArrayList<String> symbolIndex = null;

		// Returns null, not an empty array, for a category that was never added. The returned
		// array is a fresh copy, so changing it leaves the order list alone.
		symbolIndex = m_CategorySymbolArray.get(category);
		if (symbolIndex == null)
		{
			return null;
		}

		String[] strary = new String[symbolIndex.size()];
		strary = symbolIndex.toArray(strary);

		return strary;
	}

	/**
	 * Symbol names of a category in insertion order.
	 * @see com.pelvonia.asteria.util.variables.Variants#getVariantNameListByString(String category)
	 */
	public String[] getVariantNameList(String category)
	{
		ArrayList<String> symbolIndex = null;

		symbolIndex = m_CategorySymbolArray.get(category);
		if (symbolIndex == null)
		{
			return null;
		}

		return symbolIndex.toArray(new String[0]);
	}

	/**
	 * @param category String Category Name [cf. getCategoryNameList()]
	 * @param symbol String Symbol Name [cf. getVariantByName( String category, index )]
	 * @return Variant
	 */
	public Variant getVariant(String category, String symbol)
	{
		Map<String, Variant> symbolIndex = null;

		symbolIndex = m_CategoryIndex.get(category);
		if (symbolIndex == null)
		{
			return null;
		}

		return symbolIndex.get(symbol);

	}

	/**
	 * @param category String Variable Category
	 * @param index int Variant index. (Java index)
	 */
	public synchronized Variant getVariant(String category, int index)
	{
		ArrayList<String> symbolIndexAry = null;

		symbolIndexAry = m_CategorySymbolArray.get(category);
		if (symbolIndexAry == null)
		{
			return null;
		}

		Map<String, Variant> symbolIndex = null;

		symbolIndex = m_CategoryIndex.get(category);
		if (symbolIndex == null)
		{
			return null;
		}

		// index counts in last-add order. A negative or too large index throws
		// IndexOutOfBoundsException from ArrayList.get rather than returning null.
		String symbol = symbolIndexAry.get(index);

		return symbolIndex.get(symbol);
	}

	/**
	 * @param category String category name
	 * @param arraysymbolname String array  symbol name
	 * @param symbolname String symbol name
	 */
	public Variant getVariant(
		String category,
		String arraysymbolname,
		String symbolname)
	{
		Map<String, Variant> symbolIndex = null;

		symbolIndex = m_CategoryIndex.get(category);

		if (symbolIndex == null)
		{
			return null;
		}

		Variant targetArrayVal = symbolIndex.get(arraysymbolname);
		if (targetArrayVal == null)
		{
			return null;
		}

		return targetArrayVal.getVariant(symbolname);
	}

	/**
	 * Variants
	 * 	usable Variants in variable category list. But. 
	 *  Inside Hash Table date object and Hash Map in variable category and symbol Name
	 *  Always take Last Object(Identifier)
	 * @return Variants( include Variant Arrays )
	 */

	public Variants getVariants(String category, String symbol)
	{
		Map<String, Variant> symbolIndex = null;

		symbolIndex = m_CategoryIndex.get(category);

		if (symbolIndex == null)
		{
			return null;
		}

		Variant varVal = symbolIndex.get(symbol);
		if (varVal == null)
		{
			return null;
		}

		// Returns null when the category, the symbol or its value is missing, and also when the
		// value is anything other than a Variants.
		Object objVal = varVal.getValue();
		if (objVal == null)
		{
			return null;
		}

		if (objVal instanceof Variants)
		{
			return (Variants) objVal;
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.util.value.NamedImmutableValueList#getImmutableValue(java.lang.String, java.lang.String)
	 */
	@Override
	public ImmutableValue getImmutableValue(String category, String name)
	{
		return getVariant(category,name);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.util.value.NamedImmutableValueList#getImmutableValue(java.lang.String, int)
	 */
	@Override
	public ImmutableValue getImmutableValue(String category, int index)
	{
		return getVariant(category, index);
	}


	/** only test: how to use this class
	*/
	public static void main(String[] args)
	{
		Variants variants = new Variants();
		Variant test1 =
			new Variant(
				"test1",
				123,
				"pelvonia");
		variants.add(test1);

		Variant test2 =
			new Variant(
				"test2",
				123,
				"pelvonia");
		variants.add(test2);
		/** 
		*  lookup of a member that does not exist
		*/
		Variant test4 = variants.getVariant("test", "abc");
		if (test4 == null)
			System.out.println("it is not member.");

		Variant test3 = variants.getVariant("pelvonia", "test1");
		test3.setValue(Long.valueOf(445L));
		// test1 is already stored, so this keeps one entry but moves "test1" behind "test2"; the
		// name list printed below reads test2, test1.
		variants.add(test3);

		// Prints 1, and the next line prints 2: only "pelvonia" exists, and re-adding test1 did
		// not create a third entry.
		System.out.println(variants.categoryCount());

		System.out.println(variants.variantCount("pelvonia"));

		Variant[] valrecord1 = new Variant[3];
		Variant field1 = new Variant("field1", 123,
										 "CustomerTable");
		valrecord1[0] = field1;

		Variant field2 =
			new Variant("field2", "abcd",
				"CustomerTable");
		valrecord1[1] = field2;
		
		Variant field3 =
			new Variant("field3", "ddee",
				"CustomerTable");
		valrecord1[2] = field3;
		
		Variant[] customerTableRecords =
			new Variant[3];

		customerTableRecords[0] =
			new Variant("customerRecords1", valrecord1, "Acomponent");
		customerTableRecords[1] = new Variant("customerRecords2", valrecord1, 
											   "Acomponent");
		customerTableRecords[2] = new Variant("customerRecords3", valrecord1,
											   "Acomponent");

		Variant customerTableData =
			new Variant(
				"CustomerTableData",
				customerTableRecords,
				"BComponent");


		System.out.println(
			"record Field count : "
				+ customerTableData.size());

		

		System.out.println(customerTableData.toString());

		// customerTableData and its records are never added to variants, so this still prints 1
		// and the next line prints 0.
		System.out.println(variants.categoryCount());

		System.out.println(variants.variantCount("Acomponent"));

		Object[] catnamelist = variants.getCategoryNameList();

		for (int i = 0; i < catnamelist.length; i++)
		{
			System.out.println(
				"name = " + (String) catnamelist[i]);
		}

		Object[] valnamelist =
			variants.getVariantNameList("pelvonia");

		for (int i = 0; i < valnamelist.length; i++)
		{
			System.out.println(
				"name = " + (String) valnamelist[i]);
		}
		
		
		//-----------------------------------------------------------------------
		// TEST : Variants.getVariant( String category, int index )
		//-----------------------------------------------------------------------
		
		System.out.println("TEST : getVariant(String category, int index)");
		
		Variants vars = new Variants();
		Variant test31;
		Variant test41;
		Variant test11;
		Variant test21;
		
		// put variant
		test31 = new Variant("test3", 333, "pelvonia");
		// Added in the order test3, test1, test4, test2, so indices 0 to 3 follow that order, not
		// name order. Variable names differ from symbols: test21 holds "test4" and test41 holds
		// "test2".
		vars.add(test31);

		test11 = new Variant("test1", 111, "pelvonia");
		vars.add(test11);
		
		test21 = new Variant("test4", 444, "pelvonia");
		vars.add(test21);
		
		test41 = new Variant("test2", 222, "pelvonia");
		vars.add(test41);

		// print out variant
		Variant var;
		// 1-2.test3
		var = vars.getVariant("pelvonia", 0);
		if ( var.getSymbolName().equals("test3") )
		{
			System.out.println("1:OK!");
		}
		else
		{
			System.out.println("1:XXX NG XXX");	
		}
		
		if ( var.toInteger().intValue() == 333 )
		{
			System.out.println("2:OK!");
		}
		else
		{
			System.out.println("2:XXX NG XXX");	
		}
		
		// 3-4.test1
		var = vars.getVariant("pelvonia", 1);
		if ( var.getSymbolName().equals("test1") )
		{
			System.out.println("3:OK!");
		}
		else
		{
			System.out.println("3:XXX NG XXX");	
		}
		if ( var.toInteger().intValue() == 111 )
		{
			System.out.println("4:OK!");
		}
		else
		{
			System.out.println("4:XXX NG XXX");	
		}
		
		// 5-6.test4
		var = vars.getVariant("pelvonia", 2);
		if ( var.getSymbolName().equals("test4") )
		{
			System.out.println("5:OK!");
		}
		else
		{
			System.out.println("5:XXX NG XXX");	
		}
		if ( var.toInteger().intValue() == 444 )
		{
			System.out.println("6:OK!");
		}
		else
		{
			System.out.println("6:XXX NG XXX");	
		}
		
		// 7-8.test2
		var = vars.getVariant("pelvonia", 3);
		if ( var.getSymbolName().equals("test2") )
		{
			System.out.println("7:OK!");
		}
		else
		{
			System.out.println("7:XXX NG XXX");	
		}	
		if ( var.toInteger().intValue() == 222 )
		{
			System.out.println("8:OK!");
		}
		else
		{
			System.out.println("8:XXX NG XXX");	
		}
		
		//-----------------------------------------------------------------------
		// TEST : Variants.getVariantNameList( String category )
		//-----------------------------------------------------------------------

		System.out.println("TEST : getVariantNameList(String category)");
		
		String strName;
		Object[] namelist = vars.getVariantNameList("pelvonia");
		if ( namelist != null )
		{
			// 1.test3
			strName = (String)namelist[0];
			if ( strName.equals("test3") ) { System.out.println("1:OK!"); }
			else { System.out.println("1:XXX NG XXX"); }
			
			// 2.test1
			strName = (String)namelist[1];
			if ( strName.equals("test1") ) { System.out.println("2:OK!"); }
			else { System.out.println("2:XXX NG XXX"); }
			
			// 3.test4
			strName = (String)namelist[2];
			if ( strName.equals("test4") ) { System.out.println("3:OK!"); }
			else { System.out.println("3:XXX NG XXX"); }
			
			// 4.test2
			strName = (String)namelist[3];
			if ( strName.equals("test2") ) { System.out.println("4:OK!"); }
			else { System.out.println("4:XXX NG XXX"); }
		}
		else
		{
			System.out.println("9:XXX NG XXX");	
		}
	}
}
