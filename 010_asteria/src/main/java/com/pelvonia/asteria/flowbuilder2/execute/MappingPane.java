/*
 * Shows a mapping simulation in Swing as three side-by-side areas: an input field table, a figure
 * pane that draws the mapping lines, and an output field table. setResult takes the first record
 * of a MappingResult and puts its values into the two table models, or shows a modal error dialog
 * when there is no result or the run failed. Switching the figure's tab reloads the table values
 * from the layer record whose name matches the tab title. Scrolling and model updates make the
 * figure recompute its link points. Clicking a figure item shows a result balloon through a lazily
 * created ResultViewHandler. All table and figure getters walk the component tree built in the
 * constructor, so that tree's shape must not change.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.MappingResultItem;
import com.pelvonia.asteria.flowengine2.execute.MappingResultRecord;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.swing.table.ExpandItemIterator;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * Acts as its own listener for figure clicks, table model updates and figure tab changes; the
 * constructor, createBodyPane and createFieldTable do the registration.
 */
public class MappingPane extends JComponent implements MappingIcons,
        MouseListener, TableModelListener, ChangeListener {

	/** 現在のファンクション/フローのみが対象であるか */
	private boolean currentLayerOnly = false;

	/** マッピング画面コンテキスト */
	private MappingSimulateContext context = null;

	/** マッピング実行結果。設定されない場合Null */
	private MappingResult result;

	/**
	 * Created lazily by getResultViewHandler on the first figure click. It is reset to null by
	 * clearPane, or by WindowHandler.releaseHandler when it is still the current handler.
	 */
	private ResultViewHandler resultViewHandler = null;

	/**
	 * マッピング画面をコンテキストから構築する。
	 * 
	 * @param c
	 *            画面コンテキスト。
	 */
	public MappingPane(MappingSimulateContext c) {
		context = c;
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		// The inner split holds the figure panel on the left and the output table's scroll pane on
		// the right.
		JSplitPane body = new JSplitPane();
		body.setDividerSize(3);
		body.setLeftComponent(createBodyPane());
		body.setRightComponent(createOutputPane());

		// The outer split must be child 0 of this pane. Its left side is the input scroll pane and
		// its right side is the inner split; getInputTable, getOutputTable and
		// getMappingFigurePane all depend on these positions.
		JSplitPane input = new JSplitPane();
		input.setDividerSize(3);
		input.setLeftComponent(createFieldPane(true));
		input.setRightComponent(body);
		add(input);
		// The four edge constraints pin the split to every side, so it always fills the pane.
		layout.putConstraint(SpringLayout.WEST, input, 0, SpringLayout.WEST,
				this);
		layout.putConstraint(SpringLayout.EAST, input, 0, SpringLayout.EAST,
				this);
		layout.putConstraint(SpringLayout.NORTH, input, 0, SpringLayout.NORTH,
				this);
		layout.putConstraint(SpringLayout.SOUTH, input, 0, SpringLayout.SOUTH,
				this);
		// This must run after the split panes are added, because getMappingFigurePane finds the
		// figure by walking that tree.
		getMappingFigurePane().getTabbedPane().addChangeListener(this);

	}

	/**
	 * 自分がダンプを行なうマッピング情報を返す。
	 * 
	 * @return マッピング画面に出力されているマッピング情報。
	 */
	public Mappings getMappings() {
		return context.getMappings();
	}

	/**
	 * 画面コンテキストを返す。
	 * 
	 * @return このダンプが出力されている画面のコンテキスト。
	 */
	public MappingSimulateContext getContext() {
		return context;
	}

	/**
	 * マッピング画面コンテキストを設定する。
	 * 
	 * @param c
	 *            画面コンテキスト。
	 */
	public void setContext(MappingSimulateContext c) {
		context = c;
	}

	private ResultViewHandler getResultViewHandler() {
		// The handler's JWindow is owned by whatever window contains this pane at the first call.
		// The WindowHandler constructor also registers itself as an ancestor listener of this
		// pane.
		if (resultViewHandler == null) {
			resultViewHandler = new WindowHandler(SwingUtilities
					.getWindowAncestor(this));
		}
		return resultViewHandler;
	}

	/**
	 * マッピング実行結果を返す。
	 * 
	 * @return マッピング実行結果。設定されていない場合はnull
	 */
	public MappingResult getResult() {
		return result;
	}

	/**
	 * マッピング実行結果を設定する。
	 * 
	 * @param r
	 *            マッピング実行結果。
	 */
	public void setResult(MappingResult r) {
		setResult(r, null);
	}

	/**
	 * マッピング実行結果を設定する。
	 * 
	 * @param r
	 *            マッピング実行結果。
	 * @param firstStreamMap
	 *            最初のストリームの登録値。
	 */
	public void setResult(MappingResult r, Map<String, Value> firstStreamMap) {
		// The result is stored before it is checked, so getResult also returns a failed result.
		result = r;
		if ((result == null) || (!result.isSucceed())) {
			// 実行結果が無い、または失敗した場合はエラーダイアログを出してお仕舞い
			JDialog dlg = getDialog(r);
			try {
				dlg.setVisible(true);
			} finally {
				dlg.dispose();
			}
			return;
		}
		// Only the first record is shown; see getSelectedRecord.
		MappingResultRecord record = getSelectedRecord();
		MappingTableModel model;
		MappingFigurePane fp = getMappingFigurePane();
		// In current-layer mode the input table is left untouched and keeps what the user typed.
		// In all-layers mode the inputs are replaced with the values the run recorded.
		if (!isCurrentLayerOnly()) {
			model = (MappingTableModel) getInputTable().getModel();
			// Values are cleared first, so items the new record does not cover show no value left
			// over from an earlier run. Stream data goes in before the recorded inputs, so a
			// recorded input value overwrites stream data for the same item.
			model.clearItemValues();
			// ストリーム入力値をセットする
			if ((firstStreamMap != null) && (!firstStreamMap.isEmpty())) {
				model.setFirstStreamData(firstStreamMap);
			}
	
			// マッピング実行結果の入力値のみをセットする
			for (MappingResultItem mitem : record.getInputList()) {
				model.setExpandItemValue(mitem, mitem.getValue());
			}
			// Overlays the input values of the layer record that matches the selected tab title,
			// and fires a data change.
			updateInputTable(fp.getTabbedPane());
		}
		model = (MappingTableModel) getOutputTable().getModel();
		model.clearItemValues();
		// The output model is first filled from the top-level record, using each OutputItem's
		// inner item value. updateOutputTable then overlays the values for the selected tab's
		// layer.
		for (MappingResultItem.OutputItem mitem : record.getAllOutput()) {
			model.setExpandItemValue(mitem, mitem.getOutputItem().getValue());
		}
		updateOutputTable(fp.getTabbedPane());
		fp.setResultRecord(record);
		fp.repaint();
	}

	/**
	 * ストリームの入力値を設定する。
	 * 
	 * @param vmap
	 *            シリアライズ名とValueのMap。
	 */
	public void setFirstStream(Map<String, Value> vmap) {
		// Writes the stream values straight into the input model, without clearing the values
		// already there.
		MappingTableModel model = (MappingTableModel) getInputTable().getModel();
		model.setFirstStreamData(vmap);
	}

	/**
	 * マッピング実行結果から対称となる一件を取り出す。
	 * 
	 * @return マッピング実行結果(MappingResultRecord)。
	 */
	public MappingResultRecord getSelectedRecord() {
		// Returns null when there is no result or when it is empty. Otherwise it always returns
		// index 0.
		if ((result != null) && (result.size() > 0)) {
			// 選択行は常に先頭
			return result.get(0);
		}
		return null;
	}

	/*
	 * フィールドペインの中で線が表示されるペインを構築する。
	 */
	protected JPanel createBodyPane() {
		// The figure must stay child 0 of this panel, where getMappingFigurePane looks for it.
		// addContentMouseListener routes clicks on figure content to mouseClicked.
		JPanel panel = new JPanel();
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		MappingFigurePane figure = new MappingFigurePane();
		figure.addContentMouseListener(this);
		layout.putConstraint(SpringLayout.WEST, figure, 0, SpringLayout.WEST,
				panel);
		layout.putConstraint(SpringLayout.EAST, figure, 0, SpringLayout.EAST,
				panel);
		layout.putConstraint(SpringLayout.NORTH, figure, 0, SpringLayout.NORTH,
				panel);
		layout.putConstraint(SpringLayout.SOUTH, figure, 0, SpringLayout.SOUTH,
				panel);
		panel.add(figure);
		return panel;
	}

	/**
	 * マッピング画面内で線を描画しているコンポーネントを返す。
	 * 
	 * @return マッピングフィギュアペイン。
	 */
	protected MappingFigurePane getMappingFigurePane() {
		// The path is outer split (child 0), then its right side (the inner split), then the inner
		// split's left side (the panel), then that panel's child 0.
		JSplitPane sp = (JSplitPane) ((JSplitPane) getComponent(0))
				.getRightComponent();
		JPanel panel = (JPanel) sp.getLeftComponent();
		return (MappingFigurePane) panel.getComponent(0);
	}

	/*
	 * 値を表示するフィールドペインを生成する。
	 */
	protected JScrollPane createOutputPane() {
		return createFieldPane(false);
	}

	/*
	 * フィールドペイン（スクロールペイン）を構築する。
	 */
	protected JScrollPane createFieldPane(boolean input) {
		// The table starts with a null item list; rows appear only when updateTableModel calls
		// setData.
		JScrollPane sp = new JScrollPane(createFieldTable(input, null));
		if (input) {
			// Right-to-left orientation puts the input table's vertical scroll bar on its left
			// side.
			sp.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			// When the input table scrolls, the figure recomputes the link points on its input
			// side (true). It repaints the tab pane only if that call reports a change.
			sp.getVerticalScrollBar().addAdjustmentListener(
					/*
					 * フィールドペインのスクロールに合わせてポイントを再設定。
					 */
					new AdjustmentListener() {
						public void adjustmentValueChanged(AdjustmentEvent e) {
							if (e.getAdjustable() instanceof JScrollBar) {
								MappingFigurePane mfp = getMappingFigurePane();
								boolean flg = mfp.updateTableLinkPoint(true);
								if (flg) {
									mfp.getTabbedPane().repaint();
								}
							}
						}
					});
		} else {
			// Same as the input side, but recomputes the output-side link points (false).
			sp.getVerticalScrollBar().addAdjustmentListener(
					/*
					 * フィールドペインのスクロールに合わせてポイントを再設定。
					 */
					new AdjustmentListener() {
						public void adjustmentValueChanged(AdjustmentEvent e) {
							if (e.getAdjustable() instanceof JScrollBar) {
								MappingFigurePane mfp = getMappingFigurePane();
								boolean flg = mfp.updateTableLinkPoint(false);
								if (flg) {
									mfp.getTabbedPane().repaint();
								}
							}
						}
					});
		}
		return sp;
	}

	/*
	 * フィールドペイン内のテーブルを生成し返す。
	 */
	protected JTable createFieldTable(boolean input, List<MappingExpandItem> items) {
		MappingTableModel model = new MappingTableModel(input, items);
		// The output model is always disabled. The input model starts enabled, and initPane later
		// sets it to match the layer-only mode.
		model.setEnabled(input);
		JTable table = new JTable(model);
		MappingCellRenderer renderer = new MappingCellRenderer();
		// Both columns share one renderer. Only the input table's value column gets an editor.
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		TableColumn tabColumn = table.getColumnModel().getColumn(1);
		tabColumn.setCellRenderer(renderer);
		if (input) {
			tabColumn.setCellEditor(new MappingCellEditor());
		}
		table.getTableHeader().setReorderingAllowed(false);
		table.setShowVerticalLines(false);

		// Model UPDATE events reach tableChanged, which moves the figure's link points for that
		// side.
		model.addTableModelListener(this);
		table.addMouseListener(new TableMouseAdapter(input));
		if (!input) {
			// Only the output table reports selection changes; the selected leaf rows become bold
			// in the figure.
			table.getSelectionModel().addListSelectionListener(
					new TableSelectionListener());
		}
		return table;
	}

	/**
	 * These getters assume the constructor's layout. A ClassCastException follows if the children
	 * are rearranged.
	 */
	protected JScrollPane getInputScroll() {
		return (JScrollPane) ((JSplitPane) getComponent(0)).getLeftComponent();
	}

	protected JTable getInputTable() {
		JScrollPane sp = (JScrollPane) ((JSplitPane) getComponent(0))
				.getLeftComponent();
		return (JTable) sp.getViewport().getView();
	}

	protected JScrollPane getOutputScroll() {
		JSplitPane sp = (JSplitPane) ((JSplitPane) getComponent(0))
				.getRightComponent();
		return (JScrollPane) sp.getRightComponent();
	}

	protected JTable getOutputTable() {
		JSplitPane sp = (JSplitPane) ((JSplitPane) getComponent(0))
				.getRightComponent();
		return (JTable) ((JScrollPane) sp.getRightComponent()).getViewport()
				.getView();
	}

	// ----------------------------------------------------- テーブル

	/**
	 * 入力項目の階層リストを返す。
	 * 
	 * @return 階層モデルリスト。
	 */
	protected List<MappingExpandItem> getInputList() {
		// Returns the model's top-level items. Their children are reached through
		// ExpandItemIterator, as in getInputValueMap.
		return ((MappingTableModel) getInputTable().getModel()).getData();
	}

	/**
	 * 出力項目の階層リストを返す。
	 * 
	 * @return 階層モデルリスト。
	 */
	protected List<MappingExpandItem> getOutputList() {
		return ((MappingTableModel) getOutputTable().getModel()).getData();
	}

	/**
	 * 現在のファンクション/フローのみが対象であるか。
	 * 
	 * @return true: 現在のファンクション/フローのみが対象、false: 全ファンクションが対象
	 */
	public boolean isCurrentLayerOnly() {
		return currentLayerOnly;
	}

	/**
	 * マッピング画面を初期化する。
	 * 
	 * @param layerOnly
	 *            false: すべてのファンクションを参加させてフィギュア初期化 <br>
	 *            true :現在編集しているファンクション/フローのみが対象
	 */
	public void initPane(boolean layerOnly) {
		// Without a context or mappings, nothing is initialized and the current mode is kept.
		if ((context == null) || (getMappings() == null)) {
			return;
		}
		currentLayerOnly = layerOnly;
		MappingTableModel model = (MappingTableModel) getInputTable().getModel();
		// Inputs are editable only when just the current function or flow is simulated. In
		// all-layers mode they show values recorded by the run.
		model.setEnabled(layerOnly);
		updateTableModel();
		// Uses the parent's size when there is a parent, because this pane's own size may not be
		// laid out yet.
		Dimension size = (getParent() == null) ? getSize() : getParent()
				.getSize();
		// テーブルの場所を決める
		int location = 220;
		JSplitPane sp = (JSplitPane) getComponent(0);
		sp.setDividerLocation(location);
		sp = (JSplitPane) sp.getRightComponent();
		// The outer divider sits at 220. The inner divider is the width minus 440, so a width of
		// 1000 puts it at 560. A width under 440 gives a negative value, which is replaced by 110.
		int pos = size.width - (location * 2);
		if (pos < 0) {
			pos = location / 2;
		}
		sp.setDividerLocation(pos);
		// フィギュアペインの初期化
		MappingFigurePane mfp = getMappingFigurePane();
		// A null layer tells the figure to include every function; otherwise only the current
		// layer is shown.
		mfp.initPane(getContext(), (layerOnly) ? getContext().getCurrentLayer() :
				null);
		// 表ペインの調整
		JTabbedPane tab = mfp.getTabbedPane();
		// Both table scroll panes get an empty bottom border as tall as the first tab's bounds, or
		// 24 when no bounds are returned. Their current top, left and right insets are kept, and
		// the new border replaces the existing one.
		if (tab.getTabCount() > 0) {
			JScrollPane spin = getInputScroll();
			JScrollPane spout = getOutputScroll();

			// タブの一番下に合わせる
			// 表の大きさで先頭タブ(Rect)をセットする。
			Rectangle rect = tab.getBoundsAt(0);

			Border bdr = null;
			Insets sets = spin.getInsets();
			if (rect == null) {
				bdr = BorderFactory.createEmptyBorder(sets.top, sets.left,
						24, sets.right);
			} else {
				bdr = BorderFactory.createEmptyBorder(sets.top, sets.left,
						rect.height, sets.right);
			}
			spin.setBorder(bdr);
			spout.setBorder(bdr);
		}
		revalidate();
		repaint();
	}

	/**
	 * テーブル編集状態を解除する。
	 */
	public void editStop() {
		// stopCellEditing commits the value being typed into the model before the caller reads or
		// runs it.
		if (getInputTable().isEditing()) {
			getInputTable().getCellEditor().stopCellEditing();
		}
	}

	/**
	 * 画面の状態をNewの状態に戻す。
	 */
	public void clearPane() {
		// The listener is removed before disposing, so a later ancestor event cannot reach the
		// discarded handler. Nulling the field makes the next figure click build a new handler.
		if (resultViewHandler != null) {
			this.removeAncestorListener(resultViewHandler);
			resultViewHandler.disposeHandler();
			resultViewHandler = null;
		}
		JTable tbl = getInputTable();
		tbl.clearSelection();
		tbl = getOutputTable();
		tbl.clearSelection();
		getMappingFigurePane().clearPane();
	}

	/*
	 * テーブルモデルを更新する。
	 */
	protected void updateTableModel() {
		List<MappingExpandItem> inputItems = null;
		List<MappingExpandItem> outputItems = null;
		// With an item filter, only the selected items from the context fill both lists. Otherwise
		// every input and output item of the mappings is expanded.
		if (context.hasItemFilter()) {
			inputItems = new ArrayList<MappingExpandItem>();
			outputItems = new ArrayList<MappingExpandItem>();
			MappingExpandItem.setupSelectedItemList(context, inputItems,
					outputItems);
		} else {
			Mappings mps = getMappings();
			inputItems = MappingExpandItem.createInputExpandItem(mps);
			outputItems = MappingExpandItem.createOutputExpandItem(mps);
		}
		MappingTableModel inMdl = (MappingTableModel) getInputTable().getModel();
		MappingTableModel outMdl = (MappingTableModel) getOutputTable()
				.getModel();
		inMdl.setData(inputItems);
		outMdl.setData(outputItems);
	}

	/**
	 * 画面を再利用モードにする。
	 * 
	 * @param c
	 *            控えている画面コンテキスト。
	 */
	public void recycle(MappingSimulateContext c) {
		// Input values are captured by serialize name before the context and models are replaced.
		// They are then written back after the rebuild, so items with the same names keep their
		// typed values.
		Map<String, Value> valueMap = getInputValueMap();
		context = c;
		updateTableModel();
		// フィギュアペインの初期化
		MappingFigurePane mfp = getMappingFigurePane();
		mfp.initPane(getContext(), (isCurrentLayerOnly()) ? getContext()
				.getCurrentLayer() : null);
		setInputValueMap(valueMap);
	}

	/**
	 * 入力項目マップを設定する。<br>
	 * 
	 * @param valueMap
	 *            Key(String) - 項目のシリアライズ名<br>
	 *            Value(Value) - 入力値
	 */
	protected void setInputValueMap(Map<String, Value> valueMap) {
		// A null or empty map leaves the model unchanged and fires no event.
		if ((valueMap == null) || (valueMap.isEmpty())) {
			return;
		}
		MappingTableModel model = (MappingTableModel) getInputTable().getModel();
		model.setExpandItemValueMap(valueMap);
		model.fireTableDataChanged();
	}

	/**
	 * 入力項目マップを返す。<br>
	 * 
	 * @return 項目マップ
	 * 
	 * @see #setInputValueMap(Map)
	 */
	protected Map<String, Value> getInputValueMap() {
		// Walks every top-level item with ExpandItemIterator and stores only leaves. If two leaves
		// share a serialize name, the later one wins.
		Map<String, Value> valueMap = new HashMap<String, Value>();
		MappingTableModel model = (MappingTableModel) getInputTable().getModel();
		if (model != null) {
			List<MappingExpandItem> data = model.getData();
			int len = data.size();
			for (int mm = 0; mm < len; mm++) {
				MappingExpandItem m = data.get(mm);
				Iterator it = new ExpandItemIterator(m);
				while (it.hasNext()) {
					MappingExpandItem mi = (MappingExpandItem) it.next();
					if (!mi.hasChildren()) {
						valueMap.put(mi.getSerializeName(), mi.getValue());
					}
				}
			}
		}
		return valueMap;
	}

	// ----------------------------------------------------- 変更リスナ

	public void stateChanged(ChangeEvent event) {
		// Tab changes only reload outputs in all-layers mode; in current-layer mode the output
		// table is left as it is.
		if ((event.getSource() instanceof JTabbedPane) && (!isCurrentLayerOnly())) {
			updateOutputTable((JTabbedPane) event.getSource());
		}
	}

	/*
	 * 表示タブが切り替わったら出力項目テーブルを現在計算されたデータで更新する。
	 */
	private void updateOutputTable(JTabbedPane tab) {
		// The tab title is used as the layer name. When the record has no layer of that name, the
		// top-level record's outputs are used instead. The model is not cleared here, because
		// clearing happens only in setResult.
		int idx = tab.getSelectedIndex();
		if (idx != -1) {
			String layerName = tab.getTitleAt(idx);
			MappingResultRecord record = getSelectedRecord();
			if (record == null) {
				// NullPointerException対策
				return;
			}
			MappingResultRecord layerRecord = record.getLayerRecord(layerName);
			if (layerRecord != null) {
				record = layerRecord;
			}
			if (record != null) {
				MappingTableModel model = (MappingTableModel) getOutputTable()
						.getModel();
				// 出力項目を設定する
				for (MappingResultItem.OutputItem mitem : record.getAllOutput()) {
					model.setExpandItemValue(mitem, mitem.getValue());
				}
				model.fireTableDataChanged();
			}
		}
	}

	/**
	 * 表示タブが切り替わったら入力項目テーブルを現在計算されたデータで更新する。<br>
	 * 
	 * @param tab 切り替えのあったタブ
	 */
	private void updateInputTable(JTabbedPane tab) {
		// Mirrors updateOutputTable for the input model. setResult calls it only in all-layers
		// mode.
		int idx = tab.getSelectedIndex();
		if (idx != -1) {
			String layerName = tab.getTitleAt(idx);
			MappingResultRecord record = getSelectedRecord();
			if (record == null) {
				return;
			}
			MappingResultRecord layerRecord = record.getLayerRecord(layerName);
			if (layerRecord != null) {
				record = layerRecord;
			}
			if (record != null) {
				MappingTableModel model = (MappingTableModel) getInputTable()
						.getModel();
				// 入力項目を設定する
				for (MappingResultItem mitem : record.getInputList()) {
					model.setExpandItemValue(mitem, mitem.getValue());
				}
				model.fireTableDataChanged();
			}
		}
	}

	// ----------------------------------------------------- マウスリスナ

	/**
	 * MappingFigurePaneでのマウスクリックを処理する。<br>
	 * 指定されたポイントのアイテムの実行結果を表示する。
	 * 
	 * @param event
	 *            マウスイベント
	 * @see com.pelvonia.asteria.flowbuilder2.execute.MappingFigurePane
	 */
	public void mouseClicked(MouseEvent event) {
		// Only clicks on a MappingFigurePane.FigurePane are handled. Clicking empty space (index
		// -1) clears the selection and hides the balloon.
		Object source = event.getSource();
		if (MappingFigurePane.FigurePane.class.isInstance(source)) {
			MappingFigurePane.FigurePane fp = (MappingFigurePane.FigurePane) source;
			Point p = event.getPoint();
			int idx = fp.getItemIndexAt(p);
			if (idx == -1) {
				fp.clearSelection();
				ResultViewHandler handler = getResultViewHandler();
				handler.hide();
			} else {
				fp.setSelectedIndex(idx);
				MappingFigurePane.Item item = fp.getItem(idx);
				// The function result is looked up in the layer record for the pane's layer when
				// the record contains that layer, and in the top-level record otherwise. ritem
				// stays null when there is no result yet.
				MappingResultRecord record = getSelectedRecord();
				MappingResultItem ritem = null;
				if (record != null) {
					if (record.containsLayer(fp.getLayerName())) {
						record = record.getLayerRecord(fp.getLayerName());
						ritem = record.getFunction(item.getName());
					} else {
						ritem = record.getFunction(item.getName());
					}
				}
				ResultViewHandler handler = getResultViewHandler();
				handler.getBalloon().setItem(item.getBaseObject(), ritem);
				// The balloon appears at the item's right edge, level with its top.
				handler.appear(fp, item.x + item.width, item.y);
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
		// nop処理
	}

	public void mouseExited(MouseEvent event) {
		// nop処理
	}

	public void mousePressed(MouseEvent event) {
		// nop処理
	}

	public void mouseReleased(MouseEvent event) {
		// nop処理
	}

	// ---------------------------------------------------- テーブルモデルリスナ

	public void tableChanged(TableModelEvent e) {
		// テーブル更新
		if (e.getType() == TableModelEvent.UPDATE) {
			// The source is always one of the two MappingTableModels registered in
			// createFieldTable; isInput picks which side's link points to recompute.
			MappingTableModel model = (MappingTableModel) e.getSource();
			MappingFigurePane mfp = getMappingFigurePane();
			boolean flg = mfp.updateTableLinkPoint(model.isInput(), true);
			if (flg) {
				mfp.getTabbedPane().repaint();
			}
		}
	}

	// --------------------------------------------------

	/**
	 * マッピング画面のタイトルを返す。
	 * 
	 * @return フローマッピング画面の場合は「フロー」名
	 */
	public String getTitle() {
		// Flow mappings give "parent name:flow name", and composite functions give "owner library
		// name:function name"; anything else gives just its name.
		Mappings mappings = getMappings();
		if (mappings instanceof FlowMappings) {
			FlowMappings fmps = (FlowMappings) mappings;
			return fmps.getParent().getName() + ":" + fmps.getName();
		} else if (mappings instanceof CompositeFunction) {
			CompositeFunction cfunc = (CompositeFunction) mappings;
			return cfunc.getOwnerLib().getName() + ":" + cfunc.getName();
		} else {
			return mappings.getName();
		}
	}

	/**
	 * 表示されている項目のTableCellRectを返す。<br>
	 * テーブルの幅は全体に設定される。
	 * 
	 * @param input
	 *            true:入力 / false:出力
	 * @param serializeName
	 *            項目識別名
	 * @return　<br>
	 *         項目がテーブルに表示されている場合 [項目セルのRectangle] <br>
	 *         表示されていない場合　Null
	 */
	public Rectangle getCellRect(boolean input, String serializeName) {
		JTable table = (input) ? getInputTable() : getOutputTable();
		MappingTableModel mdl = (MappingTableModel) table.getModel();
		// Returns null when the item has no row, for example when it is hidden inside a collapsed
		// parent. Otherwise it returns the column 0 rectangle, including the spacing between
		// cells.
		int row = mdl.findRowIndex(serializeName);
		if (row == -1) {
			return null;
		} else {
			return table.getCellRect(row, 0, true);
		}
	}

	public int getTableLinkY(boolean input, String serializeName) {
		JTable table = (input) ? getInputTable() : getOutputTable();
		MappingTableModel mdl = (MappingTableModel) table.getModel();
		int row = mdl.findRowIndex(serializeName);
		// A missing item gives 0. With a row height of 16, row 3 gives 48 - 8 = 40.
		if (row == -1) {
			return 0;
		} else {
			int rowHeight = table.getRowHeight();
			return (row * rowHeight) - (rowHeight / 2);
		}
	}

	/**
	 * シミュレートコンテキスト情報を比較する。<br>
	 * 
	 * @param ctx
	 *            比較する対象のコンテキスト。
	 * @return 一致した場合に「true」。
	 */
	public boolean equalsContext(MappingSimulateContext ctx) {
		// Throws NullPointerException if no context has been set.
		return context.equals(ctx);
	}

	/**
	 * 画面例外情報をダイアログに出力して返す。
	 * 
	 * @param result
	 *            例外情報
	 * @return ダイアログ
	 */
	public static JDialog getDialog(MappingResult result) {
		// The dialog is modal, owned by the application's main frame, 400 by 300, and centred on
		// that frame.
		Frame parent = Application.getInstance().getMainFrame();
		final JDialog dlg = new JDialog(parent, UI.MAPPING_EXCEPTION_STRING,
				true);
		dlg.setSize(new Dimension(400, 300));
		dlg.setLocationRelativeTo(parent);

		Container content = dlg.getContentPane();
		SpringLayout layout = new SpringLayout();
		content.setLayout(layout);

		JLabel label = new JLabel(UI.LABEL_ERROR_MESSAGE);
		JTextArea txt = new JTextArea();
		txt.setWrapStyleWord(true);
		// A null result shows a fixed message. Otherwise the log message, if there is one, comes
		// before the exception's stack trace.
		if (result == null) {
			txt.setText("Result is Null");
		} else {
			Throwable cause = result.getException();
			StringWriter str = new StringWriter();
			if (result.hasLogMessage()) {
				str.write("Log\n--------------\n" + result.getLogMessage()
						+ "\n");
			}
			str.write("Exception\n--------------\n");
			cause.printStackTrace(new PrintWriter(str));
			txt.setText(str.toString());
		}
		txt.setEditable(false);
		JScrollPane sp = new JScrollPane(txt);
		JButton close = new JButton(UI.LABEL_CLOSE);
		close.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				dlg.setVisible(false);
			}
		});

		content.add(label);
		content.add(sp);
		content.add(close);

		layout.putConstraint(SpringLayout.WEST, label, 4, SpringLayout.WEST,
				content);
		layout.putConstraint(SpringLayout.NORTH, label, 4, SpringLayout.NORTH,
				content);
		layout.putConstraint(SpringLayout.NORTH, sp, 4, SpringLayout.SOUTH,
				label);
		layout.putConstraint(SpringLayout.WEST, sp, 4, SpringLayout.WEST,
				content);
		layout.putConstraint(SpringLayout.EAST, sp, -4, SpringLayout.EAST,
				content);
		layout.putConstraint(SpringLayout.SOUTH, sp, -4, SpringLayout.NORTH,
				close);
		// The close button's east edge is half its preferred width right of the centre line, which
		// centres it horizontally. Its bottom sits 2 pixels above the content's bottom.
		layout.putConstraint(SpringLayout.EAST, close,
				close.getPreferredSize().width / 2,
				SpringLayout.HORIZONTAL_CENTER, content);
		layout.putConstraint(SpringLayout.SOUTH, close, -2,
				SpringLayout.SOUTH, content);
		sp.getVerticalScrollBar().setValue(0);

		return dlg;
	}

	// --------------------------------------

	/** ファンクションのアイコン(16px) */
	public static Icon ICON_FUNCTION_16 = IconConstants.getImageIcon(
			"func16.png");

	/**
	 * アイテムのアイコンを返す。
	 * 
	 * @param item
	 *            アイテム。
	 * @return アイコン。
	 */
	public static Icon getMappingItemIcon(MappingResultItem item) {
		// Maps each mapping type code to an icon; any code not listed falls back to the field
		// icon.
		switch (item.getMappingType()) {
		case 1:
			return ICON_FIELD;
		case 2:
			return ICON_FUNCTION_16;
		case 3:
			return ICON_PROPERTY;
		case 4:
			return ICON_FLOWVAR;
		case 7:
			return ICON_SYSVAR;
		case 8:
			return ICON_STREAMVAR;
		case 103:
			return ICON_MAPVAR;
		case 104:
			return ICON_EXVAR_HOLDER;
		case 201:
			return ICON_FUNC_INPUT;
		case 202:
			return ICON_FUNC_PROPERTY;
		case 203:
			return ICON_FUNC_OUTPUT;
		default:
			return ICON_FIELD;
		}
	}

	// ----------------------------------------

	/**
	 * マッピングフィギュア上の項目がクリックされた場合のResultViewの管理ハンドラ。
	 */
	interface ResultViewHandler extends AncestorListener {

		/**
		 * 実行結果画面を返す。
		 * 
		 * @return 実行結果画面のコンポーネント。
		 */
		public MappingResultBalloon getBalloon();

		/**
		 * 指定された座標に実行結果を出現させる。
		 * 
		 * @param source
		 *            出現源。
		 * @param x
		 *            出現位置(X)。
		 * @param y
		 *            出現位置(Y)。
		 */
		public void appear(JComponent source, int x, int y);

		/**
		 * 実行結果画面を非表示にする。
		 */
		public void hide();

		/**
		 * ハンドラを破棄する。
		 */
		public void disposeHandler();
	}

	/**
	 * 実行結果を独立したウィンドウで表示するハンドラ。
	 */
	class WindowHandler implements ResultViewHandler {

		/**
		 * Set to null by disposeHandler, after which this handler cannot show anything again.
		 */
		private JWindow window;

		private MappingResultBalloon visibleComponent = null;

		WindowHandler(Window parent) {
			// Always on top, so the balloon stays above its owner window.
			window = new JWindow(parent);
			window.setAlwaysOnTop(true);
			MappingPane.this.addAncestorListener(this);
		}

		public MappingResultBalloon getBalloon() {
			// The balloon is built on first use with a DragListener on the window, so dragging the
			// balloon moves the window. The window is sized to the balloon's initial size.
			if (visibleComponent == null) {
				DragListener listener = new DragListener(window);
				listener.setDragAreaCheck(false);
				visibleComponent = new MappingResultBalloon(listener);
				Dimension size = visibleComponent.getSize();
				visibleComponent.setVisible(true);
				visibleComponent.addAncestorListener(this);
				Container content = window.getContentPane();
				content.add(visibleComponent);
				content.setSize(size);
				window.setSize(size);
			}
			return visibleComponent;
		}

		public void disposeHandler() {
			// Does nothing if no balloon was ever created; otherwise it detaches the balloon and
			// disposes the window.
			if (visibleComponent != null) {
				visibleComponent.removeAncestorListener(this);
				Container content = window.getContentPane();
				content.remove(visibleComponent);
				visibleComponent = null;
				window.setVisible(false);
				window.dispose();
				window = null;
			}
		}

		public void appear(JComponent source, int x, int y) {
			// Converts the point into the owner window's coordinates, then adds the owner's
			// position to get a screen location for the JWindow.
			Window parent = SwingUtilities.getWindowAncestor(window);
			Point p = SwingUtilities.convertPoint(source, x, y, parent);
			p.x = p.x + parent.getX();
			p.y = p.y + parent.getY();
			window.setLocation(p);
			visibleComponent.setVisible(true);
			window.setVisible(true);
		}

		public void hide() {
			// Only hides when the window is showing.
			if (window.isVisible()) {
				visibleComponent.setVisible(false);
				window.setVisible(false);
			}
		}

		private void releaseHandler() {
			MappingPane.this.removeAncestorListener(this);
			disposeHandler();
			// Clears the outer field only if it still refers to this handler, so a newer handler
			// is not dropped.
			if (resultViewHandler == this) {
				resultViewHandler = null;
			}
		}

		public void ancestorAdded(AncestorEvent event) {
			// nop処理
		}

		public void ancestorMoved(AncestorEvent event) {
			// nop処理
		}

		public void ancestorRemoved(AncestorEvent event) {
			// When the pane sits inside a MappingDumpPane and the current debugger's status is 0,
			// the handler is hidden and released on the event dispatch thread. It runs at once
			// when already on that thread, and through invokeLater otherwise.
			if (SwingUtilities.getAncestorOfClass(MappingDumpPane.class,
					MappingPane.this) != null) {
				Debugger bgr = ((DesignerApp) Application.getInstance())
						.getDebuggerManager().getCurrentDebugger();
				if ((bgr != null)
						&& (bgr.getStatus() == 0)) {
					if (SwingUtilities.isEventDispatchThread()) {
						hide();
						releaseHandler();
					} else {
						// イベントディスパッチスレッドで破棄する
						Runnable runner = new Runnable() {
							public void run() {
								hide();
								releaseHandler();
							}
						};
						SwingUtilities.invokeLater(runner);
					}
					return;
				}
			}
			// In every other case the balloon is only hidden, and the handler is kept for reuse.
			hide();
		}

	}

	/**
	 * 実行結果をレイヤードペイン上に表示するハンドラ。
	 */
	class FloatingHandler implements ResultViewHandler {

		private JRootPane owner;

		private MappingResultBalloon visibleComponent = null;

		/**
		 * Shows the balloon inside the given root pane's layered pane instead of a separate
		 * window.
		 */
		FloatingHandler(JRootPane r) {
			owner = r;
			MappingPane.this.addAncestorListener(this);
		}

		/**
		 * LayeredPaneを返す。
		 * 
		 * @return LayeredPane
		 */
		public JLayeredPane getLayeredPane() {
			return owner.getLayeredPane();
		}

		public MappingResultBalloon getBalloon() {
			// Unlike WindowHandler, the balloon is not added anywhere here; appear adds it to the
			// popup layer.
			if (visibleComponent == null) {
				visibleComponent = new MappingResultBalloon();
				visibleComponent.addAncestorListener(this);
			}
			return visibleComponent;
		}

		public void disposeHandler() {
			if (visibleComponent != null) {
				visibleComponent.removeAncestorListener(this);
				setLayerPaneVisible(false);
				visibleComponent = null;
			}
		}

		public void appear(JComponent source, int x, int y) {
			JLayeredPane layer = getLayeredPane();
			if (layer == null) {
				return;
			}
			Point p = SwingUtilities.convertPoint(source, x, y, layer);
			// If the balloon would run past the layer's bottom, it is moved up by the overflow.
			// For a layer height of 500, p.y of 450 and a balloon height of 120, the overflow is
			// 70 and p.y becomes 380. A negative result is set to 1.
			if (layer.getHeight() < (p.y + visibleComponent.getHeight())) {
				p.y -= (p.y + visibleComponent.getHeight()) - layer.getHeight();
				if (p.y < 0) {
					p.y = 1;
				}
			}
			visibleComponent.setLocation(p);
			setLayerPaneVisible(true);
			visibleComponent.setVisible(true);
		}

		public void hide() {
			if (visibleComponent != null) {
				JLayeredPane layer = getLayeredPane();
				if (layer == null) {
					return;
				}
				// Hiding leaves the balloon in the layered pane; it is removed only by
				// setLayerPaneVisible(false).
				if (layer.isAncestorOf(visibleComponent)
						&& (visibleComponent.isVisible())) {
					visibleComponent.setVisible(false);
				}
			}
		}

		/**
		 * 実行結果をレイヤードペインに追加、または削除する。
		 * 
		 * @param flg
		 *            true: 追加 / false: 削除
		 */
		public void setLayerPaneVisible(boolean flg) {
			JLayeredPane layer = getLayeredPane();
			if (layer == null) {
				return;
			}
			// isAncestorOf checks stop the balloon being added twice, or removed when it is
			// absent. It is added at POPUP_LAYER, index 0.
			if (flg) {
				if (!layer.isAncestorOf(visibleComponent)) {
					layer.add(visibleComponent, JLayeredPane.POPUP_LAYER, 0);
				}
			} else {
				if (layer.isAncestorOf(visibleComponent)) {
					layer.remove(visibleComponent);
				}
			}
		}

		public void ancestorAdded(AncestorEvent event) {
			// nop処理
		}

		public void ancestorMoved(AncestorEvent event) {
			// nop処理
		}

		public void ancestorRemoved(AncestorEvent event) {
			// Under the same MappingDumpPane and debugger-status condition as WindowHandler,
			// removal is deferred with invokeLater. Otherwise the balloon is removed at once.
			if (SwingUtilities.getAncestorOfClass(MappingDumpPane.class,
					MappingPane.this) != null) {
				Debugger bgr = ((DesignerApp) Application.getInstance())
						.getDebuggerManager().getCurrentDebugger();
				if ((bgr != null)
						&& (bgr.getStatus() == 0)) {
					// イベントディスパッチスレッドで後から削除する
					Runnable runner = new Runnable() {
						public void run() {
							setLayerPaneVisible(false);
						}
					};
					SwingUtilities.invokeLater(runner);
					return;
				}
			}
			setLayerPaneVisible(false);
		}

	}

	/**
	 * テーブルのマウスリスナ。
	 */
	class TableMouseAdapter extends MouseAdapter {

		private boolean input = true;

		/**
		 * in is true for the input table; showDialog uses it.
		 */
		TableMouseAdapter(boolean in) {
			input = in;
		}

		/**
		 * ＜常に処理＞<br>
		 * リストの折り畳みをするため、シングルクリックをトラップする。
		 * 
		 * <p>
		 * 展開先があるセルだけ<br>
		 * Toggle座標以外は編集に任せる。
		 */
		public void mouseClicked(MouseEvent e) {
			if (!(e.getSource() instanceof JTable)) {
				return;
			}
			JTable table = (JTable) e.getSource();
			Point p = e.getPoint();
			int colIndex = table.columnAtPoint(p);
			int rowIndex = table.rowAtPoint(p);
			// Only cells holding a MappingExpandItem are handled.
			Object o = table.getValueAt(rowIndex, colIndex);
			if (!(o instanceof MappingExpandItem)) {
				return;
			}
			MappingExpandItem item = (MappingExpandItem) o;
			MappingTableModel model = (MappingTableModel) table.getModel();

			// ------------ 編集ペインかの判断
			if (showDialog(e, model)) {
				if (item.hasChildren()) {
					return;
				}
				JDialog dlg = MappingExpandItem.createValueDialog(item);
				try {
					dlg.setVisible(true);
				} finally {
					dlg.dispose();
				}
				return;
			}

			// ------------ 展開先が存在するかどうかの判断
			if (!item.hasChildren()) {
				return;
			}

			// ------------ 展開の判断
			Rectangle r = ExpandItemRenderer.getExpansionRect(item.getDepth(), table
					.getRowHeight(rowIndex));
			Rectangle cellRect = table.getCellRect(rowIndex, colIndex, false);
			r.x = r.x + cellRect.x;
			r.y = r.y + cellRect.y;
			if (r.contains(p)) {
				// Toggling clears the selection and lets the model recompute its rows from this
				// item's row, so the rows below shift in or out.
				item.setExpand(!item.isExpand());
				table.clearSelection();
				((MappingTableModel) table.getModel()).calcRowIndex(item, rowIndex);
				table.repaint();
			}

		}

		/**
		 * 値を表示するためのダイアログ表示がOKな場合はtrue。
		 * 
		 * @param event
		 *            イベント
		 * 
		 * @param model
		 *            テーブルモデル
		 * @return 入力の場合 : ダブルクリック かつ 編集不可<br>
		 *         出力の場合 : ダブルクリック<br>
		 *         ダイアログ表示が許可される場合true、そうでない場合false
		 */
		boolean showDialog(MouseEvent event, MappingTableModel model) {
			// For the input table, a double-click counts only while the model is disabled, which
			// is the all-layers mode where inputs cannot be edited. For the output table, any
			// double-click counts.
			return (input) ? (event.getClickCount() == 2)
					&& (!model.isEnabled()) : (event.getClickCount() == 2);
		}
	}

	class TableSelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {
			// Events fired while the selection is still changing are skipped, so the figure
			// updates once per finished selection.
			if (e.getValueIsAdjusting()) {
				return;
			}
			setBoldCondition();
		}

		void setBoldCondition() {
			JTable table = getOutputTable();
			MappingFigurePane mfp = getMappingFigurePane();

			int[] rows = table.getSelectedRows();
			List<String> slst = new ArrayList<String>();
			// Only selected leaf rows add their serialize names. The names are bolded for the
			// figure's selected layer, and an empty array is passed when no leaf is selected.
			for (int i = 0; i < rows.length; i++) {
				MappingExpandItem mitem = (MappingExpandItem) table.getValueAt(
						rows[i], 0);
				if (!mitem.hasChildren()) {
					slst.add(mitem.getSerializeName());
				}
			}
			mfp.setBoldCondition(mfp.getSelectedLayerName(), slst
					.toArray(new String[slst.size()]));
			mfp.repaint();
		}
	}
}
