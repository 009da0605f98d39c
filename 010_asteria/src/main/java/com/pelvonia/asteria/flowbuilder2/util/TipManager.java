/*
 * Shows tip components over a window's layered pane and fades them in and out with one Swing timer
 * per tip. appear registers a component (adding this object as its mouse and ancestor listener,
 * placing it in the popup layer and pairing it with a TipTimer in a TipEntry) and then shows it.
 * Each tick reaches actionPerformed, which moves that timer's opacity by deltaAlpha between
 * startAlpha and endAlpha and repaints the tip. A finished fade-in shows the tip fully and, for
 * auto-hide tips, starts an observed fade-out; a finished fade-out hides the tip.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.asteria.flowbuilder2.Application;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class TipManager extends MouseAdapter implements AncestorListener, ActionListener {
	public final static int FADE_IN = 1;
	public final static int FADE_OUT = 2;
	public final static int OBSERVE_FADE_OUT = 3;

	/**
	 * Created when the class is first initialised and bound to the application's main frame at
	 * that moment; if that frame is null, or is not a JFrame, JWindow or JDialog, getLayeredPane
	 * returns null and tips are never added to a layer.
	 */
	static final TipManager sharedInstance = new TipManager();

	public static TipManager sharedInstance() {
		return sharedInstance;
	}

	/**
	 * One entry per registered tip, searched linearly by indexOfComponent; removing an entry
	 * shifts the later indices, so an index is only good within one call.
	 */
	private List<TipEntry> entries = new ArrayList<TipEntry>();
	private int delay = 50; // initial delay
	private int actionPeriod = 50; // minimum time between timer actions
	/**
	 * Bounds of every fade: a tip starts dim at startAlpha and rises by deltaAlpha per handled
	 * tick up to endAlpha, here from 0.2 to 0.7 in steps of 0.1.
	 */
	private float startAlpha = 0.2f;
	private float endAlpha = 0.7f;
	private float deltaAlpha = 0.1f;
	private float opacity = startAlpha;
	private long hideIntervalTime = 1500L;

	private Window window;

	private TipManager() {
		this(Application.getInstance().getMainFrame());
	}

	public TipManager(Window win) {
		window = win;
	}

	protected Window getWindow() {
		return window;
	}

	/**
	 * Only JFrame, JWindow and JDialog expose a root pane here; any other window type gives null.
	 */
	protected JRootPane getRootPane() {
		// get window
		Window win = getWindow();

		JRootPane rootPane = null;

		// get root pane
		if (win instanceof JFrame)
			rootPane = ((JFrame) win).getRootPane();
		else if (win instanceof JWindow)
			rootPane = ((JWindow) win).getRootPane();
		else if (win instanceof JDialog)
			rootPane = ((JDialog) win).getRootPane();

		return rootPane;
	}

	protected JLayeredPane getLayeredPane() {
		// get window
		getWindow();

		// get root pane
		JRootPane rootPane = getRootPane();
		if (rootPane == null)
			return null;

		// get layered pane
		return rootPane.getLayeredPane();
	}

	/*
	 * EVENT HANDLING
	 */
	public void mouseEntered(MouseEvent event) {
		// Hovering a registered tip stops any running fade and shows it at endAlpha, so the
		// pointer keeps an auto-hide tip up.
		if (!(event.getSource() instanceof JComponent))
			return;
		JComponent component = (JComponent) event.getSource();
		int idx = indexOfComponent(component);
		if (idx != -1) {
			TipEntry ent = entries.get(idx);
			TipTimer timer = (TipTimer) ent.getTimer();
			showTip(timer, true);
		}
	}

	/**
	 * Leaving a tip starts its fade-out; for an auto-hide tip, hideTip also restarts the
	 * observation clock, so the tip stays at full opacity for the timer's hide interval before it
	 * dims.
	 */
	public void mouseExited(MouseEvent event) {
		if (!(event.getSource() instanceof JComponent))
			return;
		JComponent component = (JComponent) event.getSource();
		int idx = indexOfComponent(component);
		if (idx != -1) {
			TipEntry ent = entries.get(idx);
			TipTimer timer = (TipTimer) ent.getTimer();
			hideTip(timer, false);
		}
	}

	public void ancestorAdded(AncestorEvent event) {
	}

	public void ancestorMoved(AncestorEvent event) {
	}

	/**
	 * Fires when the tip or one of its ancestors leaves the displayed hierarchy, and the tip is
	 * then fully unregistered.
	 */
	public void ancestorRemoved(AncestorEvent event) {
		if (!(event.getSource() instanceof JComponent))
			return;
		JComponent component = (JComponent) event.getSource();
		unregisterComponent(component);
	}

	public void actionPerformed(ActionEvent event) {
		if (!(event.getSource() instanceof TipTimer))
			return;
		TipTimer timer = (TipTimer) event.getSource();

		long curTime = System.currentTimeMillis();
		// Ticks that come within actionPeriod ms of the last handled tick are ignored; a lastTime
		// of -1 marks a timer that has not handled a tick yet.
		if (timer.lastTime != -1L && (curTime - timer.lastTime < actionPeriod))
			return;

		timer.lastTime = curTime;
		boolean stopTimer = false;

		if (timer.fadeState == FADE_IN) { // fade in
			timer.opacity += deltaAlpha;
			// Opacity is clamped to endAlpha on the step that reaches or passes it, which also
			// ends the fade-in.
			if (timer.opacity >= endAlpha) {
				timer.opacity = endAlpha;
				stopTimer = true;
			}

			updateAlphaComposite(timer, stopTimer);
			if (stopTimer) { // fade complete
				// Once the fade-in is complete, the tip is shown with its alpha composite cleared;
				// an auto-hide tip then starts its observed fade-out straight away.
				showTip(timer, true);

				if (timer.fadeOutType == OBSERVE_FADE_OUT) {
					timer.observeMouse();
					hideTip(timer, false);
				}
			}
		} else { // fade out
			// An observed fade-out does nothing until the timer's hideIntervalTime (4000 ms as
			// initialised) has passed since observeMouse, so an auto-hide tip stays readable
			// before it dims.
			if (timer.fadeOutType == OBSERVE_FADE_OUT
					&& curTime - timer.startObserveTime < timer.hideIntervalTime)
				return;

			timer.opacity -= deltaAlpha;
			if (timer.opacity <= startAlpha) {
				timer.opacity = startAlpha;
				stopTimer = true; // fade complete
			}

			updateAlphaComposite(timer, stopTimer);
			// When opacity falls to startAlpha, the tip is hidden outright instead of staying at
			// minimum opacity.
			if (stopTimer)
				hideTip(timer, true);
		}
	}

	/*
	 * OPACITY
	 */
	void setOpacity(TipTimer timer, float opacity,
			boolean clearAlphaComposite) {
		// init timer.opacity
		timer.opacity = opacity;

		// update alpha composite and repaint
		updateAlphaComposite(timer, clearAlphaComposite);
	}

	/**
	 * Clearing drops the composite so the tip paints plainly; otherwise a SRC_OVER composite at
	 * the timer's opacity is installed. The component is painted straight onto its own Graphics,
	 * and the previous composite is put back afterwards.
	 */
	void updateAlphaComposite(TipTimer timer, boolean clear) {
		if (clear) // no effect, or the effect is to be disabled
			timer.composite = null;
		else
			timer.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					timer.opacity);

		JComponent c = timer.getTipEntry().getComponent();
		int oldAlpha = c.getBackground().getAlpha();
		c.firePropertyChange("componentOpacity", oldAlpha, (int) (opacity * 255.0f));

		// repaint with the alpha composite
		Graphics g = c.getGraphics();
		// getGraphics gives null while the component is not displayable; then only the property
		// change is fired.
		if (g != null) {
			Graphics2D g2 = null;
			Composite old = null;
			if (g instanceof Graphics2D && timer.composite!= null) {
				g2 = (Graphics2D) g;
				old = g2.getComposite();
				g2.setComposite(timer.composite);
			}
			c.paint(g);
			if (g2 != null && old != null) {
				g2.setComposite(old);
			}
		}

	}

	/*
	 * VISIBILITY
	 */
	void showTip(TipTimer timer, boolean immediate) {
		// stop timer
		timer.stop();
		// Resets the observation clock, so an auto-hide countdown starts again only from the next
		// hideTip.
		timer.startObserveTime = -1L;

		JComponent c = timer.getTipEntry().getComponent();
		// An immediate show jumps to endAlpha with no composite; otherwise the tip becomes visible
		// at startAlpha and the timer fades it in.
		if (immediate) { // show
			// set opacity
			setOpacity(timer, endAlpha, true);

			// show
			c.setVisible(true);
		} else {
			// set opacity
			setOpacity(timer, startAlpha, false);

			// show
			c.setVisible(true);

			// set timer
			timer.setState(FADE_IN);
			timer.start();
		}
	}

	void hideTip(TipTimer timer, boolean immediate) {
		// stop timer
		timer.stop();

		JComponent c = timer.getTipEntry().getComponent();
		// An immediate hide only makes the tip invisible; a gradual hide hands over to the timer,
		// which calls back with immediate set once opacity reaches startAlpha.
		if (immediate) {
			// hide
			c.setVisible(false);
		} else {
			// set timer
			timer.setState(FADE_OUT);
			if (timer.fadeOutType == OBSERVE_FADE_OUT)
				timer.observeMouse();
			timer.start();
		}
	}

	/*
	 * REGISTER/UNREGISTER
	 */
	int registerComponent(JComponent component, boolean autoHide) {
		// get index
		int idx = indexOfComponent(component);

		// create entry
		if (idx == -1) {
			// add listeners
			component.addMouseListener(this);
			// Only a component that is not yet registered gets the listeners, so repeated appear
			// calls do not add them twice; the ancestor listener lets removal from the hierarchy
			// unregister the tip.
			component.addAncestorListener(this);

			// add tip to layered pane
			JLayeredPane layer = getLayeredPane();
			// Unless it is already inside the layered pane, the tip is added to the popup layer at
			// position 0, in front of other popup-layer components.
			if (layer != null && !layer.isAncestorOf(component))
				layer.add(component, JLayeredPane.POPUP_LAYER, 0);

			// create timer
			TipTimer timer = new TipTimer(delay, this);

			// set fadeout type setting
			timer.fadeOutType = (autoHide) ? OBSERVE_FADE_OUT : FADE_OUT;

			// create entry
			TipEntry ent = new TipEntry(component, timer);

			// hook entry to timer
			if (timer != null)
				timer.setTipEntry(ent);

			// register entry
			entries.add(ent);

			// assign index
			idx = entries.size() - 1;
		}
		return idx;
	}

	boolean unregisterComponent(JComponent component) {
		// get index
		int idx = indexOfComponent(component);
		if (idx != -1) {
			// get entry
			TipEntry ent = entries.get(idx);

			// get component
			JComponent c = ent.getComponent();

			// remove listeners
			c.removeMouseListener(this);
			// Because the listeners are removed first, taking the tip out of the layered pane
			// cannot call ancestorRemoved back into this method while the entry is still listed.
			c.removeAncestorListener(this);

			// stop timer
			ent.stop();

			// remove tip from layered pane
			JLayeredPane layer = getLayeredPane();
			if (layer != null && layer.isAncestorOf(c)) {
				layer.remove(c);
				layer.repaint();
			}

			// remove entry
			entries.remove(idx);
			return true;
		}
		return false;
	}

	/*
	 * UTIL
	 */
	int indexOfComponent(JComponent c) {
		// Matches the stored component with equals, and returns -1 for a component that was never
		// registered or has already been removed.
		for (int ii = 0, len = entries.size(); ii < len; ii++) {
			TipEntry e = entries.get(ii);
			if (e.equalsComponent(c))
				return ii;
		}
		return -1;
	}

	/*
	 * PUBLIC APIs
	 */
	public boolean appear(Point point, JComponent cmp) {
		// Defaults to a gradual fade-in with auto-hide after the observation interval.
		return appear(point, cmp, true);
	}

	public boolean appear(Point point, JComponent cmp, boolean autoHide) {
		return appear(point, cmp, false, autoHide);
	}

	/**
	 * Sets the tip's location within its parent before showing it; registerComponent always leaves
	 * an entry at idx, so this returns true.
	 */
	public boolean appear(Point point, JComponent cmp, boolean immediateShow, boolean autoHide ) {
		// register component
		int idx = registerComponent(cmp, autoHide);
		TipEntry ent = entries.get(idx);
		if (ent != null) {
			// set tip location
			JComponent component = ent.getComponent();
			component.setLocation(point);

			// show tip
			TipTimer timer = (TipTimer) ent.getTimer();
			showTip(timer, immediateShow);

			return true;
		}
		return false;
	}

	/**
	 * Unregistered components are ignored; a hidden tip stays registered, so appear can show it
	 * again.
	 */
	public void hide(JComponent cmp, boolean immediateHide) {
		int idx = indexOfComponent(cmp);
		if (idx != -1) {
			TipEntry ent = entries.get(idx);
			hideTip((TipTimer) ent.getTimer(), immediateHide);
		}
	}

	/*
	 * MAINTAIN TIP ENTRIES
	 */
	class TipEntry<K extends JComponent, T extends Timer> {
		private K component; // Do not use WeakReference for component.
		private T timer;

		TipEntry(K c, T t) {
			component = c;
			timer = t;
		}

		public boolean equalsComponent(JComponent c) {
			return (component.equals(c));
		}

		public K getComponent() {
			return component;
		}

		public T getTimer() {
			return timer;
		}

		public void start() {
			if (getTimer() != null)
				getTimer().start();
		}

		public void stop() {
			if (getTimer() != null)
				getTimer().stop();
		}
	}

	/*
	 * HANDLE TIP TIMINGS
	 */
	class TipTimer extends Timer {
		/**
		 * Per-tip fade state read and changed by actionPerformed: the owning entry, the
		 * observation start time, the fade direction and fade-out mode, the current opacity and
		 * composite, and the last handled tick.
		 */
		private TipEntry entry;
		private long startObserveTime = -1L;
		private long hideIntervalTime = 4000L;
		private int fadeState = FADE_IN;
		private int fadeOutType = OBSERVE_FADE_OUT;
		/**
		 * The initial opacity comes from the shared instance's startAlpha, whichever manager
		 * creates the timer.
		 */
		private float opacity = sharedInstance.startAlpha;
		private AlphaComposite composite = null; // null means there is no alpha effect.
		private long lastTime = -1L;

		TipTimer(int delay, ActionListener listener) {
			super(delay, listener);
		}

		void setTipEntry(TipEntry e) {
			entry = e;
		}

		TipEntry getTipEntry() {
			return entry;
		}

		void setState(int s) {
			fadeState = s;
		}

		int getState() {
			return fadeState;
		}

		void setFadeoutType(int t) {
			fadeOutType = t;
		}

		int getFadeoutType() {
			return fadeOutType;
		}

		/**
		 * Starts the wait that an observed fade-out must complete before dimming begins.
		 */
		void observeMouse() {
			startObserveTime = System.currentTimeMillis();
		}
	}

}
