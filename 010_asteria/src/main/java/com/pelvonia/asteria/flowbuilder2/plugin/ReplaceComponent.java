/*
 * Offers replacement candidates for a component in a flow, one for each Component child element of
 * the plugin configuration. For a candidate whose metadata is registered, an action is built that
 * decides up front whether the swap is allowed. It compares the type, connector counts, link
 * limits and stream format bitmasks of the original and the replacement. Running the action
 * creates the replacement and copies over settings, the log item and stream definitions. It then
 * records every link of the original, removes the original together with those links, adds the
 * replacement and relinks it, adding each step's undo edit to the event before a single commit.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.DropObjectCommand;
import com.pelvonia.asteria.flowbuilder2.command.LinkCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.util.NamedMap;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.PropertyFilter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * コンポーネントの別のコンポーネントとの置き換えを行うための置き換え先候補の1つを表すクラス。
 *
 * 内部にMap型の名前づけされた値の集まりを持ち、その値を更新しす。
 */
public class ReplaceComponent extends ReplacePluginBase {

	/**
	 * {@inheritDoc}
	 */
	public void setup(Element el) {
		// Base setup runs first. After that, only direct child elements whose local name is
		// Component are handed to processObject; text and other nodes are skipped.
		super.setup(el);

		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE &&
					node.getLocalName().equals("Component")) {
				processObject((Element)node);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected Action createReplaceAction(BaseObjectUndoableEvent e, NamedMap map) {
		Component c = (Component)e.getBaseObject();

		ComponentManager cm = Application.getInstance().getComponentManager();

		// The candidate map's name is the metadata key in the component manager.
		ComponentMetaData meta = (ComponentMetaData)cm.getMetaData(map.getName());

		// An unregistered name produces no action, and the null result is left for the caller.
		if (meta == null) {
			return null;
		}

		return new ReplaceComponentAction(c, meta, e, map, this);
	}

	/**
	 * このプラグインが提供する置き換え処理を実行するアクションクラス
	 */
	protected class ReplaceComponentAction extends AbstractAction {
		/** このプラグインを適用しようとしているオブジェクト */
		private Component _original;

		/** このプラグインを適用するために置き換えするオブジェクト */
		private ComponentMetaData _replace;

		/** このプラグインを適用するために発生したイベント */
		private BaseObjectUndoableEvent _event;

		/** 定型処理で使用するプロパティ値を含むMap */
		private Map _propMap;

		/** プロパティList検索に使用するフィルタ */
		private PropertyFilter _filter;

		/**
		 * インスタンスを生成する。
		 * @param c このプラグインを適用しようとしているコンポーネント
		 * @param meta 置き換え可能なコンポーネントのメタデータ
		 * @param e このアクションのイベント
		 * @param propMap 定型処理のプロパティ値テーブル
		 * @param filter プロパティ検索用のフィルタ
		 */
		public ReplaceComponentAction(Component c, ComponentMetaData meta, BaseObjectUndoableEvent e,
				Map propMap, PropertyFilter filter) {

			_original = c;
			_replace = meta;
			_event = e;
			_propMap = propMap;
			_filter = filter;

			// The menu text and icon come from the replacement's metadata, not from the plugin
			// element.
			putValue(Action.NAME, meta.getDisplayName());
			putValue(Action.SMALL_ICON, meta.getIcon());

			// calcEnabled runs only when isCalcEnabled allows it; otherwise the action keeps
			// AbstractAction's default enabled state.
			if (isCalcEnabled()) {
				setEnabled(calcEnabled());
			}
		}

		/**
		 * このプラグインが有効化どうかチェックします。
		 * @return 有効な場合はtrue
		 */
		private boolean calcEnabled() {

			// 入力、出力両方の制限数をチェックします。
			if (!checkConnectorCount(_original)) {
				// A component with more than one input or more than one output connector is never
				// replaceable, because the checks below look only at the default connectors.
				return false;
			}

			int ctype = _original.getType();

			// Only components of the same type can be swapped. The type also selects the sides
			// that are checked: 0 checks both, 2 only the input and 1 only the output.
			if (ctype != _replace.getType()) {
				return false;
			}

			// 入力側のConnctorをチェックします
			if (ctype == 0
					|| ctype == 2) {

				// 入力側のConnectorをチェックします。

				ComponentInputConnector orgIcon = (ComponentInputConnector)_original.getDefaultInputConnector();
				ComponentInputConnector repIcon = (ComponentInputConnector)_replace.getDefaultInputConnector();

				// An accept count of -1 skips this limit. Otherwise the replacement's default
				// input must take at least as many links as the original has now, so a limit of 1
				// against 2 existing links disables the action.
				if (repIcon.getAcceptLinkCount() != -1 && repIcon.getAcceptLinkCount() < orgIcon.getLinkCount()) {
					return false;
				}

				// ここで、既存のConnectorの接続関係を確認します。

				for (int i = 0; i < orgIcon.getLinkCount(); i++) {
					// Each incoming link is judged by the stream definition of its upstream start
					// connector.
					ComponentOutputConnector ocon = (ComponentOutputConnector)orgIcon.getLink(i).getStartConnector();
					StreamDefinition sd = ocon.getStreamDefinition();

					if (sd != null) {
						// Formats are bitmasks, and the upstream type must share a bit with what
						// the replacement accepts. For example, accept 6 with type 2 gives 2 and
						// passes, while type 1 gives 0 and disables the action. A null definition
						// is not checked.
						if ((repIcon.getAcceptStreamFormat() & sd.getStreamType()) == 0) {
							return false;
						}
					}
				}
			}

			// 出力側のConnectorをチェックします。
			if (ctype == 0
					|| ctype == 1) {

				// 出力側のConnectorをチェックします。

				ComponentOutputConnector orgOcon = (ComponentOutputConnector)_original.getDefaultOutputConnector();
				ComponentOutputConnector repOcon = (ComponentOutputConnector)_replace.getDefaultOutputConnector();

				StreamDefinition sd = orgOcon.getStreamDefinition();

				if (sd != null) {
					int streamType = sd.getStreamType();

					// A type of -1 stays -1 when both outputs pass the stream through or when the
					// replacement allows any type, and the downstream check is then skipped.
					// Otherwise the replacement's default format takes its place and is tested
					// against each downstream link.
					if (streamType == -1) {
						// OutputConnectorのStreamTypeがALLだった場合、
						// デフォルトStreamTypeに変更して再度チェックを行います。
						boolean bOK = false;

						if (orgOcon.isStreamPassThrough() && repOcon.isStreamPassThrough()) {
							bOK = true;
						}

						if (repOcon.isAllowAny()) {
							bOK = true;
						}

						if (!bOK) {
							streamType = repOcon.getDefaultStreamFormat();
						}
					} else {
						// A concrete type must first be accepted by the replacement's output; the
						// downstream links are then tested with that same type.
						if ((repOcon.getAcceptStreamFormat() & streamType) == 0) {
							return false;
						}
					}

					if (streamType != -1) {
						for (int i = 0; i < orgOcon.getLinkCount(); i++) {
							ComponentInputConnector icon = (ComponentInputConnector)orgOcon.getLink(i).getEndConnector();

							// Downstream inputs are tested with the narrowed format from
							// ComponentUtil rather than their raw accept format, and a single
							// mismatch disables the action.
							int acceptStreamFormat = ComponentUtil.getNarrowAcceptStreamFormat(icon);

							if ((acceptStreamFormat & streamType) == 0) {
								return false;
							}
						}
					}
				}
			}

			// Reaching this point means every checked side passed. A type outside 0, 1 and 2
			// passes on the connector count and type match alone.
			return true;
		}

		/**
		 * 指定したComponentの入出力Connectorの数をチェックします。
		 * @param c コンポーネント
		 * @return チェック結果OKの場合はtrue
		 */
		private boolean checkConnectorCount(Component c) {
			int in = 0;
			int out = 0;
			Iterator it = c.getConnectors();
			while (it.hasNext()) {
				Connector con = (Connector)it.next();
				if (con.isInputConnector()) {
					in++;
				} else {
					out++;
				}
			}

			// Any connector that does not report itself as an input counts as an output. An empty
			// side is allowed, so one input with no outputs passes, while two inputs fail.
			return in <= 1 && out <= 1;
		}

		/**
		 * アクションを実行します。
		 * @param e アクションイベント
		 */
		public void actionPerformed(ActionEvent e) {
			// 置き換えるComponentを生成
			Component replace = createReplaceComponent();

			// 置き換え対象のComponentのLinkを生成
			List linkList = new ArrayList();

			// inList and outList stay null when the original has no links on that side, which lets
			// the matching relinking blocks below be skipped.
			List inList = null;
			List outList = null;

			Iterator it1 = _original.getInputConnectors();
			// Original and replacement connectors are paired by iteration position. If the
			// replacement has fewer, the extra original connectors are paired with null.
			Iterator it2 = replace.getInputConnectors();

			while (it1.hasNext()) {
				ComponentInputConnector orgIcon = (ComponentInputConnector)it1.next();
				ComponentInputConnector repIcon = null;

				// 単一Connectorだと仮定
				if (it2.hasNext()) {
					repIcon = (ComponentInputConnector)it2.next();
				}

				if (orgIcon.getLinkCount() <= 0) {
					// Linkがない場合はとばす
					continue;
				}

				if (inList == null) {
					inList = new ArrayList();
				}

				for (int i = 0; i < orgIcon.getLinkCount(); i++) {
					Link link = orgIcon.getLink(i);

					// Each incoming link is rebuilt from the same upstream start connector to the
					// paired replacement input. Its line is cloned so the new link does not share
					// the line object of the removed link.
					LinkInfo info = new LinkInfo(
							(ComponentOutputConnector)link.getStartConnector(),
							repIcon,
							(LinkLine)link.getLinkLine().clone());

					inList.add(info);
					// linkList gathers every original link so that removeObjects deletes them
					// together with the original in one undoable edit.
					linkList.add(link);
				}
			}

			it1 = _original.getOutputConnectors();
			it2 = replace.getOutputConnectors();

			while (it1.hasNext()) {
				ComponentOutputConnector orgOcon = (ComponentOutputConnector)it1.next();
				ComponentOutputConnector repOcon = null;

				// 単一Connectorだと仮定
				if (it2.hasNext()) {
					repOcon = (ComponentOutputConnector)it2.next();
				}

				if (orgOcon.getLinkCount() <= 0) {
					// Linkがない場合はとばす
					continue;
				}

				if (outList == null) {
					outList = new ArrayList();
				}

				for (int i = 0; i < orgOcon.getLinkCount(); i++) {
					Link link = orgOcon.getLink(i);

					// An outgoing link keeps its downstream end connector and gets the paired
					// replacement output as its new start.
					LinkInfo info = new LinkInfo(
							repOcon,
							(ComponentInputConnector)link.getEndConnector(),
							(LinkLine)link.getLinkLine().clone());

					outList.add(info);
					linkList.add(link);
				}
			}

			// 置き換え先Componentの追加およびLinkの再作成
			Flow flow = (Flow)_event.getBaseHolder();

			// The whole remove, add and relink sequence runs between beginUpdate and endUpdate,
			// and the finally block ensures endUpdate runs even when a step throws.
			FlowMapperController.beginUpdate();
			try {
				List objList = new ArrayList();
				objList.add(_original);

				// The original and its links are removed before the replacement is added and
				// relinked, and each change adds its own undo edit to the event in that order.
				_event.addUndo(CoreUtil.removeObjects(flow, objList, linkList, Collections.EMPTY_LIST));
				flow.addObject(replace);
				_event.addUndo(new DropObjectCommand(flow, replace));

				if (inList != null) {
					for (int i = 0; i < inList.size(); i++) {
						LinkInfo info = (LinkInfo)inList.get(i);

						// prepareLink on the receiving input may return an undo edit, which is
						// recorded before the link itself; a null return is skipped.
						UndoableEdit undo = info.icon.prepareLink(info.ocon);

						if (undo != null) {
							_event.addUndo(undo);
						}

						// The new link is named with the flow's default link name, not with the
						// removed link's name.
						Link link = new Link(
								flow.getLinkNameDefault(),
								(Connector)info.ocon,
								(Connector)info.icon,
								info.line);

						flow.addLink(link);
						_event.addUndo(new LinkCommand(flow, link));
					}
				}

				if (outList != null) {
					for (int i = 0; i < outList.size(); i++) {
						LinkInfo info = (LinkInfo)outList.get(i);

						// Same as the incoming pass, except that the start connector is now the
						// replacement output and the receiving input is the neighbour that stays
						// in the flow.
						UndoableEdit undo = info.icon.prepareLink(info.ocon);

						if (undo != null) {
							_event.addUndo(undo);
						}

						Link link = new Link(
								flow.getLinkNameDefault(),
								(Connector)info.ocon,
								(Connector)info.icon,
								info.line);

						flow.addLink(link);
						_event.addUndo(new LinkCommand(flow, link));
					}
				}

				// 派生クラスのオーバーライド用のpostProcessメソッドを呼び出します。
				postProcess(_original, replace, _event);

				// postProcess runs before commit, so any edits an override adds to the event are
				// committed together with the replacement.
				_event.commit();
			} finally {
				FlowMapperController.endUpdate();
			}

			// After the update ends, the replacement becomes the only selected object when the
			// flow is shown in a frame. The selection change is bracketed by its own begin and end
			// calls.
			if (flow.getContext().hasFrameContent()) {
				Selection sel = flow.getContext().getFrameContent().getSelection();
				sel.beginUpdate();
				try {
					sel.clear();
					sel.addObject(replace);
				} finally {
					sel.endUpdate();
				}
			}
		}

		/**
		 * 置き換え先のComponentを作成します。
		 * @return 作成したComponent
		 */
		private Component createReplaceComponent() {
			Component replace = (Component)_replace.newInstance();
			// The holder derives a default object name from the replacement's display name.
			replace.setName(_event.getBaseHolder().getObjectNameDefault(replace.getDisplayName()));

			// 共通パラメータ等のセットアップ
			setupReplace(_original, replace, _propMap, _filter);

			// The log item is cloned rather than shared between the two components.
			if (_original.getLogItem() != null) {
				// ログ設定をコピーします。
				replace.setLogItem((LogItem)_original.getLogItem().clone());
			}

			// Streamの互換性を引き継ぎます。
			int ctype = _original.getType();

			// Stream settings are carried over only for types 0 and 1, so a type 2 component keeps
			// the replacement's own definitions.
			if (ctype == 0
					|| ctype == 1) {
				Iterator it1 = _original.getOutputConnectors();
				Iterator it2 = replace.getOutputConnectors();

				// Connectors are paired by position, and the loop stops at the end of the shorter
				// list.
				while (it1.hasNext() && it2.hasNext()) {
					ComponentOutputConnector orgOcon = (ComponentOutputConnector)it1.next();
					ComponentOutputConnector repOcon = (ComponentOutputConnector)it2.next();

					// Outputs that pass the stream through, or that refer to another definition,
					// are skipped when this is true on either side.
					if (orgOcon.isStreamPassThrough() || orgOcon.isReferenceStreamDef()
							|| repOcon.isStreamPassThrough() || repOcon.isReferenceStreamDef()) {

						// このConnectorを使用する場合は、set不要

						continue;
					}

					StreamDefinition sd1 = orgOcon.getStreamDefinition();
					StreamDefinition sd2 = repOcon.getStreamDefinition();

					if (sd1 != null && sd2 != null) {
						// An original type of -1 is copied as -1 only if the replacement allows
						// any type; otherwise the replacement falls back to its default format, in
						// line with the enabled check. Any other type is copied by importing the
						// whole original definition.
						if (sd1.getStreamType() == -1) {
							if (repOcon.isAllowAny()) {
								// 置き換えもACCEPT_ANYの場合はそのままセットする
								sd2.setStreamType(-1);
							} else {
								sd2.setStreamType(repOcon.getDefaultStreamFormat());
							}
						} else {

							sd2.importStreamDefinition(sd1);
						}
					}
				}

				it1 = _original.getInputConnectors();
				it2 = replace.getInputConnectors();

				while (it1.hasNext() && it2.hasNext()) {

					ComponentInputConnector orgIcon = (ComponentInputConnector)it1.next();
					ComponentInputConnector repIcon = (ComponentInputConnector)it2.next();

					if (orgIcon == null || repIcon == null) {
						continue;
					}

					// An input definition is imported only when both inputs define their own
					// stream and both definitions are non-null.
					if (!orgIcon.isDefineStream()
							|| !repIcon.isDefineStream()) {

						// 通過コネクタはなにもしない

						continue;
					}

					// Format設定処理を行います。

					StreamDefinition sd1 = orgIcon.getStreamDefinition();
					StreamDefinition sd2 = repIcon.getStreamDefinition();

					if (sd1 != null && sd2 != null) {
						sd2.importStreamDefinition(sd1);
					}
				}
			}

			// 置き換え後に、追加設定を行う。主にPropertyの設定などを行う場合に
			// オーバーライドする。
			postSetup(_original, replace, _propMap, _filter);

			// postSetup has already run after the log and stream copying, so an override sees the
			// fully set-up replacement.
			return replace;
		}
	}

	/**
	 * コンポーネントの置き換えを行った後の処理を追加します。
	 * 派生クラスでこのメソッドをオーバーライドして、任意の処理を
	 * 置き換え後に実行してください。
	 * @param original 置き換え対象のコンポーネント
	 * @param replace 置き換え先のコンポーネント
	 * @param event 発生ずみのイベント
	 */
	protected void postProcess(Component original, Component replace, BaseObjectUndoableEvent event) {
	}

	/**
	 * 置き換えLink情報
	 */
	private static class LinkInfo {
		/** Linkのスタート側のConnector */
		public ComponentOutputConnector ocon;

		/** Linkの終端側のConnector */
		public ComponentInputConnector icon;

		/** Linkの線種情報 */
		public LinkLine line;

		/**
		 * インスタンスを構築します。
		 * @param ocon Linkのスタート側のConnector
		 * @param icon Linkの終端側のConnector
		 * @param line Linkの線種情報
		 */
		public LinkInfo(
				ComponentOutputConnector ocon, ComponentInputConnector icon,
				LinkLine line) {
			// Holds one link to rebuild: ocon is the start, icon the end and line a cloned line.
			// One side is the paired replacement connector, and the other is the neighbour that
			// stays in the flow.
			this.ocon = ocon;
			this.icon = icon;
			this.line = line;
		}
	}
}
