/*
 * Shows the executions of one flow within a time range in a 400x400 child dialog. It keeps only
 * the given infos whose flow name equals the requested name and feeds them to a detail table. The
 * constructor makes the dialog visible itself, so creating an instance is enough to display it.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.log.analyze.FlowExecuteInfo;
import com.pelvonia.asteria.logviewer.table.AnalyzeDetailTable;
import com.pelvonia.asteria.logviewer.table.AnalyzeDetailTableModel;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JDialog;

public class AnalyzeDetailDialog extends JDialog {

    public AnalyzeDetailDialog(JDialog parent, String flowName, String from,
            String to, FlowExecuteInfo[] infoes) {
        super(parent);
        // For example, flow "F1" with range 10:00:00 to 11:00:00 gives the title "F1 (10:00:00 -
        // 11:00:00)".
        String title = flowName + " (" + from + " - " + to + ")";
        setTitle(title);
        setSize(new Dimension(400, 400));
        setLocationRelativeTo(parent);

        AnalyzeDetailTableModel detailModel = new AnalyzeDetailTableModel(
                createDetailFLowInfo(flowName, infoes));

        AnalyzeDetailTable table = new AnalyzeDetailTable(detailModel);

        getContentPane().add(table);
        setVisible(true);
    }

    private FlowExecuteInfo[] createDetailFLowInfo(String name,
            FlowExecuteInfo[] infoes) {
        // A null array yields an empty result rather than null. Matching uses case-sensitive
        // String.equals on each info's flow name, and the input order is kept.
        ArrayList list = new ArrayList();
        if (infoes != null) {
            int count = infoes.length;
            for (int i = 0; i < count; i++) {
                if (infoes[i].getFlowName().equals(name)) {
                    list.add(infoes[i]);
                }
            }
        }
        return (FlowExecuteInfo[]) list.toArray(new FlowExecuteInfo[list.size()]);
    }
}
