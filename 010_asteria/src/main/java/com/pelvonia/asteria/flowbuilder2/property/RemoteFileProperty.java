/*
 * Extends a string property with file-chooser settings read from an XML element: setup() picks a
 * JFileChooser selection mode and builds a list of extension filters, which callers read through
 * getFileSelectionMode() and getFilterList(). Each instance registers itself as a listener for its
 * own changes, and clone() does the same for the copy.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.property.editor.RemoteFilePropertyEditor;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.util.MetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RemoteFileProperty
	extends StringProperty
	implements MetaData, PropertyChangeListener
{
	static public final String			PROPERTY_TYPE = "remoteFile";
	public String			getType()
	{
		return PROPERTY_TYPE;
	}

	static private final String	A_SELECTION_MODE = "selectionMode";
	static private final String	A_DESCRIPTION = "description";
	static private final String	A_EXTENSIONS = "extensions";
	static private final String	E_FILTER = "Filter";

	static
	{
		// Runs once when the class loads, so the editor for the "remoteFile" type is registered
		// before any instance exists.
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE,RemoteFilePropertyEditor.class);
	}

	/**
	 * Matching is exact and case-sensitive; any other text, such as "directories_only", falls back
	 * to FILES_ONLY.
	 */
	static private int strToSelectionMode(String str)
	{
		if(str.equals("DIRECTORIES_ONLY"))
			return JFileChooser.DIRECTORIES_ONLY;
		if(str.equals("FILES_AND_DIRECTORIES"))
			return JFileChooser.FILES_AND_DIRECTORIES;
		return JFileChooser.FILES_ONLY;
	}

	private int							_selectionMode = JFileChooser.FILES_ONLY;
	/**
	 * Stays null until setup() finds a Filter child, so callers of getFilterList() must handle
	 * null rather than an empty list.
	 */
	private List						_filterList = null;

	public RemoteFileProperty(PropertyHolder owner,String name)
	{
		super(owner,name);
		this.addPropertyChangeListener(this);
	}

	public RemoteFileProperty(String name)
	{
		super(name);
		this.addPropertyChangeListener(this);
	}

	public int getFileSelectionMode()
	{
		return _selectionMode;
	}

	public List getFilterList()
	{
		return _filterList;
	}

	public void setup(Element el)
	{
		Element elFilter;
		String desc;
		String extensions;

		// Without the attribute, the current mode (FILES_ONLY by default) is kept.
		if(el.getAttributeNode(A_SELECTION_MODE) != null)
		{
			_selectionMode = strToSelectionMode(el.getAttribute(A_SELECTION_MODE));
		}

		// Only direct element children named Filter are read; text, comments and other elements
		// are skipped.
		for(Node node = el.getFirstChild();node != null;node = node.getNextSibling())
		{
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if(!node.getLocalName().equals(E_FILTER))
				continue;

			elFilter = (Element) node;
			desc = elFilter.getAttribute(A_DESCRIPTION);
			extensions = elFilter.getAttribute(A_EXTENSIONS);

			// Each call appends, so running setup() twice on the same element lists every filter
			// twice.
			if(_filterList == null)
				_filterList = new ArrayList();
			_filterList.add(new Filter(desc,extensions));
		}
	}

	public void propertyChanged(PropertyChangeEvent event)
	{
		PathResolverProperty resolver = BaseUtil.getRelatedPathResolver(getOwner(),getName());
		if(resolver == null)
			return;

		String filepath = (String) event.getNewValue();
		if(filepath == null)
			return;
		if(filepath.length() == 0)
			return;

	}

	public void propertyChanging(PropertyChangeEvent event)
		throws PropertyChangeVetoException
	{
		return;
	}

	public Object clone()
	{
		RemoteFileProperty ret = (RemoteFileProperty) super.clone();
		// Makes the copy listen to its own changes, as the constructors do for a new instance.
		ret.addPropertyChangeListener(ret);
		return ret;
	}

	static private class Filter
		extends FileFilter
	{
		private String		_description;
		private String[]	_extensions;

		/**
		 * Splits the extensions on semicolons and lowercases them, e.g. "TXT;.csv" gives {"txt",
		 * ".csv"}.
		 */
		public Filter(String desc,String exts)
		{
			_description = desc;
			StringTokenizer st = new StringTokenizer(exts,";");
			_extensions = new String[st.countTokens()];
			for(int i=0;st.hasMoreTokens();i++)
			{
				_extensions[i] = st.nextToken().toLowerCase();
			}
		}

		public String getDescription()
		{
			return _description;
		}

		/**
		 * Directories always pass; a file passes when its lowercased name ends with any stored
		 * extension, so "Report.TXT" matches "txt".
		 */
		public boolean accept(File f)
		{
			if(f.isDirectory()) return true;
			String s = f.getName().toLowerCase();
			for(int i=0;i<_extensions.length;i++)
			{
				if(s.endsWith(_extensions[i])) return true;
			}
			return false;
		}
	}
}
