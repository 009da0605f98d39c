/*
 * Compiles the mapping definition of a version-2 mapper and binds each mapping item to what it
 * refers to. processMappingProperty hands the Mappings element to a MappingsCompiler, which
 * reports errors back through this handler. If that compile succeeds, the function, input and
 * output maps and the layer list are kept in fields. createMappingItem is the factory that
 * MappingsCompiler calls: it turns path-style names into typed items. postCompile then resolves
 * each input item and each output item against components, flow and mapper variables. It also
 * parses each layer condition, and it hands the results to the mapper only while no error has been
 * counted.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.execute.CompileContext;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentHelper;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.condition.DefaultConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.VariableList;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * MapperComponent2用のコンパイラです.<br>
 */
public class MapperCompiler2 extends MapperCompiler
	implements MappingItemFactory, ErrorHandler {

	/**
	 * Item type codes: zero marks a name that createMappingItem could not classify, and the other
	 * types it assigns are written as literal numbers.
	 */
	protected static final int TYPE_UNKNOWN = 0;
	protected static final int TYPE_FUNCTION = 1;
	protected static final int TYPE_TABLE = 2;

	/**
	 * Set only when MappingsCompiler returns 0; while null, postCompile skips the layer check and
	 * passes null to setLayerList.
	 */
	protected List<Layer> _layerList = null;

	/**
	 * <code>MapperCompiler2</code>を構築します.<br>
	 * 
	 * @param c コンパイル対象のマッパーコンポーネント
	 */
	public MapperCompiler2(MapperComponent c) { super(c); }

	/**
	 * Moves from the given element to its Mappings child, in the mapper namespace, and compiles
	 * it; an absent or empty Mappings only raises warning 2204 and leaves the maps unset.
	 */
	protected void processMappingProperty(Element el) {
		logElement(el);

		el = DOMUtil.getChildNS(el, MapperConstants.MAPPER_NSURI,
			MapperConstants.E_MAPPINGS);
		if (el == null || !el.hasChildNodes()) {
			onWarning(2204, 0); // XMLノード無し
			return;
		}
		// 非表示フィールドのOptionだけなら警告を出す
		int childSize = el.getChildNodes().getLength();
		// childSize counts every child node, text nodes included, so this test only matches when
		// the element holds nothing but Option elements.
		int length = DOMUtil.getChildCountNS(el,
			MapperConstants.MAPPER_NSURI, MapperConstants.E_OPTION);
		// Exactly two children that are both hide-field Options carry no mappings, so this case
		// gets the same warning as an empty element.
		if (childSize == length && length == 2) {
			boolean hideFieldOptionsOnly = true;
			for (int i = 0; i < length; i++) {
				String name = DOMUtil.getChildNS(el,
					MapperConstants.MAPPER_NSURI, MapperConstants.E_OPTION, i)
					.getAttribute(MapperConstants.A_NAME);
				if (!name.equals(MapperConstants.V_INPUT_HIDE_FIELDS) && !name.equals(MapperConstants.V_OUTPUT_HIDE_FIELDS)) {
					hideFieldOptionsOnly = false;
					break;
				}
			}
			if (hideFieldOptionsOnly) {
				onWarning(2204, 0);
				return;
			}
		}

		// The sub-compiler gets this compiler as both its item factory and its error handler, so
		// createMappingItem and onError here are called back during mc.compile.
		MappingsCompiler mc = new MappingsCompiler(getOwner(),
			_mapper.getOwnerProject().getBaseDirectory(), _mapper.getName(), this);
		mc.setLogger(getLogger());
		mc.setOwnerName(getProjectName());
		mc.setHolderName(getFlowName());
		mc.setComponentName(getComponentName());
		mc.setErrorHandler(this); // サブコンパイラがエラーを転記します.
		// The maps are copied only on success; on failure the fields keep their earlier values.
		if (mc.compile(el) == 0) { // 0はコンパイル成功.
			_functionMap = mc.getFunctionMap();
			_inputMap = mc.getInputMap();
			_outputMap = mc.getOutputMap();
			_layerList = mc.getLayerList();
		}
	}

	/**
	 * {@inheritDoc}<br>
	 */
	public void completeCompile(String lib, String cf, boolean bOK) {}

	/**
	 * 指定された名前に対応する<code>MappingItem</code>を作成します.<br>
	 * 
	 * <br><table border=1 cellspacing=0 cellpadding=5 width="100(%)">
	 * <tr bgcolor="lightgrey"><td>
	 * 仕様は下記の通りです。("[]"は可変要素を表します。)<br>
	 * <br>
	 * 入力:    コンポーネントフィールド     :"SD/SD:[component]/SD:F/[field]"<br>
	 *          コンポーネントプロパティ     :"CP/CP:[component]/[property]"<br>
	 *          コンポーネント変数           :"SD/SD:[component]/SD:V/[variable]"<br>
	 *          フロー変数                   :"FV/[variable]"<br>
	 *          外部要改変数                 :"EV/[definition]/[name]"<br>
	 *          プロジェクト変数             :"YV/[variable]"<br>
	 *          Mapper変数                  :"MV/[variable]"<br>
	 *          ストリーム性能変数           :"SD/SD:[component]/SD:NO"<br>
	 *          ストリームレコード数         :"SD/SD:[component]/SD:COUNT"<br>
	 * 出力:    コンポーネントフィールド     :"SD/SD:F/[field]"<br>
	 *          コンポーネントプロパティ     :"CP/CP:[component]/[property]"<br>
	 *          フロー変数                   :"FV/[variable]"<br>
	 *          ログレベル                   :"Log"<br>
	 *          状態名                       :"Status"<br>
	 * </td></tr>
	 * </table>
	 * <br>
	 * @param name	名前
	 * @param bInput	入力のときtrue
	 * @return 作成したアイテム、対応しない名前のときはnull
	 */
	public MappingItem createMappingItem(String name, boolean bInput) {
		// Stays TYPE_UNKNOWN when no branch matches, so unsupported names, and SD input names with
		// an unrecognised third segment, yield null.
		int type = TYPE_UNKNOWN;
		// For example "SD/SD:Comp1/SD:F/a" splits into "SD", "SD:Comp1", "SD:F", "a".
		String[] s = splitName(name);
		if (s.length == 0) return null;
		if (s[0].equals("SD")) { // コンポーネントフィールド or 性能変数
			if (bInput) {
				// Input names must name a component in their second segment; the stored name
				// becomes "component/rest", for example "Comp1/a" for the split above.
				if (s.length >= 3 && s[1].startsWith("SD:")) {
					String cname = s[1].substring("SD:".length());
					if (s[2].equals("SD:F")) {
						type = TYPE_FUNCTION;
						name = rebuildName(cname, s, 3, name.length());
					} else if (s[2].equals("SD:V")) {
						type = 8;
						name = rebuildName(cname, s, 3, name.length());
					} else if (s[2].equals("SD:NO")) {
						// For SD:NO and SD:COUNT only the component name is kept, because no
						// further path follows.
						type = 101;
						name = cname;
					} else if (s[2].equals("SD:COUNT")) {
						type = 102;
						name = cname;
					}
				}
			} else {
				// Output fields always belong to the mapper itself, so no component segment is
				// expected and the name is what follows "SD/SD:F/".
				if (s.length > 2 && s[1].equals("SD:F")) {
					type = TYPE_FUNCTION;
					name = name.substring("SD/SD:F/".length());
				}
			}
		} else if (s[0].equals("CP")) { // 各コンポーネントプロパティ
			// "CP/CP:Comp1/Prop/Val" gives type 3 with name "Comp1/Prop/Val"; postCompile later
			// splits off the component.
			if (s.length > 2 && s[1].startsWith("CP:")) {
				type = 3;
				name = rebuildName(s[1].substring("CP:".length()), s, 2,
					name.length());
			}
		} else if (s[0].equals("FV")) {  // フロー変数
			if (s.length > 1) {
				type = 4;
				name = name.substring("FV/".length());
			}
		} else if (s[0].equals("EV")) {  // 外部要改変数
			if (s.length > 2) {
				// Requires at least "EV/definition/name", so the stored name always holds a '/',
				// which bindExternalVariable depends on.
				type = 104;
				name = name.substring("EV/".length());
			}
		} else if (s[0].equals("YV")) {  // プロジェクト変数
			if (s.length > 1) {
				type = 7;
				name = name.substring("YV/".length());
			}
		} else if (s[0].equals("MV")) {  // Mapper変数
			if (s.length > 1) {
				type = 103;
				name = name.substring("MV/".length());
			}
		} else if (s[0].equals("Log") && s.length == 1) {
			type = 9;
		} else if (s[0].equals("Status") && s.length == 1) {
			type = 301;
		}

		if (type == TYPE_UNKNOWN) return null;

		return MappingItem.create(type, name, bInput, true);
	}

	/**
	 * Splits on every '/', keeping empty segments: "a//b" gives three parts and "a/" gives "a" and
	 * "". Null or empty input gives an empty array.
	 */
	protected static String[] splitName(String name) {
		if (name == null || name.length() == 0) return new String[0];

		int len = name.length();

		int cnt = 0;
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			if (c == '/') cnt++;
		}
		String[] ret = new String[cnt + 1];

		int idx = 0;
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			if (c == '/') {
				ret[idx++] = buf.toString();
				buf.setLength(0);
			} else {
				buf.append(c);
			}
		}
		ret[idx++] = buf.toString();

		return ret;
	}
	/**
	 * Joins first with parts from index idx onward, each preceded by '/'; capacity only sizes the
	 * buffer.
	 */
	protected String rebuildName(String first, String[] parts, int idx,
		int capacity) {
		StringBuilder buf = new StringBuilder(capacity);
		buf.append(first);
		for (int i = idx; i < parts.length; i++) {
			buf.append('/').append(parts[i]);
		}
		return buf.toString();
	}
	/**
	 * Linear search by exact name; returns null when no component matches.
	 */
	protected static Component getComponentFromArray(Component[] components,
		String cname) {
		for (int i = 0; i < components.length; i++) {
			if (cname.equals(components[i].getName())) return components[i];
		}
		return null;
	}

	/**
	 * Each error stops processing at once with a plain return, so later items stay unchecked and
	 * nothing more is set on the mapper.
	 */
	protected void postCompile() {
		if (getErrorCount() > 0) return;

		_mapper.setFunctionList(_functionMap);

		//////////////////////////////////////////////////
		// 入力
		//////////////////////////////////////////////////

		Iterator<MappingItem> it = _inputMap.values().iterator();
		while (it.hasNext()) {
			MappingItem item = it.next();
			int type = item.getType();

			Component c = null;
			String state = null;
			String conName = null;

			// These input types carry a component reference that must resolve before binding;
			// types 101 and 102 keep only the component in their name.
			if (type == TYPE_FUNCTION || type == 3
				|| type == 8
				|| type == 102) { // 性能変数
				String cname = item.getName(); // 入力名
				if (type != 102) { // レコード数は名前がコンポーネント名のみ
					// MapperItemには、コンポーネント・状態・接続点が省略表記された場合あり
					int idx = cname.indexOf('/');
					// A name with no '/' cannot be split into component and item, for example
					// "Comp1" for a field.
					if (idx == -1) {
						onError(2210, cname);
						return;
					} else {
						item.setName(cname.substring(idx + 1));
						cname = cname.substring(0, idx);
					}
				}
				// The name is tried first as a plain component name; only if that fails is it
				// parsed for state and connector parts, which then go to the binders.
				c = getComponentFromArray(_mapper.getInputComponents(), cname);
				// 状態付きか調べる
				if (c == null) {
					ConnectorNameTokenizer ct = new ConnectorNameTokenizer(cname);
					cname = ct.getComponentName();
					state = ct.getStateName();
					conName = ct.getConnectorName();
					c = getComponentFromArray(_mapper.getInputComponents(), cname);
				}
				if (c == null) {
					onError(2210, cname);
					return;
				}
			}

			// continue skips to the next item; an unknown type is an internal inconsistency and
			// throws.
			switch (type) {
				case TYPE_FUNCTION:
					bindFieldMapping2(item, c, state, conName, true);
					continue;
				case 3:
					bindComponentPropertyMapping2(item, c, true);
					continue;
				case 4:
					bindFlowVariableMapping2(item, true);
					continue;
				case 8:
					bindStreamPropertyMapping2(item, c, state, conName ,true);
					continue;
				// Type 101 (SD:NO) needs no binding here.
				case 101:
					continue;
				case 102:
					bindRecordCount(item, c, state, conName, true);
					continue;
				case 7:
					bindSystemVariableMapping2(item, true);
					continue;
				case 103:
					bindMapperVariable(item, true);
					continue;
				case 104:
					bindExternalVariable(item, true);
					continue;
				default:
					throw new IllegalStateException();
			}
		}
		// The input list is set before the output loop runs, so an output error leaves the inputs
		// already installed on the mapper.
		if (getErrorCount() > 0) return;
		_mapper.setInputList(_inputMap);

		//////////////////////////////////////////////////
		// 出力
		//////////////////////////////////////////////////

		it = _outputMap.values().iterator();
		while (it.hasNext()) {
			MappingItem item = it.next();
			int type = item.getType();

			Component c = null;

			// Only component properties need a component on the output side; output fields bind to
			// the mapper's own stream.
			if (type == 3) {
				String cname = item.getName();
				// 省略表記された場合あり
				int idx = cname.indexOf('/');
				if (idx == -1) {
					onError(2210, cname);
					return;
				} else {
					item.setName(cname.substring(idx + 1));
					cname = cname.substring(0, idx);
				}
				c = getComponentFromArray(_mapper.getOutputComponents(), cname);
				// 状態付きか調べる
				if (c == null) {
					// On output only the component name is taken from the tokenizer; state and
					// connector are not used.
					cname = new ConnectorNameTokenizer(cname).getComponentName();
					c = getComponentFromArray(_mapper.getOutputComponents(), cname);
				}
				if (c == null) {
					onError(2210, cname);
					return;
				}
			}

			switch (type) {
				case TYPE_FUNCTION:
					bindFieldMapping2(item, _mapper, null, null, false);
					break;
				case 3:
					bindComponentPropertyMapping2(item, c, false);
					break;
				case 4:
					bindFlowVariableMapping2(item, false);
					break;
				case 9:
				case 301:
					break;
				case 103:
					bindMapperVariable(item, false);
					break;
				case 104:
					bindExternalVariable(item, false);
					break;
				default:
					throw new IllegalStateException();
			}
			// レイヤーが指定されたものは除去します.
			if (item.getLayerName() != null) {
				// Items tied to a layer are still bound and checked above, but removed from the
				// map that becomes the output list.
				it.remove();
			}
		}

		//////////////////////////////////////////////////
		// レイヤー
		//////////////////////////////////////////////////
		if (_layerList != null) {
			DefaultConditionEvaluator evaluator =
				new DefaultConditionEvaluator();
			// The evaluator uses stream type 16 unless the stream factory ahead of the mapper
			// reports 256.
			int streamType = 16;
			StreamFactory factory = ComponentHelper.getPreviousStreamFactory(
				_mapper);
			if (factory != null && factory.getType() == 256) {
				streamType = 256;
			}
			evaluator.setStreamType(streamType);
			CompileContext context = new CompileContext(_mapper.getOwnerFlow());
			evaluator.init(context);

			for (int i = 0; i < _layerList.size(); i++) {
				Layer l = _layerList.get(i);
				try {
					// Each layer's original condition is parsed only to detect syntax errors; a
					// failure reports 2216 with getCondition and the loop continues with the next
					// layer.
					evaluator.setConditionExpr(l.getOriginalCondition());
					evaluator.parse();
				}
				catch (ConditionException e) {
					onError(2216, l.getCondition());
				}
			}
		}

		// The output and layer lists are only set when the whole compile, layers included, has no
		// errors.
		if (getErrorCount() > 0) return;
		_mapper.setOutputList(_outputMap);

		_mapper.setLayerList(_layerList);
	}

	/**
	 * フィールドの場合はフィールドを対応付けます.<br>
	 */
	protected void bindFieldMapping2(MappingItem item, Component c, String state,
		String conName, boolean bInput) {
		// Output fields keep stream index 0 and use the mapper's own factory; input fields use the
		// factory and index of the referenced component, state and connector.
		int streamIndex = 0;
		StreamFactory sf = null;
		String fname = item.getName();
		if (bInput) {
			sf = _mapper.getInputStreamFactory(c, state, conName);
			streamIndex = _mapper.getInputStreamIndex(sf);
		} else {
			sf = _mapper.getStreamFactory();
		}

		// ストリームファクトリが無い場合やフィールド名が空の場合はエラー
		if (sf == null || fname == null || fname.length() == 0) {
			onError(2210, c.getName());
			return;
		}

		// ストリーム種別が256または512のときは"/"を付加する
		if (sf.getType() == 256 || sf.getType() == 512) fname = "/" + fname;

		// For stream types 256 and 512 fname now has a leading '/', so "a" is looked up as "/a".
		FieldDefinition fd = sf.getFieldDefinition();
		if (fd == null || fd.getField(fname) == null) {
			onError(2211, fname);
			return;
		}

		FieldMapping fm = (FieldMapping)item;
		// フィールドを設定する
		fm.setField(fd.getField(fname));
		// Both the field and its position in the definition are stored on the item.
		fm.setFieldIndex(fd.indexOfName(fname));
		// 接続先情報を設定する
		fm.setComponentName(c.getName());
		fm.setStateName(state);
		fm.setConnectorName(conName);
		// ストリームのインデックスを設定する
		fm.setStreamIndex(streamIndex);
	}

	/**
	 * コンポーネントプロパティの場合はプロパティを対応付けます.<br>
	 */
	protected void bindComponentPropertyMapping2(
		MappingItem item, Component c, boolean bInput) {
		// A name such as "Prop/Val" maps to category value Val of property Prop; a name without
		// '/' must name a value property.
		String pname = item.getName(); // 入力名
		if (pname == null || pname.length() == 0) {
			onError(2210, c.getName());
			return;
		}

		ComponentPropertyMapping cpm = (ComponentPropertyMapping)item;
		// 属性値があるかを調べる
		String vname = null;
		// The value name is set on the item before it is validated, so a failed check leaves it
		// set.
		int idx = pname.indexOf('/');
		if (idx != -1) {
			vname = pname.substring(idx + 1);
			cpm.setValueName(vname);
			pname = pname.substring(0, idx);

			// プロパティを取得する
			Property prop = c.getProperty(pname);
			// プロパティが存在しない場合や、マッピング不可である場合はエラー
			if (prop == null ||	!prop.isMapable()) {
				onError(2211, item.getName());
				return;
			}
			// プロパティがカテゴリプロパティでない場合はエラー
			if (!(prop instanceof CategoryProperty)) {
				onError(2212, c.getName(), pname);
				return;
			}
			// カテゴリ名が存在しない場合はエラー
			if (((CategoryProperty)prop).getValue(vname) == null) {
				onError(2211, item.getName());
				return;
			}
		}
		else {
			// プロパティを取得する
			Property prop = c.getProperty(pname);
			// プロパティが存在しない場合や、マッピング不可である場合はエラー
			if (prop == null || !prop.isMapable()) {
				onError(2211, item.getName());
				return;
			}
			// プロパティが値プロパティでない場合はエラー
			if (prop instanceof ValueProperty == false) {
				onError(2212, c.getName(), pname);
				return;
			}
		}		

		// 接続先情報を設定する
		cpm.setComponentName(c.getName());
		cpm.setPropertyName(pname);
	}
	
	/**
	 * フロー変数の場合はフロー変数を対応付けます.<br>
	 */
	protected void bindFlowVariableMapping2(MappingItem item, boolean bInput) {
		// Only checks that the flow declares the variable; nothing is stored on the item.
		VariableList vl = _mapper.getOwnerFlow().getVariables();
		if (!vl.keySet().contains(item.getName())) {
			onError(2211, item.getName());
			return;
		}
	}

	/**
	 * システム変数の場合はチェックを行います.<br>
	 */
	protected void bindSystemVariableMapping2(MappingItem item, boolean bInput) {
		// Checks the name against the supported system variables; nothing is stored on the item.
		if (!SystemVariables.isSupported(item.getName())) {
			onError(2211, item.getName());
			return;
		}
	}
	
	/**
	 * ストリーム変数の場合はストリーム変数をマッピングテーブルに設定します.<br>
	 */
	protected void bindStreamPropertyMapping2(MappingItem item, Component c,
		String state, String conName, boolean bInput) {
		// Records component, state and connector only; the variable part of the name is not
		// checked against the component here.
		ComponentMapping cm = (ComponentMapping)item;
		cm.setComponentName(c.getName());
		cm.setStateName(state);
		cm.setConnectorName(conName);
	}
	
	/**
	 * 性能変数の場合は性能変数をマッピングテーブルに設定します.<br>
	 */
	protected void bindRecordCount(MappingItem item, Component c, String state,
		String conName, boolean bInput) {
		ComponentMapping cm = (ComponentMapping)item;
		cm.setComponentName(c.getName());
		cm.setStateName(state);
		cm.setConnectorName(conName);
	}
	/**
	 * Casts the owner to MapperComponent2, so this only works for items compiled for that class,
	 * which getCompiler in MapperComponent2 supplies.
	 */
	protected void bindMapperVariable(MappingItem item, boolean bInput) {
		// Mapperの実体を取得する.
		MapperComponent2 m2 = (MapperComponent2)_mapper;
		// A variable that is not defined in the mapper's Variables property reports error 2211.
		VariableList vl = m2.getMapperVariables();
		if (vl.getValue(item.getName()) == null) {
			onError(2211, item.getName());
			return;
		}
	}
	/**
	 * The name is "definition/variable"; it splits at the first '/', so the variable part may
	 * itself contain '/'.
	 */
	protected void bindExternalVariable(MappingItem item, boolean bInput) {
		String name = item.getName();
		int idx = name.indexOf('/');
		// 名前の取得です.
		String name1 = name.substring(0, idx);
		String name2 = name.substring(idx + 1);
		// 定義の取得です.
		ExternalVariables ev = _mapper.getOwnerFlow().getExternalVariables(name1);
		// 変数の取得です.
		if (ev != null && ev._getVariablesByName(name2) != null) {
			return;
		}
		onError(2211, item.getName());
	}
}
