/*
 * Lets the user pick a display language and, once a different one is chosen, applies it and shuts
 * the application down. The action only reacts when the event comes from a JButton, and it opens a
 * modal ChangeLanguageDialog that lists every Location entry as a LanguageItem. Choosing a new
 * language deletes the .xmf and .xsc files in the configuration directory and passes the new entry
 * to ApplicationLocaleController. Back in the action, a positive isOK() closes the JDialog holding
 * the button and exits the application. Both inner classes compare against the outer
 * _currentEntry.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.foundation.Location;
import com.pelvonia.asteria.gui.foundation.LocationEntry;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class LanguageChangeAction extends AbstractAction
{
	/**
	 * The language in use when the action was built; it decides the combo box's initial selection
	 * and whether a pick counts as a change.
	 */
	protected LocationEntry _currentEntry;

	public LanguageChangeAction(LocationEntry entry)
	{
		_currentEntry = entry;
	}

	public void actionPerformed(ActionEvent e)
	{
	    Object src = e.getSource();
	    JButton btn = null;
	    // Only a button source is handled, because the button's window ancestor is later used to
	    // find the dialog that must close before the exit.
	    if(JButton.class.isInstance(src))
	        btn = JButton.class.cast(src);
	    if(btn == null)
	        return;

	    ChangeLanguageDialog dlg = null;
	    try
	    {
	        dlg = new ChangeLanguageDialog(Application.getInstance().getMainFrame(), true);
	        // The dialog is modal, so this blocks until OK or Cancel hides it; isOK() is read only
	        // after that.
	        dlg.setVisible(true);
	        if(dlg.isOK())
	        {
	            // 言語変更後はアプリケーションを終了する
	            JDialog envdlg = null;
	            Window win = SwingUtilities.getWindowAncestor(btn);
	            // The exit happens only when the button sits inside a JDialog; from any other
	            // window the locale is switched but the application keeps running.
	            if(win instanceof JDialog)
	                envdlg = (JDialog)win;
	
	            if(envdlg != null)
	            {
	                envdlg.setVisible(false);
	                envdlg.dispose();
	                // The false argument asks exit not to prompt for confirmation; a false return
	                // means the application refused to close, and the user is told so.
	                if(!Application.getInstance().exit(false)) //ここは確認しない
	                    MessageDialog.showMessage(UI.LABEL_CANT_CLOSE_APP);
	            }
	        }
	    }
	    finally
	    {
	        // The dialog is hidden, not disposed, by its own buttons, so its resources are
	        // released here whatever the outcome.
	        dlg.dispose();
	    }
	}

	class ChangeLanguageDialog extends JDialog implements ActionListener
	{
	    /**
	     * Becomes true only when OK is pressed with a language different from the current one,
	     * even if file deletion or the locale switch threw an IOException.
	     */
	    private boolean _isOK = false;

	    public ChangeLanguageDialog(Frame owner, boolean modal)
	    {
	        super(owner, modal);
	        Dimension size = new Dimension(260, 170);

	        // Frame コントロール
	        setResizable(false);
	        setSize(size);
	        // A null reference centres the dialog on the screen rather than over the owner frame.
	        setLocationRelativeTo(null);
	        setIconImage(Toolkit.getDefaultToolkit().createImage(IconConstants.getImageURL("arte16.png")));

	        Container content = getContentPane();
	        SpringLayout layout = new SpringLayout();
	        content.setLayout(layout);

	        Location loc = Location.getLocation();
	        int len = loc.getEntriesCount();
	        LanguageItem[] items = new LanguageItem[len];
	        int selected = 0;
	        for(int i=0; i<len; i++)
	        {
	            LocationEntry ent = loc.getEntry(i);
	            items[i] = new LanguageItem(ent);

	            // The last entry whose language matches the current one wins; if none matches,
	            // index 0 stays selected.
	            if(_currentEntry.getLanguage().equals(ent.getLanguage()))
	                selected = i;
	        }

	        JLabel lbl = new JLabel(UI.LABEL_DISPLAY_LANGUAGE);
	        JComboBox cmb = new JComboBox(items);
	        cmb.setSelectedIndex(selected);

	        // Caution!!
	        Font font = getFont();
		    JLabel caution = new JLabel(UI.LABEL_CAUTION);
		    caution.setFont(new Font(font.getFamily(), Font.BOLD, 14));
		    caution.setForeground(Color.RED.brighter());
		    // JLabel HTML ignores plain newlines, so each one in message 100 is turned into a br
		    // tag to keep the line breaks.
		    StringBuilder html = new StringBuilder("<html><p>").append(BuilderInfo.getInstance().getMessage(100).replaceAll("\n", "<br/>"));
		    JLabel notice = new JLabel(html.append("</p></html>").toString());

	        // ボタン
	        JButton ok = new JButton(UI.OK);
	        JButton cancel = new JButton(UI.CANCEL);
	        ok.setActionCommand("OK");
	        cancel.setActionCommand("CANCEL");
	        ok.addActionListener(this);
	        cancel.addActionListener(this);

	        // component配置
	        content.add(lbl);
	        content.add(cmb);
	        content.add(ok);
	        content.add(cancel);
	        content.add(caution);
	        content.add(notice);

	        int margin = 12;
	        layout.putConstraint(SpringLayout.WEST, lbl, margin, SpringLayout.WEST, content);
	        layout.putConstraint(SpringLayout.WEST, cmb, margin, SpringLayout.EAST, lbl);
	        layout.putConstraint(SpringLayout.EAST, cmb, -margin, SpringLayout.EAST, content);

	        layout.putConstraint(SpringLayout.WEST, ok, margin, SpringLayout.WEST, content);
	        // OK runs from the left margin to 12 px left of the centre line and Cancel from 12 px
	        // right of it to the right margin, so the two share the width with a 24 px gap.
	        layout.putConstraint(SpringLayout.EAST, ok, -margin, SpringLayout.HORIZONTAL_CENTER, content);
	        layout.putConstraint(SpringLayout.WEST, cancel, margin, SpringLayout.HORIZONTAL_CENTER, content);
	        layout.putConstraint(SpringLayout.EAST, cancel, -margin, SpringLayout.EAST, content);

	        layout.putConstraint(SpringLayout.WEST, caution, margin, SpringLayout.WEST, content);
	        layout.putConstraint(SpringLayout.WEST, notice, margin, SpringLayout.WEST, content);

	        layout.putConstraint(SpringLayout.NORTH, lbl, margin, SpringLayout.NORTH, content);
	        // Aligning baselines keeps the combo text level with its label, whatever the two
	        // heights.
	        layout.putConstraint(SpringLayout.BASELINE, cmb, 0, SpringLayout.BASELINE, lbl);
	        layout.putConstraint(SpringLayout.NORTH, caution, margin, SpringLayout.SOUTH, cmb);
	        layout.putConstraint(SpringLayout.NORTH, notice, margin/3, SpringLayout.SOUTH, caution);
	        // Both buttons hang 12 px above the bottom edge, independent of the caution text above
	        // them.
	        layout.putConstraint(SpringLayout.SOUTH, ok, -margin, SpringLayout.SOUTH, content);
	        layout.putConstraint(SpringLayout.SOUTH, cancel, -margin, SpringLayout.SOUTH, content);
	    }

	    public boolean isOK()
	    {
	        return _isOK;
	    }

	    @Override
        public void actionPerformed(ActionEvent event)
	    {
            if("OK".equals(event.getActionCommand()))
            {
                Container content = getContentPane();
                JComboBox cb = (JComboBox)content.getComponent(1);
                JButton ok = (JButton)content.getComponent(2);
                JButton cancel = (JButton)content.getComponent(3);

                LanguageItem item = (LanguageItem)cb.getSelectedItem();
                // Re-selecting the current language only hides the dialog and leaves _isOK false,
                // so nothing is deleted and the application does not exit.
                if(!_currentEntry.getLanguage().equals(item.getValue()))
                {
                    // 言語変更処理を行う
                    // リソースの切り替えにあわせて設定ファイルを削除
                    cb.setEnabled(false);
		            ok.setEnabled(false);
		            cancel.setEnabled(false);
		            ApplicationLocaleController ctl = ApplicationLocaleController.getController();
		            try
		            {
		            	// The definition files are deleted before the new locale is set, so the
		            	// new resources never meet files from the old language.
		            	deleteDefinitionFiles();
		                ctl.setLocale(item.getEntry());
		            }
		            catch(IOException e)
		            {
		            	e.printStackTrace();
		            }

                    _isOK = true;
                }
                setVisible(false);
            }
            else if("CANCEL".equals(event.getActionCommand()))
            {
                setVisible(false);
            }
        }
		
		// 定義ファイルを削除
		private void deleteDefinitionFiles()
		{		
			File confDir = ClientPathManager.getConfDir();			
			FilenameFilter filter = new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".xmf") || name.endsWith(".xsc");
				}				
			};
			
			// Matching entries are removed with deleteRecursive, so a directory whose name ends in
			// one of the suffixes is removed with its contents.
			for (File f : confDir.listFiles(filter)) {
				FileUtil.deleteRecursive(f);
			}
		}
	}

	class LanguageItem
	{
	    private LocationEntry _entry;

	    public LanguageItem(LocationEntry entry)
	    {
	        _entry = entry;
	    }

	    public LocationEntry getEntry()
	    {
	        return _entry;
	    }

	    public String getDisplay()
	    {
	        return _entry.getDisplayName();
	    }

	    public String getValue()
	    {
	        return _entry.getLanguage();
	    }

	    /**
	     * The combo box's default renderer shows toString(), so the list shows display names while
	     * getValue() supplies the language code for comparison.
	     */
	    public String toString()
	    {
	        return getDisplay();
	    }
	}
}
