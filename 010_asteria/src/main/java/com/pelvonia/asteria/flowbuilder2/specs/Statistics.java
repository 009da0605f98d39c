/*
 * Collects statistics over projects and function libraries: each add call stores one BinderInfo
 * summary per binder and tallies how often each component and function kind occurs. Components in
 * a project's flows are counted into the component map. Any function held in an object's Mappings
 * attribute is counted into the function map, as are the functions inside each composite function
 * of a library. Counts are keyed by object name and build up across all add calls on one instance.
 * The getters return new sorted copies, binders by file size and object kinds by count, both
 * largest first.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.repository.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Statistics 
{
	/**
	 * Summaries kept in the order they were added; only the getters sort them.
	 */
	private List<BinderInfo> _projectList = new ArrayList<BinderInfo>();
	private List<BinderInfo> _funclibList = new ArrayList<BinderInfo>();
	/**
	 * Keyed by getObjectName; each value keeps the display name and icon of the first object seen
	 * under that name.
	 */
	private Map<String, ObjectCount> _componentMap = new HashMap<String, ObjectCount>();
	private Map<String, ObjectCount> _functionMap = new HashMap<String, ObjectCount>();

	/**
	 * Counts obj under its object name in the given map, then counts every function in obj's
	 * Mappings attribute in _functionMap, whichever map obj itself went to. A new name starts at 1
	 * through the ObjectCount constructor, so a name seen three times ends at 3.
	 */
	private void process(BaseObject obj
					   , Map<String, ObjectCount> map
					   )
	{
		String name = obj.getObjectName();
		ObjectCount count = map.get(name);
		if(count == null)
			map.put(name, new ObjectCount(obj.getMetaData().getDisplayName()
										, obj.getMetaData().getDefaultIcon()
										));
		else
			count.inc();

		{
			// Objects without a Mappings attribute add nothing more; the recursion also runs for
			// each function, so mappings held by those functions are followed the same way.
			Mappings mappings = (Mappings) obj.getAttribute(Mappings.KEY);
			if(mappings != null)
			{
				Iterator it = mappings.objects();
				while(it.hasNext())
				{
					Function f = (Function) it.next();
					process(f, _functionMap);
				}
			}
		}
	}

	public List<BinderInfo> getProjectList()
	{
		// Copies before sorting so the stored list keeps its insertion order.
		List<BinderInfo> ret = new ArrayList<BinderInfo>(_projectList);
		Collections.sort(ret);
		return ret;
	}

	public List<BinderInfo> getFunctionLibList()
	{
		List<BinderInfo> ret = new ArrayList<BinderInfo>(_funclibList);
		Collections.sort(ret);
		return ret;
	}

	public List<ObjectCount> getComponentList()
	{
		// HashMap values have no defined order, so sorting gives the only order; kinds with equal
		// counts come out in no fixed order.
		List<ObjectCount> ret = new ArrayList<ObjectCount>(_componentMap.values());
		Collections.sort(ret);
		return ret;
	}

	public List<ObjectCount> getFunctionList()
	{
		List<ObjectCount> ret = new ArrayList<ObjectCount>(_functionMap.values());
		Collections.sort(ret);
		return ret;
	}

	public void add(Project project, FileInfo file)
	{
		// Every call appends, so adding the same project twice lists it twice and doubles its
		// component and function counts.
		_projectList.add(new BinderInfo(project, file));
		for(int i = 0; i < project.getFlowCount(); i++)
		{
			Flow flow = project.getFlow(i);

			Iterator it = flow.objects();
			while(it.hasNext())
			{
				Component c = (Component) it.next();
				process(c, _componentMap);
			}
		}
	}

	public void add(FunctionLib lib, FileInfo file)
	{
		// Each composite function's contained functions are counted, but the composite function
		// itself is not.
		_funclibList.add(new BinderInfo(lib, file));
		for(int i = 0; i < lib.getFunctionCount(); i++)
		{
			CompositeFunction func = lib.getFunction(i);
			Iterator it = func.objects();
			while(it.hasNext())
			{
				Function f = (Function) it.next();
				process(f, _functionMap);
			}
		}
	}

	/**
	 * Per-binder summary: name, path, file size and a list with one FlowInfo per flow or one
	 * MappingInfo per composite function, which the count methods sum over.
	 */
	public static class BinderInfo implements Comparable<BinderInfo>
	{
		private String _name;
		private String _filepath;
		private int _filesize;
		private List _list = new ArrayList();

		private BinderInfo(Project project, FileInfo file)
		{
			init(project, file);
			for(int i = 0; i < project.getFlowCount(); i++)
			{
				Flow flow = project.getFlow(i);
				_list.add(new FlowInfo(flow));
			}
		}
		/**
		 * For a library each entry is a plain MappingInfo holding the composite function's object
		 * count as functions and link count as mappings.
		 */
		private BinderInfo(FunctionLib lib, FileInfo file)
		{
			init(lib, file);
			for(int i = 0; i < lib.getFunctionCount(); i++)
			{
				CompositeFunction func = lib.getFunction(i);
				MappingInfo info = new MappingInfo(func.getName());
				info._functionCount = func.getObjectCount();
				info._mappingCount = func.getLinkCount();
				_list.add(info);
			}
		}

		/**
		 * File size stays 0 when no FileInfo is given; the long length is narrowed to int.
		 */
		private void init(Binder b, FileInfo f)
		{
			_name = b.getName();
			_filepath = b.getFilePath();
			if(f != null)
				_filesize = (int) f.length();
		}

		public String getName()
		{
			return _name;
		}
		public String getFilePath()
		{
			return _filepath;
		}
		public int getFileSize()
		{
			return _filesize;
		}

		public int getHolderCount()
		{
			return _list.size();
		}
		/**
		 * Only FlowInfo entries contribute, so a function-library summary reports 0 here, as it
		 * does from getMapperCount and getLinkCount.
		 */
		public int getComponentCount()
		{
			int ret = 0;
			for(int i = 0; i < _list.size(); i++)
			{
				Object o = _list.get(i);
				if(o instanceof FlowInfo)
					ret += ((FlowInfo) o).getComponentCount();
			}
			return ret;
		}
		public int getMapperCount()
		{
			int ret = 0;
			for(int i = 0; i < _list.size(); i++)
			{
				Object o = _list.get(i);
				if(o instanceof FlowInfo)
					ret += ((FlowInfo) o).getMapperCount();
			}
			return ret;
		}
		public int getLinkCount()
		{
			int ret = 0;
			for(int i = 0; i < _list.size(); i++)
			{
				Object o = _list.get(i);
				if(o instanceof FlowInfo)
					ret += ((FlowInfo) o).getLinkCount();
			}
			return ret;
		}
		/**
		 * Every entry is a MappingInfo, since FlowInfo extends it, so this and getFunctionCount
		 * work for project and library summaries alike.
		 */
		public int getMappingCount()
		{
			int ret = 0;
			for(int i = 0; i < _list.size(); i++)
			{
				MappingInfo info = (MappingInfo) _list.get(i);
				ret += info.getMappingCount();
			}
			return ret;
		}
		public int getFunctionCount()
		{
			int ret = 0;
			for(int i = 0; i < _list.size(); i++)
			{
				MappingInfo info = (MappingInfo) _list.get(i);
				ret += info.getFunctionCount();
			}
			return ret;
		}

		/**
		 * Returns the stored list itself, not a copy.
		 */
		public List getList()
		{
			return _list;
		}

		/**
		 * Larger files sort first: a 100-byte binder compared with a 300-byte one gives 300 - 100
		 * = 200, so the 300-byte one comes before it.
		 */
		public int compareTo(BinderInfo n)
		{
			return n._filesize - _filesize;
		}
	}

	public static class MappingInfo
	{
		private String _name;
		/**
		 * Protected so FlowInfo can add its per-component totals to them in its constructor.
		 */
		protected int _functionCount;
		protected int _mappingCount;

		private MappingInfo(String name)
		{
			_name = name;
		}

		public String getName()
		{
			return _name;
		}
		public int getFunctionCount()
		{
			return _functionCount;
		}
		public int getMappingCount()
		{
			return _mappingCount;
		}
	}

	public static class FlowInfo extends MappingInfo
	{
		private int _mapperCount;
		private int _componentCount;
		private int _linkCount;

		/**
		 * Component and link counts come from the flow. Function and mapping counts are summed
		 * over the components that have a Mappings attribute, and each such component adds one to
		 * _mapperCount. Two mapped components with 3 and 4 functions give a mapper count of 2 and
		 * a function count of 7.
		 */
		private FlowInfo(Flow flow)
		{
			super(flow.getName());

			_componentCount = flow.getObjectCount();
			_linkCount = flow.getLinkCount();

			{
				Iterator it = flow.objects();
				while(it.hasNext())
				{
					Component c = (Component) it.next();
					Mappings mappings = (Mappings) c.getAttribute(Mappings.KEY);
					if(mappings != null)
					{
						_mapperCount++;
						_functionCount += mappings.getObjectCount();
						_mappingCount += mappings.getLinkCount();
					}
				}
			}
		}

		public int getMapperCount()
		{
			return _mapperCount;
		}
		public int getComponentCount()
		{
			return _componentCount;
		}
		public int getLinkCount()
		{
			return _linkCount;
		}
	}

	public static class ObjectCount implements Comparable<ObjectCount>
	{
		private String _name;
		private String _icon;
		private int _count;

		/**
		 * Starts at 1 because the instance is created on the first occurrence of a name.
		 */
		public ObjectCount(String name, String icon)
		{
			_name = name;
			_icon = icon;
			_count = 1;
		}

		public String getName()
		{
			return _name;
		}
		public String getIcon()
		{
			return _icon;
		}
		public int getCount()
		{
			return _count;
		}

		private void inc()
		{
			_count++;
		}

		/**
		 * Higher counts sort first, the same way as BinderInfo.compareTo.
		 */
		public int compareTo(ObjectCount n)
		{
			return n._count - _count;
		}
	}
}
