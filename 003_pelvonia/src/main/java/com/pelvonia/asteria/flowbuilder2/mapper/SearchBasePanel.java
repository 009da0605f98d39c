/*
 * Builds a search bar that puts a text field on the left and a row of buttons against the right
 * edge. Releasing any key in the field pushes the current text into the shared SearchStock, which
 * resets its hits. The previous and next buttons step backwards and forwards through those hits.
 * When hidden-field support is on, two extra buttons forward their clicks to actions registered
 * later through the setters.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.ComponentOrientation;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * 検索に関するコンポーネントのベースクラス
 */
public class SearchBasePanel
extends JPanel {
  /**
   * Receives the typed text and does the stepping through hits; shared with the table being
   * searched.
   */
  private SearchStock _searchStock = null;
  private JPanel _searchPanel = new JPanel();
  private JTextField _searchText = new JTextField();
  private JButton _searchPrev = new JButton(MappingIcons.ICON_SEARCH_PREV);
  private JButton _searchNext = new JButton(MappingIcons.ICON_SEARCH_NEXT);
  private JButton _hideSetting = new JButton(MappingIcons.ICON_SETTING);
  private JButton _hideShow = new JButton(MappingIcons.ICON_HIDE_FIELD_VISIBLE);

/**
 * コンストラクタ
 */
public SearchBasePanel(SearchStock searchStock, boolean supportHideField) {
  _searchStock = searchStock;

  // SpringLayout inserts the text field 1 pixel from the top, left and bottom edges, and the
  // button panel 1 pixel from the top and bottom and 5 pixels from the right. The field's right
  // edge is tied to the panel's left edge, so the field takes the remaining width.
  SpringLayout sblayout = new SpringLayout();
  setLayout(sblayout);
  // In right-to-left orientation the line-axis BoxLayout places the first added button rightmost,
  // so from left to right the row reads next, previous, gap, settings, show-all.
  _searchPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
  _searchPanel.setLayout(new BoxLayout(_searchPanel, BoxLayout.LINE_AXIS));

  //検索テキスト
  sblayout.putConstraint(SpringLayout.NORTH, _searchText, 1, SpringLayout.NORTH, this);
  sblayout.putConstraint(SpringLayout.WEST, _searchText, 1, SpringLayout.WEST, this);
  sblayout.putConstraint(SpringLayout.SOUTH, _searchText, -1, SpringLayout.SOUTH, this);
  add(_searchText);

  // Zero margins keep each button close to the size of its icon.
  Insets margin = new Insets(0, 0, 0, 0);
  _searchPrev.setMargin(margin);
  _searchNext.setMargin(margin);
  _hideSetting.setMargin(margin);
  _hideShow.setMargin(margin);
  _searchPrev.setToolTipText(UI.SEARCH_PREV);
  _searchNext.setToolTipText(UI.SEARCH_NEXT);
  _hideSetting.setToolTipText(UI.MENU_MAPPER_FIELD_VISIBLE);
  _hideShow.setToolTipText(UI.MENU_MAPPER_FIELD_SHOW_ALL);
  if (supportHideField) {
    _searchPanel.add(_hideShow);
    _searchPanel.add(_hideSetting);
    // A 17-pixel strut separates the hidden-field buttons from the search buttons.
    _searchPanel.add(Box.createHorizontalStrut(17));
  }
  _searchPanel.add(_searchPrev);
  _searchPanel.add(_searchNext);
  sblayout.putConstraint(SpringLayout.NORTH, _searchPanel, 1, SpringLayout.NORTH, this);
  sblayout.putConstraint(SpringLayout.SOUTH, _searchPanel, -1, SpringLayout.SOUTH, this);

  //右端から少し離して配置する。
  sblayout.putConstraint(SpringLayout.EAST, _searchPanel, -5, SpringLayout.EAST, this);
  sblayout.putConstraint(SpringLayout.EAST, _searchText, 1, SpringLayout.WEST, _searchPanel);
  add(_searchPanel);
  addListener();
}

/**
 * Rebuilds the button row in the same order as the constructor, then pushes the current text
 * again, which clears the SearchStock's hits.
 */
public void resetSearchPanel(boolean supportHideField) {
  _searchPanel.removeAll();
  if (supportHideField) {
    _searchPanel.add(_hideShow);
    _searchPanel.add(_hideSetting);
    _searchPanel.add(Box.createHorizontalStrut(17));
  }
  _searchPanel.add(_searchPrev);
  _searchPanel.add(_searchNext);
  doSearch();
}

/**
 * 非表示項目の設定メニュー項目より登録
 */
public void setHideFieldSettingAction(final Action action) {
  // Every call adds another listener, so calling this twice runs both actions on one click.
  _hideSetting.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      action.actionPerformed(e);
    }
  });
}

/**
 * 非表示項目の無視メニュー項目より登録
 */
public void setHideFieldVisibleAction(final Action action) {
  _hideShow.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      action.actionPerformed(e);
    }
  });
}

/**
 * 検索処理
 */
private void doSearch() {
  // Every call resets the hit list and the current hit in the SearchStock, even if the text is
  // unchanged.
  _searchStock.setSearchText(_searchText.getText());
}

/**
 * イベント処理設定
 */
private void addListener() {
  //検索文字列入力欄
  _searchText.addKeyListener(
    new KeyListener() {
      public void keyTyped(KeyEvent e) {}
      public void keyPressed(KeyEvent e) {}
      // keyReleased is used because the field's text already includes the typed character by then;
      // any released key, arrows included, reruns the search.
      public void keyReleased(KeyEvent e) {
        doSearch();
      }
    }
  );
  //前アイテムへ戻るボタン
  _searchPrev.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // The previous button moves to the prior hit, wrapping from the first hit to the last.
      _searchStock.downIndex();
    }
  });
  //次アイテムへ進むボタン
  _searchNext.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // The next button moves to the following hit, wrapping from the last hit to the first.
      _searchStock.upIndex();
    }
  });
}

}
