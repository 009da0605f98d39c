/*
 * Static helpers for the flow editor's components and connectors. They compare stream definitions,
 * walk links to narrow the stream formats a connector may accept, resolve an output connector from
 * a text value, remove output connector sets with undo, build test data for a stream definition,
 * and collect the names of upstream components. The format-narrowing methods call one another
 * recursively and share one visited list per public call, so each connector is expanded once and
 * cyclic links end. Formats are combined with bitwise AND, so a result of 0 means no format is
 * left.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.BranchRemoveCommand;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public class ComponentUtil {
	// 同じストリーム定義
	public static final int	SD_SAME = 1;
	// ストリームタイプが違う
	public static final int	SD_TYPE = 2;
	// フィールド定義が異なる
	public static final int	SD_FIELD = 3;
	// その他のプロパティが異なる
	public static final int	SD_PROPERTY = 4;

	/**
	 * Returns the first difference found, checked in this order: stream type, field definition,
	 * then each property of sd1 looked up by name in sd2. Properties present only in sd2 are never
	 * visited. The same object short-circuits to SD_SAME; otherwise both arguments must be
	 * non-null.
	 */
	public static int compareStreamDefinition(StreamDefinition sd1, StreamDefinition sd2) {
		if (sd1 == sd2) {
			return SD_SAME;
		}
		// ストリームタイプが違う
		if (sd1.getStreamType() != sd2.getStreamType()) {
			return SD_TYPE;
		}
		// フィールド定義を比較
		FieldDefinition fd1 = sd1.getFieldDefinition();
		FieldDefinition fd2 = sd2.getFieldDefinition();
		// The inner test is true when both are null or fd1 equals fd2. Negated, a null fd1 against
		// a non-null fd2 counts as a field difference.
		if (((fd1 == null && fd2 == null) ||
				(fd1 != null && fd1.equals(fd2))) == false ) {
			return SD_FIELD;
		}
		// プロパティを比較
		for (Iterator it = sd1.getProperties(); it.hasNext();) {
			Property p1 = (Property) it.next();
			// The value is read without a null check, so sd2 must hold every property name that
			// sd1 has.
			Property p2 = sd2.getProperty(p1.getName());
			Object v1 = p1.getValue();
			Object v2 = p2.getValue();
			if (v1 == null) {
				if (v2 != null) {
					return SD_PROPERTY;
				}
			} else {
				if (v1.equals(v2) == false) {
					return SD_PROPERTY;
				}
			}
		}
		return SD_SAME;
	}

	/**
	 * For a pass-through output, looks at its paired input. If that input has its own definition,
	 * the owner of con is returned. Otherwise the search recurses upstream through the input's
	 * first link only. It returns null when that chain ends without a link.
	 */
	public static Component getStreamDefinedComponent(ComponentOutputConnector con) {
		if (con.isStreamPassThrough()) {
			ComponentInputConnector icon =	con.getPassThroughConnector();
			if (icon.getStreamDefinition() != null) {
				return (Component) con.getOwnerObject();
			} else {
				if (icon.getLinkCount() > 0) {
					return getStreamDefinedComponent((ComponentOutputConnector)
							icon.getLink(0).getStartConnector());
				} else {
					return null;
				}
			}
		} else {
			return (Component) con.getOwnerObject();
		}
	}

	/**
	 * Each entry call gets a fresh visited list. Any connector that is neither input nor output
	 * throws IllegalStateException.
	 */
	public static int getNarrowAcceptStreamFormat(ComponentConnector con) {
		if (con instanceof ComponentOutputConnector) {
			return getNarrowAcceptStreamFormat((ComponentOutputConnector) con, new ArrayList());
		} else if (con instanceof ComponentInputConnector) {
			return getNarrowAcceptStreamFormat((ComponentInputConnector) con, new ArrayList());
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * A reference connector is first swapped for the connector it refers to. A pass-through whose
	 * definition belongs to an input continues in the input variant. One whose definition belongs
	 * to an output continues from that output. With no definition at all, bCheckBack makes the
	 * code also walk upstream after the forward check.
	 */
	private static int getNarrowAcceptStreamFormat(ComponentOutputConnector con, List list) {
		boolean bCheckBack = false;
		// ストリーム参照の場合は実体のコネクタへ置き換え
		if (con.isReferenceStreamDef()) {
			con = con.getReferenceConnector();
		}
		// スルー出力
		if (con.isStreamPassThrough()) {
			StreamDefinition sd = con.getStreamDefinition();
			if (sd == null) {
				// 未定義なので上位コンポーネントへ遡ってチェック
				bCheckBack = true;
			} else {
				ComponentConnector con2 = sd.getOwnerConnector();
				// ストリームを定義しているコネクタ(入力)へ遡る
				if (con2 instanceof ComponentInputConnector) {
					return getNarrowAcceptStreamFormat((ComponentInputConnector) con2, list);
				} else {
					// 出力コネクタにストリーム定義の場合(リファレンスも含む)
					con = (ComponentOutputConnector) con2;
				}
			}
		}
		int ret = checkForward(con, list);
		if (ret != 0 && bCheckBack) {
			// ストリーム定義済みのコンポーネントの先までチェック
			for (; ret != 0; ret &= checkForward(con, list)) {
				ComponentInputConnector icon = con.getPassThroughConnector();
				ret &= checkForward(icon, list);
				// Only the first link is followed, and a hidden link stops the walk as if there
				// were none.
				if (icon.getLinkCount() > 0 && icon.getLink(0).isVisible()) {
					con = (ComponentOutputConnector) icon.getLink(0).getStartConnector();
				} else {
					// 上位へのリンクがないのでここまで
					return ret;
				}
			}
		}
		return ret;
	}

	/**
	 * Starts from the forward check. If this input holds a definition, it also narrows by the
	 * upstream outputs: every link when it defines the stream, otherwise only the first. Hidden
	 * links are skipped, and it returns as soon as the mask reaches 0.
	 */
	private static int getNarrowAcceptStreamFormat(ComponentInputConnector con, List list) {
		// 可能な限り使用可能なストリーム形式を絞り込む
		int ret = checkForward(con, list);
		// 自コンポーネント内でストリーム定義
		if (con.getStreamDefinition() != null) {
			// リンクがある場合チェック
			if (con.getLinkCount() > 0) {
				int len;
				if (con.isDefineStream()) {
					len = con.getLinkCount();
				} else {
					len = 1;
				}
				for (int i = 0; i < len; i++) {
					if (con.getLink(i).isVisible()) {
						// 上位コンポーネントのコネクタ
						ComponentOutputConnector ocon =	(ComponentOutputConnector) con.getLink(i).getStartConnector();
						// 上位をチェック
						ret &= getNarrowAcceptStreamFormat(ocon, list);
						if (ret == 0) {
							// パターンがなし
							return ret;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Starts from this output's own accepted formats and ANDs in what each visible downstream
	 * input allows. An input with a definition adds its stream type only when it defines the
	 * stream or this link is its first. An input without a definition is expanded only through its
	 * first link.
	 */
	private static int checkForward(ComponentOutputConnector con, List list) {
		int ret = con.getAcceptStreamFormat();
		// A revisited connector still contributes its own format but is not expanded again; this
		// is what stops endless recursion on cyclic links.
		if (list.contains(con)) {
			return ret;
		}
		list.add(con);
		// 出力コネクタ
		for (int i = 0; i < con.getLinkCount(); i++) {
			Link link = con.getLink(i);
			if (link.isVisible() == false) {
				continue;
			}
			// 出力コネクタにリンクされている入力コネクタ
			ComponentInputConnector icon = (ComponentInputConnector) link.getEndConnector();
			ret &= icon.getAcceptStreamFormat();
			// コネクタがストリーム定義
			if (icon.getStreamDefinition() != null) {
				if (list.contains(icon) == false) {
					// ストリーム定義コネクタか、最初のリンクの場合に絞り込み
					if (icon.isDefineStream() || icon.getLink(0) == link) {
						// 配下のコネクタは無視
						ret &= icon.getStreamDefinition().getStreamType();
					}
				}
			} else {
				// 最初のリンクのみチェックする
				if (icon.getLink(0) == link) {
					ret &= checkForward(icon, list);
				}
			}
		}
		// コンポーネントに対するチェック
		if (ret != 0) {
			Component c = (Component) con.getOwnerObject();
			if (c != null) {
				for (Iterator it = c.getConnectors(); it.hasNext();) {
					Object o = it.next();
					if (o == con) {
						continue;
					}
					if (o instanceof ComponentOutputConnector == false) {
						continue;
					}
					ComponentOutputConnector con2 =	(ComponentOutputConnector) o;
					if (con2.getReferenceConnector() == con) {
						ret &= getNarrowAcceptStreamFormat(con2, list);
						if (ret == 0) {
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Expands every output on the owning component whose pass-through source is this input. The
	 * owner is dereferenced without a check, so the input must belong to a component.
	 */
	private static int checkForward(ComponentInputConnector con, List list) {
		int ret = con.getAcceptStreamFormat();
		if (list.contains(con)) {
			return ret;
		}
		list.add(con);
		// 同じコンポーネント内にあるスルーの出力コネクタを出力コネクタごとチェック
		Component c = (Component) con.getOwnerObject();
		for (Iterator it = c.getConnectors(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof ComponentOutputConnector == false) {
				continue;
			}
			ComponentOutputConnector con2 =	(ComponentOutputConnector) o;
			if (con2.getPassThroughConnector() != con) {
				continue;
			}
			ret &= checkForward(con2, list);
			if (ret == 0) {
				break;
			}
		}
		return ret;
	}

	/**
	 * A value that Boolean.valueOf reads as true selects the default output connector. Otherwise
	 * "state.name" splits at the first dot. Without a dot, the value is taken as the set name when
	 * there are several sets, else as a connector name in set 0. Example: "Error.Timeout" looks up
	 * connector Timeout in set Error. "Error" with two sets returns that set's default connector.
	 */
	public static ComponentOutputConnector getOutputConnector(Component c, String value) {
		if (c.getOutputConnectorSetCount() == 0) {
			return null;
		}
		if (Boolean.valueOf(value).booleanValue()) {
			return (ComponentOutputConnector) c.getDefaultOutputConnector();
		}
		String state = null;
		String name = null;
		int idx = value.indexOf('.');
		if (idx != -1) {
			state = value.substring(0, idx);
			name = value.substring(idx + 1);
		} else {
			if (c.getOutputConnectorSetCount() > 1) {
				state = value;
			} else {
				name = value;
			}
		}
		ConnectorSet cs = state == null ? c.getOutputConnectorSet(0) :
			c.getOutputConnectorSet(state);
		if (cs == null) {
			return null;
		}
		return name == null ? (ComponentOutputConnector) cs.getDefaultConnector() :
			(ComponentOutputConnector) cs.getConnector(name);
	}

	// 複数の出力コネクタセットを削除
	public static void removeConnectorSet(PropertyChangeEvent event, Component c,
			List csList) throws PropertyChangeVetoException {
		// Collects the links of each set's default connector, visiting each connector's links from
		// the last index down.
		List linkList = new ArrayList();
		// 先にリンク削除
		for (int i = 0; i < csList.size(); i++) {
			ConnectorSet cs = (ConnectorSet) csList.get(i);
			ComponentOutputConnector con = (ComponentOutputConnector)
					cs.getDefaultConnector();
			for (int j = con.getLinkCount() - 1; j >= 0; j--) {
				linkList.add(con.getLink(j));
			}
		}
		// Asks the user before anything is removed. Any answer but yes vetoes the property change
		// by throwing, so nothing is changed.
		if (linkList.size() > 0) {
			String msg = BuilderInfo.getInstance().getFormatString(2276);
			int ans = MessageDialog.showConfirm(msg,
				JOptionPane.YES_NO_OPTION);
			if (ans != JOptionPane.YES_OPTION) {
				throw new PropertyChangeVetoException();
			}
			// Link removal goes through CoreUtil, and its undo is added to the event before the
			// sets are removed.
			FlowContext fc = (FlowContext) Application.getInstance().getCurrentContext();
			event.addUndo(CoreUtil.removeLinks(fc.getFlow(), linkList));
		}
		// Sets are removed only after their links. The undo for the removal is registered after
		// the link undo.
		for (int i = 0; i < csList.size(); i++) {
			ConnectorSet cs = (ConnectorSet) csList.get(i);
			c.removeOutputConnectorSet(cs);
		}
		event.addUndo(new BranchRemoveCommand(c, csList));
	}

	/**
	 * Prefers the connector's own definition when it defines the stream; that definition must then
	 * be non-null. Otherwise it uses the definition on the output behind the first link, and it
	 * falls back to the accepted formats.
	 */
	public static int getInputConnectorStreamFormat(ComponentInputConnector con) {
		if (con.isDefineStream()) {
			return con.getStreamDefinition().getStreamType();
		} else if (con.getLinkCount() > 0) {
			ComponentOutputConnector ocon = (ComponentOutputConnector)
					con.getLink(0).getStartConnector();
			StreamDefinition sd = ocon.getStreamDefinition();
			if (sd != null) {
				return sd.getStreamType();
			}
		}
		return con.getAcceptStreamFormat();
	}

	/**
	 * Builds a data object for the definition's stream type code. Byte types use String.getBytes
	 * with the platform default charset. Text types pass the string through. Record types parse it
	 * as CSV rows against the field definition. Any other code throws IllegalStateException.
	 */
	public static StreamDataObject createTestData(StreamDefinition sd, String testdata)
	throws StreamException {
		int type = sd.getStreamType();
		StreamFactory factory = StreamFactory.getInstance(type);
		switch (type) {
		// バイト列から作成
		case 1:
		case 128:
			return factory.create(testdata.getBytes());
		// 文字列から作成
		case 2:
		case 4:
		case 256:
		case 512:
			return ((StreamFactoryText) factory).create(testdata);
		// CSV形式のテストデータからレコードを作成
		case 8:
		case 16:
		case 32:
		case 64:
			FieldDefinition fd = sd.getFieldDefinition();
			// The record definition is rebuilt from the names and types of the stream definition's
			// fields, in the same order.
			FieldDefinitionBuilder builder = new FieldDefinitionBuilder();
			for (int i = 0; i < fd.size(); i++) {
				Field f = fd.getField(i);
				builder.addField(f.getName(), f.getType());
			}
			List list = new ArrayList();
			try {
				CSVParser parser = CSVParserFactory.getInstance(new StringReader(testdata));
				parser.setFieldSeparator(',');
				parser.setQuote('\"');
				parser.setCommentStart("");
				parser.setEscapes("\"", "\"");
				while (true) {
					String[] v = parser.readNext();
					if (v == null) {
						break;
					}
					// Each row is sized to the field count. With three fields, row "a,b" leaves
					// the third value empty, and in row "a,b,c,d" the "d" is dropped.
					Value[] values = new Value[fd.size()];
					for (int i = 0; i < fd.size(); i++) {
						Field f = fd.getField(i);
						if (i < v.length) {
							try {
								values[i] = new Value(f.getType().toValueType(), v[i]);
							} catch (ValueConvertException e) {
								throw new StreamException(e);
							}
						} else {
							// 足りない項目は空の値
							values[i] = new Value(f.getType().toValueType());
						}
					}
					list.add(values);
				}
			} catch (IOException e) {
				throw new StreamException(e);
			}
			return new StreamDataRecordByList(list, builder.getDefinition());
		default:
			throw new IllegalStateException();
		}
	}

	/**
		ループ処理の始点となっているコンポーネントの名称を取得する
		なければnullを返す
	*/
	public static String getLoopStartComponent(Component c) {

		// 全ての入力部分を対象にする
		boolean bAll = true;

		// ループ処理開始の出力コネクタのみを対象にする
		boolean bLoop = true;

		// 前方向にさかのぼる(入力コネクタを対象とする)
		List<Connector> list = new ArrayList<Connector>();
		// Gathers every upstream connector, recursively and in depth-first order, so nearer
		// components come first.
		searchBefore(c, list, bAll);

		if (list.size() == 0) {
			return null;
		}
		// Names from the LoopStart property of LoopEnd or ParallelSubFlow components mark loops
		// already closed. A start with one of these names that appears later in the list is
		// skipped. The first loop-process output left gives the answer.
		ArrayList<String> useLoopStartList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			// 出力コネクタのみを対象にする
			ComponentOutputConnector con = (ComponentOutputConnector)list.get(i);
			Component c2 = (Component)con.getOwnerObject();
			if (c2 == null) {
				continue;
			}
			if (c2.getObjectName().equals("LoopEnd") ||
				c2.getObjectName().equals("ParallelSubFlow")) {
				Property prop = c2.getProperty("LoopStart");
				if (prop != null) {
					String loopStartName = prop.getValueAsString();
					if (!StringUtil.isEmpty(loopStartName)) {
						useLoopStartList.add(loopStartName);
						continue;
					}
				}
			}
			// 既に使用済みの場合は外す
			if (useLoopStartList.contains(c2.getName())) {
				continue;
			}
			// ループ処理の出力コネクタのみを対象
			if (bLoop && !con.isLoopProcess()) {
				continue;
			}
			return c2.getName();
		}
		return null;
	}

	/**
		フローにある指定コンポーネント以外のコンポーネント名をすべて取得する
	*/
	public static String[] getAll(Flow flow, Component c) {
		// The array has one slot fewer than the object count. c must therefore be an object of the
		// flow, and every object must be a Component.
		String[] ret = new String[flow.getObjectCount() - 1];
		Iterator it = flow.objects();
		int idx = 0;
		while (it.hasNext()) {
			Component c2 = (Component) it.next();
			if (c2 != c) {
				ret[idx++] = c2.getName();
			}
		}
		return ret;
	}

	/**
		入力部分の前にあるコンポーネントの名称を取得
	*/
	public static String[] getBefore(Component c, boolean bAll, boolean bLoop) {
		List list = new ArrayList();
		searchBefore(c, list, bAll);
		if (list.size() == 0) {
			return null;
		}
		// 同じものは一度だけ
		TreeSet set = new TreeSet();
		for (int i = 0; i < list.size(); i++) {
			ComponentOutputConnector con = (ComponentOutputConnector) list.get(i);
			Component c2 = (Component) con.getOwnerObject();
			if (c2 == null) {
				continue;
			}
			// ループ処理の出力コネクタのみを対象
			if (bLoop && !con.isLoopProcess()) {
				continue;
			}
			set.add(c2.getName());
		}
		String[] ret = new String[set.size()];
		ret = (String[]) set.toArray(ret);
		return ret;
	}

	/**
	 * Depth-first walk over the links of each input connector, adding each start connector once.
	 * The list doubles as the visited set, which ends cycles. Recursion descends into an owning
	 * component only when bRecursive is set.
	 */
	public static void searchBefore(Component c, List list, boolean bRecursive) {
		for (Iterator it = c.getInputConnectors(); it.hasNext();) {
			Connector con = (Connector) it.next();
			for (int i = 0; i < con.getLinkCount(); i++) {
				Connector con2 = con.getLink(i).getStartConnector();
				if (con2 == null) {
					continue;
				}
				if (list.contains(con2)) {
					continue;
				}
				list.add(con2);
				if (bRecursive && con2.getOwnerObject() != null) {
					searchBefore((Component) con2.getOwnerObject(), list, bRecursive);
				}
			}
		}
	}
}
