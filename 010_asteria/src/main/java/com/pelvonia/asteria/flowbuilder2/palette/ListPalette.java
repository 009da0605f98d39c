/*
 * Lists the pane's current palette in a JList filtered by a split-button tab choice, with the
 * common items shown as labels in a white panel above it. reset reloads the list model, the common
 * labels and the button's menu, keeping the earlier tab choice when a visible tab still has that
 * name and otherwise choosing the all entry. The list is a drag source when the pane and the
 * license permit. The list and the common panel are drop targets that move the dropped item into
 * the current or common tab beside the item under the pointer, and they refuse drops while the all
 * entry is chosen.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class ListPalette extends JPanel implements PaletteView, DragGestureListener, DropTargetListener
{
	private PalettePane _pane;
	private JPanel _pnlCommon;
	private JideSplitButton _btnTab;
	private JList _list;

	public ListPalette(PalettePane pane)
	{
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

		_pane = pane;

		_pnlCommon = new JPanel(
				new FlowLayout(FlowLayout.LEFT, 5, 5)
				{
					{
						setAlignOnBaseline(true);
					}

					// Reports the height needed to wrap every label at the palette's width, so the
					// fixed-size panel shows all its rows. Each label adds hgap first, a label
					// that overflows adds the row height and starts a new row, and lineCount+1
					// vgaps are added at the end. With width 100, gaps of 5 and three 32x32 labels
					// the widths run 37, 74, then 111, which wraps, so the height is 32+32+15 =
					// 79.
					public Dimension preferredLayoutSize(Container target)
					{
						synchronized (target.getTreeLock())
						{
							int hgap = getHgap();
							int vgap = getVgap();
							int seprWidth = ListPalette.this.getWidth();

							int totalHeight = 0;
							int tempWidth = 0;
							int tempHeight = 0;
							int lineCount = 1;

							for (int i = 0, i_n = target.getComponentCount(); i < i_n; i++)
							{
								Component m = target.getComponent(i);
								Dimension d = m.getPreferredSize();

								tempWidth += hgap;
								if (tempWidth + d.width > seprWidth)
								{
									totalHeight += tempHeight;
									tempHeight = 0;
									tempWidth = 0;
									lineCount++;
								}
	
								tempHeight = Math.max(tempHeight, d.height);
								tempWidth += d.width;
							}
							
							totalHeight += tempHeight + ((lineCount + 1) * vgap);
							return new Dimension(seprWidth, totalHeight);
						}
					}
				}
		);
		_pnlCommon.setMinimumSize(IconPalette.getPaletteMinimumSize());
		_pnlCommon.setBackground(Color.white);
		_pnlCommon.setBorder(BorderFactory.createLoweredBevelBorder());

		_btnTab = new JideSplitButton();
		_btnTab.setIcon(IconConstants.getImageIcon("ViewPalette16.png"));
		_btnTab.setAlwaysDropdown(true);

		_list = new JList(new PaletteListModel(pane.getCurrentPalette()));
		_list.setCellRenderer(new PaletteListRenderer());

		JScrollPane sc = new JScrollPane(_list);

		// The pane handles mouse events on the panel, the button and the scroll pane; the list
		// gets its own adapter so the popup can name the row that was clicked.
		_pnlCommon.addMouseListener(pane);
		_btnTab.addMouseListener(pane);
		sc.addMouseListener(pane);
		_list.addMouseListener(
				new MouseAdapter()
				{
					// Popup triggers are checked on both press and release because platforms raise
					// them on different events.
					public void mousePressed(MouseEvent e)
					{
						if (e.isPopupTrigger())
						{
							showPopup(e);
						}
					}

					public void mouseReleased(MouseEvent e)
					{
						if (e.isPopupTrigger())
						{
							showPopup(e);
						}
					}
				}
		);

		add(_pnlCommon, JideBoxLayout.FIX);
		add(_btnTab, JideBoxLayout.FIX);
		add(sc);

		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(
				_list,
				DnDConstants.ACTION_COPY_OR_MOVE,
				this
		);

		// Both components share this listener, and drop tells them apart through the drop target
		// context.
		new DropTarget(_pnlCommon, this);
		new DropTarget(_list, this);

		reset();
	}

	/**
	 * locationToIndex gives the nearest row, and -1 only for an empty list, so meta is null only
	 * when nothing is listed; selecting the row keeps the selection in step with the popup.
	 */
	private void showPopup(MouseEvent e)
	{
		BaseObjectMetaData meta = null;

		int idx = _list.locationToIndex(e.getPoint());
		if (idx != -1)
		{
			_list.setSelectedIndex(idx);
			meta = (BaseObjectMetaData)_list.getSelectedValue();
		}

		_pane.showPopup(meta, e);
	}

	private PaletteListModel getModel()
	{
		return (PaletteListModel)_list.getModel();
	}

	public void reset()
	{
		reset(getCurrentTabName());
	}

	/**
	 * curTab is restored only if a visible tab has that name; otherwise the all entry set below
	 * stays chosen, and model.reset runs once at the end for whichever choice wins.
	 */
	public void reset(String curTab)
	{
		final PaletteListModel model = getModel();
		final Palette palette = _pane.getCurrentPalette();
		model.setPalette(palette);

		// 共通部品表示
		_pnlCommon.removeAll();
		if (palette.hasCommonTab())
		{
			PartsTab common = palette.getCommonTab();

			for (Iterator it = common.getObjects(); it.hasNext();)
			{
				BaseObjectMetaData meta = (BaseObjectMetaData)it.next();
				_pnlCommon.add(_pane.createLabel(meta));
			}

			_pnlCommon.setVisible(true);
		}
		else
		{
			_pnlCommon.setVisible(false);
		}
		_pnlCommon.validate();

		// 種類選択
		_btnTab.removeAll();

		// Each menu action updates the button text and the model's tab name together and then
		// reloads the model; each per-tab action captures its own final tab.
		Action allAction =
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						_btnTab.setText(UI.TARGET_ALL);
						model.setCurrentTabName(UI.TARGET_ALL);
						model.reset();
					}
				};
		allAction.putValue(Action.NAME, UI.TARGET_ALL);

		_btnTab.add(allAction);
		_btnTab.setText(UI.TARGET_ALL);
		model.setCurrentTabName(UI.TARGET_ALL);

		boolean bExist = false;
		for (Iterator it = palette.getPartsTabs(); it.hasNext();)
		{
			final PartsTab tab = (PartsTab)it.next();
			if (!tab.isVisible()) continue;

			Action a =
					new AbstractAction()
					{
						public void actionPerformed(ActionEvent e)
						{
							_btnTab.setText(tab.getName());
							model.setCurrentTabName(tab.getName());
							model.reset();
						}
					};
			a.putValue(Action.NAME, tab.getName());
			_btnTab.add(a);

		    if (curTab != null && curTab.equals(tab.getName()))
		    {
		    	bExist = true;
		    }
		}

		if (bExist)
		{
			_btnTab.setText(curTab);
			model.setCurrentTabName(curTab);
		}

		model.reset();
	}

	public String getCurrentTabName()
	{
		PaletteListModel model = getModel();
		return model.getCurrentTabName();
	}

	/**
	 * Shows the tooltip text, or the display name when the tooltip is null or empty, with the
	 * item's icon, and greys out items whose required feature the license lacks; with no license
	 * info or no requirement the item stays enabled.
	 */
	private class PaletteListRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			boolean bEnabled = true;
			Icon icon = null;

			if (value instanceof BaseObjectMetaData)
			{
				BaseObjectMetaData meta = (BaseObjectMetaData)value;

				String s = meta.getTooltip();
				if (s == null || s.length() == 0)
				{
					s = meta.getDisplayName();
				}
				value = s;
				icon = meta.getIcon();

				//フィーチャーチェック
				LicenseInfo license = _pane.getLicenseInfo();
				String feature = meta.getRequiredLicense();

				if (feature != null && license != null)
				{
					bEnabled = license.hasLicense(feature);
				}
			}

			// The icon and the enabled state are set after the superclass call so they override
			// what it assigned.
			Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setIcon(icon);
			setEnabled(bEnabled);
			return ret;
		}
	}

	/**
	 * Starts dragging the selected item with its own transferable, unless the pane forbids
	 * dragging, nothing is selected or the license lacks the required feature, which is the same
	 * rule the renderer uses to grey items out.
	 */
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		if (!_pane.isDraggable()) return;

		BaseObjectMetaData meta = (BaseObjectMetaData)_list.getSelectedValue();
		if (meta == null) return;

		LicenseInfo license = _pane.getLicenseInfo();
		String feature = meta.getRequiredLicense();
		if (feature != null && license != null)
		{
			if (!license.hasLicense(feature)) return;
		}

		dge.startDrag(
				DragSource.DefaultCopyNoDrop,
				meta.getTransferable(),
				new PaletteDragHandler(meta)
		);
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
	}

	public void dragExit(DropTargetEvent dte)
	{
	}

	/**
	 * Unlike IconPalette, only MOVE is accepted, and nothing is accepted while the all entry is
	 * shown.
	 */
	public void dragOver(DropTargetDragEvent dtde)
	{
		if (!_pane.allowDnD() ||
			UI.TARGET_ALL.equals(getCurrentTabName()))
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
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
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
		if (!_pane.allowDnD() ||
			UI.TARGET_ALL.equals(getCurrentTabName()))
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

		// Only drops on the list or on the common panel are handled.
		Component target = dtde.getDropTargetContext().getComponent();
		if (target != _list && target != _pnlCommon)
		{
			dtde.rejectDrop();
			dtde.dropComplete(false);
			return;
		}

		boolean bSuccess = false;
		try
		{
			Palette palette = _pane.getCurrentPalette();

			Transferable tr = dtde.getTransferable();
			BaseObjectMetaData meta = (BaseObjectMetaData)tr.getTransferData(bom.getDataFlavor());

			// The source is the common tab when it holds meta, otherwise the selected tab; the
			// destination depends on which component received the drop.
			PartsTab commonTab = palette.getCommonTab();
			PartsTab currTab = palette.getPartsTab(getCurrentTabName());
			PartsTab fromTab = commonTab.contains(meta)? commonTab: currTab;

			// 挿入位置のオブジェクトを検索
			PartsTab toTab = (target == _pnlCommon)? commonTab: currTab;
			BaseObjectMetaData targetMeta = getTargetMetaData(dtde, target);
			if (targetMeta == meta)
			{
				// 移動されるオブジェクトが対象
				dtde.rejectDrop();
				return;
			}

			// Removing the item from its source first lets it cross between the common tab and the
			// selected tab.
			fromTab.remove(meta);
			toTab.move(meta, targetMeta);

			dtde.acceptDrop(dtde.getDropAction());

			// The pane gets the source tab only when it is a non-common tab left empty, and null
			// otherwise.
			_pane.dragComplete((fromTab != commonTab)&&(fromTab.size() == 0)? fromTab: null);
		}
		catch (UnsupportedFlavorException e)
		{
			// 変換不可
			e.printStackTrace();
		}
		catch (IOException e)
		{
			MessageDialog.showError(e);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			dtde.dropComplete(bSuccess);
		}
	}

	/**
	 * On the list, the row nearest the pointer is the target. On the common panel it is the label
	 * whose top-left corner is nearest, except that the last label gives null when the pointer is
	 * nearer its top-right corner, and a result that is not a label also gives null.
	 */
	private BaseObjectMetaData getTargetMetaData(DropTargetDropEvent dtde, Component target)
	{
		Point p = dtde.getLocation();
		if (target == _list)
		{
			int idx = _list.locationToIndex(p);
			return (idx == -1)? null: (BaseObjectMetaData)_list.getModel().getElementAt(idx);
		}
		else
		{
			Component ret = null;
			double d = Double.MAX_VALUE;

			for (int i = 0; i < _pnlCommon.getComponentCount(); i++)
			{
				Component c = _pnlCommon.getComponent(i);

				double d2 = p.distance(c.getLocation());
				if (d2 < d)
				{
					d = d2;
					ret = c;

					// 最後のアイテムにドロップした場合は、マウスが右半分のときのみ
					if (i == _pnlCommon.getComponentCount() - 1 &&
						d > p.distance(new Point(c.getLocation().x + c.getWidth(), c.getLocation().y)))
					{
						ret = null;
					}
				}
			}

			return (ret instanceof PaletteLabel)? ((PaletteLabel)ret).getMetaData(): null;
		}
	}
}
