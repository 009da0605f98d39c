/*
 * Creates a new definition set (.xsf) file in the selected home node or directory, using a
 * generated unique name or one preset through setDefsetName and setDefsetFileName. doAction builds
 * an Xsf holding a Name property and file path, shows it in an AspectDialog and refreshes the tree
 * when it is saved. When an entry format was given and the event came from an
 * AspectAction.AddAction, it makes that action's aspect owner refer to the saved format.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectDialog;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.Action;

public class NewAspectAction extends AbstractHomeNodeAction
{	
	/** 入力に用いるフォーマット */
	private Format entryFormat = null;
	/** デフォルトのアスペクト名称 */
	private String defSetName = null;
	/** デフォルトのアスペクトファイル名 */
	private String defSetFileName = null;

	public NewAspectAction()
	{
		this(false);
	}
	
	public NewAspectAction(boolean enabled)
	{
		this(enabled,null);
	}
	
	/**
	 * Both shorter constructors end here; a null format means no entry format is pushed into the
	 * dialog.
	 */
	public NewAspectAction(boolean enabled,Format f)
	{
		int mnemonicKey = KeyEvent.VK_F;
		
		putValue(Action.NAME, UI.NEW_DEFINITION_SET + "(" + ((char)mnemonicKey) + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("definition24.png"));
		
		setEnabled(enabled);
		entryFormat = f;
	}

	protected boolean isEnabled(RootContext rc)
	{
		return super.isEnabled(rc) && !rc.isReadOnly();
	}

	/**
	 * アスペクト名称をセットする
	 */
	public void setDefsetName(String s){
		defSetName = s;
	}

	/**
	 * アスペクト名称を取得する
	 */
	public String getDefsetName(){
		return defSetName;
	}

	/**
	 * ファイル名をセットする
	 */
	public void setDefsetFileName(String s){
		defSetFileName = s;
	}

	/**
	 * ファイル名を取得する
	 */
	public String getDefsetFileName(){
		return defSetFileName;
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		doAction(ev);
	}
	
	public void doAction(ActionEvent ev)
	{
		DesignerApp app = (DesignerApp)Application.getInstance();
		app.getTreePane();
		
		FlowTreeNode target = getTargetNode();
		if (target == null)
			return;
		
		RootContext root = TreeUtil.getRootContext(target);
		
		if ((root instanceof HomeNode) == false)
			return;
		
		HomeNode hn = (HomeNode)root;
		
		if (!hn.isConnected())
			return;
		
		String dir = null;
		
		if (target instanceof DirectoryNode)
			dir = ((DirectoryNode)target).getFilePath();
		
		String filename = getDefsetFileName();
		String name;
		String DefSetName = getDefsetName();

		// A preset aspect name wins, and the file name defaults to it plus ".xsf" ("Orders" gives
		// "Orders.xsf") unless a file name was also preset. Without a preset name, any preset file
		// name is ignored and a unique "DefSet" name is requested instead.
		if (DefSetName != null){
			if (filename == null){
				filename = DefSetName + ".xsf";
			}
			name = DefSetName;
		}else{
			try
			{
				filename = FileUtil.getUniqueFileName(hn.getFileManager(), "DefSet", ".xsf");
			}
			catch (IOException ex)
			{
				MessageDialog.showError(ex);
				return;
			}
			// The aspect name is the file name minus its last extension, e.g. "DefSet2.xsf" gives
			// "DefSet2".
			name = filename.substring(0, filename.lastIndexOf('.'));
		}
		
		Xsf xsf = Xsf.create();
		Property nmProp = new Property("Name", name);
		xsf.addContent(nmProp);
		// Backslashes in the directory become slashes before joining; a null dir leaves the bare
		// file name as the path.
		xsf.setFilePath(dir == null ? filename : dir.replace('\\', '/') + '/' + filename);
		
		AspectDialog dlg = null;
		String formatId = null;

		try
		{
			dlg = new AspectDialog(app.getMainFrame(), UI.NEW_DEFINITION_SET);
			
			dlg.initDialog(root, xsf, true);
			// The returned id is used later to find the same format in the saved xsf.
			if (entryFormat != null){
				formatId = dlg.setEntryFormat(entryFormat);
			}
			dlg.setVisible(true);
			
			if (dlg.isSaved())
			{
				// Only a HomeNode target (refreshed as ".") or a DirectoryNode target is
				// refreshed.
				if (target instanceof HomeNode)
					hn.refresh(".");
				else if (target instanceof DirectoryNode)
					hn.refresh(((DirectoryNode)target).getFilePath());
			}
		}
		catch (IOException ex)
		{
			MessageDialog.showError(ex);
		}
		finally
		{
			// This runs in finally but acts only after a save with an entry format and an
			// AddAction source. The format is looked up by id in xsf and passed to the action's
			// AspectOrientable, and a missing owner or format is skipped.
			if (ev != null && formatId != null && dlg != null && dlg.isSaved()){
				Object source = ev.getSource();
				if (source instanceof AspectAction.AddAction){
					AspectAction.AddAction aa = (AspectAction.AddAction)source;
					AspectOrientable ao = aa.getAspectOrientable();
					Format fmt = xsf.getFormatByID(formatId);
					if (ao != null && fmt != null){
						ao.referFormat(fmt);
					}
				}
			}
			if (dlg != null)
				dlg.dispose();
		}
	}
}
