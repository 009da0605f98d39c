/*
 * A modal settings dialog that shows ConfigPanel tabs over one shared UserProfile. addPanel has
 * each panel load its fields from the profile before the panel becomes a tab. The OK action walks
 * every tab and has each panel write its values back, then sets the flag that isOK reports and
 * disposes the dialog. Cancel, Escape and the window close button dispose the dialog without
 * collecting. collectProfile is called only from the OK action.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.asteria.gui.profile.UserProfile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class ConfigDialog extends JDialog {
	
	private JTabbedPane _tab;
	private UserProfile _profile;
	/**
	 * Stays false unless the OK action finishes, so callers can read isOK after the modal dialog
	 * closes to tell OK from Cancel or Escape.
	 */
	private boolean _isOK = false;
	
	public boolean isOK() {
		return _isOK;
	}
	
	public ConfigDialog(Frame frame, UserProfile profile) {
		super(frame, UI.LABEL_CONFIGURATION, true);
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		_profile = profile;
		
		_tab = new JTabbedPane();
		
		Action acOK = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// A tab can hold a ConfigPanel directly or as the view of a JScrollPane. Any other
				// component is skipped, and no profile values are written for it.
				for (int i = 0 ; i < _tab.getComponentCount() ; i++) {
					ConfigPanel panel = null;
					Component c = _tab.getComponent(i);
					if (c instanceof ConfigPanel) {
						panel = (ConfigPanel) c;
					}
					else if (c instanceof JScrollPane) {
						JScrollPane sp = (JScrollPane) c;
						if (sp.getViewport().getView() instanceof ConfigPanel) {
							panel = (ConfigPanel) sp.getViewport().getView();
						}
					}
					if (panel != null) {
						panel.collectProfile(_profile);
					}
				}
				
				// This flag is set only after every panel has collected. If collectProfile throws,
				// the flag stays false.
				_isOK = true;
				
				setVisible(false);
				dispose();
			}
		};
		
		Action acCancel = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		};
		
		
		JPanel pnlFoot = new JPanel();
		
		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(acOK);
		
		JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(acCancel);
		
		pnlFoot.add(btnOK);
		pnlFoot.add(btnCancel);
		
		
		getContentPane().add(_tab);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		
		
		// The bindings sit on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they work
		// whichever field has focus. Ctrl+Tab and Ctrl+Shift+Tab cycle the tabs, and Escape runs
		// the same action as Cancel.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK), "TabForward");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK), "TabBackward");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		
		ActionMap amap = getRootPane().getActionMap();
		
		amap.put("TabForward", new TabChangeAction(_tab, true));
		amap.put("TabBackward", new TabChangeAction(_tab, false));
		amap.put("Close", acCancel);
		
		
		// Pressing Enter fires OK.
		getRootPane().setDefaultButton(btnOK);
		
		
		// Screens at 120 dpi or more get a dialog 20 pixels taller. For example, a 96 dpi screen
		// gives 650x720.
		int resolution = Toolkit.getDefaultToolkit().getScreenResolution();
		if (resolution >= 120){
			setSize(650, 740);
		} else {
			setSize(650, 720);
		}
		
		setLocationRelativeTo(frame);
	}
	
	
	/**
	 * The panel is filled from the profile before it is added, so its first display shows the
	 * stored values. The tab title is the panel's getName.
	 */
	public void addPanel(ConfigPanel panel) {
		panel.setupProfile(_profile);
		_tab.add(panel.getName(), panel);
	}
	
}
