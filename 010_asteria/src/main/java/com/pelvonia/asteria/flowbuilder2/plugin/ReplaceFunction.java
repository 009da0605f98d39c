/*
 * Offers replacement candidates for a function inside a mapping, one for each Function child
 * element of the plugin configuration. The action is enabled only when the default input
 * connectors match in presence and the replacement's link limit fits. Running it creates the
 * replacement and records the links of the original's default input and of its first output
 * connector set, each with its helper index. It then removes the original, adds the replacement
 * and reinserts those links at their saved helper positions. All changes are gathered in one
 * CompoundEdit, which is ended, added to the event and committed.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.DropObjectCommand;
import com.pelvonia.asteria.flowbuilder2.command.LinkCommand;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionInputConnector;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.function.FunctionMetaData;
import com.pelvonia.asteria.flowbuilder2.function.FunctionOutputConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.util.NamedMap;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.PropertyFilter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ファンクションの別のファンクションとの置き換えを行うための置き換え先候補の1つを表すクラス。
 *
 * 内部にMap型の名前づけされた値の集まりを持ち、その値を更新しす。
 */
public class ReplaceFunction extends ReplacePluginBase {
	private List _list = new ArrayList();

	/** このプラグインの説明 */
	private String _caption = "Replace function";

	/**
	 * {@inheritDoc}
	 */
	public void setup(Element el) {
		// Only direct child elements named Function are passed to processObject.
		super.setup(el);

		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE &&
					node.getLocalName().equals("Function")) {
				processObject((Element)node);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected Action createReplaceAction(BaseObjectUndoableEvent e, NamedMap map) {
		Function f = (Function)e.getBaseObject();

		FunctionManager fm = Application.getInstance().getFunctionManager();

		// An unregistered name yields null, so no action is returned for this candidate.
		FunctionMetaData meta = (FunctionMetaData)fm.getMetaData(map.getName());

		if (meta == null) {
			// 登録ずみメタデータが見つからない
			return null;
		}

		return new ReplaceFunctionAction(f, meta, e, map, this);
	}

	/**
	 * このプラグインが提供する置き換え処理を実行するアクションクラス
	 */
	private class ReplaceFunctionAction extends AbstractAction {
		/** このプラグインを適用しようとしているオブジェクト */
		private Function _original;

		/** このプラグインを適用するために置き換えするオブジェクト */
		private FunctionMetaData _replace;

		/** このプラグインを適用するために発生したイベント */
		private BaseObjectUndoableEvent _event;

		/** 定型処理で使用するプロパティ値を含むMap */
		private Map _propMap;

		/** プロパティList検索に使用するフィルタ */
		private PropertyFilter _filter;

		/**
		 * インスタンスを生成する。
		 * @param f このプラグインを適用しようとしているファンクションオブジェクト
		 * @param meta 置き換え可能なファンクションのメタデータ
		 * @param e 発生したイベント
		 * @param propMap 定型処理のプロパティ値テーブル
		 * @param filter プロパティ検索用のフィルタ
		 */
		public ReplaceFunctionAction(Function f, FunctionMetaData meta, BaseObjectUndoableEvent e,
				Map propMap, PropertyFilter filter) {

			_original = f;
			_replace = meta;
			_event = e;
			_propMap = propMap;
			_filter = filter;

			putValue(Action.NAME, meta.getDisplayName());
			putValue(Action.SMALL_ICON, meta.getIcon());

			// As for components, calcEnabled sets the enabled state only when isCalcEnabled is
			// true.
			if (isCalcEnabled()) {
				setEnabled(calcEnabled());
			}
		}

		/**
		 * このプラグインが有効かどうかチェックします。
		 * @return 有効な場合はtrue
		 */
		private boolean calcEnabled() {

			// DefaultInputConnectorのLimitCountのみを使用します。
			Connector orgCon = _original.getDefaultInputConnector();
			Connector repCon = _replace.getDefaultInputConnector();

			// An original without a default input enables only a replacement that also lacks one.
			// An original that has one requires the replacement to have one too.
			if (orgCon == null) {
				return repCon == null;
			} else if (repCon == null) {
				return false;
			}

			int n = repCon.getAcceptLinkCount();

			// A limit of -1 accepts any number of links. Otherwise the original's current link
			// count must fit, so a limit of 2 against 3 links disables the action.
			if (n == -1) {
				return true;
			} else {
				// 入力側のLink数に制限が存在する場合はチェックする
				return orgCon.getLinkCount() <= n;
			}
		}

		/**
		 * アクションを実行します。
		 * @param e アクションイベント
		 */
		public void actionPerformed(ActionEvent e) {
			Function replace = createReplaceFunction();

			List linkList = new ArrayList();

			// 置き換え対象のファンクションのLinkを作成する

			List inList = null;

			Map outMap = null;

			// Only links on the default input are recorded for recreation.
			FunctionInputConnector orgIcon = (FunctionInputConnector)_original.getDefaultInputConnector();

			if (orgIcon != null && orgIcon.getLinkCount() > 0) {
				// Linkを引き継ぐ
				inList = new ArrayList();
				for (int i = 0; i < orgIcon.getLinkCount(); i++) {
					Link link = orgIcon.getLink(i);

					// Each entry has the shape Pair(Pair(start connector, cloned line), helper
					// index).
					Pair p = new Pair(link.getStartConnector(), link.getLinkLine().clone());

					// DefaultInputConnectorはmappings上のToプロパティ用のLinkを設定することがある。
					// そのため、このLinkのindexをここで計算して保持しておき、最後にLinkを再現するときに以下のPair内の2つめのデータをinsertLink()の5つめの引数に渡す。
					int helperIndex = link.getEndConnector().getHelperIndexOf(link);
					Pair p2 = new Pair(p, new Integer(helperIndex));

					inList.add(p2);
					linkList.add(link);
				}
			}

			// OutputConnectorSetは先頭の1つのみを対象とする。
			if (_original.getOutputConnectorSetCount() > 0) {
				// Only the first output connector set is examined. Connectors without links are
				// skipped, and outMap stays null if none of them has any.
				Connector[] cons = _original.getOutputConnectorSet(0).getConnectors();
				for (int i = 0; i < cons.length; i++) {
					FunctionOutputConnector ocon = (FunctionOutputConnector)cons[i];
					if (ocon.getLinkCount() == 0) {
						continue;
					}

					if (outMap == null) {
						outMap = new HashMap();
					}

					List outList = new ArrayList();

					for (int j = 0; j < ocon.getLinkCount(); j++) {
						Link link = ocon.getLink(j);

						Pair p = new Pair(link.getEndConnector(), link.getLinkLine().clone());
						// このLinkのindexをここで計算して保持しておき、最後にLinkを再現するときに以下のPair内の2つめのデータをinsertLink()の5つめの引数に渡す。
						int helperIndex = link.getEndConnector().getHelperIndexOf(link);
						Pair p2 = new Pair(p, new Integer(helperIndex));
						outList.add(p2);
						linkList.add(link);
					}

					// Link lists are keyed by connector name because the replacement's outputs are
					// matched by name, not by position. A HashMap gives no fixed order between
					// names.
					outMap.put(ocon.getName(), outList);
				}
			}

			// 置き換え対象のファンクションとLinkを消して置き換え先のファンクションを追加する。
			Mappings map = (Mappings)_event.getBaseHolder();

			List objList = new ArrayList();
			objList.add(_original);

			// The changes go into a local CompoundEdit instead of straight onto the event, so
			// removal, addition and relinking undo as one step once ce is ended.
			CompoundEdit ce = new CompoundEdit();
			ce.addEdit(CoreUtil.removeObjects(map, objList, linkList, Collections.EMPTY_LIST));

			map.addObject(replace);
			ce.addEdit(new DropObjectCommand(map, replace));

			// Linkを再作成する
			if (inList != null) {
				// Linkのhelper indexで昇順にソートする。
				Collections.sort(inList, new LinkDataPairComparator());

				// Links are reinserted in ascending helper index, and once the replacement's input
				// is full the remaining links are dropped. For example, a limit of 1 keeps only
				// the link with the lowest helper index.
				for (int i = 0; i < inList.size(); i++) {
					Pair p = (Pair)inList.get(i);

					Pair p2 = (Pair)p.first;
					Connector ocon = (Connector)p2.first;
					Connector icon = replace.getDefaultInputConnector();

					// 受け入れ可能なLink数に達した場合
					if (icon.getAcceptLinkCount() != -1 && icon.getLinkCount() >= icon.getAcceptLinkCount()) {
						break;
					}

					UndoableEdit undo = icon.prepareLink(ocon);

					if (undo != null) {
						ce.addEdit(undo);
					}

					LinkLine line = (LinkLine)p2.second;

					Link link = new Link(
							map.getLinkNameDefault(),
							ocon,
							icon,
							line);

					// The new link takes the replacement's layer. insertLink receives the current
					// link counts of the mapping and of both connectors, together with the saved
					// helper index.
					link.setLayer(replace.getLayer());
					// 保持しておいたhelper indexを用いてLinkを挿入する
					map.insertLink(link, map.getLinkCount(), link.getStartConnector().getLinkCount(), link.getEndConnector().getLinkCount(), (Integer)p.second);
					ce.addEdit(new LinkCommand(map, link));
				}
			}

			// Output links are restored only when the replacement has a connector set. Names with
			// no matching connector in its first set are skipped along with their links.
			if (outMap != null && replace.getOutputConnectorSetCount() > 0) {
				Iterator it = outMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();

					String name = (String)entry.getKey();
					List outList = (List)entry.getValue();

					// 同じSetPosでかつ同じ名前のものを取得する
					Connector ocon = replace.getOutputConnectorSet(0).getConnector(name);
					if (ocon == null) {
						continue;
					}

					for (int i = 0; i < outList.size(); i++) {
						Pair p = (Pair)outList.get(i);

						Pair p2 = (Pair)p.first;
						Connector icon = (Connector)p2.first;

						// prepareLink is called here on the downstream input that stays in the
						// mapping, with the replacement output as its argument. No accept-count
						// check is made on this side.
						UndoableEdit undo = icon.prepareLink(ocon);

						if (undo != null) {
							ce.addEdit(undo);
						}

						LinkLine line = (LinkLine)p2.second;

						Link link = new Link(
								map.getLinkNameDefault(),
								ocon,
								icon,
								line);

						link.setLayer(replace.getLayer());
						map.insertLink(link, map.getLinkCount(), link.getStartConnector().getLinkCount(), link.getEndConnector().getLinkCount(), (Integer)p.second);
						ce.addEdit(new LinkCommand(map, link));
					}
				}
			}

			// ce is ended before it is added to the event and committed, so if an earlier step
			// throws, nothing is added to the event.
			ce.end();
			_event.addUndo(ce);
			_event.commit();

			// The replacement becomes the only selected object when the mapping is shown in a
			// frame.
			if (map.getContext().hasFrameContent()) {
				Selection sel = map.getContext().getFrameContent().getSelection();
				sel.selectSingleObject(replace);
			}
		}


		/**
		 * 置き換え先のFunctionを作成します。
		 * @return 作成したFunction
		 */
		private Function createReplaceFunction() {
			Function replace = (Function)_replace.newInstance();
			// The holder derives a default name from the replacement's display name.
			replace.setName(_event.getBaseHolder().getObjectNameDefault(replace.getDisplayName()));

			// 共通パラメータ等のセットアップ
			setupReplace(_original,  replace, _propMap, _filter);
			
			// 置き換え後に、追加設定を行う。主にPropertyの設定などを行う場合に
			// オーバーライドする。
			postSetup(_original, replace, _propMap, _filter);
			// setupReplace runs before postSetup. Unlike the component path, no log item or stream
			// definitions are copied here.
			return replace;
		}


		/**
		 * Orders the Pair(Pair, helper index) entries by their Integer helper index, in ascending
		 * order.
		 */
		class LinkDataPairComparator implements Comparator<Pair> {
			public int compare(Pair p1, Pair p2) {
				return ((Integer)p1.second).compareTo((Integer)p2.second);
			}
		}
	}
}
