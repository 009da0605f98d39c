/*
 * Keeps parameter values laid out by a field definition: the content list holds one slot per field
 * at that field's index, a Value for a scalar field and a List of Value for an array field.
 * Instances are built from a definition, from a VariableList whose entries are matched by name, or
 * from an XML ParameterList document whose Field and Value elements supply names, types and text.
 * Reads by index go through StreamStrategyParameterList, while setValue and the constructors write
 * into the slots directly. Replacing the definition remaps slots by field name, and custom
 * serialization writes each field's array flag and values.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyParameterList;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * フィールド定義に従ったパラメータの値を保持するStreamです。
 *
 * <p>各フィールドの値は、単数型の場合は{@link Value}、配列型の場合は
 * {@link Value}のリストとして保持されます。</p>
 *
 * <p>{@code getObjectArray(...)}メソッドではフィールドタイプに応じた
 * オブジェクトとして値を取得できます。{@link Value}として取得するには、
 * {@code getValue(...)}や{@code getValueArray(...)}のメソッドを使用します。</p>
 *
 */
public class StreamDataParameterList extends StreamDataObject {
	
	static final long serialVersionUID = -1747791526721858301L;
	
	/**
	 * 出力フォーマットを表すプロパティ名です。
	 */
	public static final String PROPERTY_OUTPUT_FORMAT = "OutputFormat";
	
	/** XML形式です。 */
	public static final int FORMAT_XML = 1;
	
	/** JSON形式です。 */
	public static final int FORMAT_JSON = 2;

	/**
	 * フィールド定義から構築します。
	 * 
	 * @param fieldDef {@link FieldDefinition}
	 */
	public StreamDataParameterList(FieldDefinition fieldDef) {
		// Type 8 goes to StreamDataObject, whose constructor installs the list content, strategy
		// and properties from the overrides at the end of this class. A null definition is
		// rejected with IllegalStateException.
		super(8);

		if (fieldDef == null) throw new IllegalStateException();
		setupFields(fieldDef);
	}
	
	/**
	 * フィールド定義と、VariableListから構築します。
	 * 
	 * @param fieldDef {@link FieldDefinition}
	 * @param list パラメータのリスト
	 */
	public StreamDataParameterList(FieldDefinition fieldDef, VariableList list) {
		this(fieldDef);
		setupValues(fieldDef, list);
	}
	
	/**
	 * VariableListから構築します。
	 *
	 * @param list パラメータのリスト
	 */
	public StreamDataParameterList(VariableList list) {
		super(8);

		// Derives one field per entry, in list order, taking the field type from the name of the
		// value's own type.
		FieldDefinitionBuilder builder = new FieldDefinitionBuilder();
		for (int i = 0; i < list.size(); i++) {
			String name = list.getName(i);
			Value v = list.getValue(i);
			FieldType ft = FieldType.strToType(v.getType().toString());
			builder.addField(name, ft);
		}

		FieldDefinition fieldDef = builder.getDefinition();
		setupFields(fieldDef);
		// The slots must exist before setupValues runs, because it indexes into them by field
		// position.
		setupValues(fieldDef, list);
	}
	
	/**
	 * フォーマットを取得します。
	 * 
	 * @return フォーマット
	 */
	public int getOutputFormat()
	{
		return getPLStreamProperties().getFormat();
	}

	/**
	 * フォーマットを設定します。
	 * 
	 * @param format フォーマット
	 */
	void setOutputFormat(int format)
	{
		getPLStreamProperties().setFormat(format);
	}
	
	/**
	 * フィールド定義を設定し、各フィールドの値を初期化します。
	 *
	 * @param fieldDef {@link FieldDefinition} の新規フィールド定義
	 */
	private void setupFields(FieldDefinition fieldDef) {

		// Runs the override below; any slots it carries over are discarded by the fresh list built
		// next.
		setFieldDefinition(fieldDef);

		int len = fieldDef.getFieldCount();
		getStreamContentList().setList(new ArrayList<Object>(len));
		for (int i = 0; i < len; i++) {
			Field f = fieldDef.getField(i);
			// Array fields start as empty lists and scalar fields as a Value of the field's value
			// type, so no slot is null after this loop.
			if (f.isArray())
				getStreamContentList().getList().add(
						new ArrayList<Value>());
			else { 
				getStreamContentList()
						.getList()
						.add(new Value(FieldType.toValueType(f.getType())));
			}
		}
	}
	
	/**
	 * VariableListから、このリストのデータを構築します。
	 *
	 * @param fieldDef {@link FieldDefinition} のフィールド定義
	 * @param list VariableList
	 */
	@SuppressWarnings("unchecked")
	private void setupValues(FieldDefinition fieldDef, VariableList list) {

		// Entries whose name is not a field are skipped. For an array field each entry appends a
		// copy, while a scalar field takes each entry in turn: entries a=1 then a=2 give [1, 2]
		// for an array field a and 2 for a scalar one.
		int len = list.size();
		for (int i = 0; i < len; i++) {
			String name = list.getName(i);
			Value v = list.getValue(i);
			int idx = fieldDef.indexOfName(name);
			if (idx != -1) {
				Field f = fieldDef.getField(idx);
				if (f.isArray())
					((List<Value>)getStreamContentList().getList()
							.get(idx)).add(new Value(v));
				else {
					((Value)getStreamContentList().getList()
							.get(idx)).setValue(v);
				}
			}
		}
	}
	
	/**
	 * 外部表現から、オブジェクトを復元します。
	 *
	 * @param stream {@link ObjectInputStream}
	 */
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {

		stream.defaultReadObject();

		// Mirrors writeObject: a field count, then for each field an array flag, a value count and
		// the values.
		int len = stream.readInt();
		getStreamContentList().setList(new ArrayList<Object>(len));
		List<Object> values = null;
		for (int i = 0; i < len; i++) {
			boolean bArray = stream.readBoolean();
			if (bArray) {
				values = new ArrayList<Object>();
				getStreamContentList().getList().add(values);
			} else {
				// For a scalar field the values go straight onto the top-level list, so the slot
				// layout matches field order only when exactly one value was written for that
				// field.
				values = getStreamContentList().getList();
			}
			
			int valueLen = stream.readInt();
			for (int j = 0; j < valueLen; j++) {
				values.add((Value)stream.readObject());
			}
		}
	}
	
	/**
	 * オブジェクトの外部表現を書きだします。
	 *
	 * @param stream {@link ObjectOutputStream}
	 */
	private void writeObject(ObjectOutputStream stream)
			throws IOException {

		// Each field contributes its array flag, the length of getValueArray(i) and each Value, in
		// field order, which readObject reads back in the same order.
		stream.defaultWriteObject();

		FieldDefinition fd = getFieldDefinition();
		stream.writeInt(fd.getFieldCount());
		for (int i = 0; i < fd.getFieldCount(); i++) {
			Field f = fd.getField(i);
			stream.writeBoolean(f.isArray());
			Value[] va = getValueArray(i);
			stream.writeInt(va.length);
			for (int j = 0; j < va.length; j++) {
				stream.writeObject(va[j]);
			}
		}
	}
	
	/**
	 * 新しくフィールド定義を設定します。
	 * <br>
	 * 以前のフィールド定義が存在する場合、同じフィールド名の値は引き継がれ、
	 * 存在しないフィールドの値は初期化されます。
	 *
	 * @param fieldDef 新しいフィールド定義
	 */
	void setFieldDefinition(FieldDefinition fieldDef) {

		//既存のデータの引き継ぎ
		FieldDefinition oldDef = getFieldDefinition();
		// Remaps only when an older definition exists and a different object is passed; passing
		// the current one leaves the slots untouched. Example: old fields (a, b) and new fields
		// (b, c) give a list holding b's old value at index 0 and a fresh Value for c at index 1.
		if (oldDef != null && oldDef != fieldDef) {
			int len = fieldDef.getFieldCount();
			ArrayList<Object> list = new ArrayList<Object>(len);
			for (int i = 0; i < len; i++) {
				Field f = fieldDef.getField(i);
				Object o = null;
				if (f.isArray()) {
					// Lookups by name still resolve against the old definition because
					// super.setFieldDefinition runs only after this loop. Setting it first would
					// map the new indexes onto the old slots.
					Value[] array = getValueArray(f.getName());
					if (array == null) {
						o = new ArrayList<Value>();
					} else {
						ArrayList<Value> values = new ArrayList<Value>(array.length);
						for (int j = 0; j < array.length; j++) {
							// The old Value objects are placed in the new list as they are, not
							// copied.
							values.add(array[j]);
						}
						o = values;
					}
				} else {
					o = getValue(f.getName());
					if (o == null) {
						// A name absent from the old definition gets a fresh empty slot, as in
						// setupFields.
						o = new Value(FieldType.toValueType(f.getType()));
					}
				}
				list.add(o);
			}
			getStreamContentList().setList(list);
		}
		
		//フィールド定義の設定
		super.setFieldDefinition(fieldDef);
	}

	/**
	 * 指定のフィールドの値を取得します。
	 *
	 * @param idx フィールドのインデックス
	 * @return フィールドの値
	 */
	public Value getValue(int idx) {
		return ((StreamStrategyParameterList)getStrategy())
				.getValue(idx, _streamContent, getStreamDataProperties());
	}

	/**
	 * 指定のフィールドの値を取得します。
	 *
	 * @param name フィールド名
	 * @return フィールドの値、フィールドが存在しない場合はnull
	 */
	public Value getValue(String name) {

		int idx = getFieldDefinition().indexOfName(name);
		if (idx == -1) return null;
		return getValue(idx);
	}

	/**
	 * 指定のフィールドの値リストを取得します。
	 *
	 * @param idx フィールドのインデックス
	 * @return フィールドの値リストの配列表現
	 */
	public Value[] getValueArray(int idx) {
		return ((StreamStrategyParameterList)getStrategy())
				.getValueArray(idx, _streamContent, getStreamDataProperties());
	}
	
	/**
	 * 指定のフィールドの値リストを取得します。
	 *
	 * @param name フィールド名
	 * @return フィールドの値リストの配列表現、フィールドが存在しない場合はnull
	 */
	public Value[] getValueArray(String name) {

		int idx = getFieldDefinition().indexOfName(name);
		if (idx == -1) return null;
		return getValueArray(idx);
	}

	/**
	 * 指定のフィールドのオブジェクト値リストを取得します。
	 * <br>
	 * 指定のフィールドが配列型では無い場合でも、サイズ1の配列が返されます。
	 *
	 * @param idx フィールドのインデックス
	 * @return フィールドのオブジェクトリストの配列表現
	 */
	public Object[] getObjectArray(int idx) {

		// A field that getField does not return gives null. Array fields build a typed array whose
		// element class is the component type of FieldType.toClass, so that method must return an
		// array class for array types. Scalar fields give a one-element array of the field's
		// class.
		Field f = getFieldDefinition().getField(idx);
		if (f == null) return null;
		if (f.isArray()) {
			@SuppressWarnings("unchecked")
			List<Value> list = (List<Value>)getStreamContentList().getList().get(idx);
			Class<?> clazz = FieldType.toClass(f.getType());
			Object[] ret = (Object[])Array.newInstance(clazz.getComponentType(), list.size());

			for (int i = 0; i < ret.length; i++) {
				ret[i] = list.get(i).getValue();
			}

			return ret;
		} else {
			Class<?> clazz = FieldType.toClass(f.getType());
			Object[] ret = (Object[])Array.newInstance(clazz, 1);
			Value v = (Value)getStreamContentList().getList().get(idx);
			ret[0] = v.getValue();
			return ret;
		}

	}

	/**
	 * 指定のフィールドのオブジェクト値リストを取得します。
	 *
	 * @param name フィールド名
	 * @return フィールドのオブジェクトリストの配列表現、フィールドが存在しない場合はnull
	 */
	public Object[] getObjectArray(String name) {

		int idx = getFieldDefinition().indexOfName(name);
		if (idx == -1) return null;
		return getObjectArray(idx);
	}

	/**
	 * 値を設定します。配列型のフィールドの場合は値のコピーを追加します。
	 *
	 * @param idx インデックス
	 * @param v 値
	 * @return 成功した場合true、そうでない場合false
	 */
	public boolean setValue(int idx, Value v) {

		// Array fields append a copy of v, so repeated calls grow the list. Scalar fields update
		// the existing Value in place, keeping the same slot object.
		Field f = getFieldDefinition().getField(idx);
		if (f == null) return false;
		if (f.isArray()) {
			@SuppressWarnings("unchecked")
			List<Value> l = (List<Value>)getStreamContentList().getList().get(idx);
			l.add(new Value(v));
		} else {
			((Value)getStreamContentList().getList().get(idx)).setValue(v);
		}
		
		return true;
	}

	/**
	 * 値を設定します。配列型のフィールドの場合は値のコピーを追加します。
	 *
	 * @param name フィールド名
	 * @param v 値
	 * @return 成功した場合true、そうでない場合false
	 */
	public boolean setValue(String name, Value v) {

		int idx = getFieldDefinition().indexOfName(name);
		if (idx == -1) return false;
		return setValue(idx, v);
	}
	
	//=========================================================================
	//	for RecordSet
	//=========================================================================
	
	/**
	 * {@link RecordSet#getRecord()}をオーバライドします。
	 */
	public Record getRecord()
			throws StreamException {
		// Unlike getRecordCount, no cast is needed here because getRecord is declared on
		// IStreamDataStrategy.
		return getStrategy().getRecord(_streamContent, getStreamDataProperties());
	}

	/**
	 * {@link RecordSet#getRecordCount()}をオーバライドします。
	 */
	public int getRecordCount() {
		return ((StreamStrategyParameterList)getStrategy())
				.getRecordCount(_streamContent, getStreamDataProperties());
	}
	
	/**
	 * {@link StreamDataObject#byteValue()}をオーバライドします。
	 */
	public byte[] byteValue()
			throws StreamException {
		return super.byteValue();
	}

	/**
	 * {@link StreamDataObject#strValue()}をオーバライドします。
	 */
	public String strValue()
			throws StreamException {
		return super.strValue();
	}

	//=========================================================================
	//	for XML
	//=========================================================================
	
	/**
	 * フィールド定義とXML文書から構築します。
	 *
	 * @param fieldDef フィールド定義
	 * @param doc XML文書
	 * @throws StreamException XML文書の形式が不正な場合
	 */
	public StreamDataParameterList(FieldDefinition fieldDef, Document doc)
		throws StreamException
	{
		// The slots start empty from this(fieldDef) and are filled by two nested loops that visit
		// element children only. A root that is not the ParameterList element in the expected
		// namespace fails with code 2078.
		this(fieldDef);
		
		//コメントやCDATAセクションは見ないようにする
		Element root = doc.getDocumentElement();
		
		// <ParameterList>要素
		if ( StreamPropertiesParameterList.getNSURI().equals(root.getNamespaceURI())
				&& StreamPropertiesParameterList.getElementIdParameterList().equals(root.getLocalName())) {
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE) 
					continue;
				
				// <Field>要素
				if ( StreamPropertiesParameterList.getNSURI().equals(node.getNamespaceURI())
						&& StreamPropertiesParameterList.getElementIdField().equals(node.getLocalName())) {
					Element field = (Element)node;
					String name = field.getAttribute(StreamPropertiesParameterList.getAttributeIdName());
					
					FieldType type = FieldType.strToType(field.getAttribute(StreamPropertiesParameterList.getAttributeIdType()));
					// An unrecognised type attribute fails with code 2078.
					if(type == null) {
						throw new StreamException(2078);
					}

					for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.getNodeType() != Node.ELEMENT_NODE) 
							continue;
						
						// <Value>要素
						if ( StreamPropertiesParameterList.getNSURI().equals(child.getNamespaceURI())
								&& StreamPropertiesParameterList.getElementIdValue().equals(child.getLocalName())) {
							Element value = (Element)child;
							String s = DOMUtil.getChildText(value);
							// An empty or absent Value text becomes the empty string before
							// conversion.
							if(s == null) {
								s = "";
							}
							
							try {
								Value v = null;
								
								// Binary values are base64-decoded from the text's bytes in the
								// platform default charset. Other types are parsed from the text,
								// and a ValueConvertException is wrapped in StreamException.
								if(type == FieldType.BINARY) {
									v = new Value( Encoder.decode(s.getBytes(), "base64"));
									
								} else {
									v = new Value(FieldType.toValueType(type), s);
								}
								// Fails with 2078 when the Field name is not in the definition.
								// Several Value children append to an array field and replace one
								// another in a scalar field.
								if(setValue(name, v) == false) {
									throw new StreamException(2078);
								}
							} catch (ValueConvertException e) {
								throw new StreamException(e);
							}
						}
					}

				}
				
			}
		} else
			throw new StreamException(2078);
	}
	
	/**
	 * XML文書から構築します。
	 *
	 * @param doc XML文書
	 * @throws StreamException XML文書の形式が不正な場合
	 */
	public StreamDataParameterList(Document doc)
		throws StreamException
	{
		// Reads the document twice: once to build the definition from the Field elements, then
		// again to fill in the values.
		this(getFieldDefinition(doc), doc);
	}
	
	/** 
	 * XMLからフィールド情報を生成する 
	 * @param doc XML文書
	 * @return フィールド定義
	 * @throws StreamException XML文書の形式が不正な場合
	 */
	private static FieldDefinition getFieldDefinition(Document doc)
		throws StreamException
	{
		//コメントやCDATAセクションは見ないようにする
		Element root = doc.getDocumentElement();
		
		// <ParameterList>要素
		if ( StreamPropertiesParameterList.getNSURI().equals(root.getNamespaceURI())
				&& StreamPropertiesParameterList.getElementIdParameterList().equals(root.getLocalName())) {
			
			// Only the name and type attributes are read here; the Value children are left to the
			// constructor.
			FieldDefinitionBuilder builder = new FieldDefinitionBuilder();
			
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE) 
					continue;
				
				// <Field>要素
				if ( StreamPropertiesParameterList.getNSURI().equals(node.getNamespaceURI())
						&& StreamPropertiesParameterList.getElementIdField().equals(node.getLocalName())) {
					Element field = (Element)node;
					String name = field.getAttribute(StreamPropertiesParameterList.getAttributeIdName());
					
					FieldType type = FieldType.strToType(field.getAttribute(StreamPropertiesParameterList.getAttributeIdType()));
					if(type == null) {
						throw new StreamException(2078);
					}
					
					builder.addField(name, type);
				}
				
			}
			return builder.getDefinition();
		} else
			throw new StreamException(2078);
	}
	
	//=========================================================================
	// for impl.
	//=========================================================================

	/**
	 * デフォルトのストリームコンテントを作成します。
	 *
	 * @return StreamContent
	 * @see StreamContentTransientList
	 */
	protected StreamContent getDefaultStreamContent() {
		
		// Called from the StreamDataObject constructor. The casts in getStreamContentList and
		// getPLStreamProperties depend on these three overrides.
		return new StreamContentTransientList<Object>();
	}

	/**
	 * デフォルトのIStreamDataStrategyを取得します。
	 *
	 * @return IStreamDataStrategyオブジェクト
	 * @see StreamStrategyParameterList
	 */
	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamStrategyParameterList();
	}

	/**
	 * デフォルトの{@link StreamProperties} オブジェクトを取得します。
	 *
	 * @return StreamPropertiesオブジェクト
	 * @see StreamPropertiesParameterList
	 */
	protected StreamProperties getDefaultStreamDataProperties() {
		return new StreamPropertiesParameterList();
	}
	
	/**
	 * このストリームのコンテントを取得します。
	 *
	 * @return StreamContentTransientList
	 */
	@SuppressWarnings("unchecked")
	private StreamContentTransientList<Object> getStreamContentList() {
		return (StreamContentTransientList<Object>)_streamContent; 
	}
	
	/**
	 * このストリームの {@link StreamPropertiesParameterList} を取得します。
	 *
	 * @return {@link StreamPropertiesParameterList} オブジェクト
	 */
	private StreamPropertiesParameterList getPLStreamProperties() {
		return ((StreamPropertiesParameterList)getStreamDataProperties());
	}
}
