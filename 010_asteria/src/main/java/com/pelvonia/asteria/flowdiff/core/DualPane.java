/*
 * Shows the two sides of one child diff in a split pane: flow diffs side by side, mapping diffs
 * one above the other, with create choosing by the diff's type. Each side is a panel with a header
 * strip titled from its frame content, or with a no-counterpart label when that side is missing.
 * One side at a time is marked active through its header color, and getActiveContext and
 * setActiveContext read and move that mark. For a mapping diff, setup must run after the pane is
 * built; it gives both mapper containers the same column widths and links them with synchronizers
 * that setSyncMapper turns on or off.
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EtchedBorder;

public class DualPane extends JSplitPane {
	/**
	 * isActive compares a header's background with ACTIVE_COLOR by reference, so the active state
	 * exists only as this color object.
	 */
	private static Color ACTIVE_COLOR = new Color(153, 255, 153);
	private static Color DEACTIVE_COLOR = new Color(169, 169, 169);

	private BaseHolderDiff _hDiff;

	public static DualPane create(BaseHolderDiff hDiff) {
		if (hDiff instanceof FlowDiff) {
			return new DualPane((FlowDiff) hDiff);
		} else if (hDiff instanceof MappingsDiff) {
			return new DualPane((MappingsDiff) hDiff);
		}

		// Any other diff type, and null, ends in IllegalStateException.
		throw new IllegalStateException();
	}

	public DualPane(FlowDiff fDiff) {
		super(JSplitPane.HORIZONTAL_SPLIT); // Split horizontal
		init(fDiff);
	}

	public DualPane(MappingsDiff mDiff) {
		super(JSplitPane.VERTICAL_SPLIT); // Split vertical
		init(mDiff);
	}

	/**
	 * Does nothing for flow diffs; frame info is applied to each side that exists, but widths and
	 * synchronizers need both sides.
	 */
	public void setup() {
		if (!(_hDiff instanceof MappingsDiff)) {
			return;
		}

		MappingsDiff mDiff = (MappingsDiff) _hDiff;

		MapperContainer mc1 = (MapperContainer) getContent1();
		MapperContainer mc2 = (MapperContainer) getContent2();

		applyFrameInfo(mc1);
		applyFrameInfo(mc2);

		if (mc1 != null && mc2 != null) {

			// Apply same width for synchronizing
			int w1 = Math.max(mc1.getInputWidth(), mc2.getInputWidth());
			int w2 = Math.max(mc1.getOutputWidth(), mc2.getOutputWidth());

			// Example: input widths 80 and 60 give 80, which is raised to the floor of 100; output
			// widths 150 and 120 give 150, which is kept.
			if (w1 < 100) {
				w1 = 100;
			}

			if (w2 < 100) {
				w2 = 100;
			}

			mc1.setInputWidth(w1);
			mc1.setOutputWidth(w2);
			mc2.setInputWidth(w1);
			mc2.setOutputWidth(w2);

			// Setup layer synchronization map
			Map<String, String> map1 = mDiff.getLayerMap();
			// map1 maps side-1 layer names to side-2 names; map2 is its inverse for the other
			// direction but keeps only renamed layers, so {A→A, B→C} gives {C→B}.
			Map<String, String> map2 = new HashMap<String, String>();

			for (Iterator it = map1.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();

				String layer1 = (String) entry.getKey();
				String layer2 = (String) entry.getValue();

				if (!layer1.equals(layer2)) {
					map2.put(layer2, layer1);
				}
			}

			// When no layer was renamed, both synchronizers get a null map instead of a map.
			if (map2.size() == 0) {
				map1 = null;
				map2 = null;
			}

			// Setup synchronizers
			mc1.setSynchronizer(new MapperContainerSynchronizer(mc2, map1));
			mc2.setSynchronizer(new MapperContainerSynchronizer(mc1, map2));
		}
	}

	/**
	 * Lays out the container from the frame info stored in its own holder; a missing side is
	 * skipped.
	 */
	private void applyFrameInfo(MapperContainer mc) {
		if (mc != null) {
			mc.applyFrameInfo(mc.getBaseHolder().getFrameInfo());
		}
	}

	/**
	 * Each side's content comes from its holder's context, and a missing holder gives an empty
	 * side. The first side with content starts active; when neither has content, side 2 is still
	 * marked.
	 */
	private void init(BaseHolderDiff hDiff) {
		setResizeWeight(0.5);

		FrameContent frameContent1 = null;
		FrameContent frameContent2 = null;

		if (hDiff.getBaseHolder1() != null) {
			frameContent1 = hDiff.getBaseHolder1().getContext().getFrameContent();
		}

		if (hDiff.getBaseHolder2() != null) {
			frameContent2 = hDiff.getBaseHolder2().getContext().getFrameContent();
		}

		MyPanel panel1 = new MyPanel(frameContent1);
		MyPanel panel2 = new MyPanel(frameContent2);

		if (panel1.hasContent()) {
			panel1.setActive(true);
		} else {
			panel2.setActive(true);
		}

		setLeftComponent(panel1);
		setRightComponent(panel2);
		setDividerLocation(0.5);

		_hDiff = hDiff;
	}

	public BaseHolderDiff getBaseHolderDiff() {
		return _hDiff;
	}

	/**
	 * Used as the tab title by DualPaneComponent.
	 */
	public String getName() {
		return _hDiff.getNewerName();
	}

	/**
	 * Side 1 is the left or top component and side 2 is the right or bottom one.
	 */
	private FrameContent getContent(boolean bLeft) {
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
	 * Reports side 1's synchronizer when side 1 is a mapper container, otherwise side 2's,
	 * otherwise false; it reads the synchronizer that setup installs.
	 */
	public boolean isSyncMapper() {
		if (getContent1() instanceof MapperContainer) {
			return ((MapperContainer) getContent1()).getSynchronizer().isEnabled();
		} else if (getContent2() instanceof MapperContainer) {
			return ((MapperContainer) getContent2()).getSynchronizer().isEnabled();
		} else {
			return false;
		}
	}

	public void setSyncMapper(boolean sync) {
		if (getContent1() instanceof MapperContainer) {
			((MapperContainer) getContent1()).getSynchronizer().setEnabled(sync);
		}

		if (getContent2() instanceof MapperContainer) {
			((MapperContainer) getContent2()).getSynchronizer().setEnabled(sync);
		}
	}

	/**
	 * Side 1 is checked first, so its context is returned whenever its header is marked.
	 */
	public Context getActiveContext() {
		MyPanel panel1 = (MyPanel) getLeftComponent();
		MyPanel panel2 = (MyPanel) getRightComponent();

		if (panel1.isActive()) {
			return panel1.getContent().getBaseHolder().getContext();
		} else if (panel2.isActive()) {
			return panel2.getContent().getBaseHolder().getContext();
		} else {
			return null;
		}
	}

	/**
	 * A context that matches neither side leaves both marks unchanged.
	 */
	public void setActiveContext(Context context) {
		MyPanel panel1 = (MyPanel) getLeftComponent();
		MyPanel panel2 = (MyPanel) getRightComponent();

		if (panel1.getContent() != null && panel1.getContent().getBaseHolder().getContext() == context) {
			panel1.setActive(true);
			panel2.setActive(false);
		} else if (panel2.getContent() != null && panel2.getContent().getBaseHolder().getContext() == context) {
			panel1.setActive(false);
			panel2.setActive(true);
		}
	}

	/**
	 * A header strip over the side's content pane; each panel starts unmarked, and init then marks
	 * one of them.
	 */
	private static class MyPanel extends JPanel {
		private JPanel _pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		private FrameContent _content;

		public MyPanel(FrameContent content) {
			super(new BorderLayout());

			_pnlHead.setBorder(new EtchedBorder(EtchedBorder.RAISED));

			_content = content;
			if (content == null) {
				_pnlHead.add(new JLabel(UI.LABEL_NO_COUNTER_PART));
			} else {
				_pnlHead.add(new JLabel(content.getShortTitle()));
				add(content.getContentPane());
			}

			add(_pnlHead, BorderLayout.NORTH);

			setActive(false);
		}

		public FrameContent getContent() {
			return _content;
		}

		public boolean hasContent() {
			return _content != null;
		}

		public boolean isActive() {
			return _pnlHead.getBackground() == ACTIVE_COLOR;
		}

		public void setActive(boolean active) {
			Color c = active ? ACTIVE_COLOR : DEACTIVE_COLOR;
			_pnlHead.setBackground(c);
		}
	}
}
