/*
 * Static helpers for the aspect (format/XSF) features of the flow builder. One group builds an
 * AspectMessage named "info", "search", "relatedxsf", "loadformat", "load" or "list", sends it
 * through FlowDeployClient.communicateAspect, and reads "status" and "data" from the response
 * parameter map; on an "error" status some methods return null and others throw. A second group
 * builds read-only Swing tables with striped rows for format properties or search and
 * synchronisation results. The rest picks format-type icons and lists, converts a Format into a
 * StreamDefinition, checks connector pass-through, and holds one shared configuration pane.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.stream.NamespaceProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdom2.Attribute;

public class AspectUtil {
	/**
	 * Shared by every caller. getConfigurePane creates it on the first call, and nothing shown
	 * here replaces it afterwards.
	 */
	private static AspectConfigurePane aspectConfigPane = null;

	//==============================================================================

	public static AspectConfigurePane getConfigurePane() {
		if (aspectConfigPane == null) {
			aspectConfigPane = new AspectConfigurePane();
		}

		return aspectConfigPane;
	}
	
	/**
	 * getInstanceで渡されたAspectOrientableの格納先を判定する
	 * コンポーネントの場合はコンポーネントのメタデータを取得しAspectOperationModeを返す
	 * @param ao
	 * @return
	 */
	public static int operationMode(AspectOrientable ao) {
		// Only a StreamDefinition can yield a nonzero mode; any other AspectOrientable gets 0. A
		// result of 0 also means the connector pair needs no switch tab.
		if(ao instanceof StreamDefinition) {
			StreamDefinition sd = (StreamDefinition) ao;
			ComponentInputConnector icon = null;
			ComponentOutputConnector ocon = null;
			Component component = null;
			ComponentMetaData meta = null;
			
			// Any owner that is not a ComponentOutputConnector is cast to ComponentInputConnector.
			// A null owner leaves both connectors null, skips both branches and falls through to
			// return 0.
			if(sd.getOwnerConnector() instanceof ComponentOutputConnector) {
				// 出力コネクター
				ocon = (ComponentOutputConnector) sd.getOwnerConnector();
			}
			else {
				// 入力コネクター
				icon = (ComponentInputConnector) sd.getOwnerConnector();
			}

			// 出力コネクターに対する処理
			if(ocon != null) {
				// 所属するコンポーネントを取得
				component = ocon.getOwnerComponent();
				// A connector with no owning component has no metadata to ask, so it yields 0.
				if(component == null) return 0;
				// メタデータを取得
				meta = (ComponentMetaData) component.getMetaData();
				// 対応する入力コネクターを取得
				icon = (ComponentInputConnector)meta.getDefaultInputConnector();

				// 通過定義の場合か、ストリーム定義可能な入力コネクターではスイッチタブは不要
				if(ocon.isStreamPassThrough() || (icon != null && icon.isDefineStream())) return 0;
			}
			// 入力コネクタに対する処理
			else if(icon != null) {
				// 所属するコンポーネントを取得
				component = (Component)icon.getOwnerObject();
				// An input connector's owner is cast straight to Component here; a null owner
				// yields 0.
				if(component == null) return 0;
				// 対応する出力コネクターを取得
				ocon = (ComponentOutputConnector) component.getDefaultOutputConnector();

				// ストリーム定義可能か、または通過定義の入力コネクターではスイッチタブは不要
				if(icon.isDefineStream() || (ocon != null && ocon.isStreamPassThrough())) return 0;
			}

			// Reached only when neither pass-through nor a stream-defining input applies. The
			// metadata is read here because the input-connector branch never fetched it.
			if(component != null) {
				meta = (ComponentMetaData) component.getMetaData();
				return meta.aspectOperationMode();
			}
		}

		return 0;
	}

	/**
	 * 現在のアスペクト設定を取得する
	 * @param client
	 * @param idarray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<AspectModel.XsfEntry<String,String>> info(FlowDeployClient client, String[] idarray) throws AsteriaClientException {

		// Untyped map request: the server receives the array of format IDs under "formatid.list".
		Map param = new HashMap();
		param.put("formatid.list", idarray);
		AspectMessage response = client.communicateAspect(new AspectMessage("info", param));
		Map map = response.getParam();
		// An error status becomes null rather than an exception. Callers must null-check, unlike
		// loadXsf and findXsfByFormatId, which throw.
		if("error".equals(map.get("status"))) {
			// エラー
			return null;
		}

		return (List<AspectModel.XsfEntry<String,String>>)map.get("data");
	}

	/**
	 * Defaults: no start date, so the key is omitted from the request, and resolveStatus is true.
	 */
	public static List search(FlowDeployClient client, String[] formatid, SearchOptionEx option, Map<String,String> includes) throws IOException  {
		return search(client,formatid,option,includes, (Date)null);
	}

	public static List search(FlowDeployClient client, String[] formatid, SearchOptionEx option, Map<String,String> includes, Date startDate) throws IOException {
		return search(client,formatid,option,includes, startDate, true);
	}

	/**
	 * セッションの参照方法検索
	 * includesがnullの場合は無視します
	 * @param client
	 * @param option
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List search(FlowDeployClient client, String[] formatid, SearchOptionEx option,
			Map<String,String> includes,
			Date startDate, boolean resolveStatus) throws IOException {
		// includes and start.date are only put when non-null, so the server sees them as absent
		// rather than null. resolve.status is always sent, as the string "true" or "false".
		Map param = new HashMap();
		param.put("formatid.list", formatid);
		param.put("search.option", option);
		if(includes != null) param.put("includes", includes);
		if(startDate != null) param.put("start.date", startDate);
		param.put("resolve.status", resolveStatus ? "true" : "false");
		try {
			AspectMessage response = client.communicateAspect(new AspectMessage("search", param));
			Map map = response.getParam();
			// An error status yields null. Only transport failures (AsteriaClientException) are
			// wrapped in IOException.
			if("error".equals(map.get("status"))) {
				// エラー
				return null;
			}
			return (List)map.get("data");
		} catch (AsteriaClientException ex) {
			throw new IOException(ex);
		}
	}


	@SuppressWarnings("unchecked")
	public static List<String> searchRelation(FlowDeployClient client, Map<String,String> projectMap) throws IOException {

		// Unlike search, an error status here throws an IOException carrying the server's
		// "message".
		Map param = new HashMap();
		param.put("project.map", projectMap);
		
		try {
			AspectMessage response = client.communicateAspect(new AspectMessage("relatedxsf", param));

			Map map = response.getParam();
			if("error".equals(map.get("status"))) {
				// エラー
				throw new IOException((String)map.get("message"));
			}
			return (List<String>)map.get("data");
				
		} catch (AsteriaClientException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * フォーマットIDからフォーマットを取得します。
	 * @param client
	 * @param formatId フォーマットID
	 * @return
	 */
	public static Format loadFormat(FlowDeployClient client, String formatId) throws AsteriaClientException {
		// Returns null when findXsfByFormatId reports the XSF as nonexistent. The format is then
		// looked up in that XSF by the full formatId.
		Xsf xsf = findXsfByFormatId(client, formatId);
		if (xsf == null) {
			return null;
		}

		Format format = xsf.getFormatByID(formatId);
		
		return format;
	}

	/**
	 * フォーマットIDが所属するXSFを取得します。
	 * @param client
	 * @param formatId フォーマットID
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Xsf findXsfByFormatId(FlowDeployClient client, String formatId) throws AsteriaClientException {
		// The composite formatId is split into the XSF file path and the bare format ID before
		// sending. The response "error" throws, "noexists" returns null, and anything else returns
		// data cast to Xsf.
		Map param = new HashMap();
		String fid = Format.parseID(formatId);
		String fp = Format.getXsfFilePath(formatId);
		param.put("filepath", fp);
		param.put("formatid", fid);
		
		AspectMessage response = client.communicateAspect(new AspectMessage("loadformat", param));
		
		Map map = response.getParam();
		if("error".equals(map.get("status"))) {
			// エラー
			throw new AsteriaClientException((String)map.get("message"));
		}
		if("noexists".equals(map.get("status"))) {
			// 取得対象なし
			return null;
		}

		return (Xsf)map.get("data");
	}

	/**
	 * フォーマットIDが所属するXsfEntryを取得します。
	 * @param client
	 * @param formatId フォーマットID
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static AspectModel.XsfEntry<String,String> findXsfEntryByFormatId(FlowDeployClient client, String formatId) throws AsteriaClientException {
		// Same "loadformat" request as findXsfByFormatId, with entry.flag added. There is no
		// "noexists" branch here: whatever "data" holds is cast and returned.
		Map param = new HashMap();
		String fid = Format.parseID(formatId);
		String fp = Format.getXsfFilePath(formatId);
		param.put("filepath", fp);
		param.put("formatid", fid);
		param.put("entry.flag", Boolean.TRUE);
		
		AspectMessage response = client.communicateAspect(new AspectMessage("loadformat", param));
		
		Map map = response.getParam();
		if("error".equals(map.get("status"))) {
			// エラー
			throw new AsteriaClientException((String)map.get("message"));
		}

		AspectModel.XsfEntry<String,String> xsf = (AspectModel.XsfEntry<String,String>)map.get("data");
		
		return xsf;
	}
	
	
	/**
	 * XSFを取得します。
	 * @param client
	 * @param filepath ワークシステムルートからの相対ファイルパス
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Xsf loadXsf(FlowDeployClient client, String filepath) throws AsteriaClientException {
		// The key is "file.path" here, whereas the "loadformat" requests use "filepath".
		Map param = new HashMap();
		param.put("file.path", filepath);
		
		AspectMessage response = client.communicateAspect(new AspectMessage("load", param));
		
		Map map = response.getParam();
		if("error".equals(map.get("status"))) {
			// エラー
			throw new AsteriaClientException((String)map.get("message"));
		}

		return (Xsf)map.get("data");
	}

	/**
	 * すべてのXSFリストを取得します
	 * @param client
	 * @return
	 * @throws AsteriaClientException
	 */
	public static Map<String,AspectModel.XsfEntry<String,String>> xsfList(FlowDeployClient client) throws AsteriaClientException {
		// The response parameter map itself is returned as the XSF list, with no status check. The
		// request carries an empty map.
		AspectMessage msg = client.communicateAspect(new AspectMessage("list", new HashMap<String,AspectModel.XsfEntry<String,String>>()));
		Map<String,AspectModel.XsfEntry<String,String>> map = msg.getParam();

		return map;
	}

	//==============================================================================

	/**
	 * フォーマットメタデータDescriptionプロパティを生成
	 * メッセージウィンドウ、フォーマットアンドコンバート用のDescriptionプロパティを生成します
	 * @return
	 */
	public static Property createFormatDescription() {
		// Empty default text with a string type; the display label comes from UI.
		Property desc = new Property("FormatDescription", "");
		desc.setAttr("type", "string");
		desc.setAttr("displayName", UI.LABEL_DESCRIPTION);
		return desc;
	}

	/**
	 * フォーマット種別からアイコンを捜します。
	 * @param format
	 * @return
	 */
	public static Icon formatToIcon(Format format) {
		// Falls back to the unknown-object icon when the format matches no type. For component
		// formats, the "component" attribute keys the registered component metadata. If that
		// component is not registered, the type's own image is used, or the unknown icon when it
		// has none.
		AspectModel.FormatType fmt = AspectModel.matchType(format);
		if (fmt == null) {
			return IconConstants.UNKNOWN_OBJECT;
		}
		if (fmt.type() == AspectModel.FormatType.Component.type()) {
			ComponentMetaData c = (ComponentMetaData)Application.getInstance().getComponentManager().getMetaDataMap().get(format.getAttr("component"));
			if (c != null) {
				return c.getIcon();
			}
		}
		return fmt.image()==null ? IconConstants.UNKNOWN_OBJECT : IconConstants.getImageIcon(fmt.image());
	}
	/**
	 * フォーマットの種別から表示文字列とアイコンのリストを取得します。
	 * @param type
	 * @return
	 */
	public static List<Map.Entry<AspectModel.FormatType,Icon>> getFormatList(String type) {
		// "stream" yields ten stream types in fixed order. "component" yields every registered
		// component, sorted. "flow" yields a single entry. Any other type, including null, returns
		// null.
		List<Map.Entry<AspectModel.FormatType,Icon>> ret = null;

		if ("stream".equals(type)) {
			ret = new ArrayList<Map.Entry<AspectModel.FormatType,Icon>>(9);
			ret.add(new FormatEntry(AspectModel.FormatType.StreamCSV, IconConstants.getImageIcon(AspectModel.FormatType.StreamCSV.image()), UI.STREAM_CSV));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamRecord, IconConstants.getImageIcon(AspectModel.FormatType.StreamRecord.image()), UI.STREAM_RECORD));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamParamList, IconConstants.getImageIcon(AspectModel.FormatType.StreamParamList.image()), UI.STREAM_PARAMLIST));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamXML, IconConstants.getImageIcon(AspectModel.FormatType.StreamXML.image()), UI.STREAM_XML));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamText, IconConstants.getImageIcon(AspectModel.FormatType.StreamText.image()), UI.STREAM_TEXT));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamHtml, IconConstants.getImageIcon(AspectModel.FormatType.StreamHtml.image()), UI.STREAM_HTML));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamMime, IconConstants.getImageIcon(AspectModel.FormatType.StreamMime.image()), UI.STREAM_MIME));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamBin, IconConstants.getImageIcon(AspectModel.FormatType.StreamBin.image()), UI.STREAM_BIN));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamFix, IconConstants.getImageIcon(AspectModel.FormatType.StreamFix.image()), UI.STREAM_FIX));
			ret.add(new FormatEntry(AspectModel.FormatType.StreamJSON, IconConstants.getImageIcon(AspectModel.FormatType.StreamJSON.image()), UI.STREAM_JSON));
		}
		else if ("component".equals(type)) {
			// Raw map of component name to ComponentMetaData; each becomes a ComponentEntry
			// carrying its category for the sort below.
			Map map = Application.getInstance().getComponentManager().getMetaDataMap();
			ret = new ArrayList<Map.Entry<AspectModel.FormatType,Icon>>(map.size());
			Iterator itr = map.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String)itr.next();
				ComponentMetaData meta = (ComponentMetaData)map.get(key);
				Map.Entry ent = new ComponentEntry(AspectModel.FormatType.Component,
						meta.getIcon(),
						meta.getDisplayName(),
						meta.getName(),
						meta.getDefaultCategory());
				ret.add(ent);
			}
			// Sorts by category, then by component name. For example, (DB, Select), (File, Get)
			// and (DB, Insert) become (DB, Insert), (DB, Select), (File, Get).
			Comparator cmp = new Comparator<ComponentEntry<AspectModel.FormatType,Icon>>() {
				public int compare(ComponentEntry<AspectModel.FormatType,Icon> e1, ComponentEntry<AspectModel.FormatType,Icon> e2) {
					int sts = e1.getCategory().compareTo(e2.getCategory());
					if (sts == 0) {
						return e1.getComponentName().compareTo(e2.getComponentName());
					}
					return sts;
				}
			};
			Collections.sort(ret, cmp);
		}
		else if ("flow".equals(type)) {
			ret = new ArrayList<Map.Entry<AspectModel.FormatType,Icon>>(1);
			ret.add(new FormatEntry(AspectModel.FormatType.Flow, IconConstants.getImageIcon(AspectModel.FormatType.Flow.image()), UI.LABEL_FLOW));
		}

		return ret;
	}
	/**
	 * フォーマットリスト取得用のEntry
	 */
	public static class FormatEntry<K,V> extends AbstractMap.SimpleImmutableEntry<K,V> {
		/** 表示文字列 */ private String dispName = null;
		/**
		 * Immutable key/value pair of format type and icon, plus a display string that is not part
		 * of the entry's key or value.
		 */
		public FormatEntry(K key, V value, String disp) {
			super(key, value);
			dispName = disp;
		}
		/**
		 * 名前の取得
		 * @return
		 */
		public String getDisplayName() {
			return dispName;
		}
	}
	/**
	 * Adds the component name and category, which the comparator in getFormatList sorts on.
	 */
	public static class ComponentEntry<K,V> extends FormatEntry<K,V> {
		/** コンポーネント名 */ private String componentname = null;
		/** カテゴリ */ private String category = null;
		public ComponentEntry(K key, V value, String disp, String name, String ctgy) {
			super(key, value, disp);
			componentname = name;
			category = ctgy;
		}
		/**
		 * コンポーネント名の取得
		 * @return
		 */
		public String getComponentName() {
			return componentname;
		}
		/**
		 * カテゴリの取得
		 * @return
		 */
		public String getCategory() {
			return category;
		}
	}



	/**
	 * With a null or empty list, builds a one-row table whose message says no related definition
	 * was found for targetName. Otherwise builds a table backed by AnnotatedTableModel with the
	 * icon renderer. Both variants have three columns, so the width settings below apply to
	 * either.
	 */
	public static JTable createMessageTable(String targetName, List lst) {

		JTable table = null;
		
		if(lst == null || lst.size() == 0) {
			String[] columns = new String[3];
			columns[0] = "";
			columns[1] = UI.DEFINITION_SET;
			columns[2] = UI.TITLE_MESSAGE;
			Object[][] data = new Object[1][3];
			data[0] = new String[]{"",targetName,UI.NOT_FOUND_RELATED_DEFINITION};
			table = createMessageTable(data,columns);
		}
		else {
			AnnotatedTableModel model = new AnnotatedTableModel(lst);
			// Passing null values and columns makes the four-argument overload build the JTable
			// from the model.
			table = createMessageTable((Object[][])null,null,model, new AnnotatedCellRender());
		}

		// Column 0 holds only the status icon, so it is pinned to 18 px.
		TableColumn tc = table.getColumnModel().getColumn(0);
		tc.setMaxWidth(18);
		tc.setMinWidth(18);
		tc = table.getColumnModel().getColumn(1);
		tc.setPreferredWidth(32);
		tc.setWidth(32);
		tc.setMinWidth(28);

		if(lst == null || lst.size() == 0) {
			// Height for the single message row: 18 * 4 = 72 px.
			table.setPreferredSize(new Dimension(600,18*4));
		}
		else {
			table.setPreferredSize(new Dimension(600,400));
		}
		
		table.setSize(table.getPreferredSize());

		return table;
	}

	/**
	 * フォーマット情報のJTableを生成します。
	 * プロパティのサブプロパティもすべて展開します。
	 * @param format
	 * @return
	 */
	public static JTable createMessageTable(Format format) {
		// Column 0 holds the name and column 1 the value or type, and each further column holds
		// one attribute. For example, if the widest property has 3 attributes, size = 5. The first
		// row is the format's own name, padded with "".
		int size = Property.getMaxAttributeCount(format,true) + 2;
		List<String[]> propLst = new ArrayList<String[]>();
		String[] fmtName = new String[size];
		fmtName[0] = UI.LABEL_NAME;
		fmtName[1] = format.getAttr("name");
		if (size > 2) {
			Arrays.fill(fmtName, 2, size, "");
		}
		propLst.add(fmtName);
		// childOnly is true so the format itself is not added again; only its properties follow
		// the name row.
		appendPropertiesStrings(format, size, 0, propLst , true);

		// Every row built by convertStringArray has exactly size elements, so the table is
		// rectangular.
		String[][] data = propLst.toArray(new String[propLst.size()][size]);
		String[] columns = new String[size];
		columns[0] = UI.LABEL_NAME;
		columns[1] = UI.LABEL_VALUE;
		if (size > 2) {
			Arrays.fill(columns, 2, size, "");
		}
		return createMessageTable(data,columns);
	}

	/**
	 * When childOnly is false, p itself is added with its type attribute in column 1. Each direct
	 * property of p is then added at p's depth with its text. Each property's own children recurse
	 * at depth + 1 with childOnly false. For a format F -> A -> B -> C, rows come out as A (depth
	 * 0), B (depth 1, type), C (depth 1, text).
	 */
	public static void appendPropertiesStrings(Property p, int size, int depth, List<String[]> propLst, boolean childOnly) {
		if (!childOnly) {
			propLst.add(convertStringArray(p,size,depth,false,true));
		}
		List props = p.getProperties();
		for(int pp=0; pp<props.size(); pp++) {
			Property prop = (Property)props.get(pp);
			propLst.add(convertStringArray(prop,size,depth,false,false));

			// 子プロパティの解析
			List children = prop.getProperties();
			if(children.size() > 0) {
				// 子プロパティ要素を出力
				for(int cc=0; cc<children.size(); cc++) {
					Property child = (Property)children.get(cc);
					appendPropertiesStrings(child,size,depth+1,propLst,false);
				}
			}
		}
	}
	/**
	 * プロパティを文字列の配列に変換します。
	 * 特に子階層の場合は頭に矢印を付けて階層を表現します。
	 * @param p プロパティ
	 * @param size 配列の要素数
	 * @param depth プロパティの階層
	 * @param isHeader ヘッダー構築（属性名をデータとする）の場合はtrue
	 * @param typeAttr propertyをそのまま出力する場合はtrue
	 * @return
	 */
	public static String[] convertStringArray(Property p, int size, int depth, boolean isHeader, boolean typeAttr) {
		// size must be at least the attribute count + 2, or the loop below overruns the array.
		// createMessageTable(Format) sizes it from the maximum attribute count for this reason.
		String[] ret = new String[size];
		if (depth == 0) {
			ret[0] = p.displayName();
		}
		else {
			// Nested rows are indented by depth spaces followed by an L-shaped arrow and a space.
			// For depth 2 and name "x", this gives two spaces, the arrow, then " x".
			StringBuilder space = new StringBuilder();
			for(int ss=0; ss<depth; ss++) {
				space.append(' ');
			}
			space.append('\u221f');	// 矢印の進路変更(L型矢印)
			space.append(" ").append(p.displayName());
			ret[0] = space.toString(); 
		}
		ret[1] = typeAttr ? p.typeAttribute() : p.getText();
		Attribute[] attrs = p.attributesArray();
		int idx = 2;
		for (Attribute a : attrs) {
			ret[idx++] = isHeader ? a.getName() : a.getValue();
		}
		// Cells after the last attribute are filled with "" so every column has a non-null string.
		if (idx != ret.length) {
			Arrays.fill(ret, idx, size, "");
		}
		return ret;
	}


	/**
	 * メッセージ表示用のJTableを生成します。
	 * 値のTableModelは編集不可、レンダラーは薄い地色を交互に設定
	 * @param values
	 * @param columns
	 * @return
	 */
	public static JTable createMessageTable(Object[][] values, Object[] columns) {
		// Uses the default striped CellRenderer.
		return createMessageTable(values, columns, new CellRenderer());
	}

	/**
	 * メッセージ表示用のJTableを生成します。
	 * 値のTableModelは編集不可、レンダラーは薄い地色を交互に設定
	 * @param values
	 * @param columns
	 * @param renderer
	 * @return
	 */
	public static JTable createMessageTable(Object[][] values, Object[] columns, TableCellRenderer renderer) {
		// The model overrides isCellEditable to always return false, making the table read-only.
		return createMessageTable(values, columns, new DefaultTableModel(values,columns) {
			public boolean isCellEditable(int r, int c) { return false; }
		} , renderer);
	}
	
	/**
	 * メッセージ表示用のJTableを生成します。
	 * @param values
	 * @param columns
	 * @param renderer
	 * @return
	 */
	public static JTable createMessageTable(Object[][] values, Object[] columns, TableModel tabmodel, TableCellRenderer renderer) {
		JTable tab;
		// Even when the table is built from the arrays, setModel below replaces that model with
		// tabmodel. The displayed data and editability therefore always come from tabmodel.
		if(values != null && columns != null) {
			tab = new JTable(values, columns);
		}
		else {
			tab = new JTable(tabmodel);
		}

		// Without the grid and with zero spacing, the row background stripes touch with no gaps.
		tab.setShowGrid(false);
		tab.setIntercellSpacing(new Dimension(0,0));
		tab.setDefaultRenderer(Object.class, renderer);
		tab.setModel(tabmodel);
		tab.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		return tab;
	}

	/**
	 * Aspectメッセージウィンドウのテーブルセルレンダラー
	 */
	public static class CellRenderer extends DefaultTableCellRenderer {
		/** セルの境界設定 */ protected EmptyBorder border = new EmptyBorder(1,1,1,1);
		/** コンストラクタ */
		public CellRenderer() {
			setBorder(border);
		}
		/**
		 * セルの表現をカスタマイズ
		 * @param table
		 * @param value
		 * @param isSelected
		 * @param hasFocus
		 * @param row
		 * @param column
		 * @return
		 */
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Even rows (0, 2, ...) get each channel raised by 120 and capped at 210. A white
			// background becomes (210,210,210), and (40,40,40) becomes (160,160,160). Odd rows
			// keep the table background. This setBackground replaces whatever background super
			// applied, including the selection colour.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			Color bg = table.getBackground();
			if((row % 2) == 0) {
				bg = new Color(Math.min(bg.getRed() +  120, 210),Math.min(bg.getGreen() + 120, 210),Math.min(bg.getBlue() + 120, 210));
			}
			setBackground(bg);
			return this;
		}
	}
	/**
	 * Annotatedファイルの結果用セルレンダラー
	 */
	public static class AnnotatedCellRender extends CellRenderer {
		/**
		 * The error icon is built once. The info and warning icons are fetched on every render
		 * call.
		 */
		public static final Icon ERROR = CloseIcon.createIcon(Color.RED);
		public static final Icon STREAM_ICON = IconConstants.getImageIcon("stream16.png");
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Column 0 shows the status code as an icon only. "E", "I" and "W" get their icons;
			// anything else, such as "S" or "", gets the stream icon.
			if(column == 0) {
				setText(null);
				if("E".equals(value)) {
					setIcon(ERROR);
				}
				else if("I".equals(value)) {
					setIcon(IconConstants.getImageIcon("blue_sphere8.png"));
				}
				else if("W".equals(value)) {
					setIcon(IconConstants.getImageIcon("yellow_sphere8.png"));
				}
				else {
					setIcon(STREAM_ICON);
				}
				setHorizontalAlignment(SwingConstants.CENTER);
			}
			else {
				setIcon(null);
				// Values in the other columns are cast to String, which holds for what
				// AnnotatedTableModel returns.
				setText((String)value);
				setHorizontalAlignment(SwingConstants.LEFT);
			}
			return this;
		}
	}

	/**
	 * Annotatedファイル用のテーブルデータソース
	 */
	public static class AnnotatedTableModel extends AbstractTableModel {
		/**
		 * Rows are expected to be SearchResult or SynchronizeResultHandler.ResultMessage objects.
		 * Any other row type renders "" in every column.
		 */
		protected List data;
		public AnnotatedTableModel(List dat){
			data = dat;
		}
		public String getColumnName(int col) {
			if(col==0) return "";
			else if(col==1) return UI.LABEL_PROJECT;
			return UI.LABEL_MESSAGE;
		}
		public int getColumnCount() { return 3; }
		public int getRowCount() { return data.size(); }
		public boolean isCellEditable(int r, int c) { return false; }
		public Object getValueAt(int row, int col) {
			// A SearchResult row gives "S", the project name, then flow/object. A ResultMessage
			// maps its type to a code: -1 to "S", 1 to "I", 2 to "W" and 3 to "E". In column 0 any
			// other type falls through to at(3), the same value column 2 shows.
			Object dat = data.get(row);
			if (dat instanceof SearchResult) {
				SearchResult r = (SearchResult)dat;
				if(col==0) return "S";
				else if(col==1) return r.getProjectName();
				return r.getFlowName() + "/" + r.getObjectName1();
			}
			else if (dat instanceof SynchronizeResultHandler.ResultMessage) {
				SynchronizeResultHandler.ResultMessage itm = (SynchronizeResultHandler.ResultMessage)dat;
				if(col==0) { 
					if(itm.getType() == -1) return "S";
					else if(itm.getType() == 1) return "I";
					else if(itm.getType() == 2) return "W";
					else if(itm.getType() == 3) return "E";
				}
				else if(col==1) return itm.project() +"/"+ itm.flow() +"/"+ itm.component();
				return itm.at(3);
			}
			return "";
		} 

	}

	//=====================================================================

	/**
	 * Formatをストリーム定義の器に変換します。
	 * @param f
	 * @return
	 */
	public static StreamDefinition convertStreamDefinition(Format f) {
		// A null format gives null. The format type's number selects the stream metadata, which
		// supplies the properties and field definition factory before copyFormat fills in the
		// format's data.
		if (f == null) return null;

		int stype = f.getFormatType().type();
		StreamMetaData meta = StreamMetaData.getInstance(stype);
		StreamDefinition streamDef = new StreamDefinition(1023, stype, meta.cloneProperties(),
				FieldDefinitionFactory.getInstance(meta.getFieldDefinitionType(), meta.getAcceptFieldTypes()));
		streamDef.copyFormat(f);
		// Only XML streams get an extra namespace property, added after copyFormat.
		if (AspectModel.FormatType.StreamXML == f.getFormatType()) {
			streamDef.addProperty(new NamespaceProperty(streamDef));
		}

		return streamDef;
	}

	/**
	 * 渡されたストリーム定義のフォーマットがパススルーか否かを調べます。
	 * @param pe
	 * @param sd
	 * @return
	 */
	public static boolean isStreamPassThrough(PropertyEditable pe, StreamDefinition sd) {
		// 検索対象ストリーム定義とコンポーネントがnullの場合
		if(pe == null || sd == null) return false;
		
		// Only a Component can own the stream, so any other PropertyEditable yields false.
		Component cmp = null;
		if(pe instanceof Component) cmp = (Component)pe;
		if(cmp == null) return false;

		//出力コネクタをループ！
		for(int i = 0; i < cmp.getOutputConnectorSetCount(); i++) {
			ConnectorSet cs = cmp.getOutputConnectorSet(i);
			Connector[] connectors = cs.getConnectors();

			for(int j = 0; j < connectors.length; j++) {
				ComponentOutputConnector con = (ComponentOutputConnector)connectors[j];
				if(con.getStreamDefinition() == sd) {
					return con.isStreamPassThrough();
				}
			}
		}

		return false;
	}


}
