/*
 * Dialog for editing the namespace prefix/URI list of an XML field definition. It works on a
 * NamespaceTableModel filled with clones of the definition's namespaces, so both table edits and
 * the popup menu's moves and deletes change only that copy. Pressing OK writes the copy back
 * through setNamespaceList and hands the returned edit to the field model's undo manager. Editing
 * and the OK button are turned off when the model is not editable or when the stream definition
 * has a reference id.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.dialog.DialogBase;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

/**
 *  XMLストリーム定義の名前空間編集ダイアログ
 */
public class NamespaceDialog extends DialogBase implements MouseListener {
	private Dimension TABLE_SIZE = null;

	private JTable _table;
	private XMLFieldTableModel _fieldModel;
	private NamespaceTableModel _nsModel;

	public NamespaceDialog(JFrame parent, XMLFieldTableModel model) {
		super(parent, UI.NAMESPACE_DIALOG);
		remove(getContent());

		_fieldModel = model;
		XMLFieldDefinition fd = (XMLFieldDefinition)model.getFieldDefinition();

		boolean bEnabled = true;
		StreamDefinition sd = model.getStreamDefinition();
		// With a stream definition, both conditions must hold; for example, an editable model
		// whose stream has a reference id gives false.
		if (sd != null) bEnabled = ((sd.getReferenceId() == null) && model.isEditable());
		else bEnabled = model.isEditable();
		_nsModel = new NamespaceTableModel(fd.getNamespaceList(), bEnabled);
		JTable table = new JTable(_nsModel);
		table.getColumnModel().getColumn(1).setPreferredWidth(300);
		table.getTableHeader().setReorderingAllowed(false);
		table.setGridColor(UIProfile.TABLE_LINE_COLOR);
		table.addKeyListener(this);
		JScrollPane sp = new JScrollPane(table);

		// Listening on both the table and its scroll pane lets the popup open over the rows and
		// also over the empty area below them.
		table.addMouseListener(this);
		sp.addMouseListener(this);

		getContentPane().add(sp, BorderLayout.CENTER);

		if (TABLE_SIZE == null) pack();
		else setSize(TABLE_SIZE);

		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				TABLE_SIZE = getSize();
			}
		});

		_table = table;

		if (!model.isEditable()) getOkButton().setEnabled(false);

		setLocationRelativeTo(getOwner());
		getOkButton().setEnabled(bEnabled);
	}

	// OK
	@Override
	protected boolean doOkAction(ActionEvent e) {
		XMLFieldDefinition fd = (XMLFieldDefinition)_fieldModel.getFieldDefinition();
		fd.getNamespaceList();
		List newList = _nsModel.getList();
		// An emptied table is passed to setNamespaceList as null rather than as an empty list.
		if (newList.size() == 0) newList = null;

		UndoableEdit undo = fd.setNamespaceList(newList);

		UndoManager um = _fieldModel.getUndoManager();
		// No undo entry is recorded when there is no undo manager or when setNamespaceList
		// returned no edit.
		if (um != null && undo != null) {
			um.undoableEditHappened(new UndoableEditEvent(fd, undo));
		}
		return true;
	}

	// mouse listener
	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// Checked on both press and release because platforms differ in which mouse event is the
		// popup trigger.
		if (e.isPopupTrigger()) showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) showPopup(e);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	private void showPopup(MouseEvent e) {
		if (e.getSource() instanceof Component) {
			Component source = (Component)e.getSource();
			NamespaceMenu menu = new NamespaceMenu(_table, _nsModel);
			menu.show(source, e.getX(), e.getY());
		}
	}
}
