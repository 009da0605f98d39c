/*
 * Builds the definition document for one mapper Function. Under a FunctionDefine root it adds an
 * xmf element holding the engine's Function entry (class, license, properties) and an mfc element
 * holding a FlowBuilder FunctionTab entry, each repeated once more per requested language with a
 * lang attribute. createXMF reads the function's property list once into _properties, and
 * createMFC only reuses that list, so every xmf must be built before any mfc, the order the
 * constructor follows. main and execute instantiate a Function class by name and write its
 * document to a file.
 */
package com.pelvonia.asteria.flowengine2.tool;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.PropertyInfo;
import com.pelvonia.asteria.flowlibrary2.mapper.SubFunction;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 機能定義をあらわすファイルです。
 * 
 * XMFとは、機能定義 XML ファイルの拡張子です。
 */
public class FunctionDefine extends DefineBase
{
	/** ルート要素の要素名 */
	public static final String E_FUNCTION_DEFINE = "FunctionDefine";

	/** コンテンツ要素の要素名 */
	public static final String E_XMF = "xmf";

	/** コンテンツ要素の要素名 */
	public static final String E_MFC = "mfc";

	/** ツリー要素の要素名 */
	public static final String E_FUNCTIONTAB = "FunctionTab";

	/** ツリー内機能要素の要素名 */
	public static final String E_FUNCTION = "Function";


	/** 機能メソッド名属性の属性名 */
	private static final String A_METHOD =	"method";

	/** 入力ピン数属性の属性名 */
	private static final String A_INPUT_COUNT =		"inputCount";

	/** 出力ピン数属性の属性名 */
	private static final String A_OUTPUT_COUNT =	"outputCount";



	/**
	 * 何らかのファイルから、機能定義情報を構築します。
	 */
	public FunctionDefine(File file) throws IOException, ProcessorException
	{
		super(file);
	}

	/**
	 * 何らかのリソースから、機能定義情報を構築します。
	 */
	public FunctionDefine(String url) throws IOException, ProcessorException
	{
		super(url);
	}


	/**
	 * Builds only the two unlabeled elements, one xmf and one mfc, with no language copies.
	 */
	public FunctionDefine(Function f)
	{
		this(f, null);
	}

	/**
	 * With langs {"ja"} the root gets four children in this order: xmf, xmf lang="ja", mfc, mfc
	 * lang="ja". With null langs it gets only the first xmf and first mfc. All xmf come first
	 * because createMFC reads the property list that the first createXMF call stores.
	 */
	public FunctionDefine(Function f, String[] langs)
	{
		Element root = _doc.createElement(E_FUNCTION_DEFINE);
		_doc.appendChild(root);

		Element xmf = _doc.createElement(E_XMF);
		createXMF(f, xmf);
		root.appendChild(xmf);
		if( langs!=null )
		{
			for(int i=0;i<langs.length;++i)
			{
				xmf = _doc.createElement(E_XMF);
				xmf.setAttribute("lang", langs[i]);
				createXMF(f, xmf);
				root.appendChild(xmf);
			}
		}

		Element mfc = _doc.createElement(E_MFC);
		createMFC(f, mfc);
		root.appendChild(mfc);
		if( langs!=null )
		{
			for(int i=0;i<langs.length;++i)
			{
				mfc = _doc.createElement(E_MFC);
				mfc.setAttribute("lang", langs[i]);
				createMFC(f, mfc);
				root.appendChild(mfc);
			}
		}
	}

	/**
	 * 指定された言語の xmf 接続定義要素を取り出します。
	 */
	public Element getXMF(String locale)
	{
		// Both getters delegate to the base class's lookup by element name and locale.
		return getElement(E_XMF, locale);
	}

	/**
	 * 指定された言語の mfc 接続定義要素を取り出します。
	 */
	public Element getMFC(String locale)
	{
		return getElement(E_MFC, locale);
	}



	/** the function's properties, as read for the first xmf */
	private List<PropertyInfo> _properties;

	/**
	 * Each call appends one new Function element to xmf: its name, an optional requiredLicense,
	 * the implementing class name as Class text, then one Property per distinct property name,
	 * then the designer's merged elements.
	 */
	private void createXMF(Function f, Element xmf)
	{
		Element func = _doc.createElement(E_FUNCTION);
		func.setAttribute("name", f.getFunctionName());
		// The engine skips an entry whose required license is not in force.
		if( f.getLicenseStr()!=null ) func.setAttribute("requiredLicense", f.getLicenseStr());
		xmf.appendChild(func);

		Element clazz = _doc.createElement("Class");
		DOMUtil.setChildText(clazz, f.getClass().getName());
		func.appendChild(clazz);

		// the designer's Property elements, as for components: type, required, default value (the
		// function's list as first read: each getPropertyListEx registers the properties again)
		if( _properties==null )
		{
			List<PropertyInfo> list = f.getPropertyListEx();
			// The list is copied so later calls see it as first read. A null list becomes empty,
			// which keeps _properties non-null and stops later calls from asking the function
			// again.
			_properties = list==null ? new ArrayList<PropertyInfo>() : new ArrayList<PropertyInfo>(list);
		}
		// Properties are deduplicated by name, so when two PropertyInfo entries share a name only
		// the first one's required flag, type and default are written.
		Set<String> names = new HashSet<String>();
		for( PropertyInfo prop : _properties )
		{
			if( !names.add(prop.getName()) ) continue;
			// SubFunction's marker of an input without a link: the class's own value, which the
			// designer names in the mapping (refProp), not a property of the designer
			if( SubFunction.PROPERTY_NULL.equals(prop.getName()) ) continue;
			Element el = _doc.createElement(E_PROPERTY);
			el.setAttribute(A_NAME, prop.getName());
			if( prop.isRequired() ) el.setAttribute("required", Boolean.TRUE.toString());
			el.setAttribute(A_TYPE, designerType(prop.getType()));
			// The default becomes element text through toString; with no default the element stays
			// empty.
			if( prop.getDefault()!=null ) DOMUtil.setChildText(el, prop.getDefault().toString());
			func.appendChild(el);
		}
		mergeDesignerDefines(func);
	}

	/**
	 * Fills one mfc element with a FlowBuilder FunctionTab holding a single Function entry. The
	 * method attribute repeats the function name, inputCount is fixed at 1 and outputCount at -1
	 * whatever the function's pins, and the Icon property names getShortName(f) plus ".png". The
	 * Property elements follow the list stored by createXMF, skipping the same duplicates and the
	 * SubFunction marker.
	 */
	private void createMFC(Function f, Element mfc)
	{
		mfc.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowbuilder");

		Element funcTab = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", E_FUNCTIONTAB);
		// The tab name is empty for every function, so when MergeDefine merges mfc content by tab
		// name, all such functions land in one shared tab.
		funcTab.setAttribute("name", "");
		mfc.appendChild(funcTab);

		Element func = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", E_FUNCTION);
		func.setAttribute("name", f.getFunctionName());
		func.setAttribute(A_METHOD, f.getFunctionName());
		func.setAttribute("toolTip", "");
		func.setAttribute(A_INPUT_COUNT, "1");
		func.setAttribute(A_OUTPUT_COUNT, "-1");
		funcTab.appendChild(func);

		Element icon = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
		icon.setAttribute("name", "Icon");
		DOMUtil.setChildText(icon, getShortName(f) + ".png");
		func.appendChild(icon);


		// _properties is null here only if createXMF has not yet run on this object; in that case
		// the Function gets no Property elements.
		List<PropertyInfo> list = _properties;
		Set<String> names = new HashSet<String>();
		if( list!=null )
		{
			for(int i=0;i<list.size();++i)
			{
				PropertyInfo prop = list.get(i);
				if( !names.add(prop.getName()) || SubFunction.PROPERTY_NULL.equals(prop.getName()) ) continue;
				Element elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
				elProp.setAttribute("name", prop.getName());
				elProp.setAttribute("category", "Component");
				if( prop.isRequired() )
				{
					elProp.setAttribute("must_have_value", Boolean.TRUE.toString());
				}
				elProp.setAttribute("toolTip", "");

				// プロパティ型のインデックスを FlowBuilder の型名に変換する。
				String type = "string";
				// The type index maps to FlowBuilder types as 1 boolean, 2 int, 3 and 4 double, 5
				// and 6 string; for example index 4 yields "double". Any other index throws
				// IllegalStateException, which escapes the constructor and aborts building the
				// whole document.
				switch( prop.getType().getIndex() )
				{
				case 1:
					type = "boolean";
					break;
				case 2:
					type = "int";
					break;
				case 3:
					type = "double";
					break;
				case 4:
					type = "double";
					break;
				case 5:
					type = "string";
					break;
				case 6:
					type = "string";
					break;
				default:
					throw new IllegalStateException();
				}
				elProp.setAttribute("type", type);

				if( prop.getDefault()!=null )
				{
					DOMUtil.setChildText(elProp, prop.getDefault().toString());
				}


				func.appendChild(elProp);
			}
		}
	}



	/**
	 * 指定されたクラスからxmf の雛形を作ります。
	 */
	public static void main(String[] args) throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, SecurityException, IllegalArgumentException
	{
		// Only the class name is required; the file, encoding and languages are optional and
		// positional.
		if(args.length<1)
		{
			System.err.println("usage: java " + FunctionDefine.class.getName() + " FUNCTIONNAME [FILENAME] [ENCODING]");
			return;
		}

		String cname = args[0];
		File file = null;
		if(args.length>=2)
		{
			file = new File(args[1]);
		}
		String encoding = null;
		if(args.length>=3)
		{
			encoding = args[2];
		}

		// Every argument after the encoding is a language. For "a.Foo Foo.xmf utf-8 en ja", langs
		// becomes {"en","ja"} and replaces the default {"ja"}, so languages can only be given
		// after both a file and an encoding.
		String[] langs = {"ja"};
		if(args.length>3)
		{
			langs = new String[args.length-3];
			System.arraycopy(args, 3, langs, 0, langs.length);
		}
		execute(cname, file, encoding, langs);
	}

	/**
	 * 指定されたクラスからxmf の雛形を作ります。
	 */
	public static void execute(String cname, File file, String encoding, String[] langs) throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, SecurityException, IllegalArgumentException
	{
		if(file==null)
		{
			// The default file is the simple class name plus .xmf in the working directory:
			// "a.b.MyFunc" gives "MyFunc.xmf". For a name without a dot, lastIndexOf returns -1,
			// so the whole name is kept.
			file = new File(cname.substring(cname.lastIndexOf('.')+1) + ".xmf");
		}

		if(encoding==null)
		{
			encoding = "utf-8";
		}

		if(langs==null)
		{
			langs = new String[]{"ja"};
		}

		// asSubclass throws ClassCastException if the class is not a Function, and the class needs
		// an accessible no-argument constructor.
		Class<? extends Function> clazz = Class.forName(cname).asSubclass(Function.class);

		Function f = clazz.getDeclaredConstructor().newInstance();
		FunctionDefine define = new FunctionDefine(f, langs);
		writeDocument(define.getDocument(), file, encoding);
	}

}
