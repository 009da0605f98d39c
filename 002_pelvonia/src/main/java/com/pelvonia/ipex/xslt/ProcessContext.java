/*
 * Forms a chain of processing contexts, where each holds the current node, size and position plus
 * an optional list of local variable bindings. Processor-wide queries are forwarded to the parent,
 * and getRootContext expects the top of the chain to be a ProcessorContext. Variable lookup checks
 * the local list first and then walks up the chain. The binding list is borrowed from the
 * processor's VariableMapCache on the first setVariable. release returns that list and releases
 * the values this context owns, so each context should be released when processing at its level
 * ends.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.GlobalContextCache;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.XPathFunctionProvider;

import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
* Context data used in XSLT processing.
*/
public class ProcessContext
{
	protected ProcessContext(ProcessContext parentContext)
	{
		_parentContext = parentContext;
		
		// A child created this way keeps the parent's node, size and position.
		_node = parentContext.getNode();
		_nSize = parentContext.getSize();
		_nPosition = parentContext.getPosition();
		_pmapVariable = null;
	}
	
	/**
	 * Releases the local variables owned by this context.
	 */
	public void release()
	{
		if (_pmapVariable != null)
		{
			// Each entry is Pair(name, Pair(value, marker)). A non-null marker means the value was
			// added with bDelete true and is released here, while other values are left to their
			// owners.
			for (int itV = 0; itV != _pmapVariable.size(); ++itV)
			{
				Pair pair = _pmapVariable.get(itV);
				
				if (((Pair)pair.second).second != null)
					((Value)((Pair)pair.second).first).release();
			}
			
			this.getVariableMapCache().releaseVariableMap(_pmapVariable);
		}
	}
	
	protected ProcessContext(ProcessContext parentContext, Node node, int nSize, int nPosition)
	{
		_parentContext = parentContext;
		
		_node = node;
		_nSize = nSize;
		_nPosition = nPosition;
		_pmapVariable = null;
	}
	
	public boolean setVariable(Name name, Value value, boolean bDelete)
	{
		// The check skips global lookup but follows the parent chain, so a name already bound here
		// or in an enclosing context is rejected. With bDelete true, the rejected value is
		// released at once.
		if (isVariableAvailable(name, false))
		{
			if (bDelete) value.release();
			
			// This variable has been already defined.
			return false;
		}
		
		if (_pmapVariable == null)
		{
			// A borrowed list may still hold old entries, so it is cleared before use.
			_pmapVariable = this.getVariableMapCache().getVariableMap();
			_pmapVariable.clear();
		}
		
		_pmapVariable.add(
			new Pair(
				name,
				new Pair(value, bDelete ? _objTrue : null) ) );
		
		return true;
	}
	
	public ProcessContext getParentContext()
	{
		return _parentContext;
	}

	public Node getNode()
	{
		return _node;
	}
	
	public int getSize()
	{
		return _nSize;
	}
	
	public int getPosition()
	{
		return _nPosition;
	}
	
	public ProcessorContext getRootContext()
	{
		ProcessContext p = this;
		
		// Climbs to the context with no parent. The cast requires that context to be a
		// ProcessorContext, or a ClassCastException results.
		while(true)
		{
			if (p._parentContext == null)
				return (ProcessorContext)p;
			else
				p = p._parentContext;
		}
	}
	
	public Document getResultDocument()
	{
		return ((ProcessorImpl)getProcessor()).getResultDocument();
	}
	
	public MessageListener getMessageListener()
	{
		return getProcessor().getMessageListener();
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// ProcessorContext
	public Processor getProcessor()
	{
		// These processor-level queries pass up the parent chain unchanged.
		return _parentContext.getProcessor();
	}
	
	public int getFlags()
	{
		return _parentContext.getFlags();
	}
	
	public boolean isForwardCompatibleMode()
	{
		return _parentContext.isForwardCompatibleMode();
	}
	
	public boolean isDisableOutputEscaping()
	{
		// Unlike its neighbours, this one is null-guarded and returns false at a context with no
		// parent.
		return _parentContext != null ? _parentContext.isDisableOutputEscaping() : false;
	}
	
	public Template getMatchedTemplate(Node node, Name mode, boolean bImportedOnly) throws XSLTException
	{
		return _parentContext.getMatchedTemplate(node, mode, bImportedOnly);
	}
	
	public Template getCurrentMatchedTemplate()
	{
		return _parentContext.getCurrentMatchedTemplate();
	}
	
	public Template getNamedTemplate(Name name)
	{
		return _parentContext.getNamedTemplate(name);
	}
	
	public Name getMode()
	{
		return _parentContext.getMode();
	}
	
	public Value getParam(Name name)
	{
		// At this level no parameters are bound, so the result is null.
		return null;
	}

	public Value getVariable(Name name)
	{
		int it;
		// findVariable returns the list size when the name is absent. With two bindings and no
		// match it returns 2, and the lookup moves to the parent.
		if (_pmapVariable != null && (it = findVariable(name)) != _pmapVariable.size())
		{
			return (Value)((Pair)_pmapVariable.get(it).second).first;
		}
		else
		{
			return _parentContext.getVariable(name);
		}
	}
	
	public boolean isVariableAvailable(Name name)
	{
		return isVariableAvailable(name, true);
	}
	
	public boolean isVariableAvailable(Name name, boolean bLookupGlobal)
	{
		if (_pmapVariable != null && findVariable(name) != _pmapVariable.size())
		{
			return true;
		}
		else
		{
			return _parentContext.isVariableAvailable(name, bLookupGlobal);
		}
	}

	/**
	 * Adds this context's bindings to the map, then asks the parent to add its own.
	 */
	public void getVariables(TreeMap<Name, Value> mapVariable)
	{
		if (_pmapVariable != null)
		{
			for (int it = 0; it != _pmapVariable.size(); ++it)
			{
				mapVariable.put(
					(Name)_pmapVariable.get(it).first,
					(Value)((Pair)_pmapVariable.get(it).second).first);
			}
		}
		
		_parentContext.getVariables(mapVariable);
	}
	
	public boolean isFunctionAvailable(Name name)
	{
		// A fresh provider over a plain XPathFunctionProvider is built on each call instead of
		// using the processor's configured provider.
		XPathFunctionProvider fpXPath = new XPathFunctionProvider();
		XSLTFunctionProvider fp = new XSLTFunctionProvider(this, fpXPath);
		return fp.isAvailable(name);
	}
	
	public boolean isExtensionElementAvailable(Name name)
	{
		InstructionExtensionElementProvider provider = getProcessor().getInstructionExtensionElementProvider();
		// No provider set means no extension element is reported as available.
		return provider != null && provider.isAvailable(name);
	}
	
	public ValueComparatorProvider getValueComparatorProvider()
	{
		return _parentContext.getValueComparatorProvider();
	}
	
	public void getKey(Name name, ArrayList<Key> vecKey)
	{
		_parentContext.getKey(name, vecKey);
	}
	
	public boolean matchKey(Name name, String strKey, Node node)
	{
		return _parentContext.matchKey(name, strKey, node);
	}
	
	public DecimalFormatSymbols getDecimalFormat(Name name)
	{
		return _parentContext.getDecimalFormat(name);
	}
	
	public String getNextAttrPrefix()
	{
		// At this level the prefix is always "ns0", and addAttrPrefix records nothing.
		return "ns0";
	}
	
	public void addAttrPrefix(String strPrefix)
	{
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected ArrayList<Pair> getVariableMap()
	{
		return _pmapVariable;
	}

	/**
	 * Linear search for the first entry whose name equals the argument. It returns the list size
	 * when there is none, and requires _pmapVariable to be non-null.
	 */
	protected int findVariable(Name name)
	{
		int it;
		for (it = 0; it != _pmapVariable.size(); ++it)
		{
			if (_pmapVariable.get(it).first.equals(name))
				break;
		}
		
		return it;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Cache
	public GlobalContextCache getContextCache()
	{
		// The cache getters assume the processor is a ProcessorImpl.
		return ((ProcessorImpl)getProcessor()).getContextCache();
	}
	
	public VariableMapCache getVariableMapCache()
	{
		return ((ProcessorImpl)getProcessor()).getVariableMapCache();
	}
	
	public StringVectorCache getStringVectorCache()
	{
		return ((ProcessorImpl)getProcessor()).getStringVectorCache();
	}
	
	public NodeVectorCache getNodeVectorCache()
	{
		return ((ProcessorImpl)getProcessor()).getNodeVectorCache();
	}
	
	private ProcessContext _parentContext;

	private Node _node;
	private int _nSize;
	private int _nPosition;
	
	private ArrayList<Pair> _pmapVariable;

	/**
	 * A non-null marker paired with a value, meaning this context must release that value.
	 */
	protected static final Object _objTrue = Boolean.TRUE;
}
