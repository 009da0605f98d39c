/*
 * Resets the palette to its defaults: the palette file of the pane's PaletteManager is deleted,
 * the default palette file in the client conf directory is parsed into the cleared manager,
 * checked, shown by resetting the pane and saved back to the old file. After that every .xsc and
 * .xmf file in the application conf directory is deleted.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteChecker;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteManager;
import com.pelvonia.asteria.flowbuilder2.palette.PalettePane;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteParser;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteSerializer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.AbstractAction;

import org.xml.sax.SAXException;

/**
 * 「システムパレットの設定をリセットします」アクション。
 */
public class InitializePaletteAction  extends AbstractAction{
	private PalettePane _pane;

	/**
	 * このアクションを作成します。
	 */
	public InitializePaletteAction(PalettePane pane){
		_pane = pane;
		putValue(NAME, UI.POPUPMENU_INITIALIZE_PALETTE);
	}

	/**
	 * アクションを実行します。
	 */
	public void actionPerformed(ActionEvent e){
    	PaletteManager pm = _pane.getPaletteManager();
    	File f = pm.getFile();
    	// With a null file nothing is deleted here and nothing is saved after parsing.
    	if(f != null){
    		f.delete();
    	}
    	Application app = Application.getInstance();

    	File orgFile = new File(ClientPathManager.getConfDir(), AppConstants.PALETTE_FILENAME);
    	// Without the default file the manager is not cleared and the pane not reset, though the
    	// user file is already gone.
    	if(orgFile.exists()){
	    	pm.clear();
	    	PaletteParser parser = new PaletteParser(pm);
			try {
				parser.parse(orgFile);
				new PaletteChecker(pm).check();
				_pane.reset();
		    	if(f != null){
			    	new PaletteSerializer(pm).saveToFile(f);
		    	}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			} catch (SAXException ex) {
				MessageDialog.showError(ex);
			}
    	}

    	// アドインコンポーネント初期化
    	File confDir = app.getConfDir();
    	// listFiles yields null when the directory cannot be listed, hence the check below.
    	File[] confFiles = confDir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return (name.endsWith(".xsc") || name.endsWith(".xmf"));
			}
    	});
    	if(confFiles != null){
	    	for(int i=0; i<confFiles.length; i++){
	    		confFiles[i].delete();
	    	}
    	}
	}
}
