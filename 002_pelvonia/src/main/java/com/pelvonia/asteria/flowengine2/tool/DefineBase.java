package com.pelvonia.asteria.flowengine2.tool;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * define.xsc, define.mfc を自動生成する際のベースになるクラスです。
 */
public abstract class DefineBase
{
    /** define.fbc 名前空間 URI。 */
    public static final String FBC_NSURI = "http://www.pelvonia.com/asteria/flowbuilder";


    /** ドキュメント要素名。 */
    public static final String E_FLOWBUILDER = "FlowBuilder";

    /** ドキュメント要素名。 */
    public static final String E_FLOWEDITOR = "FlowEditor";

    /** ドキュメント要素名。 */
    public static final String E_MAPEDITOR = "MapEditor";

    /** version 属性。 */
    public static final String A_VERSION = "version";


    /** Class 要素名。 */
    protected static final String E_CLASS = "Class";

    /** lang 属性名。 */
    protected static final String A_LANG = "lang";

    protected static final String A_TOOLTIP = "toolTip";
    protected static final String A_NAME = "name";
    protected static final String A_CATEGORY = "category";
    protected static final String A_TYPE = "type";
    protected static final String A_HINTS = "hints";

    protected static final String E_PROPERTY = "Property";
    protected static final String V_ICON = "Icon";
    protected static final String V_COMPONENT = "Component";
    protected static final String A_MUST_HAVE_VALUE = "must_have_value";

    protected static final String V_BOOLEAN = "boolean";
    protected static final String V_INT = "int";
    protected static final String V_DOUBLE = "double";
    protected static final String V_STRING = "string";
    protected static final String V_CHOICE = "choice";
    protected static final String V_EDITABLE_CHOICE = "editableChoice";


    /** Document。 */
    protected Document _doc = null;

    /** The designer's elements of the components and functions, by element name and name. */
    private static final Map<String, List<Element>> DESIGNER = new HashMap<String, List<Element>>();


    //--------------------------------------------------------------------------


    /**
     * ファイルからデータを読み込む場合のコンストラクタです。
     */
    public DefineBase( File file )
    throws IOException, ProcessorException
    {
        DOMUtil dom = DOMUtil.newInstance();
        _doc = dom.parse( file );
    }

    /**
     * URL からデータを読み込む場合のコンストラクタです。
     */
    public DefineBase( String url )
    throws IOException, ProcessorException
    {
        DOMUtil dom = DOMUtil.newInstance();
        _doc = dom.parse( url );
    }

    /**
     * ドキュメントを自分で作成する場合のコンストラクタです。
     */
    public DefineBase()
    {
        // The generating constructors of subclasses rely on this implicitly and add their root
        // element to this empty document.
        DOMUtil dom = DOMUtil.newInstance();
        _doc = dom.createDocument();
    }


    //--------------------------------------------------------------------------


    /**
     * ドキュメントを取得します。
     */
    public Document getDocument()
    {
        return _doc;
    }


    /**
     * 指定された言語の要素を取得します。
     * ただし、指定されたロケール名の要素がない場合は、無指定の要素を取得します。
     * @param name 要素名
     * @param locale ロケール名
     */
    protected Element getElement( String name, String locale )
    {
        // Only direct children of the document element are scanned. An exact lang match is
        // returned at once. Otherwise the result is the last matching element whose lang attribute
        // is empty or absent, or null if there is none. A null locale never matches exactly, so it
        // always gets the fallback.
        Element root = _doc.getDocumentElement();
        Node node = root.getFirstChild();
        Element ret = null;
        for( ; node != null; node = node.getNextSibling() )
        {
            if( (node.getNodeType() == Node.ELEMENT_NODE) &&
                (node.getLocalName().equals( name )) )
            {
                Element el = (Element)node;
                String lang = el.getAttribute( A_LANG );
                if( lang.equals( locale ) )
                {
                    return el;
                }
                if( lang.length() == 0 )
                {
                    ret = el;
                }
            }
        }
        return ret;
    }


    //--------------------------------------------------------------------------


    /**
     * Object のクラス名から、パッケージ名を除いた部分を取得します。
     */
    protected static String getShortName( Object o )
    {
        String cname = o.getClass().getName();
        // Keeps the text after the last dot, e.g. a.b.Foo gives Foo. Without a dot the whole name
        // is kept.
        return cname.substring( cname.lastIndexOf( '.' ) + 1 );
    }


    //--------------------------------------------------------------------------


    /**
     * Document を UTF-8 として指定ファイルに保存します。
     */
    protected static void writeDocument( Document doc, File file )
    throws IOException
    {
        writeDocument( doc, file, "utf-8" );
    }

    /**
     * Document を指定された文字コードで指定ファイルに保存します。
     */
    protected static void writeDocument( Document doc, File file, String encoding )
    throws IOException
    {
        OutputStreamByFile os = new OutputStreamByFile( file, encoding );
        XMLWriter writer = new XMLWriter( os );
        writer.setIndent( true );
        writer.setCharRefDec( true );
        // The stream is closed even when writing fails.
        try
        {
            writer.write( doc );
        }
        finally
        {
            os.close();
        }
    }

    //--------------------------------------------------------------------------


    /**
     * The designer's property type of a value type (a type its property factory knows): boolean,
     * int, double or decimal, else string.
     */
    protected static String designerType( Value.Type type )
    {
        switch( type.getIndex() )
        {
            case Value.IDX_BOOLEAN : return V_BOOLEAN;
            case Value.IDX_INTEGER : return V_INT;
            case Value.IDX_DOUBLE  : return V_DOUBLE;
            case Value.IDX_DECIMAL : return "decimal";
            default: return V_STRING;
        }
    }

    /**
     * Reads the designer's elements that the classes cannot tell: each *.xsc, *.xmf and *.xcn file
     * of the folder, in the order of their names, holds Component, Function and Connection elements
     * (as in ComponentDefine.xconf, FunctionDefine.xconf and ConnectionDefine.xconf), each merged
     * into the generated element of its name. A missing folder gives none.
     */
    public static void readDesignerDefines( File dir )
    throws IOException, ProcessorException
    {
        File[] files = dir.listFiles( ( d, n ) -> n.endsWith( ".xsc" ) || n.endsWith( ".xmf" ) || n.endsWith( ".xcn" ) );
        if( files == null ) return;
        Arrays.sort( files );
        for( File file : files )
        {
            DOMUtil dom = DOMUtil.newInstance();
            dom.setIgnoreWhitespace( true );
            Element root = dom.parse( file ).getDocumentElement();
            for( Node node = root.getFirstChild(); node != null; node = node.getNextSibling() )
            {
                if( node.getNodeType() != Node.ELEMENT_NODE ) continue;
                String key = node.getLocalName() + ":" + ((Element)node).getAttribute( A_NAME );
                List<Element> list = DESIGNER.get( key );
                if( list == null ) DESIGNER.put( key, list = new ArrayList<Element>() );
                list.add( (Element)node );
            }
        }
    }

    /**
     * Merges the designer's elements of the generated element's name into it: their attributes
     * are set on it; a Property of a name that it has, and an Input (an Output of the same state)
     * where it has one, takes the given attributes, and the given content where there is any; a
     * field list (Category) of a name that it has is merged the same
     * way, its columns as the Property elements (given as an AdditionalProp, the designer's class
     * of the list, it becomes one); every other element is added at its end.
     */
    protected void mergeDesignerDefines( Element target )
    {
        List<Element> list = DESIGNER.get( target.getTagName() + ":" + target.getAttribute( A_NAME ) );
        if( list == null ) return;
        for( Element src : list ) merge( src, target );
    }

    private void merge( Element src, Element target )
    {
        copyAttributes( src, target );
        for( Node node = src.getFirstChild(); node != null; node = node.getNextSibling() )
        {
            if( node.getNodeType() != Node.ELEMENT_NODE ) continue;
            Element el = (Element)node;
            Element prop = findMerged( target, el );
            if( prop == null )
            {
                target.appendChild( copy( el ) );
                continue;
            }
            if( isList( el.getLocalName() ) )
            {
                if( !prop.getTagName().equals( el.getLocalName() ) )
                {
                    Element renamed = _doc.createElement( el.getLocalName() );
                    copyAttributes( prop, renamed );
                    while( prop.getFirstChild() != null ) renamed.appendChild( prop.getFirstChild() );
                    target.replaceChild( renamed, prop );
                    prop = renamed;
                }
                merge( el, prop );
                continue;
            }
            copyAttributes( el, prop );
            if( el.hasChildNodes() )
            {
                while( prop.getFirstChild() != null ) prop.removeChild( prop.getFirstChild() );
                Element c = copy( el );
                while( c.getFirstChild() != null ) prop.appendChild( c.getFirstChild() );
            }
        }
    }

    /**
     * The generated element that the designer's element merges into, the last of them: a Property
     * of its name, a field list (Category or AdditionalProp) of its name, or the one entrance and
     * the exit of the same state (defineStream: the component defines its input's fields;
     * streamPassThrough: the exit passes its input on); none for any other element.
     */
    private static Element findMerged( Element target, Element el )
    {
        String kind = el.getLocalName();
        boolean connector = kind.equals( "Input" ) || kind.equals( "Output" );
        if( !connector && !kind.equals( E_PROPERTY ) && !isList( kind ) ) return null;
        String key = connector ? "state" : A_NAME;
        Element ret = null;
        for( Node n = target.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            boolean same = isList( kind ) ? isList( n.getNodeName() ) : kind.equals( n.getNodeName() );
            if( same && ((Element)n).getAttribute( key ).equals( el.getAttribute( key ) ) ) ret = (Element)n;
        }
        return ret;
    }

    private static boolean isList( String name )
    {
        return "Category".equals( name ) || "AdditionalProp".equals( name );
    }

    private static void copyAttributes( Element src, Element target )
    {
        NamedNodeMap attrs = src.getAttributes();
        for( int i = 0; i < attrs.getLength(); ++i )
        {
            Attr a = (Attr)attrs.item( i );
            if( !a.getName().startsWith( "xmlns" ) ) target.setAttribute( a.getName(), a.getValue() );
        }
    }

    /** A copy in this document, without the namespace of the designer's file */
    private Element copy( Element src )
    {
        Element ret = _doc.createElement( src.getLocalName() );
        copyAttributes( src, ret );
        for( Node node = src.getFirstChild(); node != null; node = node.getNextSibling() )
        {
            if( node.getNodeType() == Node.ELEMENT_NODE ) ret.appendChild( copy( (Element)node ) );
            else if( node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE ) ret.appendChild( _doc.createTextNode( node.getNodeValue() ) );
        }
        return ret;
    }
}
