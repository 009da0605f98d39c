/*
 * Pairs each object manager with a palette named after its target name and keeps the pairs in the
 * order they were added. Lookups by palette or target name are linear scans that return the first
 * match or null. getPalettes yields only the palette half of each pair, and its remove() throws.
 * assign copies tab lists from another manager into same-named palettes and skips any palette with
 * no match.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class PaletteManager {
/**
 * Each element is a Pair whose first is a BaseObjectManager and whose second is its Palette.
 */
private ArrayList _list = new ArrayList();
private File _file = null;


	public File getFile()
	{
		return _file;
	}
	
	public void setFile(File file)
	{
		_file = file;
	}

	public void addObjectManager(BaseObjectManager manager)
	{
		// Naming the palette after the target name is what lets
		// getObjectManager(palette.getName()) find its manager again.
		_list.add(new Pair(manager, new Palette(manager.getTargetName())));
	}

	public Palette getPalette(String name)
	{
		for (int i = 0; i < _list.size(); i++) {
			Pair p = (Pair) _list.get(i);
			Palette palette = (Palette) p.second;
			if (palette.getName().equals(name))
				return palette;
		}
		return null;
	}
	
	public BaseObjectManager getObjectManager(String name)
	{
		for (int i = 0; i < _list.size(); i++) {
			Pair p = (Pair) _list.get(i);
			BaseObjectManager m = (BaseObjectManager) p.first;
			if (m.getTargetName().equals(name))
				return m;
		}
		return null;
	}

	public Iterator getPalettes()
	{
		return new Iterator() {
			private Iterator _it = _list.iterator();
			@Override
			public boolean hasNext() {
				return _it.hasNext();
			}
			@Override
			public Object next() {
				Pair p = (Pair) _it.next();
				return p.second;
			}
			@Override
			public void remove() {
				// 未実装
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * Empties the tabs of each palette but keeps the manager-palette pairs.
	 */
	public void clear()
	{
		for (Iterator it = getPalettes(); it.hasNext();) {
			Palette p = (Palette) it.next();
			p.clear();
		}
	}
	
	/**
	 * Returns null when no manager has that target; otherwise it returns whatever that manager's
	 * getMetaData gives.
	 */
	public BaseObjectMetaData getMetaData(String target, String name)
	{
		for (int i = 0; i < _list.size(); i++) {
			Pair p = (Pair) _list.get(i);
			BaseObjectManager manager = (BaseObjectManager) p.first;
			if (manager.getTargetName().equals(target))
				return manager.getMetaData(name);
		}
		return null;
	}

	/**
	 * A palette in pm with no same-named palette here is ignored.
	 */
	public void assign(PaletteManager pm) {
		for (Iterator it = pm.getPalettes(); it.hasNext();) {
			Palette p = (Palette) it.next();
			Palette p2 = getPalette(p.getName());
			if (p2 != null)
				p2.assign(p);
		}
	}
}
