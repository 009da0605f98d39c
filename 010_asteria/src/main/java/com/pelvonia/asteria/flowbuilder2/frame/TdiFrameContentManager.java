/*
 * Shows frame contents as tabbed documents in a DocumentPane, each wrapped in an InternalDocument
 * named by a running number. activate opens a document on first use, places a mapper's tab right
 * after its parent flow's tab, applies FrameInfo, hooks listeners and Ctrl+Tab keys, and then
 * makes the document active. A shared listener remembers the last deactivated document. On close
 * it releases the document and closes the holder's children and file, then returns either to the
 * parent flow with the mapper selected or to that last document. A popup customizer drops next and
 * previous for a single tab and adds close-left and close-right actions.
 */
package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.document.IDocumentGroup;
import com.jidesoft.document.IDocumentPane;
import com.jidesoft.document.PopupMenuCustomizer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class TdiFrameContentManager extends FrameContentManager
{
	/**
	 * Static, so document names stay unique across every instance of this manager; the counter
	 * starts at 1 and only grows.
	 */
	private static int	ID			= 1;

	private DocumentPane	_docPane;
	private MyListener		_listener	= new MyListener();
	
	/**
	 * Shared Ctrl+Tab and Ctrl+Shift+Tab actions, bound into each new panel's action map; true
	 * means forward.
	 */
	private TabChangeAction _tabForwardAction = new TabChangeAction(true);
	private TabChangeAction _tabBackwardAction = new TabChangeAction(false);

	public TdiFrameContentManager(DesignerApp app, DocumentPane docPane)
	{
		super(app);
		_docPane = docPane;
		_docPane.setPopupMenuCustomizer(new MenuCustomizer());
	}

	public DocumentPane getDocumentPane()
	{
		return _docPane;
	}

	/**
	 * Order follows the pane's document names; each document is cast to InternalDocument.
	 */
	public FrameContent[] getAllFrameContents()
	{
		String[] names = _docPane.getDocumentNames();
		FrameContent[] ret = new FrameContent[names.length];
		for (int i = 0; i < names.length; i++)
		{
			InternalDocument d = (InternalDocument) _docPane.getDocument(names[i]);
			ret[i] = d.getFrameContent();
		}
		return ret;
	}

	public FrameContent getActiveContent()
	{
		InternalDocument d = (InternalDocument) _docPane.getActiveDocument();
		return (d == null) ? null : d.getFrameContent();
	}

	/**
	 * Compares by identity across every name; a null content or no match gives null.
	 */
	private InternalDocument getDocument(FrameContent fc)
	{
		if (fc == null) return null;

		String[] names = _docPane.getDocumentNames();
		for (int i = 0; i < names.length; i++)
		{
			InternalDocument d = (InternalDocument) _docPane.getDocument(names[i]);
			if (d.getFrameContent() == fc)
				return d;
		}
		return null;
	}

	public void activate(FrameContent fc)
	{
		InternalDocument doc = getDocument(fc);
		if (doc == null)
		{
			// For example, the first document opened is named "1" and the next "2"; names are
			// never reused.
			String id = Integer.toString(ID++);
			doc = new InternalDocument(fc, id);
			_docPane.openDocument(doc);
			
			// A mapper's holder is a Mappings whose parent context owns the flow's content. When
			// that flow is open, the new tab moves into the flow's group right after it; for
			// example, a flow at index 2 puts the mapper at 3.
			if (fc instanceof MapperContainer)
			{
				Mappings map = (Mappings) ((MapperContainer) fc).getBaseHolder();
				InternalDocument flowDoc = getDocument(map.getContext().getParentContext().getFrameContent());
				if (flowDoc != null)
				{
					int idx1 = _docPane.groupIndexOfDocument(flowDoc.getName());
					int idx2 = _docPane.indexOfDocument(flowDoc.getName());
					_docPane.moveDocument(doc.getName(), idx1, idx2+1);
				}
			}

			FrameInfo fi = fc.getBaseHolder().getFrameInfo();
			// This fallback, an empty rectangle, is only passed to the content and is not stored
			// back on the holder.
			if (fi == null)
				fi = new FrameInfo(new Rectangle());
			fc.applyFrameInfo(fi);

			doc.addDocumentComponentListener(_listener);

			GridPanel panel = fc.getPanel();
			if (panel != null)
			{
				panel.addMouseListener(_listener);
				
				// Bound for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys work while focus is
				// anywhere inside the panel.
				InputMap imap = panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
				imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK), "TabForward");
				imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK+InputEvent.CTRL_MASK), "TabBackward");

				ActionMap amap = panel.getActionMap();
				amap.put("TabForward", _tabForwardAction);
				amap.put("TabBackward", _tabBackwardAction);
			}
		}

		// Runs whether the document was just opened or already open.
		_docPane.setActiveDocument(doc.getName());
	}

	/**
	 * Cleanup happens in the listener's documentComponentClosed, not here.
	 */
	public void close(FrameContent fc)
	{
		InternalDocument doc = getDocument(fc);
		if (doc == null) return;

		_docPane.closeDocument(doc.getName());
	}

	private class MyListener
		extends DocumentComponentAdapter
		implements MouseListener
	{
		/**
		 * Content of the most recently deactivated document, which is the one to return to after a
		 * close.
		 */
		private FrameContent	_lastActivated	= null;
		/**
		 * True between the closing and closed events; activation and deactivation in that window
		 * are ignored so the remembered document is not overwritten.
		 */
		private boolean			_bClosing		= false;

		public void documentComponentActivated(DocumentComponentEvent e)
		{
			if (_bClosing) return;

			getApplication().stopEditing();

			InternalDocument doc = (InternalDocument) e.getDocumentComponent();
			checkApplicationContext(doc);
		}

		public void documentComponentClosed(DocumentComponentEvent e)
		{
			_bClosing = false;
			
			InternalDocument doc = (InternalDocument) e.getDocumentComponent();
			BaseHolder holder = doc.getFrameContent().getBaseHolder();
			doc.removeDocumentComponentListener(this);
			
			GridPanel panel = doc.getFrameContent().getPanel();
			if (panel != null)
				panel.removeMouseListener(this);

			// When no document is left active, the current context falls back to the root context.
			if (_docPane.getActiveDocument() == null)
				getApplication().setCurrentContext(doc.getContext().getRootContext());
			
			doc.release();
			
			// For a flow mapper, the flow context and the mapper component are captured before the
			// holder's children and file are closed.
			FlowContext fc = null;
			com.pelvonia.asteria.flowbuilder2.component.Component mapper = null;
			if (holder.getContext() instanceof FlowMappingContext)
			{
				fc = ContextUtil.getFlowContext(holder.getContext());
				mapper = ((FlowMappingContext) holder.getContext()).getParentComponent();
			}

			closeChildren(holder);
			closeFile(holder);
			
			// Returning to the flow that owns the closed mapper, with the mapper selected, takes
			// priority over the last deactivated document.
			if (fc != null && mapper != null && !fc.isReleased() && fc.hasFrameContent())
			{
				InternalDocument doc2 = getDocument(fc.getFrameContent());
				if (doc2 != null)
				{
					fc.getFrameContent().getSelection().selectSingleObject(mapper);
					activate(fc.getFrameContent());
					checkApplicationContext(doc2);
					return;
				}
			}
			
			// Otherwise reopens the last deactivated document if it is still open; if not, it is
			// forgotten and the context follows whatever the pane made active.
			if (_lastActivated != null)
			{
				InternalDocument doc2 = getDocument(_lastActivated);
				if (doc2 != null)
				{
					activate(_lastActivated);
					checkApplicationContext(doc2);
				}
				else
				{
					_lastActivated = null;
					checkApplicationContext((InternalDocument) _docPane.getActiveDocument());
				}
			}
		}    

		/**
		 * Only a document whose holder has an unreleased context changes the current context; null
		 * is ignored.
		 */
		private void checkApplicationContext(InternalDocument doc)
		{
			if (doc == null) return;
			
			if (doc.getFrameContent().getBaseHolder().hasContext())
			{
				Context c = doc.getContext();
				if (! c.isReleased())
					getApplication().setCurrentContext(c);
			}
		}

		public void documentComponentClosing(DocumentComponentEvent e)
		{
			_bClosing = true;
		}

		public void documentComponentDeactivated(DocumentComponentEvent e)
		{
			if (_bClosing) return;

			InternalDocument doc = (InternalDocument) e.getDocumentComponent();
			_lastActivated = doc.getFrameContent();
		}

		public void mousePressed(MouseEvent e)
		{
			DesignerApp app = getApplication();
			app.stopEditing();

			// The listener is added only to GridPanels, so the cast holds. When the panel's
			// context is already current, the press instead pushes the selection's property
			// editable into the inspector if it differs.
			GridPanel panel = (GridPanel) e.getComponent();
			Context c = panel.getBaseHolder().getContext();
			if (app.getCurrentContext() != c)
				app.setCurrentContext(c);
			else
			{
				PropertyEditable pe = panel.getSelection().getSelectedPropertyEditable();
				if (pe != null && app.getInspectorPane().getPropertyEditable() != pe)
					app.getInspectorPane().setPropertyEditable(pe);
			}
		}

		public void mouseClicked(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mouseReleased(MouseEvent e)
		{
		}
	}

	private class MenuCustomizer implements PopupMenuCustomizer
	{
		private static final String	TAB_NEXT		= "DocumentPane.next";

		private static final String	TAB_PREVIOUS	= "DocumentPane.previous";

		private static final String	CLOSE_OTHERS	= "DocumentPane.closeOthers";

		public void customizePopupMenu(
				JPopupMenu menu,
				IDocumentPane pane,
				String dragComponentName,
				IDocumentGroup dropGroup,
				boolean onTab)
		{
			final int docCount = pane.getDocumentCount();
			
			// Items are found by the library bundle's label text; with one document the next and
			// previous items are removed.
			JMenuItem item = searchMenuItem(menu, TAB_NEXT);
			if (item != null && docCount == 1)
				menu.remove(item);

			item = searchMenuItem(menu, TAB_PREVIOUS);
			if (item != null && docCount == 1)
				menu.remove(item);

			// Close-side items are added only for a tab popup with at least two documents.
			if (! onTab) return;

			if (pane.getDocumentCount() < 2) return;

			item = searchMenuItem(menu, CLOSE_OTHERS);
			// New items go where close-others stands, pushing it down, or at the end when it is
			// absent; menuIndex++ keeps close-left above close-right.
			int menuIndex = menu.getComponentCount();
			if(item != null) {
				for(int i=0; i<menu.getComponentCount(); i++) {
					if(menu.getComponent(i) == item ) {
						menuIndex = i;
						break;
					}
				}
			}
			
			final InternalDocument doc = (InternalDocument) pane.getDocument(dragComponentName);
			// The clicked tab's index in its group decides which items appear; for example, of
			// three tabs, index 0 gets only close-right, index 2 only close-left, and index 1
			// both.
			final int docIndex = dropGroup.indexOfDocument(doc.getComponent());
			if (docIndex > 0)
			{
				Action action = new CloseSideAction(UI.POPUPMENU_CLOSE_LEFT_SIDE)
				{
					public void makeList(List list)
					{
						// Collects the documents left of the clicked tab in group order; docIndex
						// is fixed when the menu is built.
						for (int i = 0; i < docIndex; i++)
						{
							Component c = dropGroup.getDocumentAt(i);
							InternalDocument doc2 = (InternalDocument) pane.getDocument(pane.getNameOf(c));
							if (doc2 != null)
								list.add(doc2.getFrameContent());
						}
					}
				};
				menu.insert(action, menuIndex++);
			}

			if (docIndex < dropGroup.getDocumentCount() - 1)
			{
				Action action = new CloseSideAction(UI.POPUPMENU_CLOSE_RIGHT_SIDE)
				{
					public void makeList(List list)
					{
						// The upper bound is read when the action runs, not when the menu is
						// built.
						for (int i = docIndex + 1; i < dropGroup.getDocumentCount(); i++)
						{
							Component c = dropGroup.getDocumentAt(i);
							InternalDocument doc2 = (InternalDocument) pane.getDocument(pane.getNameOf(c));
							if (doc2 != null)
								list.add(doc2.getFrameContent());
						}
					}
				};
				menu.insert(action, menuIndex++);
			}
		}

		/**
		 * Returns the first JMenuItem whose text equals the bundle text for the key, or null.
		 */
		private JMenuItem searchMenuItem(JPopupMenu menu, String key)
		{
			ResourceBundle bundle = ResourceBundle.getBundle("com.jidesoft.document.document");
			String text = bundle.getString(key);

			for (int i = 0; i < menu.getComponentCount(); i++)
			{
				Component c = menu.getComponent(i);
				if (c instanceof JMenuItem)
				{
					JMenuItem item = (JMenuItem) c;
					if (text.equals(item.getText()))
					{
						return item;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * The whole list is built before any close, so closing documents cannot shift the indexes that
	 * makeList reads.
	 */
	private abstract class CloseSideAction extends AbstractAction
	{
		public CloseSideAction(String name)
		{
			putValue(NAME, name);
		}

		protected abstract void makeList(List list);

		public void actionPerformed(ActionEvent e)
		{
			ArrayList list = new ArrayList();
			makeList(list);

			for (int i = 0; i < list.size(); i++)
			{
				FrameContent fc = (FrameContent) list.get(i);
				close(fc);
			}
		}
	}
	
	/**
	 * Refreshes the icon of every open document.
	 */
	public void reset()
	{
		String[] names = _docPane.getDocumentNames();
		for (int i = 0; i < names.length; i++)
		{
			InternalDocument doc = (InternalDocument) _docPane.getDocument(names[i]);
			doc.resetIcon();
		}
	}	
}
