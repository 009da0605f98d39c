package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowengine2.storage.ComponentManager;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.MapableIterator;
import com.pelvonia.asteria.value.VariableList;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Velocity wrapper class for project, and component properties.
 * Propertes are accessed through the standard dot notation, for example,
 * ${component.Name}. Properties and streams will vary depending on
 * the context in which they are used.
 *
 * @see VelocityStream
 */
public class VelocityComponent {
	private Component _component;
	/**
	 * Fixed at construction. setComponent replaces the component but keeps this count.
	 */
	private int       _loopStatus;
	
	/**
	 * Constructs a velocity component proxy for the specified
	 * component.
	 */
	public VelocityComponent(Component c) {
		this(c, 0);
	}
	
	/**
	 * Constructs a velocity component proxy for the specified
	 * component.
         *
         * @param c The component
         * @param loopStatus The iterator loop count.
	 */
	public VelocityComponent(Component c, int loopStatus) {
		_component = c;
		_loopStatus = loopStatus;
	}
	
	/**
	 * Gets the owner name of the project containing the component.
	 */
	public String getOwnerName() {
		return _component.getOwnerFlow().getOwnerProject().getOwnerName();
	}

	/**
	 * Gets the name of the project containing the component.
	 */
	public String getProjectName() {
		return _component.getOwnerFlow().getOwnerProject().getName();
	}

	/**
	 * Gets the name of the flow containing the component.
	 */
	public String getFlowName() {
		return _component.getOwnerFlow().getName();
	}

	/**
	 * Gets the component type name.
	 */
	public String getComponentName() {
		return _component.getComponentName();
	}

	/**
	 * Gets the component name.
	 */
	public String getName() {
		return _component.getName();
	}

	/**
	 * Gets the full name of the component.
	 */
	public String getFullName() {
		return _component.getFullName();
	}

	/**
	 * Gets the underlying Component object.
	 */
	public Component getComponent() {
		return _component;
	}
	
	/**
	 * Sets the underlying Component.
	 */
	public void setComponent(Component c) {
		_component = c;
	}
	
	/**
	 * Gets a runtime component property by name.
	 *
	 * @return the value of a value property, the property object itself
	 *  otherwise, or <code>null</code> if the property does not exist.
	 */
	public Object get(String name) {
                // Convert the name to its real name
                ComponentManager cm = FlowEngine.getComponentManager();
                // The name used in the template is translated by the component manager, keyed by
                // component type, before the lookup.
                name = cm.getPropertyRealName(_component.getComponentName(), name);

		Property prop = _component.getProperty(name);
		if ( prop == null )
			return null;
		// Value properties are unwrapped to their Value. Any other property, such as a category
		// property, is returned as the Property object itself.
		if ( prop instanceof ValueProperty )
			return ((ValueProperty)prop).getValue();
		return prop;
	}	

	/**
	 * Gets the iterator loop count.
	 * 
	 * @return The loop count.
	 */
	public int getLoopStatus() {
		return _loopStatus;
	}
	
	/**
	 * Gets an iterator over all the output streams of the current state.
	 * 
	 * @return A collection of streams.
	 * @throws StreamException if one of the streams could not be retrieved
	 */
	public Collection<VelocityStream> streams() throws StreamException {
		// The streams are collected when this is called, so a StreamException is raised here, not
		// during iteration.
		return new StreamCollection();
	}

	/**
	 * Gets an iterator over all the component properties.
	 * 
	 * @return A collection of properties.
	 */
	public Collection<Property> properties() {
		// true includes category properties. simpleProperties passes false to leave them out.
		return new PropertyCollection(true);
	}

	/**
	 * Gets an iterator over all simple properties of the component.
	 * 
	 * @return A collection of properties.
	 */
	public Collection<Property> simpleProperties() {
		return new PropertyCollection(false);
	}

	/**
	 * Gets an iterator over all category properties owned by the component.
	 * 
	 * @return A collection of properties.
	 */
	public Collection<VelocityCategoryProperty> categoryProperties() {
		return new CategoryPropertyCollection();
	}

	/**
	 * Returns the component names and its properties, one per line.
	 */
	public String toString() {
		// Example output: "ComponentName:T\nName:N\np1:v1\n", with one line per property in index
		// order.
		StringBuilder buf = new StringBuilder(256);
		buf.append("ComponentName:").append(_component.getComponentName()).append('\n');
		buf.append("Name:").append(_component.getName()).append('\n');
		for( int i = 0; i < _component.getPropertyCount(); i++ ) {
			Property prop = _component.getProperty(i);
			buf.append(prop.getName()).append(':').append(prop.toString()).append('\n');
		}
		return buf.toString();
	}

	//================ Private classes

	private class StreamCollection extends AbstractCollection<VelocityStream> {
		private ArrayList<VelocityStream> _list = new ArrayList<VelocityStream>();
		
		public StreamCollection() throws StreamException {
			// An end component exposes only its midterm stream. Other components expose the
			// streams of the exit for their current state: the default connector first, then the
			// sub-connectors in iterator order.
			if ( _component.isEndComponent() ) {
				_list.add(new VelocityStream(((EndComponent)_component).getMidtermStream()));
			}
			else {
				ComponentExit exit = _component.getComponentExit(_component.getState());
				StreamDataObject os = exit.getDefaultConnector().getStream();
				_list.add(new VelocityStream(os));
				Iterator<Connector> it = exit.subConnectors();
				while ( it.hasNext() ) {
					// Every sub-connector is cast to OutputConnector, and any other type throws
					// ClassCastException.
					OutputConnector con = (OutputConnector)it.next();
					os = con.getStream();
					_list.add(new VelocityStream(os));
				}
			}
		}
		
		public int size() {
			return _list.size();
		}
		
		public Iterator<VelocityStream> iterator() {
			return _list.iterator();
		}
	}
			
	private class PropertyCollection extends AbstractCollection<Property> {
		/**
		 * Capacity is the total property count, which is an upper bound on what is added.
		 */
		private ArrayList<Property> _list = new ArrayList<Property>(_component.getPropertyCount());
		
		public PropertyCollection(boolean bAll) {
			for( int i = 0; i < _component.getPropertyCount(); i++ ) {
				Property prop = _component.getProperty(i);
				if ( bAll || !(prop instanceof CategoryProperty) )
					_list.add(prop);
			}
		}
		
		public int size() {
			return _list.size();
		}
		
		public Iterator<Property> iterator() {
			return _list.iterator();
		}
	}
	
	private class CategoryPropertyCollection extends AbstractCollection<VelocityCategoryProperty> {
		private ArrayList<VelocityCategoryProperty> _list = new ArrayList<VelocityCategoryProperty>(_component.getPropertyCount());
		
		public CategoryPropertyCollection() {
			for( int i = 0; i < _component.getPropertyCount(); i++ ) {
				Property prop = _component.getProperty(i);
				if ( prop instanceof CategoryProperty )
					_list.add(new VelocityCategoryProperty((CategoryProperty)prop));
			}
		}
		
		public int size() {
			return _list.size();
		}
		
		public Iterator<VelocityCategoryProperty> iterator() {
			return _list.iterator();
		}
	}
		
	//================ Inner class
	
	/**
	 * A proxy for the CategoryProperty object, used for iteration through
	 * the properties of the CategoryProperty object
	 */
	public class VelocityCategoryProperty extends AbstractCollection<MapableIterator.Entry> {
		/**
		 * Non-static inner class, so an instance belongs to an enclosing VelocityComponent.
		 */
		private CategoryProperty _property;
		
		public VelocityCategoryProperty(CategoryProperty property) {
			_property = property;
		}

		/**
		 * Gets the property name.
		 * 
		 * @return The property name.
		 */
		public String getName() {			
			return _property.getName();
		}
		
		/**
		 * Returns the string representation of the underlying property.
		 * 
		 * @return value of this object.
		 */
		public String toString() {		
			return _property.toString();				
		}
	
		/**
		 * Returns the number of category items.
		 * @return the number of category items in this category property.
		 */
		public int size() {
			// Reads the live property, while iterator() works from a copy made at the time of the
			// call.
			return _property.size();
		}
	
		public Iterator<MapableIterator.Entry> iterator() {
			// Builds a new VariableList on each call. Later changes to the property do not reach
			// an iterator that already exists.
			VariableList vl = new VariableList();
			Iterator<String> it = _property.keySet().iterator();
			while ( it.hasNext() ) {
				String key = it.next();
				vl.putValue(key, _property.getValue(key));
			}
			return new MapableIterator(vl);
		}


	}
	
}
