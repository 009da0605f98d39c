/*
 * Modal dialog that hosts one AspectPane filling its whole content area and forwards every
 * operation to it: initialising it with a root context and Xsf, toggling editability, selecting a
 * format and reporting whether the user saved or deleted. Closing, by Escape or by a "close"
 * action command, asks for confirmation while the pane holds unsaved edits, then stores the dialog
 * size in a static field. That size and a save option are read from and written to the user
 * profile under DefinitionSetDialog keys, so they carry over to the next dialog built.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;

public class AspectDialog extends JDialog implements ActionListener {

	/**
	 * Shared by all instances: the constructor sizes each new dialog from it, doClose stores the
	 * last size back, and the profile methods load and save it.
	 */
	private static Dimension SIZE = new Dimension(620, 540);

	protected static boolean SAVE_OPTION = false;

	public AspectDialog(JFrame parent, String title) {
		super(parent, title, true);

		AspectPane ctrl = new AspectPane(this);

		// Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape triggers
		// doClose, with the same unsaved-edit check, from whichever child has focus.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		});

		setSize(SIZE);
		setLocationRelativeTo(parent);       

		SpringLayout layout = new SpringLayout();
		Container content = getContentPane();
		content.setLayout(layout);

		content.add(ctrl);
		// Pinning all four edges to the content pane makes the AspectPane stretch with the dialog.
		layout.putConstraint(SpringLayout.WEST, ctrl,  0, SpringLayout.WEST, content);
		layout.putConstraint(SpringLayout.EAST, ctrl,  0, SpringLayout.EAST, content);
		layout.putConstraint(SpringLayout.NORTH, ctrl, 0, SpringLayout.NORTH, content);
		layout.putConstraint(SpringLayout.SOUTH, ctrl, 0, SpringLayout.SOUTH, content);

		// The pane is already added as component 0 at this point; getAspectPane relies on that
		// index, so nothing may be inserted ahead of it.
		ctrl.initPane(null, null);
	} // end AspectDialog()

	//----------------------------------------------------------------------------------------------
	// Profile

	public static void collectProfile(UserProfile profile) {
		profile.set("DefinitionSetDialog.size", ParserUtil.dimToStr(SIZE));
		profile.set("DefinitionSetDialog.option", Boolean.toString(SAVE_OPTION));
	} // end collectProfile()

	public static void setupProfile(UserProfile profile) {
		SIZE = ParserUtil.strToDim(
				profile.getString("DefinitionSetDialog.size", "800,600"), 
				SIZE);
		// Only the exact text "true" turns the option on; a missing key reads as "false".
		SAVE_OPTION = Boolean.TRUE.toString().equals(
				profile.getString("DefinitionSetDialog.option", "false")); 
	} // end setupProfile()

	//----------------------------------------------------------------------------------------------

	public void setEditable(boolean editable) {
		AspectPane pane = getAspectPane();
		pane.setEditable(editable);
	} // end setEditable()

	public void initDialog(RootContext root, Xsf xsf) {
		initDialog(root, xsf, false);
	} // end initDialog()

	public void initDialog(RootContext root, Xsf xsf, boolean createXsf) {
		AspectPane pane = getAspectPane();
		pane.initPane(root, xsf, createXsf);
	} // end initDialog()

	public void selectListByFormatId(String formatId) {
		String id = Format.parseID(formatId);

        AspectPane apane = getAspectPane();
        JList lst = apane.getList();
        DefaultListModel model = (DefaultListModel) lst.getModel();

        // Index 0 is never compared; every later entry whose ID matches the parsed format ID is
        // selected and reported to the pane through a synthetic selection event, so with duplicate
        // IDs the last match stays selected.
        for(int cc = 1; cc < model.size(); cc++){
        	Format fmt = (Format) model.get(cc);

        	if(fmt.getID().equals(id)){
        		lst.setSelectedIndex(cc);
        		apane.valueChanged(
        				new ListSelectionEvent(this, lst.getSelectedIndex(), 0, true));
        	}
        }
	} // end selectListByFormatId()

	public String setEntryFormat(Format format) {
		return getAspectPane().setupEntryEditor(format);
	} // end setEntryFormat()

	//----------------------------------------------------------------------------------------------

	public AspectPane getAspectPane() {
		Container c = getContentPane();
		// Relies on the constructor adding the AspectPane as the first child of the content pane;
		// any other component at index 0 would fail this cast.
		return (AspectPane) c.getComponent(0);
	} // end getAspectPane()

	//----------------------------------------------------------------------------------------------

	public void actionPerformed(ActionEvent e) {
		// Only "close" has an effect; "delete" and any other command are ignored here.
		if("delete".equals(e.getActionCommand())) {
			// nothing to do on delete
		} else if ("close".equals(e.getActionCommand())) {
			doClose();
		}
	} // end actionPerformed()

	protected void doClose() {
		if(getAspectPane().isEdited()){
			if(MessageDialog.showConfirm(UI.CONFIRM_EDITING, JOptionPane.YES_NO_OPTION) 
					!= JOptionPane.YES_OPTION) 
				return;
		}

		// The size is kept only when the dialog actually closes, so a declined confirmation leaves
		// both the dialog and the remembered size unchanged.
		SIZE = getSize();
		setVisible(false);
	} // end doClose()

	public boolean isSaved() {
		AspectPane pane = getAspectPane();
		return pane.isSaved();
	} // end isSaved()

	public boolean isDeleted() {
		return getAspectPane().isDeleted();
	} // end isDeleted()
	
} // end class AspectDialog
