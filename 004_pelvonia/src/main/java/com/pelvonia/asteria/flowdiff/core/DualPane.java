/*
 * Shows two sides of a diff in one split pane, left to right for a FlowDiff and top to bottom for
 * a MappingsDiff, with each side wrapped in a MyPanel that has a title header over the side's
 * frame content. The constructor calls init, which builds both panels and marks one active;
 * callers then call setup, which only acts on mapping diffs. It gives both mapper containers the
 * same column widths and links them with synchronizers so that scrolling and selection in one can
 * follow the other. The active side is kept only as the header background colour, which
 * getActiveContext and setActiveContext read and write.
 */
package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainerSynchronizer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowDiff;
import com.pelvonia.asteria.flowdiff.diff.MappingsDiff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EtchedBorder;

public class DualPane extends JSplitPane {
	/**
	 * The header colour marks the active side, and isActive compares by reference against this
	 * shared instance, so headers must be set through setActive.
	 */
	private static Color ACTIVE_COLOR = new Color(153, 255, 153);
	private static Color DEACTIVE_COLOR = new Color(169, 169, 169);

	// ----------------------------------------

	protected BaseHolderDiff _hDiff;

	/**
	 * Picks the split direction from the runtime type of the diff; any other BaseHolderDiff
	 * subtype is rejected with IllegalStateException.
	 */
	public static DualPane create(BaseHolderDiff hDiff) {
		if (hDiff instanceof FlowDiff)
			return new DualPane((FlowDiff) hDiff);

		if (hDiff instanceof MappingsDiff)
			return new DualPane((MappingsDiff) hDiff);

		throw new IllegalStateException();
	}

	public DualPane(FlowDiff fDiff) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		init(fDiff);
	}

	public DualPane(MappingsDiff mDiff) {
		super(JSplitPane.VERTICAL_SPLIT);
		init(mDiff);
	}

	/**
	 * Only does anything for mapping diffs, and must run after construction because it reads the
	 * content panels that init installs.
	 */
	public void setup() {
		if (!(_hDiff instanceof MappingsDiff))
			return;

		MappingsDiff mDiff = (MappingsDiff) _hDiff;

		MapperContainer mc1 = (MapperContainer) getContent1();
		MapperContainer mc2 = (MapperContainer) getContent2();

		// Frame info is applied before the widths are read, so the widths compared below are the
		// restored ones.
		applyFrameInfo(mc1); // apply the stored frame info of each base holder
		applyFrameInfo(mc2);

		if (mc1 != null && mc2 != null) {
			// Both containers get the larger input width and the larger output width, with a floor
			// of 100. For example, inputs 80 and 140 give 140, and outputs 60 and 90 give 100.
			int w1 = Math.max(mc1.getInputWidth(), mc2.getInputWidth());
			int w2 = Math.max(mc1.getOutputWidth(), mc2.getOutputWidth());

			if (w1 < 100)
				w1 = 100;
			if (w2 < 100)
				w2 = 100;

			mc1.setInputWidth(w1);
			mc1.setOutputWidth(w2);

			mc2.setInputWidth(w1);
			mc2.setOutputWidth(w2);

			// The layer map runs from side-1 layer names to side-2 names, and map2 is its reverse
			// holding only renamed layers. For example, {A→A, B→C} gives map2 {C→B}, while map1
			// keeps both entries.
			Map<String, String> map1 = mDiff.getLayerMap();
			Map<String, String> map2 = new HashMap<String, String>();

			for (Iterator i = map1.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry) i.next();
				String layer1 = (String) entry.getKey();
				String layer2 = (String) entry.getValue();

				if (!layer1.equals(layer2))
					map2.put(layer2, layer1);
			}

			// When no layer was renamed, both synchronizers get a null map instead of an identity
			// map.
			if (map2.size() == 0) // no layer name diff, no layer maps needed
				map1 = map2 = null;

			mc1.setSynchronizer(new MapperContainerSynchronizer(mc2, map1));
			mc2.setSynchronizer(new MapperContainerSynchronizer(mc1, map2));
		}
	}
	private void applyFrameInfo(MapperContainer mc) {
		if (mc != null) {
			mc.applyFrameInfo(mc.getBaseHolder().getFrameInfo());
		}
	}

	/**
	 * Runs inside the superclass constructor call, so subclasses that override it see their own
	 * fields before those fields' initializers have run.
	 */
	protected void init(BaseHolderDiff hDiff) {
		setResizeWeight(0.5);

		FrameContent fc1 = null;
		FrameContent fc2 = null;

		if (hDiff.getBaseHolder1() != null)
			fc1 = hDiff.getBaseHolder1().getContext().getFrameContent();

		if (hDiff.getBaseHolder2() != null)
			fc2 = hDiff.getBaseHolder2().getContext().getFrameContent();

		MyPanel panel1 = new MyPanel(fc1);
		MyPanel panel2 = new MyPanel(fc2);

		// If the left side is empty, the right panel is made active whether or not it has content.
		if (panel1.hasContent())
			panel1.setActive(true);
		else
			panel2.setActive(true);

		setLeftComponent(panel1);
		setRightComponent(panel2);

		setDividerLocation(0.5);

		_hDiff = hDiff;
	}

	public BaseHolderDiff getBaseHolderDiff() {
		return _hDiff;
	}

	/**
	 * The pane reports the diff's newer name as its component name.
	 */
	@Override
	public String getName() {
		return _hDiff.getNewerName();
	}

	/**
	 * Returns the content of the panel at one end of this split; subclasses with nested splits
	 * override it to reach the compared panels.
	 */
	protected FrameContent getContent(boolean bLeft) {
		MyPanel panel = (MyPanel) (bLeft ? getLeftComponent() : getRightComponent());
		return panel.getContent();
	}

	public FrameContent getContent1() {
		return getContent(true);
	}

	public FrameContent getContent2() {
		return getContent(false);
	}

	/**
	 * The left container's flag wins when both sides are mapper containers, so this assumes both
	 * synchronizers are toggled together, as setSyncMapper does.
	 */
	public boolean isSyncMapper() {
		if (getContent1() instanceof MapperContainer)
			return ((MapperContainer) getContent1()).getSynchronizer().isEnabled();

		if (getContent2() instanceof MapperContainer)
			return ((MapperContainer) getContent2()).getSynchronizer().isEnabled();

		return false;
	}

	public void setSyncMapper(boolean b) {
		if (getContent1() instanceof MapperContainer)
			((MapperContainer) getContent1()).getSynchronizer().setEnabled(b);

		if (getContent2() instanceof MapperContainer)
			((MapperContainer) getContent2()).getSynchronizer().setEnabled(b);
	}

	/**
	 * Returns null when no header is in the active colour.
	 */
	public Context getActiveContext() {
		MyPanel panel1 = (MyPanel) getLeftComponent();
		MyPanel panel2 = (MyPanel) getRightComponent();

		if (panel1.isActive())
			return panel1.getContent().getBaseHolder().getContext();

		if (panel2.isActive())
			return panel2.getContent().getBaseHolder().getContext();

		return null;
	}

	/**
	 * Contexts are matched by identity, left first; a context matching neither side leaves both
	 * panels unchanged.
	 */
	public void setActiveContext(Context context) {
		MyPanel panel1 = (MyPanel) getLeftComponent();
		MyPanel panel2 = (MyPanel) getRightComponent();

		if (panel1.getContent() != null && panel1.getContent().getBaseHolder().getContext() == context) { // set left panel active
			panel1.setActive(true);
			panel2.setActive(false);
		} else if (panel2.getContent() != null && panel2.getContent().getBaseHolder().getContext() == context) { // set right panel active
			panel1.setActive(false);
			panel2.setActive(true);
		}
	}

	/**
	 * Restores the even split, for example after the window has been resized.
	 */
	protected void setCorrectDividerLocation() {
		setDividerLocation(0.5);
	}

	// ----------------------------------------

	protected static class MyPanel extends JPanel {
		/**
		 * The header holds the title JLabel as its first child, which setPanelModifiedStatus reads
		 * back by index 0.
		 */
		private JPanel _pnlHead;
		private JComponent _pnlContent;
		private String _headTitle;
		private FrameContent _content;

		public MyPanel(FrameContent fc) {
			this(fc, null);
		}

		/**
		 * A non-null panelName replaces the default title. With no content, the default title is
		 * the no-counterpart label and the centre stays empty.
		 */
		public MyPanel(FrameContent fc, String panelName) {
			super(new BorderLayout());
			_pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
			_pnlHead.setBorder(new EtchedBorder(EtchedBorder.RAISED));
			_pnlContent = null;

			_content = fc;

			if (fc == null) {
				_headTitle = panelName == null ? UI.LABEL_NO_COUNTER_PART : panelName;
			} else {
				_headTitle = panelName == null ? fc.getShortTitle() : panelName;
				_pnlContent = fc.getContentPane();

				// BorderLayout puts a component added without a constraint in the centre, below
				// the header.
				add(_pnlContent);
			}

			_pnlHead.add(new JLabel(_headTitle));
			add(_pnlHead, BorderLayout.NORTH);

			setActive(false);
		}

		public FrameContent getContent() {
			return _content;
		}

		/**
		 * Replaces only the stored reference; the displayed content pane stays the one added in
		 * the constructor.
		 */
		public void setContent(FrameContent content) {
			_content = content;
		}

		public boolean hasContent() {
			return _content != null;
		}

		public boolean isActive() {
			return _pnlHead.getBackground() == ACTIVE_COLOR;
		}

		public void setActive(boolean b) {
			Color c = b ? ACTIVE_COLOR : DEACTIVE_COLOR;
			_pnlHead.setBackground(c);
		}

		/**
		 * Appends " *" to the base title when modified, and rebuilding from _headTitle keeps the
		 * marker from stacking.
		 */
		public void setPanelModifiedStatus(boolean modified) {
			JLabel label = (JLabel) _pnlHead.getComponent(0);
			if (modified) {
				label.setText(String.format("%s *", _headTitle));
			} else {
				label.setText(_headTitle);
			}
		}
	}
}
