/*
 * Base for panes that show one MappingResultRecord. Subclasses implement setResultRecord, and this
 * class keeps the context and layer name given to initPane and offers helpers that look up result
 * items in the mappings by name for icons, layers, layer conditions and opening the mapper frame.
 * getContext is null until initPane runs, and only openRelatedFrame checks for that.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowengine2.execute.MappingResultItem;
import com.pelvonia.asteria.flowengine2.execute.MappingResultRecord;

import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public abstract class MappingBodyPane extends JComponent {

	private MappingPane mappingPane = null;
	private MappingSimulateContext context = null;
	private String layerName = null;
	/**
	 * MouseListeners are stored here under MouseListener.class; this class only adds and removes
	 * them, and firing is left to subclasses.
	 */
	protected EventListenerList contentMouseListener = new EventListenerList();

	public MappingBodyPane() {
	}

	public void addContentMouseListener( MouseListener listener ) {
		contentMouseListener.add( MouseListener.class, listener );
	}

	public void removeContentMouseListener( MouseListener listener ) {
		contentMouseListener.remove( MouseListener.class, listener );
	}

	public abstract void setResultRecord( MappingResultRecord record );

	/**
	 * Subclasses must accept a null record, which is how a pane is emptied.
	 */
	public void clearPane() {
		setResultRecord( null );
	}

	protected void initPane( MappingSimulateContext context, String layerName ) {
		this.context = context;
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}

	public MappingSimulateContext getContext() {
		return context;
	}

	/**
	 * Returns false when there is no context or no mapper frame content; otherwise it switches the
	 * application's current context and returns true, whether or not an object matches the item's
	 * name.
	 */
	protected boolean openRelatedFrame( MappingResultItem item ) {
		final MappingSimulateContext ctx = getContext();
		if( ctx == null ) {
			return false;
		}
		if( !ctx.availableMapperFrameContent() ) {
			return false;
		}
		Application app = Application.getInstance();
		app.setCurrentContext( ctx.getMappings().getContext() );
		FrameContent content = ctx.getMapperFrameContent();
		final Selection sel = content.getSelection();
		final BaseObject obj = ctx.getMappings().getObject( item.getName() );
		if( obj != null ) {
			//選択オブジェクトが変更されたのでスクロールオブジェクトを追従する様にする
			content.getPanel().scrollRectToVisible( obj );
			//実データは選択されないので選択の表現をする
			updateSelection( sel, obj );
			return true;
		}
		return true;
	}

	/**
	 * Runs later on the event thread; endUpdate sits in finally so the update batch closes even if
	 * clearing or adding throws.
	 */
	protected void updateSelection( final Selection sel, final BaseObject obj ) {
		// 選択の指示を遅延させる
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				sel.beginUpdate();
				try {
					sel.clear();
					sel.addObject( obj );
				} finally {
					sel.endUpdate();
				}
			}
		} );
	}

	protected Icon findIcon( MappingResultItem itm ) {
		Icon i = null;
		// Only items of mapping type 2 try the mapped object's icon; an item still without one
		// falls back to MappingPane's item icon.
		if( itm.getMappingType() == 2 ) {
			BaseObject obj = getContext().getMappings().getObject( itm.getName() );
			if( obj != null ) {
				i = obj.getIcon();
			}
		}
		if( i == null ) {
			i = MappingPane.getMappingItemIcon( itm );
		}
		return i;
	}

	/**
	 * The record's own layer name wins; otherwise the layer of the object with the item's name, or
	 * null if there is none.
	 */
	protected String resolveLayerName( MappingResultItem itm ) {
		String nm = itm.getRecord().getLayerName();
		if( nm != null ) {
			return nm;
		}
		BaseObject o = getContext().getMappings().getObject( itm.getName() );
		return ( o == null ? null : o.getLayer() );
	}

	protected String getLayerCondition( String name ) {
		Layer layer = getContext().getMappings().getLayer( name );
		if( layer != null ) {
			return layer.getCondition();
		}
		return null;
	}

	/** MappingPaneを返す */
	protected MappingPane getMappingPane() {
		// The ancestor is cached only once found, so a call made before the pane sits inside a
		// MappingPane returns null and a later call searches again.
		if( mappingPane == null ) {
			mappingPane = (MappingPane) SwingUtilities.getAncestorOfClass( MappingPane.class, this );
		}
		return mappingPane;
	}

}
