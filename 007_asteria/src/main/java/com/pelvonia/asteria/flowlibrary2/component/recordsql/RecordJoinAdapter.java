/*
 * Design-time editor for the RecordJoin component. doAction needs exactly two input links and
 * makes one SelectInfo for every field of both linked streams. It marks the fields already chosen,
 * either from the OutputField property or, when that has no rows, from the output stream
 * definition. It then shows RecordJoinDialog. On OK it rewrites the OutputField rows and the
 * output field definition from the selected entries and registers both changes as undo steps on
 * the event. The constants are message keys resolved through the component's metadata resources.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * RecordJoinコンポーネントのコンポーネントデザイナー
 *
 */
public class RecordJoinAdapter extends ComponentEditor {
        
	//メッセージコード
	public static final String MSG_LINKCOUNT = "1";					/**< 接続数エラー */
	public static final String MSG_SELECT_COLUMNS = "2";			/**< 組み合わせダイアログタイトル */
	public static final String MSG_DESCRIPTION = "3";				/**< 組み合わせダイアログ説明文*/

	public static final String LABEL_INPUTFIELD = "4";				/**< 左側リストタイトル */
	public static final String LABEL_OUTPUTFIELD = "5";				/**< 右側リストタイトル */

	public static final String SELECT_ALL = "6";					/**< すべて選択ボタン */
	public static final String RELEASE_ALL = "7";					/**< すべて解除ボタン */

	public static final String DUPLICATE_FIELD_NAME = "8";			/**< 出力フィールドの重複エラー  */

    /**
     * フィールド名からオブジェクトを取得
     * @param list オブジェクトリスト
     * @param name フィールド名
     * @param nameIndex フィールド名のインデックス
     * @return SelectInfo
     */
    private static SelectInfo search(List<SelectInfo> list, String name, int nameIndex){
        // This is a linear scan that returns the first entry whose name at nameIndex equals name,
        // or null. Callers pass 0 with an output name and 2 with an in[n] style SQL name.
        Iterator<SelectInfo> it = list.iterator();
        while(it.hasNext()){
            SelectInfo info = it.next();
            String name2 = info.getNameByIndex(nameIndex);
            if(name.equals(name2))
                return info;
        }
        return null;
    }

    /**
     * メタ拡張
     * @param e BaseObjectUndoableEvent
     * @param bEditable boolean
     */
    protected void doAction(BaseObjectUndoableEvent e, boolean bEditable) {
        Application app = Application.getInstance();
        Component c = (Component)e.getBaseObject();
		
	    /*接続数が2つではない場合のエラー*/
        ComponentInputConnector icon = (ComponentInputConnector)c.getDefaultInputConnector();
        // The same MSG_LINKCOUNT message is also shown below when a linked stream has no field
        // definition.
        if (icon.getLinkCount() != 2) {
            MessageDialog.showError(c.getMetaData().getResource(MSG_LINKCOUNT));
            return;
        }

        /*input1、input2のフィールド定義情報をコピー*/
        List<SelectInfo> list = new ArrayList<>();
		
        for(int i=0; i<icon.getLinkCount(); i++){

            ComponentOutputConnector ocon =(ComponentOutputConnector)icon.getLink(i).getStartConnector();
            StreamDefinition sd = ocon.getStreamDefinition();
            FieldDefinition fd = (sd != null)? sd.getFieldDefinition() : null;

            /*フィールド定義がnull*/
            if(fd == null){
                MessageDialog.showError(c.getMetaData().getResource(MSG_LINKCOUNT));
                return;
            }

            // A field whose output name is already in the list gets "_2" appended. If both inputs
            // have ID, the entries are named ID and ID_2.
            for(int j=0; j<fd.size(); j++){
                Field f = fd.getField(j);
                String outputName = f.getName();
                if(search(list, outputName, 0) != null){
                    outputName +=  ("_2");
                }
                // fieldName is prefixed with the upstream component's name. sqlName uses the
                // 1-based link position, for example in[2].CODE for the second link, which is the
                // form RecordJoinComponent parses.
                String fieldName = ocon.getOwnerObject().getName() + "." + f.getName();
                String sqlName = "in["+ Integer.toString((i+1)) +"]." + f.getName();
                list.add(new SelectInfo(outputName, fieldName, sqlName, f.getType()));
            }
        }

        /*OutputFieldsプロパティで設定されているフィールドにチェック*/
        CategoryProperty catProp = (CategoryProperty)c.getAdditionalProperty("OutputField");
        StreamDefinition outSd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();

        // OutputFieldsのカウント数が0の場合はstreamdefもチェックするようにする

        if(catProp.getRowCount() != 0){
            for(int i=0; i<catProp.getRowCount(); i++){
                CategoryItem item = catProp.getItem(i);
                String outputName = (String)item.getValue("Name");
                String sqlName = (String)item.getValue("Default");

                // This check runs only when assertions are enabled.
                assert (outputName != null && sqlName != null);

                SelectInfo info = search(list, sqlName, 2);
                if(info != null){
                    info.setOutputName(outputName);
                    info.setSelected(true);
                }
            }
        }
        else{
            // With no OutputField rows, each output stream field name is compared against the SQL
            // names, and matches keep that name.
            FieldDefinition fd = outSd.getFieldDefinition();
            for(int i=0; i<fd.size(); i++){
                Field f = fd.getField(i);

                SelectInfo info = search(list, f.getName(), 2);
                if(info != null){
                    info.setOutputName(f.getName());
                    info.setSelected(true);
                }
            }
        }
		
        RecordJoinDialog dlg = new RecordJoinDialog(app.getMainFrame(),
            c, list);

        try {

            dlg.setEditable(bEditable);

            dlg.setVisible(true);
            // Cancel returns here and leaves the properties and stream definition unchanged.
            if(!dlg.isOK()) return;
		
            /*選択された項目をoutputFieldsに保存*/
            List<CategoryItem> itemList = new ArrayList<>();
            FieldDefinition fd = outSd.getFieldDefinition();

            // The clone keeps the definition's settings, but it is emptied and then refilled with
            // only the selected fields, in list order.
            FieldDefinition fd2 = (FieldDefinition)fd.clone();
            if(fd2.size() > 0)
                fd2.remove(0, fd2.size());
            Iterator<SelectInfo> it = list.iterator();
            while(it.hasNext()){
                SelectInfo info = it.next();
                if(!info.isSelected()) continue;
                CategoryItem item = catProp.createNewItem();
                item.setValue("Name", info.getOutputName());
                item.setValue("Default", info.getSQLName());
                itemList.add(item);

                /*選択されたフィールドをOUTPUTCONNECTORのstreamDefinitionに格納*/
                Field fOld = fd.getField(info.getOutputName());
                if(fOld == null){
                    fOld = fd.getField(info.getSQLName());
                }
                Field f = null;
                if(fOld == null){
                    f = fd2.createField(info.getOutputName());
                }
                else{
                    f = (Field)fOld.clone(true);
                    f.setName(info.getOutputName());
                }
                FieldType type = info.getType();
                // Types the output definition does not accept fall back: zoned and packed decimal
                // become DECIMAL, and everything else becomes STRING.
                if(!fd2.isAcceptType(type)) {
                    if ( type == FieldType.ZONED_DECIMAL || type == FieldType.PACKED_DECIMAL ) {
                       type = FieldType.DECIMAL;
                    } else {
                        type = FieldType.STRING;
                    }
                }
                f.setType(type);
                fd2.add(f);
				
            }
            // Both updates are registered as undo steps on the event, so they can be undone
            // together with the edit.
            e.addUndo(catProp.setItemList(itemList));
            e.addUndo(outSd.getFieldDefinition().importFieldDefinition(fd2, true));
        }
        finally{
            // The dialog is disposed in every case, including cancel and exceptions.
            dlg.dispose();
        }
    }

}
