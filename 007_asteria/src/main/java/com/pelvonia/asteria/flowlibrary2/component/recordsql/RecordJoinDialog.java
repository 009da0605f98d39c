/*
 * Builds a modal dialog for a component with two inputs. The dialog shows a table of selectable
 * SQL column entries. A header names the upstream component feeding each input and has buttons
 * that check or clear every entry of that input. The table reads and writes the SelectInfo list
 * through a SelectInfoModel, and selectIn sets the selected flags directly on that list before
 * repainting. Editability is shown only by whether the OK button of the DialogCloser at the bottom
 * is enabled, and isOK reports the closer's result.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableColumn;

public class RecordJoinDialog extends JDialog {

	private static final long serialVersionUID = 4885846199961907190L;

	private JTable _table;
	private SelectInfoModel _model;

	private DialogCloser _closer;

	/**
	 * The object's default input connector must have at least two links, because the header labels
	 * in[1] and in[2] with the owners of the start connectors of link 0 and link 1.
	 */
	public RecordJoinDialog(JFrame parent, BaseObject obj, List<SelectInfo> list) {
		super(parent, obj.getMetaData().getResource("2"), true);

		_model = new SelectInfoModel(obj.getMetaData(), list);

		_table = new JTable(_model);
		_table.getTableHeader().setReorderingAllowed(false);
		// Column 0 is pinned to the preferred width of the Boolean renderer so the check-box
		// column neither grows nor shrinks when the dialog is resized; the cast requires that
		// renderer to be a Component.
		TableColumn selCol = _table.getColumnModel().getColumn(0);
		int w = ((Component)_table.getDefaultRenderer(Boolean.class)).getPreferredSize().width;
		selCol.setPreferredWidth(w);
		selCol.setMaxWidth(w);
		selCol.setMinWidth(w);

		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);

		JLabel lblDesc = new JLabel(obj.getMetaData().getResource("3"));

		JLabel lblIn1 = new JLabel("in[1] = ");
		JLabel lblIn2 = new JLabel("in[2] = ");
		JLabel lblInCompo1 = createComponentLabel(obj.getDefaultInputConnector().getLink(0).getStartConnector().getOwnerObject());
		JLabel lblInCompo2 = createComponentLabel(obj.getDefaultInputConnector().getLink(1).getStartConnector().getOwnerObject());
		JButton checkAllButton1 = new JButton(obj.getMetaData().getResource("6"));
		checkAllButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectIn(1, true);
			}
		});
		JButton unCheckAllButton1 = new JButton(obj.getMetaData().getResource("7"));
		unCheckAllButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectIn(1, false);
			}
		});
		JButton checkAllButton2 = new JButton(obj.getMetaData().getResource("6"));
		checkAllButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectIn(2, true);
			}
		});
		JButton unCheckAllButton2 = new JButton(obj.getMetaData().getResource("7"));
		unCheckAllButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectIn(2, false);
			}
		});
		SpringLayout layout1Panel = new SpringLayout();
		JPanel in1Panel = new JPanel(layout1Panel);
		in1Panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)); 
		SpringLayout layout2Panel = new SpringLayout();
		JPanel in2Panel = new JPanel(layout2Panel);
		in2Panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)); 

		// The fixed in[n] labels take the height of the icon-bearing component label so both sit
		// on a row of the same height; only the height is overwritten, and the width stays the
		// text width.
		Dimension d1 = lblIn1.getPreferredSize();
		Dimension d2 = lblIn2.getPreferredSize();
		Dimension dx = lblInCompo1.getPreferredSize();
		d1.height = dx.height;
		d2.height = dx.height;
		lblIn1.setPreferredSize(d1);
		lblIn2.setPreferredSize(d2);
		
		lblIn1.setVerticalAlignment(SwingConstants.CENTER);
		lblIn2.setVerticalAlignment(SwingConstants.CENTER);

		pnlHead.add(lblDesc);
		pnlHead.add(in1Panel);
		pnlHead.add(in2Panel);
		in1Panel.add(lblIn1);
		in1Panel.add(lblInCompo1);
		in1Panel.add(checkAllButton1);
		in1Panel.add(unCheckAllButton1);
		in2Panel.add(lblIn2);
		in2Panel.add(lblInCompo2);
		in2Panel.add(checkAllButton2);
		in2Panel.add(unCheckAllButton2);

		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead,
				new Component[] {lblDesc}, 10, 10, 10);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, lblDesc,
				new Component[] {in1Panel, in2Panel}, 10, 10, 10);

		SpringLayoutUtil.makeLine(layout1Panel, in1Panel, in1Panel, in1Panel,
				new Component[] {checkAllButton1, unCheckAllButton1}, 10, 10, 10);
		SpringLayoutUtil.makeLine(layout1Panel, in1Panel, in1Panel, checkAllButton1,
				new Component[] {lblIn1, lblInCompo1}, 10, 10, 10);
		// A SpringLayout container gets its size from constraints on its own edges, so the panel's
		// bottom and right edges are tied 10 pixels past the component label and the last button
		// to give the panel a preferred size.
		layout1Panel.putConstraint(SpringLayout.SOUTH, in1Panel, 10, SpringLayout.SOUTH, lblInCompo1);
		layout1Panel.putConstraint(SpringLayout.EAST, in1Panel, 10, SpringLayout.EAST, unCheckAllButton1);

		SpringLayoutUtil.makeLine(layout2Panel, in2Panel, in2Panel, in2Panel,
				new Component[] {checkAllButton2, unCheckAllButton2}, 10, 10, 10);
		SpringLayoutUtil.makeLine(layout2Panel, in2Panel, in2Panel, checkAllButton2,
				new Component[] {lblIn2, lblInCompo2}, 10, 10, 10);
		layout2Panel.putConstraint(SpringLayout.SOUTH, in2Panel, 10, SpringLayout.SOUTH, lblInCompo2);
		layout2Panel.putConstraint(SpringLayout.EAST, in2Panel, 10, SpringLayout.EAST, unCheckAllButton2);

		// The header ends 10 pixels below the second input panel, its lowest child, which sets the
		// header's preferred height.
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, in2Panel);

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(new JScrollPane(_table));
		pnlMain.add(pnlHead, BorderLayout.NORTH);

		_closer = new DialogCloser(this, true, true);

		getContentPane().add(pnlMain);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		pack();

		setLocationRelativeTo(parent);
	}

	private JLabel createComponentLabel(BaseObject obj) {
		Icon icon = obj.getDefaultIcon();
		String name = obj.getName();
		JLabel ret = new JLabel(name, icon, SwingConstants.LEFT);
		return ret;
	}

	public boolean isOK() {
		return _closer.isOK();
	}

	/**
	 * Only the OK button is switched; the check and uncheck buttons stay enabled either way.
	 */
	public void setEditable(boolean b) {
		_closer.getOKButton().setEnabled(b);
	}

	public boolean isEditable() {
		return _closer.getOKButton().isEnabled();
	}

	/**
	 * Entries whose SQL name starts with "in[1]" belong to input 1, and every other entry is
	 * treated as input 2, so an inputNo other than 1 or 2 changes nothing. The flags are changed
	 * on the list behind the model rather than through the table, so the view is repainted by hand
	 * afterwards.
	 */
	public void selectIn(int inputNo, boolean selected) {
		for (SelectInfo info : _model.getSelectInfoList()) {
			if (info.getSQLName().startsWith("in[1]")) {
				if (inputNo == 1) {
					info.setSelected(selected);
				}
			} else {
				if (inputNo == 2) {
					info.setSelected(selected);
				}
			}
		}
		_table.repaint();
	}
}
