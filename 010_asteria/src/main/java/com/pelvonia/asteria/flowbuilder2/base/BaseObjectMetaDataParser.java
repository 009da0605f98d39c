package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectListener;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.plugin.CommonMark;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.util.MetaData;

import javax.swing.Action;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base class of the parser to generate the BaseObjectMetaData object
 * 
 * The format for MetaData is as follows:
 * <pre>
 *	&lt;Object name="{name}"
 *         toolTip="{tool tip string}"
 *         displayName="{display title}"
 *         category="{category name}"
 *         palette="{whether showing this object on the palette panel}"
 *         requiredLicense="{required license name to use this object}"
 *         ignoreByGetPrev="{whether skipped from index of getPrevious}"
 *	       icon="{an icon file's path}"&gt;
 *
 *    # processPropertyElement is called when found the Property element.
 *	&lt;Property name="{property title}"
 *        factory="{a class name of property factory to generate the property}"
 *        ... /&gt;
 *    # Other elements are processed in processObjectChildElement.
 *
 *    # processCategoryElement is called when found the Category element.
 * 	 &lt;Category name="{category name}" ... /&gt;
 *
 *    # processAdditionalProperty is called when found the AdditionalProp element.
 *	&lt;AdditionalProp class="{additional property class name}"
 *			 	      name="{property name}"&gt;
 *	    {definition for the property}
 *	&lt;/AdditionalProp&gt;
 *
 *    # processClass is called when found the Class element.
 *	&lt;Class&gt;{object class name}&lt;/Class&gt;
 *
 *    # processListener is called when found the Listener element.
 *	&lt;Listener common="{whether this is common listener}"
 *              class="{listener class name}"&gt;
 *		{listener definition}
 *	&lt;/Listener&gt;
 *
 *    # processPropertyListener is called when found the PropertyListener element.
 *	&lt;PropertyListener common="{whether this is common listener}"
 *                      class="{listener class name}"
 * 			            target="{target property name which this listener watches}"&gt;
 *		{listener definition}
 *	&lt;/PropertyListener&gt;
 *
 *     # processResource is called when found the Resource element.
 * 	 &lt;Resource key="{key}"&gt;{value}&lt;/Resource&gt;
 *
 *     # processDnDHandler is called when found the DnDHandler element.
 * 	 &lt;DnDHandler class="{handler class name}"&gt;
 *       {handler definition}
 *   &lt;/DnDHandler&gt;
 *
 *     # processAddMenu is called when found the AddMenu element.
 * 	 &lt;AddMenu target="{menu name}" class="{action class name}"/&gt;
 * &lt;/Object&gt;
 * </pre>
 */
public abstract class BaseObjectMetaDataParser extends ParserBase
										       implements DefinitionConstants {

	protected static final BuilderInfo MF = BuilderInfo.getInstance();

	private PropertyFactory _propFactory;

	/**
	 * Creates a parser.
	 * 
	 * @param pfactory a parser for properties
	 */
	public BaseObjectMetaDataParser(PropertyFactory pfactory) {
		super("http://www.pelvonia.com/asteria/flowengine/definition");
		_propFactory = pfactory;
	}

	/**
	 * Returns the property parser.
	 * @return  the property parser
	 */
	public PropertyFactory getPropertyFactory() {
		return _propFactory;
	}

	/**
	 * Parses the object element and obtains meta data.
	 * @param el a meta data containing element
	 * @return  meta data for object
	 * @throws ParseException  when failed one of to process definition 
	 */
	public abstract BaseObjectMetaData parse(Element el) throws ParseException;

	/**
	 * Processed the object element.
	 * @param meta a meta data
	 * @param el a meta data containing element
	 * @throws ParseException  when the name attribute is empty
	 */
	protected void processObjectElement(BaseObjectMetaData meta, Element el)
																throws ParseException {
		// DOM getAttribute returns an empty string for a missing attribute, so this one check
		// rejects both a missing and an empty name. A ParseException stops parsing of this object,
		// whereas the child handlers below only report through processError and go on.
		String name = el.getAttribute("name");
		if (name.length() == 0) {
			throw new ParseException(
			                MF.getFormatString(2000, UI.LABEL_OBJECT, name));
		}
		meta.setName(name);

		// The tooltip and icon are always set, so a missing attribute stores an empty string. The
		// display name is set only when non-empty, so otherwise meta keeps its own value.
		meta.setTooltip(el.getAttribute("toolTip"));
		String displayName = el.getAttribute("displayName");
		if (displayName.length() > 0) {
			meta.setDisplayName(displayName);
		}
		String defCat = el.getAttribute("category");
		// An object with no category goes under "Unknown".
		if (defCat.length() == 0) {
			defCat = "Unknown";
		}
		meta.setDefaultCategory(defCat);
		// These three attributes are tested by node presence, so a missing attribute leaves meta's
		// default. A present but empty or non-"true" value still gives false through
		// Boolean.valueOf, or an empty string for the license.
		if (el.getAttributeNode("palette") != null) {
			meta.setPalettePlace(Boolean.valueOf(el.getAttribute("palette")));
		}
		if (el.getAttributeNode("requiredLicense") != null) {
			meta.setRequiredLicense(el.getAttribute("requiredLicense"));
		}
		if (el.getAttributeNode("ignoreByGetPrev") != null) {
			meta.setIgnoreByGetPrevious(
			               Boolean.valueOf(el.getAttribute("ignoreByGetPrev")));
		}

		meta.setDefaultIcon(el.getAttribute("icon"));

		// Children are handled in document order, so properties and listeners are added in the
		// order they are written. Non-element nodes are skipped, and only elements that match none
		// of the names above reach processObjectChildElement.
		for (Node node = el.getFirstChild(); node != null;
		                                     node = node.getNextSibling()) {
			if (isTarget(node, "Property")) {
				processPropertyElement(meta, (Element)node);
			} else if (isTarget(node, "Category")) {
				processCategoryElement(meta, (Element)node);
			} else if (isTarget(node, "AdditionalProp")) {
				processAdditionalProperty(meta, (Element)node);
			} else if (isTarget(node, "Class")) {
				processClass(meta, (Element)node);
			} else if (isTarget(node, "Listener")) {
				processListener(meta, (Element)node);
			} else if (isTarget(node, "PropertyListener")) {
				processPropertyListener(meta, (Element)node);
			} else if (isTarget(node, "Resource")) {
				processResource(meta, (Element)node);
			} else if (isTarget(node, "DnDHandler")) {
				processDnDHandler(meta, (Element)node);
			} else if (isTarget(node, "AddMenu")) {
				processAddMenu(meta, (Element)node);
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				processObjectChildElement(meta,
				          (Element)node);
			}
		}
	}

	/**
	 * Processes the object child element.
	 * This is called when found the node as the Element type under the {@link #processObjectElement}.
	 * This is prepared for the parsing custom elements.
	 * The override method should be implemented with the below code to discriminate and process its own elements.
	 * 	<pre>
	 * 	 protected void processObjectChildElement(BaseObjectMetaData meta, Element el) {
	 * 	      if (isTarget(el, "MyOwnElement")) {
	 *   	    ....
	 *      }
     *   }
	 *  </pre>
	 * @param meta a meta data
	 * @param el a child element of object
	 */
	protected void processObjectChildElement(BaseObjectMetaData meta,
									         Element el) {
	}

	/**
	 * Processes the Property element. 
	 * This can be overridden to process the other type Property element.
	 * @param meta a meta data
	 * @param el a property element
	 */
	protected void processPropertyElement(BaseObjectMetaData meta, Element el) {
		// The factory given to the constructor is the default. A "factory" attribute replaces it
		// for this one element with a new instance of the named class.
		PropertyFactory factory = _propFactory;

		String strFactory = el.getAttribute("factory");
		if (strFactory.length() > 0) {
			factory = (PropertyFactory)ClassUtil.newInstance(strFactory,PropertyFactory.class);
			// If the named factory cannot be created, the error is reported and only this property
			// is dropped; parsing of the other children continues.
			if (factory == null) {
				processError(2004,
				                               el.getAttribute("name"),strFactory);
			    return;
			}
		}

		try {
			Property prop = factory.getProperty(el);
			meta.addProperty(prop);
		} catch (PropertyException e) {
			// A property the factory rejects is reported with the object name and left out of
			// meta.
			processError(e.getMessage() + " at " + meta.getName());
		}
	}

	/**
	 * Processes the Category element. 
	 * @param meta a meta data
	 * @param el a category element
	 * @see com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty
	 */
	protected void processCategoryElement(BaseObjectMetaData meta, Element el) {
		String name = el.getAttribute("name");
		CategoryProperty prop = new CategoryProperty(name);
		// The category is set up from its element before it is registered with meta.
		prop.setup(meta,this,el);
		meta.addAdditionalProperty(prop);
	}

	/**
	 * Processes the AdditionalProp element. 
	 * It is determined the class name on "class" attribute.
	 * The class should implement the AdditionalPropertyInterface interface.
	 * @param meta a meta data
	 * @param el an additional property element
	 */
	private void processAdditionalProperty(BaseObjectMetaData meta,
										   Element el) {
		String clazz = el.getAttribute("class");
		String name = el.getAttribute("name");

		AdditionalPropertyInterface api = (AdditionalPropertyInterface)ClassUtil.newInstance(clazz, name, AdditionalPropertyInterface.class);
		// If the class cannot be created as an AdditionalPropertyInterface, it is reported and
		// skipped, so nothing is added for this name.
		if (api == null) {
			processError(2023,
                                         clazz + " at " + meta.getName());
		} else {
			api.setup(meta,this,el);
			meta.addAdditionalProperty(api);
		}
	}

	/**
	 * Processes the Listener element. 
	 * It is determined the class name on "class" attribute.
	 * The class should implement the BaseObjectListener interface.
	 * @param meta a meta data
	 * @param el a listener element
	 */
	private void processListener(BaseObjectMetaData meta, Element el) {
		String clazz = el.getAttribute("class");
		if (clazz.length() == 0) {
			processError(2014, el.getNodeName(), "class");
			return;
		} else {
			BaseObjectListener l =
			       (BaseObjectListener)ClassUtil.newInstance(clazz,BaseObjectListener.class);
			if (l == null) {
				processError(2256, el.getNodeName(), clazz);
				return;
			}
			// The common flag defaults to true, an explicit "common" attribute overrides that, and
			// a CommonMark listener's own isCommon() overrides both.
			boolean bCommon = true;
			if (el.getAttributeNode("common") != null) {
				bCommon = Boolean.valueOf(el.getAttribute("common")).booleanValue();
			}
			if (l instanceof CommonMark) {
				bCommon = ((CommonMark)l).isCommon();
			}
			// A MetaData listener gets its whole element so it can read its own nested definition
			// before it is registered.
			if (l instanceof MetaData) {
				((MetaData)l).setup(el);
			}
			meta.addBaseObjectListener(l, bCommon);
		}
	}

	/**
	 * Processes the Class element. 
	 * @param meta a meta data
	 * @param el a class element
	 */
	private void processClass(BaseObjectMetaData meta, Element el) {
		String clazz = DOMUtil.getChildText(el);
		meta.setObjectClassName(clazz);
	}

	/**
	 * Processes the DnDHandler element. 
	 * It is determined the class name on "class" attribute.
	 * The class should implement the DnDHandler interface.
	 * @param meta a meta data
	 * @param el a DnDHandler element
	 */
	private void processDnDHandler(BaseObjectMetaData meta, Element el) {
		String clazz = el.getAttribute("class");
		if (clazz.length() == 0) {
			processError(2014, el.getNodeName(), "class");
			return;
		} else {
			// Unlike listeners, the handler is passed to a setter rather than added, and it is set
			// up from its element first when it is MetaData.
			DnDHandler h = (DnDHandler)ClassUtil.newInstance(clazz, DnDHandler.class);
			if (h == null) {
				processError(2256, el.getNodeName(), clazz);
				return;
			}
			if (h instanceof MetaData) {
				((MetaData)h).setup(el);
			}
			meta.setDnDHandler(h);
		}
	}

	/**
	 * Processes the AddMenu element. 
	 * It is determined the menu name on "target" attribute to link.
	 * Only processed when running in the designer.
	 * @param meta a meta data
	 * @param el an AddMenu element
	 */
	private void processAddMenu(BaseObjectMetaData meta, Element el) {
		// Outside the designer the element is ignored completely, and its attributes are not even
		// checked.
		if (!((Application.getInstance()) instanceof DesignerApp)) {
			return;
		}

		String target = el.getAttribute("target");
		if (target.length() == 0) {
			processError(2014, el.getNodeName(), "target");
			return;
		}
		String clazz = el.getAttribute("class");
		if (clazz.length() == 0) {
			processError(2014, el.getNodeName(), "class");
			return;
		} else {
			Action item = (Action)ClassUtil.newInstance(clazz, Action.class);
			if (item == null) {
				processError(2256, el.getNodeName(), clazz);
				return;
			}
			((DesignerApp)(Application.getInstance())).addMenuItem(target, item);
		}
	}

	/**
	 * Processes the PropertyListener element. 
	 * It is determined the class name on "class" attribute.
	 * The class should implement the PropertyChangeListener interface. 
	 * @param meta a meta data
	 * @param el a listener element
	 */
	protected void processPropertyListener(BaseObjectMetaData meta, Element el) {
		String clazz = el.getAttribute("class");
		String target = el.getAttribute("target");
		// The class is checked before the target, so when both are missing only the class error is
		// reported.
		if (clazz.length() == 0) {
			processError(2014, el.getNodeName(), "class");
			return;
		} else if (target.length() == 0) {
			processError(2014, el.getNodeName(), "target");
			return;
		} else {
			PropertyChangeListener l =
			      (PropertyChangeListener)ClassUtil.newInstance(clazz,PropertyChangeListener.class);
			if (l == null) {
				processError(2256, el.getNodeName(), clazz);
				return;
 			}
			// The precedence for the common flag is the same as in processListener: CommonMark,
			// then the attribute, then true.
			boolean bCommon = true;
			if (el.getAttributeNode("common") != null) {
				bCommon = Boolean.valueOf(el.getAttribute("common")).booleanValue();
			}
			if (l instanceof CommonMark) {
				bCommon = ((CommonMark)l).isCommon();
			}
			if (l instanceof MetaData) {
				((MetaData)l).setup(el);
			}
			meta.addPropertyChangeListener(l, bCommon, target);
		}
	}

	/**
	 * Processes the Resource element. 
	 * @param meta a meta data
	 * @param el a resource element
	 */
	private void processResource(BaseObjectMetaData meta, Element el) {
		String key = el.getAttribute("key");
		String value = DOMUtil.getChildText(el);
		// A resource with an empty key or empty text is dropped without an error.
		if (key != null && key.length() > 0 && value != null && value.length() > 0) {
			meta.addResource(key, value);
		}
	}

}
