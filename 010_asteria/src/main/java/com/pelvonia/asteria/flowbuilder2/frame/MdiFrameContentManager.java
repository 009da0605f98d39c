/*
 * Shows frame contents as internal frames on one desktop pane and finds a content's frame by
 * scanning the desktop's frames. activate creates a frame on first use, sized either from the
 * stored FrameInfo or by cascading a new one, and then de-iconifies and selects it. A shared
 * listener makes the active frame's context, or that of a pressed grid panel, the application's
 * current context. On close that listener unhooks itself, releases the frame and closes the
 * holder's children and file.
 */
package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class MdiFrameContentManager extends FrameContentManager
{
	/**
	 * Cascade step in pixels between successive new frames.
	 */
	private static final int	OFFSET	= 20;

	private JDesktopPane	_desktop;
	/**
	 * Cascade counter for new frames that have no stored FrameInfo; it runs 1 to 10 and then
	 * wraps.
	 */
	private int				_frameCount	= 0;
	private MyListener		_listener	= new MyListener();

	public MdiFrameContentManager(DesignerApp app, JDesktopPane desktop)
	{
		super(app);
		_desktop = desktop;
	}

	public JDesktopPane getDesktopPane()
	{
		return _desktop;
	}

	/**
	 * Order follows getAllFrames; every desktop frame is cast to InternalFrame.
	 */
	public FrameContent[] getAllFrameContents()
	{
		JInternalFrame[] frames = _desktop.getAllFrames();
		FrameContent[] ret = new FrameContent[frames.length];
		for (int i = 0; i < frames.length; i++)
		{
			InternalFrame f = (InternalFrame) frames[i];
			ret[i] = f.getFrameContent();
		}
		return ret;
	}

	public FrameContent getActiveContent()
	{
		InternalFrame f = (InternalFrame) _desktop.getSelectedFrame();
		return (f == null) ? null : f.getFrameContent();
	}

	/**
	 * Matches by identity and returns null when the content has no frame yet.
	 */
	private InternalFrame getFrame(FrameContent fc)
	{
		JInternalFrame[] frames = _desktop.getAllFrames();
		if (frames == null) return null;

		for (int i = 0; i < frames.length; i++)
		{
			InternalFrame f = (InternalFrame) frames[i];
			if (f.getFrameContent() == fc)
				return f;
		}
		return null;
	}

	public void activate(FrameContent fc)
	{
		InternalFrame frame = getFrame(fc);
		if (frame == null)
		{
			frame = new InternalFrame(fc);
			_desktop.add(frame);
			frame.setVisible(true);

			// A stored FrameInfo restores the earlier bounds and state; otherwise the frame gets a
			// default size and cascade position, and a fresh normal-state FrameInfo records them.
			FrameInfo fi = frame.getFrameInfo();
			if (fi != null)
			{
				frame.applyFrameInfo();
			}
			else
			{
				// Width is 90% of the desktop and height is six eighths of it, with integer
				// division; for example, a 1000 px desktop gives w 900 and h (900/8)*6 = 112*6 =
				// 672.
				int w = (int) (_desktop.getWidth() * 0.9);
				int h = (w / 8) * 6;
				frame.setSize(new Dimension(w, h));

				// For example, the third frame placed this way sits at (60,60), and the eleventh
				// wraps back to (20,20).
				_frameCount++;
				if (_frameCount > 10)
					_frameCount = 1;

				frame.setLocation(OFFSET * _frameCount, OFFSET * _frameCount);
				// state 2: normal
				fi = new FrameInfo(frame.getBounds(), 2);
				frame.setFrameInfo(fi);
			}
			fc.applyFrameInfo(fi);

			// Listeners are added only when the frame is created, so activating an existing frame
			// adds no duplicates.
			frame.addInternalFrameListener(_listener);

			GridPanel panel = fc.getPanel();
			if (panel != null)
				panel.addMouseListener(_listener);
		}

		// Runs for new and existing frames alike; an iconified frame is restored before selection,
		// and vetoes are ignored.
		try
		{
			if (frame.isIcon())
				frame.setIcon(false);
			if (! frame.isSelected())
				frame.setSelected(true);
		}
		catch (PropertyVetoException ignore)
		{
		}
	}

	public void close(FrameContent fc)
	{
		InternalFrame frame = getFrame(fc);
		if (frame == null)
			return;

		_desktop.remove(frame);
		// Takes the content's pane out of the frame before disposal, so that pane is no longer a
		// child of the disposed frame.
		frame.getContentPane().remove(fc.getContentPane());
		frame.dispose();

		_desktop.repaint();
	}

	private class MyListener
		extends InternalFrameAdapter
		implements MouseListener
	{
		public void internalFrameActivated(InternalFrameEvent e)
		{
			// Pending edits stop before the current context changes.
			getApplication().stopEditing();

			InternalFrame frame = (InternalFrame) e.getInternalFrame();
			// Holders without a context, and released contexts, leave the current context
			// unchanged.
			if (frame.getFrameContent().getBaseHolder().hasContext())
			{
				Context c = frame.getContext();
				if (! c.isReleased())
					getApplication().setCurrentContext(c);
			}
		}

		public void internalFrameClosed(InternalFrameEvent e)
		{
			InternalFrame frame = (InternalFrame) e.getInternalFrame();
			// The holder is fetched before release so that closeChildren and closeFile still get
			// it.
			BaseHolder holder = frame.getFrameContent().getBaseHolder();

			frame.removeInternalFrameListener(this);
			GridPanel panel = frame.getFrameContent().getPanel();
			if (panel != null)
				panel.removeMouseListener(this);

			frame.release();

			closeChildren(holder);
			closeFile(holder);
		}

		public void mousePressed(MouseEvent e)
		{
			getApplication().stopEditing();

			// The panel sits inside the frame, so the frame is found by walking up the ancestors;
			// a panel outside any InternalFrame changes nothing.
			InternalFrame frame = (InternalFrame) SwingUtilities.getAncestorOfClass(
					InternalFrame.class,
					e.getComponent());
			if (frame != null)
				getApplication().setCurrentContext(frame.getContext());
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

	/**
	 * Rebuilds the title of every frame on the desktop.
	 */
	public void reset()
	{
		JInternalFrame[] frames = _desktop.getAllFrames();
		FrameContent[] ret = new FrameContent[frames.length];
		for (int i = 0; i < frames.length; i++)
		{
			InternalFrame f = (InternalFrame) frames[i];
			f.resetTitle();
		}
	}
}
