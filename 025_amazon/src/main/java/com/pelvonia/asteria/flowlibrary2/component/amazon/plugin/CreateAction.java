/*
 * Creates a new owner through the Sender and appends the returned row to the owner table model.
 * For S3 it uses an InputDialog with a name field and a region combobox filled from the Context's
 * regions. Other services ask only for a name in a plain input dialog and pass a null region.
 * Errors are shown in a dialog, and the cursor is restored in every case.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * 新規作成処理用アクションクラス
 */
public class CreateAction extends StorageAction {
    //-------------------------------------------------
    /**
     *  コンストラクタ
     * @param context データコンテキスト
     * @param model テーブルモデル
     */
    //-------------------------------------------------
    public CreateAction(int id, Context context, IncreaseTableModel<Row> model) {
        // The label is resource 102.
        super(context.getString(102), id, context, model);
    }

    //-------------------------------------------------
    /**
     * アクションの実行
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    //-------------------------------------------------
    public void actionPerformed(ActionEvent event) {
        Context ctx = getContext();
        int serviceId = getServiceId();
        String input;
        if (serviceId == 140) {
            String[] values = getS3BucketInfo();
            if (values == null) {
                return;
            }
            // オーナの作成
            createOwner(values[0], values[1]);
            return;
        }
        // 名称入力ダイアログ
        input = JOptionPane.showInputDialog(ctx.getParentDialog(), String.format(ctx.getString(301), ctx.getString(getServiceId())));
        if (input == null) {
            return;
        }
        // オーナの作成
        createOwner(input, null);
    }

    private String[] getS3BucketInfo() {
        Context ctx = getContext();
        // 名称入力ダイアログ
        ArrayList<String[]> fieldSet = new ArrayList<String[]>();
        String keyName = ctx.getString(143); // "バケット名";
        fieldSet.add( new String[] { keyName, "text", "true" } );
        //リージョン入力
        StringBuilder cmbValues = new StringBuilder();
        Map.Entry<String, String> defaultRegion = null;
        for (Map.Entry<String, String> region: ctx.getRegions()) {
            if (cmbValues.length() > 0) {
                cmbValues.append(',');
            } else {
                defaultRegion = region;
            }
            cmbValues.append(region.getValue())
                .append(':')
                .append(region.getKey());
        }
        String keyRegion = ctx.getString(144); // "リージョン";
        fieldSet.add( new String[] { keyRegion, "combobox", cmbValues.toString(), defaultRegion.getValue() });
        InputDialog dlg = null;
        Map<String, String> map = Collections.emptyMap();
        try {
            dlg = new InputDialog(ctx.getParentDialog(), String.format(ctx.getString(301), ctx.getString(getServiceId())), true, ctx, fieldSet, new Dimension(300, 150));
            dlg.setResizable(false);
            dlg.setVisible(true);
            map = dlg.getInputValues();
        } finally {
            dlg.dispose();
        }
        // Results are looked up by the same label strings used to name the fields. An empty or
        // missing bucket name returns null, which cancels creation.
        String nametxt = map.get(keyName);
        String regiontxt = map.get(keyRegion);
        if (!StringUtil.isEmpty(nametxt)) {
            return new String[] { nametxt, regiontxt };
        }
        return null;
    }

    private void createOwner(String name, String region) {
        Context ctx = getContext();
        try {
            ctx.changeCursor(true);
            Row row = ctx.getSender().createOwner(getServiceId(), name, region);
            // A null row from the Sender leaves the model unchanged.
            if (row != null) {
                getModel().addData(row);
            }
        } catch(IOException e) {
            getContext().showErrorMessage(e);
        } finally {
            ctx.changeCursor(false);
        }
    }
}
