/*
 * Reconciles each palette of a PaletteManager with its object manager's metadata and reports the
 * changes. check() first files every placeable but unplaced object into the tab named by its
 * default category, across all palettes, and only then deletes each empty tab. Because of that
 * order, a tab created in the first pass already holds an object and survives the second. Both
 * passes record Info rows in the two lists, which showDialog turns into a modal dialog. check()
 * must run before showDialog, which shows nothing when both lists are null.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.Browser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PaletteChecker {
	private PaletteManager _manager;
	/**
	 * These lists stay null until a row is recorded, so a non-null list always has at least one
	 * entry; showDialog and the view builders rely on the null test.
	 */
	private List _newObjList = null;
	private List _removeTabList = null;
	
	public PaletteChecker(PaletteManager pm) 
	{
		_manager = pm;
	}
	
	public boolean check() 
	{
		// Reset so that each run reports only its own changes.
		_newObjList = null;
		_removeTabList = null;
		
		int ret = 0;
		for (Iterator it = _manager.getPalettes(); it.hasNext();) {
			Palette p = (Palette) it.next();
			// The palette name doubles as the target name, because PaletteManager names each
			// palette after its object manager's target.
			ret += checkNewObject(_manager.getObjectManager(p.getName()), p);
		}
		for (Iterator it = _manager.getPalettes(); it.hasNext();) {
			Palette p = (Palette) it.next();
			ret += checkRemoveTab(p);
		}
		return (ret > 0);
	}

	// Adds objects not yet placed in any tab to their default category tab.
	private int checkNewObject(BaseObjectManager m, Palette p) {
		// Names found in the common tab or in any listed tab are removed from this map, leaving
		// only metadata not yet placed in the palette.
		Map map = m.getMetaDataMap();
		if (p.hasCommonTab()) {
			PartsTab tab = p.getCommonTab();
			if (tab.size() > 0) {
				for (Iterator it2 = tab.getObjects(); it2.hasNext();) {
					BaseObjectMetaData meta = (BaseObjectMetaData) it2.next();
					map.remove(meta.getName());
				}
			}
		}
		for (Iterator it = p.getPartsTabs(); it.hasNext();) {
			PartsTab tab = (PartsTab) it.next();
			if (tab.size() > 0) {
				for (Iterator it2 = tab.getObjects(); it2.hasNext();) {
					BaseObjectMetaData meta = (BaseObjectMetaData) it2.next();
					map.remove(meta.getName());
				}
			}
		}

		int ret = 0;
		// The leftovers are sorted by ascending seqNo, so objects land in their tabs in sequence
		// order.
		List list = new ArrayList(map.values());
		Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2)
				{
					BaseObjectMetaData m1 = (BaseObjectMetaData) o1;
					BaseObjectMetaData m2 = (BaseObjectMetaData) o2;
					return (m1.getSeqNo() < m2.getSeqNo() ? -1 : 1);
				}
			});
		for (int i = 0; i < list.size(); i++) {
			BaseObjectMetaData meta = (BaseObjectMetaData) list.get(i);
			if (meta.canPalettePlace()) {
				// A new category tab is appended after the existing tabs.
				PartsTab tab = p.getOrCreatePartsTab(meta.getDefaultCategory());
				tab.add(meta);
	            // Objects whose target tab has visibility 3 are still placed, but they are neither
	            // reported nor counted.
	            if (tab.getVisible() != 3) {
				    if (_newObjList == null)
				    	_newObjList = new ArrayList();
				    _newObjList.add(new Info(p, meta));
	    			ret++;
	            }
			}
		}
		return ret;
	}

	/**
	 * Iterates only the listed tabs, so the common tab is never removed here; an empty
	 * visibility-3 tab is.
	 */
	private int checkRemoveTab(Palette p) {
		int ret = 0;
		for (Iterator it = p.getPartsTabs(); it.hasNext();) {
			PartsTab tab = (PartsTab) it.next();
			if (tab.size() == 0) {
				if (_removeTabList == null)
					_removeTabList = new ArrayList();

				_removeTabList.add(new Info(p, tab.getName()));
				// Removal goes through the iterator so the loop can go on over the remaining tabs.
				it.remove();
				ret++;
			}
		}
		return ret;
	}

	public void showDialog(JFrame parent)
	{
		if (_newObjList == null && _removeTabList == null)
			return;
		PaletteCheckDialog dlg = new PaletteCheckDialog(parent);
		dlg.setVisible(true);
	}
	
	/**
	 * One dialog row, describing either a newly placed object (meta set) or a removed tab (tab
	 * set); the unused field stays null.
	 */
	private static class Info implements Comparable {
		public Palette palette;
		public BaseObjectMetaData meta;
		public String tab;
		public Info(Palette palette, BaseObjectMetaData meta)
		{
			this.palette = palette;
			this.meta = meta;
		}
		public Info(Palette palette, String tab)
		{
			this.palette = palette;
			this.tab = tab;
		}
		
		@Override
		public int compareTo(Object o)
		{
			PaletteChecker.Info info = (PaletteChecker.Info) o;
			// Rows sort by palette name, then by the object's default category, then by seqNo. Two
			// rows from one palette in categories "A" and "B" sort A first whatever their seqNo.
			// Only the new-object list is sorted, so the meta branch is the one taken there.
			int n = palette.getName().compareTo(info.palette.getName());
			if (n != 0)
				return n;
			if (meta != null) {
				n = meta.getDefaultCategory().compareTo(info.meta.getDefaultCategory());
				if (n != 0)
					return n;
				return (meta.getSeqNo() < info.meta.getSeqNo() ? -1 : 1);
			}
			return tab.compareTo(info.tab);
		}
	}
	/**
	 * The modal content depends on which lists check() filled.
	 */
	private class PaletteCheckDialog extends JDialog {
		public PaletteCheckDialog(JFrame frame)
		{
			super(frame, UI.LABEL_UPDATE_PALETTE, true);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			Component cNewObj = createNewObjectView(_newObjList);
			Component cRemoveTab = createRemoveTabView(_removeTabList);
			Component cMain = null;
			// When both views exist, the new-object list takes the center and the removed-tab
			// summary sits below it.
			if (cNewObj != null && cRemoveTab != null) {
				JPanel pnlMain = new JPanel(new BorderLayout());
				pnlMain.add(cNewObj);
				pnlMain.add(cRemoveTab, BorderLayout.SOUTH);
				cMain = pnlMain;
			}
			else if (cNewObj != null)
				cMain = cNewObj;
			else
				cMain = cRemoveTab;
			JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton btn;
			pnlFoot.add(btn = new JButton(UI.OK));
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					dispose();
				}
			});
			getContentPane().add(cMain);
			getContentPane().add(pnlFoot, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(btn);
			pack();
			setLocationRelativeTo(frame);
		}
		
		private Component createNewObjectView(List list) 
		{
			// Returns null when there are no new objects, which the constructor uses to choose its
			// layout.
			if (list == null)
				return null;
			Object[] array = list.toArray();
			Arrays.sort(array);
			final JList lstInfo = new JList(array);
			lstInfo.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					// DefaultListCellRenderer returns itself, so setIcon and setText on this
					// renderer change the returned component.
					Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					PaletteChecker.Info info = (PaletteChecker.Info) value;
					setIcon(info.meta.getIcon());
					StringBuffer buf = new StringBuffer();
					buf
						.append("<html>")
						.append(info.meta.getDefaultCategory()).append(": ")
						.append(info.meta.getDisplayName())
						.append("<br>")
						.append(info.meta.getTooltip())
						.append("</html>");
					// An HTML string shows "category: display name" on the first line and the
					// tooltip on the second.
					setText(buf.toString());
					return ret;
				}
			});
			JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
			String msg = BuilderInfo.getInstance().getFormatString(1226);
			pnlHead.add(new JLabel(msg));
			final JButton btn = new JButton(UI.LABEL_REFERENCE_HELP);
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					PaletteChecker.Info info = (PaletteChecker.Info) lstInfo.getSelectedValue();
					if (info == null)
						return;
					// Opens the help file for the selected object, looked up by palette name and
					// object name.
					File f = AppUtil.getHelpFile(info.palette.getName(), info.meta.getName());
					Browser.getInstance().run(f);
				}

			});
			pnlHead.add(btn);
			// Enables the help button only when a row is selected and its help file exists on
			// disk.
			lstInfo.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					PaletteChecker.Info info = (PaletteChecker.Info) lstInfo.getSelectedValue();
					boolean b = false;
					if (info != null) {
						File f = AppUtil.getHelpFile(info.palette.getName(), info.meta.getName());
						if (f.exists())
							b = true;
					}
					btn.setEnabled(b);
				}
			});
			JPanel pnlMain = new JPanel(new BorderLayout());
			pnlMain.add(new JScrollPane(lstInfo));
			pnlMain.add(pnlHead, BorderLayout.NORTH);
			
			// Selecting the first row fires the listener above, which sets the help button's
			// initial state.
			lstInfo.setSelectionInterval(0, 0);
			
			return pnlMain;
		}
		
		private Component createRemoveTabView(List list)
		{
			// Returns null when no tab was removed.
			if (list == null)
				return null;
			JPanel pnl = new JPanel(new BorderLayout());
			StringBuffer buf = new StringBuffer();
			// Tab names are joined with ", " in the order check() removed them.
			for (int i = 0; i < list.size(); i++) {
				if (i != 0)
					buf.append(", ");
				PaletteChecker.Info info = (PaletteChecker.Info) list.get(i);
				buf.append(info.tab);
			}
			String msg = BuilderInfo.getInstance().getFormatString(1227);
			pnl.add(new JLabel(msg), BorderLayout.NORTH);
			pnl.add(new JLabel(buf.toString()), BorderLayout.SOUTH);
			return pnl;
		}
	}
}
