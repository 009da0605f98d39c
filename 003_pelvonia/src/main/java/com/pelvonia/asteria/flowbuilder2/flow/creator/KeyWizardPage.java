/*
 * Wizard page that shows one checkbox per candidate key field and records each box's checked state
 * in a map shared with KeyPageItem. When prepared, it clears the map and the checkbox pane, then
 * reads the value of a chosen earlier page. That value may be a table from TablePageItem, a
 * TablePageInfo, or a map keyed by field name, and a checkbox is added for each field.
 * initContentPane must build the pane before prepare is called.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.flow.creator.table.TablePageInfo;
import com.pelvonia.asteria.flowlibrary2.plugin.Field;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
* @ja キー選択ウィザード画面
*
*/
class KeyWizardPage extends WizardPage implements PreparablePage {

    private KeyPane _keyPane;
    
    private Map<String,Boolean> _keyMap;
    
    // 対象ページ番号（1以上の値が指定された場合、1がウィザード最初の画面入力が対象）
    // それ以外（既定値 -1）の場合は最後のページが対象
   private int _targetPageNumber = -1;
   
   // 主キーのフィールドに初期状態でチェックを入れるかどうかの設定
   // デフォルト（属性が存在しない場合）Trueになる
   private boolean _checkDefalut = true;

    public KeyWizardPage(String title,
                           String desc,
                           boolean bFirst,
                           boolean bLast,
                           Map<String,Boolean> keyMap,
                           int targetPageNumber,
                           boolean checkDefault
                           ) {
        super(title, desc, bFirst, bLast);
        this._keyMap = keyMap;
        this._targetPageNumber = targetPageNumber;
        this._checkDefalut = checkDefault;
    }
    
    /**
     * @see com.pelvonia.asteria.flowbuilder2.flow.creator.PreparablePage#prepare(com.pelvonia.asteria.flowbuilder2.flow.creator.ReplaceItem, java.util.List)
     */
   @Override
   public void prepare(ReplaceItem flowInfo, List<PageItem> list) {
       // Both the map and the pane are emptied first so fields from an earlier target do not
       // linger in either.
       _keyMap.clear();
       _keyPane.init();
       doPrepare(flowInfo,list);
   }

    @Override
   protected void initContentPane() {
        super.initContentPane();
        _keyPane = new KeyPane();
        _keyPane.setBackground(this.getBackground());
        // The viewport's view is the inner panel, which also needs the page background.
        _keyPane.getViewport().getView().setBackground(this.getBackground());
        addComponent(_keyPane);
    }     
   
    /**
     * @ja テーブルのフィールドを_keyPaneに追加します。
     * @param fieldName　フィールド名
     * @param isPrimaryKey 主キーかどうか
     */
    private void setupKeyPane(String fieldName,boolean isPrimaryKey){
        JCheckBox checkBox = new JCheckBox(fieldName);
        checkBox.setBackground(this.getBackground());
        // The box is set before the listener is attached, so its initial state is recorded by the
        // explicit put below rather than by the listener. With checkDefault off, every box starts
        // unchecked.
        if(_checkDefalut) checkBox.setSelected(isPrimaryKey); // primary keyの初期化
        
        // fieldのチェック状態が変化した時
        checkBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JCheckBox cb = ((JCheckBox)e.getSource());
                // The map is keyed by checkbox text, that is the field name, so two fields with
                // the same name share one entry.
                _keyMap.put(cb.getText(), cb.isSelected());
            }
        });
        _keyPane.addComponent(checkBox);
        // マップにデフォルト状態を登録
        _keyMap.put(checkBox.getText(), checkBox.isSelected());
    }
    
    /**
     * @ja 対象ページの値からキー候補のフィールドを設定します。
     */
    private void doPrepare(ReplaceItem flowInfo,List<PageItem> list) {
        // targetPageNumber is 1-based: 1 reads list.get(0), and -1 or any value below 1 reads the
        // last item. The list must be non-empty, and a number above its size throws
        // IndexOutOfBoundsException.
        Object target = (this._targetPageNumber >= 1) ? list.get(this._targetPageNumber - 1).getValue()
                : list.get(list.size() - 1).getValue();

        // TableWizardPageの場合
        if ( target instanceof TablePageItem.TableInfo) {
            TablePageItem.TableInfo tableInfo = (TablePageItem.TableInfo)target;

            for (ColumnInfo columnInfo : tableInfo.getTable().getColumns()) {
                // フィールドを登録
                setupKeyPane(columnInfo.getName(),columnInfo.isPrimaryKey());
            }

            // TablePageInfoの場合
        } else if ( target instanceof TablePageInfo ) {
            TablePageInfo tablePageInfo = (TablePageInfo)target;
            
            for ( Field field : tablePageInfo.getTableInfo().getFields()) {

                // フィールドを登録
                setupKeyPane(field.getName(),field.isPrimaryKey());
            }
            
            // フィールド名のマップの場合
        } else if ( target instanceof Map ) {
            // For a plain map only the keys are used and none starts checked, since the map
            // carries no primary-key information.
            Map<String,String> fields = (Map<String,String>)target;
            fields.keySet().forEach( k -> setupKeyPane(k,false));
        }
    }
}
