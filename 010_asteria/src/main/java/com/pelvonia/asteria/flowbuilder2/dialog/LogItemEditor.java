/*
 * Edits one log item in a modal dialog: output toggle, log setting name, subcategory, level and
 * message, with a macro palette and code completion beside the message. Callers fill it through
 * setLogSettingNames and setLogItem, show it, then read getState and, for OK, call getLogItem to
 * build a new LogItem from the fields. Category history, divider position and window size live in
 * static fields shared by every instance and are saved and restored through collectProfile and
 * setupProfile.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.macro.MacroCodeComplete;
import com.pelvonia.asteria.flowbuilder2.macro.MacroTree;
import com.pelvonia.asteria.flowbuilder2.macro.MacroTreeAdapter;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.util.CodeComplete;
import com.pelvonia.gui.util.CodeCompleteDropAdapter;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Level;

public class LogItemEditor extends JDialog
{
	/**
	 * Remembered subcategories, newest first; shared by all editors and persisted through the user
	 * profile.
	 */
	private static String[] CATEGORY_NAMES = null;
	/**
	 * -1 means no saved divider position yet.
	 */
	private static int SPLIT = -1;
	private static Dimension SIZE = new Dimension(600, 400);
	
	/**
	 * Writes the shared static state into the profile; setupProfile reads the same keys back,
	 * defaulting to no divider and 600x400.
	 */
	public static void collectProfile(UserProfile profile)
	{
		profile.set("LogItem.categories", CATEGORY_NAMES);
		profile.set("LogItemEditor.split", SPLIT);
		profile.set("LogItemEditor.size", ParserUtil.dimToStr(SIZE));
	}
	
	public static void setupProfile(UserProfile profile)
	{
		CATEGORY_NAMES = profile.getArray("LogItem.categories");
		SPLIT = profile.getInt("LogItemEditor.split", -1);
		SIZE = ParserUtil.strToDim(profile.getString("LogItemEditor.size", "600,400"), SIZE);
	}
	
	/**
	 * Result codes read through getState after the dialog hides.
	 */
	public static final int STATE_OK = 1;
	public static final int STATE_CANCEL = 2;
	public static final int STATE_DELETE = 3;
	
	private JCheckBox _chkEnabled = new JCheckBox(UI.LABEL_OUTPUT_ENABLED);
	private JComboBox _cmbName = new JComboBox();
	private JComboBox _cmbCategory = new JComboBox();
	/**
	 * Levels are listed from most to least severe, using the log4j level names.
	 */
	private JComboBox _cmbPriority = new JComboBox(new String[] {Level.FATAL.toString(), Level.ERROR.toString(), Level.WARN.toString(), Level.INFO.toString(), Level.DEBUG.toString()});
	private JTextArea _txtMessage = new JTextArea(5,40);
						
	private JButton _btnDelete;
	/**
	 * Starts at 0, which matches none of the constants, until a button or Escape sets it.
	 */
	private int _state;

	public LogItemEditor(Frame owner, Flow flow, Component c)
	{
		super(owner, UI.LABEL_LOGSETTING + " - " + AppConstants.APPLICATION_NAME, true);
		// The first two entries are fixed sentinels: no setting, and inherit.
		_cmbName.addItem(UI.LABEL_NONE2);
		_cmbName.addItem(UI.LABEL_LOG_INHERIT);
		
		_txtMessage.setWrapStyleWord(true);

		SpringLayout layout = new SpringLayout();
		
		JPanel pnlHead = new JPanel(layout);
		// 0.
		pnlHead.add(_chkEnabled);
		pnlHead.add(new JLabel());
		// 1.
		pnlHead.add(new JLabel(UI.LABEL_LOGSETTING_NAME));
		pnlHead.add(_cmbName);
		// 2.
		pnlHead.add(new JLabel(UI.LABEL_SUBCATEGORY));
		_cmbCategory.setEditable(true);
		// An empty first entry lets the user clear the subcategory; it is added only when history
		// exists.
		if (CATEGORY_NAMES != null && CATEGORY_NAMES.length > 0)
		{
			_cmbCategory.addItem("");
			for (int i=0; i<CATEGORY_NAMES.length; i++)
			{
				_cmbCategory.addItem(CATEGORY_NAMES[i]);
			}
		}
		pnlHead.add(_cmbCategory);
		// 3.
		pnlHead.add(new JLabel(UI.LABEL_OUTPUT_LOGLEVEL));
		pnlHead.add(_cmbPriority);
		
		pnlHead.add(new JLabel(UI.LABEL_OUTPUT_MESSAGE));
		pnlHead.add(new JLabel()); // EMPTY CELL
		
		// The 10 components form 5 rows of 2 columns; the blank labels fill the unused right-hand
		// cells.
		SpringLayoutUtil.makeCompactGrid(layout, pnlHead, 5, 2, 5,5,5,5);
		
		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.setBorder(new TitledBorder(UI.LABEL_LOGSETTING + " - " + c.getName()));
		
		pnlMain.add(pnlHead, BorderLayout.NORTH);
		
		pnlMain.add(new JScrollPane(_txtMessage), BorderLayout.CENTER);
		
		// FOOTER
		JPanel pnlFoot = new JPanel();
		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The chosen category is recorded in the history before the dialog hides.
				checkCategoryNames();
				_state = STATE_OK;
				setVisible(false);
			}
		});
		pnlFoot.add(btnOK);
		
		// Shared by Cancel and the Escape binding.
		Action acClose = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				_state = STATE_CANCEL;
				setVisible(false);
			}
		};
		
		JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(acClose);
		pnlFoot.add(btnCancel);
		pnlFoot.add(Box.createHorizontalStrut(50));
		
		_btnDelete = new JButton(UI.LABEL_DELETE_LOG);
		_btnDelete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				_state = STATE_DELETE;
				setVisible(false);
			}
		});
		pnlFoot.add(_btnDelete);
		
		// The completion engine and the macro tree share one macro source built from the flow and
		// component.
		MacroCodeComplete mcc = new MacroCodeComplete(flow, c, false);
		CodeComplete codeComplete = new CodeComplete(_txtMessage, mcc);
		MacroTree tree = new MacroTree(mcc, flow.getFlowContext().isEditable());
		JScrollPane scMacro = new JScrollPane(tree);
		scMacro.setBorder(new TitledBorder(UI.LABEL_MACRO_PALETTE));
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scMacro, pnlMain);
		
		// final assemble
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", acClose);
		
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// The divider is set once the window opens, since a proportional location needs
				// the split pane's realized size; -1 gives 30 percent.
				if (SPLIT == -1)
					split.setDividerLocation(0.3);
				else
					split.setDividerLocation(SPLIT);
				
				_txtMessage.requestFocus();
			}
			
			public void windowClosed(WindowEvent e)
			{
				// Runs when the window is disposed; the divider and size are kept statically for
				// the next editor and for collectProfile.
				SPLIT = split.getDividerLocation();
				SIZE = getSize();
			}
		});
		
		// Drag and drop into the message is installed only for editable flows.
		if(flow.getFlowContext().isEditable())
		{
			// TextArea DnD
			new DropTarget(_txtMessage, DnDConstants.ACTION_COPY_OR_MOVE, new CodeCompleteDropAdapter(codeComplete), true);
			// Macro Palette DnD
			tree.addMouseListener(new MacroTreeAdapter(_txtMessage));
		}
		setSize(SIZE);
	}
	
	/**
	 * @return the state
	 */
	public int getState()
	{
		return _state;
	}

	public void setLogSettingNames(String[] names)
	{
		// Rebuilding always puts the two sentinels first. Call this before setLogItem, since a
		// non-editable combo ignores selecting a name that is not in its list.
		_cmbName.removeAllItems();
		_cmbName.addItem(UI.LABEL_NONE2);
		_cmbName.addItem(UI.LABEL_LOG_INHERIT);
		
		if (names != null)
		{
			for (int i=0; i<names.length; i++)
			{
				_cmbName.addItem(names[i]);
			}
		}
	}
	
	public void setLogItem(LogItem item)
	{
		// Delete is offered only for an existing item.
		_btnDelete.setEnabled(item != null);
		
		if (item != null)
		{
			String name = item.getName();
			// A null name maps to the none entry and "$inherit$" to the inherit entry; getLogItem
			// maps them back.
			if (name == null)
			{
				_cmbName.setSelectedItem(UI.LABEL_NONE2);
			}
			else if (name.equals("$inherit$"))
			{
				_cmbName.setSelectedItem(UI.LABEL_LOG_INHERIT);	
			}
			else
			{
				_cmbName.setSelectedItem(name);
			}
			_cmbPriority.setSelectedItem(LogItem.logLevelToStr(item.getLogLevel()));
			
			// A null category or message leaves that field as it was.
			if (item.getCategory() != null)
			{
				_cmbCategory.setSelectedItem(item.getCategory());
			}
			
			if (item.getMessage() != null)
			{
				_txtMessage.setText(item.getMessage());
			}

			_chkEnabled.setSelected(item.isEnabled());
		}
		else
		{
			// A new item defaults to enabled at INFO.
			_chkEnabled.setSelected(true);
			_cmbPriority.setSelectedItem(Level.INFO.toString());
		}
	}
	
	/**
	 * Always builds a fresh LogItem from the fields; the item given to setLogItem is not changed
	 * here.
	 */
	public LogItem getLogItem()
	{
		LogItem item = new LogItem();
		String name = (String) _cmbName.getSelectedItem();
		if (UI.LABEL_NONE2.equals(name))
		{
			item.setName(null);
		}
		else if (UI.LABEL_LOG_INHERIT.equals(name))
		{
			item.setName("$inherit$");
		}
		else
		{
			item.setName(_cmbName.getSelectedItem().toString());
		}
		item.setLogLevel(LogItem.strToLogLevel(_cmbPriority.getSelectedItem().toString()));
		// An empty or absent category stays unset on the item, while the message is set even when
		// empty.
		if (_cmbCategory.getSelectedItem() != null && _cmbCategory.getSelectedItem().toString().length() > 0)
		{
			item.setCategory(_cmbCategory.getSelectedItem().toString());
		}
		item.setMessage(_txtMessage.getText());
		item.setEnabled(_chkEnabled.isSelected());
		return item;
	}
	
	private void checkCategoryNames()
	{
		if (_cmbCategory.getSelectedItem() == null)
			return;
		// The editable combo may hold typed text, so the value is read through toString.
		String s = (String) _cmbCategory.getSelectedItem().toString();
		
		if (s.length() == 0)
			return;
		
		// New names go to the front of the history and existing ones are not moved: ["a","b"] plus
		// "c" becomes ["c","a","b"].
		if (CATEGORY_NAMES == null)
		{
			CATEGORY_NAMES = new String[1];
			CATEGORY_NAMES[0] = s;
		}
		else if (! Arrays.asList(CATEGORY_NAMES).contains(s))
		{
			String[] temp = new String[CATEGORY_NAMES.length + 1];
			temp[0] = s;
			System.arraycopy(CATEGORY_NAMES, 0, temp, 1, CATEGORY_NAMES.length);
			CATEGORY_NAMES = temp;
		}
	}
}
