/*
 * Swing action that reloads the owner table from the start, optionally after asking the user for a
 * prefix. In detail mode the stored prefix for the current service is offered for editing and
 * saved back into the context before loading.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JOptionPane;

public class SearchAction extends StorageAction {
    private boolean _detailSearch = false;

    /**
     * コンストラクタ
     * 
     * @param id サービスID
     * @param context コンテキスト
     * @param model モデル
     */
    public SearchAction(int id, Context context, OwnerTableModel model) {
        this(id, context, model, false);
    }

    public SearchAction(int id, Context context, OwnerTableModel model, boolean detailSearch) {
        // The label is string 106 for a detail search and 105 otherwise.
        super(context.getString(detailSearch ? 106
                : 105), id, context, model);
        _detailSearch = detailSearch;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Context ctx = getContext();
        String optionValue = null;
        if (_detailSearch) {
            String msg;
            // Only service ids 140 and 141 are handled; any other id throws before any dialog is
            // shown.
            switch (getServiceId()) {
            case 140:
                msg = ctx.getString(304);
                optionValue = ctx.getBucketPrefix();
                break;
            case 141:
                msg = ctx.getString(304);
                optionValue = ctx.getQueuePrefix();
                break;
            default:
                throw new IllegalStateException("Unknown Service");
            }
            String input = JOptionPane.showInputDialog(ctx.getParentDialog(), msg,
                    optionValue == null ? "" : optionValue);
            // Both a cancelled dialog (null) and an empty entry clear the stored prefix.
            if ((input == null) || (input.length() == 0))
                optionValue = null;
            else
                optionValue = input;
            switch (getServiceId()) {
            case 140:
                ctx.setBucketPrefix(optionValue);
                break;
            case 141:
                ctx.setQueuePrefix(optionValue);
                break;
            default:
                break;
            }
            // Cancelling stops here after clearing the prefix, while an empty entry still reloads
            // with no prefix.
            if (input == null)
                return;
        }
        try {
            ctx.changeCursor(true);
            // true restarts the listing, discarding the current rows and the old next marker.
            getModel().loadData(true);
        } catch (IOException e) {
            ctx.showErrorMessage(e);
            return;
        } finally {
            ctx.changeCursor(false);
        }
    }
}
