/*
 * Builds the popup-menu actions for one palette context, made of a pane, a palette, the tab under
 * the cursor and the part metadata under it. Each getter returns null when the tab or metadata it
 * needs is missing, and fixes the enabled state once at creation, so a stale action keeps its
 * initial state. Every action that changes the palette finishes with reset(), which redraws the
 * pane and then writes the palette to its file.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.palette.Palette;
import com.pelvonia.asteria.flowbuilder2.palette.PalettePane;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteSerializer;
import com.pelvonia.asteria.flowbuilder2.palette.PartsTab;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class PaletteAction
{
	private PalettePane _pane;
	private Palette _palette;
	private PartsTab _tab;
	private BaseObjectMetaData _meta;

	public PaletteAction(PalettePane pane, Palette palette, PartsTab tab, BaseObjectMetaData meta)
	{
		_pane = pane;
		_palette = palette;
		_tab = tab;
		_meta = meta;
	}

	public Action getRemoveAction()
	{
		// Without a tab and metadata there is nothing to remove, so the caller gets null and no
		// menu entry.
		if(_tab == null || _meta == null) return null;

		Action a = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(MessageDialog.showConfirm(1011, _meta.getDisplayName(), JOptionPane.YES_OPTION) != JOptionPane.YES_OPTION)
					return;

				_palette.remove(_tab.getName(), _meta);
				reset();
			}
		};
		a.putValue(Action.NAME, UI.POPUPMENU_REMOVE_PALETTE_LABEL);
		// Parts already in the common tab cannot be removed from here; the action is built but
		// disabled.
		if(_palette.hasCommonTab() && _palette.getCommonTab().indexOf(_meta) != -1)
			a.setEnabled(false);
		return a;
	}

	public Action getAddToFavoritesAction()
	{
		if(_meta == null) return null;

		Action a = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				PartsTab tab = _palette.getCommonTab();
				tab.add(_meta);

				reset();
			}
		};
		a.putValue(Action.NAME, UI.POPUPMENU_ADD_FAVORITES);
		// A part already in the common tab gets a disabled entry, so it cannot be added twice.
		if(_palette.hasCommonTab() && _palette.getCommonTab().indexOf(_meta) != -1)
			a.setEnabled(false);

		return a;
	}

	public Action getRemoveFromFavoritesAction()
	{
		if(_meta == null) return null;

		Action a = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				PartsTab tab = _palette.getCommonTab();
				tab.remove(_meta);

				reset();
			}
		};
		a.putValue(Action.NAME, UI.POPUPMENU_REMOVE_FAVORITES);
		// This is the inverse of the add rule: enabled only when a common tab exists and already
		// holds the part.
		a.setEnabled(_palette.hasCommonTab() && _palette.getCommonTab().indexOf(_meta) != -1);

		return a;
	}

	public Action getAddTabAction()
	{
		Action a = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				String name = (String) MessageDialog.showInputDialog(
						Application.getInstance().getMainFrame(), 
						UI.LABEL_TABNAME, UI.POPUPMENU_ADD_TAB, 
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				// A null name means the input dialog was cancelled.
				if(name == null) return;
				if(_palette.getPartsTab(name) != null)
				{
					// 同名のタブが既に存在する
					MessageDialog.showError(2005, name);
					return;
				}
				// The new tab goes at the clicked tab's index, or with no tab at the last visible
				// index; with four visible tabs and no tab clicked it is created at index 3.
				_palette.createTab(name, _tab == null ? _palette.getVisibleTabCount() - 1 : _palette.indexOf(_tab));
				reset();
			}
		};
		a.putValue(Action.NAME, UI.POPUPMENU_ADD_TAB);
		return a;
	}

	public Action getRemoveTabAction()
	{
		if(_tab == null) return null;

		Action a = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				int n = MessageDialog.showConfirm(1229, _tab.getName(), JOptionPane.YES_OPTION);
				if(n != JOptionPane.YES_OPTION) return;
				_palette.removeTab(_tab);
				reset();
			}
		};
		a.putValue(Action.NAME, UI.POPUPMENU_REMOVE_TAB);
		// Only empty tabs can be removed, so deleting a tab never discards parts.
		a.setEnabled(_palette.getTabItemCount(_tab) == 0);
		return a;
	}

	public Action getRenameTabAction()
	{
		if(_tab == null) return null;

		Action a = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				String name = (String) MessageDialog.showInputDialog(
						Application.getInstance().getMainFrame(), 
						UI.LABEL_TABNAME, UI.POPUPMENU_RENAME_TAB, 
						JOptionPane.QUESTION_MESSAGE, null, null, _tab.getName());
				// A cancelled dialog or an unchanged name returns early, so renaming a tab to its
				// own name does not report the duplicate error below.
				if(name == null || name.equals(_tab.getName())) return;
				if(_palette.getPartsTab(name) != null)
				{
					// 同名のタブが既に存在する
					MessageDialog.showError(2005, name);
					return;
				}
				_tab.setName(name);
				reset();
			}
		};
		a.putValue(Action.NAME, UI.POPUPMENU_RENAME_TAB);
		return a;
	}

	public Action getChangeStyleAction(String name, final int newStyle)
	{
		Action a = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				_pane.setStyle(newStyle);
			}
		};
		a.putValue(Action.NAME, name);
		// The style already in use is shown disabled, so each style menu entry can only switch to
		// a different one.
		a.setEnabled(_pane.getStyle() != newStyle);
		return a;
	}

	public JMenu getSelectVisibleTabMenu()
	{
		JMenu ret = new JMenu(UI.POPUPMENU_SELECT_VISIBLE_TAB);

		for(Iterator it = _palette.getPartsTabs(); it.hasNext();)
		{
			final PartsTab tab = (PartsTab)it.next();
			// 表示状態 3 のタブは選択対象外
			if(tab.getVisible() == 3) continue;

			JCheckBoxMenuItem item = new JCheckBoxMenuItem(tab.getName());
			item.setSelected(tab.isVisible());

			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// 1: 表示, 2: 非表示
					int n = tab.isVisible() ? 2 : 1;
					tab.setVisible(n);
					reset();
				}
			});
			ret.add(item);
		}
		return ret;
	}

	/**
	 * The pane is refreshed before saving, so the display is updated even when writing fails; an
	 * IOException is only printed and the in-memory change remains.
	 */
	private void reset()
	{
		_pane.reset();

		File f = _pane.getPaletteManager().getFile();
		// A palette manager with no file is updated in memory only.
		if(f != null)
		{
			try
			{
				PaletteSerializer s = new PaletteSerializer(_pane.getPaletteManager());
				s.saveToFile(f);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
