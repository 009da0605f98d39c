/*
 * Merges several XML inputs of a flow into one output document. The input named by the Dest
 * property is cloned, and each merge entry selects nodes in that clone with a destination XPath.
 * Each selected node is then filled from the input named as the entry's source: element targets
 * get imported source nodes appended, and attribute targets get the source XPath's string value.
 * Entries come from configuration elements through XMLMergeProperty.compile, and the compiler
 * checks that the destination and every source name a linked input. init compiles each entry's
 * XPaths with the namespace resolver of the matching input and one shared variable provider, so it
 * must run before execute. An optional key XPath, evaluated on each destination node, is exposed
 * to the source XPath as $KEY, so each target can pull its own matching source nodes.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.ArrayListEx;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.NodeListImpl;
import com.pelvonia.asteria.util.xml.PrefixResolverByMap;
import com.pelvonia.asteria.util.xml.PrefixResolverByNode;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.util.xml.VariableProviderByMapable;
import com.pelvonia.asteria.util.xml.VariableStackByProvider;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML 데이터들을 합친다.
 */
public class XMLMergeComponent extends SimpleComponent
{
	public static final String COMPONENT_NAME	= "XMLMerge";
	
	/**
	 * Message codes passed to ComponentExceptionByMessageCode; DEST_NOT_FOUND and SOURCE_NOT_FOUND
	 * are also parsed with Integer.parseInt for the compiler, so they must stay numeric strings.
	 */
	private static final String DEST_CONTAINER = "1";
	private static final String INVALID_DEST_TYPE = "2";
	private static final String DEST_NOT_FOUND = "3";
	private static final String SOURCE_NOT_FOUND = "4";
	
	public String getComponentName()
	{	return COMPONENT_NAME;		}
	
	public String getLicenseStr()
	{
		return "plan-standard";
	}
	
	/**
	 * User-defined variables of this component, exposed to every XPath under the map name "local"
	 * by init.
	 */
	private SimpleCategoryProperty	_localVariables
		= new SimpleCategoryProperty("LocalVariables");
	/**
	 * Name of the input component whose document becomes the merge target; checked by the compiler
	 * and looked up again in execute.
	 */
	private StringProperty			_destProp;
	/**
	 * Ordered merge entries; execute applies them one after another to the same clone, so a later
	 * entry's dest XPath sees nodes appended by an earlier one.
	 */
	private XMLMergeProperty		_mergeProp;

	
	public XMLMergeComponent()
	{
		_destProp = new StringProperty("Dest", true, false);
		_mergeProp = new XMLMergeProperty("Merge");

		//input : XML 포맷, 다중 링크 허용, Container 지원
		getInputConnector().setAcceptType(256);
		// Any number of inputs may be linked: one is the destination and the rest are addressed by
		// component name as entry sources, and the destination may also serve as a source.
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		// getSourceNodes queries every stream of a container input, while init and getSourceString
		// use only its first stream.
		getInputConnector().setAcceptContainer(true);
		
		//output : XML
		getOutputConnector().setAcceptType(256);

		registProperty(_localVariables);
		registProperty(_destProp);
		registProperty(_mergeProp);
	}

	/**
	 * Builds one variable provider for all entries and initialises the entries once per linked
	 * input, so each XPath is compiled against the namespace prefixes of the input it runs on.
	 */
	public void init(ExecuteContext context) throws FlowException
	{
		XMLMergeVariableProvider vp = new XMLMergeVariableProvider();
        // Each variable scope is registered under a map name; the provider also answers $KEY,
        // which processEntry updates per destination node.
        vp.addMapable("project", context.getProjectVariables());
        vp.addMapable("flow", context.getFlowVariables());
        vp.addMapable("session", context.getSessionVariables());
        vp.addMapable("system", context.getSystemVariables());
        vp.addMapable("local", _localVariables.getVariables());
        
        String[] cnames = this.getInputComponentNames();
        String destName = _destProp.strValue();
        for (int i = 0; i < cnames.length; i++)
        {
        	//입력 스트림
        	StreamDataObject stream = getInputStream(cnames[i]);
        	StreamDataXML xml = null;
        	if (stream instanceof StreamDataXML)
        		xml = (StreamDataXML)stream;
        	else
        	{
        		StreamDataContainer container = (StreamDataContainer)stream;
        		xml = (StreamDataXML)container.getStream(0);
        	}
        	
        	//XMLFieldDefinition
        	PrefixResolver pr = null;
        	XMLFieldDefinition xfd
        		= (XMLFieldDefinition)xml.getFieldDefinition();
        	// Prefixes come from the field definition's namespace map when one is defined;
        	// otherwise they are resolved from the document element.
        	if((xfd != null)&&(xfd.getNamespaceMap()!=null))
        		pr = new PrefixResolverByMap(xfd.getNamespaceMap());
        	else
        		pr = new PrefixResolverByNode(xml.getDocument().getDocumentElement());
        	
        	// The last argument marks the destination input, whose resolver and variable stack
        	// serve the Name and Key XPaths of every entry.
        	_mergeProp.init(
        		cnames[i], pr, vp, destName.equals(cnames[i]));
        }
	}
	
	//-------------------------------------------------------------------
	// Component Overriding
	//-------------------------------------------------------------------
	public boolean execute(ExecuteContext context) throws FlowException
	{
		// getInputStream returns null when no link has the Dest name, which also fails this
		// instanceof check and reports DEST_CONTAINER; a container destination is rejected the
		// same way.
		StreamDataObject destIS = getInputStream(_destProp.strValue());
		if (!(destIS instanceof StreamDataXML))
			throw new ComponentExceptionByMessageCode(this, DEST_CONTAINER, _destProp.strValue());
		
    	//Dest source로 사용할 XML 데이터 복제
    	Document destDoc = DOMUtil.cloneDocument(
    		((StreamDataXML)destIS).getDocument());

    	//merge 수행
    	List list = _mergeProp.values();
    	for (int i = 0; i < list.size(); i++)
    	{
    		XMLMergeProperty.Entry entry =
    			(XMLMergeProperty.Entry)list.get(i); 
    		processEntry(destDoc, entry);
    	}
    	
    	//결과를 기본 Output 스트림에 설정한다.
    	setOutputStream(new StreamDataXML(destDoc));
		// Returns true on every path that completes; failures leave as FlowException from the
		// merge steps.
		return true;
	}

	/**
	 * Applies one entry to the destination clone: dest nodes are selected from its document
	 * element, then each is filled from the source, with the source re-evaluated per node only
	 * when a key is defined.
	 */
	private void processEntry(Document destDoc, XMLMergeProperty.Entry entry)
		throws FlowException
	{
		NodeList destNodes = entry.selectDestNodes(destDoc.getDocumentElement());
		// An entry whose dest XPath matches nothing is skipped without reading its source input.
		if ((destNodes == null) || (destNodes.getLength() == 0))
			return;
		boolean bKey = (entry.getKey() != null);
		
		NodeList sourceNodes = null;
		String sourceString = null;
		for (int i = 0; i < destNodes.getLength(); i++)
		{
			Node dest = destNodes.item(i);
			
			if (bKey)
			{
				// Example: with Key "@id" and a dest element <order id="7"/>, the key string is
				// "7", stored as $KEY so a SourcePath such as //item[@order=$KEY] picks only that
				// order's items.
				String key = entry.selectKeyString(dest);
				entry.setKeyValue(key);
				
				//key가 바뀌었으므로 source를 다시 구한다
				sourceNodes = null;
				sourceString = null;
			}
			
			// Only element and attribute nodes are valid targets; any other node raises
			// INVALID_DEST_TYPE, after earlier nodes of the same selection have already been
			// changed.
			if (dest.getNodeType() == Node.ELEMENT_NODE)
			{
	    		// Without a key, the source is selected and imported once for this entry, and each
	    		// dest element receives its own copy of those nodes.
	    		if (sourceNodes == null)
	    			sourceNodes = getSourceNodes(destDoc, entry);
	    		processMerge((Element)dest, sourceNodes);	
			}
			else if (dest.getNodeType() == Node.ATTRIBUTE_NODE)
			{
				if (sourceString == null)
					sourceString = getSourceString(entry);
				// An attribute target's previous value is replaced, whereas element targets keep
				// their content and get children appended.
				dest.setNodeValue(sourceString);
			}	
			else
				throw new ComponentExceptionByMessageCode(this, INVALID_DEST_TYPE, entry.getDestPath());
		}
	}

	/**
	 * XML 우선주의
	 */
	private NodeList getSourceNodes(Document destDoc, XMLMergeProperty.Entry entry)
		throws FlowException
	{
		StreamDataObject stream = getInputStream(entry.getSource());
		Document[] docs = null;
		if (stream instanceof StreamDataXML)
			docs = new Document[] {((StreamDataXML)stream).getDocument()};
		else
		{
			StreamDataContainer container
				= (StreamDataContainer)stream;
			// In a container every stream must be XML; its results are concatenated in container
			// order.
			docs = new Document[container.getStreamCount()];
			for (int i = 0; i < docs.length; i++)
				docs[i] = ((StreamDataXML)container.getStream(i)).getDocument();
		}
		
		NodeListImpl list = new NodeListImpl();
		for (int i = 0; i < docs.length; i++)
		{
			// A null node list contributes nothing; importing into destDoc is needed because DOM
			// refuses to append a node owned by another document.
			NodeList nodes = entry.selectSourceNodes(docs[i].getDocumentElement());
			if (nodes != null)
			{
				for (int j = 0; j < nodes.getLength(); j++)
					list.add(destDoc.importNode(nodes.item(j), true));
			}
		}
		return list;
	}

	/**
	 * XML 우선주의
	 */
	private String getSourceString(XMLMergeProperty.Entry entry)
		throws FlowException
	{
		StreamDataObject stream = getInputStream(entry.getSource());
		Document doc = null;
		if (stream instanceof StreamDataXML)
			doc = ((StreamDataXML)stream).getDocument();
		else
		{
			StreamDataContainer container
				= (StreamDataContainer)stream;
			// Unlike getSourceNodes, only the first stream of a container source is queried here.
			doc = ((StreamDataXML)container.getStream(0)).getDocument();
		}		
		// For a node-set result XPath string conversion gives the string value of the first node
		// in document order.
		return entry.selectSourceString(doc.getDocumentElement());
	}

	/**
	 * Appends to dest a deep clone of each source node, so one imported list can be reused for
	 * several dest elements without moving nodes out of earlier targets.
	 */
	private void processMerge(Element dest, NodeList sourceNodes)
		throws FlowException
	{
		int len = sourceNodes.getLength();
		for (int i = 0; i < len; i++)
		{
			Node item = sourceNodes.item(i).cloneNode(true);
			
			//dest에 필요한 xmlns:... 선언이 없으면 필요한 선언을 작성하기 위해 사용
			boolean bXmlns = false;
			// bXmlns is set only for namespaced nodes whose prefix and URI are not already
			// declared in scope at dest; the added xmlns attribute makes that binding explicit in
			// the merged tree.
			if (item.getNamespaceURI() != null)
				bXmlns = !DOMUtil.isNamespaceDeclared(dest, item.getPrefix(), item.getNamespaceURI());
			
			if (item.getNodeType() == Node.ATTRIBUTE_NODE)
			{
				// setAttributeNode replaces any attribute of the same name on dest; the
				// declaration goes on dest because an attribute cannot hold one itself.
				dest.setAttributeNode((Attr)item);
				if (bXmlns)
					dest.setAttribute("xmlns:"+item.getPrefix(), item.getNamespaceURI());
			}
			else
			{
				dest.appendChild(item);
				if (bXmlns)
				{
					String prefix = item.getPrefix();
					String uri = item.getNamespaceURI();
					// Example: an element with prefix "p" and URI u gets xmlns:p="u", and one
					// without a prefix gets xmlns="u", declared on the element itself so it
					// travels with the appended subtree.
					String xmlns = (prefix == null || prefix.length() == 0)?"xmlns":"xmlns:"+prefix;
					((Element)item).setAttribute(xmlns, item.getNamespaceURI());
				}
			}
		}		
	}
	
	/**
	 * Returns the name of the upstream component of each input link, in link order, as a new array
	 * on each call.
	 */
	private String[] getInputComponentNames()
	{
		InputConnector con = getInputConnector();
		String[] ret = new String[con.getLinkCount()];
		for (int i = 0; i < con.getLinkCount(); i++)
		{
			ComponentLink link = con.getLink(i);
			ret[i] = link.getEntryConnector().getOwnerComponent().getName();
		}
		return ret;
	}

	/**
	 * 컴포넌트 이름이 componentName인 입력 컴포넌트로부터 넘어온 스트림을
	 * 반환한다.
	 */
	public StreamDataObject getInputStream(String componentName)
	{
		// Linear scan over the links; the first one whose upstream component name matches wins,
		// and null means no link matched.
		InputConnector con = getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++)
		{
			ComponentLink link = con.getLink(i);
			Component c = link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName))
				return link.getEntryConnector().getStream();
		}
		return null;
	}

	//-------------------------------------------------------------------
	// ComponentCompiler Overriding
	//-------------------------------------------------------------------
	protected ComponentCompiler getCompiler()
	{
		return new XMLMergeCompiler();
	}
	
	/**
	 * 컴포넌트 입력 연결 정보를 검사하는 컴파일러
	 */
	private class XMLMergeCompiler extends ComponentCompiler
	{
		public XMLMergeCompiler()
		{
			super(XMLMergeComponent.this);
		}

		protected void postCompile()
		{
	        String[] cnames = XMLMergeComponent.this.getInputComponentNames();
	        // binarySearch needs a sorted array; the array is a fresh one from
	        // getInputComponentNames, so sorting it leaves link order untouched.
	        Arrays.sort(cnames);
	        
	        int idx = Arrays.binarySearch(
	        	cnames, XMLMergeComponent.this._destProp.strValue());
	        // Reports DEST_NOT_FOUND with the configured name when no linked input has it; each
	        // entry source is then checked the same way with SOURCE_NOT_FOUND.
	        if (idx < 0)
				onComponentError(
					Integer.parseInt(DEST_NOT_FOUND), XMLMergeComponent.this._destProp.strValue());
				
			//각 merge 항목의 Source 연결 확인
	    	List list = XMLMergeComponent.this._mergeProp.values();
	    	for (int i = 0; i < list.size(); i++)
	    	{
	    		XMLMergeProperty.Entry entry =
	    			(XMLMergeProperty.Entry)list.get(i); 
		        idx = Arrays.binarySearch(
		        	cnames, entry.getSource());
		        if (idx < 0)
					onComponentError(
						Integer.parseInt(SOURCE_NOT_FOUND), entry.getSource());	        	
	    	}
		}
	}
	
	//-------------------------------------------------------------------
	// Merge 항목(Name, Key, Source, SourcePath) 목록 프로퍼티
	//-------------------------------------------------------------------
	private static class XMLMergeProperty extends CategoryProperty
	{		
		/**
		 * Attribute names read by compile from each configuration element; the dest path is stored
		 * under "Name", which is also what keySet reports.
		 */
		private static final String _A_DEST_PATH	= "Name";
		private static final String _A_KEY			= "Key";
		private static final String _A_SOURCE		= "Source";
		private static final String _A_SOURCE_PATH	= "SourcePath";
		
		/**
		 * Entries in configuration order; values() hands out this list itself.
		 */
		private ArrayListEx _list;
		public XMLMergeProperty(String name)
		{
			super(name);
			_list = new ArrayListEx();
		}

		public int size()
		{	return _list.size();	}
		public List values()
		{	return _list;			}
		public boolean isNull()
		{	return _list.size() == 0;	}
		
		/**
		 * Collects the dest path of each entry, in entry order.
		 */
		public Set keySet()
		{
			ArrayListEx ret = new ArrayListEx(_list.size());
			for (int i = 0; i < _list.size(); i++)
			{
				Entry entry = (Entry)_list.get(i);
				ret.add(entry.getDestPath());
			}
			return ret;
		}
		/**
		 * Entries have no single value, so every name yields the null string value.
		 */
		public Value getValue(String name)
		{
			return ImmutableValue.NULL_STRING;
		}

		/**
		 * Replaces the entries with copies from the Entry copy constructor, which carries only the
		 * four configured strings, so the copies need init before their XPaths can run.
		 */
		public void assign(Property prop)
		{
			if (!prop.getName().equals(getName()))
				throw new IllegalStateException();
			
			XMLMergeProperty xp = (XMLMergeProperty)prop;
			_list.clear();
			for (int i = 0; i < xp._list.size(); i++)
				_list.add(new Entry((Entry)xp._list.get(i)));
		}
		
		/**
		 * Gives the clone its own entry list so init on either property leaves the other's entries
		 * alone; as in assign, copied entries start uncompiled.
		 */
		public Object clone()
		{
			XMLMergeProperty ret =
				(XMLMergeProperty)super.clone();
			
			ret._list = new ArrayListEx(_list.size());
			for (int i = 0; i < _list.size(); i++)
				ret._list.add(new Entry((Entry)_list.get(i)));
			return ret;
		}
		
		//name, key(option), source, sourcePath
		public void compile(Element el) throws CompileException
		{
			String destPath = el.getAttribute(_A_DEST_PATH);
			String key = el.getAttribute(_A_KEY);
			String source = el.getAttribute(_A_SOURCE);
			String sourcePath = el.getAttribute(_A_SOURCE_PATH);
			
			// DOM getAttribute returns an empty string for a missing attribute, so an absent Key
			// means no key and an absent Source is compile error 2035.
			if (key.length() == 0)
				key = null;
			if (source.length() == 0)
				throw new CompileException(2035,
					getName(), _A_SOURCE);
			
			try
			{
				// Any ProcessorException from these checks becomes compile error 2035 with its
				// message; the expressions are compiled for execution later, in init, with each
				// input's namespace resolver.
				XPathUtil xpath = XPathUtil.newInstance();
				xpath.isValidXPath(destPath);
				xpath.isValidXPath(sourcePath);
				if (key != null)
					xpath.isValidXPath(key);
			}
			catch (ProcessorException e)
			{	throw new CompileException(
					2035,
					getName(), e.getMessage());	}

			// Entries accumulate in the order compile is called, which fixes the order execute
			// applies them.
			_list.add(new Entry(destPath, key, source, sourcePath));						
		}
		
		/**
		 * 컴포넌트 입력 정보가 있어야 처리됨
		 */
		public void init(String sourceName, PrefixResolver pr,
			XMLMergeVariableProvider vbp, boolean isDest
			)
			throws PropertyException
		{
			//각 컴포넌트는 XPath Destination을 위해 필요할 때 하나의 VariableStackByProvider를 갖는다.
			VariableStackByProvider vsbp = null;

			// For the destination input the variable stack is built up front when a provider is
			// given, because every entry's dest and key XPaths are compiled against it.
			if (isDest) //init
			{
				if (vbp != null)
					vsbp = new VariableStackByProvider(vbp);
			}
			
			for (int i = 0; i < _list.size(); i++)
			{
				Entry entry = (Entry)_list.get(i);

				if (isDest) //init
					entry.initDest(pr, vsbp);
					
				// An entry reading from this input gets this input's resolver for its SourcePath;
				// the stack is shared with the dest XPaths when the input is also the destination,
				// and otherwise made on first need.
				if (sourceName.equals(entry.getSource()))
				{
					if ((vbp != null)&&(vsbp == null))
						vsbp = new VariableStackByProvider(vbp);
					
					entry.initSource(pr, vbp, vsbp);
				}
			}
		}
		
		public static class Entry
		{
			/**
			 * Configured expressions and source component name; the fields below are filled by
			 * init and stay null on a newly constructed or copied entry.
			 */
			private String _destPath;
			private String _key;
			private String _source;
			private String _sourcePath;
			
			/**
			 * Dest-side resolver and stack, taken from the destination input and used by both the
			 * dest and key XPaths.
			 */
			private VariableStackByProvider _destVSBP = null;
			private PrefixResolver _destPR = null;
			
			/**
			 * Source-side state; _sourceXMVP is the provider shared by all entries, so setting its
			 * key changes $KEY for every expression that reads it.
			 */
			private XMLMergeVariableProvider _sourceXMVP = null;
			private VariableStackByProvider _sourceVSBP = null;
			private PrefixResolver _sourcePR = null;
			
			private XPath _destXPath = null;
			private XPath _keyXPath = null;
			private XPath _sourceXPath = null;
						
			public Entry(String destPath, String key, String source, String sourcePath)
			{
				_destPath = destPath;
				_key = key;
				_source = source;
				_sourcePath = sourcePath;
			}
			
			public Entry(Entry entry)
			{
				_destPath = entry.getDestPath();
				_key = entry.getKey();
				_source = entry.getSource();
				_sourcePath = entry.getSourcePath();
			}
			
			/** XPath 상대경로 */
			public String getDestPath()
			{	return _destPath; }
			
			/** XPath 표현식(Dest의 key 결정 XPath), null 가능 */
			public String getKey()
			{	return _key; }
			
			/** Component Linked Source */
			public String getSource()
			{	return _source; }
			
			/** XPath 표현식(Source에서 가져올 노드) */
			public String getSourcePath()
			{	return _sourcePath; }
			
			private void initDest(PrefixResolver pr, VariableStackByProvider vsbp)
				throws PropertyException
			{
				_destVSBP = vsbp;
				_destPR = pr;
				
				try
				{
					_destXPath = new XPath(_destPath, null, pr, XPath.SELECT, null);
					if (_key != null)
						_keyXPath = new XPath(_key, null, pr, XPath.SELECT, null);
					
					if (vsbp != null)
					{
						// fixupVariables maps variable references in the compiled expression onto
						// the provider's key vector, so the stack set on each XPathContext can
						// resolve them.
						_destXPath.fixupVariables(vsbp.getKeyVector(), vsbp.getKeyVector().size());
						if (_key != null)
							_keyXPath.fixupVariables(vsbp.getKeyVector(), vsbp.getKeyVector().size());
					}
				}
				catch (TransformerException e)
				{		throw new PropertyException(e);			}
			}
			
			private void initSource(PrefixResolver pr, XMLMergeVariableProvider vp, VariableStackByProvider vsbp)
				throws PropertyException
			{
				_sourceXMVP = vp;
				_sourceVSBP = vsbp;
				_sourcePR = pr;
				
				try
				{
					_sourceXPath = new XPath(_sourcePath, null, pr, XPath.SELECT, null);
					if (vsbp != null)
						_sourceXPath.fixupVariables(vsbp.getKeyVector(), vsbp.getKeyVector().size());
				}
				catch (TransformerException e)
				{		throw new PropertyException(e);			}
			}

			/**
			 * _key가 null이 아닌 경우 XPath 호출로 획득한 key 문자열을 설정한다.
			 */
			public void setKeyValue(String value)
			{
				// Has an effect only after initSource has run for this entry; before that the
				// value is dropped.
				if (_sourceXMVP != null)
					_sourceXMVP.setKeyValue(value);
			}
			
			/**
			 * Dest XPath 획득
			 */
			public NodeList selectDestNodes(Node context)
				throws PropertyException
			{
				try
				{
					// A new XPathContext per call, with the dest variable stack attached so $KEY
					// and the scope maps resolve.
					XPathContext xpathContext = new XPathContext();
		    		if (_destVSBP != null)
						xpathContext.setVarStack(_destVSBP);
		    		
					XObject ret = _destXPath.execute(xpathContext, context, _destPR);
					// nodelist() throws TransformerException when the result is a number, string
					// or boolean, which surfaces here as PropertyException.
					return ret.nodelist();
				}
	            catch (TransformerException e)
	            {	throw new PropertyException(e);	}
            }
			
			/**
			 * Key XPath 획득
			 */
            public String selectKeyString(Node context)
				throws PropertyException
			{
				try
				{
					XPathContext xpathContext = new XPathContext();
		    		if (_destVSBP != null)
						xpathContext.setVarStack(_destVSBP);
	
					XObject ret = _keyXPath.execute(xpathContext, context, _destPR);
					// str() converts any result type, so the key may be a number or boolean
					// expression as well as a node selection.
					return ret.str();
				}
	            catch (TransformerException e)
	            {	throw new PropertyException(e);	}
            }
            
            /**
			 * Source XPath 실행
			 */
			private XObject selectSource(Node context) throws TransformerException
			{
				XPathContext xpathContext = new XPathContext();
	    		if (_sourceVSBP != null)
					xpathContext.setVarStack(_sourceVSBP); 		
				return _sourceXPath.execute(xpathContext, context, _sourcePR);
			}
            
            /**
             * 반환 노드리스트 -> Dest에 merge할 Source
             */
            public NodeList selectSourceNodes(Node context)
				throws PropertyException
			{
            	XObject ret = null;
				try
				{
					ret = selectSource(context);
					return ret.nodelist();
				}
	            catch (TransformerException e)
	            {
	            	// ret is null only when evaluation itself failed; otherwise the exception came
	            	// from nodelist() on a result that is not a node-set.
	            	if (ret == null)
	            		throw new PropertyException(e);
	            	
	            	// 노드셋이 아닌 결과는 문자열 텍스트 노드로 반환
	            	String text = ret.str();
	            	// Example: SourcePath "count(item)" over three items gives 3, returned as one
	            	// text node "3" created in the source document, which getSourceNodes then
	            	// imports.
	            	NodeListImpl list = new NodeListImpl();
	            	list.add(context.getOwnerDocument().createTextNode(text));	            	
	            	return list;
	            }
            }

            /**
             * 반환 문자열 -> Dest에 merge할 Source 
             */
			public String selectSourceString(Node context)
				throws PropertyException
			{
            	// Evaluation errors are wrapped as PropertyException.
            	try
            	{ return selectSource(context).str(); }
	            catch (TransformerException e)
	            { throw new PropertyException(e);	}
            }   	
		}
	}

	/**
	 * $KEY 변수를 함께 제공하는 VariableProvider
	 */
	private static class XMLMergeVariableProvider
		extends VariableProviderByMapable
	{
		private static final String VARIABLE_KEY
			= "KEY";
		
		/**
		 * Value behind $KEY; the constructor also adds the unqualified name KEY to the inherited
		 * _list next to the mapped variables.
		 */
		private Value _key;
		public XMLMergeVariableProvider()
		{
			_key = new Value(Value.TYPE_STRING);
			_list.add(new QName(null, VARIABLE_KEY));
		}

		public void setKeyValue(String value)
		{	_key.setValue(value);	}
		public String getKeyValue()
		{	return _key.isNull()?null:_key.strValue();	}

		/**
		 * The same _key instance is returned on each lookup, so setKeyValue changes what later
		 * lookups see; qualified names and all other names fall through to the mapped scopes.
		 */
		public Value getValue(QName qname)
		{
			if ((qname.getNamespaceURI() == null)&&
				(VARIABLE_KEY.equals(qname.getLocalName())))
				return _key;
			return super.getValue(qname);
		}
	}
}
