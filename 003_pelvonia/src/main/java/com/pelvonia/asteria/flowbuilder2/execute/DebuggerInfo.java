/*
 * Tracks the state of a step-through run of a flow: the component running now, the one to run
 * next, and each link that has been passed, with a count per link. The first time a link is
 * recorded, LinkInfo keeps the link's original LinkLine and gives the link a clone, so drawing
 * code can restyle the clone while revertAllLink puts a fresh copy of the original back and zeroes
 * the count. init clears all of this between runs. Configuration is a static holder of colors and
 * line widths read from UIProfile, with fallbacks for missing keys. Its fields stay null or zero
 * until init or reload has run.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.line.LinkLine;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class DebuggerInfo {

	private Component _currentComponent = null;
	private Component _nextComponent = null;

	private final List<LinkInfo> _allPassedLinkInfoList = new ArrayList<LinkInfo>();
	/**
	 * Holds the list reference exactly as passed to setCurrentPassedLinks, separate from the
	 * accumulated list above; null until set and again after init.
	 */
	private List<LinkInfo> _currentLinkInfoList = null;

	public DebuggerInfo() {
		init();
	}

	/**
	 * The accumulated list is final, so it is cleared in place rather than replaced; the
	 * constructor relies on this method for the starting state.
	 */
	public void init() {
		_currentComponent = null;
		_nextComponent = null;
		_allPassedLinkInfoList.clear();
		_currentLinkInfoList = null;
	}

	public Component getCurrentComponent() {
		return _currentComponent;
	}

	public Component getNextComponent() {
		return _nextComponent;
	}

	/**
	 * Returns the value it replaces, so a caller can move the old current component elsewhere in
	 * one step; setNextComponent works the same way.
	 */
	public Component setCurrentComponent(Component current) {
		Component tmp = _currentComponent;
		_currentComponent = current;
		return tmp;
	}

	public Component setNextComponent(Component next) {
		Component tmp = _nextComponent;
		_nextComponent = next;
		return tmp;
	}

	/**
	 * An existing entry is found through getLink and its count is overwritten, not added to, so
	 * the caller passes the running total: addPassedLink(a, 1) then addPassedLink(a, 3) leaves one
	 * entry with count 3. Only a new entry swaps a cloned line into the link.
	 */
	public LinkInfo addPassedLink(Link link, long count) {
		LinkInfo linkInfo = getLink(link);

		if (linkInfo == null) {
			linkInfo = new LinkInfo(link, count);
			_allPassedLinkInfoList.add(linkInfo);
		} else {
			linkInfo.setCount(count);
		}
		return linkInfo;
	}

	public void setCurrentPassedLinks(List<LinkInfo> linkList) {
		_currentLinkInfoList = linkList;
	}

	/**
	 * Matches by link name rather than by object identity, so two Link objects with the same name
	 * share one entry; a linear scan that returns null when there is no match.
	 */
	public LinkInfo getLink(Link link) {
		for (LinkInfo linkInfo: _allPassedLinkInfoList) {
			if (linkInfo.getLink().getName().equals(link.getName())) {
				return linkInfo;
			}
		}
		return null;
	}

	public List<LinkInfo> getCurrentPassedLink() {
		return _currentLinkInfoList;
	}

	/**
	 * Entries stay in the list after reverting; only init removes them.
	 */
	public void revertAllLink() {
		for (LinkInfo info: _allPassedLinkInfoList) {
			info.revert();
		}
	}

	public static class LinkInfo {

		private Link      _link;
		private LinkLine  _originalLinkLine;
		private long      _count;

		/**
		 * Constructing a LinkInfo changes the link itself: it installs a clone of the line and
		 * keeps the original untouched for later reverts.
		 */
		public LinkInfo(Link link, long count) {
			_link = link;
			_originalLinkLine = link.getLinkLine();

			_link.setLinkLine((LinkLine) _originalLinkLine.clone());

			_count = count;
		}

		public Link getLink() {
			return _link;
		}

		public long getCount() {
			return _count;
		}

		public void setCount(Long count) {
			_count = count;
		}

		/**
		 * Installs a new clone rather than the saved original, so the original is never exposed to
		 * restyling and can be reverted to any number of times.
		 */
		public void revert() {
			_link.setLinkLine((LinkLine) _originalLinkLine.clone());
			_count = 0;
		}
	}

	public static class Configuration {

		private static Color _currentComponentBorderColor;
		private static Color _nextComponentBorderColor;
		private static Color _finishComponentBorderColor;

		private static Color _trailColor;
		private static Color _currentTrailColor;

		private static Color _loopCountColor;

		private static float _lineInitialWidth;
		private static float _lineStepWidth;
		private static float _lineMaxWidth;

		private Configuration() {
			init();
		}

		/**
		 * Each color falls back to the given default when strToColor cannot use the profile
		 * string; widths are parsed with Float.valueOf from the profile value, or from the default
		 * string when the key is missing.
		 */
		public static void init() {
			_currentComponentBorderColor = ParserUtil.strToColor(UIProfile.getInstance().getString("Debugger.current.component.border.color"), Color.red);
			_nextComponentBorderColor = ParserUtil.strToColor(UIProfile.getInstance().getString("Debugger.next.component.border.color"), Color.blue);
			_finishComponentBorderColor = ParserUtil.strToColor(UIProfile.getInstance().getString("Debugger.finish.component.border.color"), new Color(0, 102, 51));

			_trailColor = ParserUtil.strToColor(UIProfile.getInstance().getString("Debugger.trail.color"), new Color(255, 102, 255));
			_currentTrailColor = ParserUtil.strToColor(UIProfile.getInstance().getString("Debugger.current.trail.color"), Color.red);

			_loopCountColor = ParserUtil.strToColor(UIProfile.getInstance().getString("Debugger.loop.count.color"), Color.white);

			_lineInitialWidth = Float.valueOf(UIProfile.getInstance().getString("Debugger.line.initial.width", "1.2"));
			_lineStepWidth = Float.valueOf(UIProfile.getInstance().getString("Debugger.line.step.width", "2"));
			_lineMaxWidth = Float.valueOf(UIProfile.getInstance().getString("Debugger.line.max.width", "5"));
		}

		/**
		 * Calls UIProfile.clear() before init, so every field is read again from the profile.
		 */
		public static void reload() {
			UIProfile.clear();
			init();
		}

		public static Color getCurrentComponentBorderColor() {
			return _currentComponentBorderColor;
		}

		public static Color getNextComponentBorderColor() {
			return _nextComponentBorderColor;
		}

		public static Color getFinishComponentBorderColor() {
			return _finishComponentBorderColor;
		}

		public static Color getTrailColor() {
			return _trailColor;
		}

		public static Color getCurrentTrailColor() {
			return _currentTrailColor;
		}

		public static Color getLoopCountColor() {
			return _loopCountColor;
		}

		public static float getLineInitialWidth() {
			return _lineInitialWidth;
		}

		public static float getLineStepWidth() {
			return _lineStepWidth;
		}

		public static float getLineMaxWidth() {
			return _lineMaxWidth;
		}
	}
}
