/*
 * XGrep variant used by V2 property search: for each FilePath property value met inside an
 * external variables component, it records the enclosing flow's name on the matching ExvarRef held
 * by PropertySearchHandlerV2.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.xgrep.ElementInfo;
import com.pelvonia.xgrep.PathInfo;
import com.pelvonia.xgrep.XGrep;

/**
 *
 * <p>Title: XGrepForSearchProperty</p>
 * <p>Description: 
 * 
 * 外部変数コンポーネントのFilePathプロパティから参照元フロー名を記録するoptional actionを定義したXGrep
 *  </p>
 *
 */
class XGrepForSearchProperty extends XGrep {

    /**
     * {@inheritDoc}
     */
    protected void doOptionalAction(PathInfo path, String value) {
        // The cast holds because searchProperty pairs this class only with
        // PropertySearchHandlerV2.
        PropertySearchHandlerV2 h = (PropertySearchHandlerV2)getTargetHandler();
        if (!h.isInExternalVariablesComponent()) return;

        ElementInfo el = path.getLastElement();
        if (!el.getLocalName().equals("Property")) return; //$NON-NLS-1$
        // The id value comes from the name attribute registered in SearchEngine.setupIdMap, as
        // does the flow name read from path position 1.
        if (!"FilePath".equals(el.getIdValue())) return;

        ExvarRef ref = h.getExvarRef(value);
        if (ref == null) return;

        String flowname = path.getElement(1).getIdValue();
        if(flowname==null) return;

        ref.addFlowName(flowname);
    }
}
