/*
 * Shows the pane's current palette as one scrollable tab per visible parts tab, each a white panel
 * of labels made by the pane, with any common items repeated first on every tab and closed by a
 * vertical-line separator. reset rebuilds the tabs and reselects the earlier title, and a
 * per-panel resize listener sizes each panel to the viewport width so its rows wrap. As its own
 * drop target it reorders items in the selected tab, moves them between the common group and that
 * tab, or moves or copies them onto another tab's header, then notifies the pane.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
class IconPalette extends JTabbedPane implements PaletteView, DropTargetListener
{
	private static final int GAP = 5;

	/**
	 * Half an item icon wide and a full icon tall, painting one vertical line in its middle, inset
	 * 2 pixels at each end; for a 32x32 item icon it is 16 wide, with the line at x+8 from y+2 to
	 * y+30.
	 */
	private static final Icon SEPARATOR_ICON =
		new Icon()
		{
			public int getIconHeight()
			{
				return IconConstants.UNKNOWN_OBJECT.getIconHeight();
			}

			public int getIconWidth()
			{
				return IconConstants.UNKNOWN_OBJECT.getIconWidth() / 2;
			}

			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				int x1 = x + getIconWidth() / 2;
				int y1 = y + 2;
				int x2 = x1;
				int y2 = y + getIconHeight() - 2;
				g.drawLine(x1, y1, x2, y2);
			}
		};

	private PalettePane _pane;

	private static int getIconWidth()
	{
		return IconConstants.UNKNOWN_OBJECT.getIconWidth();
	}

	private static int getIconHeight()
	{
		return IconConstants.UNKNOWN_OBJECT.getIconHeight();
	}

	/**
	 * Room for three icons across and one row, each dimension plus 10 pixels, so a 32x32 icon
	 * gives 106x42; ListPalette also uses it for its common panel.
	 */
	public static Dimension getPaletteMinimumSize()
	{
		return new Dimension(3 * getIconWidth() + 10, getIconHeight() + 10);
	}

	/**
	 * _pane must be set before reset, which reads the current palette from it; the pane gets the
	 * tab strip's mouse events, and the DropTarget routes drops on this component to its own
	 * listener methods.
	 */
	public IconPalette(PalettePane pane)
	{
		setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		addMouseListener(pane);

		_pane = pane;
		reset();

		new DropTarget(this, this);
	}

	public void reset()
	{
		// The title is kept rather than the index because removeAll clears the selection and
		// hidden tabs can shift indexes; it is null when nothing is selected.
		String selected = null;
		int idx = getSelectedIndex();
		if (idx != -1)
		{
			selected = getTitleAt(idx);
		}

		reset(selected);
	}

	public void reset(String selected)
	{
		removeAll();

		// 表示対象のパレット
		Palette palette = _pane.getCurrentPalette();
		if (palette == null)
		{
			// パレットがなければ無視
			return;
		}

		Dimension viewMin = getPaletteMinimumSize();

		// 共通部品のタブ
		PartsTab commonTab = null;
		if (palette.hasCommonTab())
		{
			commonTab = palette.getCommonTab();
		}

		for (Iterator it = palette.getPartsTabs(); it.hasNext();)
		{
			PartsTab tab = (PartsTab)it.next();
			if (!tab.isVisible()) continue;

			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
			panel.setBackground(Color.white);

			// 共通部品
			if (commonTab != null && commonTab.size() > 0)
			{
				for (Iterator ita = commonTab.getObjects(); ita.hasNext();)
				{
					BaseObjectMetaData meta = (BaseObjectMetaData)ita.next();
					panel.add(_pane.createLabel(meta));
				}

				// セパレータ
				panel.add(new JLabel(SEPARATOR_ICON));
			}

			// 部品
			for (Iterator ita = tab.getObjects(); ita.hasNext();)
			{
				BaseObjectMetaData meta = (BaseObjectMetaData)ita.next();
				// Items that are also in the common tab are skipped here, so each appears once per
				// panel, in the leading group.
				if (commonTab == null || commonTab.indexOf(meta) == -1)
				{
					panel.add(_pane.createLabel(meta));
				}
			}

			// レイアウトサイズ設定
			panel.addComponentListener(new ResizeListener(panel));

			// イベント受取(選択・右クリックメニュー)
			panel.addMouseListener(_pane);

			// ビューのサイズを設定
			JScrollPane scrollPane = new JScrollPane(
					panel,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getViewport().setMinimumSize(viewMin);
			scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
			scrollPane.getVerticalScrollBar().setUnitIncrement(getIconHeight() + GAP);

			add(tab.getName(), scrollPane);
		}

		if (selected != null)
		{
			int idx = indexOfTab(selected);

			if (idx != -1)
			{
				setSelectedIndex(idx);
			}
		}
	}

	private JPanel getPalettePanel(int idx)
	{
		Component c = getComponentAt(idx);
		if (c == null) return null;

		JScrollPane sp = (JScrollPane)c;
		return (JPanel)sp.getViewport().getView();
	}

	/**
	 * Keeps a palette panel's preferred size matched to the visible viewport width, so FlowLayout
	 * wraps and the scroll pane learns the full height it needs.
	 */
	private static class ResizeListener extends ComponentAdapter
	{
		private JPanel _panel;

		public ResizeListener(JPanel panel)
		{
			_panel = panel;
		}

		public void componentResized(ComponentEvent e)
		{
			JViewport view = (JViewport)_panel.getParent();

			Dimension size = view.getExtentSize();
			Dimension size2 = getLayoutSize(size.width);

			_panel.setPreferredSize(size2);
		}

		/**
		 * Simulates left-aligned wrapping of the visible children: a row starts at the side insets
		 * plus two GAPs, every child but the first adds a GAP, and an overflowing child closes the
		 * row, keeping its width and its height plus a GAP. With zero insets, width 100 and three
		 * 32x32 icons the widths run 42, 79, then 116, which wraps to a new row of 42, giving 79
		 * by 32+5+32+5 = 74.
		 */
		private Dimension getLayoutSize(int maxwidth)
		{
			Dimension dim;

			synchronized (_panel.getTreeLock())
			{
				dim = new Dimension(0, 0);

				Insets insets = _panel.getInsets();
				int w = insets.left + insets.right + GAP * 2;
				int h = 0;
				boolean bFirst = true;
				for (int i = 0, cnt = _panel.getComponentCount(); i < cnt; i++)
				{
					Component m = _panel.getComponent(i);

					if (m.isVisible())
					{
						Dimension d = m.getPreferredSize();
						h = Math.max(h, d.height);
						int mw = d.width;

						if (bFirst)
						{
							bFirst = false;
						}
						else
						{
							mw += GAP;
						}

						if (w + mw > maxwidth)
						{
							dim.width = Math.max(w, dim.width);
							dim.height += h + GAP;

							h = d.height;
							w = insets.left + insets.right + GAP * 2 + d.width;
						}
						else
						{
							w += mw;
						}
					}
				}

				dim.height += h;
				dim.width = Math.max(w, dim.width);

				dim.height += insets.top + insets.bottom + GAP;
			}

			return dim;
		}
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
	}

	public void dragExit(DropTargetEvent dte)
	{
	}

	/**
	 * Refuses the drag when the pane forbids drag and drop or the data lacks the current object
	 * manager's flavor. MOVE is accepted anywhere, COPY only while the pointer is over a tab
	 * header, and any other action is refused.
	 */
	public void dragOver(DropTargetDragEvent dtde)
	{
		if (!_pane.allowDnD())
		{
			dtde.rejectDrag();
			return;
		}

		BaseObjectManager bom = _pane.getCurrentObjectManager();

		if (!dtde.isDataFlavorSupported(bom.getDataFlavor()))
		{
			dtde.rejectDrag();
			return;
		}

		int ret = dtde.getDropAction();
		if (ret == DnDConstants.ACTION_MOVE)
		{
			dtde.acceptDrag(ret);
		}
		else if (ret == DnDConstants.ACTION_COPY)
		{
			// パレットからのDnD
			Point p = dtde.getLocation();

			for (int i = 0; i < getTabCount(); i++)
			{
				Rectangle r = getBoundsAt(i);
				if (r.contains(p))
				{
					dtde.acceptDrag(ret);
					return;
				}
			}

			dtde.rejectDrag();
		}
		else
		{
			dtde.rejectDrag();
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde)
	{
		dragOver(dtde);
	}

	public void drop(DropTargetDropEvent dtde)
	{
		if (!_pane.allowDnD())
		{
			dtde.rejectDrop();
			dtde.dropComplete(false);
			return;
		}

		BaseObjectManager bom = _pane.getCurrentObjectManager();

		if (!dtde.isDataFlavorSupported(bom.getDataFlavor()))
		{
			dtde.rejectDrop();
			dtde.dropComplete(false);
			return;
		}

		Point p = dtde.getLocation();
		// tabIdx stays -1 for a drop in the tab body or on the selected tab's own header, and both
		// are handled as a reorder inside the selected tab.
		int tabIdx = -1;
		for (int i = 0; i < getTabCount(); i++)
		{
			Rectangle r = getBoundsAt(i);
			if (r.contains(p))
			{
				if (i != getSelectedIndex())
				{
					tabIdx = i;
				}

				break;
			}
		}

		Palette palette = _pane.getCurrentPalette();

		PartsTab emptyTab = null;
		boolean bSuccess = false;
		try
		{
			Transferable tr = dtde.getTransferable();
			BaseObjectMetaData meta = (BaseObjectMetaData)tr.getTransferData(bom.getDataFlavor());

			if (tabIdx == -1)
			{
				// 選択中のタブ内のアイテムをDnD
				double d = Double.MAX_VALUE;
				Component target = null;
				JPanel panel = getPalettePanel(getSelectedIndex());
				// Drop locations are in this tabbed pane's coordinates; converting them lets them
				// be compared with label positions inside the panel.
				p = SwingUtilities.convertPoint(this, p, panel);
				for (int i = 0; i < panel.getComponentCount(); i++)
				{
					Component c = panel.getComponent(i);

					// マウスポインタとの距離が最小のコンポーネントを検索
					double d2 = p.distance(c.getLocation());
					if (d2 < d)
					{
						d = d2;
						target = c;

						// 最後のアイテムにドロップした場合は、ターゲットなし(一番後ろへの移動)
						if (i == panel.getComponentCount() - 1 &&
							d > p.distance(new Point(c.getLocation().x + c.getWidth(), c.getLocation().y)))
						{
							target = null;
						}
					}
				}

				// 対象アイテムは移動されるアイテムと同じ
				if (target instanceof PaletteLabel && ((PaletteLabel)target).getMetaData() == meta)
				{
					dtde.rejectDrop();
					return;
				}

				PartsTab tab = null;
				BaseObjectMetaData targetMeta = null;

				// tab becomes the list that receives meta, and meta is first removed from its old
				// list when it crosses between the common group and the selected tab; targetMeta
				// stays null when the target is the separator or no item.
				if (palette.hasCommonTab())
				{
					PartsTab common = palette.getCommonTab();

					if (common.contains(meta))
					{
						// 共通部品
						if (target != null)
						{
							if (target instanceof PaletteLabel)
							{
								targetMeta = ((PaletteLabel)target).getMetaData();
								if (common.contains(targetMeta))
								{
									// 共通部品 -> 共通部品
									tab = common;
								}
								else
								{
									// 共通部品 -> 部品
									common.remove(meta);
									tab = palette.getPartsTab(getTitleAt(getSelectedIndex()));
								}
							}
							else
							{
								// 共通部品 -> セパレータ
								tab = common;
							}
						}
						else
						{
							// 共通部品 -> 一番後ろ
							common.remove(meta);
							tab = palette.getPartsTab(getTitleAt(getSelectedIndex()));
						}
					}
					else
					{
						// 部品
						tab = palette.getPartsTab(getTitleAt(getSelectedIndex()));

						if (target != null)
						{
							// 部品 -> 部品 または セパレータ
							if (target instanceof PaletteLabel)
							{
								targetMeta = ((PaletteLabel)target).getMetaData();
								if (common.contains(targetMeta))
								{
									// 部品 -> 共通部品
									tab.remove(meta);
									tab = common;
								}
							}
							else
							{
								tab.remove(meta);
								tab = common;
							}
						}
					}
				}
				else
				{
					tab = palette.getPartsTab(getTitleAt(getSelectedIndex()));
				}

				tab.move(meta, targetMeta);

				dtde.acceptDrop(dtde.getDropAction());
				bSuccess = true;
			}
			else
			{
				if (!palette.hasCommonTab() ||
					!palette.getCommonTab().contains(meta))
				{
					// Only MOVE takes the item out of the selected tab, while a COPY leaves it
					// there; emptyTab records the source when the palette counts no items left in
					// it, so the pane can act on it in dragComplete.
					if (dtde.getDropAction() == DnDConstants.ACTION_MOVE)
					{
						// 移動
						PartsTab tab = palette.getPartsTab(getTitleAt(getSelectedIndex()));
						tab.remove(meta);
						if (palette.getTabItemCount(tab) == 0)
						{
							emptyTab = tab;
						}
					}

					PartsTab tab = palette.getPartsTab(getTitleAt(tabIdx));
					tab.remove(meta);
					tab.add(meta);

					dtde.acceptDrop(dtde.getDropAction());
					bSuccess = true;
				}
				else
				{
					// 共通部品
					dtde.rejectDrop();
				}
			}
		}
		catch (UnsupportedFlavorException e)
		{
		}
		catch (IOException e)
		{
			MessageDialog.showError(e);
		}
		finally
		{
			// dragComplete runs only after an accepted drop, while dropComplete runs on every
			// path, including the early return inside try.
			if (bSuccess)
			{
				_pane.dragComplete(emptyTab);
			}

			dtde.dropComplete(bSuccess);
		}
	}

	/**
	 * A tab must be selected: otherwise getSelectedIndex returns -1, which getTitleAt rejects.
	 */
	public String getCurrentTabName()
	{
		return getTitleAt(getSelectedIndex());
	}
}
