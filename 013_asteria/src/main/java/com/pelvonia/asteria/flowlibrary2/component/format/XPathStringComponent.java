package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** <code>XPathString</code> component.
 * 
 */
public class XPathStringComponent extends SimpleComponent {
	public static final String	COMPONENT_NAME = "XPathString";

	@Override
	public String getComponentName() { return COMPONENT_NAME; }

	@Override
	public String getLicenseStr() { return "plan-standard"; }

	private XPathProperty _xpathProp = new XPathProperty("XPath");

	/** Constructor of this class */
	public XPathStringComponent() {
		// Set stream type of input connector (XML)
		this.getInputConnector().setAcceptType(256);
		this.getInputConnector().setAcceptContainer(false);	// can not accept container
		// Set stream type of xml output connector
		this.getOutputConnector().setAcceptType(256);

		// Register all properties
		this.registProperty(_xpathProp);
	}

	/** Override this method to build execution state of this class */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataXML is = (StreamDataXML)this.getInputConnector().getStream();

		XPathUtil xpath = XPathUtil.newInstance();
		// Named flow variables become available as variables inside the expressions.
		xpath.setVariableProvider(context.getNamedVariables());
		XMLFieldDefinition fd = (XMLFieldDefinition)is.getFieldDefinition();
		// Namespace prefixes are only bound when the input stream carries a field definition;
		// otherwise no namespace provider is set.
		if (fd != null)
			xpath.setNamespaceProvider(fd.getNamespaceProvider());

		Document doc = is.getDocument();
		 // calculate the XPath value to the variable
		for (Iterator it=_xpathProp.values().iterator(); it.hasNext(); ) {
			XPathProperty.Entry entry = (XPathProperty.Entry)it.next();
			Value v = entry.value;
			try {
				// The Value stored in the entry is reused on every run: it keeps the type fixed at
				// compile time, and only its content is replaced by the evaluated string converted
				// to that type. A failed conversion or evaluation stops the component with a
				// ComponentException.
				v.setValue(v.getType(), xpath.evalString(doc, entry.expr));
				is.putStreamVariable(entry.name, v);
			} catch (ValueConvertException e) {
				throw new ComponentException(e);
			} catch (ProcessorException e) {
				throw new ComponentException(e);
			}
		}

		// pass through
		this.passStream();

		// mark
		return true;
	}


	/** XPath property,
	 * 	definition of XPath expression execute at runtime. */
	private static class XPathProperty extends CategoryProperty {
		private static final String _A_NAME = "Name";
		private static final String _A_TYPE = "Type";
		private static final String _A_XPATH = "XPath";

		private HashMap _map = new HashMap();

		/** Constructor of this class
		 * @param name name of the property object. */
		public XPathProperty(String name) {
			super(name);
		}

		/** Get number of entries */
		@Override
		public int size() { return _map.size(); }

		/** Get entry names */
		@Override
		public Set keySet() { return _map.keySet(); }

		/** Get values collection */
		public Collection values() { return _map.values(); }

		/** Get isNull state of this property, an property is null mean it contains nothing.
		 * @return true if object is null */
		@Override
		public boolean isNull() {
			// With no entries, execute evaluates nothing and only passes the stream through.
			return _map.size() == 0;
		}

		/** Get value of the named entry
		 * @param name entry name
		 * @return value block, null if entry not found */
		@Override
		public Value getValue(String name) {
			Entry entry = (Entry)_map.get(name);
			if (entry == null) return null;
			return entry.value;
		}

		/** Assign values and definition from the other instance which has same property name.
		 * @param prop the other instance of this object, it should has same property name.
		 * @exception IllegalStateException given object has not the same property name. */
		@Override
		public void assign(Property prop) {
			// Only a property with the same name may be assigned, and it must be an XPathProperty.
			if(!prop.getName().equals(this.getName())) throw new IllegalStateException();
			XPathProperty xp = (XPathProperty)prop;

			// assign entries
			for (Iterator it=xp._map.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry ent = (Map.Entry)it.next();
				// Each Value is copied through the Entry copy constructor, so the two properties
				// never share results. Existing entries with other names are kept and entries with
				// the same name are replaced.
				_map.put(ent.getKey(), new Entry((Entry)ent.getValue()));
			}
		}

		/** Create an new instance from this is, all entries new instance */
		@Override
		public Object clone() {
			XPathProperty ret = (XPathProperty)super.clone();
			// super.clone() would leave the map shared, so a new map with copied entries is built.
			ret._map = new HashMap();
			for (Iterator it=_map.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry ent = (Map.Entry)it.next();
				ret._map.put(ent.getKey(), new Entry((Entry)ent.getValue()));
			}
			return ret;
		}

		/** Compile from XML to create and codify the property object storage from definition block (XML)
		 * @param el XML node of the property definition
		 * @exception CompileException fail to complile to this cat. */
		@Override
		public void compile(org.w3c.dom.Element el) throws CompileException {
			String name = el.getAttribute(_A_NAME);
			// A missing Name attribute reads as an empty string and is rejected.
			if (name.length() == 0)
				throw new CompileException(2039, name);

			String strType = el.getAttribute(_A_TYPE);
			if (strType.length() == 0)
				strType = Value.TYPE_STRING.toString();	// String type is default
			Value.Type type = Value.strToType(strType);
			if (type == null)
				throw new CompileException(2012,
						this.getName(), name, strType);

			String expr = el.getAttribute(_A_XPATH);
			try {
				XPathUtil xpath = XPathUtil.newInstance();
				// The expression syntax is checked here, so an invalid XPath is caught before
				// execution.
				if (!xpath.isValidXPath(expr))	// expression validation
					throw new IllegalStateException();

				// add expression entry
				_map.put(name, new Entry(name, expr, new Value(type)));
			} catch (ProcessorException e) {
				throw new CompileException(2035, getName(), e.getMessage());
			}
		}


		/** Inner class, XPath expression entry block. */
		public static class Entry {
			/** name of the variable */
			public String name;
			/** XPath expression string */
			public String expr;
			/** calculated variable */
			public Value value;

			/** Constructor of this class. */
			public Entry(String name, String expr, Value value) {
				this.name = name;
				this.expr = expr;
				this.value = value;
			}
			/** Constructor of this class. */
			public Entry(Entry entry) {
				this.name = entry.name;
				this.expr = entry.expr;
				// The Value is copied so that evaluating the copy does not overwrite the source
				// entry.
				this.value = new Value(entry.value);
			}
		}
	}	// end of private static class XPathProperty extends CategoryProperty {
}
