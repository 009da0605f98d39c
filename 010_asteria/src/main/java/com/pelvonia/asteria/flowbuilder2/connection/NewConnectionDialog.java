/*
 * Asks for the type and name of a new connection, offering only metadata types that are not
 * read-only. Whenever the chosen type changes, the dialog fills the name field with a default that
 * no existing connection of that type uses. Callers read the result through getConnectionMetaData
 * and getName.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.flowbuilder2.dialog.DialogBase;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.file.EncodingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class NewConnectionDialog
extends DialogBase
{
	private ConnectionController _ctrl;

	private JComboBox _cmbType;
	private JTextField _txtName;
	
	/**
	 * With bFixType, the given type is preselected and cannot be changed; only the name is asked.
	 */
	public NewConnectionDialog(
			JFrame parent,
			ConnectionManager cm,
			ConnectionController ctrl,
			ConnectionMetaData type,
			boolean bFixType)
	{
		this(parent, cm, ctrl, type);
		// The combo box stays enabled unless a type is both given and fixed.
		_cmbType.setEnabled(!(bFixType && type != null));
	}

	public NewConnectionDialog(
			JFrame parent,
			ConnectionManager cm,
			ConnectionController ctrl,
			ConnectionMetaData type)
	{
		super(parent, UI.POPUPMENU_NEW_CONNECTION);

		_ctrl = ctrl;
		
		List list = new ArrayList(cm.size());
		for (Iterator it = cm.getMetaDataList().iterator(); it.hasNext();)
		{
			ConnectionMetaData meta = (ConnectionMetaData)it.next();
			if (meta.isReadOnly()) continue;
			
			list.add(meta);
		}
		
		ConnectionMetaData[] types = new ConnectionMetaData[list.size()];
		types = (ConnectionMetaData[])list.toArray(types);
		
		_cmbType = new JComboBox(types);
		_cmbType.setEditable(false);
		_cmbType.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				doTypeChanged(e);
			}
		});
		
		_txtName = new JTextField(20);
		
		addFieldComponent(UI.LABEL_CONNECTION_TYPE + " ", _cmbType);
		addFieldComponent(UI.LABEL_NAME + " ", _txtName);
		
		// A given type is selected through the combo box, whose listener proposes the name.
		// Without one, the name is proposed directly for the combo box's initial item.
		if (type != null)
		{
			_cmbType.setSelectedItem(type);
		}
		else
			doTypeChanged(null);
		
		setup();
	}
	
	/**
	 * Counts up from 1 until the name is free. For example, base "Database" with "Database1" and
	 * "Database2" taken yields "Database3".
	 */
	private void doTypeChanged(ActionEvent e)
	{
		ConnectionMetaData meta = getConnectionMetaData();
		if (meta == null) return;
		
		ConnectionWrapper[] cons = _ctrl.getConnections(meta.getName());
		HashSet set = new HashSet();
		for (int i = 0; i < cons.length; i++)
		{
			set.add(cons[i].getName());
		}
		
		String base = getDefaultNameBase(meta);
		int idx = 1;
		
		String name = base + Integer.toString(idx);
		while (set.contains(name))
		{
			idx++;
			name = base + Integer.toString(idx);
		}
		
		_txtName.setText(name);
	}
	
	/**
	 * Prefers the display name when it is pure ASCII. Otherwise it uses the internal name cut at
	 * its last "Connection", so "HttpConnection" becomes "Http".
	 */
	private static String getDefaultNameBase(ConnectionMetaData meta)
	{
		String base = meta.getDisplayName();
		if (EncodingUtil.isAscii(base)) return base;
		
		base = meta.getName();
		int idx = base.lastIndexOf("Connection");
		if (idx != -1) base = base.substring(0, idx);
		
		return base;
	}
	
	
	public ConnectionMetaData getConnectionMetaData() { return (ConnectionMetaData)_cmbType.getSelectedItem(); }
	public String getName() { return _txtName.getText(); }

	protected boolean doOkAction(ActionEvent e)
	{
		return true;
	}

}
