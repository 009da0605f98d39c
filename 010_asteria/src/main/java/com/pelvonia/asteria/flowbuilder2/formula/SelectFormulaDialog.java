/*
 * Modal dialog for picking a formula template out of a FormulaFile for a given object. The holder
 * combo box drives the name list. Selecting a name parses that template into a read-only object,
 * which is shown in the inspector, with a stream tab added for component files. The inspector's
 * current object is the dialog's result, read through getSelectedObject together with isOK. A
 * popup menu and the Delete key act on the selected name and rewrite or delete the file, and the
 * file's default template is drawn in bold.
 */
package com.pelvonia.asteria.flowbuilder2.formula;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.gui.util.DialogCloser;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;

/**
 * 計算式テンプレートを選択するためのダイアログです。
 */
public class SelectFormulaDialog extends JDialog
{
	/**
	 * インスタンスを初期化します。
	 * @param	owner	親フレーム。
	 * @param	file	計算式ファイル。
	 * @param	obj		処理対象の関数。
	 */
	public SelectFormulaDialog(JFrame owner, FormulaFile file, BaseObject obj)
	{
		// The third argument makes the dialog modal, so showing it blocks until it is closed.
		super(owner, UI.LABEL_SELECT_TEMPLATE, true);
		
		_file = file;
		_closer = new DialogCloser(this, true, true);
		
		JPanel pnlSelect = new JPanel();
		pnlSelect.setLayout(new JideBoxLayout(pnlSelect, BoxLayout.Y_AXIS));
		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlHead.add(new JLabel(obj.getObjectName(), obj.getDefaultIcon(), SwingConstants.LEFT));
		// Holder names are read once here; the selected holder then decides the list, the actions
		// and the bold rendering below.
		_cmbHolder = new JComboBox(file.getHolderNames());
		_lstObject = new JList();
		// createMenu can run here because _deleteAction and _defaultAction are instance field
		// initializers, which Java runs before the rest of the constructor body.
		_lstObject.setComponentPopupMenu(createMenu());
		_lstObject.setCellRenderer(new MyRenderer());
		pnlSelect.add(pnlHead, JideBoxLayout.FIX);
		pnlSelect.add(_cmbHolder, JideBoxLayout.FIX);
		pnlSelect.add(new JScrollPane(_lstObject));
		
		_inspector = new InspectorPane();
		JComponent pnlObj = _inspector;
		// Component files get a tab holding a StreamPane linked to the inspector; every other type
		// shows the inspector alone.
		if (file.getType() == FormulaFile.Type.COMPONENT)
		{
			StreamPane streamPane = new StreamPane();
			_inspector.setRelatedStreamPane(streamPane);
			JTabbedPane tab = new JTabbedPane();
			tab.add(UI.TITLE_INSPECTOR, _inspector);
			tab.add(UI.TITLE_STREAM, streamPane);
			pnlObj = tab;
		}
				
		_cmbHolder.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					doHolderChanged();
				}
			});
		_lstObject.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					doObjectChanged();
				}
			});
		// A double-click confirms only when a template has been parsed into the inspector, and it
		// clicks the OK button so the closer's normal OK path runs.
		_lstObject.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() != 2)
						return;
					if (getSelectedObject() == null)
						return;
					_closer.getOKButton().doClick();
				}
			});
		_lstObject.addKeyListener(new KeyAdapter()
			{
				public void keyReleased(KeyEvent e)
				{
					if (e.getKeyCode() != KeyEvent.VK_DELETE)
						return;
					doDelete();
				}
			});
		// Fills the list for the initially selected holder; selecting index 0 fires
		// doObjectChanged, so the first template is parsed before the dialog is shown.
		doHolderChanged();
		
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlSelect, pnlObj);
		getContentPane().add(split);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		
		this.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					// Proportional divider positions depend on the pane's real size, so they are
					// applied once the window is open rather than before pack.
					split.setDividerLocation(0.3);
					_inspector.setDescriptionSize(0.3);
				}
			});

		pack();
		// The fixed 640 by 480 size replaces the size that pack computed.
		setSize(new Dimension(640, 480));
		setLocationRelativeTo(owner);
	}

	//---------------------------
	// panel
	//---------------------------
	
	private FormulaFile _file;
	private DialogCloser _closer;
	private JComboBox _cmbHolder;
	private JList _lstObject;
	private InspectorPane _inspector;

	/**
	 * Rebuilds the name list for the current holder and selects the first entry, which reloads the
	 * inspector through the selection listener; an empty holder leaves the list with no selection.
	 */
	private void doHolderChanged()
	{
		String holder = (String)_cmbHolder.getSelectedItem();
		String[] objs = _file.getObjectNames(holder);
		_lstObject.setListData(objs);
		if (objs.length > 0)
			_lstObject.setSelectedIndex(0);
	}

	private void doObjectChanged()
	{
		String holder = (String)_cmbHolder.getSelectedItem();
		String name = (String)_lstObject.getSelectedValue();
		// setListData clears the selection and fires this listener with no value, and that call is
		// ignored.
		if (name == null)
			return;
		
		// The menu entry's label switches between release and set, depending on whether this name
		// is already the file's default.
		_defaultAction.putValue(Action.NAME,
				_file.isDefault(holder, name) ?
					UI.LABEL_RELEASE_DEFAULT : UI.LABEL_AS_DEFAULT);

		Element el = _file.getTarget(holder, name);
		// A name with no element behind it disables delete, default and OK.
		if (el == null)
		{
			_deleteAction.setEnabled(false);
			_defaultAction.setEnabled(false);
			_closer.getOKButton().setEnabled(false);
			return;
		}

		try
		{
			BaseObject obj = _file.parse(el);
			// The parsed template is made read-only before it becomes the inspector's object,
			// which is also what getSelectedObject returns.
			obj.setReadOnly(true);
			_inspector.setPropertyEditable(obj);
			_deleteAction.setEnabled(true);
			_defaultAction.setEnabled(true);
			_closer.getOKButton().setEnabled(true);
		}
		catch (ParseException e)
		{
			_deleteAction.setEnabled(false);
			_defaultAction.setEnabled(false);
			_closer.getOKButton().setEnabled(false);
			MessageDialog.showError(e);
		}
	}

	/**
	 * Renders the file's default template for the current holder in bold and every other name in
	 * the renderer's own font.
	 */
	private class MyRenderer extends DefaultListCellRenderer
	{
		private Font _defaultFont;

		public MyRenderer()
		{
			// The font is captured once at construction, so bold is always derived from this font
			// and never stacks.
			_defaultFont = getFont();
		}

		public Component getListCellRendererComponent(
				JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component ret = super.getListCellRendererComponent
				(list, value, index, isSelected, cellHasFocus);
			
			String holder = (String)_cmbHolder.getSelectedItem();
			String name = (String)value;
			Font f =
				_file.isDefault(holder, name) ?
					_defaultFont.deriveFont(Font.BOLD) : _defaultFont;
			setFont(f);
			
			return ret;
		}
	}
	
	//---------------------------
	// action
	//---------------------------
	
	private Action _deleteAction = new AbstractAction()
		{
			{
				// Stays disabled until doObjectChanged finds a parsable template for the
				// selection.
				putValue(Action.NAME, UI.LABEL_DELETE);
				setEnabled(false);
			}

			public void actionPerformed(ActionEvent e)
			{
				doDelete();
			}
		};
	
	private Action _defaultAction = new AbstractAction()
		{
			{
				putValue(Action.NAME, UI.LABEL_AS_DEFAULT);
				setEnabled(false);
			}

			public void actionPerformed(ActionEvent e)
			{
				doDefault();
			}
		};

	/**
	 * Deletes the selected template after a yes/no confirmation, then persists the file. A file
	 * left with no holders is deleted; otherwise it is saved. In either case the inspector is
	 * cleared and the actions are disabled. The list is then reloaded, which enables them again if
	 * the holder still has a template.
	 */
	private void doDelete()
	{
		String holder = (String)_cmbHolder.getSelectedItem();
		String name = (String)_lstObject.getSelectedValue();
		if (name == null)
			return;
		
		// Only a yes answer, which equals OK_OPTION in JOptionPane, continues; a no answer or
		// closing the box returns.
		if (MessageDialog.showConfirm
				(1005,
						UI.LABEL_TEMPLATE, name,
						JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION)
			return;
		
		try
		{
			_file.removeTarget(holder, name);
			//ホルダが無くなった場合はファイルごと削除する
			if (_file.getHolderNames().length == 0)
			{
				_file.delete();
			}
			else
			{
				_file.save();
			}
		}
		catch (IOException e)
		{
			MessageDialog.showError(e);
		}
		
		_inspector.setPropertyEditable(null);
		_deleteAction.setEnabled(false);
		_defaultAction.setEnabled(false);
		_closer.getOKButton().setEnabled(false);
		doHolderChanged();
	}
	
	/**
	 * Toggles the selected name as the file's default and mirrors the change into the object's
	 * metadata; clearing passes a null holder and name. A parsed template must be in the
	 * inspector.
	 */
	private void doDefault()
	{
		String holder = (String)_cmbHolder.getSelectedItem();
		String name = (String)_lstObject.getSelectedValue();
		if (name == null)
			return;
		BaseObject obj = getSelectedObject();
		if (obj == null)
			return;
		
		boolean bDefault = _file.isDefault(holder, name);
		if (bDefault)
		{
			_file.setDefault(null, null);
			obj.getMetaData().setDefaultFormula(null);
		}
		else
		{
			_file.setDefault(holder, name);
			obj.getMetaData().setDefaultFormula(obj);
		}
		// The repaint makes the renderer evaluate the bold default marking again.
		_lstObject.repaint();
		
		try
		{
			// A failed save is only printed to the error stream, and the default change made above
			// is kept in memory.
			_file.save();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	//---------------------------
	// property
	//---------------------------
	
	public boolean isOK()
	{
		// Delegates to the DialogCloser that owns the OK button.
		return _closer.isOK();
	}
	
	public BaseObject getSelectedObject()
	{
		// The result is the object last parsed into the inspector, or null after a delete has
		// cleared it.
		return (BaseObject)_inspector.getPropertyEditable();
	}
	
	//---------------------------
	// menu
	//---------------------------
	
	private JPopupMenu createMenu()
	{
		// Both entries share the Action objects, so enabling or renaming an action also updates
		// its menu item.
		JPopupMenu menu = new JPopupMenu();
		menu.add(_defaultAction);
		menu.add(_deleteAction);
		return menu;
	}
}
