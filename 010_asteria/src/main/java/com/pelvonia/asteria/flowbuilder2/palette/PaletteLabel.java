/*
 * Icon label for one palette object, with the object's tooltip. Popup triggers are checked on both
 * press and release, since platforms raise them on different events; a trigger forwards the object
 * and the event to the enclosing PalettePane, and nothing happens if the label has none.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PaletteLabel extends JLabel {
	private BaseObjectMetaData _meta;
	
	public PaletteLabel(BaseObjectMetaData meta)
	{
		_meta = meta;
		setIcon(meta.getIcon());
		setToolTipText(meta.getTooltip());
		addMouseListener(new MouseAdapter() {
			// TODO:isPopupTriger()だけを考えれば良いはずだけど
			// 本当に表示されるタイミングがこれでいいのかわからない。
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					PaletteLabel.this.showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					PaletteLabel.this.showPopup(e);
			}
		});
	}
	
	public BaseObjectMetaData getMetaData() 
	{
		return _meta;
	}

	private void showPopup(MouseEvent e)
	{
		PalettePane pane = 
			(PalettePane)SwingUtilities.getAncestorOfClass(PalettePane.class, this);
		if (pane != null) {
			pane.showPopup(_meta, e);
		}
	}
}
