/*
 * Reads one stream-format XML element into a StreamMetaData. The name attribute gives the stream
 * type, an optional icon attribute gives its icon, and each Property, FieldDef and
 * PropertyListener child is handled in document order. A PropertyFactory, built once per parser
 * with two extra property types, turns Property elements into Property objects. Each parse call
 * starts a fresh _metadata that the private handlers fill. A PropertyListener element can target
 * only properties added by earlier Property elements.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.property.DefaultPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.util.MetaData;

import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/***
 * フォーマットファイルを解析
 *
 */
public class StreamFormatParser extends ParserBase implements
		DefinitionConstants
{
	// 作成したメタ情報
	private StreamMetaData _metadata = null;

	// プロパティ工場
	private PropertyFactory _factory;

	public StreamFormatParser()
	{
		this(null);
	}

	public StreamFormatParser(Map choiceItemMap)
	{
		super("http://www.pelvonia.com/asteria/flowengine/definition");

		// プロパティ工場のインスタンスを生成
		DefaultPropertyFactory factory =
			new DefaultPropertyFactory(choiceItemMap, true);
		factory.addPropertyType("FieldCount",
				FieldCountProperty.class);
		factory.addPropertyType("FixedLengthEncoding",
				FixedLengthEncodingProperty.class);
		_factory = factory;
	}

	/***
	 * フォーマットを解析
	 *
	 * @param element 解析する要素
	 * @return メタ情報
	 * @throws ParseException 解析エラー
	 */
	public StreamMetaData parse(Element element)
			throws ParseException
	{
		// エレメントを解析
		String name = element.getAttribute("name");
		// A type of 0 is rejected, with the name attribute as the error message.
		int type = StreamType.strToType(name);
		if( type == 0 )
			throw new ParseException(name);
		_metadata = new StreamMetaData(type);

		// アイコンを設定
		String icon = element.getAttribute("icon");
		// Under DOM an absent attribute reads as an empty string, so a missing icon leaves the
		// icon null.
		if( icon.length() > 0 )
			_metadata.setIcon(IconConstants.getImageIcon(icon));

		// サブ要素を解析
		for( Node node = element.getFirstChild();
				node != null;
				node = node.getNextSibling() )
		{
			 // Child nodes that match none of the three names are ignored.
			 if( isTarget(node, "Property") )
			 {
			 	 this.processProperty((Element)node);
			 }
			 else if( isTarget(node, "FieldDef") )
			 {
			 	 this.processFieldDef((Element)node);
			 }
			 else if( isTarget(node, "PropertyListener") )
			 {
			 	 this.processPropertyListener((Element)node);
			 }
		}

		return _metadata;
	}

	// プロパティを解析
	private void processProperty(Element element)
			throws ParseException
	{
		try
		{
			// PropertyException is wrapped in ParseException, so callers handle a single checked
			// exception type.
			Property prop = _factory.getProperty(element);
			_metadata.addProperty(prop);
		}
		catch( PropertyException ex )
		{
			throw new ParseException(ex);
		}
	}

	// フィールド定義を解析
	private void processFieldDef(Element element)
			throws ParseException
	{
		// Each FieldDef overwrites the type, so with several FieldDef elements the last one wins,
		// while accepted field types build up across all of them.
		_metadata.setFieldDefinitionType(
				element.getAttribute("type"));

		String acceptType = element.getAttribute("acceptFieldType");
		if( acceptType.length() > 0 )
		{
			// Tokens are split on tab, CR and LF only, not on spaces; for example "A\tB" yields A
			// and B. A token that FieldType does not recognize aborts the parse with the whole
			// attribute as the message, and types added before it stay in the metadata.
			StringTokenizer tokenizer = new StringTokenizer(acceptType,
					"\t\r\n");
			while( tokenizer.hasMoreTokens() )
			{
				String token = tokenizer.nextToken();
				FieldType fieldType = FieldType.strToType(token);
				if( fieldType == null )
					throw new ParseException(acceptType);
				_metadata.addAcceptFieldType(fieldType);
			}
		}
	}

	// プロパティ属性変化イベントを処理
	private void processPropertyListener(Element element)
	{
		String clazz = element.getAttribute("class");
		String target = element.getAttribute("target");

		// Unlike the other handlers, faults here are reported through processError and the element
		// is skipped instead of aborting the parse.
		if( clazz.length() == 0 )
		{
			processError(2014,
				element.getNodeName(), "class");
			return;
		}

		// The target must name a property already added by an earlier Property element, so element
		// order matters.
		Property prop = _metadata.getProperty(target);
		if( prop == null )
		{
			processError(2014,
				element.getNodeName(), "target");
			return;
		}

		PropertyChangeListener listener =
			(PropertyChangeListener)ClassUtil.newInstance(
				clazz, PropertyChangeListener.class);
		// A null result is reported with the class name, and the element is skipped.
		if( listener == null )
		{
			processError(2256,
				element.getNodeName(), clazz);
			return;
		}
		// Listeners that also implement MetaData read their own settings from this same element.
		if( listener instanceof MetaData )
			((MetaData)listener).setup(element);

		// Stored by property name; cloneProperties later attaches the listener to each copy of
		// that property.
		_metadata.addPropertyChangeListener(target, listener);
	}
}
