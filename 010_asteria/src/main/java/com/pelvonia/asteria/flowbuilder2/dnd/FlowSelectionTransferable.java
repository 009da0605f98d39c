/*
 * Transfers a flow canvas selection under FLOW_FLAVOR, setting up the clipboard serializer to
 * write components with a ComponentSerializer and links with a LinkSerializer using prefix "fe"
 * and the flowengine namespace URI, both built on the serializer's own Document.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.base.LinkSerializer;
import com.pelvonia.asteria.flowbuilder2.component.ComponentSerializer;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;

import org.w3c.dom.Document;

/**
 * フローキャンバスでの選択を表す Transferable です。
 * データフレーバー FLOW_FLAVOR を持ちます。
 */

public class FlowSelectionTransferable extends SelectionTransferable {
    public FlowSelectionTransferable(Flow flow, Selection sel) {
        super(FLOW_FLAVOR, flow, sel);
    }

    protected void setupSerializer(ClipboardSerializer ser) {
        Document doc = ser.getDocument();
        ser.setObjectSerializer(new ComponentSerializer(doc));
        ser.setLinkSerializer(new LinkSerializer(doc, "fe",
            "http://www.pelvonia.com/asteria/flowengine"));
    }
}
