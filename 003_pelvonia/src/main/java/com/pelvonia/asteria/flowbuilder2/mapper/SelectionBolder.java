/*
 * Highlights everything that feeds the selected output rows. When a selection change has settled,
 * execute removes the old highlighting. For each selected row it then walks backwards from the
 * row's connector, making links bold, giving upstream functions a configured border color and
 * bolding input items, and recursing through each function's inputs. Every object it marks is
 * recorded in _list so clear can undo it. Link add and remove events extend or withdraw the
 * highlighting without a full rerun.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderAdapter;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 選択時に個別項目を太字にする。
 */
public class SelectionBolder
extends BaseHolderAdapter
implements ListSelectionListener {

  /**
   * Read once from the UI profile; Color.RED is used when the profile has no usable value.
   */
  private static final Color BOLD_FUNCTION_BORDER_COLOR;

  static {
    UserProfile profile = UIProfile.getInstance();
    BOLD_FUNCTION_BORDER_COLOR =
      ParserUtil.strToColor(profile.getString("Mapper.bold.function.border.color"), Color.RED);
  }

  private MapperContainer _mc;
  /**
   * Holds links, functions and input items in the order they were marked; clear tells them apart
   * by type.
   */
  private List _list = new ArrayList();

public SelectionBolder(MapperContainer mc) {
  _mc = mc;
}

public void valueChanged(ListSelectionEvent e) {
  // Skips the events fired while a selection is still being dragged.
  if (e.getValueIsAdjusting()) {
    return;
  }
  execute();
}

/**
 * 処理実行
 */
public void execute() {
  MapperTable table = _mc.getOutputTable();
  MapperTableModel model = (MapperTableModel)table.getModel();
  //一旦すべて解除してから処理する
  boolean bRepaint = _list.size() > 0;
  clear();
  int[] rows = table.getSelectedRows();
  for (int i=0; i < rows.length; i++) {
    // Selected rows are view indices; the sorter converts them to model rows before the model is
    // read.
    int modelRow = table.getRowSorter().convertRowIndexToModel(rows[i]);
    // Column 0 holds the item; rows holding anything else are skipped.
    Object o = model.getValueAt(modelRow, 0);
    if (o instanceof MappingItemWrapper) {
      boldItem((MappingItemWrapper)o);
    }
  }
  bRepaint |= _list.size() > 0;
  if (bRepaint) {
    _mc.getPanel().repaint();
    _mc.getInputTable().repaint();
  }
}

/**
 * bold項目をクリアする。
 */
public void clear() {
  for (int i=0; i < _list.size(); i++) {
    Object o = _list.get(i);
    // Anything that is neither a Function nor a Link is cast to MappingItemWrapper.
    if (o instanceof Function) {
      ((Function)o).setBorderColor(null);
    }
    else if (o instanceof Link) {
      ((Link)o).setBold(false);
    }
    else {
      ((MappingItemWrapper)o).setBold(false);
    }
  }
  _list.clear();
}

/**
 * 既に接続されている場合、太字になるように色変更
 */
private void boldItem(MappingItemWrapper item) {
  // Items without a connector, or whose connector has no link point, are left unmarked.
  if (item.getConnector() == null || item.getConnector().getLinkPoint() == null) {
    return;
  }
  boldConnector(item.getConnector());
}

/**
 * コネクタ側から、リンクをboldする。
 */
private void boldConnector(Connector con) {
  if (con.getLinkCount() == 0) {
    return;
  }
  for (int i=0; i < con.getLinkCount(); i++) {
    boldLink(con.getLink(i));
  }
}

/**
 * Link側から、リンクをboldする。
 */
private void boldLink(Link link) {
  if (link.isBold()) {
    //出力項目が複数個選択された場合、入力側にも再帰処理でたどるので、終了判定としてbold有無値で判定する。
    return;
  }
  //太字にする
  link.setBold(true);
  _list.add(link);

  //次は入力側ファンクション/項目をboldにする。
  BaseObject obj = link.getInputObject();
  // A non-null input object means the link starts at a function; null means it starts at an input
  // table row.
  if (obj != null) {
    //ファンクション
    if (obj.getBorderColor() == null) {
      obj.setBorderColor(BOLD_FUNCTION_BORDER_COLOR);
      _list.add(obj);
      boldFunction((Function)obj);
    }
  }
  else {
    //項目
    MappingItemWrapper inputItem = ((MapperConnector)link.getStartConnector()).getOwnerItem();
    // The bold flag keeps an input item from being added to _list twice.
    if (!inputItem.isBold()) {
      inputItem.setBold(true);
      _list.add(inputItem);
    }
  }
}

/**
 * ファンクションをboldにする。
 */
private void boldFunction(Function func) {
  //自分自身は全部boldになっているため、入力側だけ再帰処理していく
  ConnectorSet cs = func.getInputConnectorSet();
  // A function without an input connector set has nothing upstream to mark.
  if (cs == null) {
    return;
  }
  Connector[] connectors = cs.getConnectors();
  for (int i=0; i < connectors.length; i++) {
    boldConnector(connectors[i]);
  }
}

/**
 * Reverses boldLink for one link, but leaves the source function or input item marked while any
 * other link leaving it is still bold, so sources shared with other selected rows stay
 * highlighted.
 */
private void unboldLink(Link link) {
  if (!link.isBold()) {
    //出力項目が複数個選択された場合、入力側にも再帰処理でたどるので、終了判定としてbold有無値で判定する。
    return;
  }
  //太字を解除する
  link.setBold(false);
  _list.remove(link);

  //次は入力側ファンクション/項目のboldを解除する。
  BaseObject obj = link.getInputObject();
  if (obj != null) {
    //ファンクション
    Function func = (Function)obj;
    // Every output connector of every output set of the function is checked before its border is
    // removed.
    for (int i=0; i < func.getOutputConnectorSetCount(); i++) {
      Connector[] connectors = func.getOutputConnectorSet(i).getConnectors();
      for (int j=0; j < connectors.length; j++) {
        Connector con = connectors[j];
        for (int k=0; k < con.getLinkCount(); k++) {
          Link link2 = con.getLink(k);
          if (link2.isBold()) {
            //一つ以上bold値を持つものが存在した場合、変更しない。
            return;
          }
        }
      }
    }
    unboldFunction(func);
  }
  else {
    //項目
    MapperConnector con = (MapperConnector)link.getStartConnector();
    for (int i=0; i < con.getLinkCount(); i++) {
      Link link2 = con.getLink(i);
      if (link2.isBold()) {
        //一つ以上bold値を持つものが存在した場合、変更しない。
        return;
      }
    }
    con.getOwnerItem().setBold(false);
  }
}

private void unboldFunction(Function func) {
  // An unbordered function was never marked or is already cleared, which also ends the recursion.
  if (func.getBorderColor() == null) {
    return;
  }
  func.setBorderColor(null);
  _list.remove(func);

  //入力側だけ再帰処理していく
  ConnectorSet cs = func.getInputConnectorSet();
  if (cs == null) {
    return;
  }
  Connector[] connectors = cs.getConnectors();
  for (int i=0; i < connectors.length; i++) {
    unboldConnector(connectors[i]);
  }
}

private void unboldConnector(Connector con) {
  if (con.getLinkCount() == 0) {
    return;
  }
  for (int i=0; i < con.getLinkCount(); i++) {
    unboldLink(con.getLink(i));
  }
}

//***********************************************
//bolder
//***********************************************

public void linkAdded(LinkEvent e) {
  //追加されたLinkの出力側がboldだった場合は、再描画して色を付ける。
  Link link = e.getLink();
  // A link ending at a function is marked only when that function is already bordered; a link
  // ending at an output row is marked only when that row is selected.
  BaseObject obj = link.getOutputObject();
  if (obj != null) {
    if (obj.getBorderColor() == null) {
      return;
    }
  }
  else {
    MappingItemWrapper item = ((MapperConnector)link.getEndConnector()).getOwnerItem();
    if (!_mc.getOutputTable().isRowSelected(item.getRowIndex())) {
      return;
    }
  }
  boldLink(link);
  _mc.repaint();
}

public void linkRemoved(LinkEvent e) {
  //削除されたLinkがboldだった場合は、boldを解除して再描画する。
  Link link = e.getLink();
  // Only bold links need work; unboldLink then withdraws the highlighting upstream as far as no
  // other bold link still needs it.
  if (link.isBold()) {
    unboldLink(link);
    _mc.repaint();
  }
}
}
