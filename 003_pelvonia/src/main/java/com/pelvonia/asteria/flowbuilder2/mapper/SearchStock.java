/*
 * Tracks search hits for one MapperTable and the hit the user is currently on. setSearchText
 * stores the text, asks the table to repaint and empties the hit list, so hits reported through
 * addSearchItem afterwards belong to the new text. upIndex and downIndex cycle the current model
 * row through the hits in the order they were added, scroll the viewport toward it and repaint.
 * getSelectedColor picks the color pair for a row from that current row. The constructor requires
 * the table to sit in a viewport inside a JScrollPane.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * 検索したアイテムを保持するための補助クラス
 */
public class SearchStock {
  protected MapperTable _table = null;
  private JScrollPane _scrollPane = null;
  private String _currentText = null;
  private List<String> _textList = new ArrayList<>();
  /**
   * Model rows of the hits in report order; _indexMap maps each of them to the display row used
   * for scrolling, and _index holds the current hit's model row or -1.
   */
  private List<Integer> _indexList = new ArrayList<>();
  private Map<Integer, Integer> _indexMap = new HashMap<>();
  private int _index = -1;

  /**
   * Foreground and background pair for ordinary hits; CURRENT_COLOR is the pair for the current
   * hit.
   */
  private Color[] COLOR = new Color[]{
    MapperCellRenderer.SEARCH_FORE,
    MapperCellRenderer.SEARCH_BACK,
  };

  private Color[] CURRENT_COLOR = new Color[]{
    MapperCellRenderer.SEARCH_SELECTED_FORE,
    MapperCellRenderer.SEARCH_SELECTED_BACK,
  };

/**
 * コンストラクタ
 */
public SearchStock(MapperTable table) {
  _table = table;
  // The table's parent is the viewport and the viewport's parent is the scroll pane.
  _scrollPane = (JScrollPane)_table.getParent().getParent();
}

/**
 * 検索テキストを設定
 */
public void setSearchText(String text) {
  _currentText = text;
  _textList.add(text);
  // repaint only schedules painting, so the lists cleared just below are already empty when the
  // table reports hits for the new text.
  _table.repaint();
  _index = -1;
  _indexList.clear();
  _indexMap.clear();
}

/**
 * 検索を再実行
 */
public void research() {
  setSearchText(_currentText);
}

/**
 * 検索にヒットしたアイテムの行番号を保持する。
 */
protected void addSearchItem(int rowIndex, int displayRow) {
  // A row reported twice is ignored, so it keeps its first display row.
  if (!_indexList.contains(rowIndex)) {
    _indexList.add(Integer.valueOf(rowIndex));
    _indexMap.put(rowIndex, displayRow);
  }
}

/**
 * 次アイテムをカレントにする
 */
public void upIndex() {
  // Example with hits [4, 9, 12]: from -1 the current row becomes 4, from 9 it becomes 12, and
  // from 12 it wraps to 4.
  if (_indexList.size() == 0) {
    return;
  }
  if (_index != -1) {
    for (int i=0; i < _indexList.size(); i++) {
      if (_indexList.get(i).intValue() == _index) {
        if (i == _indexList.size() - 1) {
          _index = _indexList.get(0).intValue();
        }
        else {
          _index = _indexList.get(i + 1).intValue();
        }
        break;
      }
    }
  }
  else {
    _index = _indexList.get(0).intValue();
  }
  setScroll(_indexMap.get(_index).intValue());
  _table.repaint();
}

/**
 * 前アイテムをカレントにする
 */
public void downIndex() {
  // Example with hits [4, 9, 12]: from -1 the current row becomes 12, from 9 it becomes 4, and
  // from 4 it wraps to 12.
  if (_indexList.size() == 0) {
    return;
  }
  if (_index != -1) {
    for (int i=0; i < _indexList.size(); i++) {
      if (_indexList.get(i).intValue() == _index) {
        if (i == 0) {
          _index = _indexList.get(_indexList.size() - 1).intValue();
        }
        else {
          _index = _indexList.get(i - 1).intValue();
        }
        break;
      }
    }
  }
  else {
    _index = _indexList.get(_indexList.size() - 1).intValue();
  }
  setScroll(_indexMap.get(_index).intValue());
  _table.repaint();
}

/**
 * 検索テキストを取得する
 */
public String getSearchText() {
  return _currentText;
}

/**
 * 表示状態をスクロールする。
 */
private void setScroll(int row) {
  JViewport vp = _scrollPane.getViewport();
  Dimension vpSize = vp.getSize();
  Point point = vp.getViewPosition();
  // Aims three rows below the hit. Example: row height 20, row 30 and viewport height 200 give
  // height 660, which exceeds 200, so the view moves to 660 - 100 = 560; a height of 200 or less
  // returns the view to the top.
  int height = _table.getRowHeight() * (row+3);
  int newH = 0;
  //表示ポイントが先頭の領域に入っていない場合のみ縦位置をずらす。それ以外は先頭に戻す。
  if (vpSize.height < height) {
    newH = height - vpSize.height / 2;
  }
  // Only the vertical position changes; the horizontal scroll is kept.
  vp.setViewPosition(new Point(point.x, newH));
}

/**
 * 選択色を返す
 */
public Color[] getSelectedColor(int rowIndex) {
  if (_index == rowIndex) {
    return CURRENT_COLOR;
  }
  return COLOR;
}
}
