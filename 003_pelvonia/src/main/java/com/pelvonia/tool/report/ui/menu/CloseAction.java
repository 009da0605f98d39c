/*
 * A menu action labelled from the MENU_EXIT resource, with mnemonic X, that asks the main window
 * to exit by calling MainFrameInterface.exit when triggered.
 */
package com.pelvonia.tool.report.ui.menu;

import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.MainFrameInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

public class CloseAction extends AbstractAction {

  private MainFrameInterface _app;
  
  public CloseAction(MainFrameInterface app) {
		
		_app = app;
  	int mnemonicKey = KeyEvent.VK_X;
		putValue(NAME, UiResources.get("MENU_EXIT"));
		putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonicKey));

  }

  @Override
  public void actionPerformed(ActionEvent e) {
	  
    _app.exit();
  }
  
}
