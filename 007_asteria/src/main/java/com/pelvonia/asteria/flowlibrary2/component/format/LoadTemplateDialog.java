/*
 * Lets the user pick a saved template from the Velocity folder under the client resource
 * directory, preview its description, choose which companion files to load, or delete it. The list
 * comes from templates.txt, keeping only name=display lines whose matching .template file exists.
 * Selecting an entry runs calcEnabled, which switches the OK, delete and checkbox controls on or
 * off depending on which sibling files exist. After the modal dialog closes, callers check isOK
 * and then read the choice through getTemplate, getTestData and the file and isLoad accessors, all
 * of which look at the list's current selection.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.util.DialogCloser;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog whose accessors derive every answer from the selected ListItem and the files named
 * after it in _dir, so nothing is cached between selection changes.
 */
class LoadTemplateDialog extends JDialog
{
	private static final long serialVersionUID = -4763762300237300332L;

	//=========================================================================
	// Members
	//=========================================================================

	private DialogCloser _closer;
	private JCheckBox _chkTestData;
	private JCheckBox _chkLocalVar;
	private JCheckBox _chkFieldDef;
	private JButton _btnDel;
	/**
	 * Folder holding templates.txt and each template's .template, .description, .testdata,
	 * .localvar and .fft files; it must be set before the list is first filled, because
	 * getListItems reads it.
	 */
	private File _dir;
	private JList<ListItem> _list;
	private JTextArea _txtDesc;
	/**
	 * When false, the test-data and field-definition checkboxes stay disabled whatever files
	 * exist.
	 */
	private boolean _bStream;
	private Component _component;

	//=========================================================================
	// Methods
	//=========================================================================

	public LoadTemplateDialog(JDialog owner, Component component, boolean bStream)
	{
		super(owner, component.getMetaData().getResource("4"), true);

		_component = component;
		
		_bStream = bStream;

		ComponentMetaData meta = (ComponentMetaData)component.getMetaData();
		
		_chkTestData = new JCheckBox(meta.getResource("6"), true);
		_chkLocalVar = new JCheckBox(meta.getResource("7"), true);
		_chkFieldDef = new JCheckBox(meta.getResource("8"), true);
		
		JPanel pnlHead = new JPanel();
		pnlHead.setLayout(new JideBoxLayout(pnlHead, JideBoxLayout.Y_AXIS));
		pnlHead.add(_chkTestData);
		pnlHead.add(_chkLocalVar);
		pnlHead.add(_chkFieldDef);
		
		// リスト
		_dir = new File(ClientPathManager.getResDir(), "Velocity");
		// Relies on _dir having been assigned on the line above.
		_list = new JList<ListItem>(getListItems());
		JScrollPane scList = new JScrollPane(_list);
		scList.setBorder(new TitledBorder(meta.getResource("5")));
		
		_list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				calcEnabled();
			}
		});

		JPanel pnlList = new JPanel(new BorderLayout());
		_btnDel = new JButton(UI.LABEL_DELETE);
		_btnDel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doDelete();
			}
		});
		JPanel pnlDel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlDel.add(_btnDel);
		
		pnlList.add(scList);
		pnlList.add(pnlDel, BorderLayout.SOUTH);
		
		// 説明
		_txtDesc = new JTextArea();
		_txtDesc.setWrapStyleWord(true);
		_txtDesc.setLineWrap(true);
		_txtDesc.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION));
		
		// 全体
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlList, _txtDesc);
		
		// Created before calcEnabled runs at the end of the constructor, which needs its OK
		// button.
		_closer = new DialogCloser(this, true, true);
		getContentPane().add(split);
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		setSize(new Dimension(400, 300));
		setLocationRelativeTo(owner);
		
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				// Set once the window opens, because a proportional divider location only takes
				// effect after the split pane has a size.
				split.setDividerLocation(0.5d);
			}
		});
		
		// No item is selected yet, so this starts with OK, delete and every checkbox disabled.
		calcEnabled();
	}
	
	/**
	 * Splits each line of templates.txt at its first '=': "inv=Invoice=A" gives name "inv" and
	 * display "Invoice=A". Lines without '=' are skipped, as are names whose .template file is
	 * missing. Any read failure yields an empty array, so the list simply shows nothing.
	 */
	private ListItem[] getListItems()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(_dir, "templates.txt")), "utf-8"));
			try
			{
				ArrayList<ListItem> list = new ArrayList<ListItem>();
				for(String line = reader.readLine(); line!=null; line = reader.readLine())
				{
					int idx = line.indexOf('=');
					if(idx != -1)
					{
						String name = line.substring(0, idx);
						String displayName = line.substring(idx+1);
						if(new File(_dir, name+".template").exists())
							list.add(new ListItem(name, displayName));
					}
				}
				
				ListItem[] ret = new ListItem[list.size()];
				return list.toArray(ret);
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return new ListItem[0];
		}
	}
	
	/**
	 * Enables OK and delete whenever an item is selected. Each checkbox is enabled only if its
	 * companion file exists, and the test-data and field-definition boxes also need _bStream. The
	 * description file is shown if present; if reading it fails, the text area is cleared.
	 */
	private void calcEnabled()
	{
		ListItem item = _list.getSelectedValue();
		if(item == null)
		{
			_closer.getOKButton().setEnabled(false);
			
			_chkTestData.setEnabled(false);
			_chkLocalVar.setEnabled(false);
			_chkFieldDef.setEnabled(false);
			_btnDel.setEnabled(false);
			_txtDesc.setText("");
			
			return;
		}
		
		String name = item.name;
		_closer.getOKButton().setEnabled(true);
		_chkTestData.setEnabled(_bStream && new File(_dir, name + ".testdata").exists());
		_chkLocalVar.setEnabled(new File(_dir, name + ".localvar").exists());
		_chkFieldDef.setEnabled(_bStream && new File(_dir, name + ".fft").exists());
		_btnDel.setEnabled(true);
		
		String desc = "";
		File descFile = new File(_dir, name + ".description");
		if(descFile.exists())
		{
			try
			{
				desc = new String(FileUtil.readFile(descFile), "utf-8");
			}
			catch(IOException e)
			{
			}
		}
		_txtDesc.setText(desc);
	}

	/**
	 * Asks for confirmation and deletes all five files for the selected name. It then rewrites
	 * templates.txt without the lines starting with "name=", and finally reloads the list, which
	 * also drops the selection.
	 */
	private void doDelete()
	{
		ListItem item = _list.getSelectedValue();
		if(item == null)
			return;
		
		String msg = BuilderInfo.getInstance().getFormatString(1005, _component.getMetaData().getResource("3"), item.displayName);
		// Any answer other than 0 from the confirmation stops here, before any file is touched.
		if(MessageDialog.showConfirm(msg, 0) != 0)
			return;
		
		new File(_dir, item.name+".template").delete();
		new File(_dir, item.name+".description").delete();
		new File(_dir, item.name+".testdata").delete();
		new File(_dir, item.name+".localvar").delete();
		new File(_dir, item.name+".fft").delete();
		
		File f = new File(_dir, "templates.txt");
		// The trailing '=' keeps a name such as "inv" from also removing the lines for "invoice".
		String searchStr = item.name+"=";
		try
		{
			StringBuilder buf = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
			try
			{
				for(String line = reader.readLine(); line!=null; line = reader.readLine())
				{
					if(!line.startsWith(searchStr))
						buf.append(line).append("\n");
				}
			}
			finally
			{
				reader.close();
			}
			
			if(buf.length() > 0)
				FileUtil.writeFile(f, buf.toString().getBytes("utf-8"));
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		// Reloaded even after an IO error; entries whose .template file is gone are filtered out
		// by getListItems anyway.
		_list.setListData(getListItems());
	}

	public boolean isOK()
	{
		return _closer.isOK();
	}
	
	/**
	 * Returns "" when nothing is selected or the file cannot be read.
	 */
	public String getTemplate()
	{
		ListItem item = _list.getSelectedValue();
		if(item == null)
			return "";
		
		try
		{
			return new String(FileUtil.readFile(new File(_dir, item.name+".template")) , "utf-8");
		}
		catch(IOException e)
		{
			return "";
		}
	}
	
	public String getTestData()
	{
		ListItem item = _list.getSelectedValue();
		if(item == null) return "";
		
		File f = new File(_dir, item.name+".testdata");
		if(!f.exists()) return "";
		
		try
		{
			return new String(FileUtil.readFile(f) , "utf-8");
		}
		catch(IOException e)
		{
			return "";
		}
	}
	
	public boolean isLoadTestData()
	{
		// A disabled checkbox counts as unchecked, even though all three are created selected.
		return _chkTestData.isEnabled() && _chkTestData.isSelected();
	}
	
	/**
	 * Returns the path without checking that it exists; isLoadLocalVar is true only when the file
	 * existed at the time of selection.
	 */
	public File getLocalVarFile()
	{
		ListItem item = _list.getSelectedValue();
		if(item == null) return null;
		return new File(_dir, item.name+".localvar");
	}
	
	public boolean isLoadLocalVar()
	{
		return _chkLocalVar.isEnabled() && _chkLocalVar.isSelected();
	}
	
	public File getFieldDefFile()
	{
		ListItem item = _list.getSelectedValue();
		if(item == null) return null;
		return new File(_dir, item.name+".fft");
	}
	
	public boolean isLoadFieldDef()
	{
		return _chkFieldDef.isEnabled() && _chkFieldDef.isSelected();
	}
	
	//=========================================================================
	// Inner classes
	//=========================================================================

	private static class ListItem
	{
		public String name;
		public String displayName;
		
		public ListItem(String name, String displayName)
		{
			this.name = name;
			this.displayName = displayName;
		}
		
		@Override
		public String toString()
		{
			// The list shows displayName, while name is the file stem used to build every path.
			return displayName;
		}
	}
}
