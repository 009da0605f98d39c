package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.util.IPEXAlgorithm;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Path;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One stylesheet module: its documents, match and named templates, top-level variables, space
 * rules, aliases, keys, decimal formats, attribute sets and output. Every lookup checks this
 * module first, then the imported modules in list order.
 */
class Stylesheet
{
	/** 스타일시트가 포함하고 있는 문서 리스트 */
	private ArrayList<Document> _listDocument;
	/** 스타일시트가 임포트한 스타일시트 목록 (나중에 임포트된 것이 앞에 온다) */
	private ArrayList<Stylesheet> _listImportedStylesheet;

	/** 스타일시트에 정의된 템플릿. 우선순위가 높은 것이 앞에 온다.
	 * 우선순위가 같을 경우 나중에 추가된 것이 앞에 온다. */
	private ArrayList<TemplateHolder> _listTemplate;
	/** 캐쉬된 템플릿. 노드타입과 xsl:template 의 match 속성에서 지정되는 이름으로 key 를 구성한다 
	 * 캐쉬되는(xsl:template 의 match 속성이) 노드타입은 다음과 같다.
	 * NODE_ELEMENT : 요소이름을 구성한다
	 * NODE_ATTR : 속성이름을 구성한다
	 * NODE_COMMENT : 주석에서는 이름이 필요없지만, 넘기기 위해 아무것도 담지 않는 이름을 만든다
	 * NODE_PI : 처리 지시자에서는 이름이 필요없지만, 넘기기 위해 아무것도 담지 않는 이름을 만든다
	 * NODE_TEXT : 텍스트에서는 이름이 필요없지만, 넘기기 위해 아무것도 담지 않는 이름을 만든다
	 * NODE_DOCUMENT : 문서에서는 이름이 필요없지만, 넘기기 위해 아무것도 담지 않는 이름을 만든다 */
	private TreeMap<Pair,ArrayList<TemplateHolder>> _mapTemplateCache;
	/** 이름이 부여된 템플릿 */
	private ArrayList<Pair> _mapNamedTemplate;

	/** 스타일시트 최상위에 정의되는 변수 */
	private TopLevelVariableHolder _variableHolder = new TopLevelVariableHolder();

	/** 공백을 확인할 xsl:strip-space와 xsl:preserve-space 엘리먼트 TML */
	private ArrayList<Space> _listSpace;

	/** Namespace alias 들 */
	private TreeMap<String,String> _mapNSAlias;
	/** Key 들 */
	private TreeMap<Name,ArrayList<Key> > _mapKey;
	/** Number format 들 */
	private TreeMap<Name,DecimalFormatSymbols> _mapDecimalFormat;
	private TreeMap<Name,AttributeSet> _mapAttributeSet;
	/** 결과 문서 속성들 */
	private Output _output;

	class TemplateHolder
	{
		TemplateHolder(Template template, Path path, Name mode, double dPriority, int nOrder)
		{
			_template = template;
			_path = path;
			_dPriority = dPriority;
			_nOrder = nOrder;
		}
		Template getTemplate() { return _template; }
		Path getPath() { return _path; }
		double getPriority() { return _dPriority; }
		int getOrder() { return _nOrder; }
		boolean match(Name mode, Context context) throws XPathException
		{
			// 모드가 일치하는지 확인한다
			if (_template.isDefault() || _template.getMode().equals(mode))
			{
			}
			else
			{
				// 현재모드와 여기서 발동되는 모드가 맞아야 한다
				return false;
			}
			// The pattern's prefixes and base URI resolve against the template element, and this
			// changes the shared context passed in.
			context.setNamespaceProvider(_template.getElement());
			context.setBaseURIProvider(_template.getElement());
			return _path.match(context);
		}
		private Template _template;
		private Path _path;
		/** 우선순위 */
		private double _dPriority;
		/** 추가된 순서. 우선순위가 같으면 나중에 추가된 것이 우선한다 */
		private int _nOrder;
	}
	/**
	 * Sorts higher priority first and, for equal priority, higher order first. Example: (p1,o1),
	 * (p0.5,o3), (p0.5,o0).
	 */
	class TemplateHolderComp implements Comparator<TemplateHolder>
	{
		public int compare(TemplateHolder pLhs, TemplateHolder pRhs)
		{	// 우선순위가 높고 순서가 늦을수록 우선한다
			if (pLhs.getPriority() < pRhs.getPriority())
				return 1;
			if (pRhs.getPriority() < pLhs.getPriority())
				return -1;
			if (pLhs.getOrder() < pRhs.getOrder())
				return 1;
			if (pRhs.getOrder() < pLhs.getOrder())
				return -1;
			return 0;
		}
	}
	class TemplateCacheComp implements Comparator<Pair>
	{
		public int compare(Pair lhs, Pair rhs)
		{
			if ((Integer)lhs.first < (Integer)rhs.first) return -1;
			if ((Integer)lhs.first > (Integer)rhs.first) return 1;
			if ((Integer)lhs.first == Node.ELEMENT_NODE || (Integer)lhs.first == Node.ATTRIBUTE_NODE) return ((Name)lhs.second).compareTo((Name)rhs.second);
			return 1;
		}
	}
	class SpaceComp implements Comparator<Space>
	{
		public int compare(Space pLhs, Space pRhs)
		{	// 우선순위가 높고 순서가 늦을수록 우선한다
			if (pLhs.getPriority() < pRhs.getPriority())
				return 1;
			if (pRhs.getPriority() < pLhs.getPriority())
				return -1;
			if (pLhs.getOrder() < pRhs.getOrder())
				return 1;
			if (pRhs.getOrder() < pLhs.getOrder())
				return -1;
			return 0;
		}
	}

	public Stylesheet(Document doc)
	{
		_listDocument = new ArrayList<Document>();
		_listImportedStylesheet = new ArrayList<Stylesheet>();
		_listTemplate = new ArrayList<TemplateHolder>();
		_mapTemplateCache = new TreeMap<Pair,ArrayList<TemplateHolder>>();
		_mapNamedTemplate = new ArrayList<Pair>();
		_listSpace = new ArrayList<Space>();
		_mapNSAlias = new TreeMap<String,String>();
		_mapKey = new TreeMap<Name,ArrayList<Key> >();
		_mapDecimalFormat = new TreeMap<Name,DecimalFormatSymbols>();
		_mapAttributeSet = new TreeMap<Name,AttributeSet>();
		_output = null;
		if (doc != null)
			_listDocument.add(doc);
	}

	public void addDocument(Document doc)
	{
		_listDocument.add(doc);
	}

	public void addImportedStylesheet(Stylesheet stylesheet)
	{
		// Inserting at the front makes the most recently imported stylesheet the first one
		// searched.
		_listImportedStylesheet.add(0, stylesheet);
	}
	public void addTemplate(Path path, Name mode, double dPriority, Template template)
	{
		// The order value is the count of earlier additions, so it is unique and increases.
		// Inserting at the lower bound keeps the list sorted by TemplateHolderComp.
		TemplateHolder h = new TemplateHolder(template, path, mode, dPriority, _listTemplate.size());
		int index = IPEXAlgorithm.lowerBound(_listTemplate, h, new TemplateHolderComp());
		_listTemplate.add(index, h);
	}

	/**
	 * Linear search by name. The first definition is kept, and false means the name was already
	 * registered.
	 */
	public boolean addNamedTemplate(Name name, Template template)
	{
		int nIndex = 0;
		for (; nIndex != _mapNamedTemplate.size() && !((Name) _mapNamedTemplate.get(nIndex).first).equals(name); nIndex++)
		{
		}
		if (nIndex == _mapNamedTemplate.size())
		{
			_mapNamedTemplate.add(new Pair(name, template));
			return true;
		}
		else
		{
			return false;
		}
	}

	public InstructionHolder getVariableHolder()
	{
		return _variableHolder;
	}
	public void addSpace(Space space)
	{
		// Space rules follow the same ordering as templates, so getSpace takes the first match.
		space.setOrder(_listSpace.size());
		int index = IPEXAlgorithm.lowerBound(_listSpace, space, new SpaceComp());
		_listSpace.add(index, space);
	}
	/**
	 * 네임스페이스 엘리어스를 추가한다
	 * return 기존 키값과 중복 : false
	 */
	public boolean addNamespaceAlias(String strStylesheetURI, String strResultURI)
	{
		// The first alias for a stylesheet URI wins.
		if (_mapNSAlias.containsKey(strStylesheetURI))
		{
			return false;
		}
		_mapNSAlias.put(strStylesheetURI, strResultURI);
		return true;
	}
	/**
	 * key 를 이름과 연합하여 추가한다
	 */
	public void addKey(Name name, Key key)
	{
		ArrayList<Key> arKey = _mapKey.get(name);
		if (arKey != null)
		{
		}
		else
		{
			arKey = new ArrayList<Key>();
			_mapKey.put(name, arKey);
		}
		// Keys with the same name accumulate rather than replace.
		arKey.add(key);
	}
	/**
	 * Decimal Format 을 이름과 연합하여 추가한다
	 */
	public void addDecimalFormat(Name name, DecimalFormatSymbols decimalFormatSymbols)
	{
		if (_mapDecimalFormat.containsKey(name))
		{	// 기존 이름에 대한 기존 Format 이 존재할 경우 패스
		}
		else
		{	// 처음 정의된 포맷을 등록한다
			_mapDecimalFormat.put(name, decimalFormatSymbols);
		}
	}
	/**
	 * Returns the set already registered under this name and leaves it in place. Returns null when
	 * the new set was stored.
	 */
	public AttributeSet addAttributeSet(Name name, AttributeSet attributeSet)
	{
		AttributeSet attrset = _mapAttributeSet.get(name);
		if (attrset != null)
		{
			return attrset;
		}
		_mapAttributeSet.put(name, attributeSet);
		return null;
	}
	/**
	 * Only the first Output is kept. A non-null return value means the argument was ignored.
	 */
	public Output addOutput(Output output)
	{
		Output outputOld = _output;
		if (outputOld == null)
		{
			_output = output;
		}
		return outputOld;
	}
	/**
	 * 가져온 스타일시트의 속성 결과정보를 병합한다
	 */
	public Output mergeOutput()
	{
		if (_output == null)
		{	// 임포트된 스타일시트가 없으면 널이 된다
			if (!_listImportedStylesheet.isEmpty())
			{
				_output = new Output();
			}
		}
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			Output output = _listImportedStylesheet.get(i).mergeOutput();
			if (output == null)
			{	// NOP
			}
			else
			{
				_output.merge(output, null, false);
			}
		}
		return _output;
	}
	/**
	 * Must run after every addTemplate call, because later additions never reach the cache. The
	 * first pass creates a list for each concrete node type and name. The second pass fills the
	 * lists, so a wildcard template is added to every list, including lists for keys met later in
	 * the loop. Iterating in _listTemplate order keeps each cached list in priority order.
	 */
	public void postCreate()
	{
		for (int t = 0; t != _listTemplate.size(); t++)
		{
			TemplateHolder pHolder = _listTemplate.get(t);
			Path pth = pHolder.getPath();
			short nNodeType = pth.getMatchNodeType();
			if (nNodeType == Node.COMMENT_NODE
					|| nNodeType == Node.DOCUMENT_NODE
					|| nNodeType == Node.PROCESSING_INSTRUCTION_NODE
					|| nNodeType == Node.TEXT_NODE)
			{
				// Comment, PI, text and document templates are keyed by an empty Name, the same
				// key getMatchedTemplate builds for those node types.
				Name name = new Name();
				Pair pairKey = new Pair(Integer.valueOf(nNodeType), name);
				if (!_mapTemplateCache.containsKey(pairKey))
					_mapTemplateCache.put(pairKey, new ArrayList<TemplateHolder>());
			}
			else if (nNodeType == Node.ELEMENT_NODE || nNodeType == Node.ATTRIBUTE_NODE)
			{
				Name pName = pth.getMatchName();
				// An empty local name applies to every name, so it gets no key of its own.
				if (pName.second == null || ((String) pName.second).length() == 0)
				{	// 이름 정보가 없으면 모든 이름에 적용된다
				}
				else
				{
					Pair pairKey = new Pair(Integer.valueOf(nNodeType), pName);
					if (!_mapTemplateCache.containsKey(pairKey))
						_mapTemplateCache.put(pairKey, new ArrayList<TemplateHolder>());
				}
			}
			else
			{	// 의미있는 타입의 노드에 한해서 체크한다
			}
		}
		for (int t = 0; t != _listTemplate.size(); t++)
		{
			TemplateHolder pHolder = _listTemplate.get(t);
			Path pth = pHolder.getPath();
			ArrayList<TemplateHolder> arTemplate = null;
			short nNodeType = pth.getMatchNodeType();
			if (nNodeType == Node.COMMENT_NODE
					|| nNodeType == Node.DOCUMENT_NODE
					|| nNodeType == Node.PROCESSING_INSTRUCTION_NODE
					|| nNodeType == Node.TEXT_NODE)
			{
				Name pName = new Name();
				arTemplate = _mapTemplateCache.get(new Pair(Integer.valueOf(nNodeType), pName));
			}
			else if (nNodeType == Node.ELEMENT_NODE || nNodeType == Node.ATTRIBUTE_NODE)
			{
				Name pName = pth.getMatchName();
				if (pName.second == null || ((String) pName.second).length() == 0)
				{	// 이름 정보가 없으면 모든 이름에 적용된다
				}
				else
				{
					arTemplate = _mapTemplateCache.get(new Pair(Integer.valueOf(nNodeType), pName));
				}
			}
			else
			{	// 의미있는 타입의 노드에 한해서 체크한다
			}
			if (arTemplate != null)
			{
				arTemplate.add(pHolder);
			}
			else
			{	// 캐쉬 키에 해당하지 않는 템플릿은 모든 캐쉬 목록에 추가한다
				// Templates that match a wildcard or another node type are added to every cached
				// list, so a cache hit never misses them.
				Iterator<ArrayList<TemplateHolder>> it = _mapTemplateCache.values().iterator();
				while (it.hasNext())
				{
					it.next().add(pHolder);
				}
			}
		}
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			_listImportedStylesheet.get(i).postCreate();
		}
	}
	public boolean isDefault()
	{
		return false;
	}
	/**
	 * 현재 노드에 맞는 템플릿을 현재 스타일시트와 임포트된 스타일시트에서 찾는다
	 */
	public Template getMatchedTemplate(ProcessContext context, boolean bImportedOnly) throws XSLTException
	{	// 현재 스타일시트에서 검색
		if (!bImportedOnly)
		{
			Node node = context.getNode();
			short nNodeType = node.getNodeType();
			Name name = new Name();
			if (nNodeType == Node.ELEMENT_NODE)
			{
				name.first = ((ElementImpl)node).getNamespaceURIBuffer();
				name.second = ((ElementImpl)node).getLocalName();
			}
			else if (nNodeType == Node.ATTRIBUTE_NODE)
			{
				name.first = ((AttrImpl)node).getNamespaceURIBuffer();
				name.second = ((AttrImpl)node).getLocalName();
			}

			// If no cache list exists for this node, all templates are scanned. Example: an
			// element whose name no pattern names, or a node type the cache does not key.
			ArrayList<TemplateHolder> arTemplate = _mapTemplateCache.get(new Pair(Integer.valueOf(nNodeType),name));
			if (arTemplate == null) arTemplate = _listTemplate;

			TemplateHolder pthMatch = null;
			int i = 0;
			{
				Context c = null;
				try
				{
					ProcessVariableBindingProvider variable = new ProcessVariableBindingProvider(context);
					XSLTFunctionProvider function = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
					ProcessKeyProvider key = new ProcessKeyProvider(context);
					c = new Context(context.getNode(), context.getSize(), context.getPosition(), null, null, variable, function, key, null, context.getContextCache());

					// If flag bit 2 is clear, the first match in list order wins. If it is set,
					// every holder with the same priority as the first match is also tested, so a
					// conflicting template is reported.
					if ((context.getFlags() & 2) == 0)
					{	// 우선순위가 가장 높은 TML Template 하나만 실행한다
						while (i != arTemplate.size() && pthMatch == null)
						{
							if (arTemplate.get(i).match(context.getMode(), c))
							{
								pthMatch = arTemplate.get(i);
								// 조회가 끝나면 템플릿이 발동된다. 그밖에는 조회하지 않는다.
							}
							++i;
						}
					}
					else
					{	// 우선순위가 같은 다른 템플릿이 함께 걸리는지 확인한다
						double dPriorityMatch = 0;
						// The list is sorted by descending priority, so the loop stops at the
						// first holder with a lower priority than the first match.
						while (i != arTemplate.size() && (pthMatch == null || dPriorityMatch == arTemplate.get(i).getPriority()))
						{
							if (arTemplate.get(i).match(context.getMode(), c))
							{
								if (pthMatch != null)
								{
									// One Template can appear in several holders, so a second
									// match of the same Template is not an ambiguity.
									if (pthMatch.getTemplate() == arTemplate.get(i).getTemplate())
									{	// 중복된 정의가 된다
									}
									else
									{	// 다른 템플릿이 중의적으로 정의되어 발동할 가능성이 있다
										throw new XSLTException((short) 171, arTemplate.get(i).getTemplate().getElement(), context.getNode().getNodeName());
									}
								}
								else
								{	// 첫 발견
									pthMatch = arTemplate.get(i);
									// 우선순위 레벨을 확정한다
									dPriorityMatch = pthMatch.getPriority();
								}
							}
							++i;
						}
					}
				}
				catch (XPathException e)
				{
					// i still points at the holder whose match threw, because i is advanced only
					// after match returns.
					throw new XSLTException((short) 22, arTemplate.get(i).getTemplate().getElement(), arTemplate.get(i).getTemplate().getElement().getAttribute("match"), e);
				}
				finally
				{
					if (c != null)
						c.release();
				}
			}

			if (pthMatch != null)
				return pthMatch.getTemplate();
		}
		// 임포트된 템플릿 목록에서 검색
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			Stylesheet stylesheet = _listImportedStylesheet.get(i);
			// During an imports-only search, imported modules that report isDefault are skipped.
			if (bImportedOnly && stylesheet.isDefault())
			{	// Default 템플릿은 선행되고도 실행되지 않는다
			}
			else
			{
				// false makes the imported module search its own templates, then its own imports.
				Template template = stylesheet.getMatchedTemplate(context, false);
				if (template != null)
				{
					return template;
				}
			}
		}
		return null;
	}
	public Template getNamedTemplate(Name name)
	{	// 현재 스타일시트에서 검색
		int nIndex = 0;
		for (; nIndex != _mapNamedTemplate.size(); nIndex++)
		{
			if (((Name) _mapNamedTemplate.get(nIndex).first).equals(name)) break;
		}
		if (nIndex != _mapNamedTemplate.size())
			return (Template) _mapNamedTemplate.get(nIndex).second;
		// 임포트된 목록에서 검색
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			Template template = _listImportedStylesheet.get(i).getNamedTemplate(name);
			if (template != null)
			{
				return template;
			}
		}
		return null;
	}
	public Value getVariable(Name name, ProcessContext context)
	{	// 현재 스타일시트에서 검색
		Value value = _variableHolder.get(name, context);
		if (value == null)
		{	// 임포트된 스타일시트에서 검색
			for (int i = 0; i != _listImportedStylesheet.size(); i++)
			{
				value = _listImportedStylesheet.get(i).getVariable(name, context);
				if (value != null)
				{
					return value;
				}
			}
			return value;
		}
		return value;
	}
	public boolean isVariableAvailable(Name name)
	{	// 현재 스타일시트에서 검색
		if (_variableHolder.isAvailable(name)) return true;
		// 임포트된 스타일시트에서 검색
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			if (_listImportedStylesheet.get(i).isVariableAvailable(name))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * 이 스타일시트와 임포트된 스타일시트에 정의된 모든 변수 값을 가져온다
	 */
	public void getVariables(TreeMap<Name,Value> mapVariable, ProcessContext context)
	{
		_variableHolder.gets(mapVariable, context);

		// 임포트된 목록에서 검색
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			_listImportedStylesheet.get(i).getVariables(mapVariable, context);
		}
	}
	public boolean isParamAvailable(Name name)
	{	// 현재 스타일시트에서 검색
		if (_variableHolder.isParamAvailable(name)) return true;
		// 임포트된 스타일시트에서 검색
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			if (_listImportedStylesheet.get(i).isParamAvailable(name))
			{
				return true;
			}
		}
		return false;
	}
	/** 엘리먼트에 적용되는 공백 처리 규칙을 조회한다 */
	public Space getSpace(Element elem)
	{	// 현재 스타일시트의 공백 처리 규칙을 조회한다
		Context context = null;
		try {
			// The context holds only the element, with size 1 and position 0. Path errors end the
			// local search and fall through to the imports.
			context = new Context(elem, 1, 0, null, null, null, null, null, null, null);
			for (int i = 0; i != _listSpace.size(); i++)
			{
				Space space = _listSpace.get(i);
				if (space.match(elem, context))
				{
					return space;
				}
			}
		} catch (XPathException e) {
			// 경로 오류는 무시하고 임포트된 스타일시트에서 찾는다
		} finally {
			if (context != null)
				context.release();
		}
		// 스타일시트가 임포트한 스타일시트에서 공백 처리 규칙을 조회한다
		// 임포트하지 않은 같은 레벨에 대해서는 영향을 주지 않는다
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			Space space = _listImportedStylesheet.get(i).getSpace(elem);
			if (space != null)
			{
				return space;
			}
		}

		return null;
	}
	/**
	 * 지정된 네임스페이스에 대한 결과 네임스페이스를 조회한다
	 */
	public Pair getAliasedNamespaceURI(String strNamespaceURI)
	{	// url, alias 여부 : Pair 객체를 리턴함
		// 현재 스타일시트 Alias 가 존재하는지 조회한다
		String str = _mapNSAlias.get(strNamespaceURI);
		if (str != null)
		{
			// The second value is non-null only when an alias was found. Callers and the recursion
			// below test it.
			return new Pair(str,_objTrue);
		}
		else
		{	// 스타일시트가 임포트한 스타일시트에서 네임스페이스 alias 를 조회한다
			for (int i = 0; i != _listImportedStylesheet.size(); i++)
			{
				Pair pair = _listImportedStylesheet.get(i).getAliasedNamespaceURI(strNamespaceURI);
				if (pair.second != null)
				{
					return pair;
				}
			}
		}
		return new Pair(strNamespaceURI,null);
	}
	/**
	 * key 를 조회
	 */
	public void getKey(Name name, ArrayList<Key> vecKey)
	{
		// Keys from this module come first, followed by keys from all imports, depth first.
		ArrayList<Key> arKey = _mapKey.get(name);
		if (arKey != null)
		{
			vecKey.addAll(arKey);
		}
		// 현재 스타일시트와 임포트한 스타일시트에서 key 를 찾는다
		// 임포트하는 스타일시트에 대해서는 영향을 주지 않는다
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			_listImportedStylesheet.get(i).getKey(name, vecKey);
		}
	}
	/**
	 * Decimal Format 을 조회
	 */
	public DecimalFormatSymbols getDecimalFormat(Name name)
	{
		DecimalFormatSymbols decimalFormatSymbols = _mapDecimalFormat.get(name);
		if (decimalFormatSymbols != null)
		{
			return decimalFormatSymbols;
		}
		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			decimalFormatSymbols = _listImportedStylesheet.get(i).getDecimalFormat(name);
			if (decimalFormatSymbols != null)
			{
				return decimalFormatSymbols;
			}
		}
		return null;
	}

	/**
	 * attribute-set 을 조회 추가된 attribute 이 없으면 false
	 */
	public boolean getAttributeSet(Name name, ArrayList<AttributeSet> vecAttributeSet)
	{
		// Collects sets from every level, with this module first. Returns true only if this call
		// added at least one.
		int nAttributeSet = vecAttributeSet.size();
		
		AttributeSet attributeSet = _mapAttributeSet.get(name);
		if (attributeSet != null)
		{
			vecAttributeSet.add(attributeSet);
		}

		for (int i = 0; i != _listImportedStylesheet.size(); i++)
		{
			_listImportedStylesheet.get(i).getAttributeSet(name, vecAttributeSet);
		}

		return nAttributeSet != vecAttributeSet.size();
	}

	/**
	 * 결과 문서 속성을 반환한다
	 */
	public Output getOutput()
	{
		return _output;
	}
	/**
	 * 임포트된 스타일시트 개수
	 */
	public int getImportedStylesheetCount()
	{
		return _listImportedStylesheet.size();
	}
	/**
	 * 임포트된 스타일시트
	 */
	public Stylesheet getImportedStylesheet(int index)
	{
		// An index past the end returns null.
		return index < _listImportedStylesheet.size() ? _listImportedStylesheet.get(index) : null;
	}
	/**
	 * 템플릿 개수
	 */
	public int getTemplateCount()
	{
		// Counts distinct Template objects, since one template may hold several holders.
		int nCount = 0;
		HashSet<Template> set = new HashSet<Template>();
		for (int i = 0; i != _listTemplate.size(); i++)
		{
			if (set.add(_listTemplate.get(i).getTemplate()))
			{
				nCount++;
			}
		}
		return nCount;
	}
	/**
	 * 템플릿 획득
	 */
	public Template getTemplate(int index)
	{
		// The index follows the same distinct, priority-ordered sequence used by getTemplateCount.
		int nCount = 0;
		HashSet<Template> set = new HashSet<Template>();
		for (int i = 0; i != _listTemplate.size(); i++)
		{
			TemplateHolder holder = _listTemplate.get(i);
			if (set.add(holder.getTemplate()))
			{
				if (nCount == index)
					return holder.getTemplate();
				nCount++;
			}
		}
		return null;
	}
	static final Object _objTrue = Boolean.TRUE;
}
