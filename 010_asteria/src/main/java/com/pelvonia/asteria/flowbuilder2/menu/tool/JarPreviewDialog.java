/*
 * Shows a modal dialog that describes a JAR from a JarInfo: an HTML header with the file name and
 * optional version and build number, a scrollable HTML body with one table of components and one
 * of functions, and a footer holding an optional caller-supplied action button and a Close button.
 * After packing, its height is capped at 300 pixels.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * JARファイルの内容をプレビュー表示するダイアログです。
 */
class JarPreviewDialog extends JDialog{

	/**
	 * Closing, by the window or the Close button, only hides the dialog; nothing here disposes it.
	 */
	public JarPreviewDialog(JDialog parent, String title, JarInfo info, Action action){
		super(parent, title, true);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        StringBuffer titleStr = new StringBuffer();
        titleStr.append("<html><b>").append(UI.FILENAME).append(": ").append(info.getFileName());
        titleStr.append("</b>");
        // The build number appears only together with a version, e.g. Version: 2.1 (build 45).
        if(info.getVersion() != null){
            titleStr.append("<br>Version: ").append(info.getVersion());
            if(info.getBuildNumber() != null){
                titleStr.append(" (build ").append(info.getBuildNumber()).append(')');
            }
        }
        titleStr.append("</html>");

        StringBuffer tableStr = new StringBuffer();
        tableStr.append("<html>");
        // A table is emitted only for a kind with at least one entry, each row holding a display
        // name and a tooltip; with neither kind the body is an empty HTML label.
        if(info.getComponentCount() > 0){
	        tableStr.append("<table border='1'>");
	        tableStr.append("<caption><b>").append(UI.LABEL_COMPONENT).append("</b></caption>");
	        for(int i=0; i<info.getComponentCount(); i++){
	            tableStr.append("<tr><td>").append(info.getComponentInfo(i).getDisplayName()).append("</td><td>").append(info.getComponentInfo(i).getTooltip()).append("</td></tr>");
	        }
	        tableStr.append("</table>");
        }
        if(info.getFunctionCount() > 0){
	        tableStr.append("<table border='1'>");
	        tableStr.append("<caption><b>").append(UI.LABEL_FUNCTION).append("</b></caption>");
	        for(int i=0; i<info.getFunctionCount(); i++){
	            tableStr.append("<tr><td>").append(info.getFunctionInfo(i).getDisplayName()).append("</td><td>").append(info.getFunctionInfo(i).getTooltip()).append("</td></tr>");
	        }
	        tableStr.append("</table>");
        }
        tableStr.append("</html>");

        JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // A null action leaves only the Close button.
        if(action != null){
            JButton btnAction = new JButton(action);
            pnlFoot.add(btnAction);
        }
        JButton btnClose = new JButton(UI.LABEL_CLOSE);
        btnClose.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                setVisible(false);
            }
        });
        pnlFoot.add(btnClose);

        JLabel lblTable = new JLabel(tableStr.toString());
        JScrollPane sc = new JScrollPane(lblTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Added without a constraint, the scroll pane takes the center of the content pane's
        // BorderLayout, between header and footer.
        getContentPane().add(sc);

        JLabel lblHead = new JLabel(titleStr.toString());
        lblHead.setBorder(new EmptyBorder(2, 5, 2, 5));        
        getContentPane().add(lblHead, BorderLayout.NORTH);

        getContentPane().add(pnlFoot, BorderLayout.SOUTH);

        this.pack();
        // pack sizes the dialog to the whole table; if that is taller than 300 pixels it is cut to
        // 300 and widened by 20, and the body then scrolls vertically only.
        if(this.getHeight() > 300){
            this.setSize(this.getWidth() + 20, 300);
        }

        // Centered over the parent dialog.
        setLocationRelativeTo(parent);
	}
}
