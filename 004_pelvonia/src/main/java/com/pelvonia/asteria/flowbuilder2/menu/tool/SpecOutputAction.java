/*
 * A menu action with mnemonic S and an icon that opens the specification output dialog over the
 * designer's tree model and the current root context. The dialog is disposed once it returns.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOutputDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * 仕様書出力用アクションクラス
 */
public class SpecOutputAction extends AbstractHomeNodeAction
{
	/**
	 * 仕様書出力アクションクラスのコンストラクタ
	 */
	public SpecOutputAction()
	{
		// The mnemonic key code doubles as the label character, so the label ends in "(S)".
		final int mnemonic = KeyEvent.VK_S;
		putValue( NAME, UI.LABEL_SPEC_OUTPUT + "(" + (char)mnemonic + ")" );
		putValue( MNEMONIC_KEY, new Integer( mnemonic ) );
		putValue( SMALL_ICON, IconConstants.getImageIcon( "specdoc.png" ) );
	}
	
	/**
	 * アクションを実行します。
	 * @param e  ActionEvent のオブジェクト。
	 */
	public void actionPerformed( ActionEvent e )
	{
		if ( !isEnabled() )
		{
			return;
		}
		
		// The cast requires the running application to be a DesignerApp.
		DesignerApp app = (DesignerApp)Application.getInstance();
		SpecOutputDialog dlg = new SpecOutputDialog( app.getMainFrame(), app.getTreeModel(), getRootContext() );
		try
		{
			UIUtil.showWindowFitOntoScreen( dlg );
		}
		finally
		{
			dlg.dispose();
		}
	}
}
